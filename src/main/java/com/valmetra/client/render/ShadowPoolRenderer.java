/*
 * Renders a ShadowPoolEntity as an animated shadow surface, with the entity shadow turned off.
 * extractRenderState copies the closing time and entity id into State, and submit turns age and
 * closing into a scale for ShadowSurface.draw.
 */
package com.valmetra.client.render;

import com.valmetra.entity.ShadowPoolEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

public final class ShadowPoolRenderer extends EntityRenderer<ShadowPoolEntity, ShadowPoolRenderer.State> {
    public static final class State extends EntityRenderState { float closing; int seed; }
    public ShadowPoolRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0; }
    @Override public State createRenderState() { return new State(); }
    /**
     * The culling box is widened by 1.6 sideways and 0.4 vertically so the flat surface is not
     * culled while still visible.
     */
    @Override protected AABB getBoundingBoxForCulling(ShadowPoolEntity pool) { return pool.getBoundingBox().inflate(1.6, 0.4, 1.6); }
    @Override public void extractRenderState(ShadowPoolEntity pool, State state, float partial) {
        super.extractRenderState(pool, state, partial);
        // Closing is zero when not closing. Otherwise it is the counter minus one plus the partial
        // tick, so a counter of 1 at partial 0.5 gives 0.5.
        state.closing = pool.closing() == 0 ? 0 : pool.closing() - 1 + partial; state.seed = pool.getId();
    }
    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The surface opens over 14 ticks and closes over 19. Once close reaches 1 the scale is
        // zero, and draw returns early.
        float open = OrbMath.smootherstep(state.ageInTicks / 14.0F), close = OrbMath.smootherstep(state.closing / 19.0F);
        ShadowSurface.draw(nodes, poses, 1.3F * open * (1.0F - close), 0.002F, state.ageInTicks, 0.24F, state.seed);
        super.submit(state, poses, nodes, camera);
    }
}
