// Stand-in for Photon's particle noise setting: stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

public class NoiseSetting {
    private boolean enable;
    private float frequency = 1f;
    private NumberFunction3 position = new NumberFunction3(0f, 0f, 0f);

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setFrequency(float frequency) { this.frequency = frequency; }
    public NumberFunction3 getPosition() { return position; }
    public void setPosition(NumberFunction3 position) { this.position = position; }
}
