/*
 * Builds tinted single-quad motes that either home in on a target point or fade where they
 * spawned. The constructors roll the lifetime, size and colour once from the random source and a
 * palette, then apply the scales. tick() rebuilds position, alpha and size from age over lifetime
 * alone, so no other call order matters. In homing mode the start offset from the target is turned
 * about the vertical axis by a random swirl and shrunk toward zero, so the mote lands on the
 * target as its life ends.
 */
package com.valmetra.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;

/**
 * Small tinted motes drawn as a single quad, coloured from one of the blue, red or
 * purple palettes (or the matching near-white colour for sparks).
 *
 * Homing mode drifts toward a target while swirling around it, then dissolves at the
 * endpoint.
 */
public class BlueMoteParticle extends SingleQuadParticle {

    /**
     * Each row is an RGB triple in 0..1. The tinted branch picks one row uniformly, so every row
     * needs at least three entries.
     */
    public static final float[][] BLUE_TINTS = {
            {0.42F, 0.78F, 1.0F}, {0.28F, 0.52F, 1.0F}, {0.5F, 0.52F, 1.0F}, {0.68F, 0.88F, 1.0F}
    };
    public static final float[][] RED_TINTS = {
            {1.0F, 0.22F, 0.16F}, {1.0F, 0.36F, 0.26F}, {0.95F, 0.12F, 0.22F}, {1.0F, 0.52F, 0.42F}
    };
    public static final float[][] PURPLE_TINTS = {
            {0.62F, 0.32F, 1.0F}, {0.78F, 0.46F, 1.0F}, {0.52F, 0.24F, 0.95F}, {0.92F, 0.62F, 1.0F}
    };
    public static final float[] BLUE_WHITE = {0.88F, 0.95F, 1.0F};
    public static final float[] PURPLE_WHITE = {1.0F, 0.9F, 1.0F};
    public static final float[] RED_WHITE = {1.0F, 0.86F, 0.84F};
    private final double startX;
    private final double startY;
    private final double startZ;
    private final double targetX;
    private final double targetY;
    private final double targetZ;
    /**
     * True when the target is more than 0.05 blocks from the spawn point (squared distance above
     * 0.0025). Otherwise the mote stays where it spawned.
     */
    private final boolean homing;
    private final boolean white;
    private float baseSize;
    /**
     * Total rotation in radians over the whole life, with a random sign and a magnitude from 1.2
     * to 2.6.
     */
    private final float swirl;
    private final float alphaScale;

    public BlueMoteParticle(ClientLevel level, double x, double y, double z,
                            double tx, double ty, double tz, SpriteSet sprites, boolean white,
                            RandomSource random) {
        this(level, x, y, z, tx, ty, tz, sprites, white, random, BLUE_TINTS, BLUE_WHITE);
    }

    public BlueMoteParticle(ClientLevel level, double x, double y, double z,
                            double tx, double ty, double tz, SpriteSet sprites, boolean white,
                            RandomSource random, float[][] tints, float[] whiteTint) {
        this(level, x, y, z, tx, ty, tz, sprites, white, random, tints, whiteTint, 1.0F, 1.0F, 1.0F);
    }

    /**
     * tx, ty and tz are a target position, not a velocity. The velocity is zeroed, so all motion
     * comes from tick().
     */
    public BlueMoteParticle(ClientLevel level, double x, double y, double z,
                            double tx, double ty, double tz, SpriteSet sprites, boolean white,
                            RandomSource random, float[][] tints, float[] whiteTint,
                            float sizeScale, float lifeScale, float alphaScale) {
        super(level, x, y, z, sprites.get(random));
        this.alphaScale = alphaScale;
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.targetX = tx;
        this.targetY = ty;
        this.targetZ = tz;
        this.white = white;
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        this.homing = dx * dx + dy * dy + dz * dz > 0.0025;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;
        this.swirl = (random.nextBoolean() ? 1.0F : -1.0F) * (1.2F + random.nextFloat() * 1.4F);
        if (white) {
            // White motes live 7 to 12 ticks when homing and 6 to 10 otherwise. Tinted ones below
            // live 10 to 18 or 8 to 15.
            this.lifetime = (homing ? 7 + random.nextInt(6) : 6 + random.nextInt(5));
            this.baseSize = 0.045F + random.nextFloat() * 0.05F;
            this.setColor(whiteTint[0], whiteTint[1], whiteTint[2]);
        } else {
            this.lifetime = (homing ? 10 + random.nextInt(9) : 8 + random.nextInt(8));
            this.baseSize = 0.07F + random.nextFloat() * 0.08F;
            float[] tint = tints[random.nextInt(tints.length)];
            this.setColor(tint[0], tint[1], tint[2]);
        }
        // Scaled after the roll and clamped to three ticks or more. With lifeScale 0.6, a roll of
        // 10 becomes 6 and 18 becomes 11.
        this.lifetime = Math.max(3, Math.round(this.lifetime * lifeScale));
        this.baseSize *= sizeScale;
        this.quadSize = this.baseSize;
        this.alpha = 0.0F;
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is compared before the increment. A lifetime of 10 gives ten ticks with progress 0.1
        // to 1.0, and the mote is removed on the eleventh.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        float progress = (float) this.age / (float) this.lifetime;
        if (this.homing) {
            // The quadratic pull lingers early and rushes late. At progress 0.5 the mote is still
            // 75% of the original distance away, and at 1.0 it sits on the target.
            float pull = progress * progress;
            double ox = this.startX - this.targetX;
            double oy = this.startY - this.targetY;
            double oz = this.startZ - this.targetZ;
            float angle = this.swirl * progress;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Only the horizontal offset is rotated; the vertical offset is just scaled.
            double rx = ox * cos - oz * sin;
            double rz = ox * sin + oz * cos;
            double k = 1.0 - pull;
            this.setPos(this.targetX + rx * k, this.targetY + oy * k, this.targetZ + rz * k);
        }
        float fadeIn = Math.min(1.0F, progress / 0.2F);
        // Homing motes stay at full alpha until 75% of life, then fade linearly to zero on
        // arrival. Others fade over their whole life, after the 20% fade-in.
        float fadeOut = this.homing ? 1.0F - Math.max(0.0F, (progress - 0.75F) / 0.25F) : 1.0F - progress;
        this.alpha = (this.white ? 1.0F : 0.85F) * this.alphaScale * fadeIn * fadeOut;
        // Homing motes shrink to 45% of their base size by the end, others to 60%.
        this.quadSize = this.baseSize * (this.homing ? 1.0F - 0.55F * progress : 1.0F - 0.4F * progress);
    }

    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    protected int getLightCoords(float partialTick) {
        // A constant packed light value, so motes keep the same brightness whatever the
        // surrounding light.
        return 15728880;
    }
}
