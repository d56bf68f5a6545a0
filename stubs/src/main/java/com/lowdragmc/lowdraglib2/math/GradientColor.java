// Stand-in for LowDragLib2's GradientColor: evenly spaced ARGB stops, plain.
package com.lowdragmc.lowdraglib2.math;

public class GradientColor {
    private final int[] stops;

    public GradientColor(int... argb) {
        this.stops = argb.clone();
    }

    public int[] stops() {
        return stops.clone();
    }

    /** Colour at t in 0..1, each channel interpolated between the two nearest stops. */
    public int getColor(float t) {
        if (stops.length == 0) return 0;
        if (stops.length == 1) return stops[0];
        float p = Math.clamp(t, 0f, 1f) * (stops.length - 1);
        int i = Math.min((int) p, stops.length - 2);
        float f = p - i;
        int a = stops[i], b = stops[i + 1], out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * f) & 0xFF) << shift;
        }
        return out;
    }
}
