// Stand-in for Minecraft's ARGB: plain, not the game. Real packed-colour math.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }

    public static int red(int c) { return c >> 16 & 0xFF; }

    public static int green(int c) { return c >> 8 & 0xFF; }

    public static int blue(int c) { return c & 0xFF; }

    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }

    public static int color(int r, int g, int b) { return color(255, r, g, b); }

    public static int color(int alpha, int rgb) { return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF); }

    public static int color(float a, float r, float g, float b) { return color(as8(a), as8(r), as8(g), as8(b)); }

    public static int white(float alpha) { return color(as8(alpha), 255, 255, 255); }

    public static int opaque(int c) { return c | 0xFF000000; }

    /**
     * Rounds and clamps to 0..255 in this stub; the game's as8BitChannel floors v * 255 without a
     * clamp, so 0.5 gives 128 here but 127 there.
     */
    public static int as8(float v) { return Math.round(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F); }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int lerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
    }

    /** Interpolates in linear light: sRGB channels are decoded, mixed and encoded again. */
    public static int srgbLerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), srgbMix(t, red(a), red(b)), srgbMix(t, green(a), green(b)), srgbMix(t, blue(a), blue(b)));
    }

    private static int srgbMix(float t, int a, int b) {
        double la = toLinear(a / 255.0), lb = toLinear(b / 255.0);
        return clamp8((int) Math.round(toSrgb(la + t * (lb - la)) * 255.0));
    }

    private static double toLinear(double c) { return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4); }

    private static double toSrgb(double c) { return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1 / 2.4) - 0.055; }

    private static int clamp8(int v) { return Math.max(0, Math.min(255, v)); }
}
