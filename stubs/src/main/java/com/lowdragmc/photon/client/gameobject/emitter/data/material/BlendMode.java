// Stand-in for Photon's BlendMode: blend factors, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.mojang.blaze3d.platform.BlendFactor;

public class BlendMode {
    private BlendFactor srcColorFactor = BlendFactor.SRC_ALPHA;
    private BlendFactor dstColorFactor = BlendFactor.ONE_MINUS_SRC_ALPHA;
    private BlendFactor srcAlphaFactor = BlendFactor.ONE;
    private BlendFactor dstAlphaFactor = BlendFactor.ONE_MINUS_SRC_ALPHA;

    public void setSrcColorFactor(BlendFactor f) { this.srcColorFactor = f; }
    public void setDstColorFactor(BlendFactor f) { this.dstColorFactor = f; }
    public void setSrcAlphaFactor(BlendFactor f) { this.srcAlphaFactor = f; }
    public void setDstAlphaFactor(BlendFactor f) { this.dstAlphaFactor = f; }
}
