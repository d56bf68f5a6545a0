// Stand-in for Photon's size-over-lifetime setting: stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

public class SizeOverLifetimeSetting {
    private boolean enable;
    private NumberFunction3 size = new NumberFunction3(1f, 1f, 1f);

    public void setEnable(boolean enable) { this.enable = enable; }
    public NumberFunction3 getSize() { return size; }
    public void setSize(NumberFunction3 size) { this.size = size; }
}
