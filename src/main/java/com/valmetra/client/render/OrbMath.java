package com.valmetra.client.render;

/**
 * Small scalar and colour helpers shared by the orb, domain and HUD visuals.
 */
public final class OrbMath {

    private OrbMath() {
    }

    /** A dependency-free integer hash → [0,1). */
    public static float hash01(int x) {
        // Integer overflow wraps in Java, which the mixing relies on.
        int h = x * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // The top 24 bits divided by 2^24 give exact floats in [0, 1 - 2^-24].
        return (h >>> 8) / 16777216.0F;
    }

    /** Packs an RGB colour with a clamped alpha; any alpha bits already in rgb are masked off. */
    public static int argb(int rgb, float alpha) {
        return Math.round(clamp01(alpha) * 255) << 24 | rgb & 0xFFFFFF;
    }

    /** Per-channel linear blend of two RGB colours: t 0 returns a, 1 returns b. */
    public static int mixRgb(int a, int b, float t) {
        t = clamp01(t);
        int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return r << 16 | g << 8 | bl;
    }

    public static float clamp01(float x) {
        // NaN falls to 0 rather than leaking into alpha or geometry.
        return x > 0f ? (x < 1f ? x : 1f) : 0f;
    }

    /** Fractional part, always in [0, 1) for negative inputs too. */
    public static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /** Hermite ramp from e0 to e1, clamped to [0, 1]. */
    public static float smoothstep(float e0, float e1, float x) {
        if (e0 == e1) {
            return x < e0 ? 0f : 1f;
        }
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }

    /** Perlin's quintic ramp on [0, 1]; its first and second derivatives vanish at both ends. */
    public static float smootherstep(float x) {
        float t = clamp01(x);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    public static float easeOutCubic(float x) {
        float u = 1f - clamp01(x);
        return 1f - u * u * u;
    }

    public static float easeInCubic(float x) {
        float t = clamp01(x);
        return t * t * t;
    }

    /** Overshoots past 1 by an amount set by k before settling; k 0 is a plain cubic ease-out. */
    public static float easeOutBack(float x, float k) {
        float u = clamp01(x) - 1f;
        return 1f + (k + 1f) * u * u * u + k * u * u;
    }

    /**
     * Turns a sphere's facing (1 where the surface looks straight at the camera, 0 at the
     * silhouette) into edge-ness: 0 at the centre of the disc, 1 on the rim.
     */
    public static float edge(float facing) {
        return 1f - clamp01(facing);
    }
}
