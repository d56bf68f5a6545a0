/*
 * Renders the blue orb entity through the shared orb renderer at a fixed scale of 0.6.
 */
package com.valmetra.client.render;

import com.valmetra.entity.BlueEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class BlueRenderer extends BlueOrbRenderer<BlueEntity> {
	public static final float SCALE = 0.6f;

	public BlueRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, SCALE);
	}
}
