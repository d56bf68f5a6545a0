/*
 * Renders a slash entity through AzureLib, with all drawing done in BladeLayer.render. Each frame
 * that layer collects the entity's state at the partial tick into a WorldSlashVisuals.Frame, with
 * positions relative to the entity, draws it with the camera offset through a GojoLayers.Buffers
 * collector, then submits the collected buffers. Shadows and level-of-detail are off, and the
 * culling box is much larger than the entity's.
 */
package com.valmetra.client.render;

import com.valmetra.entity.WorldSlashEntity;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the slash entity: a layer hands the entity's state to {@link WorldSlashVisuals}, which
 * draws the blade. The culling box is greatly enlarged so an in-flight cut is not frustum-culled.
 */
public final class WorldSlashRenderer extends AzEntityRenderer<WorldSlashEntity> {
    public WorldSlashRenderer(EntityRendererProvider.Context context) {
        super(
                AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                        .addRenderLayer(new BladeLayer())
                        .setShadowRadius(0.0F)
                        .withLodConfig(AzLodConfig.DISABLED)
                        .build(),
                context
        );
    }

    @Override
    protected AABB getBoundingBoxForCulling(WorldSlashEntity entity) {
        // inflate grows the box on every side, so it spans about 164.5 blocks more than the
        // entity's box on each axis.
        return entity.getBoundingBox().inflate(82.25566864013672D);
    }

    private static final class BladeLayer implements AzRenderLayer<UUID, WorldSlashEntity> {
        /**
         * Empty: the blade is not tied to bones, so nothing happens before rendering or per bone.
         */
        @Override
        public void preRender(AzRendererPipelineContext<UUID, WorldSlashEntity> context) {
        }

        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, WorldSlashEntity> context, AzBone bone) {
        }

        @Override
        public void render(AzRendererPipelineContext<UUID, WorldSlashEntity> context) {
            WorldSlashEntity slash = context.animatable();
            float pt = context.partialTick();
            // Once the fade age reaches 34 the slash draws nothing.
            if (slash.fadeAge(pt) >= 34.0F) return;

            Minecraft mc = Minecraft.getInstance();
            // True only while casting, when the local player owns the slash and the camera is in
            // first person.
            boolean firstPerson = slash.casting()
                    && mc.player != null
                    && slash.ownerId() == mc.player.getId()
                    && mc.options.getCameraType().isFirstPerson();
            Vec3 entityPos = slash.getPosition(pt);
            // Center and camera are both taken relative to the entity's interpolated position,
            // matching the entity-relative pose the layer draws with.
            Vector3f center = slash.renderCenter(pt).subtract(entityPos).toVector3f();
            Vector3f cam = mc.gameRenderer.mainCamera().position().subtract(entityPos).toVector3f();
            WorldSlashVisuals.Frame frame = new WorldSlashVisuals.Frame(
                    center,
                    slash.direction(),
                    slash.bladeAxis(),
                    slash.age(pt),
                    slash.fadeAge(pt),
                    (float) slash.flown(pt),
                    slash.fading(),
                    slash.blocked(),
                    firstPerson,
                    slash.getId()
            );

            // Geometry goes into a fresh collector through getBuffer and reaches the frame's
            // buffers only on submit, so submit must follow draw.
            GojoLayers.Buffers layers = new GojoLayers.Buffers();
            WorldSlashVisuals.draw(layers::getBuffer, context.poseStack().last(), frame, cam,
                    GojoShaders.distortion());
            layers.submit(context.multiBufferSource());
        }
    }
}
