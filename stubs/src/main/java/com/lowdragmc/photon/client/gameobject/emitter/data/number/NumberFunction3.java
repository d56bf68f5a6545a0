// Stand-in for Photon's NumberFunction3: three number functions, one per axis.
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

public record NumberFunction3(NumberFunction x, NumberFunction y, NumberFunction z) {
    public NumberFunction3(float x, float y, float z) {
        this(NumberFunction.constant(x), NumberFunction.constant(y), NumberFunction.constant(z));
    }
}
