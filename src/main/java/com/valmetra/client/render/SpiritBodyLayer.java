/*
 * Render layer that redraws a body with one texture, choosing the render type from the render
 * state. Subclasses supply draw, which may run twice: once into the submitted consumer and once
 * into a capture recorder whose cubes place technique wounds on nearby bodies.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientSixEyes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/// Layer that redraws a body with its own texture, using the aura render type when
/// perceived and an outline when invisible but glowing. Nearby bodies also capture
/// their drawn cubes so technique wounds can be placed on them.
public abstract class SpiritBodyLayer<S extends LivingEntityRenderState, M extends EntityModel<S>>
        extends RenderLayer<S, M> {
    private final Identifier texture;

    protected SpiritBodyLayer(RenderLayerParent<S, M> parent, Identifier texture) {
        super(parent);
        this.texture = texture;
    }

    @Override
    public final void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                             S state, float yaw, float pitch) {
        // Invisible bodies draw nothing unless glowing, in which case they get the outline type.
        if (state.isInvisible && !state.appearsGlowing()) return;
        // Missing render data (null) counts as not perceived.
        boolean perceived = Boolean.TRUE.equals(state.getRenderData(ClientSixEyes.AURA));
        var type = perceived ? SixEyesShaders.aura(texture)
                : state.isInvisible ? RenderTypes.outline(texture)
                : RenderTypes.entityCutout(texture);
        GojoLayers.submit(collector, poses, type, perceived ? 13 : 1,
                (pose, vc) -> draw(pose, SixEyesShaders.tinted(vc, state), light, state));
        // Only unperceived bodies within 48 blocks (squared distance under 2304) that have a wound
        // surface are captured.
        if (!perceived && state.distanceToCameraSq < 48.0 * 48.0 && TechniqueWoundsLayer.hasSurface(state)) {
            var recorder = new CutMesh.Capture();
            // A fresh stack's identity pose keeps the captured cubes in model space; the real
            // stack goes to surface separately.
            draw(new PoseStack().last(), recorder, light, state);
            TechniqueWoundsLayer.surface(poses, collector, light, state, recorder.cubes());
        }
    }

    protected abstract void draw(PoseStack.Pose pose, VertexConsumer vc, int light, S state);
}
