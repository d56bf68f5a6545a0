// Stand-in for Photon's particle lights setting: an on/off flag.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class LightSetting {
    private boolean enable;

    public void setEnable(boolean enable) { this.enable = enable; }
}
