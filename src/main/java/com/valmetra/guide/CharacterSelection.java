/*
 * Applies a player's pick from the character book. choose checks the request, then either confirms
 * the character the player already has or assigns the chosen or a random one. On success it
 * removes the book and sends feedback; every rejection returns false and changes nothing.
 */
package com.valmetra.guide;

import com.valmetra.ability.AbilityManager;
import com.valmetra.domain.DomainManager;
import com.valmetra.progression.Progression;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class CharacterSelection {
    public static boolean choose(ServerPlayer player, String id) {
        boolean random = "random".equals(id);
        SorcererCharacter character = SorcererCharacter.byId(id);
        // Rejects unknown ids other than "random", dead or spectating players, players without the
        // character book in their inventory, and anything DomainManager.allowAction refuses.
        if ((!random && character == null) || !player.isAlive() || player.isSpectator()
                || !StarterBooks.has(player, ModBooks.CHARACTERS.get()) || !DomainManager.allowAction(player, false)) return false;
        // Players who already have power cannot switch: progression is resynced, "random" or a
        // different character fails, and only re-picking the same character succeeds, which still
        // consumes the book.
        if (AbilityManager.hasPower(player)) {
            Progression.sync(player);
            if (random || AbilityManager.character(player) != character) return false;
            StarterBooks.consumeSelection(player);
            return true;
        }
        if (random) {
            SorcererCharacter[] choices = SorcererCharacter.values();
            // Uniform pick over every constant, so with the 13 current characters this is
            // nextInt(13).
            character = choices[player.getRandom().nextInt(choices.length)];
        }
        AbilityManager.setCharacter(player, character);
        StarterBooks.consumeSelection(player);
        player.sendSystemMessage(Component.translatable("message.valmetra.character.selected", Component.translatable(character.key())));
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65f, 1.1f);
        return true;
    }

    private CharacterSelection() {}
}
