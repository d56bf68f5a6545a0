/*
 * Base for layers drawn over a MeshParent's model; getParentModel asks the parent on each call,
 * and MeshMobRenderer invokes submit from its RenderLayer wrapper.
 */
package com.valmetra.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

public abstract class MeshLayer<S extends LivingEntityRenderState, M extends MeshModel<S>> {
    private final MeshParent<S, M> parent;

    protected MeshLayer(MeshParent<S, M> parent) { this.parent = parent; }

    protected M getParentModel() { return parent.meshModel(); }
    public abstract void submit(PoseStack poses, SubmitNodeCollector nodes, int light, S state,
            float yaw, float pitch);
}
