// Stand-in for Photon's particle physics setting: stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

public class PhysicsSetting {
    private boolean enable;
    private boolean hasCollision = true;
    private NumberFunction gravity = NumberFunction.constant(0);
    private NumberFunction friction = NumberFunction.constant(1);

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setHasCollision(boolean hasCollision) { this.hasCollision = hasCollision; }
    public NumberFunction getGravity() { return gravity; }
    public void setGravity(NumberFunction gravity) { this.gravity = gravity; }
    public void setFriction(NumberFunction friction) { this.friction = friction; }
}
