// Stand-in for Photon's MaterialSetting: a material with its depth, cull and blend state, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;

public class MaterialSetting {
    private final TextureMaterial material;
    private final BlendMode blendMode = new BlendMode();
    private boolean cull = true;
    private boolean depthTest = true;
    private boolean depthMask = true;

    public MaterialSetting(TextureMaterial material) {
        this.material = material;
    }

    public BlendMode getBlendMode() { return blendMode; }
    public void setCull(boolean cull) { this.cull = cull; }
    public void setDepthTest(boolean depthTest) { this.depthTest = depthTest; }
    public void setDepthMask(boolean depthMask) { this.depthMask = depthMask; }
}
