/*
 * Draws a two-layer glowing tube mesh and a set of drifting ribbon strands around one body part,
 * in pixel units scaled down by 16. The camera eye, the forearm matrices and the phase are
 * computed once and then shared by both submit callbacks. The shell is a grid of superellipse
 * rings whose vertex colour and alpha come from a rim factor measured against that eye. For arms,
 * rows from the middle onward, and strand points past a height threshold, are moved through the
 * forearm matrices before shading, so the rim uses their final positions.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Energy shell and drifting ribbon strands drawn around a reinforced body
 * part (head, body or arm sleeve) in part-local coordinates.
 */
final class ReinforcementAura {
    /**
     * Textured, clamp-to-edge, linearly filtered render type with sortOnUpload; its scrolling UVs
     * below are kept inside [0,1] so clamping never shows.
     */
    private static final RenderType CURRENT = RenderType.create("valmetra_reinforcement_current",
            RenderSetup.builder(SpearWind.PIPELINE)
                    .withTexture("Sampler0", ValmeTra.id("textures/effect/reinforcement_current.png"),
                            () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                    .sortOnUpload().createRenderSetup());

    /**
     * role picks the geometry (0, 1 and 3 are special-cased, anything else gets a 2x2 column),
     * variant seeds the phase and strand hashes, and alpha scales every vertex alpha.
     */
    static void draw(SubmitNodeCollector sub, PoseStack pose, int role, float time, float alpha, int color,
                     int variant, HumanoidArm arm, boolean slim, float offset) {
        boolean head = role == 0;
        boolean body = role == 1;
        boolean arms = role == 3;
        boolean firstPerson = arms && ReinforcedFistFlames.firstPerson;
        // First-person view: keep the current closer to the hand and fainter.
        float hugIn = firstPerson ? 0.53f : 1.0f;
        float arch = firstPerson ? 0.68f : 1.0f;
        // Superellipse exponent for the cross-section.
        float squash = firstPerson ? 0.70f : 0.46f;
        // Half-extents of the cross-section in pixels, e.g. head 4x4, body 4x2, arms half the
        // ArmMesh width by 2.
        float rx = head ? 4.0f : body ? 4.0f : arms ? ArmMesh.width(slim) / 2f : 2.0f;
        float rz = head ? 4.0f : 2.0f;
        float cx = arms ? ArmMesh.centerX(arm, slim) : 0.0f;
        // The tube spans y from top to top+len: head -8..0, arms -2..10, other roles 0..12.
        float top = head ? -8.0f : (arms ? -2.0f : 0.0f);
        float len = head ? 8.0f : 12.0f;

        // Inverting the current pose and transforming the origin gives the eye position in the
        // same local space as the vertices, which the rim and ribbon facing need.
        Vector3f camEye = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());

        // Full-bend transform for the forearm rows and a half-bend one for the elbow ring;
        // transformPosition mutates the vector, so the matrices are reused unchanged.
        Matrix4f ring = ArmMesh.forearmLocal(offset);
        Matrix4f slab = ArmMesh.forearmLocal(offset * 0.5f);
        float phase = OrbMath.hash01(variant) * Mth.TWO_PI;
        // Fewer than 4 columns per ring would give a degenerate tube, so nothing is drawn.
        int M = ClientConfig.segments(24, 12);
        if (M < 4) return;

        GojoLayers.submit(sub, pose, CURRENT, (last, consumer) -> {
            // Two layered shells: a brighter inner one and a wider, fainter
            // outer one.
            for (int layer = 1; layer >= 0; layer--) {
                // N+1 = 9 rings of M points each, stored flat at i*M+j.
                int N = 8;
                Vector3f[] P = new Vector3f[(N + 1) * M];
                int[] C = new int[P.length];
                for (int i = 0; i <= N; i++) {
                    float t = i / (float) N;
                    for (int j = 0; j < M; j++) {
                        float ang = Mth.TWO_PI * j / M;
                        // 0.50 ± 0.31 ± 0.19 keeps bulge within [0,1].
                        float bulge = 0.50f
                                + 0.31f * Mth.sin(4f * ang + 8f * t + time * 0.15f + phase)
                                + 0.19f * Mth.sin(7f * ang - 12f * t + time * 0.22f - phase);
                        // Inner pad ranges 0.55..1.10, outer 0.82..2.57, both scaled by hugIn.
                        float pad = (layer == 0 ? 0.55f + 0.55f * bulge : 0.82f + 1.75f * bulge) * hugIn;
                        // Only the two cap rings are tapered and pushed out
                        // along the limb axis.
                        boolean cap = i == 0 || i == N;
                        float fieldR = (cap ? 0.90f : 1f) * (rx + pad);
                        float fieldZ = (cap ? 0.90f : 1f) * (rz + pad);
                        // Cap rings shift outward by pad, e.g. body with pad 1: ring 0 at y=-1,
                        // ring 8 at y=13.
                        float y = top + len * t + (cap ? (i == 0 ? -pad : pad) : 0f);
                        int idx = i * M + j;
                        Vector3f pos = new Vector3f(
                                cx + fieldR * squareArc(Mth.cos(ang), squash),
                                y,
                                fieldZ * squareArc(Mth.sin(ang), squash)
                        ).div(16f);
                        // Dividing by the radii approximates the ellipse normal; caps tilt ±0.24
                        // along y.
                        Vector3f normal = new Vector3f(Mth.cos(ang) / rx,
                                cap ? (i == 0 ? -0.24f : 0.24f) : 0f,
                                Mth.sin(ang) / rz).normalize();
                        if (arms && i >= N / 2) {
                            // Follow the bent forearm; the middle ring uses
                            // the half-bend transform at the elbow.
                            Matrix4f segment = i == N / 2 ? slab : ring;
                            segment.transformPosition(pos);
                            segment.transformDirection(normal);
                        }

                        // Rim factor: strongest where the surface grazes
                        // the view direction.
                        float toCamX = camEye.x - pos.x;
                        float toCamY = camEye.y - pos.y;
                        float toCamZ = camEye.z - pos.z;
                        float dist = (float) Math.sqrt(
                                toCamX * toCamX + toCamY * toCamY + toCamZ * toCamZ);
                        // Cosine between the normal and the direction to the eye; the 0.0001 floor
                        // avoids dividing by zero at the eye.
                        float facing = (toCamX * normal.x + toCamY * normal.y
                                + toCamZ * normal.z) / Math.max(0.0001f, dist);
                        // rim is 1 for |facing| ≤ 0.12 and 0 for ≥ 0.85.
                        float rim = 1f - OrbMath.smoothstep(0.12f, 0.85f, Math.abs(facing));

                        // With rim 1 and bulge 1 the inner layer gets flare 0.93 and shell 1.0,
                        // nearly white and fully opaque; the outer layer stays at 12% white.
                        float flare = layer == 0 ? (0.17f + 0.76f * rim) * (0.6f + 0.4f * bulge) : 0.12f * rim;
                        float shell = layer == 0 ? 0.12f + 0.88f * rim : 0.05f + 0.76f * rim * bulge;
                        C[idx] = OrbMath.argb(OrbMath.mixRgb(color, 0xFFFFFF, flare), alpha * shell * arch);
                        P[idx] = pos;
                    }
                }

                // Per-layer texture scrolling.
                float du = 0.5f * OrbMath.frac(time * (layer == 0 ? 0.014f : 0.022f) + phase);
                float dv = 0.5f * OrbMath.frac(
                        phase + layer * 0.29f + 0.06f * Mth.sin(time * 0.043f));
                for (int i = 0; i < N; i++) {
                    for (int j = 0; j < M; j++) {
                        // One quad per cell; the last column wraps to the first.
                        for (int c = 0; c < 4; c++) {
                            // Corners go (i,j), (i,j+1), (i+1,j+1), (i+1,j); j2 may equal M, which
                            // wraps the position to column 0 while the UV reaches 1.0, avoiding a
                            // seam jump.
                            int i2 = i + (c >= 2 ? 1 : 0);
                            int j2 = j + ((c == 1 || c == 2) ? 1 : 0);
                            int idx2 = i2 * M + (j2 % M);
                            OrbGeometry.vertex(consumer, last, P[idx2].x, P[idx2].y, P[idx2].z,
                                    dv + 0.5f * j2 / M, du + 0.5f * i2 / N, C[idx2]);
                        }
                    }
                }
            }
        });

        // Camera-facing ribbon strands drifting along the shell.
        GojoLayers.submit(sub, pose, GojoShaders.ribbon(BlueSphereLayer.LINE), (last, consumer) -> {
            // Base counts 7 in first person, 12 for head or arms, 9 otherwise, then adjusted by
            // ClientConfig.
            int strands = ClientConfig.effectCount(firstPerson ? 7 : head || arms ? 12 : 9);
            for (int b = 0; b < strands; b++) {
                // Offsets h, h+1, h+2 and h+3 give each strand separate hashed values for speed,
                // start, length and height.
                int h = variant * 173 + b * 317;
                float life = OrbMath.frac(time * (0.034f + 0.012f * OrbMath.hash01(h))
                        + OrbMath.hash01(h + 1));
                // Fades in over life 0–0.17 and out over 0.62–1; nearly invisible strands are
                // skipped.
                float lifeEnvelope = OrbMath.smoothstep(0.00f, 0.17f, life)
                        * (1f - OrbMath.smoothstep(0.62f, 1.00f, life));
                if (lifeEnvelope < 0.015f) continue;
                float drop = len * hugIn * (0.46f + 0.31f * OrbMath.hash01(h + 2));
                // The strand starts between 27% and 99% of len and slides by up to 0.9 over its
                // life, then runs toward smaller y by drop.
                float strandY = top + len * (0.27f + 0.72f * OrbMath.hash01(h + 3))
                        - life * 0.90f;
                // The golden angle (≈2.4 rad) spreads successive strands evenly around the tube.
                float origin = phase + b * 2.399963f;
                Vector3f[] P = new Vector3f[10];
                int[] C = new int[P.length];
                float[] W = new float[P.length];
                for (int i = 0; i < P.length; i++) {
                    float t = i / (float) (P.length - 1);
                    float swing = origin + 0.22f * Mth.sin(t * 7f - time * 0.18f + b)
                            + 0.25f * t;
                    float spark = hugIn * (0.63f + t * (1.00f + 1.20f * life)
                            + 0.43f * Mth.sin(t * 10f - time * 0.19f + phase));
                    float py = strandY - drop * t;
                    Vector3f q = new Vector3f(
                            cx + (rx + spark) * squareArc(Mth.cos(swing), squash), py,
                            (rz + spark) * squareArc(Mth.sin(swing), squash)).div(16f);
                    // Only points past y=4 follow the full forearm bend; strands have no elbow
                    // ring.
                    if (arms && py > 4f) ring.transformPosition(q);
                    P[i] = q;
                    float taper = Mth.sin(t * Mth.PI);
                    // Width peaks mid-strand and shrinks by up to 60% toward the tail.
                    W[i] = hugIn * (0.018f + 0.027f * taper) * (1f - 0.6f * t);
                    C[i] = OrbMath.argb(OrbMath.mixRgb(color, 0xFFFFFF, 0.10f + 0.32f * taper),
                            0.95f * alpha * lifeEnvelope * taper);
                }
                // One wide core, then a thin whiter filament on the same path.
                OrbGeometry.ribbon(consumer, last, P, W, C, P.length, camEye, 2.8f,
                        phase - time * 0.038f, true);
                // W and C are overwritten in place for the filament pass; P is reused, so both
                // ribbons follow one path.
                for (int i = 0; i < P.length; i++) {
                    float t = i / (float) (P.length - 1);
                    W[i] *= 0.27f;
                    C[i] = OrbMath.argb(OrbMath.mixRgb(color, 0xFFFFFF, 0.78f),
                            alpha * lifeEnvelope * Mth.sin(t * Mth.PI));
                }
                OrbGeometry.ribbon(consumer, last, P, W, C, P.length, camEye, 2.8f,
                        phase - time * 0.038f, true);
            }
        });
    }

    /**
     * Signed power: exponents below 1 push the circle toward a rounded square, e.g. 0.5^0.46 ≈
     * 0.73.
     */
    private static float squareArc(float value, float exponent) {
        return Math.copySign((float) Math.pow(Math.abs(value), exponent), value);
    }


    private ReinforcementAura() {}
}
