/*
 * Poses both arms for a blood-art cast gesture in third and first person. prepare runs per render
 * state: it stores the gesture and main arm under CAST, switches both arms to POSE, and, when
 * sleeves allow, records elbow bends for the bent-arm layer. apply then reads CAST and eases each
 * arm's rotation from a wind-up Target to a release Target by release progress, blended in by
 * gesture weight. hand replaces the vanilla first-person hands using the same Target offsets, and
 * discInHand gives the main-hand fist position.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.ChosoVisuals;
import com.valmetra.client.render.ClothingSleeves;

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

public final class BloodArtPose {
    /**
     * An added arm pose whose transformer is apply, so any arm set to POSE is rotated by it.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> POSE =
            new EnumProxy<>(HumanoidModel.ArmPose.class, false, false, (IArmPoseTransformer) BloodArtPose::apply);
    private record Cast(ChosoVisuals.Gesture gesture, HumanoidArm leading) {}
    private static final ContextKey<Cast> CAST = new ContextKey<>(ValmeTra.id("choso_cast_pose"));

    /**
     * x, y and z are first-person hand offsets; pitch, yaw and roll are model rotations for the
     * right arm, mirrored for the left.
     */
    private record Target(float x, float y, float z, float pitch, float yaw, float roll) {}
    private static final Target PRESS = new Target(0.08F, -0.34F, -0.54F, -1.23F, -0.58F, -0.12F);
    private static final Target POINT = new Target(0.055F, -0.20F, -0.86F, -1.61F, -0.22F, -0.05F);
    private static final Target DRAW = new Target(-0.09F, -0.39F, -0.48F, -1.09F, -0.88F, -0.49F);
    private static final Target SWEEP = new Target(0.61F, -0.23F, -0.66F, -1.48F, 0.72F, 0.36F);
    private static final Target CUP = new Target(0.18F, -0.47F, -0.54F, -1.02F, -0.44F, 0.22F);
    private static final Target SPREAD = new Target(0.53F, -0.27F, -0.69F, -1.50F, 0.49F, 0.48F);
    private static final Target CHEST = new Target(0.05F, -0.51F, -0.33F, -0.85F, -0.81F, -0.23F);
    private static final Target GUARD = new Target(0.28F, -0.28F, -0.40F, -1.29F, -0.30F, -0.43F);

    /**
     * false picks the wind-up Target and true the release one; only SLICING splits arms, the
     * leading arm going DRAW to SWEEP while the other goes CUP to CHEST.
     */
    private static Target target(ChosoVisuals.Gesture gesture, boolean leading, boolean release) {
        return switch (gesture.art()) {
            case PIERCING -> release ? POINT : PRESS;
            case SLICING -> leading ? release ? SWEEP : DRAW : release ? CHEST : CUP;
            case NOVA -> release ? SPREAD : CUP;
            case SCALE -> release ? GUARD : CHEST;
        };
    }

    public static void prepare(Entity entity, AvatarRenderState state, float partialTick) {
        var gesture = ChosoVisuals.gesture(entity, partialTick);
        if (gesture == null || state.isInvisible
                || !(entity instanceof LivingEntity living)) return;
        state.setRenderData(CAST, new Cast(gesture, living.getMainArm()));
        state.leftArmPose = state.rightArmPose = POSE.getValue();
        // Zero attack time keeps the swing animation out of the cast pose.
        state.attackTime = 0F;
        // Chest equipment with a sleeve style of 0 or less skips the bent meshes and leaves only
        // the rotated pose.
        if (!state.chestEquipment.isEmpty()
                && ClothingSleeves.style(state.chestEquipment) <= 0) return;
        state.setRenderData(CastAnimations.BENT_ARMS, true);
        for (HumanoidArm arm : HumanoidArm.values()) {
            boolean leading = arm == living.getMainArm();
            // The bend moves from a wind-up value toward a release value as release goes from 0 to
            // 1; the off arm in SLICING holds 1.28.
            float bend = switch (gesture.art()) {
                case PIERCING -> Mth.lerp(gesture.release(), 1.18F, 0.14F);
                case SLICING -> leading ? Mth.lerp(gesture.release(), 1.57F, 0.28F) : 1.28F;
                case NOVA -> Mth.lerp(gesture.release(), 1.38F, 0.48F);
                case SCALE -> Mth.lerp(gesture.release(), 1.55F, 1.18F);
            };
            ContextKey<Float> key = arm == HumanoidArm.RIGHT
                    ? CastAnimations.BEND_RIGHT : CastAnimations.BEND_LEFT;
            // Blends over any bend already set: PIERCING at release 0.5 bends 0.66, so weight 0.5
            // over an unset bend stores 0.33.
            state.setRenderData(key, Mth.lerp(gesture.weight(),
                    state.getRenderDataOrDefault(key, 0F), bend));
        }
    }

    private static void apply(net.minecraft.client.model.HumanoidModel<?> model,
                              HumanoidRenderState state, HumanoidArm arm) {
        Cast cast = state.getRenderData(CAST);
        // States with no gesture carry no CAST and keep the rotation the model already set.
        if (cast == null) return;
        var gesture = cast.gesture;
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        boolean leading = arm == cast.leading;
        Target start = target(gesture, leading, false), end = target(gesture, leading, true);
        float mirror = arm == HumanoidArm.RIGHT ? 1F : -1F;
        // Weight 0 keeps the model's rotation and weight 1 applies the Target fully; half-released
        // PIERCING aims pitch at lerp(0.5, -1.23, -1.61) = -1.42.
        part.xRot = Mth.lerp(gesture.weight(), part.xRot,
                Mth.lerp(gesture.release(), start.pitch, end.pitch));
        part.yRot = Mth.lerp(gesture.weight(), part.yRot,
                mirror * Mth.lerp(gesture.release(), start.yaw, end.yaw));
        part.zRot = Mth.lerp(gesture.weight(), part.zRot,
                mirror * Mth.lerp(gesture.release(), start.roll, end.roll));
    }

    public static Vector3f discInHand(AbstractClientPlayer player) {
        HumanoidArm arm = player.getMainArm();
        FirstPersonArms.Frame ready = FirstPersonArms.reach(arm,
                new float[] {0.41F, -0.48F, -0.20F, DRAW.x, DRAW.y, DRAW.z, 0.85F, -0.25F, 0F});
        return FirstPersonArms.fist(ready, arm, FirstPersonArms.slim(player))
                .add(0F, 0.055F, -0.12F);
    }

    public static boolean hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        var gesture = ChosoVisuals.gesture(player, event.getPartialTick());
        if (gesture == null || player.isInvisible()) return false;
        // With an off-hand item, the off-hand event goes ahead, so that item renders normally.
        if (event.getHand() == InteractionHand.OFF_HAND
                && !player.getOffhandItem().isEmpty()) return false;
        event.setCanceled(true);
        // Both arms are drawn during the main-hand event, so an empty off-hand event is only
        // cancelled.
        if (event.getHand() == InteractionHand.OFF_HAND) return true;
        for (HumanoidArm arm : HumanoidArm.values()) {
            boolean leading = arm == player.getMainArm();
            if (!leading && !player.getOffhandItem().isEmpty()) continue;
            Target start = target(gesture, leading, false), end = target(gesture, leading, true);
            float progress = gesture.release();
            FirstPersonArms.Frame aim = FirstPersonArms.reach(arm,
                    new float[] {0.41F, -0.48F, -0.20F,
                    Mth.lerp(progress, start.x, end.x),
                    Mth.lerp(progress, start.y, end.y),
                    Mth.lerp(progress, start.z, end.z),
                    0.85F, -0.25F, 0F});
            FirstPersonArms.Frame rest = FirstPersonArms.rest(arm, FirstPersonArms.slim(player),
                    event.getEquipProgress(), 0F, false);
            // Weight blends from the resting frame, which follows equip progress, toward the aimed
            // frame.
            FirstPersonArms.draw(player, event.getPoseStack(), event.getSubmitNodeCollector(),
                    event.getPackedLight(), arm, FirstPersonArms.mix(rest, aim, gesture.weight()));
        }
        return true;
    }

    private BloodArtPose() {}
}
