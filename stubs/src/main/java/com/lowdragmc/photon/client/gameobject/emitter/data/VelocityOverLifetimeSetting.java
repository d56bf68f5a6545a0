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

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setSpace(ValueSpace space) { this.space = space; }
    public void setRadial(NumberFunction radial) { this.radial = radial; }
    public void setOrbitalMode(OrbitalMode orbitalMode) { this.orbitalMode = orbitalMode; }
    public void setOrbital(NumberFunction3 orbital) { this.orbital = orbital; }
}
