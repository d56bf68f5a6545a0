/*
 * Exposes the constructor of Photon's PhotonWorldRenderState.Frame so mod code can build a frame
 * from bake tasks and view settings. remap is off because Photon names are not Minecraft-mapped.
 */
package com.valmetra.mixin;

import com.lowdragmc.photon.client.render.PhotonBakeTask;
import com.lowdragmc.photon.client.render.PhotonViewSettings;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = PhotonWorldRenderState.Frame.class, remap = false) public interface PhotonDomainFrameAccess {
    /**
     * Mixin supplies this body at runtime; the AssertionError is reached only if the invoker is
     * not applied.
     */
    @Invoker("<init>") static PhotonWorldRenderState.Frame valmetra$frame(List<PhotonBakeTask> tasks, PhotonViewSettings cameraSettings) { throw new AssertionError(); }
}
