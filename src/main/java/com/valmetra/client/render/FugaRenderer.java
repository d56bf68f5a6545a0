/*
 * Renders a Fuga entity through AzureLib, with FireLayer doing all the drawing: a bow at the
 * owner's grip while casting, an arrow in phase 1, and a blast in any other phase. Each branch
 * gathers geometry into a fresh GojoLayers.Buffers bound to the current pose and submits it to the
 * buffer source once.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientFuga;
import com.valmetra.client.ClientSukunaForm;
import com.valmetra.entity.FugaEntity;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Renders a Fuga by phase: the bow while casting, the arrow in flight, otherwise the blast. */
public final class FugaRenderer extends AzEntityRenderer<FugaEntity> {
                                                            public FugaRenderer(EntityRendererProvider.Context context) {
                                                                                        // Reuses the InfinityRippleRenderer model and the
                                                                                        // BlueSphereLayer.WHITE texture, with no shadow and
                                                                                        // LOD turned off.
                                                                                        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                                                                                            .addRenderLayer(new FireLayer()).setShadowRadius(0f).withLodConfig(AzLodConfig.DISABLED).build(),
                                                                                            context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(FugaEntity entity) {
                                                            // Culling is widened by 100 blocks on every side, or
                                                            // 130 when shrine-empowered, so the large effects
                                                            // stay drawn while the entity is far off-screen.
                                                            return entity.getBoundingBox().inflate(entity.shrineEmpowered() ? 130.0 : 100.0);
    }

    /** Collects the current phase's geometry into GojoLayers buffers and submits it in one batch. */
                                                            private static final class FireLayer implements
                                                                                        AzRenderLayer<UUID, FugaEntity> {
        /**
         * Per-bone and pre-render hooks stay empty; the whole effect is drawn in render.
         */
        @Override public void preRender(
                                                            AzRendererPipelineContext<UUID, FugaEntity> context) {}

        @Override public void renderForBone(
                                                            AzRendererPipelineContext<UUID, FugaEntity> context,
                                                            AzBone bone) {}

        @Override public void render(
                                                            AzRendererPipelineContext<UUID, FugaEntity> context) {
                                                            FugaEntity entity = context.animatable();
                                                            var mc = Minecraft.getInstance();
                                                            float partialTick = context.partialTick();
                                                            // Age within the current phase, interpolated by the
                                                            // partial tick.
                                                            float age = entity.phaseAge(partialTick);

                                                            if (entity.isCasting()) {
                                                                // Skip the local caster's own bow in first person.
                                                                if (mc.player != null
                                                                        && entity.ownerEntityId() == mc.player.getId()
                                                                        && mc.options.getCameraType().isFirstPerson()) return;
                                                                var pos = entity.getPosition(partialTick);
                                                                var camera = mc.gameRenderer.mainCamera().position();
                                                                // Vector from the entity to the camera, handed to
                                                                // the visuals for camera-facing geometry.
                                                                var cam = new Vector3f((float) (camera.x -
                                                                    pos.x),
                                                                    (float) (camera.y - pos.y),
                                                                    (float) (camera.z -
                                                                    pos.z));
                                                                var buffers = new GojoLayers.Buffers();
                                                                // Emitters write in the pose stack's current matrix,
                                                                // so geometry is positioned relative to the entity.
                                                                var emit = buffers.target(context.poseStack().last());
                                                                var forward = new Vector3f(
                                                                    entity.direction());
                                                                float[] s = ClientFuga.pose(entity,
                                                                    partialTick);
                                                                Entity owner =
                                                                    entity.level().getEntity(
                                                                    entity.ownerEntityId());
                                                                // Form blend of the owner, or 0 when the owner
                                                                // entity is not loaded on this client.
                                                                float transform = owner == null ? 0f :
                                                                    ClientSukunaForm.blend(owner.getUUID(), partialTick);
                                                                // Grip point from the aim direction and that blend.
                                                                var grip = FugaEntity.bowGrip(
                                                                    new Vec3(entity.direction()),
                                                                    transform).toVector3f();
                                                                // Draw the string back from the grip along the aim direction.
                                                                var string = new Vector3f(grip).sub(
                                                                    new Vector3f(
                                                                    forward).mul(0.15f + 0.52f * s[1]));
                                                                // The string sits 0.15 + 0.52 × s[1] blocks behind
                                                                // the grip along the aim; e.g. s[1] = 0.5 gives
                                                                // 0.41. s[1] and s[0] are both passed through to the
                                                                // bow.
                                                                FugaVisuals.bow(emit, grip, string,
                                                                                                    forward, cam, age, s[1], s[0], entity.amplified());
                                                                buffers.submit(context.multiBufferSource());
                                                                // Returning here keeps the arrow and blast branches
                                                                // from drawing while casting.
                                                                return;
                                                            }

                                                            var pos = entity.getPosition(partialTick);
                                                            var camera = mc.gameRenderer.mainCamera().position();
                                                            var cam = new Vector3f((float) (camera.x - pos.x),
                                                                                                        (float) (camera.y - pos.y), (float) (camera.z - pos.z));
                                                            var buffers = new GojoLayers.Buffers();
                                                            var emit = buffers.target(context.poseStack().last());
                                                            // Phase 1 draws the arrow along the entity
                                                            // direction; any other non-casting phase draws the
                                                            // blast, keyed by the entity's stats and id.
                                                            if (entity.phase() == 1)
                                                                FugaVisuals.arrow(emit, entity.direction(), cam,
                                                                                                        age, entity.amplified());
                                                            else
                                                                FugaVisuals.blast(emit, cam, entity.phase(), age,
                                                                                                        entity.stats(), entity.getId());
                                                            // Submit the collected geometry in one batch.
                                                            buffers.submit(context.multiBufferSource());
                                                            }
                                                            }
}
