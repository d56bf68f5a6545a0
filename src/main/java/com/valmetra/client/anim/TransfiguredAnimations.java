/*
 * Poses the arms for three timed actions on both the world model and the first-person hand. Each
 * frame the render-state modifier stores, per avatar, a signed soul-division weight, the age of a
 * phase-4 Geto or transfigured action (-1 when none) and a consumption age. apply handles at most
 * one per frame: division first, then consumption, then the main-arm reach. The RenderHandEvent
 * handler replaces the vanilla main-hand render with a consumption frame or a reach frame blended
 * from the resting hand.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.render.GetoConsumption;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbMath;
import com.valmetra.geto.GetoData;
import com.valmetra.mahito.MahitoData;
import com.valmetra.mahito.TransfiguredData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

/**
 * Arm poses for the soul division gesture, the transfiguration reach and Geto's consumption, both on
 * the world model and as a first-person hand.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TransfiguredAnimations {
    private static final ContextKey<Float> DIVISION = new ContextKey<>(ValmeTra.id("soul_division_gesture"));

    // The stored value is the start tick plus one; its sign selects the gesture's sweep direction.
    private static float dividePose(LivingEntity p, float pt) {
        long encoded = p.getData(MahitoData.BODY_POSE);
        // An encoded value of 0 means no gesture.
        if (encoded == 0) return 0;
        // Example: encoded -101 gives start tick 100. At game time 105 with partial 0.5, age is
        // 5.5, which is inside the 14-tick window, so the returned weight is negative and selects
        // the other sweep.
        float age = p.level().getGameTime() - (Math.abs(encoded) - 1) + pt;
        if (age < 0 || age >= 14) return 0;
        return Math.copySign(OrbMath.smoothstep(0, 3, age) * (1 - OrbMath.smoothstep(5, 14, age)), encoded);
    }

    public static final ContextKey<Float> EAT = new ContextKey<>(ValmeTra.id("geto_eat"));
    public static final ContextKey<Float> POSE = new ContextKey<>(ValmeTra.id("transfigured_hand"));

    private static float age(LivingEntity p, float pt) {
        // A Geto phase-4 action takes precedence over a transfigured one; with neither, -1 marks
        // the pose as inactive.
        if (p.hasData(GetoData.PHASE) && p.getData(GetoData.PHASE) == 4) {
            return p.level().getGameTime() - p.getData(GetoData.START) + pt;
        }
        return p.hasData(TransfiguredData.PHASE)
                && p.getData(TransfiguredData.PHASE) == 4
                ? p.level().getGameTime() - p.getData(TransfiguredData.START) + pt : -1F;
    }

    private static float blend(float t) {
        // Negative ages give 0. Otherwise the weight fades in over ticks 0-6 and out over ticks
        // 25-32.
        return t < 0 ? 0 : OrbMath.smoothstep(0, 6, t) * (1 - OrbMath.smoothstep(25, 32, t));
    }

    @SubscribeEvent
    public static void modifier(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T p, AvatarRenderState s) {
                s.setRenderData(DIVISION, dividePose(p, s.partialTick));
                s.setRenderData(POSE, age(p, s.partialTick));
                s.setRenderData(EAT, GetoConsumption.age(p, s.partialTick));
            }
        });
    }

    public static void apply(HumanoidModel<?> m, HumanoidRenderState s) {
        float division = s.getRenderDataOrDefault(DIVISION, 0F);
        // Any non-zero division overrides consumption and reach. The arms move a fraction w of the
        // way toward pitch -0.92, and their rolls change in mirror image. A positive sign sweeps
        // 0.94; a negative sign sweeps 0.38 the other way.
        if (division != 0) {
            float w = Math.abs(division);
            float sweep = division > 0 ? 0.94F : -0.38F;
            m.leftArm.xRot += (-0.92F - m.leftArm.xRot) * w;
            m.rightArm.xRot += (-0.92F - m.rightArm.xRot) * w;
            m.leftArm.zRot -= sweep * w;
            m.rightArm.zRot += sweep * w;
            m.body.xRot += 0.08F * w;
            m.head.xRot -= 0.07F * w;
            return;
        }
        // Consumption uses -1 as its inactive default, so age 0 still counts as active.
        float consumption = s.getRenderDataOrDefault(EAT, -1F);
        if (consumption >= 0) {
            GetoConsumption.pose(m, s, consumption);
            return;
        }
        float age = s.getRenderDataOrDefault(POSE, -1F);
        float w = blend(age);
        if (w <= 0) return;
        // Only the main arm is posed. Its pitch starts at -1.35 and eases back to -0.80 between
        // ages 15 and 28, and its yaw is mirrored for a left main arm.
        ModelPart arm = s.mainArm == HumanoidArm.LEFT ? m.leftArm : m.rightArm;
        arm.xRot = Mth.lerp(w, arm.xRot, -1.35F + 0.55F * OrbMath.smoothstep(15, 28, age));
        arm.yRot = Mth.lerp(w, arm.yRot, s.mainArm == HumanoidArm.LEFT ? -0.15F : 0.15F);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hand(RenderHandEvent e) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Only the main hand is replaced; off-hand rendering proceeds normally.
        if (p == null || e.getHand() != InteractionHand.MAIN_HAND) return;
        float eating = GetoConsumption.age(p, e.getPartialTick());
        if (eating >= 0) {
            GetoConsumption.hand(e, eating);
            return;
        }
        float age = age(p, e.getPartialTick());
        float w = blend(age);
        // Below 0.001, vanilla draws the hand. Above it, the vanilla render is cancelled before
        // the invisibility and missing-arm checks, so those cases show no hand at all.
        if (w < .001) return;
        e.setCanceled(true);
        HumanoidArm arm = p.getMainArm();
        if (p.isInvisible() || ClientArmInjury.missing(p, arm)) return;
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // pull eases over ages 15 to 30 and drags the target back toward the body: z goes from
        // -0.95 to -0.50, x narrows from 0.26 to 0.14 and y drops from -0.20 to -0.26.
        float pull = OrbMath.smoothstep(15, 30, age);
        boolean slim = FirstPersonArms.slim(p);
        FirstPersonArms.Frame strike = FirstPersonArms.reach(
                new Vector3f(side * .34f, -.60f, -.15f),
                new Vector3f(side * (.26f - .12f * pull), -.20f - .06f * pull,
                        -.95f + .45f * pull),
                new Vector3f(side * .72f, -.44f, .05f));
        // The resting frame, which follows equip progress, blends into the strike by w, so the
        // hand eases out of and back into its normal place as blend rises and falls.
        FirstPersonArms.Frame frame = FirstPersonArms.mix(
                FirstPersonArms.rest(arm, slim, e.getEquipProgress(), 0, false), strike, w);
        GojoShaders.beginHandPass();
        // The finally block ends the hand pass even if draw throws, so the shader state opened by
        // beginHandPass is closed either way.
        try {
            FirstPersonArms.draw(p, e.getPoseStack(), e.getSubmitNodeCollector(),
                    e.getPackedLight(), arm, frame);
        } finally {
            GojoShaders.endHandPass();
        }
    }

    private TransfiguredAnimations() {
    }
}
