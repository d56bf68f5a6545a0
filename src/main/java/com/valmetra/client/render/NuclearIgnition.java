/*
 * Draws the core of the ignition: stacked, slightly wobbling sphere shells, a camera-facing white
 * flash and a corona of curved tubes. The render types are built once as constants. draw picks the
 * pre- or post-detonation layering from NuclearBurst.START, and with plasma enabled it dims the
 * layers and then adds a textured shell in a second draw call. Every timing weight comes from
 * NuclearBurst, so callers only pass the age.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Core shell, detonation flash and corona of the nuclear ignition. */
public final class NuclearIgnition {
    /**
     * Shrinks the body after START; the CORE arrays are indexed by layer, with layer 0 the
     * smallest and whitest.
     */
    private static final float DETONATION_SCALE = 0.64F;
    private static final float[] CORE_SCALE = {0.42F, 0.60F, 0.76F, 0.94F, 1.05F, 1.24F, 1.40F, 1.55F};
    private static final int[] CORE_COLOR = {
        0xFFFFFF, 0xFFE2FC, 0xE19BFF, 0x9A52FF, 0x6A2CF0, 0xA34FFF, 0x8E36F5, 0x7D27F0
    };
    private static final float[] CORE_OPACITY = {1.00F, 0.86F, 0.72F, 0.94F, 0.52F, 0.10F, 0.060F, 0.045F};

    public static final RenderType LINES = RenderType.create("valmetra_nuclear_rays",
        RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", BlueSphereLayer.WHITE)
            .createRenderSetup());

    public static final RenderType STREAMS = RenderType.create("valmetra_nuclear_streams",
        RenderSetup.builder(GojoShaders.NUCLEAR_STREAM)
            .withTexture("Sampler0", BlueSphereLayer.WHITE)
            .createRenderSetup());

    public static final RenderType AFTERGLOW = RenderType.create("valmetra_nuclear_afterglow",
        RenderSetup.builder(GojoShaders.NUCLEAR_AFTERGLOW)
            .withTexture("Sampler0", BlueSphereLayer.WHITE)
            .createRenderSetup());

    public static final RenderType TYPE = RenderType.create("valmetra_nuclear_ignition",
        RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", BlueSphereLayer.WHITE)
            .createRenderSetup());

    public static final RenderType FLASH = RenderType.create("valmetra_nuclear_white_flash",
        RenderSetup.builder(GojoShaders.ENERGY_GLOW)
            .withTexture("Sampler0", BlueSphereLayer.WHITE)
            .createRenderSetup());

    /** Camera-facing white flash at detonation. */
    public static void detonationFlash(RedVisuals.Target target, Vector3f center, Vector3f camera,
                                       float age, float boost) {
        float alpha = NuclearBurst.flash(age);
        if (alpha < 0.004F) return;
        Vector3f[] basis = OrbGeometry.basis(new Vector3f(camera).sub(center));
        // The flash grows from 4.2 to 9.9 times boost over the first 3 ticks after START.
        float size = (4.20F + 5.70F * OrbMath.easeOutCubic((age - NuclearBurst.START) / 3.0F))
            * boost;
        target.draw(FLASH, (pose, vc) -> {
            // Three concentric quads at 1.68, 1 and 0.62 of the size; the outer one is tinted and
            // at 90% alpha.
            OrbGeometry.billboard(vc, pose, center, basis[0], basis[1],
                size * 1.68F, OrbMath.argb(0xFFF7FF, 0.90F * alpha));
            OrbGeometry.billboard(vc, pose, center, basis[0], basis[1],
                size, OrbMath.argb(0xFFFFFF, alpha));
            OrbGeometry.billboard(vc, pose, center, basis[0], basis[1],
                size * 0.62F, OrbMath.argb(0xFFFFFF, alpha));
        });
    }

    public static RenderType afterglow() {
        return ClientConfig.plasma() ? AFTERGLOW : STREAMS;
    }

    public static void draw(RedVisuals.Target target, Vector3f center, float radius,
                            float alpha, float age, int seed) {
        draw(target, center, radius, alpha, age, seed, null);
    }

    public static void draw(RedVisuals.Target target, Vector3f center, float radius,
                            float alpha, float age, int seed, Vector3f camera) {
        if (radius <= 0.001F || alpha <= 0.003F) return;
        boolean formed = age >= NuclearBurst.START;
        float body = formed ? radius * DETONATION_SCALE : radius;
        boolean textured = formed && ClientConfig.plasma();
        // The eye is normalised only when it has a usable length; shell ignores an eye shorter
        // than √0.5, so a camera at the centre gives no limb fade.
        Vector3f eye = camera == null ? null : new Vector3f(camera).sub(center);
        if (eye != null && eye.lengthSquared() > 1.0e-4F) eye.normalize();
        target.draw(TYPE, (pose, vc) -> {
            // Layers are drawn from the outermost inward. Before START this is layers 5 to 0,
            // after it layers 7 to 0, and with plasma only layers 7 to 3, five shells, because the
            // textured shell covers the inner ones.
            for (int layer = formed ? 7 : 5; layer >= (textured ? 3 : 0); layer--) {
            // Before START, layer 0 is 0.94 and layer k is 1 + 0.11k, so layer 5 is 1.55.
            float scale = formed ? CORE_SCALE[layer] : (layer == 0 ? 0.94F : 1.0F + layer * 0.11F);
            int color = formed ? CORE_COLOR[layer] : (layer == 0 ? 0xFFFFFF
                : layer == 1 ? 0xF4DFFF : 0xAC4CFF);
            float opacity = alpha * (formed ? CORE_OPACITY[layer]
                : layer == 0 ? 1.0F : layer == 1 ? 0.55F : 0.11F);
            if (textured) opacity *= 0.47F; // Dimmed beneath the plasma shell.
            shell(vc, pose, center, body * scale, age, seed, color, opacity,
                ClientConfig.segments(layer == 0 ? 22 : layer == 1 ? 18 : 14,
                    layer == 0 ? 14 : 10), false,
                formed && layer > 0 ? eye : null);
            }
        });
        if (textured) {
            // The plasma shell uses the full body radius and the undimmed alpha.
            target.draw(GojoShaders.nuclearPlasma(), (pose, vc) -> shell(vc, pose, center,
                body, age, seed, 0xA318FF, alpha, ClientConfig.segments(24, 16), true, null));
        }
    }

    private static void shell(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                              float radius, float age, int seed, int color, float alpha,
                              int rows, boolean textured, Vector3f eye) {
        // Two columns per row cover the 2π of longitude against the π of latitude.
        int columns = rows * 2;
        float phase = OrbMath.hash01(seed) * Mth.TWO_PI;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                for (int corner = 0; corner < 4; corner++) {
                    int rr = row + (corner >= 2 ? 1 : 0);
                    int cc = (col + (corner == 1 || corner == 2 ? 1 : 0)) % columns;
                    float latitude = Mth.PI * rr / rows;
                    float longitude = Mth.TWO_PI * cc / columns;
                    // The pole rows use exact axis vectors so every quad at a pole meets at one
                    // point.
                    Vector3f d = rr == 0 ? new Vector3f(0.0F, 1.0F, 0.0F)
                        : rr == rows ? new Vector3f(0.0F, -1.0F, 0.0F)
                            : new Vector3f(Mth.sin(latitude) * Mth.cos(longitude),
                                Mth.cos(latitude), Mth.sin(latitude) * Mth.sin(longitude));
                    // The four sine amplitudes sum to 0.1, so the surface moves at most 10% in or
                    // out.
                    float uneven = 1.0F
                        + 0.055F * Mth.sin(d.x * 4.0F + d.y * 3.0F + phase + age * 0.09F)
                        + 0.028F * Mth.sin(d.z * 7.0F - d.x * 5.0F + phase * 2.0F - age * 0.10F)
                        + 0.008F * Mth.sin(d.y * 10.0F + d.z * 7.0F + age * 0.13F)
                        + 0.009F * Mth.sin(age * 0.18F + phase);
                    if (textured || color == 0xFFFFFF) {
                        // Flatten the displacement for the white core and the plasma shell.
                        uneven = 1.0F + (uneven - 1.0F) * 0.33F;
                    }
                    Vector3f p = new Vector3f(center).fma(radius * uneven, d);
                    // Faces seen edge-on (dot near 0) fade out; opacity is full once the absolute
                    // dot product reaches 0.72.
                    float limb = eye == null || eye.lengthSquared() < 0.5F ? 1.0F
                        : OrbMath.smoothstep(0.0F, 0.72F, Math.abs(d.dot(eye)));
                    // The seed selects one band of the plasma texture.
                    float u = textured ? (seed & 31) * 2.0F + 0.5F : 0.5F;
                    // For example, seed 37 gives seed & 31 = 5 and u = 10.5; untextured layers
                    // always sample at 0.5.
                    OrbGeometry.vertex(vc, pose, p.x, p.y, p.z, u, 0.5F,
                        OrbMath.argb(color, alpha * limb), d.x, d.y, d.z);
                }
            }
        }
    }

    public static void corona(RedVisuals.Target target, Vector3f center, float age, int seed,
                              float boost) {
        float t = age - NuclearBurst.START;
        // The corona exists only between START and DETAIL_END.
        if (t <= 0.0F || age >= NuclearBurst.DETAIL_END) return;
        target.draw(STREAMS, (pose, vc) -> {
            for (int i = 0; i < ClientConfig.effectCount(18); i++) {
            int key = seed * 313 + i * 997;
            // Streamers start in three staggered groups, 0, 6 and 12 ticks after START.
            float local = t - (i % 3) * 6;
            float alpha = OrbMath.smootherstep(local / 4.0F) * NuclearBurst.detailFade(age);
            if (alpha <= 0.003F) continue;
            Vector3f dir = WorldEnergyMesh.direction(key);
            Vector3f[] axes = OrbGeometry.basis(dir);
            Vector3f[] path = new Vector3f[7];
            for (int j = 0; j < path.length; j++) {
                float f = j / (float) (path.length - 1);
                // Each tube runs from 1.5 to 9.5 out from the centre, lengthens by 0.12 per tick
                // of local time, and bows sideways at most 0.8 at its middle, all scaled by boost.
                float r = (1.5F + 8.0F * f + local * 0.12F) * boost;
                float bend = Mth.sin(f * Mth.PI) * 0.80F * boost;
                path[j] = new Vector3f(center).fma(r, dir)
                    .fma(bend * Mth.sin(t * 0.16F + i), axes[0])
                    .fma(bend * Mth.cos(t * 0.16F + i), axes[1]);
            }
            // A wide purple glow at 39% alpha is drawn under a thin bright core that alternates
            // white and lilac by index.
            WorldEnergyMesh.tube(vc, pose, path, 0.35F * boost, 0xAB42FF, alpha * 0.39F);
            WorldEnergyMesh.tube(vc, pose, path, 0.12F * boost,
                (i % 2 == 0) ? 0xFFFFFF : 0xD9A2FF, alpha);
            }
        });
    }

    private NuclearIgnition() {}
}
