/*
 * Registers a render-state modifier that records three poses on every avatar's render state under
 * context keys each frame: the leap, the dash and the Dabura kick. apply later reads them back
 * during model posing. The kick replaces everything unless a bisect pose is present; otherwise the
 * leap is blended first and the dash, drawn as a quick step, is blended on top. Both stop while a
 * bisect pose exists. hand and leapHand supply the matching first-person frames.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientBisect;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.ClientTojiLeap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

/**
 * Client poses for Toji's dash and leap, plus the Dabura kick, for both the world model and the
 * first-person hand.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TojiDashAnimations {
    /**
     * Keys under which the leap and dash pose arrays travel from the modifier to apply.
     */
    public static final ContextKey<float[]> LEAP = new ContextKey<>(ValmeTra.id("toji_leap_pose"));
    public static final ContextKey<float[]> POSE = new ContextKey<>(ValmeTra.id("toji_dash_pose"));

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                // The poses are sampled at the frame's game-time partial tick, so later reads of
                // the render state see per-frame interpolated values.
                state.setRenderData(LEAP, ClientTojiLeap.pose(entity,
                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)));
                float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
                state.setRenderData(POSE, ClientTojiDash.pose(entity, pt));
                state.setRenderData(DaburaKickAnimations.KICK, DaburaKickAnimations.pose(entity, pt));
            }
        });
    }

    /** Dash and leap poses are skipped while a bisect pose is active. */
    public static void apply(HumanoidModel<?> m, HumanoidRenderState s) {
        DaburaKickAnimations.Pose kick = s.getRenderData(DaburaKickAnimations.KICK);
        // The kick returns early and skips the leap and dash, but yields when a bisect pose is
        // present, letting the normal path handle the bisect case.
        if (kick != null && s.getRenderData(ClientBisect.POSE) == null) {
            DaburaKickAnimations.apply(m, kick);
            return;
        }
        // The leap goes first, so the dash lerps blend from the leap's result rather than from the
        // base pose.
        applyLeap(m, s);
        float[] pose = s.getRenderData(POSE);
        // A weight under 0.001 counts as off. The length check guards QuickStepAnimations.apply,
        // which reads the direction from slot 5.
        if (pose == null || pose[0] < 0.001F || s.getRenderData(ClientBisect.POSE) != null) return;
        if (pose.length > 5) QuickStepAnimations.apply(m, pose);
    }

    /** Leap pose: a short push-off lunge that decays exponentially into a tucked glide. */
    private static void applyLeap(HumanoidModel<?> m, HumanoidRenderState s) {
        float[] p = s.getRenderData(LEAP);
        if (p == null || p[0] < 0.001F || s.getRenderData(ClientBisect.POSE) != null) return;
        float w = p[0];
        // ramp maps p[2] through tanh into 0..1: 0 gives 0.5, large positive values approach 1 and
        // negative values approach 0.
        float ramp = 0.5F + 0.5F * (float) Math.tanh(p[2] * 2F);
        // glide and jet both start at 1 and decay with p[1] at different rates. At p[1] = 5, jet ≈
        // 0.135 while glide ≈ 0.574, so the lunge fades well before the glide.
        float glide = (float) Math.exp(-p[1] / 9F);
        float jet = (float) Math.exp(-p[1] / 2.5F);
        // At p[1] = 0 the body pitches back by 0.22, plus 0.12 × (1 − ramp). As jet fades, the
        // glide term leans it forward up to 0.30, then eases off as glide decays.
        m.body.xRot = Mth.lerp(w, m.body.xRot, -0.22F * jet + 0.30F * glide * (1F - jet)
                + 0.12F * (1F - ramp));
        m.head.xRot = Mth.lerp(w, m.head.xRot, -0.10F - 0.15F * jet);
        // The arms start raised at -2.40 and -2.25 and lower by up to 1.50 and 1.40 as glide
        // decays; their rolls close inward by 0.12 over the same span.
        m.rightArm.xRot = Mth.lerp(w, m.rightArm.xRot, -2.40F + 1.50F * (1F - glide));
        m.leftArm.xRot = Mth.lerp(w, m.leftArm.xRot, -2.25F + 1.40F * (1F - glide));
        m.rightArm.zRot = Mth.lerp(w, m.rightArm.zRot, 0.36F - 0.12F * (1F - glide));
        m.leftArm.zRot = Mth.lerp(w, m.leftArm.zRot, -0.36F + 0.12F * (1F - glide));
        // Example: with ramp 1, tuck is 0.3 at the start and grows toward 1 as jet decays, bending
        // the right leg forward and the left leg back.
        float tuck = ramp * (1F - 0.70F * jet);
        m.rightLeg.xRot = Mth.lerp(w, m.rightLeg.xRot, -0.95F * tuck);
        m.leftLeg.xRot = Mth.lerp(w, m.leftLeg.xRot, 0.40F * tuck);
        m.rightLeg.zRot = Mth.lerp(w, m.rightLeg.zRot, 0.08F);
        m.leftLeg.zRot = Mth.lerp(w, m.leftLeg.zRot, -0.08F);
    }

    public static FirstPersonArms.Frame hand(HumanoidArm arm, boolean slim, float age) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Reads the local player's dash at the non-paused partial tick. When the array is long
            // enough and the arm flag in p[3] is clear, it uses the quick step hand, with the age
            // taken from p[1].
            float[] p = ClientTojiDash.pose(mc.player, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            if (p.length > 5 && p[3] < 0.5F) {
                return QuickStepAnimations.hand(QuickStepAnimations.direction(p), arm, slim, p[1]);
            }
        }
        // Otherwise, each arm points straight ahead with a slight inward angle, mirrored by side.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        return FirstPersonArms.aimed(arm, slim,
                new Vector3f(side * 0.35f, -0.43f, -0.15f),
                new Vector3f(-side * 0.08f, -0.08f, -1f), 0.75f);
    }

    public static FirstPersonArms.Frame leapHand(HumanoidArm arm, boolean slim, float age) {
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        // jet is 1 at age 0, where it raises the start by 0.06 and tilts the aim up by 0.45. By
        // age 11 it is e⁻¹ ≈ 0.37, and the hand settles toward a level forward point.
        float jet = (float) Math.exp(-age / 11F);
        return FirstPersonArms.aimed(arm, slim,
                new Vector3f(side * 0.36F, -0.37F + 0.06F * jet, -0.13F),
                new Vector3f(-side * 0.12F, 0.45F * jet, -1F), 0.65F);
    }

    private TojiDashAnimations() {
    }
}
