package com.valmetra.client.compat;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.client.render.ShaderPackEffects;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * World-geometry submit hook, posted by valmetra itself at
 * {@link RenderLevelStageEvent.Stage#AFTER_TRIPWIRE_BLOCKS}. Handlers submit
 * geometry through {@link #getSubmitNodeCollector()}; everything submitted is
 * flushed into a mod-owned buffer source right after the post.
 */
@Mod.EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SubmitCustomGeometryEvent extends Event {

    /** Render-state view handed to submit handlers. */
    public static final class LevelState {
        public final CameraRenderState cameraRenderState;

        LevelState(final CameraRenderState cameraRenderState) {
            this.cameraRenderState = cameraRenderState;
        }
    }

    private final PoseStack poses;
    private final LevelState state;
    /**
     * One queued collector per post, with no immediate source, so nothing is drawn until the flush
     * after the post.
     */
    private final SubmitNodeCollector nodes = new SubmitNodeCollector();

    private SubmitCustomGeometryEvent(final PoseStack poses, final CameraRenderState cameraRenderState) {
        this.poses = poses;
        this.state = new LevelState(cameraRenderState);
    }

    /** The level pose stack at the submit stage. */
    public PoseStack getPoseStack() {
        return this.poses;
    }

    public LevelState getLevelRenderState() {
        return this.state;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return this.nodes;
    }

    /**
     * valmetra-owned buffer source for submitted geometry, kept separate from
     * vanilla's frame buffers. Client-thread only.
     */
    private static final class Buffers {
        /**
         * Initial capacity of 65536 bytes. Built on the first flush, not when the class loads.
         */
        static final MultiBufferSource.BufferSource WORLD = MultiBufferSource.m_109898_(new BufferBuilder(1 << 16));
    }

    @SubscribeEvent
    public static void submit(final RenderLevelStageEvent event) {
        // This handler receives every stage. Acting only here makes the submit post happen once
        // per stage pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) {
            return;
        }
        final PoseStack poseStack = event.getPoseStack();
        // View matrix is the top pose of the stack at this stage.
        final Matrix4f view = poseStack.m_85850_().m_252922_();
        final var cameraRenderState = new CameraRenderState(
                event.getCamera(), view, event.getProjectionMatrix());
        final SubmitCustomGeometryEvent submit = new SubmitCustomGeometryEvent(poseStack, cameraRenderState);
        // The post is synchronous, so every submission is queued by the time it returns.
        MinecraftForge.EVENT_BUS.post(submit);
        // Flush all submitted geometry immediately so nothing carries into the next frame.
        submit.nodes.flush(Buffers.WORLD);
        // Without a shader pack, world domains are drawn here.
        if (!ShaderPackCompat.active()) {
            // When a shader pack is active, domains are not drawn by this hook.
            ShaderPackEffects.renderDomains();
        }
    }
}
