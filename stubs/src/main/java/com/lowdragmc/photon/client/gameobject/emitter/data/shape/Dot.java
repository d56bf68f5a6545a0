// Stand-in for Photon's Dot shape: emits from a single point.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Dot implements IShape {
}
