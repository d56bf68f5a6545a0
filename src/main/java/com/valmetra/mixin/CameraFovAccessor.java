package com.valmetra.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the camera's HUD field of view. */
@Mixin(Camera.class)
public interface CameraFovAccessor {
    /**
     * Read-only access. The gojo$ prefix keeps it apart from Camera's own members.
     */
    @Accessor("hudFov")
    float gojo$hudFov();
}
