/*
 * Wraps a pose written against HumanoidRenderState as a Forge IArmPoseTransformer. Each time the
 * transformer runs, it builds a render state for the entity using the client's current partial
 * tick, and calls the wrapped pose only when that state is humanoid.
 */
package com.valmetra.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.IArmPoseTransformer;

/** Adapts a render-state based arm pose to Forge's arm pose transformer. */
public final class LegacyArmPose {
    @FunctionalInterface
    public interface Pose {
        void apply(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm);
    }

    public static IArmPoseTransformer adapt(Pose pose) {
        return (model, entity, arm) -> {
            LivingEntityRenderState renderState = RenderStateModifiers.of(entity,
                    Minecraft.m_91087_().m_91296_());
            // If the state is not humanoid, the pose is skipped silently and the model is left
            // unchanged.
            if (renderState instanceof HumanoidRenderState state) {
                pose.apply(model, state, arm);
            }
        };
    }

    private LegacyArmPose() {}
}
