/*
 * Connects the nuclear purple entity to NuclearPurpleVisuals through AzureLib. The constructor
 * sets up the pipeline with one NukeLayer. On each frame that layer takes the entity's
 * interpolated position, works out the camera and ground offsets from it, and draws the whole
 * effect around a zero origin into fresh buffers. It then submits those buffers to the frame's
 * buffer source.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientNuke;
import com.valmetra.entity.NuclearPurpleEntity;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders {@link NuclearPurpleVisuals} through an AzureLib render layer, using the main
 * camera for billboarding. {@link #getBoundingBoxForCulling} is widened to the effect's
 * reach and LOD is disabled so the effect is not culled early.
 */
public class NuclearPurpleRenderer extends AzEntityRenderer<NuclearPurpleEntity> {

    public NuclearPurpleRenderer(EntityRendererProvider.Context context) {
        super(AzEntityRendererConfig
                .builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new NukeLayer())
                .setShadowRadius(0)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(NuclearPurpleEntity entity) {
        // The reach is at least 137.8 blocks; a boost above 1 scales it, so a boost of 2 gives
        // 275.6, while a boost below 1 never shrinks it.
        float reach = 137.79999F * Math.max(1f, entity.rangeBoost());
        return entity.getBoundingBox().inflate(reach);
    }

    private static final class NukeLayer implements AzRenderLayer<UUID, NuclearPurpleEntity> {
        /**
         * The per-bone and pre-render hooks stay empty; all drawing happens in render.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, NuclearPurpleEntity> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, NuclearPurpleEntity> context, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, NuclearPurpleEntity> context) {
            NuclearPurpleEntity nuke = context.animatable();
            float pt = context.partialTick();
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 cam = camera.position();
            Vec3 from = nuke.getPosition(pt);
            // The effect is drawn around a zero vector, so the camera and ground positions are
            // given relative to the entity.
            Vector3f eye = new Vector3f(
                    (float) (cam.x - from.x), (float) (cam.y - from.y), (float) (cam.z - from.z));
            float ground = (float) (ClientNuke.ground(nuke) - from.y);
            GojoLayers.Buffers buffers = new GojoLayers.Buffers();
            NuclearPurpleVisuals.draw(buffers.target(context.poseStack().last()),
                    new Vector3f(), nuke.getApproach(), camera.leftVector(), camera.upVector(),
                    eye, nuke.tickCount + pt, ground, nuke.getId(), nuke.rangeBoost());
            // Submits only after NuclearPurpleVisuals.draw has finished filling the buffers.
            buffers.submit(context.multiBufferSource());
        }
    }
}
