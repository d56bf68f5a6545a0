/*
 * Builds a layered violet orb and its related effects out of rings, spheres, billboards, ribbons
 * and streaks, handing each layer to RedVisuals.Target.draw with a render type. drawPurple is the
 * main entry: it turns a State into a radius, then draws, in order, the distortion lens, outer
 * rings, vortex cards, halo and body spheres, a galaxy card or corona, the core, the optional
 * technique volume, orbit ribbons, flares, optional debris, and a final line pass of stars,
 * discharges, filaments, cracks and a motion tail. Other public methods draw the cast aura, the
 * held Blue orb, the merge of two orbs, the flight trail, a clear trail, afterglow and shockwaves.
 * No state is kept between calls; all variation comes from age, seed and integer hashes of them.
 * Crackling effects fold a truncated age frame into the hash so they re-roll in steps.
 */
package com.valmetra.client.render;

import com.valmetra.ability.PurpleStats;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds static drawing routines; the private constructor below blocks instances. Every routine
 * passes geometry to RedVisuals.Target.draw as a (pose, vertex consumer) lambda paired with a
 * render type, so any value used inside a lambda is computed first as an effectively final local.
 */
public final class PurpleVisuals {
    /**
     * Per-call inputs for drawPurple. size multiplies RADIUS to give the hit radius, and alpha
     * scales every layer. flash enlarges the core, flares and star. energy brightens rings and
     * sets bolt counts, and seed fixes every hashed layout. A null motion turns off the wake
     * sphere, the comet tail and the in-flight bonus to lightning. amplified switches to the
     * stronger colours and counts, and techniqueLightning adds the mote volume and surface
     * discharges.
     */
    public record State(float age, float size, float alpha, float flash, float energy, int seed, Vector3fc motion,
            boolean amplified, boolean techniqueLightning) {
        /**
         * Plain-orb form: amplified and techniqueLightning both default to false.
         */
        public State(float age, float size, float alpha, float flash, float energy, int seed, Vector3fc motion) {
            this(age, size, alpha, flash, energy, seed, motion, false, false);
        }

        /**
         * This form sets techniqueLightning to true whatever amplified is, so every caller that
         * passes the eighth argument gets the technique volume and discharges.
         */
        public State(float age, float size, float alpha, float flash, float energy, int seed, Vector3fc motion,
                boolean amplified) {
            this(age, size, alpha, flash, energy, seed, motion, amplified, true);
        }

        /** The same state with its size scaled by a variant's growth factor (PurpleView.growth). */
        public State withGrowth(float growth) {
            // Only size is scaled; every other component, including the motion reference, is
            // passed through unchanged.
            return new State(age, size * growth, alpha, flash, energy, seed, motion, amplified, techniqueLightning);
        }
    }

    /**
     * Hit radius at size 1; drawPurple multiplies it by State.size. drawTrail and drawClearTrail
     * use the same 1.26 as a literal, so changing this constant alone leaves the trails at their
     * current scale.
     */
    public static final float RADIUS = 1.26f;

    /**
     * Render types are built once at class initialisation and shared by every call.
     */
    private static final RenderType BACK = RenderTypes.eyes(BlueSphereLayer.LINE_BACK);
    private static final RenderType VORTEX = GojoShaders.vortex();
    private static final RenderType CORE = RenderTypes.eyes(BlueSphereLayer.CORE);
    private static final RenderType FLARE = GojoShaders.glow();
    private static final RenderType LINE = GojoShaders.filament();

    private PurpleVisuals() {
    }

    /**
     * L and U are the view-plane axes for every billboard, card and flat ring, and cam is the
     * camera position handed to spheres and streaks. Nothing is drawn when the radius or alpha is
     * too small to see: size 0.001 gives hitbox 0.00126, under the 0.002 cutoff.
     */
    public static void drawPurple(RedVisuals.Target target, Vector3f center, Vector3fc L, Vector3fc U, Vector3f cam, State state) {
        float hitbox = RADIUS * state.size();
        float alpha = state.alpha();
        if (hitbox <= 0.002f || alpha <= 0.003f) {
            return;
        }

        float age = state.age();
        int seed = state.seed();
        // Amplified orbs get energy ×1.25, so 1.0 becomes 1.25. Only this local changes; code
        // below that reads state.energy() directly still sees the unscaled value.
        float energy = state.energy() * (state.amplified() ? 1.25f : 1.0f);
        float flash = state.flash();
        // breath stays within 1 ± 0.06, since the two sine terms add at most 0.04 + 0.02. The seed
        // phase keeps orbs with equal age from breathing in step.
        float breath = 1.0f + 0.04f * Mth.sin(age * 0.6f) + 0.02f * Mth.sin(age * 2.3f + seed);
        // swell ranges over 0.75 ± 0.25, i.e. 0.5 to 1.0; it only modulates the two larger flare
        // billboards.
        float swell = 0.75f + 0.15f * Mth.sin(age * 0.37f) + 0.1f * Mth.sin(age * 1.21f + seed);
        // r is the breathing draw radius that every layer below is sized from, while hitbox is
        // kept for the level test.
        float r = hitbox * breath;
        // Larger or amplified orbs double the integer counts passed to the sphere calls. Example:
        // size 3 gives hitbox 3.78 and level 1, while size 3.2 gives 4.032 and level 2.
        int level = hitbox > 4.0f || state.amplified() ? 2 : 1;

        // space distortion lens around the orb
        if (GojoShaders.distortion()) {
            // Lens strength is capped at 1. With alpha 1, energy 1 and flash 0 it is exactly 1.0;
            // with alpha 0.5 and the same energy it is 0.5, and a flash of 1 adds 0.6 before the
            // cap.
            float lensK = Math.min(1.0f, alpha * (0.75f + 0.25f * energy + 0.6f * flash));
            // The card spans 2.9r (3.15r amplified), plus 0.8r per unit of flash. The negative
            // first warp argument and the larger second one on amplified orbs are the only
            // differences between the variants.
            target.draw(GojoShaders.lens(), (pose, vc) -> OrbGeometry.card(vc, pose, center, L, U,
                    ((state.amplified() ? 3.15f : 2.9f) + 0.8f * flash) * r,
                    GojoShaders.warp(state.amplified() ? -0.55f : -0.42f, state.amplified() ? 0.86f : 0.7f, 0.98f, lensK)));
        }

        // outer field: concentric violet rings spreading outward
        target.draw(BACK, (pose, vc) -> {
            // Four rings share one cycle, offset by a quarter each, so a new ring appears as
            // another fades.
            for (int i = 0; i < 4; i++) {
                // age / 18 sets the cycle speed; as t runs from 0 to 1 a ring grows from 1.15r to
                // 3.75r.
                float t = OrbMath.frac(age / 18f + i / 4f);
                float rr = r * (1.15f + 2.6f * t);
                // sin(t·π) is 0 at both ends of the cycle and peaks at t = 0.5, so rings appear
                // and vanish without popping. Energy 1 gives the factor 1.2.
                float a = 0.15f * alpha * Mth.sin(t * Mth.PI) * (0.7f + 0.5f * energy);
                // The second size argument thins from 0.09r to 0.036r as t goes to 1, while the
                // argument after the colour grows from 0.03r to 0.09r. Each ring gets its own
                // phase offset of i·1.7.
                OrbGeometry.ring(vc, pose, center, L, U, rr, 0.09f * r * (1f - 0.6f * t), 72,
                        OrbMath.argb(0xC8A0FF, a), 0.06f * r * (0.5f + t), 6, age * 0.3f + i * 1.7f);
            }
            // two fixed rings rotating in opposite directions around the body
            OrbGeometry.ring(vc, pose, center, L, U, 1.3f * r, 0.22f * r, 72, OrbMath.argb(0x8A5CFF, 0.14f * alpha), 0.04f * r, 7, age * 0.4f);
            // Its phase term is -age·0.33, so it turns against the ring above, which uses
            // +age·0.4.
            OrbGeometry.ring(vc, pose, center, L, U, 1.62f * r, 0.12f * r, 72, OrbMath.argb(0xD8C0FF, 0.09f * alpha), 0.05f * r, 5, -age * 0.33f);
        });

        // three rotating vortex cards that grow outward and fade
        target.draw(VORTEX, (pose, vc) -> {
            // Three cards on a 22-unit cycle, offset by a third so one is always mid-life.
            for (int i = 0; i < 3; i++) {
                float p = OrbMath.frac(age / 22f + i / 3f);
                // half grows from r at p = 0 to 2.9r at p = 1.
                float half = r * (1.0f + 1.9f * (float) Math.pow(p, 0.9f));
                // Alpha follows sin(p·π)^1.1, vanishing at both ends of the cycle, and is at most
                // 0.34·alpha·(0.8 + 0.4·energy).
                float k = 0.34f * alpha * (float) Math.pow(Mth.sin(p * Mth.PI), 1.1f) * (0.8f + 0.4f * energy);
                // Each card gets its own turning angle from age, its phase, its index and the
                // seed, so the three never line up.
                float ang = age * 0.07f + p * 2.6f + i * 2.1f + seed;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                // L2 and U2 are L and U rotated by ang inside the view plane, which spins the
                // billboard without tilting it toward or away from the camera.
                Vector3f L2 = new Vector3f(L).mul(ca).add(new Vector3f(U).mul(sa));
                Vector3f U2 = new Vector3f(U).mul(ca).sub(new Vector3f(L).mul(sa));
                OrbGeometry.billboard(vc, pose, center, L2, U2, half, OrbMath.argb(0xA070FF, k));
            }
        });

        // lens shells: soft halos just outside the body
        target.draw(GojoShaders.sphere(BlueSphereLayer.LENS), (pose, vc) -> {
            // The two integer arguments scale with level, e.g. 26 and 44 become 52 and 88 on a
            // level-2 orb. These two shells take signed age factors (+0.05, −0.04) and signed last
            // arguments, so they turn in opposite senses.
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.45f * r, 26 * level, 44 * level, cam,
                    0xD6B8FF, 0.32f * alpha, f -> {
                        // The weight rises across 0.45–0.85 of edge(f) and falls back to zero
                        // across 0.88–1, giving a thin band; the larger shell below uses a later,
                        // narrower band.
                        float v = OrbMath.edge(f);
                        return OrbMath.smoothstep(0.45f, 0.85f, v) * (1f - OrbMath.smoothstep(0.88f, 1f, v));
                    }, age * 0.05f, 0.35f);
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.85f * r, 24 * level, 40 * level, cam,
                    0x9A70FF, 0.15f * alpha, f -> {
                        float v = OrbMath.edge(f);
                        return OrbMath.smoothstep(0.55f, 0.9f, v) * (1f - OrbMath.smoothstep(0.92f, 1f, v));
                    }, -age * 0.04f, -0.45f);
        });
        // Copy of state.amplified() used by the lambdas below to pick colours, alphas and extra
        // layers.
        boolean anime = state.amplified();
        target.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (pose, vc) -> {
            // edge halo hugging the sphere
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.22f * r, 22 * level, 40 * level, cam,
                    anime ? 0x6A12F0 : 0x5A22E8, (anime ? 0.72f : 0.5f) * alpha, f -> {
                        // The band rises over 0.1–0.65 and falls over 0.7–1 of edge(f). It is
                        // wider than the lens bands, so it reads as a halo hugging the surface.
                        float v = OrbMath.edge(f);
                        return OrbMath.smoothstep(0.1f, 0.65f, v) * (1f - OrbMath.smoothstep(0.7f, 1f, v));
                    }, 0, 0);
            // soft outer wake while the orb is in motion
            if (state.motion() != null) {
                // Drawn only while State.motion is non-null, at 1.6r with a weight that fades out
                // as edge(f) goes from 0.25 to 1.
                OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.6f * r, 16 * level, 28 * level, cam,
                        anime ? 0x7018F0 : 0x6228E8, (anime ? 0.34f : 0.3f) * alpha, f -> {
                            float v = OrbMath.edge(f);
                            return 1f - OrbMath.smoothstep(0.25f, 1f, v);
                        }, age * 0.04f, 0.7f);
            }
            // The extra rim shell exists only on amplified orbs and sits just outside the body at
            // 1.07r.
            if (anime) {
                // bright rim ring on the amplified orb
                OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.07f * r, 22 * level, 40 * level, cam,
                        0x4C3AFF, 0.90f * alpha, f -> {
                            float v = OrbMath.edge(f);
                            return OrbMath.smoothstep(0.7f, 0.93f, v) * (1f - OrbMath.smoothstep(0.96f, 1f, v));
                        }, 0, 0);
            }
            // Body stack from outside in: a 0.94r fill whose weight runs from 1.0 down to 0.6 as
            // edge(f) goes from 0 to 1, then the 1.0r shell weighted by (f²)^1.1, then the bright
            // 0.62r inner glow.
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 0.94f * r, 22 * level, 40 * level, cam,
                    state.amplified() ? 0x760AFF : 0x6A2CF0, (state.amplified() ? 0.85f : 0.72f) * alpha,
                    f -> 0.6f + 0.4f * (1f - OrbMath.edge(f)), 0, 0);
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 1.0f * r, 22 * level, 40 * level, cam,
                    state.amplified() ? 0xB12CFF : 0x9A52FF, 0.95f * alpha, f -> (float) Math.pow(f * f, 1.1f), 0, 0);
            // The inner glow is weighted by (1 − edge(f))^0.7, strongest where edge(f) is
            // smallest.
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 0.62f * r, 20 * level, 36 * level, cam,
                    0xF2C2FF, 0.9f * alpha, f -> (float) Math.pow(1f - OrbMath.edge(f), 0.7f), 0, 0);
        });

        // swirling shader shells rotating against each other inside the body
        target.draw(GojoShaders.sphere(BlueSphereLayer.SWIRL), (pose, vc) -> {
            // Three nested swirl shells at 0.82r, 0.7r and 0.95r. The middle one turns backwards
            // (−age·0.19, −0.9), so the layers visibly slide past each other.
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 0.82f * r, 22 * level, 40 * level, cam,
                    state.amplified() ? 0xC451FF : 0xB27CFF, 0.95f * alpha, f -> (float) Math.pow(1f - OrbMath.edge(f), 0.55f), age * 0.14f, 0.6f + 0.2f * Mth.sin(age * 0.03f));
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 0.7f * r, 20 * level, 36 * level, cam,
                    0xFF9AEA, 0.7f * alpha, f -> (float) Math.pow(1f - OrbMath.edge(f), 0.8f), -age * 0.19f, -0.9f);
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, 0.95f * r, 22 * level, 40 * level, cam,
                    state.amplified() ? 0x941CFF : 0x7A3CFF, (state.amplified() ? 0.76f : 0.6f) * alpha,
                    f -> 0.35f + 0.65f * (float) Math.pow(1f - OrbMath.edge(f), 0.4f), age * 0.08f, 1.4f);
        });

        // galaxy shader card when plasma is enabled, an energy corona otherwise
        boolean galaxy = ClientConfig.plasma();
        // galaxy is read once and captured below, so the core size, flare strength, star count and
        // filament count in this call all follow the same setting.
        if (galaxy) {
            // The galaxy card replaces the corona entirely; on the non-amplified variant its alpha
            // is trimmed to 0.98.
            target.draw(GojoShaders.galaxy(), (pose, vc) -> BlueOrbVisuals.stormCard(vc, pose, center, L, U,
                    (anime ? 1.04f : 0.98f) * r, OrbMath.argb(anime ? 0xA318FF : 0xA02FFF, anime ? alpha : 0.98f * alpha), seed));
        } else if (anime) {
            // Amplified orbs without the galaxy card get two corona layers: the violet outer one
            // at 1.04r and a pink inner one at 0.66r.
            EnergyCorona.draw(target, center, L, U, 1.04f * r, 0xA318FF, alpha);
            EnergyCorona.draw(target, center, L, U, 0.66f * r, 0xFF86F2, 0.9f * alpha);
        } else {
            EnergyCorona.draw(target, center, L, U, 0.98f * r, 0xA02FFF, 0.98f * alpha);
        }

        // small hot core, pulsing and surging on flash; smaller on the galaxy path
        target.draw(CORE, (pose, vc) -> {
            // pulse stays within 1 ± 0.16; the offset phase on the second term keeps the peaks
            // from coinciding.
            float pulse = 1.0f + 0.1f * Mth.sin(age * 1.9f) + 0.06f * Mth.sin(age * 3.7f + 1.0f);
            // The galaxy card supplies its own bright centre, so the core shrinks there: 0.15r
            // (0.17r amplified) instead of 0.42r (0.52r). A flash of 1 adds another 0.10r on top
            // of the pulsed radius.
            float coreR = galaxy ? (anime ? 0.17f : 0.15f) : (anime ? 0.52f : 0.42f);
            OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, (coreR * pulse + 0.10f * flash) * r, 16 * level, 28 * level, cam, 0xFFF4FF, alpha, f -> 1f - OrbMath.smoothstep(0.65f, 1f, OrbMath.edge(f)), 0, 0);
        });

        // technique casts get a volume of motes and arc bands around the sphere
        if (state.techniqueLightning()) {
            // Energy is capped at 1 here, so the ×1.25 amplified boost does not push the volume
            // brighter than a full-energy orb.
            drawVolume(target, center, cam, age, seed, r, alpha, Math.min(1.0f, energy), anime);
        }

        // orbit ribbons circling the core
        drawOrbits(target, center, cam, age, seed, r, alpha, energy);

        // Four flare billboards from widest to smallest. g dims the two outer ones to 0.42 when
        // the galaxy card is showing.
        target.draw(FLARE, (pose, vc) -> {
            float g = galaxy ? 0.42f : 1f;
            // Outer glow spans 4.3r (4.9r amplified), widening 30% at full flash; its alpha is
            // clamped at 1 because flash and swell can push the product higher.
            OrbGeometry.billboard(vc, pose, center, L, U, (anime ? 4.9f : 4.3f) * r * (1f + 0.3f * flash), OrbMath.argb(anime ? 0x8424FF : 0x7A40FF, Math.min(1.0f, (anime ? 0.42f : 0.3f) * g * alpha * swell * (1f + 0.55f * flash))));
            OrbGeometry.billboard(vc, pose, center, L, U, 2.6f * r, OrbMath.argb(anime ? 0xB224FF : 0x9B35FF, (anime ? 0.6f : 0.4f) * g * alpha * swell));
            // On the galaxy path this inner glow is dimmed further, to 0.35.
            OrbGeometry.billboard(vc, pose, center, L, U, (anime ? 1.5f : 1.35f) * r, OrbMath.argb(anime ? 0xFF9CF0 : 0xDA93FF, Math.min(1f, (anime ? 0.46f : 0.36f) * (galaxy ? 0.35f : 1f) * alpha * (1f + 0.6f * flash))));
            // White centre: 0.36r with the galaxy card, otherwise 0.72r or 0.95r, growing up to
            // 50% with flash. The flash term is added to alpha rather than multiplied, so a flash
            // shows even at low alpha.
            OrbGeometry.billboard(vc, pose, center, L, U, (galaxy ? 0.36f : (anime ? 0.95f : 0.72f)) * r * (1f + 0.5f * flash), OrbMath.argb(0xFFFFFF, Math.min(1f, (anime ? 1.0f : 0.92f) * (galaxy ? 0.65f : 1f) * alpha + 0.4f * flash)));
        });

        // tumbling debris around the amplified orb
        if (anime) {
            // Debris is drawn only for amplified orbs and takes the boosted energy.
            drawDebris(target, center, cam, age, seed, r, alpha, energy);
        }

        target.draw(LINE, (pose, vc) -> {
            // flickering star flare over the core
            float flickerStar = 0.65f
                    + 0.35f * (Mth.sin(age * 0.53f + seed) * Mth.sin(age * 0.19f));
            // Star size is r·(1.3 + 0.4·flicker + 3.2·flash), so a full flash more than triples
            // it. The rotation creeps with age·0.004, and the alpha is 0.3·flicker outside of
            // flashes.
            EnergyBolts.star(vc, pose, center, L, U,
                    r * (1.3f + 0.4f * flickerStar + 3.2f * flash),
                    0.35f + age * 0.004f, anime ? 0xE070FF : 0xC890FF,
                    Math.min(1f, alpha * (0.3f * flickerStar + 0.9f * flash)));
            // cross streaks through the center
            float flickerFlare = 0.8f + 0.2f * Mth.sin(age * 0.9f) * Mth.sin(age * 0.37f);
            // Long horizontal streak at 3.2r half-length.
            OrbGeometry.flareLine(vc, pose, center, L, U, 3.2f * r, 0.06f * r,
                    OrbMath.argb(0xE0C8FF, 0.6f * alpha * flickerFlare));
            // L and U are swapped, so this streak runs perpendicular to the one above and is
            // shorter and fainter.
            OrbGeometry.flareLine(vc, pose, center, U, L, 1.4f * r, 0.035f * r,
                    OrbMath.argb(0xE0C8FF, 0.4f * alpha * flickerFlare));
            // small four-point star sparks inside the sphere; fewer on the galaxy path
            int stars = galaxy ? (anime ? 22 : 14) : (anime ? 48 : 32);
            // Sparks are placed by hashing seed and index, so their layout is fixed for a given
            // seed and only their twinkle animates.
            for (int i = 0; i < stars; i++) {
                // ClientConfig.decorative is asked per index; a false answer skips that spark.
                if (!ClientConfig.decorative(i)) continue;
                // Integer overflow in seed·977 only wraps the hash input, which stays
                // deterministic.
                int h = seed * 977 + i * 131;
                // Sparks whose extra hash is above 0.75 are dropped, thinning the set unevenly.
                if (OrbMath.hash01(h + 5) > 0.75f) {
                    continue;
                }
                Vector3f dir = new Vector3f(OrbMath.hash01(h) * 2.0f - 1.0f,
                        OrbMath.hash01(h + 1) * 2.0f - 1.0f,
                        OrbMath.hash01(h + 2) * 2.0f - 1.0f);
                // A near-zero direction is skipped before normalize, which would otherwise divide
                // by its length.
                if (dir.lengthSquared() < 0.0001f) {
                    continue;
                }
                dir.normalize();
                // dir.mul scales dir in place; the spark lands between 0.25r and r from the
                // centre.
                Vector3f p = new Vector3f(center).add(dir.mul(r * (0.25f + 0.75f * OrbMath.hash01(h + 3))));
                float sz = r * (0.05f + 0.07f * OrbMath.hash01(h + 4));
                // Twinkle runs from 0.25 to 1.0. Cubing (0.5 + 0.5·sin) keeps the spark dim most
                // of the time, with short bright peaks.
                float tw = 0.25f + 0.75f * (float) Math.pow(0.5f + 0.5f * Mth.sin(age * 0.45f + h), 3);
                // Every third spark is tinted slightly pink instead of pure white.
                int starCol = OrbMath.argb(i % 3 == 0 ? 0xFFE8FF : 0xFFFFFF, 0.9f * alpha * tw);
                OrbGeometry.flareLine(vc, pose, p, L, U, sz, 0.008f * r, starCol);
                OrbGeometry.flareLine(vc, pose, p, U, L, sz, 0.008f * r, starCol);
            }
            // In the non-technique branches that use this count, it is 6 + (int)(5·energy); an
            // amplified orb at energy 1.25 gives 6 + 6 = 12, and drawBolts trims it again.
            int branches = state.techniqueLightning()
                    ? Math.round((10 + 5 * Math.round(2.0f * Math.min(1.0f, state.energy())))
                            * (state.amplified() ? 1.4f : 1.0f))
                    : 6 + (int) (5 * energy);

            // technique casts throw lightning from the surface, more and longer when
            // amplified or in flight; otherwise crawling bolts or plain arcs
            if (state.techniqueLightning()) {
                // e is the raw state energy capped at 1, without the amplified boost.
                float e = Math.min(1f, state.energy());
                // Example: amplified, e = 1 and moving gives round(7 + 5) + 5 = 17 arcs. Not
                // amplified, e = 0 and still gives 5.
                int arcs = Math.round((anime ? 7 : 5) + (anime ? 5 : 3) * e) + (state.motion() != null ? (anime ? 5 : 4) : 0);
                // Energy above 1 adds 80% per extra unit, so raw energy 1.5 turns 17 into round(17
                // · 1.4) = 24. Reach is 1.7 + 0.8 + 0.4 = 2.9 for that amplified moving orb at e =
                // 1.
                drawLightning(vc, pose, center, cam, age, seed, r, alpha,
                        Math.round(arcs * (1f + Math.max(0f, state.energy() - 1f) * 0.8f)),
                        (anime ? 1.7f : 1.5f) + 0.8f * e + (state.motion() != null ? 0.4f : 0f), anime);
                if (anime) {
                    drawSpiralArms(vc, pose, center, L, U, cam, age, seed, r, alpha, e);
                }
            } else if (anime) {
                // Amplified non-technique orbs get crawling forked bolts plus spiral arms, with
                // reach from 1.6 up to 2.8 as energy reaches 1.
                drawBolts(vc, pose, center, cam, age, seed, r, alpha, branches, 1.6f + 1.2f * Math.min(1f, energy));
                drawSpiralArms(vc, pose, center, L, U, cam, age, seed, r, alpha, Math.min(1f, energy));
            } else {
                // Plain orbs get straight jagged arcs fading from white to violet; reach is 1.2 +
                // 1.4·energy with no cap, so energy 1 reaches 2.6.
                drawArcs(vc, pose, center, cam, age, seed, r, alpha,
                        branches, 1.2f + 1.4f * energy, 0xFFFFFF, 0x8A4CFF);
            }
            // surface filaments
            OrbDetails.filaments(vc, pose, center, cam, 0.15f * r, 0.95f * r,
                    (galaxy ? 0.35f : 0.7f) * alpha, age, seed, galaxy ? 3 : 8, 0xFFFFFF, 0xB070FF);
            // thin seam ring at the body edge
            OrbGeometry.ring(vc, pose, center, L, U, 1.01f * r, 0.035f * r, 72, OrbMath.argb(0xEAD8FF, 0.45f * alpha), 0.01f * r, 6, age * 0.2f);
            // dark cracks around the rim, keyed to a 3-tick frame so the jagged tracks
            // snap to a new set instead of sliding around
            int crackFrame = (int) (age / 3f);
            // Seven crack candidates per frame; those that pass the hash check below are drawn as
            // short dark lines.
            for (int i = 0; i < 7; i++) {
                // crackFrame advances every 3 age units, and its large multiplier moves h far
                // enough that each frame gets an unrelated set of cracks.
                int h = seed * 389 + i * 7121 + crackFrame * 104729;
                if (OrbMath.hash01(h + 9) > 0.6f) {
                    continue; // only some fire per frame -> crackling, not a hum
                }
                // Cracks sit on a ring in the view plane between 1.05r and 1.4r, just outside the
                // body.
                float ang = OrbMath.hash01(h) * Mth.TWO_PI;
                float rad = r * (1.05f + 0.35f * OrbMath.hash01(h + 1));
                Vector3f p = new Vector3f(center).add(new Vector3f(L).mul(Mth.cos(ang) * rad)).add(new Vector3f(U).mul(Mth.sin(ang) * rad));
                // tilt the crack off the surface-tangent axis so it reads as a crack
                // in varied directions rather than a uniform ring
                float tilt = ang + (Mth.PI / 2) + (OrbMath.hash01(h + 2) - 0.5f) * 1.2f;
                // up and right are L and U rotated by tilt; right is up turned a further quarter
                // turn, so the pair stays perpendicular.
                Vector3f up = new Vector3f(L).mul(Mth.cos(tilt)).add(new Vector3f(U).mul(Mth.sin(tilt)));
                Vector3f right = new Vector3f(L).mul(-Mth.sin(tilt)).add(new Vector3f(U).mul(Mth.cos(tilt)));
                float len = r * (0.12f + 0.2f * OrbMath.hash01(h + 3));
                // Alpha scales with energy, so an orb with zero energy shows no cracks. The
                // near-black colour makes them read as gaps, not glow.
                OrbGeometry.flareLine(vc, pose, p, up, right, len, r * 0.012f, OrbMath.argb(0x12001C, 0.55f * alpha * energy));
            }

            // Tail streaks are drawn only while State.motion is non-null.
            if (state.motion() != null) {
                // comet tail streaks opposite the direction of travel
                Vector3f back = new Vector3f(state.motion()).negate();
                // back is the negated motion without normalisation, so tail length scales with the
                // speed vector. With |motion| = 1, each streak starts 0.6r behind the centre and
                // ends 2.2r to 4.6r behind.
                for (int i = 0; i < 10; i++) {
                    int h = seed * 13 + i * 131;
                    // Each streak is offset sideways by up to ±0.8r in the view plane, fixed by
                    // seed and index.
                    Vector3f side = new Vector3f(L).mul((OrbMath.hash01(h) - 0.5f) * 1.6f * r)
                            .add(new Vector3f(U).mul((OrbMath.hash01(h + 1) - 0.5f) * 1.6f * r));
                    Vector3f p0 = new Vector3f(center).add(side).add(new Vector3f(back).mul(0.6f * r));
                    Vector3f p1 = new Vector3f(center).add(side).add(new Vector3f(back).mul((2.2f + 2.4f * OrbMath.hash01(h + 2)) * r));
                    // Two-point streak: width thins from 0.05r to 0.004r and alpha falls to 0 at
                    // the far end, so the tail fades out.
                    OrbGeometry.streak(vc, pose, new Vector3f[]{p0, p1},
                            new float[]{0.05f * r, 0.004f * r},
                            new int[]{OrbMath.argb(0xE6CCFF, 0.55f * alpha), OrbMath.argb(0x7A40FF, 0f)}, 2, cam);
                }
            }
        });
    }

    // three tilted orbit ribbons with a bright head, one per ORBIT_COLORS entry
    private static void drawOrbits(RedVisuals.Target target, Vector3f center, Vector3f cam, float age, int seed,
                                   float r, float alpha, float energy) {
        // Nothing is drawn when alpha·energy is 0.01 or less, since every ribbon colour scales by
        // that product.
        if (alpha * energy <= 0.01f) {
            return;
        }
        target.draw(GojoShaders.ribbon(BlueSphereLayer.LINE), (pose, vc) -> {
            // 41 points per ribbon. The arrays are reused across the three ribbons, each filled
            // completely before its ribbon call.
            int n = 41;
            Vector3f[] pts = new Vector3f[n];
            float[] widths = new float[n];
            int[] colors = new int[n];
            // One ribbon per ORBIT_COLORS entry, so adding a colour adds a ribbon.
            for (int k = 0; k < ORBIT_COLORS.length; k++) {
                // Each ribbon's plane normal comes from spherical angles: polar steps 0.55 rad per
                // ribbon and azimuth drifts slowly with age, so the three planes differ and
                // precess.
                float polar = 0.75f + 0.55f * k;
                float azimuth = 2.1f * k + seed * 0.37f + age * (0.012f + 0.005f * k);
                Vector3f axis = new Vector3f(Mth.cos(azimuth) * Mth.sin(polar), Mth.cos(polar), Mth.sin(azimuth) * Mth.sin(polar));
                // The two returned vectors span the ribbon's orbital plane.
                Vector3f[] ab = OrbGeometry.basis(axis);
                // Radii step outward, 1.32r, 1.52r and 1.72r, each breathing ±3%.
                float radius = r * (1.32f + 0.2f * k) * (1f + 0.03f * Mth.sin(age * 0.8f + k));
                // Even-indexed ribbons spin one way and odd ones the other.
                float spin = age * (0.32f + 0.1f * k) * (k % 2 == 0 ? 1f : -1f) + k * 2f;
                for (int i = 0; i < n; i++) {
                    float t = (float) i / (n - 1);
                    // Each ribbon covers 0.85 of a full turn, leaving a gap so it reads as a comet
                    // with a head rather than a closed loop.
                    float ang = spin + t * Mth.TWO_PI * 0.85f;
                    pts[i] = new Vector3f(center).add(new Vector3f(ab[0]).mul(Mth.cos(ang) * radius))
                            .add(new Vector3f(ab[1]).mul(Mth.sin(ang) * radius));
                    // head = t³ stays small until the end, e.g. 0.125 at t = 0.5, so width and
                    // whiteness build up sharply toward the leading point.
                    float head = t * t * t;
                    widths[i] = r * (0.018f + 0.04f * head);
                    // Alpha goes from 0.08 to 0.93 of alpha·energy along the ribbon, and the
                    // smoothstep fades in the first 8% so the tail does not start abruptly.
                    colors[i] = OrbMath.argb(OrbMath.mixRgb(ORBIT_COLORS[k], 0xFFFFFF, 0.55f * head),
                            alpha * energy * (0.08f + 0.85f * head) * OrbMath.smoothstep(0f, 0.08f, t));
                }
                // The 1 / r argument is floored by max(0.05, r), keeping it finite for tiny orbs;
                // seed + k gives each ribbon a different last-but-one argument.
                OrbGeometry.ribbon(vc, pose, pts, widths, colors, n, cam, 1f / Math.max(0.05f, r), seed + k, true);
            }
        });
    }

    /**
     * Blue, pink and pale violet; the array length sets the number of orbit ribbons in drawOrbits.
     */
    private static final int[] ORBIT_COLORS = {0x5A9CFF, 0xFF4A78, 0xE2C8FF};

    // dims points on the far side of the sphere, more so where the body hides them
    private static float facing(Vector3f offset, Vector3f view, float r) {
        // d is the signed depth of the point toward the camera in units of r; view must be unit
        // length, which viewOf provides. The max keeps a zero radius from dividing by zero.
        float d = offset.dot(view) / Math.max(0.0001f, r);
        // Brightness runs from 0.38 for points straight behind the centre to 1.0 for points
        // straight in front.
        float lit = 0.38f + 0.62f * OrbMath.smoothstep(-1f, 1f, d);
        if (d < 0f) {
            // For points behind the centre, lat is their distance from the view axis through the
            // centre, in units of r. Below about 0.82 the body hides them and lit drops to 0.18 of
            // its value. Example: offset −0.5r along view gives d = −0.5, lit = 0.38 + 0.62·0.156
            // ≈ 0.477, lat = 0, final ≈ 0.086.
            float lat = (float) Math.sqrt(Math.max(0f, offset.lengthSquared() - d * d * r * r)) / r;
            lit *= 0.18f + 0.82f * OrbMath.smoothstep(0.82f, 1.05f, lat);
        }
        return lit;
    }

    private static Vector3f viewOf(Vector3f center, Vector3f cam) {
        Vector3f v = new Vector3f(cam).sub(center);
        // When the camera sits on the centre, the view falls back to +Z so normalize never gets a
        // zero vector.
        if (v.lengthSquared() < 1e-8f) {
            v.set(0f, 0f, 1f);
        }
        return v.normalize();
    }

    /**
     * Technique volume: a FLARE pass of motes over a tilted sphere, plus a ring of particles on
     * amplified orbs, then a LINE pass of arc bands. Every element is dimmed by facing, so it
     * reads as lying around the body in depth.
     */
    private static void drawVolume(RedVisuals.Target target, Vector3f center, Vector3f cam, float age, int seed,
            float r, float alpha, float energy, boolean anime) {
        // Nothing is drawn for very faint or very small orbs.
        if (alpha <= 0.01f || r <= 0.01f) {
            return;
        }
        Vector3f view = viewOf(center, cam);
        // vb spans the screen-facing plane, so every mote billboard faces the camera.
        Vector3f[] vb = OrbGeometry.basis(view);
        // tilt has y = 1 and hashed x and z within ±0.5 before normalising, so the mote sphere's
        // pole leans from vertical by a seed-fixed amount.
        Vector3f tilt = new Vector3f(OrbMath.hash01(seed * 3 + 1) - 0.5f, 1.0f, OrbMath.hash01(seed * 3 + 2) - 0.5f).normalize();
        Vector3f[] tb = OrbGeometry.basis(tilt);
        target.draw(FLARE, (pose, vc) -> {
            // shell of glowing motes spread over a tilted sphere, denser when amplified
            int n = anime ? 54 : 38;
            // The whole shell rotates about tilt; each mote multiplies the spin by 0.7–1.3, so
            // they drift relative to one another.
            float spin = age * (anime ? 0.05f : 0.04f);
            for (int i = 0; i < n; i++) {
                // Index offset 60 keeps these decorative checks apart from the indices used by the
                // sparks in drawPurple.
                if (!ClientConfig.decorative(i + 60)) continue;
                int h = seed * 733 + i * 389;
                // y steps evenly from just under 1 down to just over −1 (n = 38 gives a first y of
                // 1 − 1/38 ≈ 0.974), and ring is the matching circle radius, so motes spread over
                // the sphere instead of bunching at the poles.
                float y = 1f - 2f * (i + 0.5f) / n;
                float ring = (float) Math.sqrt(Math.max(0f, 1f - y * y));
                // A fixed per-index angle step spreads neighbouring motes around the ring.
                float phi = i * 2.39996f + spin * (0.7f + 0.6f * OrbMath.hash01(h));
                Vector3f dir = new Vector3f(tb[0]).mul(Mth.cos(phi) * ring)
                        .add(new Vector3f(tilt).mul(y)).add(new Vector3f(tb[1]).mul(Mth.sin(phi) * ring));
                // Depth 0.42–0.92r plus a ±0.04r wobble keeps the motes inside the body.
                float depth = 0.42f + 0.50f * OrbMath.hash01(h + 1) + 0.04f * Mth.sin(age * 0.17f + i);
                // dir.mul scales dir in place and is used as the offset; p is built from a copy of
                // center.
                Vector3f offset = dir.mul(r * depth);
                Vector3f p = new Vector3f(center).add(offset);
                float lit = facing(offset, view, r);
                float flick = 0.7f + 0.3f * Mth.sin(age * 0.21f + i * 1.7f);
                // Index 0 and every sixth mote are blue, other multiples of 5 are pink, and the
                // rest mix between two violets by hash.
                int mote = i % 6 == 0 ? 0x5A7CFF : i % 5 == 0 ? 0xFF6FD2 : OrbMath.mixRgb(
                        anime ? 0x6A12F0 : 0x5A2CE8, anime ? 0xC24CFF : 0xA66BFF, OrbMath.hash01(h + 3));
                OrbGeometry.billboard(vc, pose, p, vb[0], vb[1], r * (0.20f + 0.16f * OrbMath.hash01(h + 2)),
                        OrbMath.argb(mote, (anime ? 0.32f : 0.28f) * (ClientConfig.plasma() ? 0.45f : 1f) * alpha * lit * flick * (0.7f + 0.3f * energy)));
                // Every third mote gets a small bright centre, dimmed only by facing and flicker.
                if (i % 3 == 0) {
                    OrbGeometry.billboard(vc, pose, p, vb[0], vb[1], r * 0.05f,
                            OrbMath.argb(0xFFF0FF, 0.75f * alpha * lit * flick));
                }
            }
            if (anime) {
                // flickering particle ring around the core on the amplified orb
                Vector3f ringAxis = new Vector3f(tilt).add(0f, 0f, 0.9f).normalize();
                // The ring's axis is tilt pushed toward +Z, which sets the ring apart from the
                // mote sphere's pole.
                Vector3f[] rb = OrbGeometry.basis(ringAxis);
                for (int i = 0; i < 72; i++) {
                    if (!ClientConfig.decorative(i + 120)) continue;
                    int h = seed * 211 + i * 97;
                    // 72 evenly spaced particles, each drifting at its own slightly different
                    // angular speed.
                    float ang = i * Mth.TWO_PI / 72f + age * (0.035f + 0.02f * OrbMath.hash01(h));
                    // Radius 1.42–1.74r plus a ±0.04r axial jitter gives a thick band well outside
                    // the body.
                    float rad = r * (1.42f + 0.32f * OrbMath.hash01(h + 1));
                    Vector3f offset = new Vector3f(rb[0]).mul(Mth.cos(ang) * rad)
                            .add(new Vector3f(rb[1]).mul(Mth.sin(ang) * rad))
                            .add(new Vector3f(ringAxis).mul((OrbMath.hash01(h + 2) - 0.5f) * 0.08f * r));
                    float lit = facing(offset, view, r);
                    // flick swings from 0 to 1, so the glow halo blinks fully on and off while the
                    // bright dot only changes size.
                    float flick = 0.5f + 0.5f * Mth.sin(age * 0.6f + i * 2.1f);
                    Vector3f p = new Vector3f(center).add(offset);
                    OrbGeometry.billboard(vc, pose, p, vb[0], vb[1], r * (0.03f + 0.02f * flick),
                            OrbMath.argb(0xFFE6FF, 0.85f * alpha * lit));
                    OrbGeometry.billboard(vc, pose, p, vb[0], vb[1], r * 0.10f,
                            OrbMath.argb(0xA040FF, 0.22f * alpha * lit * flick));
                }
            }
        });
        target.draw(LINE, (pose, vc) -> {
            // arc bands wrapping the sphere, each with a hot inner line
            int bands = anime ? 5 : 3, segs = 44;
            // Three bands, or five when amplified, each hashed from seed and band index.
            for (int k = 0; k < bands; k++) {
                int h = seed * 17 + k * 101;
                // dip (0.35–1.55 rad) and az set each band's tilt; az also creeps with age, faster
                // for higher bands.
                float dip = 0.35f + 1.2f * OrbMath.hash01(h);
                float az = OrbMath.hash01(h + 1) * Mth.TWO_PI + age * (0.008f) * (k + 1);
                Vector3f axis = new Vector3f(Mth.cos(az) * Mth.sin(dip), Mth.cos(dip), Mth.sin(az) * Mth.sin(dip));
                Vector3f[] ab = OrbGeometry.basis(axis);
                // Radii step 1.04r, 1.11r, 1.18r… so bands do not overlap.
                float br = r * (1.04f + 0.07f * k);
                // Alternate bands spin in opposite directions, and later bands spin faster.
                float speed = (0.10f + 0.045f * k) * (k % 2 == 0 ? 1 : -1);
                float spin = age * speed + k * 1.9f;
                // Each band covers 62–80% of a turn, leaving an open gap.
                float sweep = Mth.TWO_PI * (0.62f + 0.18f * OrbMath.hash01(h + 2));
                Vector3f[] p0 = new Vector3f[segs];
                float[] t = new float[segs], a0 = new float[segs];
                int[] c0 = new int[segs], c1 = new int[segs];
                for (int i = 0; i < segs; i++) {
                    float u = (float) i / (segs - 1);
                    // wobble makes the bands slither instead of riding rigid orbits
                    float wob = 1f + 0.035f * Mth.sin(u * 9f + age * 0.4f + k);
                    Vector3f offset = new Vector3f(ab[0]).mul(Mth.cos(spin + u * sweep) * br * wob)
                            .add(new Vector3f(ab[1]).mul(Mth.sin(spin + u * sweep) * br * wob));
                    p0[i] = new Vector3f(center).add(offset);
                    float lit = facing(offset, view, r);
                    // taper = sin(u·π)^0.6 is zero at both ends, so band width and alpha fall to
                    // nothing at the tips.
                    float taper = (float) Math.pow(Mth.sin(u * Mth.PI), 0.6f);
                    float arc = 0.65f + 0.35f * Mth.sin(u * 14f - age * 0.7f + k);
                    t[i] = r * (anime ? 0.085f : 0.07f) * taper;
                    // Inner line width is 30% of the glow width and shares its points.
                    a0[i] = t[i] * 0.30f;
                    // The mix factor 0.3 + 0.5·lit turns bands whiter on the lit front and deeper
                    // violet behind.
                    c0[i] = OrbMath.argb(OrbMath.mixRgb(anime ? 0x7A1CFF : 0x7C46F5, 0xE8B8FF, 0.5f + 0.5f * lit - 0.2f),
                            0.85f * alpha * lit * taper * (0.6f + 0.4f * energy));
                    // arc pulses a travelling bright stretch along the inner line.
                    c1[i] = OrbMath.argb(0xFFF4FF, 0.8f * alpha * lit * taper * arc);
                }
                // Glow streak first, then the thin hot line on top of it.
                OrbGeometry.streak(vc, pose, p0, t, c0, segs, cam);
                OrbGeometry.streak(vc, pose, p0, a0, c1, segs, cam);
            }
        });
    }

    // gathering aura around the hold point while the purple is being formed
    public static void drawCastAura(RedVisuals.Target target, Vector3f hold, Vector3f cam, float age, int seed,
                                    float r, float red, float merge, float form, float energy, boolean amplified,
                                    float prep) {
        // k blends the three progress inputs, capped at 1 and then scaled by prep. Example: red 1
        // alone gives 0.35; red 1 with merge 1 gives 1.1, capped to 1.
        float k = Math.min(1f, 0.35f * red + 0.75f * merge + 0.5f * form) * prep;
        if (k <= 0.01f || r <= 0.002f) return;
        Vector3f view = viewOf(hold, cam);
        Vector3f[] b = OrbGeometry.basis(view);
        // Outer reach of the strands and collapsing rings; energy 1 gives 2.7r.
        float start = r * (1.9f + 0.8f * energy);

        // strands spiralling inward to the hold point, alternating blue and red
        target.draw(LINE, (pose, vc) -> {
            // 7 strands, or 10 when amplified, of 44 points each.
            int strands = amplified ? 10 : 7, segs = 44;
            for (int s = 0; s < strands; s++) {
                // Offset 200 keeps these decorative indices apart from the other effect groups.
                if (!ClientConfig.decorative(s + 200)) continue;
                int h = seed * 59 + s * 613;
                // each strand owns a random heading around the hold point
                Vector3f ax = new Vector3f(OrbMath.hash01(h) - 0.5f, OrbMath.hash01(h + 1) - 0.5f, OrbMath.hash01(h + 2) - 0.5f);
                // A near-zero heading falls back to +Y before normalize.
                if (ax.lengthSquared() < 1e-4f) ax.set(0, 1, 0);
                Vector3f[] sb = OrbGeometry.basis(ax.normalize());
                // Strand direction, spin and colour all alternate with parity, so blue and red
                // strands wind in opposite senses.
                float ang0 = OrbMath.hash01(h + 3) * Mth.TWO_PI + age * 0.05f * (s % 2 == 0 ? 1 : -1);
                // Each strand makes 1.1–1.7 full turns on its way in.
                float turns = (1.1f + 0.6f * OrbMath.hash01(h + 4)) * (s % 2 == 0 ? 1 : -1);
                int base = s % 2 == 0 ? 0x4C8CFF : 0xFF3E62;
                Vector3f[] p = new Vector3f[segs];
                float[] t = new float[segs];
                int[] c = new int[segs];
                // At u = 0 a point sits start + 0.18r from hold. At u = 1 the (1 − u) factor is
                // zero and it sits 0.18r away, so every strand ends near, not on, the hold point.
                for (int i = 0; i < segs; i++) {
                    float u = (float) i / (segs - 1);
                    // wide at the outer end, pulled tight at the hold point
                    float dist = start * (1f - u) * (1f - u * 0.15f) + r * 0.18f;
                    // The heading axis adds an out-of-plane wobble of up to a quarter of the
                    // current distance.
                    float ang = ang0 + turns * u * Mth.TWO_PI;
                    p[i] = new Vector3f(hold)
                            .add(new Vector3f(sb[0]).mul(Mth.cos(ang) * dist))
                            .add(new Vector3f(sb[1]).mul(Mth.sin(ang) * dist))
                            .add(new Vector3f(ax).mul(dist * 0.25f * Mth.sin(u * 5f + s)));
                    // brightness pulse travelling along the strand
                    float hot = 0.55f + 0.45f * Mth.sin(u * 16f - age * 0.8f + s * 1.3f);
                    // Width grows toward the hold point, from 0.02r to 0.07r (×1.2 amplified).
                    t[i] = r * (0.020f + 0.050f * u) * (amplified ? 1.2f : 1f);
                    // Colour shifts from the strand's base toward violet and then, past u = 0.7,
                    // toward white. Alpha fades in over the first 25% and out over the last 8%.
                    c[i] = OrbMath.argb(OrbMath.mixRgb(base, u < 0.7f ? 0xA060FF : 0xFFFFFF, Math.min(1f, u * 1.25f)),
                            0.55f * k * hot * OrbMath.smoothstep(0f, 0.25f, u) * (1f - OrbMath.smoothstep(0.92f, 1f, u)));
                }
                OrbGeometry.streak(vc, pose, p, t, c, segs, cam);
            }
            // rings collapsing toward the hold point
            for (int i = 0; i < 3; i++) {
                // Three rings on a 16-unit cycle, offset by thirds.
                float u = OrbMath.frac(age / 16f + i / 3f);
                // The floor term counts completed cycles, so each ring picks a fresh random
                // orientation each time it restarts.
                int h = seed * 41 + i * 977 + (int) Math.floor(age / 16f + i / 3f) * 31;
                // The y component is shifted by −0.2 instead of −0.5, biasing ring normals upward.
                Vector3f aa = new Vector3f(OrbMath.hash01(h) - 0.5f, OrbMath.hash01(h + 1) - 0.2f, OrbMath.hash01(h + 2) - 0.5f);
                if (aa.lengthSquared() < 1e-4f) aa.set(0, 1, 0);
                Vector3f[] rb2 = OrbGeometry.basis(aa.normalize());
                // As the eased u goes from 0 to 1, the radius collapses from start + 0.4r to 0.4r.
                float rr = r * (0.4f + start / r * (1f - OrbMath.easeInCubic(u)));
                OrbGeometry.ring(vc, pose, hold, rb2[0], rb2[1], rr, r * (0.025f + 0.04f * u), 56,
                        OrbMath.argb(u > 0.8f ? 0xFFFFFF : 0xC8A0FF, 0.35f * k * Mth.sin(u * Mth.PI)), r * 0.03f * (1f - u), 5, age * 0.5f + i);
            }
            // burst rings as the form nears completion
            float tier = Math.clamp((form - 0.78f) / 0.22f, 0f, 1f);
            // tier maps form 0.78–1.0 onto 0–1, e.g. form 0.89 gives 0.5. The burst is drawn only
            // strictly inside that range.
            if (tier > 0f && tier < 1f) {
                float w = OrbMath.easeOutCubic(tier);
                // a peaks at tier 0.5 and uses prep, not k, so the burst strength does not depend
                // on red or merge.
                float a = prep * Mth.sin(tier * Mth.PI);
                OrbGeometry.ring(vc, pose, hold, b[0], b[1], r * (1.1f + 2.6f * w), r * (0.12f * (1f - tier) + 0.02f), 72,
                        OrbMath.argb(0xFFF0FF, 0.9f * a), 0f, 1, 0f);
                OrbGeometry.ring(vc, pose, hold, b[0], b[1], r * (0.9f + 1.8f * w), r * 0.05f, 72,
                        OrbMath.argb(0xA040FF, 0.7f * a), r * 0.05f, 6, age);
            }
        });
        target.draw(FLARE, (pose, vc) -> {
            // soft bloom at the hold point, then spark tracers orbiting it
            OrbGeometry.billboard(vc, pose, hold, b[0], b[1], r * (1.6f + 1.2f * merge), OrbMath.argb(0x7A3CFF, 0.22f * k));
            // 18 spark tracers, or 26 when amplified, each on a hashed orbit 1.15–2.05r from the
            // hold point.
            int sparks = amplified ? 26 : 18;
            for (int i = 0; i < sparks; i++) {
                if (!ClientConfig.decorative(i + 240)) continue;
                int h = seed * 83 + i * 271;
                Vector3f ax = new Vector3f(OrbMath.hash01(h) - 0.5f, OrbMath.hash01(h + 1) - 0.5f, OrbMath.hash01(h + 2) - 0.5f);
                if (ax.lengthSquared() < 1e-4f) ax.set(0, 1, 0);
                Vector3f[] sb = OrbGeometry.basis(ax.normalize());
                float rad = r * (1.15f + 0.9f * OrbMath.hash01(h + 3));
                float speed = 0.18f + 0.14f * OrbMath.hash01(h + 4);
                for (int j = 0; j < 4; j++) {
                    // Each tracer has four points: j = 0 is the head, and each later point lags
                    // 0.09 rad behind in the direction opposite to its travel.
                    float a = age * speed * (i % 2 == 0 ? 1 : -1) + OrbMath.hash01(h + 5) * Mth.TWO_PI
                            - j * 0.09f * (i % 2 == 0 ? 1 : -1); // trailing tracer tail
                    Vector3f rel = new Vector3f(sb[0]).mul(Mth.cos(a) * rad).add(new Vector3f(sb[1]).mul(Mth.sin(a) * rad));
                    // rel is relative to the hold point, as facing expects.
                    float lit = facing(rel, view, r);
                    // Heads are white; tails are blue, pink or violet by index mod 3, shrinking
                    // 0.011r and losing 22% alpha per step.
                    int col = j == 0 ? 0xFFFFFF : i % 3 == 0 ? 0x6FA8FF : i % 3 == 1 ? 0xFF6F9A : 0xC08CFF;
                    OrbGeometry.billboard(vc, pose, new Vector3f(hold).add(rel), b[0], b[1],
                            r * (0.060f - 0.011f * j), OrbMath.argb(col, k * lit * (1f - 0.22f * j)));
                }
            }
        });
    }

    // lingering bolts where the orb was
    public static void drawAfterglow(RedVisuals.Target target, Vector3f center, Vector3f cam, float age, int seed, float r, float alpha) {
        // Afterglow reuses drawBolts with seed + 227, so its bolts are laid out differently from a
        // live orb using the same seed, and with 28 requested bolts.
        if (alpha <= 0.003f) return;
        target.draw(LINE, (pose, vc) -> drawBolts(vc, pose, center, cam, age, seed + 227, r, alpha * 0.8f, 28, 2.6f));
    }

    // jagged bolts bending outward from the surface with short side forks, re-rolled
    // on a 1.5-tick frame so the discharge crawls instead of sitting still
    private static void drawBolts(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f cam, float age,
                                  int seed, float r, float alpha, int bolts, float reach) {
        // Nine points per bolt. The point, width and colour arrays are reused for every bolt,
        // since each is filled fully before its streaks are drawn.
        int n = 9;
        // frame steps every 1.5 age units and enters the hash, so the whole bolt set re-rolls at
        // that rate.
        int frame = (int) (age / 1.5f);
        // The request is cut to 80% with a floor of 6 before ClientConfig.effectCount sets the
        // final loop bound. Example: 28 becomes max(6, 22) = 22.
        bolts = ClientConfig.effectCount(Math.max(6, Math.round(bolts * 0.8f)));
        Vector3f[] pts = new Vector3f[n];
        float[] t = new float[n], a = new float[n];
        int[] c0 = new int[n], c1 = new int[n];
        for (int i = 0; i < bolts; i++) {
            // Same hash layout as drawLightning and drawArcs; callers that share a seed and frame
            // across them get matching directions unless they offset the seed.
            int h = seed * 53 + i * 977 + frame * 7919;
            // Bolts whose hash is above 0.8 are skipped for this frame.
            if (OrbMath.hash01(h + 11) > 0.80f) {
                continue;
            }
            Vector3f dir = randomDir(h);
            // perp is a hashed vector crossed with dir, so it is perpendicular to dir; cross works
            // in place on the new vector.
            Vector3f perp = randomDir(h + 5).cross(dir);
            // Either vector can be near zero from the hash or a parallel cross product; such bolts
            // are skipped before normalising.
            if (dir.lengthSquared() < 1e-4f || perp.lengthSquared() < 1e-4f) {
                continue;
            }
            dir.normalize();
            perp.normalize();
            // Reach multiplier 0.75–1.35. Example: reach 2.6 with hash 0.5 gives len 2.73, i.e.
            // the tip lands 2.73r from the centre.
            float len = (0.75f + 0.60f * OrbMath.hash01(h + 3)) * reach;
            float arc = 0.6f + 0.7f * OrbMath.hash01(h + 4);
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1);
                // rises to the surface first, then reaches outward
                float rr = (u < 0.35f) ? Mth.lerp(u / 0.35f, 0.45f, 1f) : Mth.lerp((u - 0.35f) / 0.65f, 1f, len);
                // The bolt bends from dir toward perp by up to arc radians (0.6–1.3), reaching the
                // full bend at u = 0.55 and then running straight.
                float theta = arc * Math.min(1f, u / 0.55f);
                Vector3f d = new Vector3f(dir).mul(Mth.cos(theta)).add(new Vector3f(perp).mul(Mth.sin(theta)));
                // The root point gets no jitter, so every bolt starts exactly on its direction.
                float noise = k == 0 ? 0f : 0.22f;
                d.add((OrbMath.hash01(h + 20 + k * 3) * 2f - 1f) * noise,
                        (OrbMath.hash01(h + 21 + k * 3) * 2f - 1f) * noise,
                        (OrbMath.hash01(h + 22 + k * 3) * 2f - 1f) * noise).normalize();
                pts[k] = new Vector3f(center).add(d.mul(rr * r));
                // Core width thins from 0.06r at the root to 0.0225r at the tip; the glow sleeve
                // is 3.4 times wider.
                a[k] = (0.05f * (1f - 0.75f * u) + 0.01f) * r;
                t[k] = a[k] * 3.4f; // glow sleeve
                c0[k] = OrbMath.argb(OrbMath.mixRgb(0xFFFFFF, 0xC488FF, u * u), alpha * (1f - 0.5f * u));
                c1[k] = OrbMath.argb(0x9A3CFF, 0.38f * alpha * (1f - 0.6f * u));
            }
            // The glow sleeve is drawn before the core, so the bright core sits on top.
            OrbGeometry.streak(vc, pose, pts, t, c1, n, cam);
            OrbGeometry.streak(vc, pose, pts, a, c0, n, cam);
            // short side forks
            if (OrbMath.hash01(h + 12) < 0.75f) {
                // The fork starts at bolt point 3, 4 or 5, past the surface crossing.
                int from = 3 + (int) (OrbMath.hash01(h + 13) * 3);
                Vector3f o = pts[from];
                Vector3f twig = new Vector3f(o).sub(center);
                Vector3f side = randomDir(h + 14).cross(twig);
                // A degenerate fork is skipped with continue, which moves on to the next bolt; the
                // main bolt is already drawn.
                if (twig.lengthSquared() < 1e-6f || side.lengthSquared() < 1e-6f) {
                    continue;
                }
                twig.normalize();
                side.normalize();
                // The fork heads mostly sideways (0.8) with some outward lean (0.6), normalised;
                // side.mul changes side in place.
                Vector3f t1 = new Vector3f(twig).mul(0.6f).add(side.mul(0.8f)).normalize();
                float tlen = (0.35f + 0.45f * OrbMath.hash01(h + 15)) * r;
                Vector3f[] pts3 = new Vector3f[5];
                float[] a3 = new float[5];
                int[] c3 = new int[5];
                for (int k = 0; k < 5; k++) {
                    float u = k / 4f;
                    // The first fork point gets no jitter, so the fork stays attached to the bolt.
                    float jig = k == 0 ? 0f : 0.12f * r;
                    pts3[k] = new Vector3f(o).add(new Vector3f(t1).mul(u * tlen))
                            .add((OrbMath.hash01(h + 60 + k * 3) * 2f - 1f) * jig,
                                    (OrbMath.hash01(h + 61 + k * 3) * 2f - 1f) * jig,
                                    (OrbMath.hash01(h + 62 + k * 3) * 2f - 1f) * jig);
                    a3[k] = (0.028f * (1f - 0.7f * u) + 0.006f) * r;
                    c3[k] = OrbMath.argb(OrbMath.mixRgb(0xF4E4FF, 0xA868FF, u), alpha * (0.9f - 0.5f * u));
                }
                OrbGeometry.streak(vc, pose, pts3, a3, c3, 5, cam);
            }
        }
    }

    // technique discharges: two-segment bolts from the surface outward, re-rolled on
    // a 2-tick frame so they crackle instead of drifting
    private static void drawLightning(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f cam, float age,
                                      int seed, float r, float alpha, int count, float reach, boolean anime) {
        // frame steps every 2 age units, so discharges re-roll at that rate, slower than
        // drawBolts.
        int frame = (int) (age / 2f);
        // The count is floored at 3 before ClientConfig.effectCount sets the final bound.
        count = ClientConfig.effectCount(Math.max(3, count));
        for (int i = 0; i < count; i++) {
            int h = seed * 53 + i * 977 + frame * 7919;
            // Discharges whose hash is above 0.8 are skipped for this frame.
            if (OrbMath.hash01(h + 11) > 0.8f) {
                continue;
            }
            Vector3f dir = randomDir(h).normalize();
            Vector3f perp = randomDir(h + 5).cross(dir);
            if (perp.lengthSquared() < 1e-4f) {
                continue;
            }
            perp.normalize();
            float arc = 0.5f + 0.8f * OrbMath.hash01(h + 4);
            // out is dir rotated toward perp by 0.5–1.3 rad, the direction the outer segment
            // travels.
            Vector3f out = new Vector3f(dir).mul(Mth.cos(arc)).add(new Vector3f(perp).mul(Mth.sin(arc)));
            // Each discharge starts inside the body at 0.82r along dir.
            Vector3f start = new Vector3f(center).add(new Vector3f(dir).mul(0.82f * r));
            // The knee sits just outside the surface at 1.05r, on the direction halfway between
            // dir and out.
            Vector3f mid = new Vector3f(center).add(new Vector3f(dir).add(out).normalize().mul(1.05f * r));
            // The tip is 0.75–1.25 times reach·r from the centre along out, so a reach of 2.9 can
            // throw it to about 3.6r.
            Vector3f end = new Vector3f(center)
                    .add(new Vector3f(out).mul((0.75f + 0.5f * OrbMath.hash01(h + 3)) * reach * r));
            float width = (anime ? 0.034f : 0.028f) * r;
            // The inner segment is narrower and fainter (0.7 of width, 70% alpha) than the outer
            // one drawn next.
            EnergyBolts.bolt(vc, pose, start, mid, cam, h + 1, width * 0.7f, 0xE6B8FF, 0x9A2CFF, alpha * 0.7f, 3,
                    0.16f, 0);
            EnergyBolts.bolt(vc, pose, mid, end, cam, h + 2, width * 0.85f, 0xD8A0FF, 0x8A1CFF, alpha * 0.95f, 4,
                    0.17f, anime ? 2 : 1);
        }
    }

    // spiral arms sweeping around the sphere in the view plane
    private static void drawSpiralArms(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3fc left, Vector3fc up, Vector3f cam, float age, int seed,
                                       float r, float alpha, float energy) {
        // Nothing is drawn when alpha·energy is 0.01 or less, since arm alpha scales by that
        // product.
        if (alpha * energy <= 0.01f) return;
        int segs = 28;
        int streaks = 5;
        Vector3f[] p = new Vector3f[segs];
        float[] wide = new float[segs];
        int[] c0 = new int[segs];
        // Five arms spaced a fifth of a turn apart, with the whole set rotating backwards at
        // age·0.09.
        for (int a = 0; a < streaks; a++) {
            int h = seed * 211 + a * 4099;
            // each arm fades in and out on its own period
            float period = 34f + 10f * OrbMath.hash01(h);
            float life = OrbMath.frac(age / period + OrbMath.hash01(h + 1));
            // tri = sin(life·π) fades the arm in and out once per period.
            float tri = Mth.sin(life * Mth.PI);
            float base = -age * 0.09f + a * (Mth.TWO_PI / streaks) + OrbMath.hash01(h + 2) * 0.8f;
            // Arms sweep 2.2–3.1 rad around the centre.
            float sweep = 2.2f + 0.9f * OrbMath.hash01(h + 3);
            // The outer reach starts at 1.9–2.6 and shrinks by 0.5 over the arm's life, pulling
            // the arm inward as it ages.
            float outer = 1.9f + 0.7f * OrbMath.hash01(h + 4) - 0.5f * life;
            for (int i = 0; i < segs; i++) {
                float u = (float) i / (segs - 1);
                // starts at the outer reach and closes onto the surface; the arm
                // pulls inward as it ages
                float rad = r * (1.04f + (outer - 1.04f) * (1f - u) * (1f - u));
                // The radius falls quadratically from outer·r at u = 0 to 1.04r at u = 1, so the
                // arm curls in and ends just outside the surface.
                float ang = base + sweep * u;
                p[i] = new Vector3f(center).add(new Vector3f(left).mul(Mth.cos(ang) * rad)).add(new Vector3f(up).mul(Mth.sin(ang) * rad));
                float taper = Mth.sin(u * Mth.PI);
                // thin at both ends, widest past the middle
                wide[i] = r * (0.012f + 0.05f * taper * (0.4f + 0.6f * u));
                // Colour runs from violet at the outer end to near-white at the surface; alpha
                // also carries the taper, so both tips vanish.
                c0[i] = OrbMath.argb(OrbMath.mixRgb(0xA060FF, 0xF6E6FF, u), 0.6f * alpha * energy * tri * taper);
            }
            OrbGeometry.streak(vc, pose, p, wide, c0, segs, cam);
        }
    }

    // dark fragments spiralling in toward the sphere, hidden while behind it
    private static void drawDebris(RedVisuals.Target target, Vector3f center, Vector3f cam, float age, int seed,
                                   float r, float alpha, float energy) {
        // The camera direction is taken once for all fragments; a camera on the centre stops the
        // method before normalize.
        Vector3f toCam = new Vector3f(cam).sub(center);
        if (alpha <= 0.01f || toCam.lengthSquared() < 1e-6f) {
            return;
        }
        toCam.normalize();
        target.draw(FLARE, (pose, vc) -> {
            // Sixteen fragments, each with its own hashed orbit plane, period and starting phase.
            for (int i = 0; i < 16; i++) {
                if (!ClientConfig.decorative(i)) continue;
                int h = seed * 613 + i * 2741;
                // Each fragment lives 46–76 age units before restarting its spiral.
                float period = 46f + 30f * OrbMath.hash01(h);
                float life = OrbMath.frac(age / period + OrbMath.hash01(h + 1));
                Vector3f[] orbit = OrbGeometry.basis(randomDir(h + 2));
                // The 5·life² term makes a fragment speed up around its orbit as it falls inward.
                float ang = OrbMath.hash01(h + 3) * Mth.TWO_PI + age * (0.05f + 0.06f * OrbMath.hash01(h + 4))
                        + 5f * life * life;
                // The orbit radius shrinks from 2.3r to 0.9r as the eased life goes from 0 to 1.
                float rad = r * (2.3f - 1.4f * OrbMath.easeInCubic(life));
                Vector3f p = new Vector3f(center).add(new Vector3f(orbit[0]).mul(Mth.cos(ang) * rad))
                        .add(new Vector3f(orbit[1]).mul(Mth.sin(ang) * rad));
                Vector3f d = new Vector3f(p).sub(center);
                float depth = d.dot(toCam);
                float lateral = (float) Math.sqrt(Math.max(0f, d.lengthSquared() - depth * depth));
                // Fragments behind the centre are fully hidden while their sideways distance from
                // the view axis is under 0.85r, fading back in by 1.15r; those in front are never
                // hidden.
                float hidden = depth < 0f ? 1f - OrbMath.smoothstep(0.85f * r, 1.15f * r, lateral) : 0f;
                // Alpha fades in over the first 12% of life and out over the last 18%; fragments
                // at 0.01 or below are skipped.
                float a = alpha * (0.55f + 0.45f * Math.min(1f, energy))
                        * OrbMath.smoothstep(0f, 0.12f, life) * (1f - OrbMath.smoothstep(0.82f, 1f, life))
                        * (1f - hidden);
                if (a <= 0.01f) continue;
                float tumble = age * (0.12f + 0.2f * OrbMath.hash01(h + 6)) + OrbMath.hash01(h + 7) * Mth.TWO_PI;
                // Each disc faces roughly toward the camera, tipped by a hashed vector so the
                // fragments do not look flat-on.
                Vector3f[] face = OrbGeometry.basis(new Vector3f(toCam).add(randomDir(h + 8).mul(0.35f)));
                Vector3f u = new Vector3f(face[0]).mul(Mth.cos(tumble))
                        .add(new Vector3f(face[1]).mul(Mth.sin(tumble)));
                // v is u turned a quarter turn and scaled to 0.55–0.9, so each fragment is an
                // uneven oval that tumbles.
                Vector3f v = new Vector3f(face[1]).mul(Mth.cos(tumble))
                        .sub(new Vector3f(face[0]).mul(Mth.sin(tumble)))
                        .mul(0.55f + 0.35f * OrbMath.hash01(h + 9));
                float size = r * (0.05f + 0.06f * OrbMath.hash01(h + 5));
                OrbGeometry.disc(vc, pose, p, u, v, size, 5, OrbMath.argb(0x1C0830, 0.9f * a));
            }
        });
    }

    // unnormalized vector with components in [-1, 1] derived from the hash
    private static Vector3f randomDir(int h) {
        // hash01 is called with three consecutive inputs, so callers that hash h, h + 5 and so on
        // read overlapping inputs only when their offsets collide.
        return new Vector3f(OrbMath.hash01(h) * 2f - 1f, OrbMath.hash01(h + 1) * 2f - 1f,
                OrbMath.hash01(h + 2) * 2f - 1f);
    }

    /**
     * The Blue orb held during the Purple cast: 0.3 of size, breathing with the seeded pulse of a
     * real Blue orb (amplified orbs hold steady).
     */
    public static BlueVisuals castBlue(float age, float size, float alpha, int seed, boolean amplified) {
        // The size follows BlueVisuals.pulse, unlike drawBlue's fixed two-sine wobble, and the
        // result is clamped at 0 so a negative pulse cannot give a negative size.
        float sz = 0.3f * size * BlueVisuals.pulse(age, seed, amplified, false);
        return new BlueVisuals(age, Math.max(0f, sz), alpha, 0f, amplified ? 1f : 0.62f, amplified, 1f, 0f, 0f);
    }

    public static void drawBlue(RedVisuals.Target target, Vector3f center, Vector3fc left, Vector3fc up, Vector3f cam,
                                float age, float size, float alpha, int seed) {
        // Convenience form for the non-amplified orb.
        drawBlue(target, center, left, up, cam, age, size, alpha, seed, false);
    }

    public static void drawBlue(RedVisuals.Target target, Vector3f center, Vector3fc left, Vector3fc up, Vector3f cam,
                                float age, float size, float alpha, int seed, boolean amplified) {
        // The held orb is 0.3 of size, wobbling within ±7%; below 0.002 in size or 0.003 in alpha
        // nothing is drawn.
        float sz = 0.3f * size * (1f + 0.05f * Mth.sin(age * 0.55f) + 0.02f * Mth.sin(age * 1.7f));
        if (sz <= 0.002f || alpha <= 0.003f) return;
        BlueVisuals vis = new BlueVisuals(age, sz, alpha, 0f, amplified ? 1f : 0.62f, amplified, 1f, 0f, 0f);
        BlueOrbVisuals.drawAt(target, center, left, up, cam, vis, 0f, seed, false, !amplified, 0.45f);
    }

    // blue and red orbs merging: warp, collapsing rings, glow at the midpoint and
    // jittering links between the two orbs
    public static void drawMerge(RedVisuals.Target target, Vector3f blue, Vector3f red, Vector3fc left, Vector3fc up,
                                 Vector3f cam, float age, float merge, float alpha, int seed) {
        // Nothing is drawn until merge has started or while the pair is invisible.
        if (merge <= 0.001f || alpha <= 0.003f) return;
        Vector3f mid = new Vector3f(blue).add(red).mul(0.5f);
        // glow grows with the square of merge: 0.25 at merge 0, 0.4375 at 0.5 and 1.0 at 1.
        float glow = 0.25f + 0.75f * merge * merge;
        if (GojoShaders.distortion()) {
            float gap = blue.distance(red);
            // The card covers half the gap between the orbs plus a merge-driven margin. The swirl
            // argument flips sign with seed parity, so different merges twist in different
            // directions.
            target.draw(GojoShaders.lens(), (pose, vc) -> OrbGeometry.card(vc, pose, mid, left, up,
                    0.5f * gap + (0.4f + 1.4f * merge) * (0.6f + 0.4f * glow),
                    GojoShaders.warp(-0.15f * merge, (0.22f + 0.38f * merge) * ((seed & 1) == 0 ? 1f : -1f),
                            0.4f + 0.6f * merge, Math.min(1f, alpha * (0.3f + 0.9f * merge)))));
        }
        target.draw(BACK, (pose, vc) -> {
            for (int k = 0; k < 4; k++) {
                // Four rings on a 12-unit cycle, collapsing toward the midpoint.
                float t = OrbMath.frac(age / 12f + k / 4f);
                // Unlike drawPurple's rings, these are sized in absolute units: as the eased t
                // goes from 0 to 1 they shrink from 1.95 to 0.15, times 0.5–1.1 depending on
                // merge.
                float rr = (0.15f + 1.8f * (1f - OrbMath.easeInCubic(t))) * (0.5f + 0.6f * merge);
                OrbGeometry.ring(vc, pose, mid, left, up, rr, 0.03f + 0.05f * t, 64,
                        OrbMath.argb(0xC8A8FF, 0.4f * alpha * merge * Mth.sin(t * Mth.PI)), 0.03f * (1f - t), 6,
                        age * 0.5f + k);
            }
        });
        target.draw(VORTEX, (pose, vc) -> {
            for (int i = 0; i < 2; i++) {
                // The two cards turn in opposite directions at different speeds, one violet and
                // one pink.
                float ang = age * (0.22f + 0.1f * i) * (i == 0 ? 1f : -1f) + seed;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                Vector3f L2 = new Vector3f(left).mul(ca).add(new Vector3f(up).mul(sa));
                Vector3f U2 = new Vector3f(up).mul(ca).sub(new Vector3f(left).mul(sa));
                OrbGeometry.billboard(vc, pose, mid, L2, U2, (0.25f + 0.65f * merge) * (1f + 0.25f * i),
                        OrbMath.argb(i == 0 ? 0xB070FF : 0xFF7AD8, 0.55f * alpha * glow));
            }
        });
        target.draw(FLARE, (pose, vc) -> {
            OrbGeometry.billboard(vc, pose, mid, left, up, 1.6f * glow, OrbMath.argb(0x8A4CFF, 0.5f * alpha * glow));
            OrbGeometry.billboard(vc, pose, mid, left, up, 0.6f * glow, OrbMath.argb(0xF2D0FF, 0.7f * alpha * glow));
        });
        target.draw(LINE, (pose, vc) -> {
            int frame = (int) (age / 1.5f);
            int segs = 7;
            // Link count is 2 + (int)(4·merge): 2 at the start, 4 at merge 0.5 and 6 at merge 1.
            for (int i = 0; i < 2 + (int) (4f * merge); i++) {
                // Links re-roll their jitter every 1.5 age units through frame.
                int h = seed * 31 + i * 977 + frame * 7919;
                Vector3f[] p = new Vector3f[segs];
                float[] w = new float[segs];
                int[] c = new int[segs];
                for (int k = 0; k < segs; k++) {
                    float u = (float) k / (segs - 1);
                    // endpoints stay pinned to the orbs
                    float jig = k != 0 && k != segs - 1 ? 0.14f * Mth.sin(u * Mth.PI) : 0f;
                    // The pinned endpoints sit exactly on the two orbs; inner points jitter up to
                    // ±0.14 along each axis, most in the middle.
                    p[k] = new Vector3f(blue).lerp(red, u)
                            .add((OrbMath.hash01(h + k * 3) - 0.5f) * 2f * jig,
                                    (OrbMath.hash01(h + k * 3 + 1) - 0.5f) * 2f * jig,
                                    (OrbMath.hash01(h + k * 3 + 2) - 0.5f) * 2f * jig);
                    w[k] = 0.012f + 0.01f * merge;
                    // White at the midpoint, violet at both orbs, since the mix factor is |u −
                    // 0.5|·2.
                    c[k] = OrbMath.argb(OrbMath.mixRgb(0xFFFFFF, 0xB070FF, Math.abs(u - 0.5f) * 2f),
                            (0.5f + 0.5f * merge) * alpha);
                }
                OrbGeometry.streak(vc, pose, p, w, c, segs, cam);
            }
            // Arcs at the midpoint scale with glow (radius 0.35·glow) and fade with merge; seed +
            // 3 keeps them apart from the links' hash.
            drawArcs(vc, pose, mid, cam, age, seed + 3, 0.35f * glow, alpha * merge, 4, 1.6f, 0xFFFFFF, 0xA060FF);
        });
    }

    public static void drawTrail(RedVisuals.Target target, Vector3f[] raw, int rawCount, Vector3f cam, float age,
                                 float alpha, int seed, float linger, boolean amplified) {
        // Maps the boolean onto variant 1 or 0, which PurpleStats.of uses for the visual scale.
        drawTrail(target, raw, rawCount, cam, age, alpha, seed, linger, amplified ? 1 : 0);
    }

    public static void drawTrail(RedVisuals.Target target, Vector3f[] raw, int rawCount, Vector3f cam, float age,
                                 float alpha, int seed, float linger, int variant) {
        // Any positive variant counts as amplified for colours, widths and counts.
        boolean amplified = variant > 0;
        // A trail needs at least two raw points to have a direction.
        if (rawCount < 2 || alpha <= 0.003f) return;
        // subdivide the raw path
        int sub = 5;
        // Each raw segment is split into 5 parts; rawCount 3 gives n = 11 points.
        int n = (rawCount - 1) * sub + 1;
        Vector3f[] pts = new Vector3f[n];
        for (int i = 0; i < rawCount - 1; i++) {
            for (int j = 0; j < sub; j++) {
                pts[i * sub + j] = new Vector3f(raw[i]).lerp(raw[i + 1], (float) j / sub);
            }
        }
        // The inner loop stops one short of each next raw point, so the final raw point is copied
        // separately to close the path.
        pts[n - 1] = new Vector3f(raw[rawCount - 1]);
        // cumulative length along the path
        float[] along = new float[n];
        // along[i] is the arc length from pts[0] to pts[i]; along[n − 1] is the full length.
        for (int i = 1; i < n; i++) {
            along[i] = along[i - 1] + pts[i].distance(pts[i - 1]);
        }
        // total is floored at 0.001 so a zero-length path does not divide by zero in the t = s /
        // total steps below.
        float total = Math.max(0.001f, along[n - 1]);
        float scale = PurpleStats.of(variant).visualScale();
        // linger widens and calms the trail: linger 0 gives spread = scale and calm 1; linger 1
        // gives spread 1.9·scale and calm 0.4.
        float spread = (1f + 0.9f * linger) * scale;
        float calm = 1f - 0.6f * linger;
        Vector3f axis = new Vector3f(pts[n - 1]).sub(pts[0]);
        // The basis lies across the chord from first to last point; a degenerate chord falls back
        // to world up.
        Vector3f[] basis = OrbGeometry.basis(axis.lengthSquared() > 1e-6f ? axis : new Vector3f(0f, 1f, 0f));
        if (GojoShaders.distortion()) {
            float[] widths = new float[n];
            int[] colors = new int[n];
            for (int i = 0; i < n; i++) {
                float t = (float) i / (n - 1);
                // Index n − 1 is the head. Distortion width grows from 1.6 to 3.4 times spread
                // toward it, ×1.25 amplified or ×1.12 otherwise.
                widths[i] = (1.6f + 1.8f * t) * spread * (amplified ? 1.25f : 1.12f);
                // Warp strength fades in over the first 6% from the tail and rises toward the
                // head.
                colors[i] = GojoShaders.warp(amplified ? 0.88f : 0.76f, (amplified ? 0.55f : 0.42f) * calm,
                        0.98f * calm, alpha * (0.25f + 0.75f * t) * OrbMath.smoothstep(0f, 0.06f, t));
            }
            target.draw(GojoShaders.warpRibbon(),
                    (pose, vc) -> OrbGeometry.ribbon(vc, pose, pts, widths, colors, n, cam, 1f, seed * 3.1f, false));
            // warp rings spreading at fixed points along the trail, fading when seen edge-on
            target.draw(GojoShaders.ring(), (pose, vc) -> {
                // The ring normal is the chord direction, or world up when the chord is
                // degenerate.
                Vector3f normal = axis.lengthSquared() > 1e-6f ? new Vector3f(axis).normalize() : new Vector3f(0f, 1f, 0f);
                for (int k = 0; k < 4; k++) {
                    float phase = OrbMath.frac(age / 9f + k * 0.25f + seed * 0.013f);
                    // Rings sit at fixed fractions 0.15, 0.37, 0.59 and 0.81; with n = 11 these
                    // round to indices 2, 4, 6 and 8.
                    float at = 0.15f + 0.22f * k;
                    int index = Math.min(n - 1, Math.round(at * (n - 1)));
                    float t = (float) index / (n - 1);
                    // Each ring expands from 0.9 to 3.3 times its scale over a 9-unit cycle, and
                    // rings nearer the head are larger.
                    float rr = (0.9f + 2.4f * phase) * (0.6f + 0.6f * t) * spread;
                    Vector3f toCam = new Vector3f(cam).sub(pts[index]).normalize();
                    // face is zero when the camera looks across the trail (dot near 0) and full
                    // when it looks along it, fading rings seen edge-on.
                    float face = OrbMath.smoothstep(0.2f, 0.55f, Math.abs(toCam.dot(normal)));
                    float power = alpha * Mth.sin(phase * Mth.PI) * face * calm;
                    OrbGeometry.card(vc, pose, pts[index], basis[0], basis[1], rr / 0.8f,
                            GojoShaders.warp(0.9f, 0.2f, 0.8f, power));
                }
            });
        }
        float[] hazeW = new float[n];
        int[] hazeC = new int[n];
        float[] bodyW = new float[n];
        int[] bodyC = new int[n];
        float[] coreW = new float[n];
        int[] coreC = new int[n];
        float[] denseW = new float[n];
        int[] denseC = new int[n];
        for (int i = 0; i < n; i++) {
            float t = (float) i / (n - 1);
            // All layers fade in over the first 8% from the tail end.
            float tail = OrbMath.smoothstep(0f, 0.08f, t);
            // flicker runs 0.85–1.0, its phase varying with arc length so the shimmer travels down
            // the body.
            float flicker = 0.85f + 0.15f * Mth.sin(age * 1.3f + along[i] * 0.9f);
            // Widest layer: haze grows from 1.4 to 4.4 times spread toward the head (1.6 to 5.0
            // amplified).
            hazeW[i] = (amplified ? 1.6f + 3.4f * t : 1.4f + 3.0f * t) * spread;
            hazeC[i] = OrbMath.argb(amplified ? 0x8A2CFF : 0x7942FF,
                    (amplified ? 0.9f : 0.8f) * alpha * (0.3f + 0.7f * t) * tail);
            bodyW[i] = (0.85f + 1.75f * t) * spread;
            bodyC[i] = OrbMath.argb(OrbMath.mixRgb(amplified ? 0xB428FF : 0xA244FF, amplified ? 0xF58AFF : 0xDF96FF, t),
                    0.92f * alpha * (0.35f + 0.65f * t) * tail * flicker);
            // The core width grows quadratically from 0.14 to 0.89, scaled by scale and linger
            // rather than spread.
            coreW[i] = (0.14f + 0.75f * t * t) * (1f + 0.4f * linger) * scale;
            // Core alpha is (t)^0.7, zero at the tail, and scaled by calm; the rod below reads
            // these alphas back.
            coreC[i] = OrbMath.argb(OrbMath.mixRgb(0xC890FF, 0xFFF0FF, t),
                    0.95f * alpha * (float) Math.pow(t, 0.7f) * calm);
            denseW[i] = (0.45f + 1.15f * t) * spread;
            denseC[i] = OrbMath.argb(0xCA6FFF, 0.96f * alpha * (0.3f + 0.7f * t) * tail);
        }
        target.draw(GojoShaders.ribbon(BlueSphereLayer.LINE), (pose, vc) -> {
            // Ribbons are drawn from widest to narrowest: haze, body, dense, core. Each takes its
            // own offset from seed·5.7.
            float offset = seed * 5.7f;
            OrbGeometry.ribbon(vc, pose, pts, hazeW, hazeC, n, cam, 0.6f, offset, true);
            OrbGeometry.ribbon(vc, pose, pts, bodyW, bodyC, n, cam, 1f, offset + 11f, true);
            OrbGeometry.ribbon(vc, pose, pts, denseW, denseC, n, cam, 1.3f, offset + 17f, true);
            OrbGeometry.ribbon(vc, pose, pts, coreW, coreC, n, cam, 1.6f, offset + 23f, true);
        });
        // massR matches RADIUS times the variant scale. The step between spheres is at least 1:
        // scale 1 gives max(1, 0.819) = 1.
        float massR = 1.26f * scale;
        float ballStep = Math.max(1f, 0.65f * massR);
        // soft spheres stepped back along the trail from its head
        target.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (pose, vc) -> {
            for (int k = 0; k < 48; k++) {
                // Spheres are placed from the head backwards and stop at the tail or after 48.
                // Example: total 10 with step 1 gives s = 9.5, 8.5 … 0.5, i.e. ten spheres.
                float s = total - (k + 0.5f) * ballStep;
                if (s < 0f) {
                    break;
                }
                float t = s / total;
                float tail = OrbMath.smoothstep(0f, 0.1f, t);
                // pointAt turns arc length back into a position on the subdivided path.
                Vector3f p = pointAt(pts, along, n, s);
                float wobble = 1f + 0.12f * Mth.sin(age * 0.21f + k * 1.7f + seed);
                // Spheres shrink from 1.15·massR at the head to 0.55·massR at the tail, swell with
                // linger and wobble ±12%.
                float rr = massR * (0.55f + 0.6f * t) * (1f + 0.6f * linger) * wobble;
                int color = OrbMath.mixRgb(amplified ? 0x6412E6 : 0x5620D6, amplified ? 0xB23CFF : 0xA048FF, t);
                // Alpha also scales by calm, so a lingering trail's spheres dim.
                float a = (amplified ? 0.46f : 0.4f) * alpha * (0.3f + 0.7f * t) * tail * calm;
                OrbGeometry.sphere(vc, pose, p.x, p.y, p.z, rr, 9, 16, cam, color, a, f -> {
                    float v = OrbMath.edge(f);
                    return (0.5f + 0.5f * OrbMath.smoothstep(0f, 0.6f, v)) * (1f - OrbMath.smoothstep(0.6f, 1f, v));
                }, age * 0.05f + k, 0.4f);
            }
        });
        target.draw(FLARE, (pose, vc) -> {
            // Puffs start one massR behind the head and step at least 1 apart, up to 40 of them.
            float puffStep = Math.max(1f, 0.8f * massR);
            for (int k = 0; k < 40; k++) {
                float s = total - massR - k * puffStep;
                if (s < 0f) {
                    break;
                }
                float t = s / total;
                Vector3f p = pointAt(pts, along, n, s);
                // Each puff gets its own camera-facing basis, since the path can bend.
                Vector3f[] face = OrbGeometry.basis(new Vector3f(cam).sub(p));
                float half = massR * (1.3f + 1.3f * t) * (1f + 0.8f * linger)
                        * (0.9f + 0.2f * Mth.sin(age * 0.17f + k * 2.3f));
                OrbGeometry.billboard(vc, pose, p, face[0], face[1], half,
                        OrbMath.argb(amplified ? 0x8A2CFF : 0x7A34FF,
                                0.22f * alpha * (0.35f + 0.65f * t) * OrbMath.smoothstep(0f, 0.1f, t)));
            }
        });
        target.draw(LINE, (pose, vc) -> {
            // thin bright rod down the middle, alpha taken from the core ribbon
            float[] rodW = new float[n];
            int[] rodC = new int[n];
            for (int i = 0; i < n; i++) {
                rodW[i] = coreW[i] * 0.55f;
                // The top byte of each packed core colour is read back as alpha and scaled by 0.8,
                // so the rod fades exactly where the core ribbon does.
                rodC[i] = OrbMath.argb(OrbMath.mixRgb(0xD8A8FF, 0xFFF4FF, (float) i / (n - 1)),
                        (coreC[i] >>> 24) / 255f * 0.8f);
            }
            OrbGeometry.streak(vc, pose, pts, rodW, rodC, n, cam);
            // bolts wrapping around the trail, re-rolled on a 1.5-tick frame
            int frame = (int) (age / 1.5f);
            // Bolts re-roll every 1.5 age units; their eight-point arrays are reused for each
            // bolt.
            int segs = 8;
            Vector3f[] bolt = new Vector3f[segs];
            float[] w = new float[segs];
            float[] gw = new float[segs];
            int[] c = new int[segs];
            int[] gc = new int[segs];
            // 22 bolts, or 30 when amplified, each gated by ClientConfig.decorative.
            for (int i = 0; i < (amplified ? 30 : 22); i++) {
                if (!ClientConfig.decorative(i)) continue;
                int h = seed * 71 + i * 7919 + frame * 104729;
                // The keep threshold falls with linger: 0.85 at calm 1 and 0.4 at calm 0.4, so a
                // lingering trail crackles less.
                if (OrbMath.hash01(h + 13) > 0.75f * calm + 0.1f) continue;
                // Bolts start between 8% and 98% of the way along the trail.
                float t0 = 0.08f + 0.9f * OrbMath.hash01(h);
                float start = t0 * total;
                // Length 2–4.5 times √scale with a random sign, so a bolt runs toward the head or
                // toward the tail.
                float length = (2f + 2.5f * OrbMath.hash01(h + 1)) * (float) Math.sqrt(scale)
                        * (OrbMath.hash01(h + 2) < 0.5f ? -1f : 1f);
                float ang0 = OrbMath.hash01(h + 3) * Mth.TWO_PI;
                // Every third bolt wraps half a turn around the trail; the rest swing up to ±0.7
                // rad.
                float sweep = i % 3 == 0 ? Mth.PI : (OrbMath.hash01(h + 4) - 0.5f) * 1.4f;
                // Bolts nearer the head stand further off the axis: 0.6 to 2.2 times spread.
                float dist = (0.6f + 1.6f * t0) * spread;
                for (int k = 0; k < segs; k++) {
                    float u = (float) k / (segs - 1);
                    // Arc length is clamped to the trail so pointAt never gets a value outside [0,
                    // total].
                    float s = Mth.clamp(start + length * u, 0f, total);
                    Vector3f base = pointAt(pts, along, n, s);
                    float ang = ang0 + sweep * u + (OrbMath.hash01(h + 20 + k) - 0.5f) * 0.8f;
                    float d = dist * (0.8f + 0.4f * OrbMath.hash01(h + 40 + k));
                    // base is a fresh vector from pointAt, so adding the sideways offset in place
                    // is what becomes bolt[k].
                    bolt[k] = base.add(new Vector3f(basis[0]).mul(Mth.cos(ang) * d))
                            .add(new Vector3f(basis[1]).mul(Mth.sin(ang) * d));
                    // taper is 1 at the bolt's middle and 0.4 at both ends.
                    float taper = 1f - 0.6f * Math.abs(2f * u - 1f);
                    w[k] = (0.06f * taper + 0.014f) * scale;
                    gw[k] = w[k] * 3.2f;
                    c[k] = OrbMath.argb(OrbMath.mixRgb(0xF2D6FF, 0x9A2CFF, Math.abs(2f * u - 1f)),
                            0.9f * alpha * (0.6f + 0.4f * taper));
                    gc[k] = OrbMath.argb(0x8A20FF, 0.32f * alpha * taper);
                }
                OrbGeometry.streak(vc, pose, bolt, gw, gc, segs, cam);
                OrbGeometry.streak(vc, pose, bolt, w, c, segs, cam);
                // occasional fork pointing away from the trail axis
                if (OrbMath.hash01(h + 14) < 0.6f) {
                    // The fork starts from bolt point 3 or 4, near the middle.
                    Vector3f from = bolt[3 + (int) (OrbMath.hash01(h + 15) * 2f)];
                    // The outward direction is taken from the trail point at the bolt's midpoint
                    // to the fork start.
                    Vector3f axisPoint = pointAt(pts, along, n, Mth.clamp(start + length * 0.5f, 0f, total));
                    Vector3f out = new Vector3f(from).sub(axisPoint);
                    if (out.lengthSquared() > 1e-6f) {
                        // The direction is normalised, bent by a hashed vector at 0.6 strength and
                        // normalised again; normalize works in place on out.
                        out.normalize().add(randomDir(h + 16).mul(0.6f)).normalize();
                        Vector3f[] fork = new Vector3f[4];
                        float[] fw = new float[4];
                        int[] fc = new int[4];
                        float forkLength = (0.8f + 1.2f * OrbMath.hash01(h + 17)) * scale;
                        for (int m = 0; m < 4; m++) {
                            float g = m / 3f;
                            float jig = m == 0 ? 0f : 0.25f * scale;
                            fork[m] = new Vector3f(from).add(new Vector3f(out).mul(g * forkLength))
                                    .add((OrbMath.hash01(h + 70 + m * 3) * 2f - 1f) * jig,
                                            (OrbMath.hash01(h + 71 + m * 3) * 2f - 1f) * jig,
                                            (OrbMath.hash01(h + 72 + m * 3) * 2f - 1f) * jig);
                            fw[m] = (0.035f * (1f - 0.7f * g) + 0.008f) * scale;
                            fc[m] = OrbMath.argb(OrbMath.mixRgb(0xE8C4FF, 0x8E18FF, g),
                                    0.85f * alpha * (1f - 0.5f * g));
                        }
                        OrbGeometry.streak(vc, pose, fork, fw, fc, 4, cam);
                    }
                }
            }
        });
        // rings spreading around each raw segment
        target.draw(BACK, (pose, vc) -> {
            // One ring per raw segment, centred on its midpoint and lying perpendicular to it.
            for (int i = 0; i < rawCount - 1; i++) {
                Vector3f dir = new Vector3f(raw[i + 1]).sub(raw[i]);
                // Zero-length segments are skipped, since they have no direction to orient a ring.
                if (dir.lengthSquared() < 1e-6f) continue;
                Vector3f[] rb = OrbGeometry.basis(dir.normalize());
                float t = (float) i / (rawCount - 1);
                // The i·0.37 offset staggers the rings so they do not pulse together.
                float phase = OrbMath.frac(age / 10f + i * 0.37f + seed * 0.01f);
                // Rings grow from 0.8 to 2.4 times their scale over a 10-unit cycle, and rings
                // nearer the head are larger.
                float rr = (0.8f + 1.6f * phase) * (0.5f + t) * spread;
                Vector3f center = new Vector3f(raw[i]).lerp(raw[i + 1], 0.5f);
                OrbGeometry.ring(vc, pose, center, rb[0], rb[1], rr, 0.1f * (1f - phase) + 0.02f, 48,
                        OrbMath.argb(0xC8A8FF, 0.2f * alpha * Mth.sin(phase * Mth.PI) * (0.4f + 0.6f * t) * calm),
                        0.06f, 5, age * 0.4f + i);
            }
        });
    }

    // faint guide lines running along the trail at four offsets around it
    public static void drawClearTrail(RedVisuals.Target target, Vector3f[] pts, int n, Vector3f cam,
                                      float age, float alpha, float size, float ready) {
        // At least two points are needed to form a line.
        if (n < 2 || alpha <= 0.003f) return;
        Vector3f axis = new Vector3f(pts[n - 1]).sub(pts[0]);
        // A trail whose endpoints nearly coincide has no usable axis and draws nothing.
        if (axis.lengthSquared() < 1e-3f) return;
        Vector3f[] b = OrbGeometry.basis(axis.normalize());
        // w is the orb's hit radius at this size, the same 1.26 factor as RADIUS.
        float w = 1.26f * size;
        target.draw(LINE, (pose, vc) -> {
            for (int layer = 0; layer < 4; layer++) {
                Vector3f[] p = new Vector3f[n];
                float[] tt = new float[n];
                int[] c0 = new int[n];
                // Four lines a quarter turn apart, starting 0.35 rad off the basis axes.
                float a0 = layer * Mth.HALF_PI + 0.35f;
                Vector3f off = new Vector3f(b[0]).mul(Mth.cos(a0)).add(new Vector3f(b[1]).mul(Mth.sin(a0)));
                for (int i = 0; i < n; i++) {
                    float u = (float) i / (n - 1);
                    float breathe = 1f + 0.06f * Mth.sin(age * 0.13f + i * 0.6f + layer);
                    // Lines run 1.55 hit radii off the path, breathing ±6%.
                    p[i] = new Vector3f(pts[i]).add(new Vector3f(off).mul(w * 1.55f * breathe));
                    // Points closer than 8 units to the camera are invisible, and full strength is
                    // reached at 16.
                    float face = OrbMath.smoothstep(8f, 16f, pts[i].distance(cam)); // fade out near the camera
                    // Both ends fade: in over the first 15% and out over the last 25%.
                    float ends = OrbMath.smoothstep(0f, 0.15f, u) * (1f - OrbMath.smoothstep(0.75f, 1f, u));
                    // ready thickens the lines up to double the base width at ready 1.
                    tt[i] = 0.018f * size * (1f + ready);
                    c0[i] = OrbMath.argb(0xB878FF, 0.23f * alpha * face * ends);
                }
                OrbGeometry.streak(vc, pose, p, tt, c0, n, cam);
            }
        });
    }

    /**
     * Finds the first cumulative length that reaches dist and interpolates within that segment, so
     * the cost is linear in n. Zero-length segments use t = 0. A dist past the end returns the
     * last point; callers keep dist within [0, total], since a negative dist would give a negative
     * t.
     */
    private static Vector3f pointAt(Vector3f[] pts, float[] prefix, int n, float dist) {
        for (int i = 1; i < n; i++) {
            if (prefix[i] >= dist) {
                float seg = prefix[i] - prefix[i - 1];
                float t = seg < 1e-5f ? 0f : (dist - prefix[i - 1]) / seg;
                return new Vector3f(pts[i - 1]).lerp(pts[i], t);
            }
        }
        return new Vector3f(pts[n - 1]);
    }

    /** A shockwave whose size is scaled by a variant's growth factor. */
    public static void drawShockwave(RedVisuals.Target target, Vector3f origin, Vector3fc L, Vector3fc U, float progress, float size, float age,
                                     float growth) {
        // Only the size changes; the growth factor is folded into it before delegating.
        drawShockwave(target, origin, L, U, progress, size * growth, age);
    }

    public static void drawShockwave(RedVisuals.Target target, Vector3f origin, Vector3fc L, Vector3fc U, float progress, float size, float age) {
        // Progress must be strictly between 0 and 1; outside that nothing is drawn.
        if (progress <= 0f || progress >= 1f) {
            return;
        }
        // The front races out early and slows: radius runs from 0.6·size to 4.8·size as the eased
        // progress goes from 0 to 1.
        float radius = size * (0.6f + 4.2f * OrbMath.easeOutCubic(progress));
        // Alpha at progress 0.5 is 0.5^1.4 ≈ 0.38.
        float alpha = (float) Math.pow(1f - progress, 1.4f);
        // distortion ring at the expanding front
        if (GojoShaders.distortion()) {
            // The warp front decays more slowly than the rings: 0.5^0.9 ≈ 0.54 at progress 0.5.
            float front = (float) Math.pow(1f - progress, 0.9f);
            // The card spans radius / 0.8, so the ring drawn on it lines up with the front radius.
            target.draw(GojoShaders.ring(), (pose, vc) ->
                    OrbGeometry.card(vc, pose, origin, L, U, radius / 0.8f,
                            GojoShaders.warp(1.0f, 0.30f, 0.90f, front)));
        }
        target.draw(LINE, (pose, vc) -> {
            // Ring width thins from 0.21·size to 0.03·size as progress reaches 1.
            OrbGeometry.ring(vc, pose, origin, L, U, radius, size * (0.18f * (1f - progress) + 0.03f), 80,
                    OrbMath.argb(0xE6D2FF, 0.7f * alpha), 0.05f * size, 7, age);
        });
        target.draw(BACK, (pose, vc) -> {
            // wider, fainter ring just outside the front
            OrbGeometry.ring(vc, pose, origin, L, U, radius * 1.15f, size * 0.4f * (1f - progress), 80,
                    OrbMath.argb(0x9A6CFF, 0.3f * alpha), 0.08f * size, 5, -age);
        });
    }

    // jagged arcs: 7-point polylines jabbed outward from the center with per-point
    // jitter, re-rolled on a 2-tick frame so they crackle instead of streaming
    private static void drawArcs(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f cam, float age,
                                 int seed, float r, float alpha, int count, float reach, int hot, int cool) {
        // Seven-point arcs share one set of arrays, each filled fully before its streak.
        int n = 7;
        Vector3f[] pts = new Vector3f[n];
        float[] w = new float[n];
        int[] c = new int[n];
        // frame steps every 2 age units and enters the hash, so arcs jump to new positions instead
        // of moving smoothly.
        int frame = (int) (age / 2f);
        for (int i = 0; i < count; i++) {
            // Same hash layout as drawBolts and drawLightning; drawMerge passes seed + 3 to keep
            // its arcs distinct.
            int h = seed * 53 + i * 977 + frame * 7919;
            // Arcs whose hash is above 0.75 are dropped this frame.
            if (OrbMath.hash01(h + 11) > 0.75f) continue;
            Vector3f dir = randomDir(h);
            // Near-zero directions are skipped before normalize.
            if (dir.lengthSquared() < 1e-4f) continue;
            dir.normalize();
            float len = (0.7f + 0.6f * OrbMath.hash01(h + 3)) * reach;
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1);
                // Distance runs linearly from 0.35r at the root to len·r at the tip. Example:
                // reach 2.6 with hash 0.5 gives len 2.6, so the tip sits at 2.6r.
                float rr = (0.35f + (len - 0.35f) * u) * r;
                // The root is not jittered, so each arc starts on its direction; later points
                // wander by up to ±0.35 per axis before normalising.
                float noise = k == 0 ? 0f : 0.35f;
                Vector3f d = new Vector3f(dir.x + (OrbMath.hash01(h + 20 + k * 3) * 2f - 1f) * noise,
                        dir.y + (OrbMath.hash01(h + 21 + k * 3) * 2f - 1f) * noise,
                        dir.z + (OrbMath.hash01(h + 22 + k * 3) * 2f - 1f) * noise).normalize();
                pts[k] = new Vector3f(center).add(d.mul(rr));
                // Width tapers from 0.036r to 0.006r, and colour moves from hot to cool while
                // alpha drops to 45% at the tip.
                w[k] = (0.03f * (1f - u) + 0.006f) * r;
                c[k] = OrbMath.argb(OrbMath.mixRgb(hot, cool, u), alpha * (1f - u * 0.55f));
            }
            OrbGeometry.streak(vc, pose, pts, w, c, n, cam);
        }
    }
}
