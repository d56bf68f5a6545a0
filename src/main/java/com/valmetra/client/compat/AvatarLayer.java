/*
 * Lets player layers be written against a render-state style API while still plugging into the
 * older RenderLayer callback. Each render call snapshots the player into an AvatarRenderState,
 * hands it to the subclass's submit with a fresh SubmitNodeCollector, and then draws what was
 * collected into the supplied buffer source.
 */
package com.valmetra.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** Player render layer that forwards the legacy render call to a state-based submit. */
public abstract class AvatarLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    protected AvatarLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            AvatarRenderState state, float yRot, float xRot);

    /**
     * Final so subclasses only implement submit. head and pitch become submit's yRot and xRot;
     * limbSwing, speed and age are not forwarded.
     */
    @Override
    public final void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
            AbstractClientPlayer player, float limbSwing, float speed, float partial, float age,
            float head, float pitch) {
        // The cast throws ClassCastException if the state built for this player is not an
        // AvatarRenderState.
        AvatarRenderState state = (AvatarRenderState) RenderStateModifiers.of(player, partial);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        submit(pose, collector, light, state, head, pitch);
        collector.drawInto(buffer);
    }
}
