/*
 * Draws an expanding, fading impulse sphere for a blast, with an optional screen-distortion lens
 * around its outline. `draw` first computes the fade envelope and skips all work when it is nearly
 * invisible. It then emits two camera-relative sphere shells: a slightly smaller haze and a rim.
 * Last, if distortion shaders are enabled, it places a lens card over the sphere's visible
 * silhouette. `radius` and `opacity` are public so that other code can share the same growth and
 * fade curves.
 */
package com.valmetra.client.render;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

/** A short-lived impulse sphere: a layered haze plus rim that expands from a fraction of its size and then fades.
 *  Violet uses the nuclear envelope and ring lens; the other colors use the generic ones. */
public final class BlastImpulse {
    /**
     * Built on the `SpearWind` pipeline with a white texture, so vertex colors alone give the
     * tint.
     */
    public static final RenderType TYPE = RenderType.create("valmetra_blast_impulse", RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());

    /**
     * Each color pairs a haze tint for the inner shell with an edge tint for the rim shell.
     */
    public enum Color {
        VIOLET(0x8B24F7, 0xE9ADFF),
        FIRE(0xFF5613, 0xFFD487),
        CRIMSON(0xB01736, 0xFFA2AB);

        private final int haze;
        private final int edge;

        Color(int haze, int edge) {
            this.haze = haze;
            this.edge = edge;
        }
    }

    private BlastImpulse() {
    }

    /**
     * Eased-out growth from 2.6% to full size, reached 2 ticks before the end. With duration 22
     * and age 10, remaining is 0.5 and the radius is 0.7565 of the maximum.
     */
    public static float radius(float age, float maxRadius, float duration) {
        float remaining = 1 - OrbMath.clamp01(age / (duration - 2));
        return maxRadius * (0.026F + 0.974F * (1 - remaining * remaining));
    }

    /**
     * Fades in over the first 0.9 ticks and fades out from 32% of the duration to its end. With
     * duration 20, the fade-out runs from age 6.4 to age 20.
     */
    public static float opacity(float age, float duration) {
        return OrbMath.smootherstep(age / 0.9F) * (1 - OrbMath.smootherstep((age - duration * 0.32F) / (duration * 0.68F)));
    }

    public static void draw(RedVisuals.Target target, Vector3f center, Vector3f camera, float age, float maxRadius, float duration, Color color) {
        float envelope = color == Color.VIOLET ? NuclearShockwave.impulseOpacity(age) : opacity(age, duration);
        if (envelope < 0.003F) {
            return;
        }
        float radius = radius(age, maxRadius, duration);
        Vector3f towardCamera = new Vector3f(camera).sub(center);
        float distance = towardCamera.length();
        // Hides the sphere as the camera nears its surface. It is fully hidden when the camera is
        // closer than 0.94 radii and fully shown beyond 1.18 radii, so it never draws from inside.
        float opacity = envelope * OrbMath.smoothstep(0.94F, 1.18F, distance / radius);
        if (opacity < 0.003F) {
            return;
        }
        // Stays 0 until 18% of the duration has passed and reaches 1 at the end. It widens both
        // falloff bands as the blast ages.
        float spread = OrbMath.smoothstep(duration * 0.18F, duration, age);
        target.draw(TYPE, (pose, consumer) -> {
            // Both shells weight alpha toward low facing values. The haze band ends between 0.55
            // and 0.68 and the rim band between 0.24 and 0.34, depending on spread.
            OrbGeometry.sphere(consumer, pose, center.x, center.y, center.z, radius * 0.984F, 24, 56, camera, color.haze, opacity * 0.43F,
                    facing -> 1 - OrbMath.smoothstep(0.033F, 0.55F + 0.13F * spread, facing), 0, 0);
            OrbGeometry.sphere(consumer, pose, center.x, center.y, center.z, radius, 24, 56, camera, color.edge, opacity * 0.46F,
                    facing -> 1 - OrbMath.smoothstep(0.014F, 0.24F + 0.10F * spread, facing), 0, 0);
        });
        boolean nuclear = color == Color.VIOLET;
        // Violet's lens appears closer to the sphere and at full strength; the other colors need
        // 1.16 to 1.65 radii and reach at most 66%.
        float lens = nuclear ? opacity * OrbMath.smoothstep(1.01F, 1.28F, distance / radius) : opacity * 0.66F * OrbMath.smoothstep(1.16F, 1.65F, distance / radius);
        if (lens < 0.004F || !GojoShaders.distortion()) {
            return;
        }
        float ratio = radius / distance;
        // Normalized in place because `basis` and the `fma` below need a unit direction.
        towardCamera.div(distance);
        Vector3f[] axes = OrbGeometry.basis(towardCamera);
        // The silhouette circle's center lies r²/d from the sphere center toward the camera. The
        // lens threshold above keeps distance above the radius, so the square root stays real.
        Vector3f silhouette = new Vector3f(center).fma(radius * ratio, towardCamera);
        // This is the tangent circle's radius, r·sqrt(1 − (r/d)²), enlarged by 1/0.80 so the card
        // reaches 25% past the outline.
        float half = radius * (float) Math.sqrt(1 - ratio * ratio) / 0.80F;
        int warp = nuclear ? GojoShaders.warp(1, 0.22F, 1, lens) : GojoShaders.warp(0.69F, 0, 0.54F, lens);
        target.draw(nuclear ? GojoShaders.nuclearRing() : GojoShaders.ring(),
                (pose, consumer) -> OrbGeometry.card(consumer, pose, silhouette, axes[0], axes[1], half, warp));
    }
}
