// Stand-in for Photon's IEffectExecutor: what an effect runtime is bound to and posed by.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import net.minecraft.world.level.Level;

public interface IEffectExecutor {
    Level getLevel();

    default void updateFXObjectTick(IFXObject object) {}

    default void updateFXObjectFrame(IFXObject object, float partialTicks) {}
}
