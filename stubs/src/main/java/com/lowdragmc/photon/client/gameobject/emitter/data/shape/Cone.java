// Stand-in for Photon's Cone shape: angle, radius and thickness, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

public class Cone implements IShape {
    private float angle = 25f;
    private float radius = 0.5f;
    private float radiusThickness = 1f;

    public void setAngle(float angle) { this.angle = angle; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setRadiusThickness(float radiusThickness) { this.radiusThickness = radiusThickness; }
}
