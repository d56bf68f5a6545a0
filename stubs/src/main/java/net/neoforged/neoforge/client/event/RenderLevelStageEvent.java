// Stand-in for NeoForge's RenderLevelStageEvent (one subclass per stage): plain, not the game.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderState getLevelRenderState() { return levelRenderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static class AfterSky extends RenderLevelStageEvent {
        public AfterSky(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterEntities extends RenderLevelStageEvent {
        public AfterEntities(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterTranslucentFeatures extends RenderLevelStageEvent {
        public AfterTranslucentFeatures(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterParticles extends RenderLevelStageEvent {
        public AfterParticles(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterWeather extends RenderLevelStageEvent {
        public AfterWeather(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState s, PoseStack p, Matrix4f m) { super(s, p, m); }
    }
}
