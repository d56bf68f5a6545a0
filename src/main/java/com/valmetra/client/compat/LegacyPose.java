package com.valmetra.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

/** Copies a reused transform into a fresh matrix stack pose. */
public final class LegacyPose {
    /**
     * Copies both matrices into a new pose, so later edits to the source do not affect the result.
     */
    public static PoseStack.Pose copy(PoseStack.Pose source) {
        PoseStack.Pose target = new PoseStack().m_85850_();
        target.m_252922_().set(source.m_252922_());
        target.m_252943_().set(source.m_252943_());
        return target;
    }
}
