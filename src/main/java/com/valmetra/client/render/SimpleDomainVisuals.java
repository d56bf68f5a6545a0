/*
 * Draws a circular effect at the given feet position in three passes through the target: a dark
 * disc and rim, a teal glow with a white core, then cyan filament rings and rising arcs. Every
 * size and alpha scales by a smoothed form of the open amount, so the effect grows and fades in as
 * one piece. The time value animates the rings and arcs, sinceOn drives a single expanding ring
 * after switch-on, and seed changes where the arcs appear.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Ground disc, rim rings and rising arcs of the simple domain. */
public final class SimpleDomainVisuals {
    private static final int WHITE = 0xE9FDFF;
    private static final int CYAN = 0x69E9F2;
    private static final int TEAL = 0x1BB9D4;
    private static final int INK = 0x080E16;

    private static final Vector3f EAST = new Vector3f(1, 0, 0);
    private static final Vector3f SOUTH = new Vector3f(0, 0, 1);

    public static void draw(RedVisuals.Target target, Vector3f feet, float time,
                            float open, float sinceOn, int seed, boolean firstPerson) {
        // At open 0.003 or below nothing is drawn, so a closed effect costs no geometry.
        if (open <= 0.003F) return;
        float grown = OrbMath.smootherstep(open);
        // The radius grows from 0.288 at grown 0 to 2.4 at grown 1; for example, grown 0.5 gives
        // 2.4 × 0.56 = 1.344.
        float radius = 2.4F * (0.12F + 0.88F * grown);
        // Lifted 0.06 above the feet, and later passes add 0.005 and 0.009 more, so each layer
        // sits slightly above the one before it.
        Vector3f center = new Vector3f(feet).add(0, 0.06F, 0);

        // Dark base disc and rim.
        target.draw(BlastImpulse.TYPE, (pose, vc) -> {
            // The disc alpha is 0.48 × grown and the rim alpha is 0.78 × grown. This rim ring and
            // the cyan ring below take the same last two arguments, so they animate alike.
            OrbGeometry.disc(vc, pose, center, EAST, SOUTH, radius, 48,
                    OrbMath.argb(INK, 0.48F * grown));
            OrbGeometry.ring(vc, pose, center, EAST, SOUTH, radius, 0.082F,
                    72, OrbMath.argb(INK, 0.78F * grown), 0.025F, 11.0F, time * 0.21F);
        });

        target.draw(GojoShaders.glow(), (pose, vc) -> {
            // Teal interior glow with a brighter core slightly above it.
            OrbGeometry.disc(vc, pose, center, EAST, SOUTH, radius * 0.93F, 48,
                    OrbMath.argb(TEAL, 0.30F * grown));
            OrbGeometry.disc(vc, pose,
                    new Vector3f(center).add(0, 0.005F, 0), EAST, SOUTH,
                    radius * 0.52F, 32, OrbMath.argb(WHITE, 0.24F * grown));
        });

        target.draw(GojoShaders.filament(), (pose, vc) -> {
            Vector3f c = new Vector3f(center).add(0, 0.009F, 0);
            OrbGeometry.ring(vc, pose, c, EAST, SOUTH, radius, 0.032F, 72,
                    OrbMath.argb(CYAN, 0.87F * grown), 0.028F, 11.0F, time * 0.21F);
            // This ring runs only while sinceOn is in [0, 12). Over that time it expands from 0.46
            // to 1.07 of the radius, thins from 0.077 to 0.015 and fades to zero alpha.
            if (sinceOn >= 0.0F && sinceOn < 12.0F) {
                float t = sinceOn / 12.0F;
                OrbGeometry.ring(vc, pose, c, EAST, SOUTH,
                        radius * (0.46F + 0.61F * OrbMath.easeOutCubic(t)),
                        0.015F + 0.062F * (1.0F - t), 64,
                        OrbMath.argb(WHITE, grown * (1.0F - t)), 0.019F, 7.0F, time * 0.17F);
            }
            // Arcs that repeatedly rise from the rim, each cycle with a new random start and span.
            for (int i = 0; i < ClientConfig.effectCount(9); i++) {
                // Offsets of 0.618 per arc stagger the phases so arcs restart at different times.
                // The period is 15, 17 or 19 time units, depending on i mod 3.
                float offset = i * 0.618034F;
                float local = time / (15.0F + 2.0F * (i % 3)) + offset;
                // birth counts the cycles already completed and cycle is the fraction through the
                // current one; for example, local 3.4 gives birth 3 and cycle 0.4.
                int birth = (int) Math.floor(local);
                float cycle = local - birth;
                // Hashing seed, arc index and cycle count gives each cycle its own start angle,
                // span and climb, and these stay fixed until the next cycle begins.
                int id = seed * 919 + i * 757 + birth * 5303;
                float horizontal = 6.2831855F * OrbMath.hash01(id);
                // The arc fades in over the first 18% of its cycle and fades out over the last
                // 45%.
                float alive = grown
                        * OrbMath.smoothstep(0.0F, 0.18F, cycle)
                        * (1.0F - OrbMath.smoothstep(0.55F, 1.0F, cycle));
                float width = 0.62F + 0.88F * OrbMath.hash01(id + 1);
                // Arcs climb 0.65 in first person instead of 1.65, times a random factor between
                // 0.6 and 1.0.
                float climb = (firstPerson ? 0.65F : 1.65F)
                        * (0.60F + 0.40F * OrbMath.hash01(id + 2));
                Vector3f[] at = new Vector3f[9];
                float[] sizes = new float[9];
                int[] colours = new int[9];
                for (int p = 0; p < at.length; p++) {
                    float side = p / (at.length - 1.0F);
                    // The angle also advances by 0.8 radians across a cycle, so each arc drifts
                    // around the rim while it lives.
                    float circle = horizontal + width * side + cycle * 0.80F;
                    float ripple = (p % 2 == 0 ? 0.018F : -0.028F)
                            * Mth.sin(side * Mth.PI);
                    float spread = radius * (0.88F + 0.12F * side + ripple);
                    // Rise is quadratic in side, so an arc starts at rim height and curves upward
                    // toward its far end.
                    float rise = climb * grown * side * side * (0.76F + 0.24F * cycle);
                    at[p] = new Vector3f(c).add(Mth.cos(circle) * spread, rise,
                            Mth.sin(circle) * spread);
                    float arch = Mth.sin(side * Mth.PI);
                    // Width peaks mid-arc, where arch is 1, at 0.138 × grown and falls to 0.023 ×
                    // grown at both ends.
                    sizes[p] = (0.023F + 0.115F * (float) Math.pow(arch, 1.45F)) * grown;
                    // Points past 56% of the arc are white and the rest are cyan. Alpha follows
                    // arch, so both ends vanish.
                    colours[p] = OrbMath.argb(side > 0.56F ? WHITE : CYAN,
                            alive * arch);
                }
                OrbGeometry.streak(vc, pose, at, sizes, colours, at.length, new Vector3f());
                // Reuses the same points for a halo pass: 2.35 times wider and teal, with 27% of
                // the first pass's alpha, which is read from the top byte.
                for (int p = 0; p < sizes.length; p++) {
                    sizes[p] *= 2.35F;
                    colours[p] = OrbMath.argb(TEAL, (colours[p] >>> 24) / 255.0F * 0.27F);
                }
                OrbGeometry.streak(vc, pose, at, sizes, colours, at.length, new Vector3f());
            }
        });
    }

    private SimpleDomainVisuals() {}
}
