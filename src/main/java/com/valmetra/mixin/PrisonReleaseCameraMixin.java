/*
 * After vanilla places the camera on its entity, it lets ClientPrisonRelease move the camera, but
 * only when that entity is the local player.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientPrisonRelease;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class) public abstract class PrisonReleaseCameraMixin {
 /**
  * Shadowed accessors for the camera's position, used to read and replace it.
  */
 @Shadow protected abstract void setPosition(Vec3 position); @Shadow public abstract Vec3 position();
 @Inject(method = "alignWithEntity", at = @At("TAIL")) private void gojo$emerge(float partialTick, CallbackInfo callback) {
  // Runs at TAIL, so the adjustment starts from the position vanilla has just set for this frame
  // and partial tick.
  if (((Camera)(Object)this).entity()==Minecraft.getInstance().player) setPosition(ClientPrisonRelease.camera(position(),partialTick));
 }
}
