/*
 * Poses the main arm while DaburaVisuals reports a light or dark cast, in third person through a
 * custom arm pose and in first person by drawing the arm directly. prepare() stores the pose in
 * the render state and selects POSE, and apply() reads it back when the arm is posed. hand()
 * cancels the first-person hand event and draws the arm itself. There are three variants. A
 * crossing pose is checked first, then dark, then the default. Release is a flag rather than a
 * fraction, so the arm jumps between the ready and release shapes, while weight still fades the
 * whole pose in and out. The first-person release frame is shared with streamMuzzle() so the beam
 * starts at the drawn fist.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.DaburaVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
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

import org.joml.Vector3f;

/** Main-arm pose while casting Dabura's light and dark attacks, in third and first person. */
public final class LightCastPose {
    /**
     * Extra arm-pose enum value whose transformer is apply().
     */
    public static final EnumProxy<HumanoidModel.ArmPose> POSE = new EnumProxy<>(
            HumanoidModel.ArmPose.class, false, false, (IArmPoseTransformer) LightCastPose::apply);
    /**
     * Carries the cast pose from prepare() to apply() within one render state.
     */
    private static final ContextKey<DaburaVisuals.Pose> CAST =
            new ContextKey<>(ValmeTra.id("light_cast_pose"));

    private LightCastPose() {
    }

    public static void prepare(Entity entity, AvatarRenderState state, float partial) {
        DaburaVisuals.Pose gesture = DaburaVisuals.pose(entity, partial);
        // No pose, invisibility or a non-living entity leaves the arm poses unchanged.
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
     * Each rotation is blended from its current value by weight, so a weight of 0 leaves the arm
     * as the model posed it.
     */
    private static void apply(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        DaburaVisuals.Pose g = state.getRenderData(CAST);
        if (g == null) {
            return;
        }
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float t = g.weight();
        // Release is binary, so targets switch between their two ends with no easing between them.
        float travel = g.releasing() ? 1f : 0f;
        // The crossing variant is checked first, so it wins over dark when both flags are set.
        if (g.crosses()) {
            // For example, the xRot target is -2.35 before release and -1.14 during it, and weight
            // then blends between that target and the current rotation.
            part.xRot = Mth.lerp(t, part.xRot, Mth.lerp(travel, -2.35f, -1.14f));
            part.yRot = Mth.lerp(t, part.yRot, side * Mth.lerp(travel, -0.50f, -0.13f));
            part.zRot = Mth.lerp(t, part.zRot, side * Mth.lerp(travel, -0.42f, 0.08f));
            return;
        }
        // Dark uses the same lift and reach as the ice FALL cast: -0.42 before release and -1.37
        // after.
        float lift = g.dark() ? -0.42f : -1.75f;
        float reach = g.dark() ? 0.95f : -0.28f;
        part.xRot = Mth.lerp(t, part.xRot, lift - travel * reach);
        part.yRot = Mth.lerp(t, part.yRot, side * (g.dark() ? 0.12f : -0.45f) * (1f - travel));
        part.zRot = Mth.lerp(t, part.zRot, side * (g.dark() ? 0.14f : -0.2f));
    }

    // Release frame of the casting arm, also used to place the beam's origin.
    private static final float[] BEAM_RELEASE = {0.40F, -0.48F, -0.20F, 0.25F, -0.35F, -0.83F, 0.35F, 0f, 0f};

    /** First-person origin of the beam stream, just ahead of the casting fist. */
    public static Vector3f streamMuzzle(AbstractClientPlayer player) {
        // Uses the fully released frame, so the muzzle does not follow weight or equip progress.
        // The point sits 0.12 further along -z than the fist.
        HumanoidArm arm = player.getMainArm();
        return FirstPersonArms.fist(FirstPersonArms.reach(arm, BEAM_RELEASE), arm, FirstPersonArms.slim(player))
                .add(0f, 0f, -0.12f);
    }

    public static boolean hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the main hand is redrawn; otherwise the event is left for normal rendering.
        if (player == null || player.isInvisible() || event.getHand() != InteractionHand.MAIN_HAND) {
            return false;
        }
        DaburaVisuals.Pose g = DaburaVisuals.pose(player, event.getPartialTick());
        if (g == null) {
            return false;
        }
        var slim = FirstPersonArms.slim(player);
        HumanoidArm arm = player.getMainArm();
        var rest = FirstPersonArms.rest(arm, slim, event.getEquipProgress(), 0f, false);
        // Ready frame chosen with the same precedence as apply(): crossing, then dark, then
        // default.
        var ready = FirstPersonArms.reach(arm, g.crosses()
                ? new float[]{0.40F, -0.48F, -0.20F, 0.21F, 0.06F, -0.47F, 0.8F, -0.10F, 0f}
                : g.dark() ? new float[]{0.40F, -0.48F, -0.20F, 0.34F, -0.56F, -0.48F, 0.5F, 0f, 0f}
                : new float[]{0.40F, -0.48F, -0.20F, 0.13F, -0.19F, -0.40F, 0.93F, 0f, 0f});
        var out = FirstPersonArms.reach(arm, g.crosses()
                ? new float[]{0.40F, -0.48F, -0.20F, 0.17F, -0.42F, -0.72F, 0.55F, -0.20F, 0f}
                : BEAM_RELEASE);
        // Inner mix picks ready or out by the release flag; outer mix blends it in from rest by
        // weight.
        var hand = FirstPersonArms.mix(rest, FirstPersonArms.mix(ready, out, g.releasing() ? 1f : 0f), g.weight());
        // Cancelled so vanilla does not also draw the hand.
        event.setCanceled(true);
        FirstPersonArms.draw(player, event.getPoseStack(), event.getSubmitNodeCollector(), event.getPackedLight(),
                arm, hand);
        return true;
    }
}
