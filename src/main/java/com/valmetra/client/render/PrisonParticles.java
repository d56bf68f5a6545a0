/*
 * Builds camera-facing glow sprites for the prison eye; mote() derives each sprite purely from its
 * index, seed, phase and age, so identical inputs give identical frames. draw() loops over a
 * config-scaled count of motes, skips those that are nearly transparent, and orients each quad
 * towards the camera through OrbGeometry.basis. It then layers on ring and flare effects tied to
 * each phase. The ring and flare helpers share the fallback draw uses when the camera sits on a
 * point.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.prison.PrisonRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Deterministic glow motes, rings and flares around the prison eye during the absorb (2),
 * cleave (4) and release (5) phases. All sprites are camera-facing billboards in the glow buffer.
 */
public final class PrisonParticles {
    /**
     * Static helpers only; no instances.
     */
    private PrisonParticles() {}

    public record Mote(Vector3f position, float radius, float alpha, int color) {}

    /** Computes one mote's position, size, alpha and colour from its index, the phase and its age.
     *  Every fourth mote is a small bright fleck; of the rest, every third uses the second colour. */
    public static Mote mote(int phase, float age, int i, Vector3f eye, Vector3f victim, int seed) {
        // Hashing seed plus i*79 gives each mote a fixed offset, so motes stay staggered from
        // frame to frame.
        final float offset = OrbMath.hash01(seed + i * 79);
        float t = age * 0.016f + offset;
        // Keeps only the fractional part, so each mote loops every 62.5 age units; age 100 with
        // offset 0.3 gives 1.9, so t = 0.9.
        t -= Math.floor(t);
        final float ease = PrisonRules.smooth(0f, 1f, t);
        // sin²(πt) is 0 at both ends of a loop and 1 at t = 0.5, so motes fade in and out as they
        // wrap.
        final float sway = (float) (Math.sin(Math.PI * t) * Math.sin(Math.PI * t));
        // Stepping by about the golden angle spreads the indices evenly around the orbit.
        final float angle = i * 2.39996f + age * 0.07f + t * 6.28f;
        final boolean release = phase == 5;
        // During release the path runs from the eye out to the victim; otherwise motes are drawn
        // in from the victim.
        final Vector3f from = release ? eye : victim;
        final Vector3f to = release ? victim : eye;
        final Vector3f position = new Vector3f(from).lerp(to, ease);
        // The orbit radius shrinks from 0.8 at ease 0 to 0.18 at ease 1; during release it is
        // further scaled by an extra ramp over t.
        final float radius = (0.18f + 0.62f * (1f - ease)) * (release ? PrisonRules.smooth(0f, 0.35f, t) : 1f);
        // Flattened orbit: the full radius on x, 0.75 of it on y at 1.3× the angle, and 0.36 of it
        // on z.
        position.add((float) Math.cos(angle) * radius,
                (float) Math.sin(angle * 1.3f) * radius * 0.75f,
                (float) Math.sin(angle) * radius * 0.36f);
        float parAlpha = sway;
        if (phase == 4) { // motes spread outward and upward from the eye, then fade
            // Cleave discards the lerped path entirely: the mote sits 0.2 + t out from the eye and
            // rises 0.9·t.
            position.set(eye).add((float) Math.cos(angle) * (0.2f + t),
                    t * 0.9f, (float) Math.sin(angle) * (0.2f + t));
            parAlpha = sway * (1f - PrisonRules.smooth(2f, 24f, age));
        } else if (release) {
            parAlpha *= PrisonRules.smooth(0f, 6f, age) * (1f - PrisonRules.smooth(48f, 60f, age));
        } else {
            parAlpha *= PrisonRules.smooth(0f, 10f, age);
        }
        // Flecks get a radius of 0.035 + 0.035·offset at 0.95 alpha; other motes get 0.12 +
        // 0.15·offset at 0.6.
        final boolean bright = i % 4 == 0;
        final int color = bright
                ? (release ? 0xFFE8BD : 0xE5CFAF)
                : (i % 3 == 0 ? 0xC55959 : 0x792B3A);
        return new Mote(position, bright ? 0.035f + 0.035f * offset : 0.12f + 0.15f * offset,
                parAlpha * (bright ? 0.95f : 0.6f), color);
    }

    public static void draw(GojoLayers.Buffers buffers, PoseStack.Pose pose, int phase, float age,
                            Vector3f eye, Vector3f victim, Vector3f camera, int seed) {
        // Every other phase draws nothing at all.
        if ((phase != 2
                && phase != 4 && phase != 5)) return;
        final VertexConsumer add = buffers.getBuffer(GojoShaders.glow());
        final int count = ClientConfig.effectCount(84);
        for (int i = 0; i < count; i++) {
            final Mote mote = mote(phase, age, i, eye, victim, seed);
            if (mote.alpha() < 0.003f) continue;
            final Vector3f viewer = new Vector3f(camera).sub(mote.position());
            // A camera exactly on the mote would make normalize divide by zero, so +Z is used
            // instead.
            if (viewer.lengthSquared() < 1e-9f) viewer.set(0f, 0f, 1f);
            final Vector3f[] basis = OrbGeometry.basis(viewer.normalize());
            OrbGeometry.billboard(add, pose, mote.position(), basis[0], basis[1], mote.radius(),
                    OrbMath.argb(mote.color(), mote.alpha()));
        }

        // Closing ring and flash as the absorb phase seals.
        if (phase == 2 && age > 64f) {
            // The ring only starts after age 64, which is g = 0.8, the lower edge of the ramp on
            // the next line.
            final float g = age / 80f;
            final float e = PrisonRules.smooth(0.8f, 0.99f, g);
            // The radius closes from 1.82 toward 0.12 as e rises.
            final float radius = 0.12f + 1.7f * (1f - e);
            // sin(πe) makes the ring brightest midway through sealing and invisible at both ends.
            final float alpha = (float) Math.sin(Math.PI * e) * 0.7f;
            final int rings = ClientConfig.effectCount(36);
            for (int i = 0; i < rings; i++) {
                // Angles are evenly spaced and rotate backwards by 0.06 rad per age unit.
                final float a = i * 6.2831855f / rings - age * 0.06f;
                final float wobble = 1f + 0.12f * (float) Math.sin(i * 2.7f + age * 0.4f);
                final Vector3f point = ring(eye, camera, a, radius * wobble);
                flare(add, pose, point, camera, 0.05f + 0.05f * (1f - e),
                        OrbMath.argb(i % 3 == 0 ? 0xF0DCC0 : 0xC24C55, alpha * (i % 3 == 0 ? 1f : 0.8f)));
            }
            // The blink multiplies a rise over g 0.9–0.97 by a fall over 0.97–1, confining it to
            // ages 72 to 80.
            final float blink = PrisonRules.smooth(0.9f, 0.97f, g) * (1f - PrisonRules.smooth(0.97f, 1f, g));
            if (blink > 0.003f) {
                // A small bright core is drawn beneath a larger, fainter red halo.
                flare(add, pose, eye, camera, 0.2f + 0.7f * blink, OrbMath.argb(0xFFE6D2, blink * 0.8f));
                flare(add, pose, eye, camera, 0.55f + 0.9f * blink, OrbMath.argb(0xB0384A, blink * 0.35f));
            }
        }
        // Fading flash at the start of the cleave phase.
        if (phase == 4 && age < 8f) {
            // e falls from full strength as age reaches 8, shrinking and dimming both flares.
            final float e = 1f - PrisonRules.smooth(0f, 8f, age);
            flare(add, pose, eye, camera, 0.35f + 0.5f * e, OrbMath.argb(0xFFE6D2, e * 0.55f));
            flare(add, pose, eye, camera, 0.8f * e + 0.3f, OrbMath.argb(0xB0384A, e * 0.25f));
        }
        // Flash early in the release phase.
        if (phase == 5 && age > 9f && age < 26f) {
            // A rise over ages 9–15 times a fall over 18–26, matching the 9–26 window checked
            // above.
            final float e = PrisonRules.smooth(9f, 15f, age) * (1f - PrisonRules.smooth(18f, 26f, age));
            flare(add, pose, eye, camera, 0.25f + 0.9f * e,
                    OrbMath.argb(0xFFF0DA, (float) Math.sin(e * Math.PI * 0.5) * 0.85f));
            flare(add, pose, eye, camera, 0.6f + 1.3f * e, OrbMath.argb(0xD99A6A, e * 0.3f));
        }
        // Expanding, slowly turning ring of sprites around the eye during release.
        if (phase == 5) {
            // g runs 0 to 1 over the first 60 age units; the sin(gπ) alpha below peaks at age 30.
            final float g = Math.clamp(age / 60f, 0f, 1f);
            final float radius = 0.25f + PrisonRules.smooth(0f, 0.8f, g) * 1.8f;
            final float alpha = (float) Math.sin(g * Math.PI) * 0.65f;
            final int bands = ClientConfig.effectCount(40);
            for (int i = 0; i < bands; i++) {
                final float a = i * 6.2831855f / bands + age * 0.025f;
                // Unlike ring(), this circle lies in the world XY plane around the eye; only the
                // sprites themselves face the camera.
                final Vector3f point = new Vector3f(eye).add((float) Math.cos(a) * radius, (float) Math.sin(a) * radius, 0f);
                final Vector3f d = new Vector3f(camera).sub(point);
                if (d.lengthSquared() < 1e-9f) d.set(0f, 0f, 1f);
                final Vector3f[] basis = OrbGeometry.basis(d.normalize());
                OrbGeometry.billboard(add, pose, point, basis[0], basis[1], 0.065f,
                        OrbMath.argb(0xEDD6B4, alpha));
            }
        }
    }

    /**
     * Returns the point at angle a on a circle around the centre, lying in the plane perpendicular
     * to the view direction.
     */
    private static Vector3f ring(Vector3f centre, Vector3f camera, float a, float radius) {
        final Vector3f v = new Vector3f(camera).sub(centre);
        if (v.lengthSquared() < 1e-9f) v.set(0f, 0f, 1f);
        final Vector3f[] basis = OrbGeometry.basis(v.normalize());
        return new Vector3f(centre).fma((float) Math.cos(a) * radius, basis[0])
                .fma((float) Math.sin(a) * radius, basis[1]);
    }

    /**
     * Draws a single camera-facing quad of the given radius and colour at the point.
     */
    private static void flare(VertexConsumer add, PoseStack.Pose pose, Vector3f point,
                              Vector3f camera, float radius, int argb) {
        final Vector3f d = new Vector3f(camera).sub(point);
        if (d.lengthSquared() < 1e-9f) d.set(0f, 0f, 1f);
        final Vector3f[] basis = OrbGeometry.basis(d.normalize());
        OrbGeometry.billboard(add, pose, point, basis[0], basis[1], radius, argb);
    }
}
