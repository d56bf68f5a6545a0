/*
 * Draws cut caps on a player whose render state carries ClientBisect.POSE data: submit places one
 * plate across the bottom of the torso and one across the top of each leg, and draw applies the
 * root and then the part transform so each plate moves with its limb. The vertex helper reads the
 * blood setting for every vertex, so texture and tint follow the config without any cached state.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientBisect;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws the cut surfaces of a bisected player: a plate under the torso and one on top of
 * each leg. The texture and tint depend on {@link ClientConfig#bloodEffects()}.
 */
public final class BisectLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public static final Identifier CUT = ValmeTra.id("textures/entity/wounds/cut.png");
    /**
     * With blood effects off, the plain white texture is tinted dark grey by cutColor; both
     * helpers read the same setting, so texture and tint switch together.
     */
    public static Identifier cutTexture() { return ClientConfig.bloodEffects() ? CUT : BlueSphereLayer.WHITE; }
    public static int cutColor() { return ClientConfig.bloodEffects() ? 0xFFFFFFFF : 0xFF4B4B4B; }

    public BisectLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int packedLight,
                       AvatarRenderState state, float lr, float ar) {
        // Players without bisect render data get no plates at all.
        if (state.isInvisible || state.getRenderData(ClientBisect.POSE) == null) return;

        PlayerModel model = getParentModel();
        // Positions are in model pixels and are divided by 16 in draw. The torso plate spans 8.6
        // by 4.6 pixels and each leg plate 4.6 by 4.6, and the texture's V range is split so the
        // torso uses 0 to 0.6667 and the legs the remaining third.
        float b = 12.27f;
        // Downward-facing plate at the bottom of the torso.
        draw(pose, nodes, model, model.body, packedLight, -4.3f, 4.3f, -2.3f, 2.3f,
            b, 0, 0.6667f, false);
        // Upward-facing plates at the top of each leg.
        draw(pose, nodes, model, model.rightLeg, packedLight, -2.3f, 2.3f, -2.3f, 2.3f,
            -0.27f, 0.6667f, 1, true);
        draw(pose, nodes, model, model.leftLeg, packedLight, -2.3f, 2.3f, -2.3f, 2.3f,
            -0.27f, 0.6667f, 1, true);
    }

    /** Uses the part's own transform so the plate follows the model part. */
    private static void draw(PoseStack pose, SubmitNodeCollector nodes, PlayerModel model,
            ModelPart part, int light, float minX, float maxX, float minZ, float maxZ,
            float y, float minV, float maxV, boolean upward) {
        // Hidden parts get no plate; returning before pushPose keeps the pose stack balanced.
        if (!part.visible) return;
        pose.pushPose();
        model.root().translateAndRotate(pose);
        // The part's transform is relative to the model root, so the root transform has to be
        // applied first.
        part.translateAndRotate(pose);
        GojoLayers.submit(nodes, pose, RenderTypes.entityCutout(cutTexture()), 1,
            (last, vc) -> {
                float scale = 1f / 16f;
                // U runs along z and V along x. The two cases list the same corners in opposite
                // order, so the winding flips along with the sign of the normal.
                if (upward) {
                    vertex(vc, last, minX * scale, y * scale, minZ * scale,
                        0, minV, light, -1);
                    vertex(vc, last, maxX * scale, y * scale, minZ * scale,
                        0, maxV, light, -1);
                    vertex(vc, last, maxX * scale, y * scale, maxZ * scale,
                        1, maxV, light, -1);
                    vertex(vc, last, minX * scale, y * scale, maxZ * scale,
                        1, minV, light, -1);
                    return;
                }
                vertex(vc, last, minX * scale, y * scale, maxZ * scale,
                    1, minV, light, 1);
                vertex(vc, last, maxX * scale, y * scale, maxZ * scale,
                    1, maxV, light, 1);
                vertex(vc, last, maxX * scale, y * scale, minZ * scale,
                    0, maxV, light, 1);
                vertex(vc, last, minX * scale, y * scale, minZ * scale,
                    0, minV, light, 1);
            });
        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int light, float normalY) {
        // The normal goes through the pose so lighting follows the part's rotation; only its y
        // component is set, +1 for the torso plate and -1 for the leg plates.
        vc.addVertex(pose, x, y, z).setColor(cutColor()).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, normalY, 0);
    }
}
