// Stand-in for Photon's colour-over-lifetime setting: stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

public class ColorOverLifetimeSetting {
    private boolean enable;
    private NumberFunction color = NumberFunction.color(0xFFFFFFFF);

    public void setEnable(boolean enable) { this.enable = enable; }
    public NumberFunction getColor() { return color; }
    public void setColor(NumberFunction color) { this.color = color; }
}
