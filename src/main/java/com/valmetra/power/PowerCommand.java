/*
 * Registers the /power command tree and carries out its subcommands on server players. register
 * first passes the dispatcher to GuideCommands, then builds one "power" literal. Each branch calls
 * a private helper with either a one-element list holding the executing player or the players
 * resolved from a "targets" selector. The helpers loop over those players and change state through
 * AbilityManager, CooldownReset, CursedEnergy and BlackFlash, then send chat feedback. Each
 * returns a count, which Brigadier reports as the command result.
 */
package com.valmetra.power;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.CooldownReset;
import com.valmetra.ability.GojoPassives;
import com.valmetra.ability.SixEyes;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.guide.GuideCommands;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.guide.StarterBooks;
import com.valmetra.progression.Progress;
import com.valmetra.progression.Progression;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Static-only holder for the command tree and its handlers; every member is static and nothing is
 * kept between invocations.
 */
public final class PowerCommand {

    /**
     * Private so the class cannot be instantiated.
     */
    private PowerCommand() {}

    /**
     * Permission layout: the resetcooldowns, resetburnout and energy literals require gamemaster
     * level on the literal itself, so even self-use needs it. The character and remove branches
     * let any player run the bare form on themselves, and only the targets argument is gated.
     * blackflash and knockout carry no requirement and only ever act on the executor. Bare forms
     * call getPlayerOrException, which throws a command syntax error when the source is not a
     * player, such as the server console.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Guide commands are installed through the same call, so one registration hook sets up
        // both command trees.
        GuideCommands.register(dispatcher);
        // The "energy" literal has no executes of its own, so only "/power energy refill" forms
        // can run; typing "/power energy" alone is reported as an incomplete command.
        dispatcher.register(Commands.literal("power")
                .then(Commands.literal("resetcooldowns")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> resetCooldowns(ctx.getSource(),
                                java.util.List.of(ctx.getSource().getPlayerOrException()), false))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> resetCooldowns(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), false))))
                .then(Commands.literal("resetburnout")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> resetCooldowns(ctx.getSource(),
                                java.util.List.of(ctx.getSource().getPlayerOrException()), true))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> resetCooldowns(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), true))))
                .then(Commands.literal("energy")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("refill")
                                .executes(ctx -> refillEnergy(ctx.getSource(),
                                        java.util.List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> refillEnergy(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "targets"))))))
                .then(Commands.literal("gojo")
                        .executes(ctx -> setPower(ctx.getSource(),
                                java.util.List.of(ctx.getSource().getPlayerOrException()), true))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setPower(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), true))))
                .then(Commands.literal("sukuna")
                        .executes(ctx -> setSukuna(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setSukuna(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("dabura")
                        .executes(ctx -> setDabura(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setDabura(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("choso")
                        .executes(ctx -> setChoso(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setChoso(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("uraume")
                        .executes(ctx -> setUraume(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setUraume(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("geto")
                        .executes(ctx -> setGeto(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setGeto(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("jogo")
                        .executes(ctx -> setJogo(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setJogo(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("todo")
                        .executes(ctx -> setTodo(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setTodo(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("mahito")
                        .executes(ctx -> setMahito(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setMahito(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("megumi")
                        .executes(ctx -> setMegumi(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setMegumi(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("yuta")
                        .executes(ctx -> setYuta(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setYuta(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("toji")
                        .executes(ctx -> setToji(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setToji(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("yuji")
                        .executes(ctx -> setYuji(java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setYuji(EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("blackflash")
                        .executes(ctx -> forceBlackFlash(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("knockout")
                        .executes(ctx -> forceKnockout(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("remove")
                        .executes(ctx -> setPower(ctx.getSource(),
                                java.util.List.of(ctx.getSource().getPlayerOrException()), false))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setPower(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"), false)))));
    }

    /**
     * Assigns the TOJI character to each target, tells the player which character was selected,
     * then calls StarterBooks.consumeSelection. The returned size is the number of matched
     * players, e.g. a selector matching 3 players yields 3.
     */
    private static int setToji(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.TOJI);
            p.sendSystemMessage(Component.translatable("message.valmetra.character.selected",
                    Component.translatable("character.valmetra.toji")));
            // Runs after setCharacter, so it sees the player with the new character already
            // assigned.
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Same flow as setToji with GETO, but no selection message is sent to the player.
     */
    private static int setGeto(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.GETO);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Builds the selection message from character.key() rather than a literal key string. Here the
     * message goes out after consumeSelection instead of before it.
     */
    private static int setDabura(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            SorcererCharacter character = SorcererCharacter.DABURA;
            AbilityManager.setCharacter(player, character);
            StarterBooks.consumeSelection(player);
            player.sendSystemMessage(Component.translatable(
                    "message.valmetra.character.selected", Component.translatable(character.key())));
        }
        return targets.size();
    }

    /**
     * Assigns CHOSO and consumes the starter selection, with no chat message; the result is the
     * target count.
     */
    private static int setChoso(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.CHOSO);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns URAUME and consumes the starter selection, with no chat message; the result is the
     * target count.
     */
    private static int setUraume(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.URAUME);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns JOGO and consumes the starter selection, with no chat message; the result is the
     * target count.
     */
    private static int setJogo(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.JOGO);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    private static int setTodo(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.TODO);
            p.sendSystemMessage(Component.translatable("message.valmetra.character.selected",
                    Component.translatable("character.valmetra.todo")));
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns MAHITO and consumes the starter selection, with no chat message; the result is the
     * target count.
     */
    private static int setMahito(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.MAHITO);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns MEGUMI and consumes the starter selection, with no chat message; the result is the
     * target count.
     */
    private static int setMegumi(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.MEGUMI);
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns YUTA, sends the selection message, then consumes the starter selection.
     */
    private static int setYuta(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.YUTA);
            p.sendSystemMessage(Component.translatable("message.valmetra.character.selected",
                    Component.translatable("character.valmetra.yuta")));
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Backs both resetcooldowns (burnoutOnly false) and resetburnout (burnoutOnly true). The
     * feedback and the return value use targets.size(), so every matched player is counted whether
     * or not anything changed for them. Passing true to sendSuccess also broadcasts the feedback
     * to operators.
     */
    private static int resetCooldowns(CommandSourceStack source,
            java.util.Collection<ServerPlayer> targets, boolean burnoutOnly) {
        for (ServerPlayer player : targets) {
            if (burnoutOnly) {
                // Burnout mode touches nothing else: cooldowns other than burnout and cursed
                // energy are left as they are.
                CooldownReset.burnout(player);
            } else {
                CooldownReset.all(player);
                // The boolean result is ignored here, so a player without power still has their
                // cooldowns reset and is still counted, even though their energy is not refilled.
                refillEnergy(player);
            }
        }
        // The feedback is supplied lazily; the ternary picks one of two translation keys, and both
        // receive the same target count.
        source.sendSuccess(() -> Component.translatable(burnoutOnly
                ? "commands.valmetra.burnout.reset" : "commands.valmetra.cooldowns.reset",
                targets.size()), true);
        return targets.size();
    }

    /**
     * Refills cursed energy for each target and counts only those whose refill went through.
     * Example: 3 targets where one has no power gives changed = 2, and 2 is both reported and
     * returned. If no target has power, the result is 0.
     */
    private static int refillEnergy(CommandSourceStack source,
            java.util.Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (refillEnergy(player)) {
                changed++;
            }
        }
        // Copied into a final local because the lambda below cannot capture changed, which is
        // reassigned inside the loop.
        int count = changed;
        source.sendSuccess(() -> Component.translatable("commands.valmetra.energy.refilled", count),
                true);
        return count;
    }

    /**
     * Returns false without touching energy when the player has no power. Otherwise it sets energy
     * to the value CursedEnergy.max reports for that player and returns true.
     */
    private static boolean refillEnergy(ServerPlayer player) {
        if (!AbilityManager.hasPower(player)) {
            return false;
        }
        CursedEnergy.set(player, CursedEnergy.max(player));
        // Sync runs after set so the value sent out is the refilled one.
        CursedEnergy.sync(player);
        return true;
    }

    /**
     * Assigns YUJI, sends the selection message, then consumes the starter selection.
     */
    private static int setYuji(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            AbilityManager.setCharacter(p, SorcererCharacter.YUJI);
            p.sendSystemMessage(Component.translatable("message.valmetra.character.selected",
                    Component.translatable("character.valmetra.yuji")));
            StarterBooks.consumeSelection(p);
        }
        return targets.size();
    }

    /**
     * Assigns SUKUNA, sends the selection message, then consumes the starter selection.
     */
    private static int setSukuna(java.util.Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            AbilityManager.setCharacter(player, SorcererCharacter.SUKUNA);
            player.sendSystemMessage(Component.translatable("message.valmetra.character.selected",
                    Component.translatable("character.valmetra.sukuna")));
            StarterBooks.consumeSelection(player);
        }
        return targets.size();
    }

    /**
     * Acts only on the executing player and ignores any targets; it always returns 1.
     */
    private static int forceKnockout(ServerPlayer player) {
        BlackFlash.forceKnockout(player);
        player.sendSystemMessage(Component.translatable("message.valmetra.knockout.forced"));
        return 1;
    }

    /**
     * Arms BlackFlash.forceNext for the executor and confirms it in chat; it always returns 1.
     */
    private static int forceBlackFlash(ServerPlayer player) {
        BlackFlash.forceNext(player);
        player.sendSystemMessage(Component.translatable("message.valmetra.black_flash.forced"));
        return 1;
    }

    /**
     * Wipes progression by storing Progress.EMPTY and clearing the Six Eyes flag before anything
     * else runs. That order lets GojoPassives.update and CombatMode.updateDamage recompute from
     * the cleared data. The sync calls come last, so they send the reset state.
     */
    private static void resetProgress(ServerPlayer player) {
        player.setData(ModAttachments.PROGRESSION, Progress.EMPTY);
        player.setData(ModAttachments.SIX_EYES, false);
        GojoPassives.update(player);
        CombatMode.updateDamage(player);
        SixEyes.sync(player);
        Progression.sync(player);
    }

    /**
     * Grants power (grant true) or removes it (grant false) for each target. Removal also calls
     * resetProgress, while granting leaves stored progression untouched, so a player who already
     * had progress keeps it when power is granted again.
     */
    private static int setPower(CommandSourceStack source,
            java.util.Collection<ServerPlayer> targets, boolean grant) {
        for (ServerPlayer player : targets) {
            // The power flag changes before resetProgress, so the passive and damage updates
            // inside it see the player without power.
            AbilityManager.setPower(player, grant);
            if (!grant) {
                resetProgress(player);
            }
            if (grant) {
                player.sendSystemMessage(Component.translatable("message.valmetra.power.granted"));
                // A null player argument sends the sound to everyone nearby, including the target,
                // at the target's position. Pitch 0.7 plays the beacon sound lower than normal.
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 0.7F);
            } else {
                player.sendSystemMessage(Component.translatable("message.valmetra.power.removed"));
            }
        }
        // Counts every matched player regardless of their previous power state; for example,
        // removing power from 2 players who never had it still reports 2.
        int count = targets.size();
        source.sendSuccess(() -> Component.translatable(grant
                ? "commands.valmetra.power.granted" : "commands.valmetra.power.removed", count), true);
        return count;
    }
}
