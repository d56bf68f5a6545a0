/*
 * Draws the domain katana entity as a fixed planted blade. The render state carries only the
 * entity's yaw, and submit orients the pose stack before YutaKatanaRenderer.planted emits the
 * geometry through GojoLayers with a cutout render type.
 */
package com.valmetra.client.render;

import com.valmetra.entity.DomainKatanaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class DomainKatanaRenderer extends EntityRenderer<DomainKatanaEntity, DomainKatanaRenderer.State> {
    public static final class State extends EntityRenderState { public float yaw; }

    public DomainKatanaRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(DomainKatanaEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yaw = entity.getYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Lifts the pivot 1.35, turns it by yaw, then tilts it 172 degrees about Z to stand the
        // blade nearly inverted, at 80% size. Reordering these changes the pivot.
        poseStack.translate(0, 1.35, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(172f));
        poseStack.scale(0.8f, 0.8f, 0.8f);
        GojoLayers.submit(collector, poseStack, RenderTypes.entityCutout(BlueSphereLayer.WHITE), 0,
                (pose, vc) -> YutaKatanaRenderer.planted(vc, pose));
        // Pop after submitting so the translation and rotations do not leak into later entities.
        poseStack.popPose();
    }
}
