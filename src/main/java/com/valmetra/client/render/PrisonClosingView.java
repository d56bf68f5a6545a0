/*
 * Client event handlers for ClientPrison phases 2 and 5. Phase 2 is driven by closing() and phase
 * 5 by releaseAge(). In first person, render draws shutter geometry in front of the camera, and
 * hands pushes the held-hand view down. Both handlers read the static ClientPrison state and
 * recompute everything each frame.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientPrison;
import com.valmetra.prison.PrisonRules;
import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.render.AzBufferSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Draws the prison shutters in first person and lowers the hands while they move. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PrisonClosingView {
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if ((ClientPrison.phase != 2 && ClientPrison.phase != 5)
                || mc.player == null || mc.level == null
                || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        boolean releasing = ClientPrison.phase == 5;
        float releaseAge = releasing ? ClientPrison.releaseAge() : 0.0F;
        // Nothing is drawn past 32 units of release age; the shutter value already stops changing
        // at 26.
        if (releasing && releaseAge > 32.0F) {
            return;
        }
        float closeFactor = ClientPrison.closing();
        // Shutter timeline: rises again during release, falls while closing.
        float shutters = releasing
                ? 10.0F * ClientPrison.smooth(0.0F, 26.0F, releaseAge)
                : 10.0F * (1.0F - ClientPrison.smooth(0.0F, 0.82F,
                        closeFactor));
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // Scale the shutters to cover the view from the camera's field of view.
        float vertical = mc.gameRenderer.mainCamera().getFov();
        // Example: a 70° field of view gives tanY ≈ 0.408, and a 1920×1080 window then gives tanX
        // ≈ 0.725. A wider window or a larger field of view makes the shutters larger.
        float tanY = 0.5825F * (float) Math.tan(Math.toRadians(vertical * 0.5));
        float tanX = tanY * mc.getWindow().getWidth() / mc.getWindow().getHeight();
        PoseStack local = new PoseStack();
        // Rotating by the camera orientation first keeps the shutters fixed to the view. They are
        // then pushed 0.65 in front of the eye and scaled to the frustum.
        local.mulPose(camera.orientation);
        local.translate(0.0F, 0.0F, -0.65F);
        local.scale(tanX * 2.2F / 0.75F, tanY * 2.2F / 0.75F, 0.18F);
        local.translate(0.0F, -0.375F, 0.0F);
        AzBufferSource buffers = new AzBufferSource();
        // 0x00F000F0 is full block and sky light, so the shutters do not darken with the world.
        // The animation time is the player's tick count plus the partial tick.
        PrisonVisualModel.shutters(local, buffers, 0x00F000F0,
                 OverlayTexture.NO_OVERLAY, shutters,
                mc.player.tickCount + mc.getDeltaTracker()
                        .getGameTimeDeltaPartialTick(false));
        buffers.submitAll(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /**
     * HIGHEST priority applies this offset before lower-priority hand handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        if (ClientPrison.phase == 5) {
            // Lower the first-person hands until the body is released.
            event.getPoseStack().translate(0.0F,
                    -0.9F * (1.0F - PrisonRules.releaseBody(
                            ClientPrison.releaseAge())), 0.0F);
        }
        // Phase 5 has already applied its offset above, and only phase 2 goes on past this check.
        if (ClientPrison.phase != 2) {
            return;
        }
        // Hands drop by up to 0.9 as closing moves from 0.08 to 0.58.
        float shift = ClientPrison.smooth(0.08F, 0.58F, ClientPrison.closing());
        event.getPoseStack().translate(0.0F, -0.9F * shift, 0.0F);
    }

    private PrisonClosingView() {
    }
}
