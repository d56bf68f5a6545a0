package com.valmetra.client.render;

import com.valmetra.entity.FistBlueEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renderer for {@link FistBlueEntity}, drawn as a blue orb at a fixed scale.
 */
public class FistBlueRenderer extends BlueOrbRenderer<FistBlueEntity> {
    /**
     * The fixed scale handed to the blue orb renderer for every fist entity.
     */
    public static final float SCALE = 0.18461539F;

    public FistBlueRenderer(EntityRendererProvider.Context context) {
        super(context, SCALE);
    }
}
