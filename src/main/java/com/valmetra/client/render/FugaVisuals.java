/*
 * Builds this ability's fire visuals for one frame: the caster's aura, the drawn bow, the arrow in
 * flight and the blast. Each public method computes point paths from its time, progress, draw and
 * seed arguments and hands them to t.draw with a shader and a lambda that receives a pose and a
 * vertex consumer. The helpers flame, inflow, fire and line turn a point path into per-point width
 * and colour arrays for OrbGeometry.ribbon or OrbGeometry.streak. Nothing changes between calls
 * except what the arguments carry, so the same seed and time give the same shapes. blast uses
 * phase 2 for the fire column and the burst path for every other phase.
 */
package com.valmetra.client.render;

import com.valmetra.ability.FugaStats;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Static-only helper. The private constructor at the end stops instances, and every method takes
 * what it needs as arguments.
 */
public final class FugaVisuals {

    /**
     * Shared axis constants. They are only ever copied with new Vector3f(...) or passed in as ring
     * axes. UP is the reference the bow uses to build a frame at right angles to its aim.
     */
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f X = new Vector3f(1f, 0f, 0f);
    private static final Vector3f Z = new Vector3f(0f, 0f, 1f);
    /**
     * Packed RGB palette. The layered helpers step through it from RED, drawn widest and faintest,
     * to HOT, drawn narrowest and brightest.
     */
    private static final int HOT = 0xFFF7BB, GOLD = 0xFFCB42, ORANGE = 0xFF7618, RED = 0xDF2310;

    // ── the caster's aura: ground rings, flames around the feet, rising flame streams ───
    public static void caster(RedVisuals.Target t, Vector3f transcend, Vector3f cam, float time, float progress,
                              float a, boolean ultimate, boolean self, int seed) {
        // Ultimate scales every radius and width below by 1.25. The amplified bow uses 1.3 and the
        // arrow 1.35.
        float k = ultimate ? 1.25f : 1f;
        // Ring radius grows from 0.95k as progress eases toward 1. Every flame root below is
        // placed on this radius, so rings and flames stay aligned.
        float rootR = (0.95f + 0.4f * OrbMath.easeOutCubic(progress)) * k;
        // Overall alpha grows with progress: 0.35·a at progress 0 and a at progress 1.
        float amp = (0.35f + 0.65f * progress) * a;
        t.draw(GojoShaders.filament(), (pose, b) -> {
            // Two ground rings. Ring 0 sits 0.055 above transcend, in ORANGE at 65% of amp. Ring 1
            // sits 0.025 higher, 0.12k smaller and in GOLD at 42%.
            for (int ring = 0; ring < 2; ring++) {
                OrbGeometry.ring(b, pose, new Vector3f(transcend).add(0, 0.055f + ring * 0.025f, 0),
                        X, Z, rootR - ring * 0.12f * k, (0.026f + 0.022f * progress) * k,
                        ClientConfig.segments(72, 32),
                        OrbMath.argb(ring == 0 ? ORANGE : GOLD, amp * (ring == 0 ? 0.65f : 0.42f)),
                        0.018f, 7f, time * 0.035f + ring);
            }
        });
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            // The base count of 18, or 24 for ultimate, is passed through ClientConfig.effectCount
            // before use. Only the returned value sets how many flames are drawn.
            int flames = ClientConfig.effectCount(ultimate ? 24 : 18);
            for (int i = 0; i < flames; i++) {
                // Each flame's base angle is i·2.399963 rad plus a seed offset. Flames therefore
                // spread around the ring instead of stacking at one angle, and different seeds
                // rotate the whole set.
                float golden = i * 2.399963f + seed * 0.17f;
                // growth oscillates between 0.44 and 1.0, so each flame's height pulses on its own
                // phase, set by i·1.3.
                float growth = 0.72f + 0.28f * Mth.sin(time * 0.14f + i * 1.3f);
                float reach = (0.28f + 0.7f * progress) * k * growth;
                // A 13-point path from the ring up to the flame tip. u steps by 1/12.
                Vector3f[] pts = new Vector3f[13];
                for (int s = 0; s < pts.length; s++) {
                    float u = s / (pts.length - 1f);
                    float rim = golden + u * 0.55f + Mth.sin(time * 0.09f + i) * 0.07f;
                    // The radius narrows to 80% of rootR at the tip. The sine ripple is scaled by
                    // u, so the root stays on the ring and only the upper part sways, by up to
                    // 0.08.
                    float lift = rootR * (1f - 0.2f * u) + Mth.sin(u * 6f - time * 0.18f + i) * 0.08f * u;
                    pts[s] = new Vector3f(transcend).add(
                            Mth.cos(rim) * lift, 0.06f + u * reach, Mth.sin(rim) * lift);
                }
                flame(b, pose, pts, cam, (0.13f + 0.06f * progress) * k, amp * 0.85f);
            }
            // self selects a thinner comet width, and further down a lower rise and alpha, than
            // when the aura is drawn for someone else.
            float widthBase = self ? 0.065f : 0.105f;
            int comets = ClientConfig.effectCount(ultimate ? 7 : 5);
            for (int i = 0; i < comets; i++) {
                // Comets are spaced evenly around the circle and turn with time. Math.max(1,
                // comets) keeps the division defined when effectCount returns 0, in which case the
                // loop does not run.
                float spin = i * Mth.TWO_PI / Math.max(1, comets) + time * 0.035f + seed * 0.2f;
                Vector3f[] pts = new Vector3f[19];
                for (int s = 0; s < pts.length; s++) {
                    float u = s / (pts.length - 1f);
                    // Along each comet the angle trails back by 1.35 rad from base to top, giving
                    // a swept, spiralling streak.
                    float angle = spin - u * 1.35f;
                    float ring = (0.62f + 0.25f * (1f - u)) * k;
                    // Height runs from 0.12 up to 0.12 + 0.72·(0.6+0.4·progress) for self, or
                    // 1.55·(...) otherwise. With self and progress 1 the top is 0.84.
                    float lift = 0.12f + u * (self ? 0.72f : 1.55f) * (0.6f + 0.4f * progress);
                    pts[s] = new Vector3f(transcend).add(
                            Mth.cos(angle) * ring, lift, Mth.sin(angle) * ring);
                }
                flame(b, pose, pts, cam, widthBase * k, amp * (self ? 0.28f : 0.52f));
            }
        });
    }

    /**
     * Returns 41 points for one bow limb starting at from. Callers index [40] as the limb tip, so
     * the array length must stay 41.
     */
    private static Vector3f[] limb(Vector3f from, Vector3f up, Vector3f forward, Vector3f side, int mirror,
                                   float strength, float time) {
        Vector3f[] seed = new Vector3f[41];
        for (int i = 0; i < seed.length; i++) {
            // u runs from 0 to 1 in steps of 1/40.
            float u = i / (float) (seed.length - 1);
            // The up offset grows linearly and its sign comes from mirror, which gives the two
            // limbs. The forward term 0.07·sin(uπ) − 0.26u² bows slightly forward and then bends
            // back, to −0.26·strength at the tip. The side wiggle is multiplied by sin(uπ), so it
            // is zero at both ends.
            seed[i] = new Vector3f(from)
                    .add(new Vector3f(up).mul(mirror * 0.72f * u * strength))
                    .add(new Vector3f(forward).mul((0.07f * Mth.sin(u * Mth.PI) - 0.26f * u * u)
                            * strength))
                    .add(new Vector3f(side).mul(0.024f * Mth.sin(time * 0.4f - u * 12f)
                            * Mth.sin(u * Mth.PI)));
        }
        return seed;
    }

    // Wavy flame path from a limb tip to the string hand.
    private static Vector3f[] flameTether(Vector3f head, Vector3f soul, Vector3f side, Vector3f forward,
                                          float scale, float time, int mirror) {
        // A 33-point path from a limb tip to the soul point.
        Vector3f[] seed = new Vector3f[33];
        for (int i = 0; i < seed.length; i++) {
            float u = i / (float) (seed.length - 1);
            float arc = Mth.sin(u * Mth.PI);
            // Linear interpolation from head (u=0) to soul (u=1).
            Vector3f base = new Vector3f(head).lerp(soul, u);
            // Both wave offsets are scaled by arc = sin(uπ). The path therefore starts exactly at
            // head and ends exactly at soul. mirror shifts the phase so the two tethers do not
            // move in step.
            base.add(new Vector3f(side).mul(Mth.sin(u * 13f - time * 0.65f + mirror) * 0.045f * scale * arc));
            base.add(new Vector3f(forward).mul(Mth.sin(u * 9f - time * 0.43f - mirror) * 0.025f * scale * arc));
            seed[i] = base;
        }
        return seed;
    }

    // ── the bow: fire limbs, tethers to the string hand, arrow head, rings
    //    and sparks, all rebuilt each frame ─────────
    public static void bow(RedVisuals.Target t, Vector3f grip, Vector3f soul, Vector3fc forward, Vector3f cam,
                           float age, float draw, float a, boolean ultimate) {
        // Ultimate scale for every bow dimension below.
        float k = ultimate ? 1.3f : 1f;
        Vector3f f = new Vector3f(forward).normalize();
        // Subtracting f's projection leaves the part of UP at right angles to the aim, so f, y and
        // r form an orthonormal frame. For f=(0,0,1), y=(0,1,0) and r=f×y=(−1,0,0).
        Vector3f y = new Vector3f(UP).sub(new Vector3f(f).mul(f.y));
        // When the aim is nearly vertical the projection leaves almost nothing. In that case z is
        // used, which is at right angles to a vertical f.
        if (y.lengthSquared() < 1e-4f) y.set(0, 0, 1);
        y.normalize();
        Vector3f r = new Vector3f(f).cross(y).normalize();
        // Draw-dependent scale, from 0.35 at draw 0 to 1.0 at full draw. It multiplies the tongue,
        // nock and spark widths.
        float strength = 0.35f + 0.65f * draw;
        // Slow pulse between 0.94 and 1.06 on limb and nock widths.
        float breathe = 1f + 0.06f * Mth.sin(age * 0.31f);

        // two-branch bow: each limb a fire arc with tongues that grow with
        // the draw, a tether from limb tip to the string hand, and a flare
        // where the arrow sits.
        t.draw(GojoShaders.filament(), (pose, b) -> {
            // mirror −1 and +1 build the lower and upper limbs from the same code.
            for (int mirror : new int[]{-1, 1}) {
                Vector3f[] limb = limb(grip, y, f, r, mirror, k, age);
                fire(b, pose, limb, cam, 0.095f * k * breathe, a);
                for (int tongue = 0; tongue < 9; tongue++) {
                    // Tongue roots sit at u = 0.13 to 0.85 along the limb. Math.round(u·40) picks
                    // limb indices 5 through 34, which stay inside the 41-point array.
                    float u = 0.13f + tongue * 0.09f;
                    Vector3f root = limb[Math.round(u * 40)];
                    Vector3f[] licks = new Vector3f[20];
                    for (int s = 0; s < licks.length; s++) {
                        float v = s / (licks.length - 1f);
                        float flicker = Mth.sin(v * 8f - age * 0.33f + tongue) * v * (1f - v);
                        licks[s] = new Vector3f(root)
                                .add(new Vector3f(y).mul(mirror * v * (0.13f + 0.19f * draw) * k))
                                .add(new Vector3f(f).mul((-0.17f * v + flicker * 0.13f) * k))
                                .add(new Vector3f(r).mul((0.055f * v * Mth.sin(tongue * 1.7f)
                                        + flicker * 0.09f) * k));
                    }
                    fire(b, pose, licks, cam, 0.048f * k * strength, a * 0.85f);
                }
                // Tether from the limb tip, limb[40], to the string hand. Its width grows by up to
                // 30% with draw.
                Vector3f[] string = flameTether(limb[40], soul, r, f, k, age, mirror);
                line(b, pose, string, cam, 0.033f * k * (1f + draw * 0.3f), ORANGE, a * 0.8f);
            }
            // nock flare at the arrow point
            Vector3f nockTip = new Vector3f(grip).add(new Vector3f(f).mul((0.85f + 0.28f * draw) * k));
            fire(b, pose, new Vector3f[]{new Vector3f(soul), new Vector3f(grip), nockTip},
                    cam, 0.065f * k * strength * breathe, a);
            // Six petals at 60° steps around the aim axis. Each one curves from a point behind
            // nockTip back to nockTip and bulges outward by sin(uπ). Both the bulge and the length
            // grow with draw.
            for (int petal = 0; petal < 6; petal++) {
                float angle = petal * Mth.TWO_PI / 6f;
                Vector3f bloom = new Vector3f(y).mul(Mth.cos(angle)).add(new Vector3f(r).mul(Mth.sin(angle)));
                Vector3f[] curve = new Vector3f[26];
                for (int s = 0; s < curve.length; s++) {
                    float u = s / (curve.length - 1f);
                    curve[s] = new Vector3f(nockTip)
                            .sub(new Vector3f(f).mul((1f - u) * (0.28f + 0.17f * draw) * k))
                            .add(new Vector3f(bloom).mul(
                                    Mth.sin(u * Mth.PI) * (0.17f + 0.08f * draw) * k));
                }
                fire(b, pose, curve, cam, 0.052f * k * strength, a);
            }
        });

        // flame bodies on the limbs and tethers, inflowing streams toward the
        // grip, and flame strands along the string; faded when the camera is close
        float near = OrbMath.smoothstep(2.2f, 1.2f, new Vector3f(grip).sub(cam).length());
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            for (int mirror : new int[]{-1, 1}) {
                // flame along the full limb curve
                Vector3f[] inside = limb(grip, y, f, r, mirror, k, age);
                // The limb is rebuilt here with the same arguments as in the filament pass, so
                // this flame body follows the same curve.
                flame(b, pose, inside, cam, 0.15f * k * breathe * (1f - 0.45f * near),
                        a * 0.75f * (1f - 0.3f * near));
                // flame tether from the limb tip to the string hand, with flickering tongues
                Vector3f[] tether = flameTether(inside[40], soul, r, f, k, age, mirror);
                flame(b, pose, tether, cam, 0.11f * k * breathe, a * 0.95f);
                // Up to five tongues along each tether. Each is drawn only when
                // ClientConfig.decorative accepts its id, 600 to 604.
                for (int lick = 0; lick < 5; lick++) {
                    if (!ClientConfig.decorative(600 + lick)) continue;
                    // Bases at tether indices 5, 10, 15, 20 and 25, all inside the 33-point
                    // tether.
                    Vector3f base = tether[5 + lick * 5];
                    float dancing = 0.7f + 0.3f * Mth.sin(age * 0.8f + lick * 2.1f + mirror);
                    Vector3f[] tongue = new Vector3f[14];
                    for (int s = 0; s < tongue.length; s++) {
                        float u = s / (tongue.length - 1f);
                        float ripple = Mth.sin(u * 8f - age * 0.8f + lick) * u * (1f - u);
                        tongue[s] = new Vector3f(base)
                                .add(new Vector3f(y).mul(u * (0.12f + 0.14f * draw) * k * dancing))
                                .add(new Vector3f(r).mul(ripple * 0.09f * k))
                                .add(new Vector3f(f).mul(-u * 0.09f * k));
                    }
                    flame(b, pose, tongue, cam, 0.055f * k, a * 0.85f);
                }
            }
            // streams spiralling in toward the grip
            int petals = ultimate ? 8 : 6;
            // Stream alpha rises and then eases off with draw. sin(0.35)≈0.34 at draw 0, it peaks
            // at draw≈0.68 where the argument reaches π/2, and it reaches cos(0.35)≈0.94 from
            // draw≈0.87 on. Closeness to the camera dims it by up to 80%.
            float gather = a * Mth.sin(Math.min(1f, draw * 1.15f) * Mth.HALF_PI + 0.35f)
                    * (1f - 0.8f * near);
            for (int i = 0; i < petals; i++) {
                float spoke = i * Mth.TWO_PI / petals + age * 0.05f;
                // Stream radius shrinks as draw tightens: 1.35k at draw 0 and 0.9k at draw 1, less
                // up to 70% more when the camera is close.
                float reach = (1.35f - 0.45f * draw) * (1f - 0.7f * near) * k;
                Vector3f[] petal = new Vector3f[22];
                for (int s = 0; s < petal.length; s++) {
                    // u runs from 1 down to 0, so point 0 is the far outer end and the last point
                    // reaches the grip axis. inflow widens toward the end of the array, which
                    // makes each stream thicken as it arrives.
                    float u = 1f - s / (petal.length - 1f);
                    float twist = spoke + u * 2.4f - age * 0.12f;
                    // ring falls to 0 at u=0, so every stream converges on the axis. The forward
                    // offset moves from −0.55k at the far end to +0.35k there.
                    float ring = reach * u * (1f - 0.25f * u);
                    float bloom = Mth.sin(u * 7f - age * 0.45f + i) * 0.06f * u * k;
                    petal[s] = new Vector3f(grip)
                            .add(new Vector3f(f).mul(0.35f * k - u * 0.9f * k))
                            .add(new Vector3f(y).mul(Mth.cos(twist) * ring + bloom))
                            .add(new Vector3f(r).mul(Mth.sin(twist) * ring));
                }
                // Width grows with draw, from 0.77k·0.11 to 1.32k·0.11 at draw 0 and 1. Alpha is
                // gather, so streams fade with it.
                inflow(b, pose, petal, cam, 0.11f * k * (0.7f + 0.5f * draw), gather * 0.7f);
            }
            int veins = 5;
            for (int i = 0; i < veins; i++) {
                // Each vein's spray direction turns by a constant 2.39996 rad per index, so the
                // five veins fan out around the axis.
                float spread = i * 2.39996f;
                Vector3f[] vein = new Vector3f[28];
                for (int s = 0; s < vein.length; s++) {
                    float u = s / (vein.length - 1f);
                    // spray shrinks to 0 at u=1. Veins fan out near the soul point and pull
                    // together toward the grip end, which is pushed 0.7k forward.
                    float spray = (1f - u) * (0.16f + 0.08f * draw) * k;
                    float flow = Mth.sin(u * 8f - age * 0.3f + i) * u * (1f - u) * 0.09f * k;
                    vein[s] = new Vector3f(soul).lerp(grip, u)
                            .add(new Vector3f(f).mul(u * 0.7f * k))
                            .add(new Vector3f(y).mul(Mth.cos(spread) * spray + flow))
                            .add(new Vector3f(r).mul(Mth.sin(spread) * spray + flow * 0.5f));
                }
                flame(b, pose, vein, cam, 0.045f * k * strength, a * 0.65f);
            }
        });

        // The glare sits slightly ahead of nockTip, at 0.95k + 0.28k·draw. Its size and alpha both
        // grow with draw.
        Vector3f tip = new Vector3f(grip).add(new Vector3f(f).mul((0.95f + 0.28f * draw) * k));
        glare(t, tip, cam, (0.26f + 0.26f * draw) * k * strength * breathe, a * (0.62f + 0.3f * draw));

        // two counter-rotating rings behind the arrow tip
        Vector3f[] basis = OrbGeometry.basis(f);
        t.draw(GojoShaders.filament(), (pose, b) -> {
            // Inner ring 0.18k behind the tip. It shrinks from 0.46k to 0.26k and brightens with
            // draw. Its last argument grows with age, while the outer ring's is −age·0.45, so the
            // two turn in opposite directions.
            OrbGeometry.ring(b, pose, new Vector3f(tip).sub(new Vector3f(f).mul(0.18f * k)),
                    basis[0], basis[1], (0.46f - 0.2f * draw) * k, 0.022f * k, 40,
                    OrbMath.argb(GOLD, a * (0.3f + 0.6f * draw)), 0.025f * k, 5f, age * 0.6f);
            OrbGeometry.ring(b, pose, new Vector3f(tip).sub(new Vector3f(f).mul(0.42f * k)),
                    basis[0], basis[1], (0.7f - 0.32f * draw) * k, 0.03f * k, 40,
                    OrbMath.argb(ORANGE, a * (0.15f + 0.4f * draw)), 0.035f * k, 3f, -age * 0.45f);
        });
        glare(t, soul, cam, 0.15f * k * strength, a * 0.45f);

        // Sparks around the grip, with radius k and 72 or 56 of them.
        sparks(t, grip, cam, age, k, ultimate ? 72 : 56, a, 0.046f * strength);
    }

    // ── the outgoing arrow: barbed head, flame fletching, nock rings,
    //    spiralling shaft and an ember trail ──
    public static void arrow(RedVisuals.Target t, Vector3fc axis, Vector3f cam, float age, boolean ultimate) {
        // Ultimate scale for every arrow dimension.
        float k = ultimate ? 1.35f : 1f;
        Vector3f fwd = new Vector3f(axis).normalize();
        Vector3f[] b = OrbGeometry.basis(fwd);
        float wob = 1f + 0.07f * Mth.sin(age * 1.9f) + 0.05f * Mth.sin(age * 3.3f + 1f);
        // Shaft length factor. At age 0 it is 0.8/3.5≈0.23, it reaches 1 at age≈1.08, and the 0.12
        // floor only applies to negative ages below about −0.15.
        float take = Math.clamp((age * 2.5f + 0.8f) / 3.5f, 0.12f, 1f); // shaft extends with flight
        // Every arrow point is a multiple of fwd and the basis, so the arrow is laid out around
        // the origin. The tip is 0.95k ahead, and back sits up to 2.8k behind, shrinking with
        // take.
        Vector3f tip = new Vector3f(fwd).mul(0.95f * k), back = new Vector3f(fwd).mul(-2.8f * k * take);

        t.draw(GojoShaders.glow(), (pose, buf) -> {
            // Camera-facing basis for the glow billboards. When the camera sits on the tip, up is
            // used instead.
            Vector3f toCam = new Vector3f(cam).sub(tip);
            if (toCam.lengthSquared() < 1e-3f) toCam.set(0, 1, 0);
            Vector3f[] view = OrbGeometry.basis(toCam.normalize());
            for (int i = 0; i < 8; i++) { // in-flight ember trail
                float u = i / 7f; // 0 near tip → 1 far
                // Eight embers from 0.55k ahead down the shaft. With take 1 the last one is at
                // (0.55−4.6)k = −4.05k. Size and alpha shrink along the trail.
                Vector3f at = new Vector3f(fwd).mul((0.55f - u * 4.6f * take) * k);
                OrbGeometry.billboard(buf, pose, at, view[0], view[1],
                        (0.62f - 0.3f * u) * k, OrbMath.argb(ORANGE, 0.36f * (1f - u * 0.55f)));
            }
            // Three nested billboards at the tip: a wide ORANGE halo, a GOLD middle and a small
            // full-alpha HOT core. The outer two pulse with wob.
            OrbGeometry.billboard(buf, pose, tip, view[0], view[1], 1.35f * k * wob,
                    OrbMath.argb(ORANGE, 0.42f));
            OrbGeometry.billboard(buf, pose, tip, view[0], view[1], 0.68f * k * wob,
                    OrbMath.argb(GOLD, 0.7f));
            OrbGeometry.billboard(buf, pose, tip, view[0], view[1], 0.32f * k,
                    OrbMath.argb(HOT, 1f));
        });
        // three tight flame strands along the shaft
        t.draw(GojoShaders.fireColumn(), (pose, b2) -> {
            for (int j = 0; j < 3; j++) {
                Vector3f[] lob = new Vector3f[24];
                for (int s = 0; s < lob.length; s++) {
                    float u = s / (lob.length - 1f);
                    // The three strands are 120° apart and turn with age. They sit 0.035k off the
                    // axis, from 0.90k to −2.5k.
                    float rim = j * Mth.TWO_PI / 3f + age * 0.12f;
                    lob[s] = new Vector3f(fwd).mul((0.90f - u * 3.4f) * k)
                            .add(new Vector3f(b[0]).mul(Mth.cos(rim) * 0.035f * k))
                            .add(new Vector3f(b[1]).mul(Mth.sin(rim) * 0.035f * k));
                }
                flame(b2, pose, lob, cam, 0.22f * k, 1f);
            }
        });
        t.draw(GojoShaders.fireColumn(), (pose, bb) -> {
            int tongues = ultimate ? 7 : 5;
            for (int i = 0; i < tongues; i++) {
                float rim = i * Mth.TWO_PI / tongues + age * 0.4f;
                // Tongue length is 3.2k to 3.9k, chosen by hash per index, and scaled by take so
                // the tongues grow out as the shaft extends.
                float len = (3.2f + 0.7f * OrbMath.hash01(i * 31 + 7)) * k * take;
                Vector3f[] tongue = new Vector3f[26];
                for (int s = 0; s < tongue.length; s++) {
                    float u = s / (tongue.length - 1f);
                    float twist = rim + u * 5.2f, spread = (0.07f + 0.5f * u) * (1f - u * 0.5f) * k;
                    float curl = Mth.sin(u * 9f - age * 1.4f + i * 1.7f) * 0.09f * u * k;
                    tongue[s] = new Vector3f(fwd).mul(0.55f * k - u * len)
                            .add(new Vector3f(b[0]).mul(Mth.cos(twist) * spread + curl))
                            .add(new Vector3f(b[1]).mul(Mth.sin(twist) * spread));
                }
                flame(bb, pose, tongue, cam, 0.30f * k, 0.95f);
            }
            // The core runs back from 0.90k in 11 steps of 0.26k·take. With take 1 it ends at
            // −1.96k.
            Vector3f[] core = new Vector3f[12];
            for (int s = 0; s < core.length; s++)
                core[s] = new Vector3f(fwd).mul((0.90f - s * 0.26f * take) * k);
            flame(bb, pose, core, cam, 0.34f * k, 1f);
        });

        // the arrow silhouette: barbed head with a bright point, fletching
        // flames, spinning nock rings and the spiralling shaft
        t.draw(GojoShaders.filament(), (pose, bb) -> {
            // The silhouette path passes through back, notch, the origin and tip. Back and notch
            // both scale with take.
            Vector3f notch = new Vector3f(fwd).mul(-1.6f * k * take);
            fire(bb, pose, new Vector3f[]{back, new Vector3f(notch), new Vector3f(0, 0, 0), new Vector3f(tip)},
                    cam, 0.20f * k * wob, 1f);
            // Six barbs spaced 60° apart, offset by 0.26 rad.
            for (int i = 0; i < 6; i++) { // barbs
                float a = i * Mth.TWO_PI / 6f + 0.26f;
                Vector3f flare = new Vector3f(b[0]).mul(Mth.cos(a)).add(new Vector3f(b[1]).mul(Mth.sin(a)));
                Vector3f[] barb = new Vector3f[16];
                for (int s = 0; s < barb.length; s++) {
                    float u = s / (barb.length - 1f);
                    float sweep = 1f - u;
                    // sweep goes from 1 at the start of each barb to 0 at the tip. The opening
                    // rises to full at sweep 0.72 and is pinched by up to 68% toward sweep 1. The
                    // barb starts at 0.32·0.34k from the axis, swells to 0.34k and closes onto the
                    // tip.
                    float open = Mth.sin(Math.min(sweep / 0.72f, 1f) * Mth.HALF_PI)
                            * (1f - 0.68f * OrbMath.smoothstep(0.72f, 1f, sweep));
                    barb[s] = new Vector3f(tip).sub(new Vector3f(fwd).mul(sweep * 0.85f * k))
                            .add(new Vector3f(flare).mul(open * 0.34f * k));
                }
                fire(bb, pose, barb, cam, 0.075f * k, 1f);
            }
            // Four fletching paths at 90° steps, with root at −2.6k·take.
            for (int i = 0; i < 4; i++) { // flame fletching
                float a = i * Mth.HALF_PI + 0.785f;
                Vector3f fletch = new Vector3f(b[0]).mul(Mth.cos(a)).add(new Vector3f(b[1]).mul(Mth.sin(a)));
                Vector3f root = new Vector3f(fwd).mul(-2.6f * k * take);
                Vector3f fa = new Vector3f(root).add(new Vector3f(fwd).mul(0.5f * k));
                // Each fletch is three points: 0.5k ahead of root, root itself, and a point 0.55k
                // behind root pushed 0.36k out along the fletch direction.
                Vector3f fb = new Vector3f(root), fc = new Vector3f(root).sub(new Vector3f(fwd).mul(0.55f * k))
                        .add(new Vector3f(fletch).mul(0.36f * k));
                fire(bb, pose, new Vector3f[]{fa, fb, fc}, cam, 0.07f * k, 0.9f);
            }
            Vector3f atNock = new Vector3f(tip).sub(new Vector3f(fwd).mul(0.45f * k));
            OrbGeometry.ring(bb, pose, atNock, b[0], b[1], 0.36f * k * wob, 0.035f * k, 40,
                    OrbMath.argb(GOLD, 0.85f), 0.03f * k, 5f, age * 0.9f);
            OrbGeometry.ring(bb, pose, new Vector3f(atNock).sub(new Vector3f(fwd).mul(0.35f * k)),
                    b[0], b[1], 0.55f * k, 0.05f * k, 40,
                    OrbMath.argb(ORANGE, 0.5f), 0.05f * k, 4f, -age * 0.7f);

            // eddying shaft spiral (tapers toward the nock)
            for (int i = 0; i < 9; i++) {
                Vector3f[] coil = new Vector3f[24];
                for (int s = 0; s < coil.length; s++) {
                    float u = s / (coil.length - 1f);
                    float spin = age * 0.5f + u * 9f + i * Mth.TWO_PI / 9f;
                    // Spiral radius (0.1+0.34u)(1−u)·k is 0.1k at the head, peaks at about 0.142k
                    // near u≈0.35 and returns to 0 at the tail.
                    float reach = (0.1f + 0.34f * u) * (1f - u) * k;
                    coil[s] = new Vector3f(fwd).mul(-u * 3f * k * take)
                            .add(new Vector3f(b[0]).mul(Mth.cos(spin) * reach))
                            .add(new Vector3f(b[1]).mul(Mth.sin(spin) * reach));
                }
                line(bb, pose, coil, cam, 0.045f * k, i % 2 == 0 ? GOLD : ORANGE, 0.8f);
            }
            // Ultimate only: two HOT helices half a turn apart (offset π), running 4.2k·take back
            // from 0.6k.
            if (ultimate) for (int i = 0; i < 2; i++) { // twin helixes
                Vector3f[] helix = new Vector3f[30];
                for (int s = 0; s < helix.length; s++) {
                    float u = s / (helix.length - 1f);
                    float spin = -age * 0.8f + u * 14f + i * Mth.PI;
                    float reach = 0.2f * k * (1f - 0.4f * u);
                    helix[s] = new Vector3f(fwd).mul((0.6f - u * 4.2f * take) * k)
                            .add(new Vector3f(b[0]).mul(Mth.cos(spin) * reach))
                            .add(new Vector3f(b[1]).mul(Mth.sin(spin) * reach));
                }
                line(bb, pose, helix, cam, 0.05f * k, HOT, 0.9f);
            }
        });
        // Trail embers use scale k·take, so the wake shortens with the shaft early in flight.
        trailEmbers(t, fwd, b, cam, age, k * take, ultimate ? 56 : 40);
        // Sparks at the origin, where the silhouette's middle point sits.
        sparks(t, new Vector3f(), cam, age, 0.9f * k, 36, 0.8f, 0.06f);
    }

    // the arrow's wake: embers along the tail, placed by hash
    private static void trailEmbers(RedVisuals.Target t, Vector3f fwd, Vector3f[] b, Vector3f cam,
                                    float age, float scale, int count) {
        // One camera-facing basis is computed for the whole trail, aimed from a point 2·scale
        // behind the origin. Every ember shares it, so no per-ember basis is built.
        t.draw(GojoShaders.glow(), (pose, buf) -> {
            // The basis is aimed from the middle of the trail (−2·scale along fwd) toward the
            // camera.
            Vector3f toCam = new Vector3f(cam).sub(new Vector3f(fwd).mul(-2f * scale));
            if (toCam.lengthSquared() < 1e-3f) toCam.set(0, 1, 0);
            Vector3f[] view = OrbGeometry.basis(toCam.normalize());
            for (int i = 0; i < count; i++) {
                if (!ClientConfig.decorative(i)) continue;
                // Each ember's position in its cycle advances with age and is offset by a hash of
                // i, so embers are staggered. The % 1 wraps it back to the arrow once it reaches
                // the end.
                float u = (age * 0.09f + OrbMath.hash01(i * 41 + 3)) % 1f;   // 0 at arrow → 1 fading
                float ang = OrbMath.hash01(i * 17) * Mth.TWO_PI, reach = (0.12f + 0.9f * u * OrbMath.hash01(i * 23 + 5)) * scale;
                Vector3f at = new Vector3f(fwd).mul(-(0.3f + u * 3.5f) * scale)
                        .add(new Vector3f(b[0]).mul(Mth.cos(ang) * reach))
                        .add(new Vector3f(b[1]).mul(Mth.sin(ang) * reach));
                // Colour bands by distance along the trail: HOT below 0.3, GOLD up to 0.65 and
                // ORANGE beyond. Size halves and alpha falls to 0 by u=1.
                int color = u < 0.3f ? HOT : u < 0.65f ? GOLD : ORANGE;
                OrbGeometry.billboard(buf, pose, at, view[0], view[1],
                        (0.06f + 0.05f * OrbMath.hash01(i * 7)) * scale * (1f - 0.5f * u),
                        OrbMath.argb(color, 0.95f * (1f - u)));
            }
        });
    }

    // ── the blast: phase 2 draws the descending fire column; other phases
    //    draw the expanding burst with its fire front, rising flames,
    //    scattered flames and shards ────────────
    public static void blast(RedVisuals.Target t, Vector3f cam, int phase, float progress,
                             FugaStats stats, int seed) {
        // Phase 2 draws only the column and returns before any burst geometry.
        if (phase == 2) {
            float fill = OrbMath.smoothstep(0f, 12f, progress);
            // versus is the ratio of this blast's radius to the radius FugaStats.of gives for the
            // same amplified flag, with an extra 1.3 when amplified. When the radii match it is 1,
            // or 1.3 when amplified.
            float versus = (stats.amplified() ? 1.3f : 1f) * (float) (stats.radius() / FugaStats.of(stats.amplified()).radius());
            // rueSpan is the progress span over which roar rises from 0 to 1, that is, how long
            // the column takes to form.
            float rueSpan = stats.amplified() ? 9f : 6f;
            float roar = OrbMath.smoothstep(0f, rueSpan, progress);
            float bloom = 1.3f + 4.35f * fill;
            // Column height. It is 60 when not amplified with matching radii, and 60·1.3·1.2 =
            // 93.6 when amplified.
            float growth = 60f * versus * (stats.amplified() ? 1.2f : 1f);
            // Waist follows bloom, which grows from 1.3 to 5.65 as fill rises over the first 12
            // progress units. When not amplified with versus 1, that is 1.3 at the start and 5.65
            // when full.
            float waist = bloom * versus * (stats.amplified() ? 1.25f : 1f);
            // The column's alpha fades in over the first 2.5 progress units. roar controls how
            // much of the column has formed from the top down.
            column(t, cam, progress, growth, waist, OrbMath.smoothstep(0f, 2.5f, progress), seed, stats.amplified(), roar);
            strike(t, cam, progress, growth, waist, roar, rueSpan, versus);
            // Ground glare whose size and alpha both follow fill, with alpha also scaled by roar.
            glare(t, new Vector3f(0, 0.4f, 0), cam, (1.2f + 2.2f * fill) * versus, fill * roar);
            t.draw(GojoShaders.filament(), (pose, b) -> {
                // Three GOLD rings at heights 32, 37 and 42. Their radii (7, 11, 15)·versus shrink
                // to half as fill reaches 1.
                for (int i = 0; i < 3; i++)
                    OrbGeometry.ring(b, pose, new Vector3f(0, 32 + 5 * i, 0), X, Z,
                            (7 + 4 * i) * versus * (1f - 0.5f * fill), 0.24f * versus,
                            160, OrbMath.argb(GOLD, 0.8f * fill), 0.3f, 4f, progress * 0.22f + i);
                OrbGeometry.ring(b, pose, new Vector3f(0, 0.14f, 0), X, Z,
                        (1f + 4f * fill) * versus, 0.18f * versus, 160, OrbMath.argb(ORANGE, fill), 0.12f, 9f, progress * 0.2f);
            });
            return;
        }
        // Burst radius and fade both come from the stats for this progress. Nothing is drawn when
        // the radius is under 0.01 or alpha is not positive.
        float radius = (float) stats.burstRadius(progress), a = stats.fade(progress);
        if (radius < 0.01f || a <= 0f) return;
        float max = (float) stats.radius();
        boolean crazed = stats.amplified();
        // The opening flare (glare plus two crossed flare lines at 12% of max above ground) fades
        // out between progress 2 and 11 and is skipped once guide is negligible.
        float guide = 1f - OrbMath.smoothstep(2f, 11f, progress);
        if (guide > 0.001f) {
            Vector3f zenith = new Vector3f(0, max * 0.12f, 0);
            Vector3f[] skew = view(cam, zenith);
            glare(t, zenith, cam, max * 0.56f, guide);
            t.draw(GojoShaders.filament(), (pose, b) -> {
                OrbGeometry.flareLine(b, pose, zenith, skew[0], skew[1], max * 1.45f,
                        max * 0.024f, OrbMath.argb(HOT, guide));
                OrbGeometry.flareLine(b, pose, zenith, skew[1], skew[0], max * 0.82f,
                        max * 0.018f, OrbMath.argb(GOLD, guide));
            });
        }
        // expanding shockwave and the fire front
        BlastImpulse.draw(t, new Vector3f(), cam, progress, max * 1.8f, 17f, BlastImpulse.Color.FIRE);
        // fireFront reads the same burstRadius and fade from stats, so it tracks the shockwave.
        fireFront(t, cam, progress, stats, seed);

        // Rising flames grow in over 6 progress units, or 10 when amplified.
        float risen = OrbMath.smoothstep(0f, crazed ? 10f : 6f, progress);
        // heat is the growth envelope times a fade-out between progress 30 and 86. The whole pass
        // is skipped below 0.002.
        float heat = (1f - OrbMath.smoothstep(30f, 86f, progress)) * risen;
        if (heat > 0.002f) t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            int licks = ClientConfig.effectCount(crazed ? 15 : 9);
            for (int spout = 0; spout < licks; spout++) {
                float faith = spout * 2.39996f + seed * 0.23f;
                // Height of each rising flame: 2.15·max, or 3.8·max when amplified, times 0.72 to
                // 1.06 from a hash of the seed and index.
                float reach = max * (crazed ? 3.8f : 2.15f) * (0.72f + 0.34f * OrbMath.hash01(seed + spout * 57)) * risen;
                Vector3f[] tongue = new Vector3f[19];
                for (int s = 0; s < tongue.length; s++) {
                    float u = s / (tongue.length - 1f);
                    float curl = faith + u * 1.6f + 0.22f * Mth.sin(u * 7f - progress * 0.12f + spout);
                    // The radius factor near + 0.09 + far is 0.41 at the root, dips to 0.23 at
                    // u=0.5 and ends at 0.33, so each flame pinches in and flares out again.
                    float near = 0.32f * (1f - u) * (1f - u), far = 0.24f * u * u;
                    // The base height max·0.32·(1−heat) rises as heat falls. Fading flames lift
                    // off the ground instead of only dimming.
                    tongue[s] = new Vector3f(radius * (near + 0.09f + far) * Mth.cos(curl),
                            reach * u + max * 0.32f * (1f - heat),
                            radius * (near + 0.09f + far) * Mth.sin(curl));
                }
                flame(b, pose, tongue, cam, max * (crazed ? 0.23f : 0.2f) * heat, heat);
            }
        });
        scatteredFlames(t, cam, progress, stats, seed);
        FugaShards.draw(t, cam, progress, stats, seed);
    }

    // The blast's moving front: a ring of flame tongues that spread with the
    // burst radius and curl upward at the rim, plus two rings at the ground.
    private static void fireFront(RedVisuals.Target t, Vector3f cam, float time, FugaStats stats, int seed) {
        float ring = (float) stats.burstRadius(time);
        float crestWidth = (float) stats.radius(), a = stats.fade(time);
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            // At least 8 tongues are drawn even when effectCount returns fewer.
            int tongues = Math.max(8, ClientConfig.effectCount(stats.amplified() ? 33 : 24));
            for (int i = 0; i < tongues; i++) {
                int hh = seed + i * 137;
                // Tongues fall into three groups by i % 3, starting 0, 1.35 and 2.7 progress units
                // late. A tongue is skipped until its group's delay has passed.
                float stagger = time - (i % 3) * 1.35f;
                if (stagger <= 0f) continue;
                // Height ramps in over 19 units after each tongue's own start.
                float latch = OrbMath.smoothstep(0f, 19f, stagger);
                float spread = i * Mth.TWO_PI / tongues + seed * 0.15f;
                float radiusJitter = 0.85f + 0.17f * OrbMath.hash01(hh);
                // Height is 30% to 86% of the radius by hash, and shrinks to 72% as the burst
                // fades.
                float height = crestWidth * (0.30f + 0.56f * OrbMath.hash01(hh + 1)) * latch * (0.72f + 0.28f * a);
                Vector3f[] hand = new Vector3f[18];
                for (int s = 0; s < hand.length; s++) {
                    float u = s / (hand.length - 1f);
                    // lip is 0 for the inner half of the tongue and ramps to 1 from u=0.48 to the
                    // outer end.
                    float lip = OrbMath.smoothstep(0.48f, 1f, u);
                    // Height profile: a small 0.1 hump across the length, plus
                    // lip·(1.38−0.47·lip), which gives 0.91 at u=1. The tip stands at 0.12 +
                    // 0.91·height.
                    float liftCurve = 0.1f * Mth.sin(u * Mth.PI) + lip * (1.38f - 0.47f * lip);
                    // The outward distance follows the current burst radius with 85% to 102%
                    // jitter. It is pulled in by up to 11% where the lip curls.
                    float reach = ring * radiusJitter * (0.04f + 0.96f * OrbMath.easeOutCubic(u) - 0.11f * lip);
                    // The curled part twists by 0.26 to 0.36 rad, so rim tips lean sideways
                    // instead of pointing straight out.
                    float theta = spread + lip * (0.26f + 0.10f * Mth.sin(time * 0.15f + i)) + 0.05f * Mth.sin(u * 6f + spread) * u;
                    hand[s] = new Vector3f(reach * Mth.cos(theta), 0.12f + height * liftCurve, reach * Mth.sin(theta));
                }
                flame(b, pose, hand, cam, crestWidth * (0.20f + 0.09f * OrbMath.hash01(hh + 2)) * a, a);
            }
        });
        // Two ground rings at 78% and 99% of the burst radius fade in between progress 2 and 16.
        float seal = OrbMath.smoothstep(2f, 16f, time);
        if (seal > 0f) t.draw(GojoShaders.filament(), (pose, b) -> {
            for (int i = 0; i < 2; i++)
                OrbGeometry.ring(b, pose, new Vector3f(0, 0.2f + 0.15f * i, 0), X, Z,
                        ring * (0.78f + 0.21f * i), crestWidth * 0.024f, 96, OrbMath.argb(i == 0 ? GOLD : ORANGE, 0.83f * seal * a),
                        crestWidth * 0.045f, 7f, time * 0.09f + i);
        });
    }

    /**
     * Camera-facing basis at from. When the camera is on the point, z is used instead.
     */
    private static Vector3f[] view(Vector3f cam, Vector3f from) {
        Vector3f toCam = new Vector3f(cam).sub(from);
        if (toCam.lengthSquared() < 1e-3f) toCam.set(0, 0, 1);
        return OrbGeometry.basis(toCam.normalize());
    }

    // the column: it forms from the top down as roar rises, with branching
    // flames, vines, sky rays, spirals and a fire head at the top
    private static void column(RedVisuals.Target t, Vector3f cam, float time, float growth,
                               float waist, float a, int seed, boolean ultimate, float roar) {
        // Below 0.01 alpha the column and every part it calls (vines, rays, spirals, crown) are
        // skipped.
        if (a < 0.01f) return;
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            Vector3f[] trunk = new Vector3f[40];
            float[] widths = new float[40];
            int[] colors = new int[40];
            for (int s = 0; s < trunk.length; s++) {
                float u = s / (trunk.length - 1f);
                // The trunk covers only the formed range, (1−roar) to 1 of the height. At roar 0.5
                // it spans u' from 0.5 to 1. k applies lean and widening only in the top 38%, up
                // to 1.9× width.
                float k = OrbMath.smoothstep(0.62f, 1f, (1f - roar) + u * roar);
                trunk[s] = columnPoint((1f - roar) + u * roar, growth, waist, time);
                trunk[s].add(Mth.sin(time * 0.11f + u * 9f) * waist * 0.35f * k, 0,
                        Mth.cos(time * 0.09f + u * 7f) * waist * 0.35f * k);
                widths[s] = waist * (0.9f + 0.5f * u + 0.12f * Mth.sin(u * 13f - time * 0.14f)) * (1f + 0.9f * k);
                // Trunk alpha drops by a quarter toward the top and fades to 0 over the top 18% of
                // height.
                colors[s] = OrbMath.argb(HOT, a * (1f - 0.25f * u)
                        * (1f - OrbMath.smoothstep(0.82f, 1f, (1f - roar) + u * roar)));
            }
            OrbGeometry.ribbon(b, pose, trunk, widths, colors, trunk.length, cam, 1f, 0f, true);

            int flames = ultimate ? 100 : 46;
            for (int i = 0; i < flames; i++) {
                if (!ClientConfig.decorative(i)) continue;
                // Branch roots are hashed into 0.08 to 0.88 of the height.
                float rootU = 0.08f + 0.8f * OrbMath.hash01(seed + i * 41);
                float spin = i * 2.39996f + seed * 0.3f;
                // Branches whose root lies below the formed part are skipped. With roar under 0.12
                // no branch appears, since no root sits above 0.88.
                if (rootU < (1f - roar)) continue;
                float reach = waist * (1.8f + 2.6f * OrbMath.hash01(seed + i * 97));
                Vector3f[] tongue = new Vector3f[40];
                Vector3f base = columnPoint(rootU, growth, waist, time);
                for (int s = 0; s < tongue.length; s++) {
                    float u = s / (tongue.length - 1f);
                    float angle = spin + 0.17f * Mth.sin(u * 7f - time * 0.12f + i);
                    float lift = growth * (0.04f * u + 0.13f * u * u);
                    float sway = waist * 0.30f * Mth.sin(u * Mth.PI + time * 0.09f) * u;
                    tongue[s] = new Vector3f(base).add(Mth.cos(angle) * reach * u,
                            lift + sway, Mth.sin(angle) * reach * u);
                }
                float width = waist * (0.2f + 0.12f * OrbMath.hash01(i * 17));
                // sin² keeps regrow between 0.65 and 0.9, so each branch dims and brightens on its
                // own phase.
                float regrow = 0.65f + 0.25f * Mth.sin(time * 0.11f + i) * Mth.sin(time * 0.11f + i);
                float innerA = a * regrow;
                flame(b, pose, tongue, cam, width, innerA);
                // fractal split 1: a twig off the stem
                Vector3f[] fork = new Vector3f[22];
                // The first twig leaves at point 24 of 40, about 62% along the branch. It sets off
                // 0.55 rad to one side or the other by index parity.
                Vector3f joint = tongue[24];
                for (int s = 0; s < fork.length; s++) {
                    float u = s / (fork.length - 1f);
                    float angle = spin + (i % 2 == 0 ? 0.55f : -0.55f) + 0.1f * Mth.sin(u * 6f - time * 0.16f);
                    fork[s] = new Vector3f(joint).add(Mth.cos(angle) * reach * 0.55f * u,
                            growth * 0.09f * u, Mth.sin(angle) * reach * 0.55f * u);
                }
                flame(b, pose, fork, cam, waist * 0.15f, innerA * 0.75f);
                // fractal split 2: a second twig lower on the stem
                Vector3f[] twig2 = new Vector3f[16];
                // The second twig leaves at point 13, a third of the way along, on the opposite
                // side from the first.
                Vector3f joint2 = tongue[13];
                for (int s = 0; s < twig2.length; s++) {
                    float u = s / (twig2.length - 1f);
                    float angle = spin + (i % 2 == 0 ? -0.75f : 0.75f) + 0.12f * Mth.sin(u * 5f - time * 0.15f + i);
                    twig2[s] = new Vector3f(joint2).add(Mth.cos(angle) * reach * 0.4f * u,
                            growth * 0.06f * u + waist * 0.15f * Mth.sin(u * Mth.PI),
                            Mth.sin(angle) * reach * 0.4f * u);
                }
                flame(b, pose, twig2, cam, waist * 0.12f, innerA * 0.7f);
                if (ultimate) { // split 3 off the first twig on the amplified column
                    Vector3f[] ember = new Vector3f[12];
                    // The third split comes off fork[14], two thirds along the first twig.
                    Vector3f joint3 = fork[14];
                    for (int s = 0; s < ember.length; s++) {
                        float u = s / (ember.length - 1f);
                        float angle = spin + (i % 2 == 0 ? 1.05f : -1.05f) + 0.1f * Mth.sin(u * 4f - time * 0.2f);
                        ember[s] = new Vector3f(joint3).add(Mth.cos(angle) * reach * 0.25f * u,
                                growth * 0.05f * u, Mth.sin(angle) * reach * 0.25f * u);
                    }
                    flame(b, pose, ember, cam, waist * 0.09f, innerA * 0.6f);
                }
            }
        });
        // flame vines spiralling up the stem
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            int vines = ultimate ? 22 : 8;
            for (int i = 0; i < vines; i++) {
                if (!ClientConfig.decorative(i)) continue;
                Vector3f[] vine = new Vector3f[72];
                for (int s = 0; s < vine.length; s++) {
                    // Vines cover the same formed range as the trunk. The angle u·24 gives about
                    // 3.8 turns over the full height.
                    float u = 1f - roar + (s / (vine.length - 1f)) * roar;
                    float angle = u * 24f + time * 0.16f + i * Mth.TWO_PI / vines;
                    // Vine radius swings between 0.35 and 1.15 waist, or 0.45 and 1.25 when
                    // amplified.
                    float ring = waist * ((ultimate ? 0.85f : 0.75f) + 0.4f * Mth.sin(u * 8f + i));
                    vine[s] = new Vector3f(Mth.cos(angle) * ring, growth * u, Mth.sin(angle) * ring);
                }
                flame(b, pose, vine, cam, waist * (ultimate ? 0.13f : 0.11f), a * 0.8f);
            }
        });
        // Sky rays use a·roar, so they appear only as the column forms.
        skyRays(t, cam, time, growth, waist, a * roar, seed, ultimate);
        t.draw(GojoShaders.filament(), (pose, b) -> {
            int spirals = ultimate ? 20 : 14;
            for (int i = 0; i < spirals; i++) {
                if (!ClientConfig.decorative(i)) continue;
                Vector3f[] dna = new Vector3f[64];
                float spin = i * Mth.TWO_PI / spirals + time * 0.13f;
                for (int s = 0; s < dna.length; s++) {
                    float u = 1f - roar + (s / (dna.length - 1f)) * roar;
                    // Spiral radius is zero at the base and the top (sin(uπ)), peaking at 0.55
                    // waist halfway up.
                    float ring = waist * 0.55f * Mth.sin(u * Mth.PI);
                    float angle = spin + u * 8f;
                    dna[s] = new Vector3f(Mth.cos(angle) * ring, u * growth, Mth.sin(angle) * ring);
                }
                // Spiral 0 is drawn 4.5× wider than the rest, at 0.36 waist against 0.08.
                fire(b, pose, dna, cam, waist * (i == 0 ? 0.36f : 0.08f), a * 0.85f);
            }
        });
        crown(t, cam, time, growth, waist, a, seed, ultimate);
    }

    // the fire HEAD: jetting tongues, glowing puffs, and a crown glare
    private static void crown(RedVisuals.Target t, Vector3f cam, float time, float growth,
                              float waist, float a, int seed, boolean ultimate) {
        if (a < 0.01f) return;
        // The top of the column at full height, the anchor for the puffs and the crown glare.
        Vector3f top = columnPoint(1f, growth, waist, time);
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            int tongues = ultimate ? 28 : 18;
            for (int i = 0; i < tongues; i++) {
                if (!ClientConfig.decorative(600 + i)) continue;
                float h = OrbMath.hash01(seed + i * 53);
                float angle = i * 2.39996f + seed * 0.41f + time * 0.01f;
                // Crown tongues start between 80% and 94% of the height, not at the very top.
                float startU = 0.80f + 0.14f * OrbMath.hash01(seed + i * 61);
                float reach = waist * (1.2f + 2.4f * h);
                float rise = growth * (0.06f + 0.16f * OrbMath.hash01(seed + i * 67));
                // Every third tongue sinks by up to 10% of the height, pulled in by u², so its end
                // droops.
                float dip = (i % 3 == 0) ? growth * 0.10f : 0f; // some tongues hang down
                Vector3f jet = new Vector3f(columnPoint(startU, growth, waist, time));
                Vector3f[] plume = new Vector3f[28];
                for (int s = 0; s < plume.length; s++) {
                    float u = s / (plume.length - 1f);
                    float a2 = angle + 0.35f * Mth.sin(u * 5f - time * 0.15f + i);
                    float out = reach * u * (0.4f + 0.6f * u);
                    plume[s] = new Vector3f(jet).add(Mth.cos(a2) * out,
                            rise * Mth.sin(u * Mth.PI * 0.5f) * (1f + 0.25f * Mth.sin(time * 0.13f + i)) - dip * u * u,
                            Mth.sin(a2) * out);
                }
                flame(b, pose, plume, cam, waist * (0.28f + 0.18f * h),
                        a * (0.7f + 0.3f * Mth.sin(time * 0.17f + i * 1.3f)));
            }
        });
        // glowing puffs drifting around the head
        t.draw(GojoShaders.glow(), (pose, b) -> {
            int puffs = ultimate ? 18 : 12;
            for (int i = 0; i < puffs; i++) {
                if (!ClientConfig.decorative(640 + i)) continue;
                float h = OrbMath.hash01(seed + i * 71);
                float ang = i * 2.39996f + time * 0.02f;
                float r = waist * (0.6f + 1.8f * h);
                Vector3f at = new Vector3f(top).add(
                        Mth.cos(ang) * r,
                        growth * (-0.08f + 0.12f * OrbMath.hash01(seed + i * 73)) + Mth.sin(time * 0.05f + i) * waist * 0.3f,
                        Mth.sin(ang) * r);
                // Each puff gets its own camera basis because puffs are spread several waists
                // apart.
                Vector3f[] view = view(cam, at);
                float size = waist * (1.0f + 1.2f * OrbMath.hash01(seed + i * 79)) * (0.85f + 0.15f * Mth.sin(time * 0.12f + i));
                OrbGeometry.billboard(b, pose, at, view[0], view[1], size,
                        OrbMath.argb(i % 3 == 0 ? GOLD : ORANGE, a * 0.22f));
            }
        });
        // The crown glare sits 2% of the height below the top.
        glare(t, new Vector3f(top).add(0, -growth * 0.02f, 0), cam, waist * 1.3f, a * 0.4f);
    }

    // the column's descending head, then the impact flash and ground rings
    private static void strike(RedVisuals.Target t, Vector3f cam, float time, float growth,
                               float waist, float roar, float rueSpan, float versus) {
        // While the column is still forming, only the descending head is drawn and the method
        // returns.
        if (roar < 0.999f) {
            // The head is the lowest formed point, at height fraction 1−roar. It moves down as
            // roar rises.
            Vector3f head = columnPoint(1f - roar, growth, waist, time);
            glare(t, head, cam, waist * 1.6f, 1.0f);
            // radial flame streaks around the descending head
            t.draw(GojoShaders.filament(), (pose, b) -> {
                for (int i = 0; i < 10; i++) {
                    float spin = i * Mth.TWO_PI / 10f + time * 0.3f;
                    float reach = waist * (0.5f + 0.5f * OrbMath.hash01(i * 37));
                    Vector3f[] bolt = new Vector3f[8];
                    for (int s = 0; s < bolt.length; s++) {
                        float u = s / (bolt.length - 1f);
                        bolt[s] = new Vector3f(head).add(
                                Mth.cos(spin) * reach * (1f + 0.6f * u),
                                growth * 0.22f * u * (0.6f + 0.4f * OrbMath.hash01(i * 41)),
                                Mth.sin(spin) * reach * (1f + 0.6f * u));
                    }
                    fire(b, pose, bolt, cam, waist * 0.07f, 0.8f);
                }
            });
            return;
        }
        // cool counts progress since the column fully formed. Everything here ends 18 units later.
        float cool = time - rueSpan;
        // After this window strike draws nothing.
        if (cool > 18f) return;
        // impact flash + expanding ground rings
        float flash = 1f - OrbMath.smoothstep(0f, 10f, cool);
        if (flash > 0.01f)
            glare(t, new Vector3f(0, 0.6f, 0), cam, waist * (2.2f + 1.2f * OrbMath.smoothstep(0f, 4f, cool)), flash);
        t.draw(GojoShaders.filament(), (pose, b) -> {
            for (int i = 0; i < 3; i++) {
                // Rings start 1.6 units apart and expand over 12. At cool 7.6 ring 0 has fade 0.63
                // and ring 2 has 0.37.
                float fade = OrbMath.clamp01((cool - i * 1.6f) / 12f);
                // Rings are skipped before they start and once fully expanded, where (1−fade)²
                // alpha is 0.
                if (fade <= 0f || fade >= 1f) continue;
                // Radius grows from 0.6·waist·versus to ten times that, while ring thickness thins
                // from 0.5 to 0.15.
                OrbGeometry.ring(b, pose, new Vector3f(0, 0.2f + 0.1f * i, 0), X, Z,
                        waist * (1f + 9f * fade) * versus * 0.6f, (0.5f - 0.35f * fade) * versus,
                        160, OrbMath.argb(i == 0 ? HOT : i == 1 ? GOLD : ORANGE, (1f - fade) * (1f - fade)),
                        0.25f, 7f, time * 0.3f + i);
            }
        });
    }

    // periodic flame rays from high around the column down toward the
    // ground; each fades in, fades out and re-rolls its path every cycle
    private static void skyRays(RedVisuals.Target t, Vector3f cam, float time, float growth,
                                float waist, float a, int seed, boolean ultimate) {
        if (a < 0.01f) return;
        // The three passes below each call skyRay again for the same index. skyRay depends only on
        // its inputs, so all three get the same path.
        int streamers = ultimate ? 24 : 12;
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            for (int i = 0; i < streamers; i++) {
                if (!ClientConfig.decorative(500 + i)) continue;
                // skyRay fills this array, so it must be allocated fresh for each call.
                float[] alpha = new float[2]; // [0] intensity, [1] grow-in over the first stretch
                Vector3f[] wisp = skyRay(i, seed, time, growth, waist, alpha);
                if (wisp == null) continue;
                float[] widths = new float[wisp.length];
                int[] colors = new int[wisp.length];
                for (int s = 0; s < wisp.length; s++) {
                    float u = s / (wisp.length - 1f);
                    widths[s] = waist * (ultimate ? 0.24f : 0.2f) * (0.55f + 0.45f * (1f - u));
                    colors[s] = OrbMath.argb(HOT, a * alpha[0]
                            * OrbMath.smoothstep(0f, 0.08f, u) * (1f - 0.35f * u));
                }
                OrbGeometry.ribbon(b, pose, wisp, widths, colors, wisp.length, cam, 1f, 0f, true);
            }
        });
        t.draw(GojoShaders.filament(), (pose, b) -> {
            for (int i = 0; i < streamers; i++) {
                if (!ClientConfig.decorative(500 + i)) continue;
                float[] alpha = new float[2];
                Vector3f[] pt = skyRay(i, seed, time, growth, waist, alpha);
                if (pt != null) fire(b, pose, pt, cam, waist * 0.06f, a * alpha[0]);
            }
        });
        t.draw(GojoShaders.glow(), (pose, b) -> {
            for (int i = 0; i < streamers; i++) {
                if (!ClientConfig.decorative(500 + i)) continue;
                float[] alpha = new float[2];
                Vector3f[] pt = skyRay(i, seed, time, growth, waist, alpha);
                // The tip glow is added only once alpha[1] reports the ray fully extended.
                if (pt == null || alpha[1] < 1f) continue; // glow only once fully formed
                Vector3f tip = pt[pt.length - 1];
                Vector3f[] view = view(cam, tip);
                OrbGeometry.billboard(b, pose, tip, view[0], view[1], waist * 0.9f,
                        OrbMath.argb(GOLD, a * alpha[0] * 0.6f));
            }
        });
    }

    // one streamer's current geometry, or null while it's dissolved (between
    // its finite lives); alpha[0] = life envelope, alpha[1] = materialise
    private static Vector3f[] skyRay(int i, int seed, float time, float growth, float waist, float[] alpha) {
        // A per-ray id drawn from seed and index keys every hash below.
        int id = seed * 29 + i * 167;
        // Each ray has its own cycle length, 16 to 30 time units.
        float life = 16f + OrbMath.hash01(id) * 14f; // cycle length
        // A hashed phase offset makes rays sharing a length still cycle out of step. Example: life
        // 20 with zero offset gives cycle 0.25 at time 5 and 0.65 at time 13.
        float cycle = (time + OrbMath.hash01(id + 1) * life) / life;
        float t01 = cycle - (float) Math.floor(cycle);
        // At time 13 in that example, t01 = 0.65 lies past 0.62, so the ray is hidden for the rest
        // of its cycle.
        if (t01 > 0.62f) return null; // only the first 62% of each cycle is drawn
        // Life envelope: it fades in over the first 6% of the cycle and out between 30% and 62%.
        // At t01 0.25 it is at full.
        alpha[0] = OrbMath.smoothstep(0f, 0.06f, t01) * (1f - OrbMath.smoothstep(0.30f, 0.62f, t01));
        // Grows in over the first 14% and limits how far along the path points reach.
        alpha[1] = OrbMath.smoothstep(0f, 0.14f, t01);
        if (alpha[0] < 0.01f) return null;
        // gen counts completed cycles. Feeding it into every hash gives each cycle a new angle,
        // radii and jag pattern.
        int gen = (int) Math.floor(cycle);
        float angle = i * 2.39996f + seed * 0.53f + gen * 1.7f;
        // Rays start high and wide, 2.2 to 5.7 waist out at 72% to 100% of the height. They end
        // lower and inward, 0.6 to 2.2 waist at height 0.2, 0.4 rad further round.
        float fromR = waist * (2.2f + 3.5f * OrbMath.hash01(id + 2 + gen * 7));
        float toR = waist * (0.6f + 1.6f * OrbMath.hash01(id + 3 + gen * 7));
        Vector3f from = new Vector3f(Mth.cos(angle) * fromR, growth * (0.72f + 0.28f * OrbMath.hash01(id + 4 + gen * 7)), Mth.sin(angle) * fromR);
        Vector3f to = new Vector3f(Mth.cos(angle + 0.4f) * toR, 0.2f, Mth.sin(angle + 0.4f) * toR);
        // along and across are a frame at right angles to the ray for the jag offsets. along falls
        // back to x if the ray runs vertically.
        Vector3f dir = new Vector3f(to).sub(from).normalize();
        Vector3f along = new Vector3f(dir).cross(new Vector3f(0, 1, 0));
        if (along.lengthSquared() < 1e-4f) along.set(1, 0, 0);
        along.normalize();
        Vector3f across = new Vector3f(along).cross(dir).normalize();
        Vector3f[] streamer = new Vector3f[36];
        for (int s = 0; s < streamer.length; s++) {
            // Scaling by alpha[1] stops the path short of to until the ray has grown in.
            float u = (s / (streamer.length - 1f)) * alpha[1]; // path extends as the ray forms
            // Noise for the jagged path: hashed values at 24 cells along the path are linearly
            // blended and mapped to −1..1. Two independent sets give the along and across offsets.
            float jagA = Mth.lerp((u * 24f) % 1f, OrbMath.hash01(id + gen * 31 + (int) (u * 24) * 13),
                    OrbMath.hash01(id + gen * 31 + ((int) (u * 24) + 1) * 13)) * 2f - 1f;
            float jagB = Mth.lerp((u * 24f) % 1f, OrbMath.hash01(id + gen * 31 + (int) (u * 24) * 19 + 5),
                    OrbMath.hash01(id + gen * 31 + ((int) (u * 24) + 1) * 19 + 5)) * 2f - 1f;
            // Jag amplitude peaks at 0.35 waist mid-path and is zero at both ends.
            float amplitude = waist * 0.35f * Mth.sin(Mth.PI * u);
            Vector3f bent = new Vector3f(from).lerp(to, u)
                    .add(new Vector3f(along).mul(jagA * amplitude + Mth.sin(u * 5f + time * 0.2f + i) * waist * 0.1f * u))
                    .add(new Vector3f(across).mul(jagB * amplitude));
            streamer[s] = bent;
        }
        return streamer;
    }

    // helper: the pillar's silhouette at normalized height u (wobbly lean)
    private static Vector3f columnPoint(float u, float growth, float waist, float time) {
        // Height is u·growth. The x and z lean by at most 0.16 waist and drift with time.
        return new Vector3f(Mth.sin(u * 6f + time * 0.08f) * waist * 0.16f, u * growth,
                Mth.cos(u * 7f - time * 0.07f) * waist * 0.16f);
    }

    // flame streaks thrown outward from the blast on ballistic arcs,
    // staggered in launch time (count scales with amplification)
    private static void scatteredFlames(RedVisuals.Target t, Vector3f cam, float time, FugaStats stats, int seed) {
        // Flight distances scale with the ratio to the non-amplified default radius.
        float scale = (float) (stats.radius() / FugaStats.of(false).radius());
        // Scattered flames exist only between progress 0 and 54.
        if (time < 0f || time > 54f) return;
        t.draw(GojoShaders.fireColumn(), (pose, b) -> {
            int flights = ClientConfig.effectCount(stats.amplified() ? 28 : 20);
            for (int i = 0; i < flights; i++) {
                float r = OrbMath.hash01(seed * 37 + i * 73);
                // Four launch waves by i % 4, at 0, 2.5, 5 and 7.5 units. Each flight lasts 24 to
                // 36 units and fades out from 45% of its life.
                float launch = (i % 4) * 2.5f;
                float age = time - launch, life = 24f + r * 12f;
                if (age < 0f || age >= life) continue;
                float fade = OrbMath.smoothstep(0f, 2f, age)
                        * (1f - OrbMath.smoothstep(life * 0.45f, life, age));
                float angle = i * 2.399963f + seed * 0.13f;
                float out = (0.32f + 0.32f * r) * scale;
                Vector3f[] trail = new Vector3f[14];
                for (int s = 0; s < trail.length; s++) {
                    float u = s / (trail.length - 1f);
                    // Each trail point is the same projectile at an earlier moment, 3 to 7 units
                    // back at the tail and clamped at launch. The trail shows the arc it has just
                    // flown.
                    float age2 = Math.max(0f, age - u * (3f + 4f * r));
                    float reach = 0.6f * scale + out * age2;
                    // A ballistic height: a linear climb minus 0.009·age², starting at 1.2. With
                    // scale 1 and r 0 it peaks near age 16.7 at 3.7.
                    float rise = (0.30f + 0.14f * r) * scale * age2 - 0.009f * age2 * age2 + 1.2f;
                    trail[s] = new Vector3f(Mth.cos(angle) * reach, rise, Mth.sin(angle) * reach)
                            .add(0, Mth.sin(u * 7f - time * 0.22f + i) * 0.14f * u, 0);
                }
                flame(b, pose, trail, cam, (0.24f + 0.2f * r) * scale, fade * 0.85f);
            }
        });
    }

    /**
     * Turns a path into a HOT ribbon that is widest at the start and tapers to nothing at the end.
     */
    private static void flame(VertexConsumer b, PoseStack.Pose pose, Vector3f[] pts, Vector3f cam, float width, float a) {
        float[] w = new float[pts.length];
        int[] c = new int[pts.length];
        for (int s = 0; s < pts.length; s++) {
            float p = s / (pts.length - 1f);
            // Width falls as (1−p)^0.7: full at p=0, about 0.62 at p=0.5, zero at the last point.
            float taper = (float) Math.pow(1f - p, 0.7);
            w[s] = width * taper;
            // Alpha fades in over the first 10% and out over the last 25%, which hides both the
            // blunt root and the thin tip.
            float fade = OrbMath.smoothstep(0f, 0.1f, p) * (1f - OrbMath.smoothstep(0.75f, 1f, p));
            c[s] = OrbMath.argb(HOT, a * fade);
        }
        OrbGeometry.ribbon(b, pose, pts, w, c, pts.length, cam, 1f, 0f, true);
    }

    // reversed taper of flame(): thin at the start, widest toward the end
    private static void inflow(VertexConsumer b, PoseStack.Pose pose, Vector3f[] pts, Vector3f cam, float width, float a) {
        // Mirror of flame for paths that should thicken as they arrive.
        float[] w = new float[pts.length];
        int[] c = new int[pts.length];
        for (int s = 0; s < pts.length; s++) {
            float p = s / (pts.length - 1f);
            // Width rises as p^0.7 from 0 at the first point to full at the last.
            w[s] = width * (float) Math.pow(p, 0.7);
            float fade = OrbMath.smoothstep(0f, 0.35f, p) * (1f - OrbMath.smoothstep(0.9f, 1f, p));
            c[s] = OrbMath.argb(HOT, a * fade);
        }
        OrbGeometry.ribbon(b, pose, pts, w, c, pts.length, cam, 1f, 0f, true);
    }

    /**
     * Two camera-facing discs at the same point: a 2.2× ORANGE halo at 38% alpha behind a
     * full-alpha HOT core.
     */
    private static void glare(RedVisuals.Target t, Vector3f at, Vector3f cam, float size, float a) {
        Vector3f toCam = new Vector3f(cam).sub(at);
        if (toCam.lengthSquared() < 1e-3f) toCam.set(0, 0, 1);
        Vector3f[] b = OrbGeometry.basis(toCam.normalize());
        t.draw(GojoShaders.glow(), (pose, buf) -> {
            OrbGeometry.billboard(buf, pose, at, b[0], b[1], size * 2.2f, OrbMath.argb(ORANGE, a * 0.38f));
            OrbGeometry.billboard(buf, pose, at, b[0], b[1], size, OrbMath.argb(HOT, a));
        });
    }

    /**
     * Sparks drift outward from at on hashed cycles. Each fades in and out with sin(uπ), so it is
     * invisible at the start and end of its cycle.
     */
    private static void sparks(RedVisuals.Target t, Vector3f at, Vector3f cam, float age,
                               float radius, int count, float a, float base) {
        t.draw(GojoShaders.glow(), (pose, b) -> {
            Vector3f toCam = new Vector3f(cam).sub(at);
            if (toCam.lengthSquared() < 1e-3f) toCam.set(0, 0, 1);
            Vector3f[] basis = OrbGeometry.basis(toCam.normalize());
            for (int i = 0; i < count; i++) {
                if (!ClientConfig.decorative(i)) continue;
                // Cycle position advances with age, staggered by a hash of i and wrapped at 1.
                float u = (age * 0.028f + OrbMath.hash01(i * 37)) % 1f;
                float angle = i * 2.39996f, out = radius * u;
                // Vertical spread is ±0.75 radius by hash, plus a 0.15 radius rise, both growing
                // with u.
                float height = (OrbMath.hash01(i * 73) * 2f - 1f) * radius * 0.75f;
                Vector3f p = new Vector3f(at).add(Mth.cos(angle) * out,
                        height * u + u * radius * 0.15f, Mth.sin(angle) * out);
                OrbGeometry.billboard(b, pose, p, basis[0], basis[1], base * (0.4f + OrbMath.hash01(i * 19)),
                        OrbMath.argb(i % 3 == 0 ? HOT : GOLD, a * Mth.sin(u * Mth.PI)));
            }
        });
    }

    private static void core(VertexConsumer b, PoseStack.Pose pose, Vector3f[] pts, Vector3f cam, float w, float a) {
        line(b, pose, pts, cam, w * 1.1f, GOLD, a * 0.8f);
        line(b, pose, pts, cam, w * 0.4f, HOT, a);
    }

    /**
     * Four stacked lines from wide, faint RED to narrow, full HOT. Together they give a layered
     * fire stroke, with RED at 2.5× width and 18% alpha.
     */
    private static void fire(VertexConsumer b, PoseStack.Pose pose, Vector3f[] pts, Vector3f cam, float w, float a) {
        line(b, pose, pts, cam, w * 2.5f, RED, a * 0.18f);
        line(b, pose, pts, cam, w * 1.3f, ORANGE, a * 0.65f);
        line(b, pose, pts, cam, w * 0.65f, GOLD, a * 0.92f);
        line(b, pose, pts, cam, w * 0.26f, HOT, a);
    }

    /**
     * One streak whose width and alpha both follow taper.
     */
    private static void line(VertexConsumer b, PoseStack.Pose pose, Vector3f[] pts, Vector3f cam, float w, int rgb, float a) {
        float[] widths = new float[pts.length];
        int[] colors = new int[pts.length];
        for (int s = 0; s < pts.length; s++) {
            float p = s / (pts.length - 1f);
            // taper is 0.3 at both ends and 1 mid-path.
            float taper = 0.3f + 0.7f * Mth.sin(p * Mth.PI);
            widths[s] = w * taper;
            colors[s] = OrbMath.argb(rgb, a * taper);
        }
        OrbGeometry.streak(b, pose, pts, widths, colors, pts.length, cam);
    }

    /**
     * Never instantiated. All entry points are static.
     */
    private FugaVisuals() {}
}
