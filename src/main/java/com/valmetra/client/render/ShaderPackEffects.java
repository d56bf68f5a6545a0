/*
 * Collects effect geometry submitted during a frame and redraws it into the main render target
 * once the level has finished rendering. defer queues world-space or hand-space entries, each with
 * a copy of its pose and the camera matrices and fog active at submission, and deferSoulMist
 * queues mist bakes per emitter. begin clears the queues at each frame start, opaque requests an
 * opaque depth copy after translucent features, and afterWorld copies depth and color, replays
 * world entries, composites mist, copies the hand scene and then replays hand entries. Each replay
 * stages all vertices into one shared buffer, uploads it once and draws, restoring the saved
 * render state afterwards.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.mixin.PhotonDomainFrameAccess;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.render.PhotonBakeTask;
import com.lowdragmc.photon.client.render.PhotonFXRenderState;
import com.lowdragmc.photon.client.render.PhotonStage;
import com.lowdragmc.photon.client.render.PhotonViewSettings;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.joml.Matrix4f;

/**
 * Queues effect geometry during the frame and replays it into the main target after the world has
 * rendered, so it composites with the scene when a shader pack is active.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ShaderPackEffects {
    private ShaderPackEffects() {}

    /**
     * True for types that the replay draws before every other world effect.
     */
    private static boolean domainSurface(RenderType type) {
        return DomainShaders.isSurface(type)
                || DomainShaders.isExteriorFloor(type)
                || HometownShaders.surface(type);
    }

    /**
     * Snapshot of the model-view matrix, projection buffer and type, and fog, so each entry is
     * drawn with the camera it was submitted under.
     */
    private record Context(Matrix4f view, GpuBufferSlice projection,
                           ProjectionType projectionType, GpuBufferSlice fog) {
        static Context capture() {
            return new Context(RenderSystem.getModelViewMatrixCopy(), RenderSystem.getProjectionMatrixBuffer(),
                    RenderSystem.getProjectionType(), RenderSystem.getShaderFog());
        }

        void apply() {
            // Replaces the top of the model-view stack; callers push the stack first so this
            // overwrite is undone by their pop.
            RenderSystem.getModelViewStack().set(view);
            RenderSystem.setProjectionMatrix(projection, projectionType);
            RenderSystem.setShaderFog(fog);
        }
    }

    private record Entry(RenderType type, PoseStack.Pose pose,
                         SubmitNodeCollector.CustomGeometryRenderer drawer, Context context, int order) {}

    private record Draw(PreparedRenderType type,
                        StagedVertexBuffer.Draw vertices, Context context) {}

    private static final List<Entry> WORLD = new ArrayList<>();
    private static final List<Entry> HAND = new ArrayList<>();
    private static final Map<Emitter, PhotonBakeTask> SOUL_MIST = new LinkedHashMap<>();
    private static Context mistView;
    private static boolean mistCompositeFailed;
    private static StagedVertexBuffer buffer;
    /**
     * Counts replays that actually drew hand entries, not frames.
     */
    private static long handFrames;
    /**
     * Set by afterWorld; until then afterHands holds hand entries back while a shader pack is
     * active.
     */
    private static boolean worldComplete;

    /** Number of completed deferred hand replays. */
    public static long handFrames() {
        return handFrames;
    }

    /** Replays queued hand-space geometry once the world replay is done or no shader pack is active. */
    public static void afterHands() {
        // Can be called from outside before afterWorld; with a shader pack active the hand entries
        // stay queued until afterWorld calls this again, while without one they draw immediately.
        if ((worldComplete || !ShaderPackCompat.active()) && !HAND.isEmpty()) {
            render(HAND);
            handFrames++;
        }
    }

    /**
     * Queues geometry for deferred replay. Returns false for vanilla types that need no deferral;
     * geometry submitted during the shadow pass is dropped.
     */
    public static boolean defer(RenderType type, PoseStack pose, int order,
                                SubmitNodeCollector.CustomGeometryRenderer drawer) {
        // Only types whose pipeline lies outside the valmetra namespace and that have zero order
        // both from the caller and from GojoLayers are left to the caller to draw.
        if (!type.pipeline().getLocation().getNamespace().equals("valmetra") && order == 0
                && GojoLayers.order(type) == 0) {
            return false;
        }
        // Shadow-pass geometry is not queued, yet true is still returned below.
        if (!ShaderPackCompat.shadowPass()) {
            (GojoShaders.inHandPass() ? HAND : WORLD).add(new Entry(type, pose.last().copy(),
                    drawer, Context.capture(), order));
        }
        return true;
    }

    @SubscribeEvent
    public static void begin(RenderFrameEvent.Pre e) {
        // Clears every queue at the start of each frame so nothing carries over into the next one.
        WORLD.clear();
        HAND.clear();
        SOUL_MIST.clear();
        mistView = null;
        worldComplete = false;
    }

    /** Captures the depth after translucent features, before the queued world effects are replayed. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void opaque(RenderLevelStageEvent.AfterTranslucentFeatures e) {
        // The copy is skipped when no world entries exist, leaving opaqueDepth() null for this
        // frame.
        if (!WORLD.isEmpty() && !ShaderPackCompat.shadowPass()) {
            SceneCopy.captureOpaqueDepth();
        }
    }

    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent e) {
        WORLD.clear();
        HAND.clear();
        SOUL_MIST.clear();
        mistView = null;
        if (buffer != null) {
            // The staging buffer is created lazily in render and is released only here.
            buffer.close();
            buffer = null;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterWorld(RenderLevelStageEvent.AfterLevel e) {
        // Domain surfaces and backdrops sample a depth copy instead of the live target.
        if (WORLD.stream().anyMatch(entry -> DomainShaders.isSurface(entry.type)
                || HometownShaders.backdrop(entry.type))) {
            SceneCopy.captureDepth();
        }
        // Copies the world color before any effect is drawn; render copies it again after domain
        // surfaces when there are any.
        SceneCopy.captureWorld();
        render(WORLD);
        renderSoulMist();
        // The hand copy therefore includes the world effects and the mist.
        SceneCopy.captureHand();
        worldComplete = true;
        afterHands();
    }

    /**
     * Queues soul-mist bakes for replay after the world effects. Returns false when the emitter is
     * not soul mist or an earlier replay failed.
     */
    public static boolean deferSoulMist(Emitter emitter,
                                        PhotonFXRenderState state,
                                        PhotonBakeTask task) {
        // The cast to Object lets the pattern match test the executor against SoulMistExecutor.
        if (mistCompositeFailed || !((Object) emitter.getEffectExecutor() instanceof
                PhotonFx.SoulMistExecutor mist)) {
            // Returning false leaves the emitter to Photon's normal rendering, which is also the
            // path after a failed composite.
            return false;
        }
        // Mist submitted during the shadow pass or while invisible is skipped.
        state.defer((settings, jobs) -> {
            if (ShaderPackCompat.shadowPass() || !mist.visible()) {
                return;
            }
            // Keyed by emitter, so a second bake from the same emitter in a frame replaces the
            // first while keeping insertion order.
            SOUL_MIST.put(emitter, task);
            // The last queued mist sets the single camera used for every mist bake.
            mistView = Context.capture();
        });
        return true;
    }

    private static void renderSoulMist() {
        if (SOUL_MIST.isEmpty()) {
            return;
        }
        // Camera, output overrides and the model-view stack are saved here and restored in finally
        // whether the composite succeeds or fails.
        Context previous = Context.capture();
        GpuTextureView color = RenderSystem.outputColorTextureOverride;
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride;
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            mistView.apply();
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            GpuTextureView opaque = SceneCopy.opaqueDepth();
            // Mist tests depth against the opaque copy when one exists, otherwise the live depth
            // texture.
            RenderSystem.outputDepthTextureOverride = opaque == null ? target.getDepthTextureView() : opaque;
            IrisCompat.runWithoutPackPrograms(() -> {
                // Build a frame holding only the queued mist bakes and run its after-opaque stage.
                PhotonWorldRenderState.Frame frame = PhotonDomainFrameAccess.valmetra$frame(
                        new ArrayList<>(SOUL_MIST.values()),
                        PhotonViewSettings.DEFAULT);
                frame.prepare();
                frame.execute(PhotonStage.AFTER_OPAQUE_FEATURES);
            });
        } catch (RuntimeException | LinkageError error) {
            // Fall back to Photon's regular pass from now on.
            mistCompositeFailed = true;
            ValmeTra.LOGGER.warn("Gojo Jujutsu: using Photon's regular rendering pass for domain mist.", error);
            return;
        } finally {
            RenderSystem.outputColorTextureOverride = color;
            RenderSystem.outputDepthTextureOverride = depth;
            RenderSystem.getModelViewStack().popMatrix();
            previous.apply();
            // The map and camera are cleared even on failure, so a failed frame does not replay
            // again.
            SOUL_MIST.clear();
            mistView = null;
        }
    }

    private static void render(List<Entry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        if (buffer == null) {
            // One 262,144-sized staging buffer is shared by world and hand replays across frames.
            buffer = new StagedVertexBuffer(() -> "Gojo shader-pack effects", 262_144);
        }
        boolean world = entries == WORLD;
        // Only world replays reorder domain surfaces; hand replays sort by order alone.
        boolean domains = world && entries.stream().anyMatch(e -> domainSurface(e.type));
        // Domain surfaces first, then everything by layer order.
        entries.sort(Comparator.comparingInt((Entry e) -> domains && domainSurface(e.type) ? 0 : 1)
                .thenComparingInt(Entry::order));
        Context previous = Context.capture();
        GpuTextureView color = RenderSystem.outputColorTextureOverride;
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride;
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            // Draw into the main target; world effects use the opaque depth copy when available.
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            // Hand replays always use the live depth texture.
            GpuTextureView opaque = entries == WORLD ? SceneCopy.opaqueDepth() : null;
            RenderSystem.outputDepthTextureOverride = opaque != null ? opaque : target.getDepthTextureView();
            ArrayList<Draw> draws = new ArrayList<>();
            // Stage all vertices before drawing so the buffer is uploaded once.
            for (Entry entry : entries) {
                // The entry's own camera is applied while its vertices are built, and its
                // projection type picks the vertex sorting for types that sort on upload.
                entry.context.apply();
                StagedVertexBuffer.Draw vertices = buffer.appendDraw(entry.type.format(),
                        entry.type.primitiveTopology(), entry.type.sortOnUpload()
                                ? entry.context.projectionType.vertexSorting() : null);
                // draws lines up with entries by index, which the capture check below relies on.
                entry.drawer.render(entry.pose, buffer.getVertexBuilder(vertices));
                draws.add(new Draw(entry.type.prepare(), vertices, entry.context));
            }
            buffer.upload();
            boolean captured = false;
            for (int index = 0; index < draws.size(); index++) {
                // Copy the world once, after the domain surfaces and before the first other effect.
                if (domains && !captured && !domainSurface(entries.get(index).type)) {
                    SceneCopy.captureWorld();
                    captured = true;
                }
                Draw draw = draws.get(index);
                draw.context.apply();
                StagedVertexBuffer.ExecuteInfo info = buffer.getExecuteInfo(draw.vertices);
                // Draws with no execute info from the buffer are skipped.
                if (info != null) {
                    draw.type.drawFromBuffer(info);
                }
            }
        } finally {
            RenderSystem.outputColorTextureOverride = color;
            RenderSystem.outputDepthTextureOverride = depth;
            RenderSystem.getModelViewStack().popMatrix();
            previous.apply();
            // Ends the buffer's frame and empties the queue even if a draw threw, so the next
            // replay starts clean.
            buffer.endFrame();
            entries.clear();
        }
    }
}
