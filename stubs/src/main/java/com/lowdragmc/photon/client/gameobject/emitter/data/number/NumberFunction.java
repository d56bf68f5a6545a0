// Stand-in for Photon's NumberFunction: a number over normalised time t with a random pick in 0..1.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

public interface NumberFunction {
    /** The value at time t (0..1) for the random pick r (0..1). Colour functions give ARGB bits as float bits. */
    float get(float t, float r);

    static NumberFunction constant(float value) {
        return new Constant(value);
    }

    static NumberFunction color(int argb) {
        return new Color(argb);
    }

    record Constant(float value) implements NumberFunction {
        @Override
        public float get(float t, float r) {
            return value;
        }
    }

    record Color(int argb) implements NumberFunction {
        @Override
        public float get(float t, float r) {
            return Float.intBitsToFloat(argb);
        }
    }
}
