/*
 * Base renderer for entities drawn through an extract-then-submit split. Each frame it creates a
 * fresh state, fills it from the entity, lets the subclass queue drawing into a collector along
 * with a camera snapshot, flushes the collector into the buffer, and then runs the base renderer.
 * Culling can be widened through an overridable bounding box.
 */
package com.valmetra.client.compat;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Base for non-living effect/camera entities, split into extract and submit steps. */
public abstract class EffectEntityRenderer<E extends Entity, S extends EntityRenderState>
        extends EntityRenderer<E> {
    protected EffectEntityRenderer(EntityRendererProvider.Context context) { super(context); }

    /**
     * Called once per render call, so each frame starts from a new state rather than a reused one.
     */
    public abstract S createRenderState();

    public void extractRenderState(E entity, S state, float partialTick) {
        state.extract(entity, partialTick);
    }

    /**
     * The default does nothing, so a subclass that does not override it draws only what the base
     * renderer adds.
     */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    protected AABB getBoundingBoxForCulling(E entity) { return entity.m_6921_(); }

    /**
     * && binds tighter than ||, so the entity is drawn if the base check passes, or if it is
     * within render distance of the camera and the culling box overlaps the frustum.
     */
    @Override
    public boolean m_5523_(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ)
                || entity.m_6000_(cameraX, cameraY, cameraZ)
                && frustum.m_113029_(getBoundingBoxForCulling(entity));
    }

    /**
     * Every entity gets the same white texture, whatever its type.
     */
    @Override
    public ResourceLocation m_5478_(@SuppressWarnings("unused") E entity) {
        return ValmeTra.id("textures/entity/white.png");
    }

    @Override
    public void m_7392_(E entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int packedLight) {
        // The order matters: extract fills the state, submit reads it, drawInto flushes the queued
        // work, and only then does the base render run.
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        // The camera comes from the game renderer's main camera, and the matrices are whatever
        // RenderSystem holds at this moment.
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        submit(state, pose, collector, new CameraRenderState(
                camera, RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix()));
        collector.drawInto(buffer);
        super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }
}
