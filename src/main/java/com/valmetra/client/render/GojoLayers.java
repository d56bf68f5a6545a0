/*
 * Assigns each render type a submission tier, routes submissions either to the solid phase or to
 * custom geometry at that tier, and offers Buffers, which records vertices per render type and
 * replays them later. order() runs a fixed chain of identity checks and predicates, where the
 * first match wins, and then falls back to a lazily built identity map for the blue sphere layers.
 * A caller draws into Buffers.getBuffer (or a target) and then calls one of the submit overloads.
 * Each submit overload hands every non-empty Recorder to GojoLayers.submit and then clears the
 * map, so the buffers can be reused for the next frame.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mod.azure.azurelib.render.AzBufferSource;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.joml.Vector3f;

/**
 * Submission order tiers for the mod's render types, and a recorder that buffers vertices per
 * render type for later submission.
 */
public final class GojoLayers {
    private GojoLayers() {}

    /** The tier of refraction render types. */
    public static final int DISTORTION = -1;

    /**
     * Fixed tiers for the blue sphere passes; tier 7 goes to corona types from the chain in
     * order(), and 0 means no tier.
     */
    private static final int BACK = 1, VORTEX = 2, RIBBONS = 3, SHELL = 4, GLOW = 5, SWIRL = 6;
    private static final int CORE = 8, FLARE = 9, LINES = 10;

    /**
     * Stays null until a lookup first reaches the fallback; it is keyed by identity, so only the
     * same RenderType instances match.
     */
    private static Map<RenderType, Integer> orders;

    /** The submission order tier of a render type; 0 when it has none. */
    public static int order(RenderType type) {
        // Checks run top to bottom and the first match decides, so a type caught here never
        // reaches the domain or shader predicates further down. For example, NuclearIgnition.LINES
        // returns 10 before any later check runs.
        if (type == NuclearIgnition.TYPE) return 14;
        if (type == NuclearIgnition.FLASH) return 16;
        if (type == GojoShaders.nuclearPlasma()) return 15;
        if (type == NuclearIgnition.LINES) return 10;
        if (type == NuclearIgnition.STREAMS) return 10;
        if (type == NuclearIgnition.AFTERGLOW) return 10;
        if (type == NuclearLightning.TYPE) return 10;
        if (type == NuclearResidue.MIST) return 8;
        if (type == NuclearResidue.STATIC) return 10;
        if (type == NuclearShockwave.TYPE) return 11;
        if (type == NuclearShockwave.IMPULSE) return 11;
        if (type == EnergyInk.TYPE || type == BlackFlashVisuals.DISCHARGE) return 13;
        if (type == GridGlints.TYPE) return 12;
        if (type == RedVisuals.AMPLIFIED_STREAM) return 3;
        // A hometown tier of 0 is read as none, and the type then falls through to the remaining
        // checks.
        int hometown = HometownShaders.order(type);
        if (hometown != 0) return hometown;
        if (type == MahoragaRecoveryLayer.FLAME) return 1;
        if (type == DomainAmplificationMist.TYPE) return 1;
        if (type == GlassBarrierVisuals.SHARDS) return 12;
        if (type == DomainShaders.quickWindow()) return 3;
        if (DomainShaders.isExteriorFloor(type)) return 2;
        if (DomainShaders.isSurface(type)) return DomainShaders.isExterior(type) ? 1 : -2;
        if (GojoShaders.isRefraction(type)) return DISTORTION;
        if (GojoShaders.isCorona(type)) return 7;
        int detailOrder = GojoShaders.detailOrder(type);
        if (detailOrder != 0) return detailOrder;
        // Blue sphere passes, keyed by render type identity and built lazily.
        Map<RenderType, Integer> map = orders;
        // The map is built once and published to the field only when complete; later calls reuse
        // it.
        if (map == null) {
            map = new IdentityHashMap<>();
            layer(map, BlueSphereLayer.LINE_BACK, BACK);
            layer(map, BlueSphereLayer.VORTEX, VORTEX);
            layer(map, BlueSphereLayer.LENS, SHELL);
            layer(map, BlueSphereLayer.WHITE, GLOW);
            layer(map, BlueSphereLayer.SWIRL, SWIRL);
            layer(map, BlueSphereLayer.CORE, CORE);
            layer(map, BlueSphereLayer.FLARE, FLARE);
            layer(map, BlueSphereLayer.LINE, LINES);
            orders = map;
        }
        return map.getOrDefault(type, 0);
    }

    /**
     * Registers three render types for each texture. The eyes and plasma sphere types get the
     * given tier, while the plasma ribbon always gets RIBBONS; for example, the CORE texture maps
     * eyes and sphere to 8 and the ribbon to 3.
     */
    private static void layer(Map<RenderType, Integer> map, Identifier texture, int order) {
        map.put(RenderTypes.eyes(texture), order);
        map.put(GojoShaders.plasmaSphere(texture), order);
        // ribbon variants always sit at the ribbon tier
        map.put(GojoShaders.plasmaRibbon(texture), RIBBONS);
    }

    /** Submit at the render type's own tier. */
    public static void submit(SubmitNodeCollector n, PoseStack matrices, RenderType type,
                              SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // Unknown types get tier 0 from order().
        submit(n, matrices, type, order(type), renderer);
    }

    /** Submit at an explicit tier. */
    public static void submit(SubmitNodeCollector n, PoseStack matrices, RenderType type, int order,
                              SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // When ShaderPackEffects takes the submission, nothing is sent to the collector.
        if (ShaderPackEffects.defer(type, matrices, order, renderer)) return;
        OrderedSubmitNodeCollector classed = n.order(order);
        // closing backdrops, exterior domain surfaces and hometown surfaces go through the solid phase
        if (DomainShaders.isClosingBackdrop(type) || DomainShaders.isExterior(type) || HometownShaders.surface(type)) {
            // Solid-phase types are wrapped with the current pose into a
            // CustomFeatureRenderer.Submit; every other type goes through submitCustomGeometry at
            // the same tier.
            classed.submitSpecial(RenderPhaseKeys.SOLID,
                    new CustomFeatureRenderer.Submit(matrices.last().copy(), type, renderer));
        } else {
            classed.submitCustomGeometry(matrices, type, renderer);
        }
    }

    /** Records vertices per render type and submits each recorded type in first-use order. */
    public static final class Buffers {
        /**
         * A LinkedHashMap keeps insertion order, which is the first-use order used at submit time;
         * there is one Recorder per type.
         */
        private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

        public VertexConsumer getBuffer(RenderType type) {
            // Repeated calls for the same type return the same recorder, so vertices append across
            // draws until the next submit.
            return recorders.computeIfAbsent(type, key -> new Recorder());
        }

        /** A {@link RedVisuals.Target} recording into these buffers; {@code pose} is applied at replay,
         *  so it must outlive the matrix stack the recording ran under. */
        public RedVisuals.Target target(PoseStack.Pose pose) {
            // The buffer is looked up on each call, so a type first used through a target still
            // joins the first-use order.
            return (type, drawer) -> drawer.accept(pose, getBuffer(type));
        }

        /** Submit every non-empty recorder in first-use order, then clear. */
        public void submit(SubmitNodeCollector n, PoseStack matrices) {
            for (Map.Entry<RenderType, Recorder> entry : recorders.entrySet()) {
                // Recorders with no vertices are skipped, so unused types produce no submission.
                if (entry.getValue().count > 0)
                    GojoLayers.submit(n, matrices, entry.getKey(), entry.getValue()::replay);
            }
            // The replay method references still hold their Recorder objects after this clear,
            // while the next getBuffer call starts a fresh recorder.
            recorders.clear();
        }

        /** Hand every non-empty recorder to {@code n} as one deferred submission, then clear. */
        public void submit(AzBufferSource n) {
            // drain into a real list first: clear() cannot then alter what the deferring lambda replays
            ArrayList<Map.Entry<RenderType, Recorder>> drained = new ArrayList<>();
            for (Map.Entry<RenderType, Recorder> entry : recorders.entrySet()) {
                // Each kept pair is copied out before the map is cleared.
                if (entry.getValue().count > 0) drained.add(Map.entry(entry.getKey(), entry.getValue()));
            }
            recorders.clear();
            // When nothing was recorded, no deferred callback is registered.
            if (drained.isEmpty()) return;
            // Everything is grouped into one deferred callback; inside it, each type still passes
            // through GojoLayers.submit, so it gets the same tier and phase routing as the other
            // overload.
            n.defer(new PoseStack(), (emptyPose, collector) -> {
                for (Map.Entry<RenderType, Recorder> entry : drained) {
                    Recorder recorder = entry.getValue();
                    GojoLayers.submit(collector, emptyPose, entry.getKey(), recorder::replay);
                }
            });
        }
    }

    /** Growable flat float/int columns; vertices replay into any compatible consumer. */
    private static final class Recorder implements VertexConsumer {
        /**
         * Per-vertex layout: 8 floats (x, y, z, u, v, nx, ny, nz) and 3 ints (colour, overlay,
         * light).
         */
        private static final int FLOATS = 8, INTS = 3;
        /**
         * Both arrays start with room for 64 vertices.
         */
        private float[] floats = new float[64 * FLOATS];
        private int[] ints = new int[64 * INTS];
        /**
         * f and i are the offsets of the most recently added vertex, and every setter writes
         * there, so setters apply to the last addVertex call.
         */
        private int count, f, i;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Both arrays double together so their vertex capacities stay equal; for example, the
            // 65th vertex needs 520 floats against 512, so floats grow to 1024 and ints to 384.
            if ((count + 1) * FLOATS > floats.length) {
                floats = Arrays.copyOf(floats, floats.length * 2);
                ints = Arrays.copyOf(ints, ints.length * 2);
            }
            f = count * FLOATS;
            i = count * INTS;
            count++;
            floats[f] = x; floats[f + 1] = y; floats[f + 2] = z;
            // Defaults fill every slot, so attributes a caller never sets still replay with
            // defined values.
            floats[f + 3] = 0; floats[f + 4] = 0; // uv
            floats[f + 5] = 0; floats[f + 6] = 1; floats[f + 7] = 0; // normal
            ints[i] = 0xFFFFFFFF; // white
            ints[i + 1] = 0; // overlay
            ints[i + 2] = 15728880; // full-bright light
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Each channel is masked to 8 bits before packing; for example, r=255, g=128, b=0,
            // a=255 gives 0xFFFF8000.
            ints[i] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }
        @Override public VertexConsumer setColor(int argb) { ints[i] = argb; return this; }
        @Override public VertexConsumer setUv(float u, float v) { floats[f + 3] = u; floats[f + 4] = v; return this; }
        /**
         * The low 16 bits hold u and v is shifted above them; replay passes the packed int to
         * setOverlay or setLight.
         */
        @Override public VertexConsumer setUv1(int u, int v) { ints[i + 1] = (u & 0xFFFF) | (v << 16); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { ints[i + 2] = (u & 0xFFFF) | (v << 16); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { floats[f + 5] = x; floats[f + 6] = y; floats[f + 7] = z; return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; } // line width is not recorded

        /**
         * Positions are transformed by the pose matrix and normals by the pose's normal transform
         * only at replay, so the recorded values stay in the space they were given in.
         */
        private void replay(PoseStack.Pose pose, VertexConsumer out) {
            Vector3f p = new Vector3f(), nrm = new Vector3f();
            for (int k = 0; k < count; k++) {
                int fb = k * FLOATS, ib = k * INTS;
                pose.pose().transformPosition(floats[fb], floats[fb + 1], floats[fb + 2], p);
                pose.transformNormal(floats[fb + 5], floats[fb + 6], floats[fb + 7], nrm);
                out.addVertex(p.x, p.y, p.z)
                        .setColor(ints[ib])
                        .setUv(floats[fb + 3], floats[fb + 4])
                        .setOverlay(ints[ib + 1])
                        .setLight(ints[ib + 2])
                        .setNormal(nrm.x, nrm.y, nrm.z);
            }
        }
    }
}
