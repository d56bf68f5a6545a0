/*
 * Overrides the camera's eye height at the end of each camera tick, so that the first-person view
 * of the local player follows the height ClientBisect derives from the entity's own eye height
 * instead of the vanilla value.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientBisect;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adjusts the first-person eye height while the local player is bisected. */
@Mixin(Camera.class)
public abstract class CameraBisectMixin {
    @Shadow
    private float eyeHeight;

    @Shadow
    private Entity entity;

    @Inject(method = "tick", at = @At("TAIL"))
    private void gojo$bisectedEyes(CallbackInfo callback) {
        // Third-person views and other entities keep the vanilla height, and the null check covers
        // a camera that has no entity yet.
        if (entity != null && entity == Minecraft.getInstance().player
                && Minecraft.getInstance().options.getCameraType().isFirstPerson()
                && ClientBisect.localActive()) {
            eyeHeight = ClientBisect.eyeHeight(entity.getEyeHeight());
        }
    }
}
