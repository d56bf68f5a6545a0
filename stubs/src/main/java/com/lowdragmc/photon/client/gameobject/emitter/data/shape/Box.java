// Stand-in for Photon's Box shape: where in the box particles start, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Box implements IShape {
    public enum Type { Volume }

    private Type emitFrom = Type.Volume;

    public void setEmitFrom(Type emitFrom) { this.emitFrom = emitFrom; }
}
