// Stand-in for Photon's Gradient: a colour function over time backed by a GradientColor.
package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.lowdraglib2.math.GradientColor;

public class Gradient implements NumberFunction {
    private final GradientColor gradient;

    public Gradient(GradientColor gradient) {
        this.gradient = gradient;
    }


    @Override
    public float get(float t, float r) {
        return Float.intBitsToFloat(gradient.getColor(t));
    }
}
