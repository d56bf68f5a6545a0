/*
 * Draws the lingering effects that follow a nuclear burst, on a clock t that starts at age 34: a
 * disc of mist puffs that sinks toward the ground, short bolts of static inside the blast sphere,
 * and flickering sparks. draw gates each layer by its own fade-in and fade-out, and skips the draw
 * call when the layer is almost invisible. Every per-element value comes from hashing the seed and
 * the element index, so a given seed gives the same layout from frame to frame. ClientConfig
 * scales the element counts.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Residual nuclear effects: settling mist, drifting sparks, and static
 * discharges bounded to the blast radius.
 */
public final class NuclearResidue {
    /**
     * The mist sheets overlap and are translucent, so this type sorts its geometry on upload.
     */
    public static final RenderType MIST =
            RenderType.create("valmetra_nuclear_mist", RenderSetup.builder(SpearWind.PIPELINE)
                    .withTexture("Sampler0", VoidMistVisuals.TEXTURE).sortOnUpload().createRenderSetup());

    /**
     * The bolts use the nuclear stream pipeline with the lightning texture and no upload sorting.
     */
    public static final RenderType STATIC =
            RenderType.create("valmetra_nuclear_static", RenderSetup.builder(GojoShaders.NUCLEAR_STREAM)
                    .withTexture("Sampler0", NuclearLightning.TEXTURE).createRenderSetup());

    public static void draw(RedVisuals.Target target, Vector3f center, Vector3f camera,
                            float groundY, float age, int seed, float cloudScale) {
        // t puts all three fade-ins on one clock, while the fade-outs use the absolute age.
        float t = age - 34.0F;
        // The effect radius at cloudScale 1 is 35.88.
        float radius = 35.88F * cloudScale;
        // Mist fades in over t 2 to 14 (age 36 to 48) and fades out over age 86 to 124.
        float mistAlpha = OrbMath.smoothstep(2.0F, 14.0F, t) * (1.0F - OrbMath.smoothstep(86.0F, 124.0F, age));
        if (mistAlpha > 0.003F) mist(target, center, camera, groundY, t, seed, radius, mistAlpha);
        float newly = OrbMath.smoothstep(8.0F, 20.0F, t) * NuclearBurst.detailFade(age);
        if (newly > 0.003F) discharge(target, center, groundY, t, seed, radius, newly);
        float sparkAlpha = OrbMath.smoothstep(12.0F, 28.0F, t) * (1.0F - OrbMath.smoothstep(86.0F, 118.0F, age));
        if (sparkAlpha > 0.003F) sparks(target, center, camera, groundY, t, seed, radius, sparkAlpha);
    }

    private static void mist(RedVisuals.Target target, Vector3f center, Vector3f camera, float groundY,
                             float t, int seed, float radius, float alpha) {
        // settle moves from 0 toward 1 between t = 4 and t = 27; it drives both the outward spread
        // and the sink toward the floor.
        float settle = OrbMath.smootherstep((t - 4.0F) / 23.0F);
        target.draw(MIST, (pose, out) -> {
            int count = ClientConfig.effectCount(58);
            for (int index = 0; index < count; index++) {
                int k = seed * 293 + index * 937;
                // Stepping by the golden angle (about 137.5 degrees) spreads the puffs evenly
                // around the disc, and the t term turns the whole disc slowly.
                float angle = index * 2.399963F + seed * 0.16F + t * 0.008F;
                // The square root gives even coverage by area rather than bunching at the centre;
                // for example, with 58 puffs index 0 sits at about 0.10 of the spread.
                float local = (float) Math.sqrt((index + 0.6F) / count);
                float spread = radius * (0.48F + 0.62F * settle) * local;
                // The floor is the ground or 0.63 radius below the centre, whichever is higher,
                // lifted by a hashed 3.5% to 21.5% of the radius so the puffs do not lie flat.
                float floor = Math.max(groundY, center.y - radius * 0.63F) + radius * (0.035F + 0.18F * OrbMath.hash01(k + 1));
                float burstY = Math.max(center.y + radius * 0.10F, floor) + radius * 0.10F;
                // Each puff starts at least 0.2 radius above its floor and lerps down onto it as
                // settle reaches 1.
                float y = Mth.lerp(settle, burstY, floor);
                Vector3f position = new Vector3f(center.x + spread * Mth.cos(angle), y, center.z + spread * Mth.sin(angle));
                Vector3f face = new Vector3f(camera).sub(position);
                float size = radius * (0.24F + 0.17F * OrbMath.hash01(k + 2));
                float breath = 0.32F + 0.085F * Mth.sin(k * 0.011F + t * 0.067F);
                // The puff fades out as the camera comes closer than about 0.36 of its size, so it
                // cannot cover the view.
                float fade = alpha * breath * OrbMath.smoothstep(size * 0.36F, size + 1.0F, face.length());
                if (fade < 0.004F) continue;
                Vector3f[] basis = OrbGeometry.basis(face);
                // Every third puff uses the lighter colour.
                int color = index % 3 == 0 ? 0xC389FF : 0x9435EB;
                VoidMistVisuals.sheet(out, pose, position, basis[0], basis[1], size,
                        k * 0.017F + t * 0.014F, k & 3, OrbMath.argb(color, fade));
            }
        });
    }

    private static void sparks(RedVisuals.Target target, Vector3f center, Vector3f camera,
                               float groundY, float t, int seed, float radius, float alpha) {
        target.draw(NuclearIgnition.FLASH, (pose, out) -> {
            int count = ClientConfig.effectCount(84);
            for (int index = 0; index < count; index++) {
                int k = seed * 733 + index * 997;
                // Each spark has a hashed period of 12 to 20 ticks and a hashed start offset, so
                // the sparks do not respawn in sync.
                float clock = t / (12.0F + 8.0F * OrbMath.hash01(k)) + OrbMath.hash01(k + 1);
                int cycle = Mth.floor(clock);
                float phase = clock - cycle;
                // Mixing the cycle number into the key gives a spark a new direction, height and
                // size each time it respawns.
                int cycleKey = k + cycle * 65537;
                Vector3f direction = WorldEnergyMesh.direction(cycleKey);
                float strength = radius * (0.20F + 0.78F * OrbMath.hash01(cycleKey + 2));
                Vector3f position = new Vector3f(center).fma(strength, direction);
                float floor = Math.max(groundY, center.y - radius * 0.63F);
                // Height is hashed between the floor and 0.14 radius above the centre, and the
                // spark rises a further 0.08 radius over its cycle.
                position.y = Mth.lerp(OrbMath.hash01(cycleKey + 3), floor, center.y + radius * 0.14F) + radius * (0.035F + 0.08F * phase);
                // sin(phase·π) is zero at both ends of a cycle, so the jump to the next position
                // is never visible.
                float life = alpha * Mth.sin(phase * Mth.PI);
                Vector3f[] basis = OrbGeometry.basis(new Vector3f(camera).sub(position));
                float size = radius * (0.006F + 0.006F * OrbMath.hash01(cycleKey + 4));
                float teal = life * 0.45F;
                // A wider, dimmer halo card goes under the bright core card drawn next.
                OrbGeometry.card(out, pose, position, basis[0], basis[1], size * 1.8F,
                        OrbMath.argb(0xAA52FF, teal));
                OrbGeometry.card(out, pose, position, basis[0], basis[1], size,
                        OrbMath.argb(0xFFEBFF, life));
            }
        });
    }

    private static void discharge(RedVisuals.Target target, Vector3f center, float groundY,
                                  float t, int seed, float radius, float alpha) {
        target.draw(STATIC, (pose, out) -> {
            int count = ClientConfig.effectCount(37);
            for (int index = 0; index < count; index++) {
                int k = seed * 193 + index * 6271;
                // wave flickers each bolt at a hashed rate of 0.34 to 0.66 radians per tick; the k
                // term offsets its phase.
                float wave = 0.5F + 0.5F * Mth.sin(t * (0.34F + 0.32F * OrbMath.hash01(k)) + k * 0.173F);
                // Only the part of each flicker where wave is above 0.24 shows, so bolts blink on
                // and off instead of pulsing all the time.
                float fade = alpha * OrbMath.smoothstep(0.24F, 0.89F, wave) * 0.88F;
                if (fade < 0.006F) continue;
                // Bolt origins sit on shells from 0.13 to 0.92 of the radius, spread outward by
                // index.
                float cloud = radius * (0.13F + 0.79F * (float) Math.sqrt((index + 0.5F) / count));
                Vector3f cloudPoint = WorldEnergyMesh.direction(k + 2).mul(cloud);
                cloudPoint.y *= 0.57F;
                // The start is flattened, then kept no lower than 0.5 above the ground; if the
                // ground is higher than that, it is kept at or above the centre height instead.
                cloudPoint.y = Math.max(cloudPoint.y, Math.min(0.0F, groundY - center.y + 0.5F));
                Vector3f start = new Vector3f(center).add(cloudPoint);
                float length = radius * (0.046F + 0.079F * OrbMath.hash01(k + 6));
                Vector3f end = new Vector3f(start).fma(length, WorldEnergyMesh.direction(k + 17));
                Vector3f clamp = new Vector3f(end).sub(center);
                // An end point outside the blast sphere is pulled back onto its surface, so bolts
                // stay within the radius.
                if (clamp.lengthSquared() > radius * radius) end.set(center).add(clamp.normalize().mul(radius));
                NuclearLightning.bolt(out, pose, start, end, k, 6, 0.06F + 0.036F * wave, fade, t);
            }
        });
    }

    /**
     * Only static members; no instances.
     */
    private NuclearResidue() {}
}
