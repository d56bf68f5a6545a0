/*
 * Builds the vertex geometry of one blue well per call, as a fixed sequence of passes issued
 * through a RedVisuals.Target. drawAt reads size, alpha, juice, age, gather and the amplified flag
 * from BlueVisuals, picks a Palette, and then draws in order: shockwaves, lens card, background
 * distortion, translucent shells, core, corona or plasma card, flare billboards and line work. The
 * shells go through lumpy, which fills two row buffers with ring and turns each pair of rows into
 * quads with emit. Per-well variation comes from OrbMath.hash01 seeded by idx, usually mixed with
 * a time slot so shapes re-roll as age advances. The only shared state is the static palettes and
 * render types, which are never written after class load.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Visuals of the blue attraction well: a swirling sphere with a white core,
 * a lens distortion card, vortex cards, contracting wave rings, arcs,
 * inflowing streaks and plumes.
 *
 * <p>Amplified wells use a brighter palette and skip the twitchier details
 * (jitter, flicker, plumes, sparks); normal wells use the softer palette.
 * The shell layers are drawn through {@link #lumpy}, a lat/lon sphere whose
 * radius is displaced by travelling sine waves.
 */
public final class BlueOrbVisuals {

    /** Colors and strength of one well style. */
    private record Palette(
        int haze,         // outer haze shell
        int halo,         // halo shell and outer flare billboard
        int haloShift,    // halo color drift target
        int swirlOuter,   // outer swirl shell
        int swirlInner,   // inner swirl shell
        int inner,        // translucent shell around the core
        int core,         // white core
        int streakHead,   // inflow streak head
        int streakTail,   // inflow streak tail
        int flare,        // flare billboards
        float juice       // alpha factor of the shockwave rings
    ) {}

    /** Palette of amplified wells. */
    private static final Palette VIVID = new Palette(
        0x254AFF, 0x2CACFF, 0x526EFF, 0x72BDFF, 0x79DBFF, 0xB2E4FF,
        0xF0F8FF, 0xD0ECFF, 0x5466FF, 0x76C2FF, 1.0f);
    /** Softer palette of normal wells. */
    private static final Palette SOFT = new Palette(
        0x3557ED, 0x469FFF, 0x687FFF, 0x88B5FF, 0x91D7FF, 0xBADDF7,
        0xE8F4FF, 0xC6E2FF, 0x5C70D6, 0x88C0F2, 0.62f);

    /**
     * Built once at class load and reused by every draw; each wraps a BlueSphereLayer texture in
     * an eyes render type.
     */
    private static final RenderType BACK = RenderTypes.eyes(BlueSphereLayer.LINE_BACK);
    private static final RenderType VORTEX = RenderTypes.eyes(BlueSphereLayer.VORTEX);
    private static final RenderType CORE = RenderTypes.eyes(BlueSphereLayer.CORE);
    private static final RenderType FLARE = RenderTypes.eyes(BlueSphereLayer.FLARE);

    /**
     * Static helpers only; no instances.
     */
    private BlueOrbVisuals() {
    }

    /** Refractive-card half size and packed warp of a well. */
    public record Lens(float half, int warp) {}

    /** The lens card drawAt puts behind the well; it follows the gather, so it shows before the well has size. */
    public static Lens lens(BlueVisuals vis) {
        // For an amplified well with juice 1 and gather 0 the intensity is 0.85 * 1.0 * 1.0 =
        // 0.85; at gather 1 it becomes 1.275, which the min below clamps to 1.
        boolean amplified = vis.amplified();
        // Negative warp pulls the background inward.
        float lensIntensity = (amplified ? 0.85f : 0.62f) * (0.6f + 0.4f * vis.juice())
            * (1.0f + 0.5f * vis.gather());
        // Sizing by max(size, gather) lets the card grow during the gather while size is still
        // near zero: a normal well with size 0 and gather 0.4 gets half = 2.5 * 0.4 = 1.0.
        return new Lens((amplified ? 3.0f : 2.5f) * Math.max(vis.size(), vis.gather()),
            GojoShaders.warp(-Math.min(1f, lensIntensity), amplified ? 0.45f : 0.38f,
                amplified ? 0.30f : 0.40f, Math.min(1f, vis.alpha() * 1.2f)));
    }

    /** Renders one blue well slightly above the origin, with its appearance rings. */
    public static void draw(RedVisuals.Target t, Vector3fc left, Vector3fc up,
                            Vector3f cam, BlueVisuals vis, float shockT, int idx, boolean seizure) {
        // Places the well 0.65 above the local origin and always requests the appearance rings at
        // scale 1.
        drawAt(t, new Vector3f(0.0f, 0.65f, 0.0f),
            left, up, cam, vis, shockT, idx, seizure, true, 1.0f);
    }

    /**
     * Renders a blue well at {@code center} in the billboard frame given by
     * {@code left} and {@code up}.
     *
     * @param shockT      collapse progress; values in (0, 1) draw the collapse ring
     * @param seizure     also draw the black-flash aura
     * @param isAppearing draw the appearance shockwaves
     * @param amplify     scale of the appearance shockwave rings
     */
    public static void drawAt(RedVisuals.Target t, Vector3f center,
                              Vector3fc left, Vector3fc up,
                              Vector3f cam, BlueVisuals vis, float shockT, int idx,
                              boolean seizure, boolean isAppearing, float amplify) {
        // All per-frame inputs are read once here and captured by the lambdas below, so every pass
        // of one call sees the same values.
        boolean amplified = vis.amplified();
        Palette p = amplified ? VIVID : SOFT;
        float s = vis.size();
        float a = vis.alpha();
        float juice = vis.juice();
        float age = vis.age();

        // Works on a copy of center; the lambdas capture c.
        Vector3f c = new Vector3f(center);

        // Scales only the spin speed of the two swirl shells.
        float intense = amplified ? 1.6f : 1.0f;
        // Stays in [0, 1]; the halo color is mixed toward haloShift by spk * 0.5, so by at most
        // half.
        float spk = 0.5f + 0.5f * Mth.sin(age * 0.12f + idx);
        // Membrane noise amplitude of the shells; amplified wells stay almost round.
        float membrane = amplified ? 0.035f : 0.2f;
        // Amplified wells use a constant 1, so every term multiplied by flicker stays steady for
        // them.
        float flicker = amplified ? 1.0f : flicker(age, idx);

        // Fetched once and used for both the shockwave pass and the line-work pass.
        RenderType arcs = GojoShaders.filament();

        // Runs before the lens card and before the size check, so appearance and collapse rings
        // still show while the well is too small or faint for everything else.
        if (isAppearing || shockT > 0.0f) {
            t.draw(arcs, (m, v) ->
                drawShockwaves(v, m, c, left, up, cam, vis, shockT, p, idx, isAppearing, amplify));
        }

        // ── 1. Lens distortion card ─────────────────────────────────────────
        // The lens card comes before the size check, so it still shows while a well gathers at
        // near-zero size.
        if (GojoShaders.distortion()) {
            // Recomputed here rather than passed in, so the card drawn here matches what lens(vis)
            // returns to other callers for the same state.
            Lens lens = lens(vis);
            // The warp is packed into the card's vertices by OrbGeometry.card; the lens render
            // type reads it.
            t.draw(GojoShaders.lens(), (m, v) -> OrbGeometry.card(v, m, c, left, up, lens.half(), lens.warp()));
        }

        // Nothing else is drawn while the well is too small or too faint.
        if (s <= 0.002f || a <= 0.003f) return;

        // Called only after the size check, unlike the lens card and shockwaves.
        drawSpaceDistortion(t, c, left, up, cam, vis, idx);

        // ── 2. Translucent shells ───────────────────────────────────────────
        t.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (m, v) -> {
            // Outer haze, then the halo shell.
            float hazeRadius = 1.25f * s;
            // Layer index 0; each shell passes its own layer number so waves() gives it a
            // different wave set.
            lumpy(v, m, c, hazeRadius, 22, 40, cam,
                p.haze, (amplified ? 0.42f : 0.30f) * a * juice,
                BlueOrbVisuals::haze, 0f, 0f, membrane * 1.3f, age, idx, 0);

            // Sits between the swirl shells and the haze.
            float haloR = 1.05f * s;
            // With a = 1, juice = 1 and flicker = 1 the halo alpha is 0.8 * 1 * 1 * 1 = 0.8; the
            // profile d -> (d^2)^1.2 equals d^2.4, so the shell is brightest where it faces the
            // camera.
            lumpy(v, m, c, haloR, 20, 36, cam,
                OrbMath.mixRgb(p.halo, p.haloShift, spk * 0.5f), 0.8f * a * (0.55f + 0.45f * juice) * flicker,
                d -> BlueOrbVisuals.pow(d * d, 1.2f), 0f, 0f, membrane, age, idx, 1);
        });
        // Both swirl shells share the SWIRL layer in one draw call.
        t.draw(GojoShaders.sphere(BlueSphereLayer.SWIRL), (m, v) -> {
            // Twin counter-rotating swirl shells.
            float o = 0.72f * s;
            // Yaw grows with age, and pitch swings between 0.30 and 0.80 radians, so the outer
            // shell both spins and wobbles.
            lumpy(v, m, c, o, 22, 40, cam,
                p.swirlOuter, 1.0f * a * (0.5f + 0.5f * juice),
                d -> BlueOrbVisuals.pow(1.0f - OrbMath.edge(d), 0.55f),
                age * 0.11f * intense, 0.55f + 0.25f * Mth.sin(age * 0.031f), membrane * 1.3f, age, idx, 2);
            // Smaller radius, negative yaw rate and a pitch between -1.10 and -0.70 make this
            // shell turn against the outer one.
            o = 0.60f * s;
            lumpy(v, m, c, o, 20, 36, cam,
                p.swirlInner, 0.85f * a * (0.5f + 0.5f * juice),
                d -> BlueOrbVisuals.pow(1.0f - OrbMath.edge(d), 0.75f),
                -age * 0.16f * intense, -0.9f + 0.2f * Mth.cos(age * 0.027f), membrane * 1.5f, age, idx, 3);
        });

        // Normal wells let the core wander slightly around the fixed center.
        Vector3f cs = amplified ? new Vector3f()
            : jitter(age, idx).mul(0.06f * s);
        // Each jitter component stays within [-1, 1], so the core moves at most 0.06 * s from c
        // along each axis; amplified wells keep it exactly on c.
        Vector3f coreCenter = new Vector3f(c).add(cs);

        // For amplified wells this ranges from 0.87 to 1.13; normal wells add 0.12 times the
        // flicker deviation on top.
        float coreFlicker = 1.0f + 0.08f * Mth.sin(age * 1.9f)
            + 0.05f * Mth.sin(age * 3.3f + 1.0f)
            + (amplified ? 0.0f : 0.12f * (flicker - 1.0f));

        // ── 3. Core ─────────────────────────────────────────────────────────
        t.draw(CORE, (m, v) -> {
            // Translucent shell around the core.
            lumpy(v, m, c, 0.50f * s, 18, 32, cam, p.inner,
                (0.95f + 0.05f * vis.flash()) * a,
                d -> BlueOrbVisuals.pow(1.0f - OrbMath.edge(d), 1.0f),
                0f, 0f, membrane * 0.8f, age, idx, 4);

            // White core with a soft edge.
            float coreRadius = (0.27f * coreFlicker + 0.12f * vis.flash()) * s;
            // With coreFlicker 1 and flash 0 the radius is 0.27 * s, and a full flash adds 0.12 *
            // s for 0.39 * s; the alpha profile fades the last 30% of the edge value to zero.
            OrbGeometry.sphere(v, m, coreCenter.x, coreCenter.y, coreCenter.z, coreRadius,
                16, 28, cam, p.core, a,
                d -> 1.0f - OrbMath.smoothstep(0.70f, 1.0f, OrbMath.edge(d)), 0f, 0f);
        });

        // Plasma card for normal wells when enabled, otherwise the corona.
        if (!amplified && ClientConfig.plasma()) {
            // The plasma option only applies to normal wells; amplified wells always fall to the
            // corona branch.
            t.draw(GojoShaders.storm(), (m, v) ->
                stormCard(v, m, coreCenter, left, up, 1.12f * s,
                    OrbMath.argb(0x3A90FF, Math.min(1.0f, a * (0.85f + 0.25f * juice))), idx));
        } else {
            // Centered on c, not on coreCenter, so the corona does not follow the core's wander.
            EnergyCorona.draw(t, c, left, up,
                0.85f * s, 0x159FFF, a * (0.7f + 0.25f * juice));
        }
        // The two wide billboards sit on c and the two small ones on coreCenter, so only the inner
        // glow follows the core jitter.
        t.draw(FLARE, (m, v) -> {
            // Grows with juice and flash and carries the flicker.
            float bloom = (0.55f + 0.45f * juice) * (1.0f + 0.35f * vis.flash())
                * flicker;
            // Ranges from 0.44 to 1.0 and only scales the widest billboard.
            float slow = 0.72f + 0.18f * Mth.sin(age * 0.33f)
                + 0.10f * Mth.sin(age * 1.13f + idx);
            // Widest glow, tinted with the halo color.
            OrbGeometry.billboard(v, m, c, left, up, (amplified ? 3.6f : 2.6f) * s,
                OrbMath.argb(p.halo, (amplified ? 0.17f : 0.12f) * a * bloom * slow));
            // Mid-sized glow in the flare color.
            OrbGeometry.billboard(v, m, c, left, up, (amplified ? 2.2f : 1.7f) * s,
                OrbMath.argb(p.flare, (amplified ? 0.30f : 0.18f) * a * bloom));
            // Flare color mixed halfway toward white.
            OrbGeometry.billboard(v, m, coreCenter, left, up,
                (amplified ? 1.05f : 0.80f) * s,
                OrbMath.argb(OrbMath.mixRgb(p.flare, 0xFFFFFF, 0.5f),
                    (amplified ? 0.45f : 0.35f) * a * bloom));
            // The alpha is clamped because a plus flash terms can exceed 1.
            OrbGeometry.billboard(v, m, coreCenter, left, up,
                0.60f * s * coreFlicker,
                OrbMath.argb(0xFFFFFF,
                    Math.min(1.0f, 0.75f * a * flicker + 0.40f * vis.flash())));
        });

        // ── 4. Line work: flare lines, sparks, arcs, inflow, plumes ────────
        t.draw(arcs, (m, v) -> {
            // Long horizontal flare line plus a short vertical one through the core.
            float beam = (0.8f + 0.2f * Mth.sin(age * 0.9f)
                * Mth.sin(age * 0.37f)) * flicker;
            // Long arm runs along left with width along up.
            OrbGeometry.flareLine(v, m, coreCenter, left, up,
                (amplified ? 2.6f : 1.9f) * s, 0.05f * s,
                OrbMath.argb(0xB6E2FF, 0.55f * a * juice * beam));
            // Swapping up and left turns the same call into the short vertical line.
            OrbGeometry.flareLine(v, m, coreCenter, up, left,
                (amplified ? 0.90f : 0.75f) * s, 0.03f * s,
                OrbMath.argb(0xB6E2FF, 0.30f * a * juice * beam));

            // Up to two thin sparks at random angles, re-rolled every 2.5 ticks.
            if (!amplified) {
                // Integer bucket of age; the spark layout stays fixed inside a bucket and changes
                // between buckets.
                int slot = (int) (age / 2.5f);
                for (int s2 = 0; s2 < 2; s2++) {
                    // Mixes well, spark and bucket so the two sparks and successive buckets draw
                    // different values.
                    int h = idx * 131 + s2 * 977 + slot * 7919;
                    // A spark is drawn in a bucket only when its hash is at most 0.70.
                    if (OrbMath.hash01(h) > 0.70f) continue;
                    // The angle is the hash scaled by π.
                    float ang = OrbMath.hash01(h + 1) * Mth.PI;
                    // Direction of the spark inside the billboard plane.
                    Vector3f d = new Vector3f(left).mul(Mth.cos(ang))
                        .add(new Vector3f(up).mul(Mth.sin(ang)));
                    // Perpendicular to d within the same plane, used as the width axis.
                    Vector3f k = new Vector3f(left).mul(-Mth.sin(ang))
                        .add(new Vector3f(up).mul(Mth.cos(ang)));
                    // Length is between 0.70 * s and 1.20 * s for hash values between 0 and 1.
                    float len = (0.70f + 0.50f * OrbMath.hash01(h + 2)) * s;
                    OrbGeometry.flareLine(v, m, coreCenter, d, k, len, 0.012f * s,
                        OrbMath.argb(0xEAF6FF, 0.75f * a * flicker));
                }
            }

            // Arcs, inflow, plumes and the detail calls below all share the filament render type
            // of this pass.
            drawArcs(v, m, c, cam, vis, idx);
            // Uses the palette for streak colors, unlike the other helpers here.
            drawInflow(v, m, c, cam, vis, p, idx);
            // Plumes are skipped on amplified wells.
            if (!amplified) {
                drawPlumes(v, m, c, cam, vis, idx);
            }

            // Amplified wells pass 3 and normal wells 2 as the count argument.
            OrbDetails.accretion(v, m, c, cam, s, 0.8f * a * (0.5f + 0.5f * juice), age, idx,
                amplified ? 3 : 2, 0x2A50E8, 0xE8F6FF, amplified ? 0.40f : 0.30f);
            // Amplified wells request 16 motes, normal wells 11.
            OrbDetails.motes(v, m, c, left, up, s, a, age, idx,
                amplified ? 16 : 11, 0xDDF2FF, true);

            // Filaments start from coreCenter, so they follow the core's wander.
            OrbDetails.filaments(v, m, coreCenter, cam, 0.12f * s, 0.62f * s,
                0.60f * a * juice, age, idx, amplified ? 7 : 4, 0xFFFFFF, 0x6CB8FF);
        });

        // Drawn last, after every other pass of the well.
        if (seizure) {
            BlackFlashVisuals.drawAura(t, c, 0.90f * s, cam, age, idx, a);
        }
    }

    /** Irregular brightness wobble around 1 for normal wells. */
    static float flicker(float age, int idx) {
        // The product of two sines stays in [-1, 1] and drifts irregularly because the two rates
        // differ.
        float slow = Mth.sin(age * 0.83f + idx) * Mth.sin(age * 0.29f + idx * 0.7f);
        // The hash input steps once per 2/3 tick, so this term jumps rather than drifts;
        // subtracting 0.5 centers it.
        float fast = OrbMath.hash01(idx * 53 + (int) Math.floor(age * 1.5f)) - 0.5f;
        // Weights 0.14 and 0.2 keep the wobble around 1.
        return 1.0f + 0.14f * slow + 0.2f * fast;
    }

    /** Wandering offset with components roughly in [-1, 1]. */
    static Vector3f jitter(float age, int idx) {
        // Each component is 0.6 * sin + 0.4 * sin, so its magnitude never exceeds 1; unrelated
        // rates per axis keep the path from repeating quickly.
        return new Vector3f(0.6f * Mth.sin(age * 1.31f + idx) + 0.4f * Mth.sin(age * 2.97f + idx * 1.7f),
            0.6f * Mth.sin(age * 1.13f + idx * 2.3f) + 0.4f * Mth.sin(age * 3.41f + idx * 0.3f),
            0.6f * Mth.sin(age * 1.57f + idx * 0.9f) + 0.4f * Mth.sin(age * 2.53f + idx * 1.1f));
    }

    /**
     * Background distortion of the well: shrinking vortex cards, an
     * event-horizon band with contracting wave rings, a faint lens shell and
     * an outer ribbon ring.
     */
    private static void drawSpaceDistortion(RedVisuals.Target t, Vector3f c,
                                             Vector3fc left, Vector3fc up, Vector3f cam,
                                             BlueVisuals vis, int idx) {
        // Read once so the lambdas below see consistent values.
        float s = vis.size();
        float a = vis.alpha();
        float juice = vis.juice();
        float age = vis.age();
        boolean amplified = vis.amplified();
        float gather = vis.gather();
        // Vortex cards and wave rings scale with vs, so they already show while the well gathers
        // at zero size.
        float vs = Math.max(s, gather);
        // Brightens the vortex and wave rings while gathering: gather 1 gives 2.4 times the alpha.
        float pull = 1.0f + 1.4f * gather;
        // Three rotating cards shrinking toward the well, each on its own phase.
        t.draw(VORTEX, (m, v) -> {
            // Phases are spaced by 1/count, so the cards are a third of a life apart.
            int count = 3;
            float life = amplified ? 24.0f : 30.0f;
            float maxR = (amplified ? 3.4f : 3.0f) * vs;
            float minR = 1.0f * vs;
            int color = amplified ? 0x84C2FF : 0x9CB9EA;
            float maxA = (amplified ? 0.30f : 0.20f) * a * pull;
            float base = age * (amplified ? 0.045f : 0.040f);
            for (int i = 0; i < count; i++) {
                // Phase in [0, 1) of card i; it wraps once per life ticks.
                float f = OrbMath.frac(age / life + i / (float) count);
                // f = 0 gives maxR and f = 1 gives minR; a normal well with vs = 1 at f = 0.5 gets
                // 1 + 2 * 0.354 = 1.71.
                float vr = minR + (maxR - minR)
                    * (float) Math.pow(1.0f - f, 1.5f);
                // Fades in over the first 30% of the life and out over the last 28%, so the jump
                // at wrap-around is invisible.
                float alpha = maxA * OrbMath.smoothstep(0.0f, 0.30f, f)
                    * (1.0f - OrbMath.smoothstep(0.72f, 1.0f, f));
                // Mixes a global spin, a twist over the card's life, a per-card offset and idx.
                float ang = base + f * 2.2f + i * 2.1f + idx;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                // Rotates left and up by ang inside the billboard plane so the card texture turns.
                Vector3f l = new Vector3f(left).mul(ca).add(new Vector3f(up).mul(sa));
                Vector3f uq = new Vector3f(up).mul(ca).sub(new Vector3f(left).mul(sa));
                OrbGeometry.billboard(v, m, c, l, uq, vr, OrbMath.argb(color, alpha));
            }
        });
        // Band and wave rings share the BACK layer in one draw call.
        t.draw(BACK, (m, v) -> {
            // Event-horizon band plus four contracting wave rings.
            OrbGeometry.ring(v, m, c, left, up, 1.32f * s, 0.24f * s, 64,
                OrbMath.argb(0x0E0830, 0.30f * a * juice),
                (amplified ? 0.015f : 0.05f) * s, amplified ? 6.0f : 5.0f,
                age * (amplified ? 0.21f : 0.50f));
            // Four rings staggered by a quarter of ringLife.
            int rings = 4;
            float ringLife = amplified ? 16.0f : 20.0f;
            for (int i = 0; i < rings; i++) {
                // Counts completed cycles of ring i, so the hash below changes each time that ring
                // restarts.
                float slot = (float) Math.floor(age / ringLife + i / (float) rings);
                // Same phase as slot, but the fractional part.
                float f = OrbMath.frac(age / ringLife + i / (float) rings);
                float dec = 1.0f - f;
                // f = 0 gives 3.25 * vs and f = 1 gives 0.95 * vs; the squared decay makes the
                // ring shrink fastest early.
                float rr = (0.95f + 2.30f * dec * dec) * vs;
                // The last factor goes from 0.6 to 1.2, so rings brighten as they close in, before
                // the final fade.
                float alpha = (amplified ? 0.20f : 0.14f) * a * pull
                    * OrbMath.smoothstep(0.0f, 0.25f, f)
                    * (1.0f - OrbMath.smoothstep(0.80f, 1.0f, f))
                    * (0.60f + 0.60f * f);
                // Seeds the wobble of this ring for this cycle only.
                int h = idx * 31 + i * 7 + (int) slot * 131;
                // Amplified wells get a plain ring whose wobble decays with dec; normal wells get
                // wobblyRing.
                if (amplified) {
                    OrbGeometry.ring(v, m, c, left, up, rr,
                        0.035f * (0.60f + 0.80f * f) * vs, 64,
                        OrbMath.argb(0xA6D2FF, alpha),
                        0.03f * vs * dec, 5.0f, age * 0.35f + i * 2.1f + idx);
                } else {
                    // The wobble amount is multiplied by 0.5 + dec, from 1.5 at the start of a
                    // cycle down to 0.5 at the end.
                    wobblyRing(v, m, c, left, up, cam, rr,
                        0.035f * (0.60f + 0.80f * f) * vs,
                        OrbMath.argb(0xA6D2FF, alpha),
                        (0.05f + 0.06f * OrbMath.hash01(h)) * (0.5f + dec),
                        age, h);
                }
            }
        });
        // amp is 0 for amplified wells, so lumpy draws a plain sphere for them.
        t.draw(GojoShaders.sphere(BlueSphereLayer.LENS), (m, v) -> {
            // Faint lens shell around the well.
            lumpy(v, m, c, 1.55f * s, 28, 48, cam, 0xC6DEFF,
                (amplified ? 0.38f : 0.20f) * a * (0.5f + 0.5f * juice),
                d -> {
                    // Band profile: zero below q = 0.50, full from about 0.86 to 0.88, and back to
                    // zero at q = 1.
                    float q = OrbMath.edge(d);
                    return OrbMath.smoothstep(0.50f, 0.86f, q) * (1.0f - OrbMath.smoothstep(0.88f, 1.0f, q));
                },
                age * 0.05f, 0.40f + 0.30f * Mth.sin(age * 0.02f),
                amplified ? 0.0f : 0.07f, age, idx, 5);
        });
        // Outer ribbon ring at 1.42 * s, just outside the lens shell.
        t.draw(GojoShaders.filament(), (m, v) -> {
            if (amplified) {
                // Plain ring for amplified wells, with a wobble amplitude fixed at 0.022 * s.
                OrbGeometry.ring(v, m, c, left, up, 1.42f * s, 0.02f * s, 72,
                    OrbMath.argb(0xD0E8FF, 0.38f * a * juice),
                    0.022f * s, 7.0f, age * 0.55f);
            } else {
                // Normal wells use a fixed wobble of 0.07 and a seed derived from idx.
                wobblyRing(v, m, c, left, up, cam, 1.42f * s, 0.02f * s,
                    OrbMath.argb(0xD0E8FF, 0.32f * a * juice),
                    0.07f, age, idx * 7 + 3);
            }
        });
    }

    // ── Shockwaves on appearance and collapse ──────────────────────────────

    private static void drawShockwaves(VertexConsumer v, PoseStack.Pose m,
                                       Vector3f c, Vector3fc left, Vector3fc up, Vector3f cam,
                                       BlueVisuals vis, float shockT, Palette p, int idx,
                                       boolean appearing, float amplify) {
        // age is the tick clock for every timing below.
        float age = vis.age();
        // A positive cast time selects the timed-cast sequence; zero or less selects the instant
        // one.
        float castA = vis.castTicks();
        // Ring scale set by the caller.
        float k = amplify;
        // Appearance rings and the collapse ring are independent and can both draw in one call.
        if (appearing) {
            // Ring timings here stretch with castA.
            if (castA > 0.0f) {
                // Timed cast: 3 rings contracting inward, then one expanding echo ring.
                for (int i = 0; i < 3; i++) {
                    // Ring i starts 1.3 * i ticks later and lasts castA + 1.5 ticks; with castA =
                    // 10, ring 0 runs from age 0 to 11.5.
                    float f = (age - i * 1.3f) / (castA + 1.5f);
                    // Outside its window the ring is skipped entirely.
                    if (f <= 0.0f || f >= 1.0f) continue;
                    // Goes from 3.55 * k at f = 0 to 0.25 * k at f = 1.
                    float rr = (0.25f + 3.3f * (1.0f - OrbMath.easeInCubic(f))) * k;
                    // Peaks at f = 0.5 through the sine; each later ring is 25% dimmer, so ring 2
                    // has half the alpha of ring 0.
                    float aa = 0.50f * Mth.sin(f * Mth.PI) * p.juice * (1.0f - i * 0.25f);
                    OrbGeometry.ring(v, m, c, left, up, rr,
                        (0.02f + 0.04f * f) * k, 64,
                        OrbMath.argb(0xC2E2FF, aa), 0.03f * (1.0f - f) * k, 6.0f,
                        age * 0.5f + i);
                }
                // Delayed fading echo.
                float f = (age - castA - 5.0f) / 16.0f;
                // Outside (0, 1) the echo is not drawn.
                if (f > 0.0f && f < 1.0f) {
                    // Expands from 0.6 to 2.6 and, unlike the contracting rings, is not scaled by
                    // k.
                    float rr = 0.6f + 2.0f * OrbMath.easeOutCubic(f);
                    // Short fade-in over the first 15% of the window, then a slow fade-out.
                    float aa = 0.32f * OrbMath.smoothstep(0.0f, 0.15f, f)
                        * (float) Math.pow(1.0f - f, 1.5f) * p.juice;
                    // Thins from 0.062 to 0.012 over its life.
                    OrbGeometry.ring(v, m, c, left, up, rr,
                        0.05f * (1.0f - f) + 0.012f, 64,
                        OrbMath.argb(0xCDE6FF, aa), 0.02f, 6.0f, age);
                }
            } else {
                // Instant cast: 3 wobbly rings contracting into the center.
                for (int i = 0; i < 3; i++) {
                    // Each ring lasts 4 ticks, spaced 0.7 ticks apart; the 0.6 offset makes ring 0
                    // already 15% along at age 0.
                    float f = (age + 0.6f - i * 0.7f) / 4.0f;
                    // Rings outside their window are skipped.
                    if (f <= 0.0f || f >= 1.0f) continue;
                    // Shrinks from 2.75 * k to 0.15 * k.
                    float rr = (0.15f + 2.6f * (1.0f - OrbMath.easeInCubic(f))) * k;
                    // Later rings are 20% dimmer each.
                    float aa = 0.60f * Mth.sin(f * Mth.PI) * (1.0f - i * 0.2f);
                    // age * 2 makes the wobble travel twice as fast as on the background rings.
                    wobblyRing(v, m, c, left, up, cam, rr,
                        (0.02f + 0.03f * f) * k, OrbMath.argb(0xC8E6FF, aa),
                        0.12f * (1.0f - f), age * 2.0f, idx * 13 + i);
                }
                // 10 short needles rushing into the center during the first 4 ticks.
                float f0 = age / 4.0f;
                // Needles vanish once f0 reaches 1, at age 4.
                if (f0 < 1.0f) {
                    for (int i = 0; i < 10; i++) {
                        // Depends only on idx and the needle, so each needle keeps its direction
                        // for the whole burst.
                        int h = idx * 97 + i * 389;
                        // Needle direction within the billboard plane.
                        float ang = OrbMath.hash01(h) * Mth.TWO_PI;
                        Vector3f d = new Vector3f(left).mul(Mth.cos(ang))
                            .add(new Vector3f(up).mul(Mth.sin(ang)));
                        // The inner end starts 2.6 to 3.4 times k out and reaches the center as f0
                        // goes to 1.
                        float tail = (2.6f + 0.8f * OrbMath.hash01(h + 1))
                            * (1.0f - OrbMath.easeInCubic(f0)) * k;
                        // The outer end stays a fixed hashed distance beyond the tail.
                        float head = tail + (0.6f + 0.6f * OrbMath.hash01(h + 2)) * k;
                        // Index 0 is the outer head and index 1 the inner tail.
                        Vector3f[] pts = {
                            new Vector3f(c).add(new Vector3f(d).mul(head)),
                            new Vector3f(c).add(new Vector3f(d).mul(tail))
                        };
                        // The outer end is thin and transparent and the inner end wide and bright,
                        // with alpha peaking at mid-burst.
                        OrbGeometry.streak(v, m, pts,
                            new float[]{0.004f * k, 0.030f * k},
                            new int[]{OrbMath.argb(0x6CB8FF, 0f),
                                OrbMath.argb(0xEAF6FF, 0.75f * Mth.sin(f0 * Mth.PI))}, 2, cam);
                    }
                }
                // Two slow expanding rings after the pull-in.
                for (int i = 0; i < 2; i++) {
                    // Ring 0 runs from age 3 to 11, ring 1 from 5.5 to 17.5.
                    float f = (age - 3.0f - i * 2.5f) / (8.0f + 4.0f * i);
                    // Outside the window the ring is skipped.
                    if (f <= 0.0f || f >= 1.0f) continue;
                    // Ring 0 grows from 0.35 * k to 2.55 * k and ring 1 to 3.75 * k.
                    float rr = (0.35f + (2.2f + 1.2f * i) * OrbMath.easeOutCubic(f)) * k;
                    // Fades with (1 - f)^1.3; the second ring is at 55% strength.
                    float aa = 0.65f * (float) Math.pow(1.0f - f, 1.3f)
                        * (i == 0 ? 1.0f : 0.55f);
                    // Thinner as it grows, and its wobble halves by the end.
                    wobblyRing(v, m, c, left, up, cam, rr,
                        (0.08f * (1.0f - f) + 0.012f) * k,
                        OrbMath.argb(0xD8EEFF, aa),
                        0.10f * (1.0f - 0.5f * f), age * 2.0f, idx * 17 + i);
                }
            }
        }
        // Collapse: one ring shrinking toward the center.
        if (shockT > 0.0f && shockT < 1.0f) {
            // shockT = 0 gives 2.3 and shockT = 1 gives 0.1; not scaled by amplify.
            float rr = 0.1f + 2.2f * (1.0f - OrbMath.easeOutCubic(shockT));
            // Same cast test as the appearance rings, so a well's collapse ring matches the style
            // of its appearance.
            if (castA > 0.0f) {
                OrbGeometry.ring(v, m, c, left, up, rr, 0.05f, 64,
                    OrbMath.argb(0xCDE6FF, 0.5f * (1.0f - shockT) * p.juice), 0.02f, 6.0f, age);
            } else {
                // The seed idx * 19 differs from those of the appearance rings of the same well.
                wobblyRing(v, m, c, left, up, cam, rr, 0.05f,
                    OrbMath.argb(0xCDE6FF, 0.5f * (1.0f - shockT) * p.juice), 0.1f, age * 2.0f, idx * 19);
            }
        }
    }

    // ── Arcs: crawling streaks with a glow pass and occasional forks ───────

    private static void drawArcs(VertexConsumer v, PoseStack.Pose m,
                                 Vector3f c, Vector3f cam, BlueVisuals vis, int idx) {
        // Amplified wells get one more arc and a slower re-roll.
        boolean amplified = vis.amplified();
        int arcs = amplified ? 5 : 4;
        int pts = 10;
        // Point, width and color buffers are allocated once and refilled for every arc.
        Vector3f[] p = new Vector3f[pts];
        float[] w = new float[pts];
        float[] wg = new float[pts];
        int[] col = new int[pts];
        int[] cg = new int[pts];
        float s = vis.size();
        // Alpha shared by all arcs, lowered when juice is low.
        float a = vis.alpha() * (0.55f + 0.45f * vis.juice());
        // Slot length is 2 ticks on amplified wells and 1 on normal ones.
        int slot = (int) (vis.age() / (amplified ? 2.0f : 1.0f));
        for (int e = 0; e < arcs; e++) {
            // The config can switch off single arcs by index.
            if (!ClientConfig.decorative(e)) continue;
            // Mixes well, arc and slot so each arc re-rolls in every slot.
            int h = idx * 53 + e * 977 + slot * 7919;
            // Each arc is re-rolled per time slot and skipped in about a fifth of the slots.
            if (OrbMath.hash01(h + 11) > (amplified ? 0.75f : 0.80f)) continue;
            // Start direction of the arc.
            Vector3f d1 = dir(h);
            // Axis perpendicular to d1; near-parallel pairs give a tiny cross product and are
            // skipped.
            Vector3f raw = dir(h + 5).cross(d1);
            if (raw.lengthSquared() < 1e-4f) continue;
            raw.normalize();
            // Signed sweep angle, between 0.5 and 1.4 radians for hash values between 0 and 1.
            float turn = (0.5f + 0.9f * OrbMath.hash01(h + 6))
                * (OrbMath.hash01(h + 7) < 0.5f ? -1 : 1);
            // Outer end radius of the arc, in multiples of the well size.
            float reach = amplified ? 0.8f + 0.35f * OrbMath.hash01(h + 3)
                : 1.2f + 0.7f * OrbMath.hash01(h + 3);
            // Per-arc brightness factor.
            float flicker = 0.6f + 0.4f * OrbMath.hash01(h + 4);
            for (int k = 0; k < pts; k++) {
                // Parameter along the arc, 0 at the start and 1 at the end.
                float t = k / (float) (pts - 1);
                // The arc turns through its full angle over the first 60% and then runs straight
                // outward.
                float ang = turn * Math.min(1.0f, t / 0.6f);
                // Inner 60% climbs from 0.55 to 0.78 (normal) or 0.42 to 0.62 (amplified), then
                // heads to reach; at t = 0.333 a normal arc is at 0.55 + 0.23 * 0.556 = 0.68.
                float r = amplified
                    ? (t < 0.6f ? Mth.lerp(t / 0.6f, 0.42f, 0.62f) : Mth.lerp((t - 0.6f) / 0.4f, 0.62f, reach))
                    : (t < 0.6f ? Mth.lerp(t / 0.6f, 0.55f, 0.78f) : Mth.lerp((t - 0.6f) / 0.4f, 0.78f, reach));
                // Rotates d1 toward raw by ang.
                Vector3f d = new Vector3f(d1).mul(Mth.cos(ang))
                    .add(new Vector3f(raw).mul(Mth.sin(ang)));
                // No jitter on the first point, so each arc starts exactly on its base radius.
                float jitter = k == 0 ? 0f : 0.16f + 0.12f * t;
                // Jitters only the direction; normalize keeps the radius from r.
                d.add((OrbMath.hash01(h + 20 + k * 3) * 2 - 1) * jitter,
                    (OrbMath.hash01(h + 21 + k * 3) * 2 - 1) * jitter,
                    (OrbMath.hash01(h + 22 + k * 3) * 2 - 1) * jitter).normalize();
                // d.mul changes d itself, which is rebuilt on the next iteration.
                p[k] = new Vector3f(c).add(d.mul(r * s));
                // Tapers to 30% plus a small floor at the tip.
                w[k] = ((amplified ? 0.020f : 0.026f) * (1.0f - 0.7f * t) + 0.005f) * s;
                // Glow width is 3.6 times the core width.
                wg[k] = w[k] * 3.6f;
                // Color shifts along the arc and alpha halves toward the tip.
                col[k] = OrbMath.argb(OrbMath.mixRgb(0xF4FAFF, 0x9CD2FF, t),
                    a * flicker * (1.0f - t * 0.5f));
                cg[k] = OrbMath.argb(0x3D8CFF, 0.45f * a * flicker * (1.0f - 0.5f * t));
            }
            // The wide glow is emitted before the thin core line that lies on it.
            OrbGeometry.streak(v, m, p, wg, cg, pts, cam);
            // Same points, thin widths and bright colors.
            OrbGeometry.streak(v, m, p, w, col, pts, cam);
            // Every other arc gets a short fork from its middle section.
            if (e % 2 == 0) {
                // Picks one of the middle points as the fork base.
                int bi = 4 + (int) (OrbMath.hash01(h + 8) * 3);
                Vector3f base = p[bi];
                // Radial vector from the center to the fork base.
                Vector3f br = new Vector3f(base).sub(c);
                // Cross of a hashed direction with the radial gives a sideways axis.
                Vector3f rdir = dir(h + 9).cross(br);
                // Degenerate vectors skip only this fork; the fork is the arc's last step anyway.
                if (br.lengthSquared() < 1e-6f || rdir.lengthSquared() < 1e-6f) continue;
                // Fork heads halfway between outward and sideways.
                Vector3f fd = br.normalize().mul(0.7f).add(rdir.normalize().mul(0.7f)).normalize();
                Vector3f[] f = new Vector3f[4];
                float[] fw = new float[4];
                int[] fc = new int[4];
                // Fork length is scaled by s like the arc.
                float flen = (0.25f + 0.3f * OrbMath.hash01(h + 10)) * s;
                for (int k = 0; k < 4; k++) {
                    float t = k / 3.0f;
                    // As on the arcs, the first point has no jitter so the fork stays joined.
                    float jitter = k == 0 ? 0f : 0.06f * s;
                    f[k] = new Vector3f(base).add(new Vector3f(fd).mul(t * flen)).add(
                        (OrbMath.hash01(h + 40 + k * 3) * 2 - 1) * jitter,
                        (OrbMath.hash01(h + 41 + k * 3) * 2 - 1) * jitter,
                        (OrbMath.hash01(h + 42 + k * 3) * 2 - 1) * jitter);
                    fw[k] = (0.012f * (1.0f - 0.7f * t) + 0.004f) * s;
                    // Fades to 40% of the arc alpha at its tip.
                    fc[k] = OrbMath.argb(OrbMath.mixRgb(0xEAF6FF, 0x6CB8FF, t), a * flicker * (0.9f - 0.5f * t));
                }
                // Four points with no glow pass.
                OrbGeometry.streak(v, m, f, fw, fc, 4, cam);
            }
        }
    }

    // ── Plasma plumes: short curling streaks rising from the shell, each
    // alive for the first half of its own cycle. ─────────────────────────────

    private static void drawPlumes(VertexConsumer v, PoseStack.Pose m, Vector3f c, Vector3f cam,
                                   BlueVisuals vis, int idx) {
        float s = vis.size();
        float a = vis.alpha();
        float age = vis.age();
        // Buffers reused by every plume.
        int pts = 10;
        Vector3f[] p = new Vector3f[pts];
        float[] w = new float[pts];
        float[] wg = new float[pts];
        int[] col = new int[pts];
        int[] cg = new int[pts];
        for (int e = 0; e < 7; e++) {
            // The +20 offset lets the config gate plumes apart from arcs and inflow.
            if (!ClientConfig.decorative(e + 20)) continue;
            // Fixed per well and plume, so period and start phase do not change over time.
            int h0 = idx * 211 + e * 4099;
            // Cycle length is 7 to 13 ticks for hash values between 0 and 1.
            float period = 7.0f + 6.0f * OrbMath.hash01(h0);
            // Adding a hashed offset staggers plumes so they do not rise together.
            float t0 = age / period + OrbMath.hash01(h0 + 1);
            float f = OrbMath.frac(t0);
            // Plumes are dormant for the second half of their cycle.
            if (f > 0.5f) continue;
            // Maps the live half of the cycle onto [0, 1].
            float life = f / 0.5f;
            // Changes once per cycle, so each new plume gets a new direction and shape.
            int h = h0 + (int) Math.floor(t0) * 7919;
            Vector3f up = dir(h);
            Vector3f tan = dir(h + 3).cross(up);
            // Skips the plume when the cross product is near zero.
            if (tan.lengthSquared() < 1e-4f) continue;
            tan.normalize();
            // Rises to full length at life 0.4 and shrinks to zero by life 0.8, then stays at zero
            // until the cycle's live half ends.
            float rise = (float) Math.sin(Math.min(1.0f, life * 1.25f) * Mth.PI);
            float length = (0.35f + 0.5f * OrbMath.hash01(h + 4)) * rise;
            // Signed curl that grows as the plume ages.
            float bend = (0.8f + 1.2f * OrbMath.hash01(h + 5))
                * (OrbMath.hash01(h + 6) < 0.5f ? -1 : 1) * (0.4f + life);
            // Alpha envelope over the plume's life.
            float fade = Mth.sin(life * Mth.PI);
            for (int k = 0; k < pts; k++) {
                float t = k / (float) (pts - 1);
                // The angle grows with t squared, so the curl tightens toward the tip.
                float ang = bend * t * t * 0.6f;
                Vector3f d = new Vector3f(up).mul(Mth.cos(ang)).add(new Vector3f(tan).mul(Mth.sin(ang)));
                // Starts at 0.5 * s from the center and extends by length * s.
                p[k] = new Vector3f(c).add(d.mul((0.50f + length * t) * s));
                // Tapers to the 0.004 floor at the tip.
                w[k] = (0.040f * (float) Math.pow(1.0f - t, 0.8f) + 0.004f) * s;
                wg[k] = w[k] * 3.0f;
                // Bright near the base and fading toward the tip.
                col[k] = OrbMath.argb(OrbMath.mixRgb(0xFFFFFF, 0x8CC8FF, t), 0.85f * a * fade * (1.0f - 0.55f * t));
                cg[k] = OrbMath.argb(0x3A7CFF, 0.35f * a * fade * (1.0f - 0.4f * t));
            }
            // Glow pass first, then the core line.
            OrbGeometry.streak(v, m, p, wg, cg, pts, cam);
            OrbGeometry.streak(v, m, p, w, col, pts, cam);
        }
    }

    // ── Inflow streaks spiralling into the well, each on a random plane. ───

    private static void drawInflow(VertexConsumer v, PoseStack.Pose m, Vector3f c, Vector3f cam,
                                   BlueVisuals vis, Palette p, int idx) {
        boolean amplified = vis.amplified();
        // Amplified wells draw 22 streaks on a shorter cycle, normal wells 8.
        int n = amplified ? 22 : 8;
        float cycle = amplified ? 20.0f : 24.0f;
        float r0 = amplified ? 2.30f : 2.00f;
        int pts = 9;
        Vector3f[] pp = new Vector3f[pts];
        float[] w = new float[pts];
        int[] col = new int[pts];
        // Like the vortex cards, inflow uses max(size, gather) so it shows during the gather.
        float s = Math.max(vis.size(), vis.gather());
        // Gather 1 raises streak alpha by 1.8 times.
        float b = 1.0f + 0.8f * vis.gather();
        for (int e = 0; e < n; e++) {
            // Shares the decorative index space with the arcs.
            if (!ClientConfig.decorative(e)) continue;
            // Fixed per well and streak, so each streak keeps its plane, start angle and color.
            int h = idx * 977 + e * 131;
            Vector3f yRef = new Vector3f(OrbMath.hash01(h) * 2 - 1,
                OrbMath.hash01(h + 1) * 2 - 1, OrbMath.hash01(h + 2) * 2 - 1);
            // The first two basis vectors span the streak's plane.
            Vector3f[] b2 = OrbGeometry.basis(yRef);
            Vector3f u = b2[0], vv = b2[1];
            float birth = OrbMath.hash01(h + 3);
            float ang0 = OrbMath.hash01(h + 4) * Mth.TWO_PI;
            // Progress of the streak's head along the spiral, offset by birth so streaks are
            // staggered.
            float t0 = OrbMath.frac(vis.age() / cycle + birth);
            // About 30% of the streaks use a pale tail color.
            boolean white = OrbMath.hash01(h + 5) < 0.30f;
            for (int k = 0; k < pts; k++) {
                float f = k / (float) (pts - 1);
                // Points trail the head by up to 0.26 of the cycle; the tail point (f = 0) is
                // clamped at 0 early in the cycle.
                float t = Math.max(0.0f, t0 - 0.26f * (1.0f - f));
                // t = 0 gives (r0 + 0.22) * s and t = 1 gives 0.22 * s; a normal well at t = 0.5
                // is at (2 * 0.420 + 0.22) * s = 1.06 * s.
                float r = (r0 * (float) Math.pow(1.0f - t, 1.25f) + 0.22f) * s;
                // The spiral turns through 1.8π radians over one cycle.
                float ang = ang0 + t * Mth.PI * 1.8f;
                float cu = Mth.cos(ang) * r, cv = Mth.sin(ang) * r;
                // Point in the plane spanned by u and vv.
                pp[k] = new Vector3f(c).add(u.x * cu + vv.x * cv, u.y * cu + vv.y * cv, u.z * cu + vv.z * cv);
                // Narrows as the streak closes in on the center.
                w[k] = (0.060f * (1.0f - t) + 0.014f) * s * (amplified ? 1.0f : 0.8f);
                // Fades in and out over the spiral, and toward the streak's tail.
                float alpha = vis.alpha() * b * (0.45f + 0.55f * vis.juice())
                    * OrbMath.smoothstep(0.0f, 0.15f, t) * (1.0f - OrbMath.smoothstep(0.82f, 1.0f, t))
                    * (float) Math.pow(f, 1.1f);
                // The palette sets the head color; only the tail color is replaced on pale
                // streaks.
                int tail = white ? 0xA8DAFF : p.streakTail;
                // The mix toward the head color grows with both f and t.
                col[k] = OrbMath.argb(OrbMath.mixRgb(tail, p.streakHead, f * (0.4f + 0.6f * t)), alpha);
            }
            // Single pass, no glow.
            OrbGeometry.streak(v, m, pp, w, col, pts, cam);
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Ring drawn as a closed streak whose radius wobbles with three travelling
     * sines and whose width and alpha breathe along its length.
     */
    static void wobblyRing(VertexConsumer v, PoseStack.Pose m, Vector3f c,
                           Vector3fc left, Vector3fc up, Vector3f cam,
                           float radius, float width, int color, float wob, float age, int seed) {
        // Skips zero-size rings and fully transparent colors before allocating buffers.
        if (radius <= 1e-4f || (color >>> 24) == 0) return;
        // One extra point, because the last point at angle 2π repeats the first and closes the
        // loop.
        int n = ClientConfig.segments(56, 16) + 1;
        Vector3f[] pp = new Vector3f[n];
        float[] wd = new float[n];
        int[] colors = new int[n];
        // Three phases from consecutive seed values, so rings with different seeds wobble
        // differently.
        float p1 = OrbMath.hash01(seed) * Mth.TWO_PI;
        float p2 = OrbMath.hash01(seed + 1) * Mth.TWO_PI;
        float p3 = OrbMath.hash01(seed + 2) * Mth.TWO_PI;
        // The input color's alpha byte becomes the base alpha that breath scales.
        float a = (color >>> 24) / 255.0f;
        for (int i = 0; i < n; i++) {
            float ang = Mth.TWO_PI * i / (float) (n - 1);
            // Weights 0.55, 0.30 and 0.15 sum to 1, so nz stays in [-1, 1] and the radius within
            // radius * (1 ± wob).
            float nz = 0.55f * Mth.sin(2.0f * ang + p1 + age * 0.23f)
                + 0.30f * Mth.sin(3.0f * ang + p2 - age * 0.37f)
                + 0.15f * Mth.sin(5.0f * ang + p3 + age * 0.61f);
            // With wob = 0.1 the radius varies by at most 10%.
            float r = radius * (1.0f + wob * nz);
            pp[i] = new Vector3f(c).add(new Vector3f(left).mul(Mth.cos(ang) * r))
                .add(new Vector3f(up).mul(Mth.sin(ang) * r));
            // Stays in [0.10, 1.00].
            float breath = 0.55f + 0.45f * Mth.sin(3.0f * ang + p2 + age * 0.50f);
            // Width ranges from 0.76 to 1.30 times the given width.
            wd[i] = width * (0.7f + 0.6f * breath);
            // Alpha follows the same breath as width.
            colors[i] = OrbMath.argb(color, a * breath);
        }
        // Streak through all n points.
        OrbGeometry.streak(v, m, pp, wd, colors, n, cam);
    }

    /** Pseudo-random unit direction from three hash slots; falls back to +Y. */
    private static Vector3f dir(int h) {
        // Each component is the hash mapped by * 2 - 1.
        Vector3f d = new Vector3f(OrbMath.hash01(h) * 2 - 1,
            OrbMath.hash01(h + 1) * 2 - 1, OrbMath.hash01(h + 2) * 2 - 1);
        // Avoids normalizing a near-zero vector.
        if (d.lengthSquared() < 1e-4f) d.set(0f, 1f, 0f);
        return d.normalize();
    }

    /** Band-shaped alpha profile of the outer haze shell. */
    private static float haze(float d) {
        // Edge value of d.
        float c = OrbMath.edge(d);
        // Rises from 0.20 to full at 0.72, then falls to zero at 1.
        return OrbMath.smoothstep(0.20f, 0.72f, c) * (1.0f - OrbMath.smoothstep(0.72f, 1.0f, c));
    }

    /**
     * Clamps negative bases to 0 because Math.pow returns NaN for a negative base with a
     * fractional exponent.
     */
    private static float pow(float d, float e) {
        return (float) Math.pow(Math.max(0.0f, d), e);
    }

    /**
     * Lat/lon sphere whose radius is displaced by four travelling sine waves
     * over the rotated surface direction. Falls back to a plain sphere when
     * {@code amp} is negligible; draws nothing when too small or too faint.
     */
    static void lumpy(VertexConsumer v, PoseStack.Pose m, Vector3f c, float r,
                      int lat, int lon, Vector3f view, int color, float alpha,
                      OrbGeometry.AlphaProfile profile, float yaw, float pitch,
                      float amp, float age, int idx, int layer) {
        // Below this amplitude the waves are skipped and the shell becomes a plain sphere with the
        // same arguments.
        if (amp <= 0.001f) {
            OrbGeometry.sphere(v, m, c.x, c.y, c.z, r, lat, lon, view,
                color, alpha, profile, yaw, pitch);
            return;
        }
        // Only reached on the wave path.
        if (r <= 1e-4f || alpha <= 0.002f) return;
        // Mesh resolution goes through the config before building buffers.
        lat = ClientConfig.segments(lat, 6);
        lon = ClientConfig.segments(lon, 12);
        // Guards the divisions by lat and lon below.
        if (lat <= 0 || lon <= 0) return;
        // Wave set depends on the seed and layer, so stacked shells move independently.
        float[] w = waves(idx, layer, age);
        // Trig of yaw and pitch is done once instead of per vertex.
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        // Seven floats per vertex: position, normal and alpha; lon + 1 entries per row because the
        // seam vertex is stored twice for U = 0 and U = 1.
        float[] prev = new float[(lon + 1) * 7];
        float[] next = new float[(lon + 1) * 7];
        // Row 0 is the pole at the top.
        ring(prev, 0, lat, lon, c, r, view, color, alpha, profile, cy, sy, cp, sp, amp, w);
        // Each pass builds one new row and emits quads between it and the previous one.
        for (int i = 0; i < lat; i++) {
            ring(next, i + 1, lat, lon, c, r, view, color, alpha, profile, cy, sy, cp, sp, amp, w);
            // V coordinates of the two rows.
            float ta = i / (float) lat, tb = (i + 1) / (float) lat;
            for (int j = 0; j < lon; j++) {
                float ua = j / (float) lon, ub = (j + 1) / (float) lon;
                // Corners in order (j, top), (j + 1, top), (j + 1, bottom), (j, bottom) form one
                // quad.
                emit(v, m, prev, j, ua, ta, color);
                emit(v, m, prev, j + 1, ub, ta, color);
                emit(v, m, next, j + 1, ub, tb, color);
                emit(v, m, next, j, ua, tb, color);
            }
            // Swapping the arrays means each row is computed once and the old buffer is reused.
            float[] sw = prev; prev = next; next = sw;
        }
    }

    /** Four waves, 6 floats each: unit direction xyz, spatial frequency,
     *  phase and weight; the weights sum to 1. */
    private static float[] waves(int idx, int layer, float age) {
        // Four waves of six floats each.
        float[] w = new float[24];
        // Spatial frequencies, lowest first.
        float[] rate = {2.10f, 3.0f, 4.2f, 5.6f};
        // Raw weights summing to 1.14.
        float[] amp = {0.50f, 0.30f, 0.20f, 0.14f};
        // Alternating signs make neighboring waves travel in opposite directions.
        float[] spd = {0.31f, -0.47f, 0.63f, -0.83f};
        for (int k = 0; k < 4; k++) {
            // Depends on idx, layer and wave only, so directions stay fixed over time.
            int h = idx * 811 + layer * 97 + k * 31;
            Vector3f d = new Vector3f(OrbMath.hash01(h) - 0.5f, OrbMath.hash01(h + 1) - 0.5f,
                OrbMath.hash01(h + 2) - 0.5f);
            // Avoids normalizing a near-zero vector.
            if (d.lengthSquared() < 1e-4f) d.set(0f, 1f, 0f);
            d.normalize();
            w[k * 6] = d.x;
            w[k * 6 + 1] = d.y;
            w[k * 6 + 2] = d.z;
            w[k * 6 + 3] = rate[k];
            // Phase advances with time, a bit faster on outer layers, from a random start.
            w[k * 6 + 4] = age * spd[k] * (1.0f + 0.25f * layer)
                + OrbMath.hash01(h + 3) * Mth.TWO_PI;
            // Dividing by the sum 1.14 makes the weights total 1, so the noise stays within [-1,
            // 1] and the radius within r * (1 ± amp).
            w[k * 6 + 5] = amp[k] / 1.14f;
        }
        return w;
    }

    /**
     * Fills one latitude row of the buffer: rotated direction, wave-displaced position, and
     * view-based alpha.
     */
    private static void ring(float[] buf, int i, int lat, int lon, Vector3f c, float r,
                             Vector3f view, int color, float alpha, OrbGeometry.AlphaProfile profile,
                             float cy, float sy, float cp, float sp, float amp, float[] w) {
        // Polar angle from 0 at row 0 to π at row lat.
        float th = Mth.PI * i / lat;
        float st = Mth.sin(th), ct = Mth.cos(th);
        for (int j = 0; j <= lon; j++) {
            // Longitude angle from 0 to 2π.
            float ph = Mth.TWO_PI * j / lon;
            // Unit direction on the unrotated sphere.
            float lx = st * Mth.cos(ph), ly = ct, lz = st * Mth.sin(ph);
            // Tilt about the x axis, then spin about the y axis.
            float y1 = ly * cp - lz * sp, z1 = ly * sp + lz * cp;
            // The y axis spin uses the x value and the tilted z.
            float rx = lx * cy + z1 * sy, ry = y1, rz = -lx * sy + z1 * cy;
            float noise = 0;
            for (int k = 0; k < 4; k++) {
                // Projection of the direction onto the wave direction.
                float wr = w[k * 6] * rx + w[k * 6 + 1] * ry + w[k * 6 + 2] * rz;
                noise += w[k * 6 + 5] * Mth.sin(wr * w[k * 6 + 3] + w[k * 6 + 4]);
            }
            // Radius scaled by 1 + amp * noise.
            float rr = r * (1.0f + amp * noise);
            float px = c.x + rx * rr, py = c.y + ry * rr, pz = c.z + rz * rr;
            // Vector from the displaced point to the viewer.
            float vx = view.x - px, vy = view.y - py, vz = view.z - pz;
            float d2 = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Absolute cosine between the surface direction and the view vector: 1 facing the
            // camera, near 0 at the silhouette; a viewer on the vertex falls back to 1.
            float d = d2 < 1e-5f ? 1f : Math.abs((rx * vx + ry * vy + rz * vz) / d2);
            // Offset of vertex j in the 7-float layout read by emit.
            int o = j * 7;
            buf[o] = px;
            buf[o + 1] = py;
            buf[o + 2] = pz;
            // The normal is the undisplaced rotated direction.
            buf[o + 3] = rx;
            buf[o + 4] = ry;
            buf[o + 5] = rz;
            // Alpha comes from the profile, with its input clamped to at most 1.
            buf[o + 6] = alpha * profile.alpha(Math.min(1.0f, d));
        }
    }

    /**
     * Reads back one vertex stored by ring and passes it to OrbGeometry.vertex.
     */
    private static void emit(VertexConsumer v, PoseStack.Pose m, float[] buf, int j, float u, float t, int color) {
        int o = j * 7;
        // The stored alpha is applied to the shell color here.
        OrbGeometry.vertex(v, m, buf[o], buf[o + 1], buf[o + 2], u, t,
            OrbMath.argb(color, buf[o + 6]), buf[o + 3], buf[o + 4], buf[o + 5]);
    }

    /** Camera-facing quad for the storm shader; the U offset carries a
     *  per-instance phase derived from {@code idx}. */
    static void stormCard(VertexConsumer v, PoseStack.Pose m, Vector3f c,
                          Vector3fc left, Vector3fc up, float size, int argb, int idx) {
        float r = size * 1.7f; // pad so the effect rarely clips a quad edge
        if (r <= 1e-4f || (argb >>> 24) == 0) return;
        // floorMod keeps the phase non-negative for negative idx: idx = -1 gives 63 and ph = 126.
        float ph = 2.0f * Math.floorMod(idx, 64);
        // Half-extent vectors along left and up.
        float lx = left.x() * r, ly = left.y() * r, lz = left.z() * r;
        float ux = up.x() * r, uy = up.y() * r, uz = up.z() * r;
        // Corner +left +up with U = ph and V = 0.
        OrbGeometry.vertex(v, m, c.x + lx + ux, c.y + ly + uy, c.z + lz + uz, 0.f + ph, 0.f, argb);
        // U spans from ph to ph + 1 across the quad, keeping the integer offset as the phase.
        OrbGeometry.vertex(v, m, c.x - lx + ux, c.y - ly + uy, c.z - lz + uz, 1.f + ph, 0.f, argb);
        // Corner -left -up.
        OrbGeometry.vertex(v, m, c.x - lx - ux, c.y - ly - uy, c.z - lz - uz, 1.f + ph, 1.f, argb);
        // Corner +left -up closes the quad.
        OrbGeometry.vertex(v, m, c.x + lx - ux, c.y + ly - uy, c.z + lz - uz, 0.f + ph, 1.f, argb);
    }
}
