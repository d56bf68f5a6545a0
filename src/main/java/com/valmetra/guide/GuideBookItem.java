/*
 * Opens the guide screen for the player who uses the book, choosing between the two guide variants
 * by a flag fixed per item.
 */
package com.valmetra.guide;

import com.valmetra.network.OpenGuidePayload;
import com.valmetra.progression.Progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GuideBookItem extends Item {
    private final boolean characters;

    public GuideBookItem(Properties properties, boolean characters) { super(properties); this.characters = characters; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server acts here: it syncs the player's progression first, then sends the open
        // request carrying the flag, so the client does nothing itself on use.
        if (player instanceof ServerPlayer serverPlayer) {
            Progression.sync(serverPlayer);
            PacketDistributor.sendToPlayer(serverPlayer, new OpenGuidePayload(characters));
        }
        return InteractionResult.SUCCESS;
    }
}
