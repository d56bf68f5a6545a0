package com.valmetra.client.render;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Client-only render type for world-space energy ribbons, textured with the white texture. */
public final class EnergyInk {
    /**
     * Sampler0 is bound to the white texture, so vertex colours alone tint the ribbon.
     */
    public static final RenderType TYPE = RenderType.create("valmetra_energy_ink",
            RenderSetup.builder(SpearWind.PIPELINE)
                    .withTexture("Sampler0", BlueSphereLayer.WHITE)
                    .createRenderSetup());

    private EnergyInk() {
    }
}
