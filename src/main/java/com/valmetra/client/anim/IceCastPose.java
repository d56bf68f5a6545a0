/*
 * Puts the main arm into an ice-casting pose while IceFormationVisuals reports a gesture.
 * prepare() runs while a render state is filled in. It stores the gesture under CAST and swaps the
 * main arm's pose to POSE, whose transformer apply() later reads that gesture back to bend the
 * arm. hand() covers first person separately by drawing the arm itself and cancelling the event.
 * Both paths blend from the normal pose by the gesture's weight and drive the arm's extension from
 * its progress.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.IceFormationVisuals;
import com.valmetra.client.render.OrbMath;
import com.valmetra.uraume.IceMove;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * Main-arm pose while casting ice, in third person through a custom arm pose and in
 * first person by drawing the arm directly.
 */
public final class IceCastPose {
    /**
     * Extra arm-pose enum value whose transformer is apply(), so choosing it for an arm routes
     * that arm's posing here.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> POSE = new EnumProxy<>(
            HumanoidModel.ArmPose.class, false, false, (IArmPoseTransformer) IceCastPose::apply);
    /**
     * Carries the gesture from prepare() to apply() through the render state.
     */
    private static final ContextKey<IceFormationVisuals.Gesture> CAST =
            new ContextKey<>(ValmeTra.id("ice_cast_pose"));

    private IceCastPose() {
    }

    public static void prepare(Entity entity, AvatarRenderState state, float partial) {
        IceFormationVisuals.Gesture gesture = IceFormationVisuals.gesture(entity, partial);
        // With no gesture, an invisible player or a non-living entity, the state is left as it was
        // and the normal arm pose applies.
        if (gesture == null || state.isInvisible || !(entity instanceof LivingEntity user)) {
            return;
        }
        state.setRenderData(CAST, gesture);
        if (user.getMainArm() == HumanoidArm.RIGHT) {
            state.rightArmPose = POSE.getValue();
        } else {
            state.leftArmPose = POSE.getValue();
        }
    }

    /**
     * Targets are lift minus travel times reach, blended by weight. At full travel a FALL cast
     * ends at -0.42 - 0.95 = -1.37 and any other move at -1.75 + 0.28 = -1.47. The yaw twist fades
     * to zero as travel reaches 1.
     */
    private static void apply(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        IceFormationVisuals.Gesture g = state.getRenderData(CAST);
        if (g == null) {
            return;
        }
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float t = g.weight();
        // Shared with hand() so third and first person extend at the same point of the gesture.
        float travel = extension(g.progress());
        boolean fall = g.move() == IceMove.FALL;
        float lift = fall ? -0.42f : -1.75f;
        float reach = fall ? 0.95f : -0.28f;
        part.xRot = Mth.lerp(t, part.xRot, lift - travel * reach);
        part.yRot = Mth.lerp(t, part.yRot, side * (fall ? 0.12f : -0.45f) * (1f - travel));
        part.zRot = Mth.lerp(t, part.zRot, side * (fall ? 0.14f : -0.2f));
    }

    /**
     * Passes phase to OrbMath.smoothstep with edges 0.55 and 1, so extension follows only the late
     * part of the progress.
     */
    private static float extension(float phase) {
        return OrbMath.smoothstep(0.55f, 1f, phase);
    }

    /**
     * Returns true only when it drew the main arm and cancelled the event; otherwise normal hand
     * rendering goes on.
     */
    public static boolean hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the main hand is taken over; the off hand renders normally.
        if (player == null || player.isInvisible() || event.getHand() != InteractionHand.MAIN_HAND) {
            return false;
        }
        IceFormationVisuals.Gesture g = IceFormationVisuals.gesture(player, event.getPartialTick());
        if (g == null) {
            return false;
        }
        var slim = FirstPersonArms.slim(player);
        HumanoidArm arm = player.getMainArm();
        // Normal resting frame, honouring the equip animation; the gesture blends away from it.
        var rest = FirstPersonArms.rest(arm, slim, event.getEquipProgress(), 0f, false);
        // FALL starts from a lower, more outward ready frame than the other moves.
        var ready = FirstPersonArms.reach(arm, g.move() == IceMove.FALL
                ? new float[]{0.40F, -0.48F, -0.2F, 0.34F, -0.56F, -0.48F, 0.5F, 0f, 0f}
                : new float[]{0.40F, -0.48F, -0.2F, 0.13F, -0.19F, -0.4F, 0.93F, 0f, 0f});
        var out = FirstPersonArms.reach(arm, new float[]{
                0.40F, -0.48F, -0.20F,
                0.25F, -0.35F, -0.83F,
                0.35F, 0.00F, 0.00F});
        // Inner mix moves ready toward out by extension; outer mix blends that result in from rest
        // by weight, so weight 0 gives the plain resting arm.
        var hand = FirstPersonArms.mix(rest, FirstPersonArms.mix(ready, out, extension(g.progress())), g.weight());
        // Cancelled so the vanilla hand is not drawn as well as this one.
        event.setCanceled(true);
        FirstPersonArms.draw(player, event.getPoseStack(), event.getSubmitNodeCollector(), event.getPackedLight(),
                arm, hand);
        return true;
    }
}
