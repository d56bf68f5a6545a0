package com.valmetra.client.compat;

import net.minecraft.client.player.AbstractClientPlayer;

/** Modifier applied to a client player's avatar render state. */
@FunctionalInterface
public interface AvatarRenderStateModifier {
    /**
     * Changes the given state in place and returns nothing.
     */
    void accept(AbstractClientPlayer player, AvatarRenderState state);
}
