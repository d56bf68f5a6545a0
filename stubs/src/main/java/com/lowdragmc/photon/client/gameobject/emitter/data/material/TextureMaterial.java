// Stand-in for Photon's TextureMaterial: a texture id with discard and HDR settings, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.math.HDRColor;

import net.minecraft.resources.Identifier;

public class TextureMaterial {
    public enum HDRMode { ADDITIVE }

    private final Identifier texture;
    private float discardThreshold;
    private HDRColor hdr;
    private HDRMode hdrMode;

    public TextureMaterial(Identifier texture) {
        this.texture = texture;
    }

    public void setDiscardThreshold(float discardThreshold) { this.discardThreshold = discardThreshold; }
    public void setHdr(HDRColor hdr) { this.hdr = hdr; }
    public void setHdrMode(HDRMode hdrMode) { this.hdrMode = hdrMode; }
}
