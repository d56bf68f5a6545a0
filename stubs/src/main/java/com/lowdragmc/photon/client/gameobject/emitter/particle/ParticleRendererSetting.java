// Stand-in for Photon's ParticleRendererSetting: how particles would be drawn, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;

import java.util.ArrayList;
import java.util.List;

public class ParticleRendererSetting {
    public enum Mode { Billboard, StretchedBillboard, Horizontal }

    private Mode renderMode = Mode.Billboard;
    private float lengthScale = 1f;
    private float velocityScale;
    private List<MaterialSetting> materials = new ArrayList<>();

    public void setRenderMode(Mode renderMode) { this.renderMode = renderMode; }
    public void setLengthScale(float lengthScale) { this.lengthScale = lengthScale; }
    public void setVelocityScale(float velocityScale) { this.velocityScale = velocityScale; }
    public List<MaterialSetting> getMaterials() { return materials; }
    public void setMaterials(List<MaterialSetting> materials) { this.materials = materials; }
}
