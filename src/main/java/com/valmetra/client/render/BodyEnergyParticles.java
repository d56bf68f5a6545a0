/*
 * Draws body-reinforcement flames on one body part, or on a first-person arm. drawColored always
 * draws a ReinforcementAura at reduced strength first. Arms then get knuckle energy and stop,
 * while other parts get one flame card facing the local camera. firstPerson works out strengths at
 * the partial tick, applies the upper-arm matrix and sets the ReinforcedFistFlames base and
 * firstPerson fields around the two arm passes. The amplification mist is drawn after those fields
 * are reset.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientBodyReinforcement;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Charged-limb flames for body reinforcement. */
public final class BodyEnergyParticles {
    /**
     * Part kinds shared by BodyEnergyLayer, BodyEnergyFlames and this class.
     */
    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int LEG = 2;
    public static final int ARM = 3;

    public static void draw(SubmitNodeCollector collector, PoseStack pose, int kind, float age, float fade,
                            boolean red, int seed, HumanoidArm arm, boolean slim, float armBend) {
        drawColored(collector, pose, kind, age, fade, red ? 0xFF385C : 0x46B9FF, seed, arm, slim, armBend);
    }

    public static void drawColored(SubmitNodeCollector collector, PoseStack pose, int kind, float age, float fade,
                                   int tint, int seed, HumanoidArm arm, boolean slim, float armBend) {
        if (!ClientConfig.reinforcementVisuals()) { ReinforcedFistFlames.clearTrails(); return; }
        if (fade < 0.01f) return;
        boolean hand = kind == ARM;
        // The aura uses 23% of fade on arms and 14% on other parts.
        ReinforcementAura.draw(collector, pose, kind, age, fade * (hand ? 0.23f : 0.14f),
                tint, seed, arm, slim, armBend);
        if (hand) {
            ReinforcedFistEnergy.drawKnuckles(collector, pose, age, fade, tint, seed, arm, slim, armBend);
            return;
        }
        // The inverted pose gives the camera position and up direction in the part's local space.
        Matrix4f local = new Matrix4f(pose.last().pose()).invert();
        Vector3f camera = local.transformPosition(new Vector3f());
        Vector3f cameraUp = local.transformDirection(new Vector3f(0f,1f,0f)).normalize();
        // The head card is anchored at -0.17 and the others at 0.4; the torso card is 1.05 in size
        // and the others 0.60.
        Vector3f anchor = new Vector3f(0f, kind == HEAD ? -0.17f : 0.4f, 0f);
        float size = kind == BODY ? 1.05f : 0.60f;
        // The low four bits of the seed offset the frame by 0 to 15.
        int frame = (int) Math.floor(age * 0.6f) + (seed & 15);
        float sway = ReinforcedFistFlames.sway(age, seed);
        GojoLayers.submit(collector, pose, GojoShaders.reinforcementFlame(), 9, ((p, vc) ->
                ReinforcedFistFlames.flameCard(vc, p, anchor, camera, cameraUp, size, -0.13f, frame, false,
                        (seed & 1) == 0, OrbMath.argb(tint, fade * 0.16f), sway)));
    }

    public static void firstPerson(Player p, FirstPersonArms.Frame frame, HumanoidArm arm, boolean slim,
            PoseStack pose, SubmitNodeCollector collector, float age) {
        if (p.isInvisible() || ClientArmInjury.missing(p, arm)) return;
        // Strengths are interpolated with the partial tick so they change smoothly between ticks.
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float red = ClientBodyReinforcement.strength(p, pt, true);
        float blue = ClientBodyReinforcement.strength(p, pt, false);
        float amplificationFade = ClientDomainAmplification.strength(p, pt);
        if (Math.max(Math.max(red, blue), amplificationFade) < 0.01f) return;
        // The pose is captured before the upper-arm transform and used as
        // ReinforcedFistFlames.base.
        Matrix4f body = new Matrix4f(pose.last().pose());
        pose.pushPose();
        pose.mulPose(FirstPersonArms.upperMatrix(frame, arm, slim));
        // Both fields are reset in finally so third-person rendering never sees the first-person
        // values.
        ReinforcedFistFlames.firstPerson = true;
        ReinforcedFistFlames.base = body;
        try {
            // For example, entity id 10 gives seed 313 for the right arm and 317 for the left.
            drawColored(collector, pose, ARM, age, red, ClientBodyReinforcement.tint(p.getUUID()),
                    p.getId() * 31 + (arm == HumanoidArm.RIGHT ? 3 : 7), arm, slim, frame.bend());
            drawColored(collector, pose, ARM, age, blue, ClientBodyReinforcement.blueTint(p.getUUID()),
                    p.getId() * 31 + (arm == HumanoidArm.RIGHT ? 3 : 7), arm, slim, frame.bend());
        } finally {
            ReinforcedFistFlames.firstPerson = false;
            ReinforcedFistFlames.base = null;
        }
        // The mist is drawn while the upper-arm pose is still applied, and before popPose.
        DomainAmplificationMist.draw(collector, pose, ARM, age, amplificationFade,
                p.getId() * 31 + (arm == HumanoidArm.RIGHT ? 3 : 7), arm, slim, frame.bend());
        pose.popPose();
    }

    private BodyEnergyParticles() {}
}
