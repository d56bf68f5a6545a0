package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientVoidEyeBleeding;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Void-strain marks on the third-person face: sclera webbing and a nose
 * streak whose opacity follows the strain stage, plus thin blood tears under
 * each eye while actively bleeding.
 */
public final class VoidEyeBleedLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier NOSE = ValmeTra.id("textures/effect/strain_nose.png");
    private static final Identifier EYES = ValmeTra.id("textures/effect/strain_eyes.png");

    public VoidEyeBleedLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yaw, float pitch) {
        // Checked first so disabling blood effects skips the render-data lookups as well.
        if (!ClientConfig.bloodEffects()) {
            return;
        }
        float amount = state.getRenderDataOrDefault(ClientVoidEyeBleeding.AMOUNT, 0f);
        int stage = state.getRenderDataOrDefault(ClientVoidEyeBleeding.STRAIN_STAGE, 0);
        // Both checks use the same 0.001 threshold as the tear branch below, so strain marks alone
        // still draw when nothing is bleeding.
        if (amount < 0.001f && stage == 0) {
            return; // no strain, not bleeding
        }
        // Compared as a squared distance, so nothing is drawn beyond 64 blocks without taking a
        // square root.
        if (state.isInvisible || state.distanceToCameraSq > 64.0 * 64.0) {
            return;
        }

        // Root first, then head: the patches follow the head's turn and tilt. Every push here is
        // matched by the pop at the end.
        poses.pushPose();
        getParentModel().root().translateAndRotate(poses);
        getParentModel().head.translateAndRotate(poses);

        // Strain marks: sclera webbing + nose streak, opacity set by the strain stage.
        face(poses, collector, light, NOSE, ClientVoidEyeBleeding.nose(stage));
        face(poses, collector, light, EYES, ClientVoidEyeBleeding.eyes(stage));

        if (amount > 0.001f) {
            GojoLayers.submit(collector, poses, RenderTypes.entityTranslucent(ClientBlood.SPRITE), (pose, vc) -> {
                for (int side : new int[]{-1, 1}) { // a tear under each eye
                    for (int i = 0; i < 3; i++) { // three stacked drips, narrowing and fading downward
                        // Drips sit 0.125, 0.127 and 0.129 out from the center. Each quad is 0.07
                        // tall, and tops step 0.05 (-0.21, -0.16, -0.11), so neighbours overlap by
                        // 0.02.
                        float x = side * (0.125f + i * 0.002f);
                        float top = -0.21f + i * 0.05f;
                        float half = 0.018f - i * 0.003f;
                        // With amount 1 the alphas come out as 230, 199 and 168 for the three
                        // drips. Half-widths narrow 0.018, 0.015, 0.012.
                        int a = Math.round(amount * (0.9f - i * 0.12f) * 255f) << 24;
                        int color = a | 0x9C111B; // dark blood red
                        vertex(vc, pose, x - half, top - 0.035f, 0f, 0f, color, light);
                        vertex(vc, pose, x - half, top + 0.035f, 0f, 1f, color, light);
                        vertex(vc, pose, x + half, top + 0.035f, 1f, 1f, color, light);
                        vertex(vc, pose, x + half, top - 0.035f, 1f, 0f, color, light);
                    }
                }
            });
        }
        poses.popPose();
    }

    /** One textured face patch covering the front of the head. */
    private static void face(PoseStack poses, SubmitNodeCollector out, int light,
                             Identifier texture, float fade) {
        if (fade <= 0f) return; // nothing to show at this stage
        // Texture colors pass through under white. Only alpha varies: a fade of 0.5 gives alpha
        // 128.
        int color = (Math.round(255 * fade) << 24) | 0xFFFFFF;
        GojoLayers.submit(out, poses, RenderTypes.entityTranslucent(texture), (pose, vc) -> {
            // Spans the head's 0.5-wide front, from y -0.5 to 0 in head space.
            vertex(vc, pose, -0.25f, -0.5f, 0f, 0f, color, light);
            vertex(vc, pose, -0.25f, 0f, 0f, 1f, color, light);
            vertex(vc, pose, 0.25f, 0f, 1f, 1f, color, light);
            vertex(vc, pose, 0.25f, -0.5f, 1f, 0f, color, light);
        });
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y,
                               float u, float v, int color, int light) {
        // The normal faces forward, out of the face, to match the patch.
        vc.addVertex(pose, x, y, -0.286f) // just in front of the head's front face
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 0, -1);
    }
}
