/*
 * Draws up to three expanding spherical shock shells around a Purple projectile, each with two rim
 * rings. drawProjectile derives a scale from the variant and a starting core radius from
 * NukeTimeline.expansion, then calls draw. In draw, a new pulse starts every 16 ticks of age, and
 * each pulse lasts 32 ticks.
 */
package com.valmetra.client.render;

import com.valmetra.ability.PurpleStats;
import com.valmetra.entity.NukeTimeline;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Expanding shockwave pulses around a Purple projectile: up to three staggered spherical shells,
 * each with a bright rim ring.
 */
public final class PurpleImpulseVisuals {
    public static final float BASIC_SCALE = 0.50F;
    public static final float AMPLIFIED_SCALE = 0.80499995F;

    private static final float PULSE_INTERVAL = 16.0F;
    private static final float PULSE_DURATION = 32.0F;

    private PurpleImpulseVisuals() { }

    // amplified maps to variant 1, otherwise variant 0
    public static void drawProjectile(final RedVisuals.Target target, final Vector3f center,
                                       final Vector3fc left, final Vector3fc up, final Vector3f cam,
                                       final float age, final float fade, final boolean amplified) {
        // Converts the flag to a variant: 1 if amplified, else 0.
        drawProjectile(target, center, left, up, cam, age, fade, amplified ? 1 : 0);
    }

    public static void drawProjectile(final RedVisuals.Target target, final Vector3f center,
                                       final Vector3fc left, final Vector3fc up, final Vector3f cam,
                                       final float age, final float fade, final int variant) {
        final float baseScale = variant > 0 ? AMPLIFIED_SCALE : BASIC_SCALE;
        // Variant 2 enlarges the amplified size by the ratio of the TWO_HUNDRED to AMPLIFIED
        // visual scales, and every variant is multiplied by PurpleView.growth.
        final float scale = baseScale * (variant == 2 ? PurpleStats.TWO_HUNDRED.visualScale()
                / PurpleStats.AMPLIFIED.visualScale() : 1.0F) * PurpleView.growth(variant);
        // Expansion is sampled 34 ticks ahead of age, and the core radius never drops below 0.8.
        final float grownCore = Math.max(0.8F,
                27.6F * NukeTimeline.expansion(34.0F + age));
        draw(target, center, left, up, cam, age, fade, grownCore * 1.015F * scale, scale, scale);
    }

    static void draw(final RedVisuals.Target target, final Vector3f center, final Vector3fc left,
                     final Vector3fc up, final Vector3f cam, final float age, final float fade,
                     final float coreRadius, final float travelScale, final float rimScale) {
        // Fades at or below 0.003 draw nothing.
        if (fade <= 0.003F) return;
        for (int pulse = 0; pulse < 3; pulse++) {
            // Pulse n is visible only while age lies between 16n and 16n+32; e.g. at age 40, pulse
            // 0 gives 1.25 and is skipped, pulse 1 gives 0.75 and pulse 2 gives 0.25.
            final float pulseTime = (age - pulse * PULSE_INTERVAL) / PULSE_DURATION;
            if (pulseTime <= 0.0F || pulseTime >= 1.0F) continue;
            // Each shell starts at the core radius and travels up to 38 times travelScale further,
            // quickly at first and then slowing.
            final float radius = coreRadius + 38.0F * travelScale * OrbMath.easeOutCubic(pulseTime);
            // The pulse fades in over its first 9 percent and fades out from 55 percent on.
            final float envelope = OrbMath.smoothstep(0.0F, 0.09F, pulseTime)
                    * (1.0F - OrbMath.smoothstep(0.55F, 1.0F, pulseTime));
            final float alpha = envelope * (float) Math.pow(1.0F - pulseTime, 0.65F) * fade;
            // Rim thickness shrinks as the pulse ages and is capped at 30 percent of the radius.
            final float thickness = Math.min((0.45F + 1.70F * (1.0F - pulseTime)) * rimScale, radius * 0.30F);

            // A slightly larger purple shell with edge exponent 7 sits over a white shell with
            // exponent 18, which is confined more tightly to the rim.
            target.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (pose, vc) -> {
                OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, radius * 1.015F, 24, 64,
                        cam, 0x9F38FF, 0.28F * alpha,
                        f -> (float) Math.pow(OrbMath.edge(f), 7.0), 0.0F, 0.0F);
                OrbGeometry.sphere(vc, pose, center.x, center.y, center.z, radius, 24, 64,
                        cam, 0xFAEFFF, 0.42F * alpha,
                        f -> (float) Math.pow(OrbMath.edge(f), 18.0), 0.0F, 0.0F);
            });
            // A wide dim purple ring and a thin bright white ring share the shell's radius.
            target.draw(GojoShaders.filament(), (pose, vc) -> {
                OrbGeometry.ring(vc, pose, center, left, up, radius, thickness * 2.50F, 144,
                        OrbMath.argb(0xB25CFF, 0.50F * alpha), 0.0F, 1.0F, 0.0F);
                OrbGeometry.ring(vc, pose, center, left, up, radius, thickness * 0.42F, 144,
                        OrbMath.argb(0xFFFFFF, 0.90F * alpha), 0.0F, 1.0F, 0.0F);
            });
        }
    }
}
