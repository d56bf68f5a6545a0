/*
 * Draws the nuclear pressure wave in two parts. The impulse hands its core to BlastImpulse. When
 * the camera is inside or near the expanding front, it adds a shell of ribbon patches, plus a
 * refracting copy of that shell near the front when distortion is enabled. From age 34, three
 * staggered bands each draw a wide faint torus and a thin bright torus around four tilted axes.
 * radius and opacity give a band's size and strength from that band's own age, and draw calls them
 * for each band.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Nuclear pressure wave: a violet impulse shell followed by three expanding ring bands. */
public final class NuclearShockwave {
    /**
     * Lifetime of one band in its own ticks; opacity is zero outside (0, 32).
     */
    public static final float DURATION = 32.0F;
    /**
     * Matches the size radius reaches, 1.5 + 68.7, before cloudScale.
     */
    public static final float MAX_RADIUS = 70.2F;
    public static final RenderType TYPE =
            RenderType.create("valmetra_nuclear_pressure_wave", RenderSetup.builder(GojoShaders.NUCLEAR_STREAM)
                    .withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());

    public static final float IMPULSE_TICKS = 40.0F;
    public static final RenderType IMPULSE = BlastImpulse.TYPE;

    public static float impulseRadius(float age, float cloudScale) {
        return BlastImpulse.radius(age, MAX_RADIUS * cloudScale, IMPULSE_TICKS);
    }

    /**
     * Fades in over the first tick. detailFade is read at age + 34, the same offset that draw and
     * NuclearResidue subtract.
     */
    public static float impulseOpacity(float age) {
        float lifeline = OrbMath.smoothstep(0.0F, 1.0F, age);
        return lifeline * NuclearBurst.detailFade(34.0F + age);
    }

    public static void drawImpulse(RedVisuals.Target target, Vector3f center, Vector3f camera, float age, float cloudScale) {
        float opacity = impulseOpacity(age);
        if (opacity < 0.003F) return;
        float radius = impulseRadius(age, cloudScale);
        BlastImpulse.draw(target, center, camera, age,
                MAX_RADIUS * cloudScale, IMPULSE_TICKS, BlastImpulse.Color.VIOLET);
        // Coverage is 1 while the camera is within 0.88 of the radius and 0 beyond 1.28; for
        // example, radius 50 at distance 30 gives a ratio of 0.6 and full coverage.
        float coverage = 1.0F - OrbMath.smoothstep(0.88F, 1.28F, center.distance(camera) / radius);
        if (coverage <= 0.005F) return;

        impulseShell(target, center, age, radius, coverage * opacity, false);
        // nearFront is 0 deep inside (ratio below 0.62) and 1 from 0.92 outward, so the refracting
        // pass appears only close to the front.
        float nearFront = OrbMath.smoothstep(0.62F, 0.92F, center.distance(camera) / radius);
        float pocket = coverage * opacity * nearFront;
        if (nearFront * coverage * opacity > 0.005F && GojoShaders.distortion()) {
            impulseShell(target, center, age, radius, pocket, true);
        }
    }

    private static void impulseShell(RedVisuals.Target target, Vector3f center, float age, float radius, float opacity, boolean refract) {
        // The refracting pass draws the same geometry with the warp ribbon type.
        RenderType structure = refract ? GojoShaders.warpRibbon() : IMPULSE;
        target.draw(structure, (pose, out) -> {
            int patches = ClientConfig.effectCount(64);
            for (int patch = 0; patch < patches; patch++) {
                Vector3f normal = NuclearPurpleVisuals.threadDirection(patch, patches, 0.72F);
                Vector3f[] basis = OrbGeometry.basis(normal);
                // Half-width of 0.13 to 0.27, measured on the unit sphere before scaling by
                // radius.
                float halfWidth = 0.13F + 0.14F * OrbMath.hash01(patch * 37);
                int colorValue = patch % 4 == 0 ? 0xEECFFF : 0xB477FF;
                float patchAlpha = opacity * (refract ? 0.88F : 0.26F + 0.19F * OrbMath.hash01(patch * 43));
                // Each patch is 8 segments along its path. Each segment has two quads, one on each
                // side of the centre line; they are bright on the line and fade to zero at their
                // offset outer corners.
                for (int ring = 0; ring < 8; ring++) {
                    float v0 = ring / 8.0F, v1 = (ring + 1) / 8.0F;
                    for (int sign = -1; sign <= 1; sign += 2) {
                        for (int corner = 0; corner < 4; corner++) {
                            float u = corner >= 2 ? v1 : v0;
                            // Corners 0 and 3 lie on the centre line, and corners 1 and 2 are
                            // pushed to either side by sign.
                            boolean edge = corner == 0 || corner == 3;
                            float side = (2.0F * u - 1.0F) * halfWidth;
                            // A small wobble, moving with age, keeps the ribbon from lying flat on
                            // the sphere.
                            float normalOffset = 0.04F * Mth.sin(u * 4.0F + patch + age * 0.07F)
                                    + (edge ? 0.0F : sign * 0.036F * Mth.sin(u * Mth.PI));
                            Vector3f shellNormal = new Vector3f(normal)
                                    .fma(side, basis[0]).fma(normalOffset, basis[1]).normalize();
                            // sin(u·π) makes the ribbon's alpha taper to zero at both ends.
                            float envelope = edge ? patchAlpha * Mth.sin(u * Mth.PI) : 0.0F;
                            int color = refract
                                    ? GojoShaders.warp(1.0F, 0.18F, 0.95F, envelope)
                                    : OrbMath.argb(colorValue, envelope);
                            // U follows the ribbon path; V spans across it.
                            OrbGeometry.vertex(out, pose,
                                    center.x + radius * shellNormal.x, center.y + radius * shellNormal.y,
                                    center.z + radius * shellNormal.z,
                                    refract ? u * radius * halfWidth : 0.5F,
                                    refract && !edge ? 0.5F + 0.5F * sign : 0.5F, color,
                                    shellNormal.x, shellNormal.y, shellNormal.z);
                        }
                    }
                }
            }
        });
    }

    /**
     * The radius grows over 26 ticks, then stays at its maximum because t is clamped to 1.
     */
    public static float radius(float age, float cloudScale) {
        float t = Math.clamp(age / 26.0F, 0.0F, 1.0F);
        return (1.5F + 68.7F * OrbMath.easeOutCubic(t)) * cloudScale;
    }

    public static float opacity(float age) {
        // The band fades in over 1.5 ticks and fades out from 9 ticks to DURATION.
        if (age <= 0.0F || age >= DURATION) return 0.0F;
        return OrbMath.smoothstep(0.0F, 1.5F, age) * (1.0F - OrbMath.smoothstep(9.0F, DURATION, age));
    }

    public static void draw(RedVisuals.Target target, Vector3f center, float age, float cloudScale) {
        float t = age - 34.0F;
        // The last band starts at t = 12 and lasts 32 ticks, so nothing draws from t = 44 on.
        if (t <= 0.0F || t >= 44.0F) return;
        target.draw(TYPE, (pose, out) -> {
            for (int band = 0; band < 3; band++) {
                // Bands start 6 ticks apart; each later band is 17% dimmer and 8% smaller.
                float local = t - band * 6;
                float amount = opacity(local) * (1.0F - band * 0.17F);
                if (amount < 0.003F) continue;
                float band_radius = radius(local, cloudScale) * (1.0F - band * 0.08F);
                // The tube width grows from 0.8 to 3.0 over 20 ticks, then is scaled by
                // cloudScale.
                float width = (0.80F + 2.20F * OrbMath.smoothstep(0.0F, 20.0F, local)) * cloudScale;
                for (int dome = 0; dome < 4; dome++) {
                    // Four tilted axes make the rings cross one another instead of stacking in one
                    // plane.
                    Vector3f axis = switch (dome) {
                        case 0 -> new Vector3f(0.18F, 1.0F, 0.20F).normalize();
                        case 1 -> new Vector3f(1.0F, 0.18F, 0.20F).normalize();
                        case 2 -> new Vector3f(0.18F, 0.20F, 1.0F).normalize();
                        default -> new Vector3f(-0.70F, 1.0F, 0.45F).normalize();
                    };
                    Vector3f[] basis = OrbGeometry.basis(axis);
                    // The wide faint torus is a halo around the thin bright core torus drawn next.
                    ring(out, pose, center, basis, axis, band_radius, width * 1.4F,
                            (0.55F + width * 0.22F) * 1.4F, 0x9B3EF2, amount * 0.15F);
                    ring(out, pose, center, basis, axis, band_radius, width * 0.3F,
                            (0.55F + width * 0.22F) * 0.3F, 0xE4B7FF, amount * 0.86F);
                }
            }
        });
    }

    private NuclearShockwave() {}

    private static void ring(VertexConsumer out, PoseStack.Pose pose, Vector3f center, Vector3f[] basis,
                             Vector3f axis, float radius, float major, float minor, int color, float opacity) {
        // Four minor steps give the tube a square cross-section.
        int major_count = ClientConfig.segments(56, 28), minor_count = 4;
        // The major offset is kept below 0.7 of the radius, so the tube never reaches the centre.
        major = Math.min(major, radius * 0.70F);
        for (int major_index = 0; major_index < major_count; major_index++)
            for (int minor_index = 0; minor_index < minor_count; minor_index++)
                for (int corner = 0; corner < 4; corner++) {
                    // The corners go around a quad in the order (i, j), (i, j+1), (i+1, j+1),
                    // (i+1, j).
                    int major_step = major_index + (corner >= 2 ? 1 : 0);
                    int minor_step = minor_index + (corner == 1 || corner == 2 ? 1 : 0);
                    // The modulo maps the last step back to 0, which closes the ring without a
                    // seam.
                    float theta = major_step % major_count * Mth.TWO_PI / major_count;
                    float phi = minor_step % minor_count * Mth.TWO_PI / minor_count;
                    Vector3f outward = new Vector3f(basis[0]).mul(Mth.cos(theta)).fma(Mth.sin(theta), basis[1]);
                    Vector3f normal = new Vector3f(outward).mul(Mth.cos(phi)).fma(Mth.sin(phi), axis);
                    // The point lies on the torus: it is pushed out along outward by radius plus
                    // the tube's cosine term, and along axis by the sine term.
                    Vector3f point = new Vector3f(center).fma(radius + major * Mth.cos(phi), outward)
                            .fma(minor * Mth.sin(phi), axis);
                    OrbGeometry.vertex(out, pose, point.x, point.y, point.z, 0.5F, 0.5F,
                            OrbMath.argb(color, opacity), normal.x, normal.y, normal.z);
                }
    }
}
