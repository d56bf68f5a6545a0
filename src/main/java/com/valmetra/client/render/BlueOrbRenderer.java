/*
 * Configures the AzureLib renderer shared by the Blue orb entity types: one model and texture, the
 * procedural sphere layer plus the auto-glow layer, no shadow and no LOD. The prepare hook lights
 * the model fully and tints it by orb kind, using the alpha from BlueVisuals. The culling box is
 * widened to cover effects beyond the hitbox and, for amplified orbs, every wake point.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FistBlueEntity;

import java.util.UUID;

import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzAutoGlowingLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/** AzureLib renderer for Blue orbs; {@link BlueSphereLayer} draws the procedural orb, the wake and
 *  the pulled-in debris on top of the model. */
public abstract class BlueOrbRenderer<T extends BlueEntity> extends AzEntityRenderer<T> {
    public static final Identifier MODEL = ValmeTra.id("geo/entity/blue.geo.json");
    public static final Identifier TEXTURE = ValmeTra.id("textures/entity/blue.png");

    /**
     * The same scale goes to the sphere layer and to the model, so the layer's 1/scale conversions
     * match the scaled pose.
     */
    protected BlueOrbRenderer(EntityRendererProvider.Context context, float scale) {
        super(AzEntityRendererConfig.builder(MODEL, TEXTURE)
                .setAnimatorProvider(BlueAnimator::new)
                .setRenderType(RenderTypes.entityTranslucentEmissive(TEXTURE))
                .addRenderLayer(new BlueSphereLayer<>(scale, context.getBlockModelResolver()))
                .addRenderLayer(new AzAutoGlowingLayer())
                .setPrerenderEntry(BlueOrbRenderer::prepare)
                .setScale(scale)
                .setShadowRadius(0.0F)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    /** Renders the model full-bright, tinted per orb type and faded with the orb's alpha. */
    private static <T extends BlueEntity> AzRendererPipelineContext<UUID, T> prepare(
            AzRendererPipelineContext<UUID, T> pipeline) {
        T orb = pipeline.animatable();
        BlueVisuals visuals = BlueVisuals.of(orb, pipeline.partialTick());
        // Amplified is checked before the fist type, so an amplified orb always gets the amplified
        // tint.
        int tint = orb.isAmplified() ? 0xDCEBFF : orb instanceof FistBlueEntity ? 0x8CA2D2 : 0xB6CBEE;
        // Full block and sky light.
        pipeline.setPackedLight(15728880);
        pipeline.setRenderColor(OrbMath.argb(tint, visuals.alpha()));
        return pipeline;
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        // Amplified orbs get 6 blocks of margin and others 2.5, to cover effects drawn beyond the
        // hitbox.
        AABB box = entity.getBoundingBox().inflate(entity.isAmplified() ? 6.0D : 2.5D);
        // Each wake point grows the box by a 1.5-block cube around it, so the wake keeps rendering
        // while the orb itself is off screen.
        if (entity instanceof AmplifiedBlueEntity amplified)
            for (int i = 0; i < amplified.wakeSize(); i++)
                box = box.minmax(new AABB(amplified.wakePoint(i), amplified.wakePoint(i)).inflate(1.5D));
        return box;
    }
}
