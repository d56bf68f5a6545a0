// Stand-in for Photon's velocity-over-lifetime setting: stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

public class VelocityOverLifetimeSetting {
    public enum OrbitalMode { AngularVelocity }

    private boolean enable;
    private ValueSpace space = ValueSpace.Local;
    private NumberFunction radial = NumberFunction.constant(0);
    private OrbitalMode orbitalMode = OrbitalMode.AngularVelocity;
    private NumberFunction3 orbital = new NumberFunction3(0f, 0f, 0f);

    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public ValueSpace getSpace() { return space; }
    public void setSpace(ValueSpace space) { this.space = space; }
    public NumberFunction getRadial() { return radial; }
    public void setRadial(NumberFunction radial) { this.radial = radial; }
    public OrbitalMode getOrbitalMode() { return orbitalMode; }
    public void setOrbitalMode(OrbitalMode orbitalMode) { this.orbitalMode = orbitalMode; }
    public NumberFunction3 getOrbital() { return orbital; }
    public void setOrbital(NumberFunction3 orbital) { this.orbital = orbital; }
}
