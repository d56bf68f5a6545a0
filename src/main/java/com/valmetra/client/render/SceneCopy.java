/*
 * Keeps per-frame GPU copies of the main render target's color and depth textures in four slots,
 * each registered with the texture manager under its identifier so other draws can sample it.
 * Callers first stamp a slot as requested (through request, captureDepth, captureOpaqueDepth or
 * captureVision), then a capture call copies the current source into the slot's texture, resizing
 * it when the source changes. onFrame advances the shared frame counter at the start of each frame
 * and closes textures that were replaced at least two frames earlier. Any failure during a copy
 * sets a flag that stops all later copies and makes ready report false.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Keeps frame-local copies of the scene's color and depth targets so deferred replays can sample
 * them as registered textures.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SceneCopy {
    public static final Identifier WORLD = ValmeTra.id("scene_copy/world");
    public static final Identifier HAND = ValmeTra.id("scene_copy/hand");
    public static final Identifier DEPTH = ValmeTra.id("scene_copy/depth");
    /** Opaque terrain/entity depth, copied before water. */
    public static final Identifier OPAQUE_DEPTH = ValmeTra.id("scene_copy/opaque_depth");
    private static final Slot WORLD_SLOT = new Slot(WORLD, "Gojo scene copy (world)");
    private static final Slot HAND_SLOT = new Slot(HAND, "Gojo scene copy (hand)");
    private static final Slot DEPTH_SLOT = new Slot(DEPTH, "Gojo shader-pack scene depth");
    private static final Slot OPAQUE_DEPTH_SLOT = new Slot(OPAQUE_DEPTH, "Gojo opaque terrain/entity depth before water");
    /**
     * A slot is copied while the frame counter is at most this many frames past its last request:
     * requested at frame 10, it is copied through frame 13 and skipped from frame 14.
     */
    private static final int KEEP_FRAMES = 3;
    private static long frame;
    /**
     * Set once by a failed copy and never cleared, so copies stay off for the rest of the session.
     */
    private static boolean broken;
    private record Retired(GpuTexture texture, GpuTextureView view, long frame) {}
    /**
     * Replaced slot textures wait here until onFrame closes them.
     */
    private static final List<Retired> RETIRED = new ArrayList<>();

    private SceneCopy() {}

    public static void request(boolean hand) {
        (hand ? HAND_SLOT : WORLD_SLOT).requested = frame;
    }

    public static boolean ready(boolean hand) {
        // filled is not reset each frame; it turns false only when the slot texture is recreated
        // or closed.
        return !broken && (hand ? HAND_SLOT : WORLD_SLOT).filled;
    }

    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        frame++;
        RETIRED.removeIf(old -> {
            // Resources retired at frame 5 survive the onFrame that moves the counter to 6 and are
            // closed when it reaches 7.
            if (frame - old.frame() < 2) {
                return false;
            }
            if (old.view() != null) {
                old.view().close();
            }
            if (old.texture() != null) {
                old.texture().close();
            }
            return true;
        });
    }

    /**
     * Does not stamp requested itself, so it copies only after a recent request(false).
     */
    static void captureWorld() {
        if (ClientConfig.distortion()) {
            copy(WORLD_SLOT);
        }
    }

    static void captureHand() {
        if (ClientConfig.distortion()) {
            copy(HAND_SLOT);
        }
    }

    static void captureDepth() {
        DEPTH_SLOT.requested = frame;
        // When the opaque depth was copied earlier this frame, the scene depth is copied from that
        // slot's texture rather than from the main target.
        copy(DEPTH_SLOT, opaqueDepth() != null ? OPAQUE_DEPTH_SLOT.source() : null);
    }

    static void captureOpaqueDepth() {
        OPAQUE_DEPTH_SLOT.requested = frame;
        copy(OPAQUE_DEPTH_SLOT);
    }

    static GpuTextureView opaqueDepth() {
        // captured starts at Long.MIN_VALUE, so this returns null until a copy has happened in the
        // current frame.
        return OPAQUE_DEPTH_SLOT.captured == frame ? OPAQUE_DEPTH_SLOT.view() : null;
    }

    /** Copies the hand color and depth buffers and reports whether both are filled. */
    static boolean captureVision() {
        HAND_SLOT.requested = frame;
        DEPTH_SLOT.requested = frame;
        copy(HAND_SLOT);
        copy(DEPTH_SLOT);
        return !broken && HAND_SLOT.filled && DEPTH_SLOT.filled;
    }

    private static void copy(Slot slot) {
        copy(slot, null);
    }

    private static void copy(Slot slot, GpuTexture preferredSource) {
        // Only copy slots that were requested within the last few frames.
        if (broken || frame - slot.requested > KEEP_FRAMES) {
            return;
        }
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTexture source = preferredSource != null ? preferredSource
                    : target == null ? null : slot == DEPTH_SLOT || slot == OPAQUE_DEPTH_SLOT ? target.getDepthTexture() : target.getColorTexture();
            if (source == null || source.isClosed()) {
                return;
            }
            int width = source.getWidth(0);
            int height = source.getHeight(0);
            if (width <= 0 || height <= 0) {
                return;
            }
            // May recreate the slot texture, which resets filled before the copy below sets it
            // again.
            GpuTexture copy = slot.ensure(width, height, source.getFormat());
            RenderSystem.getDevice().createCommandEncoder()
                    .copyTextureToTexture(source, copy, 0, 0, 0, 0, 0, width, height);
            slot.filled = true;
            slot.captured = frame;
        } catch (Throwable t) {
            broken = true;
            ValmeTra.LOGGER.warn("Gojo Jujutsu: копия кадра для искажения пространства не удалась — искажение выключено до перезапуска", t);
        }
    }

    /**
     * Extends AbstractTexture so the texture manager can hand out the inherited texture, view and
     * sampler fields under the slot's identifier.
     */
    private static final class Slot extends AbstractTexture {
        private final Identifier id;
        private final String label;
        private boolean registered;
        private boolean filled;
        private long captured = Long.MIN_VALUE;
        private GpuTextureView view() { return textureView; }
        private GpuTexture source() { return texture; }
        /**
         * Half of Long.MIN_VALUE leaves room for frame minus this value to stay positive without
         * wrapping.
         */
        private long requested = Long.MIN_VALUE / 2;

        private Slot(Identifier id, String label) {
            this.id = id;
            this.label = label;
        }

        private GpuTexture ensure(int width, int height, GpuFormat format) {
            if (texture == null || texture.isClosed() || texture.getWidth(0) != width || texture.getHeight(0) != height
                    || texture.getFormat() != format) {
                // Retire the old resources instead of closing them; they are closed a couple of
                // frames later.
                if (texture != null || textureView != null) {
                    // Closing here could free a texture that earlier commands still reference;
                    // onFrame closes it two frames later.
                    RETIRED.add(new Retired(texture, textureView, frame));
                }
                texture = null;
                textureView = null;
                GpuDevice device = RenderSystem.getDevice();
                texture = device.createTexture(label, 15, format, width, height, 1, 1);
                textureView = device.createTextureView(texture);
                sampler = RenderSystem.getSamplerCache().getClampToEdge(
                        id.equals(DEPTH) || id.equals(OPAQUE_DEPTH)
                                ? FilterMode.NEAREST : FilterMode.LINEAR);
                filled = false;
            }
            // Registration happens once per slot; close clears the flag so the next ensure
            // registers again.
            if (!registered) {
                Minecraft.getInstance().getTextureManager().register(id, this);
                registered = true;
            }
            return texture;
        }

        @Override
        public void close() {
            releaseTextures();
            registered = false;
            filled = false;
        }
    }
}
