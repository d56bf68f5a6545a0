package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3f;

/**
 * Irregular splat patches on the floor: lobed outlines with spikes, a domed
 * top, a skirt down to the floor and flicked satellite droplets. Generated
 * deterministically from a seed and drawn as meshes with lighting baked into
 * the vertex colors.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "valmetra")
public final class VoidFloorSplats {
    /** Entity-layout pipeline; EMISSIVE, so the baked vertex colors are shown as is. */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/void_floor_splat"))
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false) // both sides of every quad are drawn
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            // reverse-Z depth test
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .build();

    /** Holder so the render type is only created on first use. */
    private static final class Types {
        static final RenderType SPLAT = RenderType.create(
                "valmetra_void_floor_splat",
                RenderSetup.builder(VoidFloorSplats.PIPELINE)
                        .withTexture("Sampler0", BlueSphereLayer.WHITE)
                        .createRenderSetup());
    }

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(PIPELINE);
    }

    private static final float FLOOR = 0.013f; // just above the floor plane
    private static final int SPLATS = 12;
    private static final int AROUND = 144; // outline samples around each splat

    /** Fixed light direction baked into the vertex colors. */
    private static final Vector3f LIGHT = new Vector3f(0.35f, 1.0f, 0.22f).normalize();

    public record Splat(float x, float z, float born, float[] mesh, int[] colors) {}

    private static final Map<Integer, List<Splat>> CACHE = new LinkedHashMap<>();

    private VoidFloorSplats() {}

    public static List<Splat> splats(int seed) {
        // Once more than eight seeds are cached, every entry is dropped and rebuilt on demand. A
        // seed already cached returns the same immutable list.
        if (CACHE.size() > 8) CACHE.clear();
        return CACHE.computeIfAbsent(seed, VoidFloorSplats::build);
    }

    /** Draws the splats for one frame. {@code sink} is the collapse envelope 0..1. */
    public static void draw(GojoLayers.Buffers buffers, PoseStack.Pose pose,
                            float seconds, float fade, float sink, int seed) {
        if (fade <= 0.002f) return;
        VertexConsumer vc = buffers.getBuffer(Types.SPLAT);
        Vector3f p = new Vector3f();
        // Fade replaces each vertex's alpha; a fade of 0.5 gives alpha 128.
        int a = Math.round(Math.clamp(fade, 0f, 1f) * 255f) << 24;
        for (Splat s : splats(seed)) {
            // Born times fall between 0.1 and 1.9 seconds, so splats open one after another.
            float t = OrbMath.smoothstep(s.born, s.born + 0.5f, seconds); // opens over half a second
            if (t <= 0f) continue;
            // Cubic ease-out; at t = 0.5 the splat is already 87.5% grown.
            float grow = 1f - (1f - t) * (1f - t) * (1f - t); // ease out
            // Height shrinks with the collapse envelope, but horizontal spread does not, so the
            // splat flattens in place. Once rise nears zero the whole splat is skipped.
            float rise = grow * (1f - OrbMath.smoothstep(0f, 1f, sink)); // flattens during the collapse
            if (rise <= 0.002f) continue;
            float[] m = s.mesh;
            int[] c = s.colors;
            // Colors hold one entry per vertex, so c.length is the vertex count and the mesh holds
            // six times as many floats.
            for (int i = 0; i < c.length; i++) { // 6 floats per vertex: pos xyz + normal xyz
                float x = s.x + m[i * 6] * grow;
                float y = FLOOR + m[i * 6 + 1] * rise;
                float z = s.z + m[i * 6 + 2] * grow;
                // Applied after adding the splat center, so spacing between splats scales too.
                // Height is not scaled.
                float k = 1.2f; // zone scale
                p.set(x * k, y, z * k);
                vc.addVertex(pose, p.x, p.y, p.z)
                        .setColor((c[i] & 0xFFFFFF) | a)
                        .setUv(0.5f, 0.5f) // samples the white texture, so the baked colors read straight
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(15728880) // full bright
                        .setNormal(pose, m[i * 6 + 3], m[i * 6 + 4], m[i * 6 + 5]);
            }
        }
    }

    // ── generation ─────────────────────────────────────────────────

    private static List<Splat> build(int seed) {
        ArrayList<Splat> out = new ArrayList<>();
        // Seeded only from the seed, so a given seed always yields the same layout.
        Random r = new Random((long) seed * -7046029254386353131L + 81);
        int placed = 0;
        // Stops after 200 tries even if fewer than twelve splats fit the spacing rule.
        for (int tries = 0; placed < SPLATS && tries < 200; tries++) {
            // Centers fall 3 to 15.5 blocks out. The square root pushes draws outward, so the
            // outer area is not left sparse.
            float dist = 3f + 12.5f * (float) Math.sqrt(r.nextFloat());
            float ang = r.nextFloat() * (float) (Math.PI * 2);
            float x = (float) Math.cos(ang) * dist;
            float z = (float) Math.sin(ang) * dist;
            // Size runs from 0.55 to 1.6.
            float size = 0.55f + 1.05f * (float) Math.pow(r.nextFloat(), 1.6); // mostly small, occasionally large
            boolean ok = true;
            for (Splat s : out) {
                if (Math.hypot(s.x - x, s.z - z) <= 2.4f + size) { ok = false; break; } // splats must not stack into one blob
            }
            if (!ok) continue;
            // The random draw order fixes every splat. Adding or reordering a draw anywhere in
            // this loop changes all layouts for every seed.
            out.add(splat(x, z, size, 0.1f + 1.8f * r.nextFloat(), r.nextLong()));
            placed++;
        }
        return List.copyOf(out);
    }

    /** A radial ring profile: summed sines give the outline multi-scale lumps. */
    private static final class Ring {
        final float[] amp, freq, phase;
        Ring(Random r, int terms, int fLo, int fHi) {
            amp = new float[terms]; freq = new float[terms]; phase = new float[terms];
            for (int i = 0; i < terms; i++) {
                amp[i] = 0.4f + r.nextFloat();
                // Integer frequencies make each sine end where it starts, so the outline closes
                // with no seam at angle zero.
                freq[i] = fLo + r.nextInt(fHi - fLo + 1);
                phase[i] = r.nextFloat() * (float) (Math.PI * 2);
            }
        }
        float at(float ang) { // → 0..1 around a mean
            float sum = 0, weight = 0;
            for (int i = 0; i < amp.length; i++) {
                sum += amp[i] * (float) Math.sin(freq[i] * ang + phase[i]);
                weight += amp[i];
            }
            // The sum can never exceed the weight, and weights are at least 0.4 each, so the
            // result stays in 0..1 with no division by zero.
            return 0.5f + 0.5f * sum / weight;
        }
    }

    /** Builds one splat mesh around the local origin; {@code size} is its broad radius in blocks. */
    private static Splat splat(float x, float z, float size, float born, long seed) {
        // The rings and the heading consume random values in this order. Reordering them reshapes
        // every splat.
        Random r = new Random(seed);
        Ring coarse = new Ring(r, 4, 1, 4);   // broad body
        Ring lobes = new Ring(r, 4, 4, 9);    // medium lobes
        Ring streaks = new Ring(r, 5, 6, 13); // directional streaks
        Ring spines = new Ring(r, 6, 18, 34); // fine spines/serrations
        float headAng = r.nextFloat() * (float) (Math.PI * 2); // one travel direction
        // Thickness ranges 0.05 to 0.12; a size of 0.75 gives 0.085.
        float maxThick = 0.05f + 0.07f * Math.min(1f, size / 1.5f);

        // outline radius per angle (shared by the top and the skirt)
        float[] outline = new float[AROUND];
        for (int i = 0; i < AROUND; i++) {
            float ang = i * (float) (Math.PI * 2) / AROUND;
            float lead = (float) Math.cos(ang - headAng); // +1 head … -1 tail
            // The coarse term moves the radius by up to ±0.25·size and the lobes by ±0.125·size
            // around 0.8·size.
            float v = size * (0.8f + 0.5f * (coarse.at(ang) - 0.5f) + 0.25f * (lobes.at(ang) - 0.5f));
            // 18% longer at the head and 18% shorter at the tail.
            v *= 1f + 0.18f * lead; // swept toward the leading edge
            float arm = size * 0.65f * (float) Math.pow(OrbMath.smoothstep(0.6f, 1f, streaks.at(ang)), 2);
            arm *= 0.4f + 0.8f * OrbMath.smoothstep(-0.4f, 0.9f, lead); // strong along the travel heading
            v += arm;
            float spike = size * 0.28f * (float) Math.pow(OrbMath.smoothstep(0.62f, 1f, spines.at(ang)), 2.2f);
            v += spike;
            // A floor of 0.35·size stops deep dips from pinching the outline toward the center.
            outline[i] = Math.max(size * 0.35f, v);
        }

        ArrayList<float[]> verts = new ArrayList<>(); // pos xyz + normal xyz
        // top: concentric rings from the core (t=0) out to the rim (t=1), domed
        float[] rings = {0f, 0.3f, 0.55f, 0.75f, 0.88f, 0.96f, 1f};
        for (int ri = 0; ri < rings.length - 1; ri++) {
            for (int i = 0; i < AROUND; i++) {
                // Wraps the last sample back to the first so the ring closes.
                int j = (i + 1) % AROUND;
                float[] p00 = top(outline, i, rings[ri], maxThick);
                float[] p10 = top(outline, j, rings[ri], maxThick);
                float[] p11 = top(outline, j, rings[ri + 1], maxThick);
                float[] p01 = top(outline, i, rings[ri + 1], maxThick);
                quad(verts, p00, p10, p11, p01);
            }
        }
        // skirt from the rim down to the floor
        for (int i = 0; i < AROUND; i++) {
            int j = (i + 1) % AROUND;
            float[] a = top(outline, i, 1f, maxThick);
            float[] b = top(outline, j, 1f, maxThick);
            // The skirt reuses the rim points from the top's outer ring, so the two surfaces meet
            // without a gap.
            float[] c = skirt(outline, j);
            float[] d = skirt(outline, i);
            quad(verts, a, b, c, d);
        }
        // satellite droplets flicked past the rim, mostly along the travel direction
        int droplets = 6 + r.nextInt(6);
        for (int i = 0; i < droplets; i++) {
            // About 70% of droplets fall within ±1.1 radians of the heading; the rest land within
            // ±3.1, nearly anywhere.
            float dAng = headAng + (r.nextFloat() - 0.5f) * (r.nextFloat() < 0.7f ? 2.2f : 6.2f);
            // Maps the angle to the nearest outline sample. floorMod folds negative angles and
            // angles past a full turn back into 0..143.
            int bin = Math.floorMod((Math.round(dAng / (float) (Math.PI * 2) * AROUND)), AROUND);
            // Between 1.08 and 1.98 times the local outline radius, so droplets land outside the
            // rim.
            float reach = outline[bin] * (1.08f + 0.9f * r.nextFloat());
            float dx = (float) Math.cos(dAng) * reach, dz = (float) Math.sin(dAng) * reach;
            float dSize = size * (0.05f + 0.12f * r.nextFloat());
            dome(verts, dx, dz, dSize, Math.min(maxThick * 0.9f, dSize * 0.7f));
        }

        // bake the light direction into vertex colors
        float[] mesh = new float[verts.size() * 6];
        int[] colors = new int[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            float[] v = verts.get(i);
            System.arraycopy(v, 0, mesh, i * 6, 6);
            // Shading depends only on the normal, so the grow and rise scaling at draw time never
            // changes the lighting.
            colors[i] = shade(v[3], v[4], v[5]);
        }
        return new Splat(x, z, born, mesh, colors);
    }

    /** Top surface point at fraction {@code t} of the outline — high in the middle,
        dropping steeply toward the rim. */
    private static float[] top(float[] outline, int i, float t, float maxThick) {
        float ang = i * (float) (Math.PI * 2) / outline.length;
        float rad = outline[i] * t;
        // At t = 0.5 the belly is about 0.97; it reaches 0 only at the rim, where the height
        // bottoms out at 0.34·maxThick.
        float belly = (float) Math.sqrt(Math.max(0f, 1f - t * t * t * t)); // stays full until near the rim
        float height = maxThick * (0.34f + 0.66f * belly);
        // The magnitude of the height's derivative over t, divided by the outline radius to give a
        // slope per block. The 0.001 guard keeps t = 1 from dividing by zero.
        float dH = maxThick * 1.32f * t * t * t / ((float) Math.sqrt(Math.max(0.001f, 1f - t * t * t * t)) * Math.max(0.05f, outline[i]));
        float slope = Math.min(6f, dH); // capped so the rim normals stay finite
        Vector3f n = new Vector3f((float) Math.cos(ang) * slope, 1f, (float) Math.sin(ang) * slope).normalize();
        return new float[]{(float) Math.cos(ang) * rad, height, (float) Math.sin(ang) * rad, n.x, n.y, n.z};
    }

    /** The outer skirt point, slightly beyond the rim at floor height. */
    private static float[] skirt(float[] outline, int i) {
        float ang = i * (float) (Math.PI * 2) / outline.length;
        // Extends 3.5% plus 0.012 beyond the rim, down to floor height.
        float rad = outline[i] * 1.035f + 0.012f;
        Vector3f n = new Vector3f((float) Math.cos(ang), 0.45f, (float) Math.sin(ang)).normalize();
        return new float[]{(float) Math.cos(ang) * rad, 0f, (float) Math.sin(ang) * rad, n.x, n.y, n.z};
    }

    /** A half-sphere drop (truncated at the floor). */
    private static void dome(List<float[]> verts, float cx, float cz, float radius, float height) {
        int around = 10;
        float[] rings = {0f, 0.5f, 0.85f, 1f};
        for (int ri = 0; ri < rings.length - 1; ri++) {
            for (int i = 0; i < around; i++) {
                int j = (i + 1) % around;
                float[] p00 = domePoint(cx, cz, radius, height, i, around, rings[ri]);
                float[] p10 = domePoint(cx, cz, radius, height, j, around, rings[ri]);
                float[] p11 = domePoint(cx, cz, radius, height, j, around, rings[ri + 1]);
                float[] p01 = domePoint(cx, cz, radius, height, i, around, rings[ri + 1]);
                quad(verts, p00, p10, p11, p01);
            }
        }
    }

    private static float[] domePoint(float cx, float cz, float radius, float height, int i, int around, float t) {
        float ang = i * (float) (Math.PI * 2) / around;
        float y = height * (float) Math.sqrt(Math.max(0f, 1f - t * t));
        // The upward component is held at 0.2 or more, so droplet edges still face partly up.
        Vector3f n = new Vector3f((float) Math.cos(ang) * t, Math.max(0.2f, (float) Math.sqrt(Math.max(0f, 1f - t * t))), (float) Math.sin(ang) * t).normalize();
        return new float[]{cx + (float) Math.cos(ang) * radius * t, y, cz + (float) Math.sin(ang) * radius * t, n.x, n.y, n.z};
    }

    private static void quad(List<float[]> verts, float[] a, float[] b, float[] c, float[] d) {
        verts.add(a); verts.add(b); verts.add(c); verts.add(d);
    }

    private static int shade(float nx, float ny, float nz) {
        float lambert = Math.max(0f, nx * LIGHT.x + ny * LIGHT.y + nz * LIGHT.z);
        // The cubed normal.y term brightens upward faces. A flat top comes out near 0.94 after the
        // gamma step, giving a color of about (243, 246, 250).
        float bright = Math.clamp(0.12f + 0.62f * lambert + 0.26f * ny * ny * ny, 0f, 1f);
        bright = (float) Math.pow(bright, 1.35f); // gamma-darken the fills
        // Brightness is clamped to 0..1, so the channels stay within 112..252, 134..253 and
        // 180..255.
        int rr = Math.round(112 + 140 * bright);
        int gg = Math.round(134 + 119 * bright);
        int bb = Math.round(180 + 75 * bright);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }
}
