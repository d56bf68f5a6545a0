// Stand-in for Photon's Curve: a number over time from Bezier curves, mapped into lower..upper.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

public class Curve implements NumberFunction {
    private final float min, max, lower, upper;
    private final String xName, yName;
    private final ECBCurves curves;

    public Curve(float min, float max, float lower, float upper, String xName, String yName, ECBCurves curves) {
        this.min = min;
        this.max = max;
        this.lower = lower;
        this.upper = upper;
        this.xName = xName;
        this.yName = yName;
        this.curves = curves;
    }

    public float min() { return min; }
    public float max() { return max; }
    public String xName() { return xName; }
    public String yName() { return yName; }

    @Override
    public float get(float t, float r) {
        return lower + (upper - lower) * curves.at(t);
    }
}
