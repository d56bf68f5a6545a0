package com.valmetra.client.render;

import com.valmetra.client.ClientBloodBeam;
import com.valmetra.entity.BloodBeamEntity;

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

/** Client presentation for {@link BloodBeamEntity}: the clot and the jet are drawn as world-space meshes from a
 *  render layer; the entity renderer only supplies the culling box and Azure's layer context. */
public final class BloodBeamRenderer extends AzEntityRenderer<BloodBeamEntity> {
    public BloodBeamRenderer(EntityRendererProvider.Context ctx) {
        // The model and texture only satisfy the Azure config. All visible geometry comes from
        // BloodLayer; shadow and LOD are off.
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new BloodLayer()).setShadowRadius(0).withLodConfig(AzLodConfig.DISABLED)
                .build(), ctx);
    }

    @Override
    protected AABB getBoundingBoxForCulling(BloodBeamEntity entity) {
        // Inflated by 23.7 blocks on every side so the entity is not culled while geometry drawn
        // away from its own small box may still be on screen.
        return entity.getBoundingBox().inflate(23.7);
    }

    private static final class BloodLayer implements AzRenderLayer<UUID, BloodBeamEntity> {
        /**
         * Unused hooks. All drawing happens once per frame in render, not per bone.
         */
        @Override
        public void preRender(AzRendererPipelineContext<UUID, BloodBeamEntity> ctx) {
        }

        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, BloodBeamEntity> ctx, AzBone bone) {
        }

        @Override
        public void render(AzRendererPipelineContext<UUID, BloodBeamEntity> ctx) {
            BloodBeamEntity entity = ctx.animatable();
            float pt = ctx.partialTick();
            float age = ClientBloodBeam.visualAge(entity, pt);
            float fade = entity.fade(pt);
            // A fully faded beam emits no geometry at all.
            if (fade <= 0) {
                return;
            }

            ClientBloodBeam.View view = ClientBloodBeam.view(entity, pt);
            // Points are expressed relative to the interpolated entity position the pose stack is translated by.
            Vec3 entityPos = entity.getPosition(pt);
            Vector3f origin = view.origin().subtract(entityPos).toVector3f();
            Vector3f direction = view.direction().toVector3f();
            // The camera is moved into the same entity-relative space as origin so facing-based
            // effects line up.
            Vector3f cam = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(entityPos).toVector3f();
            // Fresh buffers per frame. Nothing reaches the real buffer source until submit, which
            // must run after every draw.
            GojoLayers.Buffers buffers = new GojoLayers.Buffers();
            RedVisuals.Target target = buffers.target(ctx.poseStack().last());
            // The procedural clot is skipped in first person.
            if (!ClientBloodBeam.firstPerson(entity)) {
                BloodBeamVisuals.clot(target, origin, direction, cam, age, fade, entity.getId(), false);
            }
            // The jet extends to its full length between ages 20 and 24.
            BloodBeamVisuals.jet(target, origin, direction, cam, view.length() * OrbMath.smoothstep(20.0F, 24.0F, age), age, fade, entity.getId());
            buffers.submit(ctx.multiBufferSource());
        }
    }
}
