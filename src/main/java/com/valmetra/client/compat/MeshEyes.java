/*
 * Subclasses supply renderType(); submit() queues a callback that rebuilds a PoseStack from the
 * snapshot's two matrices and renders the parent's mesh root into the given vertices, ignoring the
 * light, state, yaw and pitch arguments.
 */
package com.valmetra.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;

/** Layer that redraws the parent model at full brightness with its own render type. */
public abstract class MeshEyes<S extends LivingEntityRenderState, M extends MeshModel<S>>
        extends MeshLayer<S, M> {
    protected MeshEyes(MeshParent<S, M> parent) { super(parent); }

    public abstract RenderType renderType();

    @Override public void submit(PoseStack poses, SubmitNodeCollector nodes, int light, S state, float yaw, float pitch) {
        nodes.submitCustomGeometry(poses, renderType(), (snapshot, vertices) -> {
            PoseStack stack = new PoseStack();
            stack.m_85850_().m_252922_().set(snapshot.m_252922_());
            stack.m_85850_().m_252943_().set(snapshot.m_252943_());
            getParentModel().root().m_104301_(stack, vertices, 0xF000F0,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
        });
    }
}
