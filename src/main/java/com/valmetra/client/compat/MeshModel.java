package com.valmetra.client.compat;

/** Model built on a {@link net.minecraft.client.model.geom.ModelPart} tree and
 * animated from an extracted render state. */
public class MeshModel<S extends LivingEntityRenderState> {
    protected final net.minecraft.client.model.geom.ModelPart root;

    protected MeshModel(net.minecraft.client.model.geom.ModelPart root) { this.root = root; }

    public net.minecraft.client.model.geom.ModelPart root() { return root; }

    /** Resets every part of the tree to its initial pose. */
    public void setupAnim(S state) {
        // The adapter calls this every frame. An override that skips it keeps whatever pose the
        // tree was left in.
        root.m_171331_().forEach(net.minecraft.client.model.geom.ModelPart::m_233569_);
    }
}
