package com.valmetra.client.anim;

/**
 * Client-only presentation timing for the blood beam hands: smooths the visible
 * entry and exit of a beam.
 */
public final class BloodBeamMotion {
    public static final float ENTER_TICKS = 8.0F;
    public static final float RETURN_TICKS = 10.0F;

    private Object currentSource;
    private double sourceStartTime;
    private double lastTime;

    public record Pose(float blend, float compression, float age) {
        public static final Pose REST = new Pose(0.0F, 0.0F, 0.0F);
    }

    private double releaseTime = Double.NaN;
    private float ageOffset;
    private float releaseBlend;
    private float releaseCompression;

    public Pose sample(double gameTime, Object source, boolean releasing, float beamAge) {
        // Time never runs backwards.
        gameTime = Math.max(this.lastTime, gameTime);
        this.lastTime = gameTime;
        // A new source, or the same source after a release, is adopted only while not releasing, so
        // a source that appears mid-release does not restart the entry; adopting it clears any
        // pending release.
        if (source != null && (source != this.currentSource || !Double.isNaN(this.releaseTime)) && !releasing) {
            this.currentSource = source;
            this.sourceStartTime = gameTime;
            // Start from the beam's existing age so compression continues instead of restarting; a
            // negative age counts as 0.
            this.ageOffset = Math.max(0.0F, beamAge);
            this.releaseTime = Double.NaN;
        }
        if (this.currentSource == null) {
            return Pose.REST;
        }

        float elapsed = (float) (gameTime - this.sourceStartTime);
        float visualAge = this.ageOffset + elapsed;
        // Blend ramps over 8 ticks of elapsed time and compression over 20 ticks of visual age;
        // e.g. 4 ticks elapsed gives 4/8 = 0.5, and smoothstep(0.5) = 0.5.
        float blend = smoothstep(elapsed / ENTER_TICKS);
        float compression = smoothstep(visualAge / 20.0F);

        // Latched once, when the source changes (including to null) or release begins, freezing
        // the blend and compression reached at that moment.
        if (Double.isNaN(this.releaseTime) && (source != this.currentSource || releasing)) {
            this.releaseTime = gameTime;
            this.releaseBlend = blend;
            this.releaseCompression = compression;
        }
        if (!Double.isNaN(this.releaseTime)) {
            // Blend fades from the frozen value to 0 over RETURN_TICKS while compression stays
            // frozen.
            blend = this.releaseBlend * (1.0F - smoothstep((float) (gameTime - this.releaseTime) / RETURN_TICKS));
            compression = this.releaseCompression;
        }
        return new Pose(blend, compression, visualAge);
    }

    private static float smoothstep(float x) {
        float t = Math.clamp(x, 0.0F, 1.0F);
        // 6t^5 - 15t^4 + 10t^3 on the clamped input: 0 at 0, 1 at 1, with flat slope at both ends.
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }
}
