/*
 * Draws a Six Eyes overlay over the world by sampling copies of the scene's colour and depth,
 * whenever the player's vision strength is high enough. The pipeline is registered at startup.
 * Each frame, one of two level-stage hooks calls render, chosen by whether a shader pack is
 * active. render checks its gates, then appends one quad to a lazily created staged vertex buffer
 * and draws it into the main render target, saving and restoring the global output overrides and
 * model-view matrix. Any failure latches a static flag that stops later attempts, and shutdown
 * closes the buffer.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.client.SixEyesAura;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Experimental full-world Six Eyes overlay, drawn from copies of the scene colour and depth.
 * Gated by a client config toggle; disables itself after the first rendering failure.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesWorld {
    /**
     * Culling is off, the topology is quads to match the four vertices written per frame, and the
     * depth compare always passes.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
        .withLocation(ValmeTra.id("pipeline/six_eyes_world"))
        .withVertexShader(ValmeTra.id("core/six_eyes_world"))
        .withFragmentShader(ValmeTra.id("core/six_eyes_world"))
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1)
        .withColorTargetState(ColorTargetState.DEFAULT)
        .withCull(false)
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
        .build();

    /**
     * Nested holder class, so the JVM builds WORLD only on the first access to Types.WORLD inside
     * render, not when SixEyesWorld itself loads.
     */
    private static final class Types {
        static final RenderType WORLD = RenderType.create("valmetra_six_eyes_world",
            RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", SceneCopy.HAND)
                .withTexture("Sampler1", SceneCopy.DEPTH)
                .createRenderSetup());
    }

    /**
     * Created on the first frame that passes every gate, and released and cleared in shutdown.
     */
    private static StagedVertexBuffer buffer;
    /**
     * Latched by any throwable from the draw; once set, render returns immediately for the rest of
     * the session.
     */
    private static boolean failed;
    /**
     * Counts only frames where getExecuteInfo returned a draw and drawFromBuffer ran.
     */
    private static long frames;

    /** Frames the world overlay actually drew. */
    public static long renderedFrames() {
        return frames;
    }

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(PIPELINE);
    }

    // After opaque blocks in normal play; after the whole level when a shader pack is active.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void terrain(RenderLevelStageEvent.AfterOpaqueBlocks e) {
        // This hook and shaders test the same flag with opposite sense, so at most one of them
        // draws in a given frame.
        if (!ShaderPackCompat.active()) render(e);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void shaders(RenderLevelStageEvent.AfterLevel e) {
        if (ShaderPackCompat.active()) render(e);
    }

    private static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientConfig.experimentalSixEyesWorld() || failed
                || mc.level == null || mc.player == null || !mc.player.isAlive()) return;
        float v = SixEyesAura.vision(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // Short-circuit order means the scene copy is attempted only when vision is at least
        // 0.002.
        if (v < 0.002f || !SceneCopy.captureVision()) return;

        if (buffer == null) buffer = new StagedVertexBuffer(() -> "Six Eyes energy world", 4096);
        // Both overrides are saved before being replaced, so the finally block can put back
        // whatever earlier code had set.
        var saveColor = RenderSystem.outputColorTextureOverride;
        var saveDepth = RenderSystem.outputDepthTextureOverride;
        // Matched by popMatrix in finally, so the stack stays balanced even when the draw throws.
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            // Use the level's model-view matrix for this draw.
            RenderSystem.getModelViewStack().set(e.getModelViewMatrix());
            // Draw straight into the main render target.
            var target = mc.gameRenderer.mainRenderTarget();
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            RenderType type = Types.WORLD;
            StagedVertexBuffer.Draw draw = buffer.appendDraw(type.format(),
                type.primitiveTopology(), null);
            VertexConsumer vc = buffer.getVertexBuilder(draw);
            // Every corner sits at the camera position wrapped into 256 blocks; only the UVs differ.
            Vec3 camera = e.getLevelRenderState().cameraRenderState.pos;
            // Wraps each axis into [0, 256). For example, x = -10 gives floor(-10/256) = -1, so
            // -10 + 256 = 246; x = 300 gives 300 - 256 = 44.
            float rx = (float) (camera.x - 256.0 * Math.floor(camera.x / 256.0));
            float ry = (float) (camera.y - 256.0 * Math.floor(camera.y / 256.0));
            float rz = (float) (camera.z - 256.0 * Math.floor(camera.z / 256.0));
            // White, with alpha derived from the vision strength v.
            int color = OrbMath.argb(0xFFFFFF, v);
            vc.addVertex(rx, ry, rz).setColor(color).setUv(0, 0);
            vc.addVertex(rx, ry, rz).setColor(color).setUv(1, 0);
            vc.addVertex(rx, ry, rz).setColor(color).setUv(1, 1);
            vc.addVertex(rx, ry, rz).setColor(color).setUv(0, 1);

            // The render type is prepared before upload, and the buffered draw is then run through
            // it.
            var prepared = type.prepare();
            buffer.upload();
            var info = buffer.getExecuteInfo(draw);
            // A null execute info skips the draw without counting the frame.
            if (info != null) {
                prepared.drawFromBuffer(info);
                frames++;
            }
        } catch (Throwable t) {
            failed = true;
            ValmeTra.LOGGER.error("Six Eyes world pass disabled after a rendering failure", t);
        } finally {
            // Runs on success and failure alike. buffer is always non-null here because it is
            // assigned before the try.
            RenderSystem.outputColorTextureOverride = saveColor;
            RenderSystem.outputDepthTextureOverride = saveDepth;
            RenderSystem.getModelViewStack().popMatrix();
            buffer.endFrame();
        }
    }

    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent e) {
        // The check is needed because the buffer exists only if some frame got past every gate in
        // render.
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private SixEyesWorld() {
    }
}
