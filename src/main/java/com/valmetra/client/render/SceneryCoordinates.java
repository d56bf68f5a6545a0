package com.valmetra.client.render;

/** Packs a world-Y value and a corner index into one int. */
public final class SceneryCoordinates {
    private SceneryCoordinates() {}

    /** Y as 16.16 fixed point masked to 30 bits; the two-bit corner index sits in bits 16..17. */
    public static int pack(float y, int corner) {
        int fixed = (Math.round(y * 65536.0F) & 0x3fffffff);
        // The integer part moves up to bits 18..31; y=1.5 with corner 2 packs to 0x68000.
        return (fixed & 0xffff) | (((fixed >>> 16) << 2 | (corner & 3)) << 16);
    }
}
