/*
 * A player render layer that draws Sukuna's extra features. In head space it draws horns and face
 * markings when their flags are set, plus the head growth scaled by the form amount. In body space
 * it draws the mouth, a jaw that moves with age and attack swing, and two extra arms. The arms'
 * walk-and-swing pose is blended toward the synced Cast pose. Form defaults to 0 when not
 * provided, and below 0.003 none of the body-space parts are drawn.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientSukunaForm;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

/** Draws Sukuna's horns, face markings, mouth and jaw growth, and the lower pair of arms. */
public final class SukunaFormLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier GROWTH =
            ValmeTra.id("textures/entity/sukuna_true_form_201.png");
    private static final Identifier MARKS =
            ValmeTra.id("textures/entity/sukuna_markings.png");
    /**
     * Baked once when the class loads. It is an 8-pixel head cube inflated by 0.027, so the
     * markings texture sits just outside the skin's head.
     */
    private static final ModelPart FACE = face();

    private static ModelPart face() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("face", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f,
                        new CubeDeformation(0.027f)), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64).bakeRoot().getChild("face");
    }

    public SukunaFormLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * Growth pieces use a translucent render type and pass form to BlockbenchModel.emit as its
     * last argument.
     */
    private static void growth(String part, PoseStack stack, SubmitNodeCollector out,
            int light, float fade) {
        GojoLayers.submit(out, stack,
                RenderTypes.entityTranslucent(GROWTH),
                (pose, vc) -> BlockbenchModel.emit(
                        "sukuna_growth_205", part, pose, vc, light, fade));
    }

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector out, int light,
            AvatarRenderState state, float headYaw, float headPitch) {
        if (state.isInvisible) return;
        float form = state.getRenderDataOrDefault(ClientSukunaForm.FORM, 0f);
        PlayerModel model = getParentModel();

        stack.pushPose();
        // Applying root then head transforms puts the following draws in head-local space.
        model.root().translateAndRotate(stack);
        model.head.translateAndRotate(stack);
        if (Boolean.TRUE.equals(state.getRenderData(ClientSukunaForm.HORNS)))
            GojoLayers.submit(out, stack,
                    RenderTypes.entityCutout(BlueSphereLayer.WHITE),
                    (pose, vc) -> BlockbenchModel.emit(
                            "dabura_horns", "horns", pose, vc, light, 1f));
        if (Boolean.TRUE.equals(state.getRenderData(ClientSukunaForm.MARKS)))
            out.submitModelPart(FACE, stack, RenderTypes.entityCutout(MARKS), light,
                    OverlayTexture.NO_OVERLAY, null);
        // At exactly 0.003 the head growth is skipped, yet the check below does not return, so the
        // body parts are still drawn.
        if (form > 0.003f) growth("growth", stack, out, light, form);
        stack.popPose();
        if (form < 0.003f) return;

        stack.pushPose();
        model.root().translateAndRotate(stack);
        model.body.translateAndRotate(stack);
        growth("mouth", stack, out, light, form);
        stack.pushPose();
        // Moves the pivot to the jaw hinge before rotating.
        stack.translate(0f, .55f, -.13625f);
        // The jaw opens 0.08 rad at rest, breathes ±0.06 every ~52 ticks, and adds up to 0.30 when
        // attackTime is 0.5, where sin(π/2) = 1.
        stack.mulPose(Axis.XP.rotation(0.08f
                + 0.06f * (float) Math.sin(state.ageInTicks * 0.12)
                + 0.30f * (float) Math.sin(state.attackTime * Math.PI)));
        growth("jaw", stack, out, light, form);
        stack.popPose();

        boolean slim = state.skin.model() == PlayerModelType.SLIM;
        SukunaExtraArms.Cast cast = state.getRenderData(SukunaExtraArms.CAST);
        // Walking speed is tripled and clamped, so a speed of 0.2 gives run 0.6 and anything at or
        // above 1/3 gives 1.
        float run = Math.min(1f, state.walkAnimationSpeed * 3f);
        float swing = (float) Math.sin(state.attackTime * Math.PI);
        for (HumanoidArm side : HumanoidArm.values()) {
            float dir = side == HumanoidArm.RIGHT ? -1f : 1f;
            // Standing still without an attack gives pitch -0.20. Walking swings the two arms in
            // opposite directions because dir flips the sign.
            float pitch = -0.20f + dir * Mth.sin(state.walkAnimationPos * 0.67f)
                    * run * 0.25f - swing * 0.30f;
            float yaw = 0f, roll = -dir * 0.25f, bend = 0.46f;
            if (cast != null) {
                SukunaExtraArms.Pose pose = cast.pose(side, state.mainArm, model.head.xRot);
                // Weight 0 keeps the walk pose and 1 takes the cast pose fully; for example, the
                // dominant arm in HEAL stays on its walk pose.
                pitch = Mth.lerp(pose.weight(), pitch, pose.pitch());
                yaw = Mth.lerp(pose.weight(), yaw, pose.yaw());
                roll = Mth.lerp(pose.weight(), roll, pose.roll());
                bend = Mth.lerp(pose.weight(), bend, pose.bend());
            }
            stack.pushPose();
            // Places the shoulder 5.22 pixels to the side and scales about it by form. The
            // rotations then apply Z, then Y, then X.
            stack.translate(dir * 5.22f / 16f, .475f, .015f);
            stack.scale(form, form, form);
            stack.mulPose(Axis.ZP.rotation(roll));
            stack.mulPose(Axis.YP.rotation(yaw));
            stack.mulPose(Axis.XP.rotation(pitch));
            // Centres the arm mesh on its own x and drops it 2 pixels (0.125 = 2/16) so it hangs
            // from the shoulder pivot.
            stack.translate(-ArmMesh.centerX(side, slim) / 16f, .125f, 0f);
            ArmMesh.submit(out, stack, state.skin.body().texturePath(), side, slim,
                    side == HumanoidArm.RIGHT ? state.showRightSleeve : state.showLeftSleeve,
                    bend, light, OverlayTexture.NO_OVERLAY);
            stack.popPose();
        }
        // Pops the body-space pose pushed before the mouth was drawn.
        stack.popPose();
    }
}
