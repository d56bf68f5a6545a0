/*
 * Submits Mahoraga's body and wheel as two draw passes whose render types follow the state, plus
 * an outline pass when the entity glows without the aura shader. Each pass poses the shared model
 * inside its callback. While the summon is crossing, each pass hands MahoragaMesh the inverse of
 * the submitted pose, so geometry above the floor height in that pose's space is cut away.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/** Draws the cubic body and the wheel, clipped at the floor while the summon is crossing. */
public final class MahoragaMeshLayer extends RenderLayer<MahoragaRenderer.State, MahoragaModel> {
    public MahoragaMeshLayer(RenderLayerParent<MahoragaRenderer.State, MahoragaModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
            MahoragaRenderer.State state, float yaw, float pitch) {
        boolean perceived = SixEyesShaders.perceives(state);
        boolean body = !state.isInvisible;
        // A ghost is invisible yet still shown to this player, drawn translucent with alpha scaled
        // by 0.15.
        boolean ghost = !body && !state.isInvisibleToPlayer;
        if (body || ghost) {
            boolean translucent = state.vanish > 0 || ghost;
            RenderType type = perceived ? SixEyesShaders.aura(MahoragaRenderer.TEXTURE)
                    : translucent ? RenderTypes.entityTranslucent(MahoragaRenderer.TEXTURE)
                    : RenderTypes.entityCutout(MahoragaRenderer.TEXTURE);
            RenderType wheelType = perceived ? SixEyesShaders.aura(MahoragaRenderer.WHEEL_TEXTURE)
                    : translucent ? RenderTypes.entityTranslucent(MahoragaRenderer.WHEEL_TEXTURE)
                    : RenderTypes.entityCutout(MahoragaRenderer.WHEEL_TEXTURE);
            // Tint moves toward 0xc9a6ff by 0.34 of the adaptation glow; alpha fades by a
            // smoothstep of vanish over 0.35 to 1.
            int color = OrbMath.argb(
                    OrbMath.mixRgb(0xffffff, 0xc9a6ff, state.adaptation * 0.34f),
                    (1 - OrbMath.smoothstep(0.35f, 1, state.vanish)) * (ghost ? 0.15f : 1));
            draw(poses, collector, state, type, wheelType, light,
                    LivingEntityRenderer.getOverlayCoords(state, 0), color);
        }
        if (!perceived && state.appearsGlowing()) {
            // Full alpha is forced on the outline color, with no damage overlay.
            draw(poses, collector, state, RenderTypes.outline(MahoragaRenderer.TEXTURE),
                    RenderTypes.outline(MahoragaRenderer.WHEEL_TEXTURE), light, OverlayTexture.NO_OVERLAY,
                    state.outlineColor | 0xff000000);
        }
    }

    private void draw(PoseStack poses, SubmitNodeCollector collector, MahoragaRenderer.State state,
            RenderType type, RenderType wheelType, int light, int overlay, int color) {
        MahoragaModel model = getParentModel();
        // Only owned summons clip, while vanishing or before summon age 58; the floor rises by up
        // to 0.1 over ages 51 to 58.
        boolean crossing = state.hasOwner && (state.vanishing || state.summonAge < 58);
        float floor = 1.49f + 0.1f * OrbMath.smoothstep(51, 58, state.summonAge);
        GojoLayers.submit(collector, poses, type, SixEyesShaders.perceives(state) ? 13 : 1, (pose, buffer) -> {
            VertexConsumer vc = SixEyesShaders.tinted(buffer, state);
            // Posing here makes the shared model match this state when the callback runs.
            model.setupAnim(state);
            PoseStack draw = new PoseStack();
            draw.last().set(pose);
            ModelPart wheel = model.wheel();
            boolean visible = wheel.visible;
            // The inverse maps render-space corners back into the submitted pose's space, where
            // floor is measured.
            Matrix4f inverse = crossing ? new Matrix4f(pose.pose()).invert() : null;
            // Hiding the wheel keeps it out of the body pass; finally restores the flag even if
            // drawing throws, since the wheel pass checks it.
            try {
                wheel.visible = false;
                MahoragaMesh.draw(model.root(), draw, vc, light, overlay, color, inverse, floor);
            } finally {
                wheel.visible = visible;
            }
        });
        GojoLayers.submit(collector, poses, wheelType, SixEyesShaders.perceives(state) ? 13 : 1, (pose, buffer) -> {
            VertexConsumer vc = SixEyesShaders.tinted(buffer, state);
            model.setupAnim(state);
            if (!model.root().visible) return;
            PoseStack draw = new PoseStack();
            draw.last().set(pose);
            // The wheel is drawn as its own tree, so the root's transform is applied by hand here,
            // whereas visit applies it in the body pass.
            model.root().translateAndRotate(draw);
            Matrix4f inverse = crossing ? new Matrix4f(pose.pose()).invert() : null;
            MahoragaMesh.draw(model.wheel(), draw, vc, light, overlay, color, inverse, floor);
        });
    }
}
