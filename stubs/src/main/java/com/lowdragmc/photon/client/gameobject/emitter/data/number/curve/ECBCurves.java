// Stand-in for Photon's ECBCurves: cubic Bezier segments of 8 floats each (start, two controls, end).
package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

public class ECBCurves {
    private final float[] points;

    public ECBCurves(float[] points) {
        this.points = points.clone();
    }

    public int segments() {
        return points.length / 8;
    }

    /** The curve's y at x, 0..1; before the first or after the last key the end value holds. */
    public float at(float x) {
        int n = segments();
        if (n == 0) return 0f;
        if (x <= points[0]) return points[1];
        for (int s = 0; s < n; s++) {
            int o = s * 8;
            float x0 = points[o], x1 = points[o + 6];
            if (x > x1 && s < n - 1) continue;
            if (x > x1) return points[o + 7];
            float u = x1 > x0 ? (x - x0) / (x1 - x0) : 1f;
            float v = 1f - u;
            return v * v * v * points[o + 1] + 3 * v * v * u * points[o + 3]
                    + 3 * v * u * u * points[o + 5] + u * u * u * points[o + 7];
        }
        return points[points.length - 1];
    }
}
