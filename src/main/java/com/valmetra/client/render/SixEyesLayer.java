/*
 * Runs for each player render state and submits two eye cards on the head, each an eyes-type iris
 * sprite plus a larger pulsing glow. Nothing is drawn unless the EYES flag is true, the player is
 * visible and the player is within 64 blocks of the camera. BRIGHTNESS dims both cards, and HEIGHT
 * shifts them vertically.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientSixEyes;
import com.valmetra.client.ClientSixEyesAppearance;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Draws the glowing Six Eyes onto the player's face. */
public final class SixEyesLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier IRIS = ValmeTra.id("textures/effect/six_eyes_face.png");

    public SixEyesLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yaw, float pitch) {
        // A missing EYES value counts as off. Comparing with 64² avoids taking a square root.
        if (!Boolean.TRUE.equals(state.getRenderData(ClientSixEyes.EYES))
                || state.isInvisible || state.distanceToCameraSq > 64.0 * 64.0) return;
        Float fade = state.getRenderData(ClientSixEyes.BRIGHTNESS);
        // A missing brightness means full strength; any other value is clamped to [0, 1].
        float strength = fade == null ? 1.0F : Math.clamp(fade, 0.0F, 1.0F);
        if (strength < 0.001F) return;
        // Puts strength into equal RGB channels with full alpha; for example, 0.5 rounds to 128,
        // giving 0xFF808080.
        int white = 0xFF000000 | Math.round(strength * 255.0F) * 0x010101;

        pose.pushPose();
        // Root then head transforms are applied, so the cards follow the head's movement.
        getParentModel().root().translateAndRotate(pose);
        getParentModel().head.translateAndRotate(pose);
        // The halo pulses between 0.72 and 1.0.
        float halo = 0.86F + 0.14F * (float) Math.sin(state.ageInTicks * 0.09F);

        // 0.0625 per model pixel; the cards sit just in front of the face.
        for (int side : new int[]{-1, 1}) {
            // The HEIGHT value is subtracted directly in model units, not in pixels; a missing
            // value means no shift.
            Float cape = state.getRenderData(ClientSixEyesAppearance.HEIGHT);
            Vector3f center = new Vector3f(side * 2.0F * 0.0625F,
                    -3.5F * 0.0625F - (cape == null ? 0.0F : cape), -0.283F);
            GojoLayers.submit(collector, pose, RenderTypes.eyes(IRIS),
                    (entry, vc) -> OrbGeometry.card(vc, entry, center, new Vector3f(1, 0, 0),
                            new Vector3f(0, -1, 0), 0.082F, white));
            // The glow card is slightly larger than the iris (0.092 versus 0.082), and its alpha
            // scales with halo and strength.
            GojoLayers.submit(collector, pose, GojoShaders.glow(),
                    (entry, vc) -> OrbGeometry.card(vc, entry, center, new Vector3f(1, 0, 0),
                            new Vector3f(0, -1, 0), 0.092F,
                            OrbMath.argb(0x42CEFF, 0.14F * halo * strength)));
        }
        pose.popPose();
    }
}
