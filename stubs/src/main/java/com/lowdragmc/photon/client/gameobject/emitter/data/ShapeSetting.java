// Stand-in for Photon's emitter shape setting: the shape and its transform, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.IShape;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;

public class ShapeSetting {
    private IShape shape = new Sphere();
    private NumberFunction3 position = new NumberFunction3(0f, 0f, 0f);
    private NumberFunction3 scale = new NumberFunction3(1f, 1f, 1f);

    public IShape getShape() { return shape; }
    public void setShape(IShape shape) { this.shape = shape; }
    public NumberFunction3 getPosition() { return position; }
    public void setPosition(NumberFunction3 position) { this.position = position; }
    public NumberFunction3 getScale() { return scale; }
    public void setScale(NumberFunction3 scale) { this.scale = scale; }
}
