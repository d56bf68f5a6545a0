// Stand-in for Photon's Circle shape: radius and thickness, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Circle implements IShape {
    private float radius = 0.5f;
    private float radiusThickness = 1f;

    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setRadiusThickness(float radiusThickness) { this.radiusThickness = radiusThickness; }
}
