/*
 * Registers the guide commands: a gamemaster-only unlockall for the caller or the named players,
 * and two commands that hand the caller the guide or character book. For each target, unlock
 * grants power if it is missing and builds a new Progress that unlocks every technique the
 * player's character may use, raising upgradeable ones to their max tier. It stores that Progress
 * with levels, armor and strength in one setData, then reports shikigami tier changes, refreshes
 * damage and passives, and syncs progression and Six Eyes.
 */
package com.valmetra.guide;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.GojoPassives;
import com.valmetra.ability.SixEyes;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progress;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class GuideCommands {
    // Minimum level count granted by /unlockall.
    private static final int UNLOCK_ALL_LEVELS = 100;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without arguments the executing player is the target; getPlayerOrException fails for
        // sources that are not players, such as the console, so those must name targets.
        dispatcher.register(Commands.literal("unlockall").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> unlock(List.of(c.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players()).executes(c -> unlock(EntityArgument.getPlayers(c, "targets")))));
        dispatcher.register(Commands.literal("gojoguide").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // give also returns true when the player already holds the book, so the success
            // message shows in that case too.
            boolean ok = StarterBooks.give(p, ModBooks.GUIDE.get());
            p.sendSystemMessage(Component.translatable(ok ? "message.valmetra.books.guide" : "message.valmetra.books.failed"));
            return ok ? 1 : 0;
        }));
        dispatcher.register(Commands.literal("gojocharacters").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            boolean ok = StarterBooks.give(p, ModBooks.CHARACTERS.get());
            p.sendSystemMessage(Component.translatable(ok ? "message.valmetra.books.characters" : "message.valmetra.books.failed"));
            return ok ? 1 : 0;
        }));
    }

    /**
     * Returns how many players were handled, which becomes the command's result count.
     */
    private static int unlock(Collection<ServerPlayer> players) {
        for (ServerPlayer p : players) {
            if (!AbilityManager.hasPower(p)) AbilityManager.setPower(p, true);
            Progress progress = Progression.get(p);
            // Read before the loop can unlock Six Eyes, so players who had not unlocked it before
            // this command end with the SIX_EYES attachment set to false.
            boolean eyesKnown = ProgressionRules.unlocked(progress.unlocked(), Technique.SIX_EYES);
            // Each unlock and withTechniqueTier result is reassigned to updated, while progress
            // keeps the old values for the level and shikigami tier comparisons below.
            Progress updated = progress;
            for (Technique t : Technique.values()) {
                // WORLD_SLASH is never granted by this command.
                if (t == Technique.WORLD_SLASH || !t.availableFor(AbilityManager.character(p))) continue;
                updated = updated.unlock(t);
                // Tiers are raised only for techniques the character can upgrade; others are just
                // unlocked.
                if (t.upgradeable(AbilityManager.character(p)))
                    updated = updated.withTechniqueTier(t, ProgressionRules.maxTechniqueTier(t));
            }
            // Levels only go up: a player at 250 keeps 250, one at 40 goes to 100.
            int levels = Math.max(progress.levels(), UNLOCK_ALL_LEVELS);
            p.setData(ModAttachments.PROGRESSION, updated.withLevels(levels)
                    .withArmor(Progression.maxArmor(p)).withStrength(Progression.maxStrength(p)));
            for (Shikigami kind : Shikigami.values()) {
                // before comes from the old progress and after from the data just stored, so
                // purchased runs only for shikigami whose tier changed, given both tiers.
                int before = ProgressionRules.techniqueTier(progress.techniqueRanks(), kind.technique);
                int after = Progression.techniqueTier(p, kind.technique);
                if (before != after) ShikigamiUpgrades.purchased(p, kind, before, after);
            }
            // Runs after setData so damage and passives read the new progression.
            CombatMode.updateDamage(p);
            GojoPassives.update(p);
            if (!eyesKnown) p.setData(ModAttachments.SIX_EYES, false);
            Progression.sync(p); SixEyes.sync(p);
            p.sendSystemMessage(Component.translatable("message.valmetra.unlockall"));
        }
        return players.size();
    }

    private GuideCommands() {}
}
