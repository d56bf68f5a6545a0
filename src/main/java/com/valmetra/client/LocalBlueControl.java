/*
 * Answers the Blue entities' client-control questions from the local player and key-binding state:
 * whether that player is steering a given Blue, and the point it should aim for.
 */
package com.valmetra.client;

import com.valmetra.ability.AbilityManager;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Tells Blue entities whether the local player is steering them and where they should aim. */
final class LocalBlueControl implements AmplifiedBlueEntity.ClientControl, BlueEntity.ClientControl {
    @Override
    public boolean controls(BlueEntity blue) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Steering needs every condition to hold: the Blue is not amplified, the local player owns
        // it, the normal Blue key is held, it is controlled and it is not collapsing.
        return player != null && !blue.isAmplified() && blue.getOwnerEntityId() == player.getId()
                && ModKeyBindings.isHoldingNormalBlue() && blue.isControlled() && !blue.isCollapsing();
    }

    @Override
    public Vec3 aimPoint(BlueEntity blue) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the Blue is given its own centre as the target.
        return player == null ? blue.getCenter()
                : AbilityManager.normalBlueAim(player, ModKeyBindings.getNormalFollowDistance());
    }

    @Override
    public boolean controls(AmplifiedBlueEntity blue) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Anchored Blues are never steered, even while the owner holds the key.
        return player != null && blue.getOwnerEntityId() == player.getId()
                && ModKeyBindings.isHoldingAmplified() && !blue.isAnchored() && !blue.isCollapsing();
    }

    @Override
    public Vec3 aimPoint() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the aim falls back to the world origin.
        return player == null ? Vec3.ZERO : AmplifiedBlueEntity.aimPoint(player, ModKeyBindings.getFollowDistance());
    }
}
