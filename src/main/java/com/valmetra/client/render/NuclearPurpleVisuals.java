/*
 * Draws the client-side visuals of a purple nuke from a timeline value x. Before 30 a blue and a
 * red orb spiral together, from 28 to 34 a short flash plays, and from 34 the detonation, its far
 * rays and a later collapse are layered. draw is the only public entry and picks phases by x, so
 * neighbouring phases overlap; merge and flash both run for x in [28, 30). Each phase batches
 * geometry through RedVisuals.Target.draw with a render type and a callback that receives the pose
 * and vertex consumer. Seeds derived from s feed OrbMath.hash01, so the same seed repeats the same
 * ray, bolt and fragment layout every frame.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.entity.NukeTimeline;
import com.valmetra.visual.PurpleFade;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class NuclearPurpleVisuals {
    private NuclearPurpleVisuals() {
    }

    /**
     * Render type for the tangled strands between the orbs during the merge, resolved once when
     * the class loads.
     */
    private static final RenderType LINE = GojoShaders.filament();
    /**
     * Longest far-ray length before scaling by the boost; each ray subtracts up to 16 from it, so
     * lengths fall in [88, 104] times the boost.
     */
    static final float FAR_RAY_REACH = 104.0f;

    /**
     * Dispatches by timeline value x. The flash gets x shifted by 28 and ignores negative values
     * itself, so it really begins at x = 28, not 27. s seeds all randomness. boost reaches only
     * the residue layer, while effectBoost scales the burst sizes.
     */
    public static void draw(RedVisuals.Target t, Vector3f center, Vector3fc f, Vector3fc l, Vector3fc u,
                            Vector3f cam, float x, float boost, int s, float effectBoost) {
        if (x < 30f) drawMerge(t, center, f, l, u, cam, x, s);
        if (x >= 27f && x < 34f) drawFlash(t, center, l, u, cam, x - 28f, s);
        if (x >= 34f) drawNuke(t, center, cam, x, boost, s, effectBoost);
    }

    /**
     * Returns {blue, red} positions for merge progress m in [0, 1]. The separation swells
     * mid-merge and reaches zero at m = 1 through the (1 - m²) factor; m = 0 gives 1.9 and m = 1
     * gives 0. The axis joining the orbs turns through 3.4π in the plane of f and side. Their
     * midpoint slides from 0.95 along f back onto center, so both orbs meet at center.
     */
    private static Vector3f[] orbs(Vector3f center, Vector3fc f, Vector3f side, float m) {
        float sep = (1.9f + 4.5f * Mth.sin(Mth.PI * (float) Math.pow(m, 0.7f))) * (1f - m * m);
        float theta = (3.4f * Mth.PI) * (float) Math.pow(m, 1.4f);
        Vector3f dir = new Vector3f(f).mul(Mth.cos(theta)).add(new Vector3f(side).mul(Mth.sin(theta)));
        Vector3f pivot = new Vector3f(center).add(new Vector3f(f).mul(0.95f * (1f - m) * (1f - m)));
        Vector3f blue = new Vector3f(pivot).sub(new Vector3f(dir).mul(0.5f * sep));
        Vector3f red = new Vector3f(pivot).add(new Vector3f(dir).mul(0.5f * sep));
        return new Vector3f[]{blue, red};
    }

    /**
     * Draws the two orbs, their comet trails and the strands between them, then fades in the
     * purple orb once m passes 0.55.
     */
    private static void drawMerge(RedVisuals.Target t, Vector3f center, Vector3fc f, Vector3fc l, Vector3fc u,
                                  Vector3f cam, float x, int s) {
        float m = NukeTimeline.mergeProgress(x);
        // Sideways axis of the orbit plane. A forward vector that is almost vertical makes the
        // cross product with up nearly zero, so the world x axis is used before normalizing.
        Vector3f side = new Vector3f(f).cross(0f, 1f, 0f);
        if (side.lengthSquared() < 1e-4f) side.set(1f, 0f, 0f);
        side.normalize();
        Vector3f[] now = orbs(center, f, side, m);
        Vector3f blue = now[0], red = now[1];
        // The whole merge fades out over the last tenth of progress and reaches zero at m = 1.
        float vanish = 1f - OrbMath.smoothstep(0.9f, 1.0f, m);
        int count = 18;
        Vector3f[] bluePath = new Vector3f[count], redPath = new Vector3f[count];
        // Trail samples are orb positions at earlier progress. Sample i lags by (17 - i) * 0.018,
        // so index 0 trails by about 0.31 and the last index is the current position. Lags are
        // clamped at progress 0.
        for (int i = 0; i < count; i++) {
            float back = (count - 1 - i) * 0.018f;
            Vector3f[] p = orbs(center, f, side, Math.max(0f, m - back));
            bluePath[i] = p[0];
            redPath[i] = p[1];
        }
        // Comet trails are drawn first, each with its own seed offset so the blue and red ribbons
        // do not share noise.
        t.draw(GojoShaders.ribbon(BlueSphereLayer.LINE), (pose, vc) -> {
            comet(vc, pose, bluePath, count, cam, 0x3D6BFF, 0xCFF0FF, 0.95f * vanish, s);
            comet(vc, pose, redPath, count, cam, 0xFF2A18, 0xFFD8CC, 0.95f * vanish, s + 7);
        });
        t.draw(LINE, (pose, vc) -> {
            // Three strands, which drawTangledStrand offsets by a third of a turn each.
            for (int k = 0; k < 3; k++) {
                drawTangledStrand(vc, pose, blue, red, k, vanish, m, cam, x);
            }
        });
        // The blue orb's radius shrinks from 4.2 to about 2.3 as m goes to 1.
        PurpleVisuals.drawBlue(t, blue, l, u, cam, x, 4.2f * (1f - 0.45f * m), vanish, s, true);
        RedVisuals.drawOrb(t, red, l, u, cam, new RedVisuals.State(x, 1f, true, true, vanish, s + 1, null, 1.18f));
        // Merge intensity starts at 0.3 and is capped at 1 from m ≈ 0.78 on.
        PurpleVisuals.drawMerge(t, blue, red, l, u, cam, x, Math.min(1f, 0.3f + 0.9f * m), 1f, s);
        if (m > 0.55f) {
            // Growth is a smoothstep over m in [0.55, 1]. The same value feeds three State fields,
            // and a scaled copy (0.9) feeds a fourth.
            float grow = OrbMath.smoothstep(0.55f, 1.0f, m);
            PurpleVisuals.drawPurple(t, new Vector3f(center), l, u, cam,
                    new PurpleVisuals.State(x, 0.9f * grow, grow, grow, 1.0f, s, null));
        }
    }

    /**
     * Builds a 12-point helix strand from blue to red around the line joining them and draws it as
     * a streak. Draws nothing when the orbs are within 0.05 of each other, since that axis is too
     * short to build a basis from.
     */
    private static void drawTangledStrand(VertexConsumer vc, PoseStack.Pose pose, Vector3f blue, Vector3f red,
                                          int strand, float fade, float m, Vector3f cam, float x) {
        final int n = 12;
        Vector3f[] path = new Vector3f[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        Vector3f axis = new Vector3f(red).sub(blue);
        float span = axis.length();
        if (span < 0.05f) {
            return;
        }
        Vector3f[] basis = OrbGeometry.basis(axis);
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            // The phase winds 1.5 turns along the strand, drifts with time x, and offsets each
            // strand by 2π/3.
            float phase = f * Mth.TWO_PI * 1.5f + x * 0.6f + strand * Mth.TWO_PI / 3f;
            // The helix radius follows sin(πf), so it is zero at both ends and the strand starts
            // and ends exactly on the orbs. It widens by up to half as m nears 1.
            float radius = 0.35f * Mth.sin(f * Mth.PI) * (1f + 0.5f * m);
            path[i] = new Vector3f(blue).lerp(red, f)
                    .add(new Vector3f(basis[0]).mul(Mth.cos(phase) * radius))
                    .add(new Vector3f(basis[1]).mul(Mth.sin(phase) * radius));
            widths[i] = 0.05f + 0.06f * Mth.sin(f * Mth.PI);
            // Colour runs from light blue at the blue end to red at the red end. Alpha also
            // follows sin(πf), so the strand is invisible where it meets each orb.
            colors[i] = OrbMath.argb(OrbMath.mixRgb(0x6CB8FF, 0xFF4A3A, f),
                    0.8f * fade * Mth.sin(f * Mth.PI));
        }
        OrbGeometry.streak(vc, pose, path, widths, colors, n, cam);
    }

    /**
     * Draws a trail as two ribbons along path: a wide, faint outer one and a narrower, bright
     * inner one. t runs from 0 at the oldest sample to 1 at the newest, so width, opacity and the
     * shift from deep to hot colour all peak at the orb. count must be at least 2, or t divides by
     * zero.
     */
    private static void comet(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] path, int count,
                              Vector3f cam, int deep, int hot, float alpha, int seed) {
        float[] widths = new float[count], outer = new float[count];
        int[] colors = new int[count], outerColors = new int[count];
        for (int i = 0; i < count; i++) {
            float t = (float) i / (count - 1);
            widths[i] = (0.12f + 0.8f * t * t);
            colors[i] = OrbMath.argb(OrbMath.mixRgb(deep, hot, t * t), alpha * (0.15f + 0.85f * t));
            outer[i] = 0.4f + 1.8f * t;
            outerColors[i] = OrbMath.argb(deep, 0.35f * alpha * t);
        }
        // The outer glow is drawn before the inner ribbon, and the two passes use different noise
        // parameters and seed multipliers.
        OrbGeometry.ribbon(vc, pose, path, outer, outerColors, count, cam, 0.8f, seed * 1.7f, true);
        OrbGeometry.ribbon(vc, pose, path, widths, colors, count, cam, 1.4f, seed * 3.1f, true);
    }

    /**
     * x is local flash time here. Alpha holds at 0.58 until 1 and falls to 0 by 6, while the
     * ignition radius shrinks from 1.8 to 0 by 8; at x = 3.5 alpha is 0.29.
     */
    private static void drawFlash(RedVisuals.Target t, Vector3f c, Vector3fc l, Vector3fc u, Vector3f cam, float x, int s) {
        if (x < 0f || x >= 10f) return;
        float a = 0.58f * (1f - OrbMath.smoothstep(1f, 6f, x));
        float r = 1.8f * (1f - OrbMath.smoothstep(1f, 8f, x));
        rays(t, c, x, s, 1.3f, a, true);
        NuclearIgnition.draw(t, c, r, a, x, s);
    }

    /**
     * Detonation layers, with e = x - 34 as elapsed time. Residue draws until x = 124, far rays
     * stop at 86 (e = 52, where farRays has faded them out), the collapse keeps its own window,
     * and the early return at 74 ends all burst layers. Burst layers take 1.3 times effectBoost;
     * the residue, the shockwave and the lightning reach use effectBoost directly.
     */
    private static void drawNuke(RedVisuals.Target t, Vector3f c, Vector3f cam, float x, float boost, int s,
                                 float effectBoost) {
        if (x >= 124f) {
            return;
        }
        float e = x - 34f;
        float visualBoost = effectBoost * 1.30f;
        NuclearResidue.draw(t, c, cam, boost, x, s, effectBoost);
        if (x < 86f) {
            farRays(t, c, e, s, visualBoost);
        }
        drawCollapse(t, c, cam, x, s, visualBoost);
        if (x >= 74f) {
            return;
        }
        float cr = NuclearBurst.coreRadius(x) * visualBoost;
        float ca = NuclearBurst.coreAlpha(x);
        // Seed offset 409 keeps the burst rays from repeating the flash rays, which used seed s.
        rays(t, c, e, s + 409, visualBoost, NuclearBurst.rays(x), false);
        NuclearShockwave.drawImpulse(t, c, cam, e, effectBoost);
        // Lightning reach follows the burst front but is floored at 0.6 before scaling.
        lightning(t, c, Math.max(0.6f, NuclearBurst.front(x)) * effectBoost, x, s,
                NuclearBurst.lightning(x));
        fragments(t, c, e, s, visualBoost, NuclearBurst.particles(x));
        NuclearBurstMotes.draw(t, c, e, s, visualBoost, NuclearBurst.particles(x));
        NuclearIgnition.draw(t, c, cr, ca, x, s, cam);
        NuclearIgnition.detonationFlash(t, c, cam, x, visualBoost);
    }

    /**
     * Draws a burst of radial rays from c. flash picks the short variant: base count 72, no
     * per-ray delay and a 10-unit life. Otherwise the base count is 720, with up to 2.5 of delay
     * and a life of 40 - d. Both counts pass through ClientConfig.effectCount. Nothing is drawn
     * once a is at or below 0.003.
     */
    private static void rays(RedVisuals.Target t, Vector3f c, float e, int s, float y, float a, boolean flash) {
        if (a <= 0.003f) return;
        int n = ClientConfig.effectCount(flash ? 72 : 720);
        float base = OrbMath.hash01(s) * Mth.TWO_PI;
        t.draw(NuclearIgnition.STREAMS, (pose, vc) -> {
            for (int i = 0; i < n; i++) {
                // Per-ray hash base; offsets +1, +3 and +9 draw independent random values from it.
                int r = s * 877 + i * 7919;
                float d = flash ? 0f : OrbMath.hash01(r + 3) * 2.5f;
                float ae = e - d;
                if (ae <= 0f) continue;
                // ph is the ray's normalised age, which drives its tail and fade-in. A burst ray
                // with d = 1 at e = 20.5 has ae = 19.5 and ph = 0.5.
                float ph = ae / (flash ? 10f : 40f - d);
                Vector3f dir = clusteredDirection(i, n, base, s);
                float len = OrbMath.hash01(r + 1);
                // Head reach is 12–48 for flash rays and 39–47 otherwise, scaled by y and eased
                // out over 3 units (flash) or 9–13 units.
                float base_reach = y * (flash
                        ? (12f + 36f * len)
                        : (39f + 8f * len));
                float base_grow = OrbMath.easeOutCubic(Math.min(1f, ae / (flash ? 3f : 9f + 4f * len)));
                // Even indices are backbone directions from clusteredDirection. Odd ones are their
                // jittered neighbours, drawn shorter (0.67–1.04 of reach), thinner and paler.
                boolean primary = (i & 1) == 0;
                float primary_scale = primary
                        ? 1f
                        : (0.67f + 0.37f * len);

                float rl = base_reach * base_grow * primary_scale;
                // The tail distance follows the head. Flash tails reach the head distance by ph =
                // 0.85, while burst tails only move to 34–80% of it.
                float tl = rl * (flash
                        ? OrbMath.smoothstep(0f, 0.85f, ph)
                        : (0.34f + 0.46f * len) * OrbMath.smoothstep(0.12f, 0.95f, ph));
                float aa = a * OrbMath.smoothstep(0f, 0.035f, ph);
                Vector3f[] ax = OrbGeometry.basis(dir);
                float size = y * (0.12f + 0.16f * OrbMath.hash01(r + 9));
                // Thickness shrinks with alpha, to 45% as a approaches 0.
                size *= 0.45f + 0.55f * a;
                if (!primary) size *= 0.66f;
                // A halo pass 2.6 times wider and dimmer, then a core pass with the same geometry.
                WorldEnergyMesh.straightRay(vc, pose, c, dir, ax, tl, rl, size * 2.6f,
                        primary ? 0x912BFF : 0xCD73FF, aa * (primary ? 0.42f : 0.30f), r);
                WorldEnergyMesh.straightRay(vc, pose, c, dir, ax, tl, rl, size,
                        !flash && !primary ? 0xDEA7FF : 0xFFFAFF, aa, r);
            }
        });
    }

    /**
     * Long secondary rays, base count 176, that grow out to 88–104 times y and pull their tails
     * outward before fading by e = 52. Each ray starts 1.2–4.2 units late.
     */
    private static void farRays(RedVisuals.Target t, Vector3f c, float e, int s, float y) {
        int n = ClientConfig.effectCount(176);
        float base = OrbMath.hash01(s + 127) * Mth.TWO_PI;
        float end = 52f;
        t.draw(NuclearIgnition.STREAMS, (pose, vc) -> {
            for (int i = 0; i < n; i++) {
                int r = s * 347 + i * 7919;
                float ae = e - 1.2f - 3f * OrbMath.hash01(r);
                // Fades in over 3 units of the ray's own age and out between a per-ray start in
                // [35, 38] and end, both on the shared clock e.
                float a = OrbMath.smoothstep(0f, 3f, ae)
                        * (1f - OrbMath.smoothstep(35f + 3f * OrbMath.hash01(r + 1), end, e));
                if (a < 0.004f) continue;
                Vector3f dir = clusteredDirection(i, n, base, s + 127);
                float len = (FAR_RAY_REACH - 16f * OrbMath.hash01(r + 2)) * y;
                float seed_ph = OrbMath.clamp01(ae / (29f + 12f * OrbMath.hash01(r + 3)));
                float growth = OrbMath.easeOutCubic(seed_ph);
                float head = len * growth;
                // Tail fraction of the head: up to 0.51 as the ray ages, plus up to 0.48 as e runs
                // from 40 to 52. Near the end the tail sits at 0.99 of the head, leaving a short
                // segment far out.
                float pullback = 0.51f * OrbMath.smoothstep(1f, 26f, ae)
                        + 0.48f * OrbMath.smoothstep(40f, end, e);
                float tail = head * pullback;
                Vector3f[] ax = OrbGeometry.basis(dir);
                float size = y * (0.15f + 0.17f * OrbMath.hash01(r + 4));
                size *= 0.55f + 0.45f * a;
                WorldEnergyMesh.straightRay(vc, pose, c, dir, ax, tail, head, size * 2.2f,
                        0xA855FF, a * 0.52f, r);
                WorldEnergyMesh.straightRay(vc, pose, c, dir, ax, tail, head, size,
                        (i % 3 == 0) ? 0xD89FFF : 0xFFFAFF, a, r);
            }
        });
    }

    /**
     * Pairs ray indices: for even i, i and i + 1 share the backbone threadDirection(i / 2) over
     * (count + 1) / 2 sphere points, so count 720 gives 360 backbones. Even indices return it
     * unchanged. Odd ones tilt it by a tangent offset of 0.035–0.085 at a random azimuth and
     * renormalize.
     */
    private static Vector3f clusteredDirection(int i, int count, float base, int s) {
        Vector3f backbone = threadDirection(i / 2, (count + 1) / 2, base);
        if ((i & 1) == 0) return backbone;
        int r = s + i * 997;
        Vector3f[] basis = OrbGeometry.basis(backbone);
        float azimuth = OrbMath.hash01(r) * Mth.TWO_PI;
        float cone = 0.035f + 0.05f * OrbMath.hash01(r + 1);
        return backbone.fma(cone * Mth.cos(azimuth), basis[0])
                .fma(cone * Mth.sin(azimuth), basis[1])
                .normalize();
    }

    /**
     * Collapse runs for age in (62, 98), with progress going from 0 to 1 over 36 units. Strands,
     * base count 54, run from an outer shell toward an inner end that shrinks onto the centre as
     * progress reaches 1. The ignition core is then redrawn at a size and alpha set by PurpleFade.
     * Returns before drawing anything, the core included, when environmentAlpha is below 0.003.
     */
    private static void drawCollapse(RedVisuals.Target t, Vector3f center, Vector3f camera,
                                     float age, int seed, float efficiency) {
        float collapseAge = age - 62f;
        if (collapseAge <= 0f
                || collapseAge >= 36f) {
            return;
        }
        float progress = collapseAge / 36f;
        float coreScale = PurpleFade.coreSize(progress);
        float appear = OrbMath.smoothstep(0f, 0.17f, progress);
        // Strand alpha fades in over the first 17% of progress and out over the last 22%.
        float environmentAlpha = appear
                * (1f - OrbMath.smoothstep(0.78f, 1f, progress));
        if (environmentAlpha < 0.003f) {
            return;
        }

        int strands = ClientConfig.effectCount(54);
        float phase = OrbMath.hash01(seed + 47) * Mth.TWO_PI;
        t.draw(NuclearIgnition.afterglow(), (pose, vc) -> {
            for (int i = 0; i < strands; i++) {
                int r = seed + i * 971;
                Vector3f dir = threadDirection(i, strands, phase);
                Vector3f side = OrbGeometry.basis(dir)[0];
                // Outer radius is 11–23 and the inner end 24–46% of it, pulled toward zero by (1 -
                // progress). Outer 20 with factor 0.3 at progress 0.5 gives inner 3.
                float outer = (11f + 12f * OrbMath.hash01(r)) * efficiency * coreScale;
                float inner = outer * (0.24f + 0.22f * OrbMath.hash01(r + 2))
                        * (1f - progress);
                // The sign alternates between even and odd strands, so neighbours bend opposite
                // ways.
                float bow = outer * (0.11f + 0.11f * OrbMath.hash01(r + 3))
                        * ((i & 1) == 0 ? 1f : -1f);
                // Three control points from outer to inner. The middle one sits 53% of the way
                // from inner to outer and carries 64% of the bow.
                Vector3f[] points = {
                        new Vector3f(center).fma(outer, dir).fma(bow, side),
                        new Vector3f(center).fma(Mth.lerp(0.53f, inner, outer), dir)
                                .fma(bow * 0.64f, side),
                        new Vector3f(center).fma(inner, dir)
                };
                float width = (0.12f + 0.22f * OrbMath.hash01(r + 1))
                        * efficiency * coreScale;
                WorldEnergyMesh.texturedTube(vc, pose, points, width,
                        (i % 3 == 0) ? 0xFFF0FF : 0xB879FF,
                        environmentAlpha, r, 3);
            }
        });
        NuclearIgnition.draw(t, center,
                4.8f * efficiency * coreScale,
                appear * PurpleFade.coreAlpha(progress), age, seed, camera);
    }

    /**
     * Returns the i-th of count unit vectors spread over a sphere. Heights step evenly from 1 -
     * 1/count down to -1 + 1/count, and each step turns by the golden angle (about 2.4 rad), which
     * keeps the points from lining up in rows. count = 4 and i = 0 give y = 0.75 and a ring radius
     * of about 0.66.
     */
    static Vector3f threadDirection(int i, int count, float phase) {
        float y = 1f - 2f * (i + 0.5f) / count;
        float ring = (float) Math.sqrt(1f - y * y);
        float azimuth = phase + i * 2.3999631f;
        return new Vector3f(ring * Mth.cos(azimuth), y, ring * Mth.sin(azimuth));
    }

    /**
     * Draws branching bolts out of c, with r as the reach scale and a as the alpha; thickness
     * grows with y = r / 27.6. About a quarter of the 36 base bolts are skipped by hash. Each
     * remaining bolt runs from 16% of reach out to 1.18–1.56 times reach, in a direction weighted
     * twice toward its start direction. It also gets one fork from its midpoint, 0.35 of reach
     * long at 0.8 alpha.
     */
    private static void lightning(RedVisuals.Target t, Vector3f c, float r, float x, int s, float a) {
        float growth = NuclearBurst.lightningScale(x);
        if (a <= 0.003f || growth <= 0.001f) return;
        t.draw(NuclearLightning.TYPE, (pose, vc) -> {
            float y = r / 27.6f;
            float reach = r * growth;
            int bolts = ClientConfig.effectCount(36);
            for (int i = 0; i < bolts; i++) {
                int rr = s * 7919 + i * 104729;
                if (OrbMath.hash01(rr + 5) > 0.75f) continue;
                Vector3f base = WorldEnergyMesh.direction(rr);
                Vector3f start = new Vector3f(c).fma(reach * 0.16f, base);
                Vector3f end = new Vector3f(c).fma(reach * (1.18f + 0.38f * OrbMath.hash01(rr + 6)),
                        WorldEnergyMesh.direction(rr + 77).fma(2f, base).normalize());
                NuclearLightning.bolt(vc, pose, start, end, rr, 10,
                        (0.12f + 0.30f * y) * growth, a, x);
                Vector3f fork = new Vector3f(start).lerp(end, 0.5f);
                NuclearLightning.bolt(vc, pose, fork,
                        new Vector3f(fork).fma(reach * 0.35f, WorldEnergyMesh.direction(rr + 13)),
                        rr + 3, 5, (0.08f + 0.18f * y) * growth, a * 0.8f, x);
            }
        });
    }

    /**
     * Shards flying out from c. Each of the 240 base fragments starts i * 0.012 late and lives
     * until e = 40. It travels 8–50 times y along a hashed direction with an ease-out.
     */
    private static void fragments(RedVisuals.Target t, Vector3f c, float e, int s, float y, float a) {
        if (a <= 0.003f) return;
        t.draw(NuclearIgnition.afterglow(), (pose, vc) -> {
            int n = ClientConfig.effectCount(240);
            for (int i = 0; i < n; i++) {
                int r = s * 8171 + i * 967;
                float stagger = i * 0.012f;
                float ph = (e - stagger) / (40f - stagger);
                if (ph <= 0f || ph >= 1f) continue;
                Vector3f d = WorldEnergyMesh.direction(r);
                float travel = (8f + 42f * OrbMath.hash01(r + 3)) * y * OrbMath.easeOutCubic(ph);
                Vector3f p = new Vector3f(c).fma(travel, d);
                float fa = a * OrbMath.smoothstep(0f, 0.04f, ph);
                // From ph = 0.46 to 1 the shard's length and width shrink to 16%.
                float squash = 1f - 0.84f * OrbMath.smootherstep((ph - 0.46f) / 0.54f);
                float length = (0.7f + 1.6f * OrbMath.hash01(r + 5)) * y * squash;
                // A tail behind the position, then a short 0.12y lead ahead of it.
                Vector3f[] path = {
                        new Vector3f(p).fma(-length, d),
                        p,
                        new Vector3f(p).fma(0.12f * y, d)
                };
                // One fragment in six is thicker.
                float width = (i % 6 == 0 ? 0.100f : 0.039f) + 0.032f * OrbMath.hash01(r + 7);
                WorldEnergyMesh.texturedTube(vc, pose, path, width * y * squash, i % 3 == 0 ? 0xFFF4FF : 0xCE7FFF, fa, r, 4);
            }
        });
    }
}
