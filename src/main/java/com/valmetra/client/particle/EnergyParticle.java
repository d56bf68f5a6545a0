package com.valmetra.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * One particle class with several moods picked by {@link Kind}; each blends from a
 * "hot" to a "cool" colour over its life:
 *
 * <ul>
 *   <li>{@link Kind#EMBER} — small falling crimson motes, some born white-hot.</li>
 *   <li>{@link Kind#DUST} — large, faint crimson haze that grows, spins slowly and
 *       vanishes.</li>
 *   <li>{@link Kind#BLAST} — one short, large burst: white-hot bloom over red, then out.</li>
 * </ul>
 */
public class EnergyParticle extends SingleQuadParticle {

    /**
     * Kinds with no constructor case get the dark-smoke setup of the default branch, and kinds
     * with no tick() case keep alpha 0 and never show.
     */
    public enum Kind {EMBER, DUST, BLAST, TRAIL, HELIX, FLAME_WHITE, FLAME_BLACK, PURPLE_TRAIL, PURPLE_DUST, CRIMSON}

    private final Kind kind;
    private final SpriteSet sprites;
    private final float baseSize;
    private final float[] hot;
    private final float[] cool;

    public EnergyParticle(ClientLevel level, double x, double y, double z,
                          double vx, double vy, double vz, SpriteSet sprites, Kind kind,
                          RandomSource random) {
        // The initial sprite is random; the flame kinds replace it every tick through
        // setSpriteFromAge.
        super(level, x, y, z, sprites.get(random));
        this.kind = kind;
        this.sprites = sprites;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // Only EMBER and CRIMSON turn physics back on below.
        this.hasPhysics = false;
        switch (kind) {
            case EMBER -> {
                // Small falling spark. Mostly orange-hot, with some whiter birth sparks.
                this.lifetime = 14 + random.nextInt(16);
                this.baseSize = 0.05F + random.nextFloat() * 0.09F;
                this.friction = 0.86F;
                this.gravity = 0.03F;
                this.hasPhysics = true;
                float roll = random.nextFloat();
                this.hot = roll < 0.35F ? new float[]{1.0F, 0.97F, 0.92F} : new float[]{1.0F, 0.62F, 0.32F};
                this.cool = new float[]{0.95F, 0.12F, 0.1F};
            }
            case DUST -> {
                this.lifetime = 40 + random.nextInt(35);
                this.baseSize = 0.35F + random.nextFloat() * 0.55F;
                this.friction = 0.90F;
                // Negative gravity makes the haze rise slowly.
                this.gravity = -0.004F;
                this.hot = new float[]{1.0F, 0.42F + random.nextFloat() * 0.12F, 0.36F};
                this.cool = new float[]{1.0F, 0.78F, 0.74F};
            }
            case BLAST -> {
                this.lifetime = 7;
                this.baseSize = 2.6F;
                // BLAST discards the spawn velocity and stays in place.
                this.friction = 0.0F;
                this.gravity = 0.0F;
                this.xd = 0.0;
                this.yd = 0.0;
                this.zd = 0.0;
                this.hot = new float[]{1.0F, 0.90F, 0.86F};
                this.cool = new float[]{1.0F, 0.25F, 0.18F};
            }
            case TRAIL -> {
                // Long-lived crimson smoke streams.
                this.lifetime = 34 + random.nextInt(18);
                this.baseSize = 0.32F + random.nextFloat() * 0.14F;
                this.friction = 0.92F;
                this.gravity = -0.002F;
                float h = random.nextFloat() * 0.12F;
                this.hot = new float[]{1.0F, 0.26F + h, 0.18F + h * 0.5F};
                this.cool = new float[]{1.0F, 0.50F, 0.44F};
            }
            case HELIX -> {
                // Small, crisp filament mote: pale red fading to deep red.
                this.lifetime = 22 + random.nextInt(10);
                this.baseSize = 0.12F + random.nextFloat() * 0.05F;
                this.friction = 0.90F;
                this.gravity = 0.0F;
                this.hot = new float[]{1.0F, 0.78F, 0.74F};
                this.cool = new float[]{1.0F, 0.20F, 0.14F};
            }
            case FLAME_WHITE -> {
                // White flame, frame-stepped over the sprite sheet in tick().
                this.lifetime = 9 + random.nextInt(8);
                this.baseSize = 0.11F + random.nextFloat() * 0.10F;
                this.friction = 0.90F;
                this.gravity = -0.012F;  // flame wisp, not smoke — it rises and dies in place
                this.hot = new float[]{1.0F, 1.0F, 1.0F};
                this.cool = new float[]{0.92F, 0.94F, 1.0F};
            }
            case PURPLE_TRAIL -> {
                this.lifetime = 40 + random.nextInt(24);
                this.baseSize = 0.45F + random.nextFloat() * 0.30F;
                this.friction = 0.93F;
                this.gravity = -0.0015F;
                float h = random.nextFloat() * 0.12F;
                this.hot = new float[]{0.82F + h, 0.50F + h, 1.0F};
                this.cool = new float[]{0.50F, 0.26F, 0.92F};
            }
            case PURPLE_DUST -> {
                // Purple motes; some start near-white for a sparkle.
                this.lifetime = 16 + random.nextInt(18);
                this.baseSize = 0.06F + random.nextFloat() * 0.10F;
                this.friction = 0.90F;
                this.gravity = -0.01F;
                float roll = random.nextFloat();
                this.hot = roll < 0.4F ? new float[]{1.0F, 0.94F, 1.0F} : new float[]{0.86F, 0.58F, 1.0F};
                this.cool = new float[]{0.46F, 0.2F, 0.9F};
            }
            case CRIMSON -> {
                // Blood-red motes, some born pale, darkening toward near-black.
                this.lifetime = 22 + random.nextInt(26);
                this.baseSize = 0.05F + random.nextFloat() * 0.09F;
                this.friction = 0.88F;
                this.gravity = 0.012F;  // drifts down
                this.hasPhysics = true;
                float h = random.nextFloat();
                this.hot = h < 0.3F ? new float[]{1.0F, 0.86F, 0.86F} : new float[]{1.0F, 0.16F, 0.18F};
                this.cool = new float[]{0.42F, 0.0F, 0.03F};
            }
            default -> {
                // Dark smoke (FLAME_BLACK).
                this.lifetime = 11 + random.nextInt(9);
                this.baseSize = 0.13F + random.nextFloat() * 0.12F;
                this.friction = 0.90F;
                this.gravity = -0.01F;
                this.hot = new float[]{0.05F, 0.04F, 0.06F};
                this.cool = new float[]{0.0F, 0.0F, 0.0F};
            }
        }
        this.quadSize = baseSize;
        // Only DUST and BLAST get a random starting rotation; the multiplier zeroes it for all
        // other kinds.
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0)
                * (kind == Kind.DUST || kind == Kind.BLAST ? 1.0F : 0.0F);
        // Matching oRoll stops the first frame from interpolating a spin from zero.
        this.oRoll = this.roll;
        // Every kind starts invisible and takes its alpha from tick().
        this.alpha = 0.0F;
        setColor(hot[0], hot[1], hot[2]);
    }

    /**
     * Cubic smoothstep fades.
     */
    private static final class OrbitFade {
        private static float fadeIn(float progress) {
            // Reaches 1 at 8% of life. Smoothstep 3v² - 2v³ gives 0.5 at v = 0.5.
            float v = Math.min(1.0F, progress / 0.08F); // 8% ease-in
            return v * v * (3.0F - 2.0F * v);
        }

        private static float smooth(float value) {
            // Clamps to [0, 1] first, so callers may pass values out of range.
            float v = Math.min(1.0F, Math.max(0.0F, value));
            return v * v * (3.0F - 2.0F * v);
        }
    }

    @Override
    public void tick() {
        // super.tick() moves the particle, ages it and may remove it; stop before computing p for
        // a dead particle.
        super.tick();
        if (!isAlive()) {
            return;
        }
        float p = (float) this.age / (float) this.lifetime;
        switch (kind) {
            case EMBER -> {
                // Quick fade-in, then a fade after 35% of life; shrinks while the colour
                // shifts from hot to cool.
                this.alpha = p < 0.1F ? p / 0.1F : 1.0F - (float) Math.pow(Math.max(0.0F, (p - 0.35F) / 0.65F), 1.4F);
                this.quadSize = baseSize * (1.0F - 0.6F * p);
                // The colour reaches cool at p = 0.625 (1 / 1.6) and holds there.
                blend(Math.min(1.0F, p * 1.6F));
            }
            case DUST -> {
                // Slow bloom and drift, long soft fade-out tail.
                this.alpha = 0.32F * Math.min(1.0F, p / 0.12F) * (1.0F - p);
                // Grows quickly at first, ending at 2.6× base size.
                this.quadSize = baseSize * (1.0F + 1.6F * (float) Math.sqrt(p));
                // oRoll is updated before roll so rendering interpolates only this tick's
                // 0.01-radian step.
                this.oRoll = this.roll;
                this.roll += 0.01F;
                blend(p);
            }
            case BLAST -> {
                // No fade-in: the burst is fully opaque at once and falls off quadratically.
                this.alpha = 1.0F - p * p;
                this.quadSize = baseSize * (0.7F + 1.1F * p);
                blend(p);
            }
            case TRAIL -> {
                this.alpha = 0.58F * OrbitFade.fadeIn(p) * (float) Math.pow(1.0F - p, 1.5);
                this.quadSize = baseSize * (1.0F + 1.3F * p);
                blend(p);
            }
            case HELIX -> {
                this.alpha = 0.85F * OrbitFade.fadeIn(p) * (float) Math.pow(1.0F - p, 1.3F);
                this.quadSize = baseSize * (1.0F - 0.4F * p);  // sparks shrink as they die
                blend(Math.min(1.0F, p * 1.8F));
            }
            case PURPLE_TRAIL -> {
                // Stream wisps that grow as they fade, ramping in to avoid spawn pops.
                this.alpha = 0.50F * OrbitFade.fadeIn(p) * (float) Math.pow(1.0F - p, 1.4F);
                this.quadSize = baseSize * (1.0F + 1.6F * p);
                blend(p);
            }
            case PURPLE_DUST -> {
                // Bright motes with sparkle flicker.
                float sparkle = 0.75F + 0.25F * Mth.sin(this.age * 1.7F + this.baseSize * 100.0F);
                this.alpha = OrbitFade.fadeIn(p) * (1.0F - p * p) * sparkle;
                this.quadSize = baseSize * (1.0F - 0.5F * p);
                blend(Math.min(1.0F, p * 1.4F));
            }
            case CRIMSON -> {
                // Quick fade-in, held, then a smooth fade; colour darkens toward near-black
                // while the size shrinks.
                this.alpha = p < 0.08F ? p / 0.08F : 1.0F - OrbitFade.smooth(Math.max(0.0F, (p - 0.2F) / 0.8F));
                this.quadSize = baseSize * (1.0F - 0.5F * p);
                blend(Math.min(1.0F, p * 1.3F));
            }
            case FLAME_WHITE, FLAME_BLACK -> {
                // Ramp up, hold, die quick; size swells and shrinks over the life.
                float peak = kind == Kind.FLAME_WHITE ? 0.95F : 0.82F;
                this.alpha = peak * Math.min(1.0F, p / 0.18F) * (1.0F - p * p);
                // Swells from 0.7× to about 1.32× at mid-life (1.6 × 0.825), ending near 0.46×.
                this.quadSize = baseSize * (0.7F + 0.9F * Mth.sin(p * (float) Math.PI)) * (1.0F - 0.35F * p);
                setSpriteFromAge(sprites); // sheet frames over the whole life = the flame dancing once
                // Gentle swirl so a dense pile of flames doesn't read as stacked planes.
                this.xd += (random.nextFloat() - 0.5F) * 0.006F;
                this.zd += (random.nextFloat() - 0.5F) * 0.006F;
                blend(p);
            }
        }
    }

    /**
     * 0 gives hot and 1 gives cool; callers that scale p clamp it to 1 first.
     */
    private void blend(float progress) {
        this.setColor(
                Mth.lerp(progress, hot[0], cool[0]),
                Mth.lerp(progress, hot[1], cool[1]),
                Mth.lerp(progress, hot[2], cool[2]));
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return 15728880;
    }
}
