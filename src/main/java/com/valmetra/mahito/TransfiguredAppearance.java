/*
 * Turns an integer seed into a fixed body shape, so equal seeds always give equal looks.
 */
package com.valmetra.mahito;

/** Pure, deterministic appearance derived from a seed. */
public final class TransfiguredAppearance {
    public record Look(int form, int palette, float size, float bulk, float head, float arms) {}

    private static int mix(int n) {
        n ^= n >>> 16; n *= 0x7FEB352D; n ^= n >>> 15; n *= 0x846CA68B; return n ^ (n >>> 16);
    }
    /**
     * Takes the low 24 bits of the hash and divides by 2^24 - 1, which gives a value from 0 to 1
     * inclusive. Different salts give each trait its own value.
     */
    private static float unit(int seed, int salt) { return (mix(seed + salt) & 0xFFFFFF) / 16_777_215f; }

    public static Look of(int seed) {
        int form = Math.floorMod(mix(seed), 6);
        int palette = Math.floorMod(mix(seed + 41), 5);
        // Form 2 is the giant: its size is 1.85 to 2.35, while every other form gets 0.8 to 1.45.
        float size = form == 2 ? 1.85f + 0.5f * unit(seed, 73) : 0.8f + 0.65f * unit(seed, 73);
        float bulk = form == 1 || form == 2 ? 1.25f + 0.15f * unit(seed, 5) : 0.85f + 0.25f * unit(seed, 5);
        float head = form == 3 ? 1.35f : (form == 0 ? 0.8f : 1.0f);
        float arms = form == 0 ? 1.2f : (form == 4 ? 0.82f : 1.0f);
        return new Look(form, palette, size, bulk, head, arms);
    }

    private TransfiguredAppearance() {}
}
