// Stand-in for Photon's RandomConstant: a value picked between two bounds.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

public record RandomConstant(float a, float b) implements NumberFunction {
    @Override
    public float get(float t, float r) {
        return a + (b - a) * r;
    }
}
