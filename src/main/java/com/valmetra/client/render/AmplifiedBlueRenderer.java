package com.valmetra.client.render;

import com.valmetra.entity.AmplifiedBlueEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Renders the amplified blue orb at full size. */
public class AmplifiedBlueRenderer extends BlueOrbRenderer<AmplifiedBlueEntity> {
    /**
     * Passed as the orb scale to BlueOrbRenderer.
     */
    public static final float SCALE = 1.0f;
    public AmplifiedBlueRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, SCALE);
    }
}
