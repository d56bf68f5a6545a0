/*
 * Builds and draws lightning bolts. path lays a polyline between two points and bends it with hash
 * noise that blends smoothly from one frame to the next, so the bolt slowly morphs instead of
 * flickering. bolt draws that polyline as three nested square tubes that share one pulse. The
 * texture is sampled with nearest filtering and clamped edges.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Lightning bolt geometry for the nuclear burst. */
public final class NuclearLightning {
    public static final Identifier TEXTURE = ValmeTra.id(
        "textures/effect/nuclear_lightning.png");
    public static final RenderType TYPE = RenderType.create("valmetra_nuclear_lightning",
        RenderSetup.builder(GojoShaders.NUCLEAR_STREAM)
            .withTexture("Sampler0", TEXTURE,
                () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST))
            .createRenderSetup());

    private NuclearLightning() {}

    /**
     * Value noise: takes the hashes at floor(time) and the next integer and blends them with
     * smootherstep. For time 3.25 that is frames 3 and 4 at smootherstep(0.25).
     */
    private static float movingNoise(int key, float time) {
        int frame = Mth.floor(time);
        float blend = OrbMath.smootherstep(time - frame);
        float a = OrbMath.hash01(key + frame * 977) * 2.0F - 1.0F;
        float b = OrbMath.hash01(key + (frame + 1) * 977) * 2.0F - 1.0F;
        return Mth.lerp(blend, a, b);
    }

    /** Generates the bolt's gradually morphing filament. */
    public static Vector3f[] path(Vector3f from, Vector3f to, int seed, int count, float age) {
        float length = from.distance(to);
        Vector3f direction = new Vector3f(to).sub(from);
        // Falls back to straight up when the endpoints coincide, so basis still gets a direction.
        if (direction.lengthSquared() < 1.0e-8F) direction.set(0.0F, 1.0F, 0.0F);
        Vector3f[] axes = OrbGeometry.basis(direction.normalize());
        Vector3f[] points = new Vector3f[count];
        // Slow morphing over time, offset per seed.
        float time = age / 2.8F + OrbMath.hash01(seed + 419) * 8.0F;
        for (int j = 0; j < count; j++) {
            float f = j / (float) (count - 1);
            // The bend is zero at both ends and peaks at 12% of the length in the middle, so the
            // endpoints stay fixed.
            float bend = 0.12F * length * Mth.sin(f * Mth.PI);
            points[j] = new Vector3f(from).lerp(to, f)
                .fma(bend * movingNoise(seed + j * 17, time), axes[0])
                .fma(bend * movingNoise(seed + j * 17 + 7, time + 0.65F), axes[1]);
        }
        return points;
    }

    /** Draws a layered, pulsing bolt between two points. */
    public static void bolt(VertexConsumer vc, PoseStack.Pose pose, Vector3f from, Vector3f to,
                            int seed, int count, float width, float alpha, float age) {
        if (from.distanceSquared(to) < 1.0e-6F || alpha <= 0.003F) return;
        Vector3f[] points = path(from, to, seed, count, age);
        // The cross-section axes follow the straight line, not each segment, so every ring of a
        // tube is parallel.
        Vector3f[] axes = OrbGeometry.basis(new Vector3f(to).sub(from).normalize());
        // The pulse swings between 0.56 and 1.0 with a per-seed phase.
        float pulse = 0.78F + 0.22F * Mth.sin(age * 0.8F + OrbMath.hash01(seed) * Mth.TWO_PI);
        squareTube(vc, pose, points, axes, width * 1.55F, 0x881DFF, alpha * pulse * 0.27F);
        squareTube(vc, pose, points, axes, width, 0xBC57FF, alpha * pulse * 0.62F);
        squareTube(vc, pose, points, axes, width * 0.35F, 0xFFF0FF, alpha * pulse);
    }

    private static void squareTube(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] points,
                                   Vector3f[] axes, float width, int color, float alpha) {
        int[] x = {-1, 1, 1, -1};
        int[] y = {-1, -1, 1, 1};
        for (int i = 0; i < points.length - 1; i++) {
            for (int side = 0; side < 4; side++) {
                for (int corner = 0; corner < 4; corner++) {
                    int j = i + (corner >= 2 ? 1 : 0);
                    int edge = corner == 1 || corner == 2 ? 1 : 0;
                    // Each quad spans points i to i+1 along one side, from corner k to corner k+1
                    // of the square.
                    int k = (side + edge) % 4;
                    float f = j / (float) (points.length - 1);
                    // The width steps down in quarters: f = 0.5 gives floor(2) = 2 and a taper of
                    // 0.7, and the last point (f = 1) gives 0.4.
                    float taper = 1.0F - 0.15F * Mth.floor(f * 4.0F);
                    Vector3f p = new Vector3f(points[j])
                        .fma(x[k] * width * taper, axes[0])
                        .fma(y[k] * width * taper, axes[1]);
                    Vector3f normal = new Vector3f(axes[0]).mul(x[k]).fma(y[k], axes[1]).normalize();
                    // u runs along the bolt and v across each face, so the texture stretches
                    // lengthwise.
                    OrbGeometry.vertex(vc, pose, p.x, p.y, p.z, f, edge,
                        OrbMath.argb(color, alpha), normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
