/*
 * Keeps a server-side record of players who switched on automatic RCT healing and runs it from
 * tick, which drains cursed energy to heal health, wounds, tool injuries and burnout while any
 * need exists, and regrows missing limbs for free. toggle switches the mode on or off after
 * checking power, progression, prison suppression and domain state, while disable and clear drop
 * it. Each change of the enabled, healing or accelerated flag is sent through broadcast to the
 * player and everyone tracking them, and tick also resends it every ten ticks. Acceleration
 * doubles both cost and healing but only counts for players passing the Gojo or Sukuna checks.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.AutoRctStatePayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AutoRct {
    public static final float BASE_HEAL_PER_TICK = 0.07f;
    public static final float HEAL_PER_TICK = 0.077f;
    public static final float COST_PER_TICK = 0.38880002f;
    /**
     * A key's presence is what enabled reads as switched on; entries leave only through disable,
     * clear and clearAll.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private AutoRct() {
    }

    public static boolean enabled(ServerPlayer player) {
        return AbilityManager.hasPower(player) && ACTIVE.containsKey(player.getUUID());
    }

    public static boolean healing(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        return state != null && state.healing;
    }

    public static boolean accelerated(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        // The ability check is repeated on every call, so a player who loses it drops to normal
        // rate even though the stored flag stays true.
        return state != null && state.accelerated && supportsAcceleration(player);
    }

    private static boolean supportsAcceleration(ServerPlayer player) {
        return AbilityManager.hasGojoPower(player) || AbilityManager.isSukuna(player);
    }

    public static void toggle(ServerPlayer player) {
        toggle(player, false);
    }

    public static void toggle(ServerPlayer player, boolean accelerate) {
        if (accelerate && !supportsAcceleration(player)) return;
        State current = ACTIVE.get(player.getUUID());
        // The plain toggle turns an active session off; the accelerate toggle turns it off only
        // when it is already accelerated, otherwise it falls through and upgrades a normal
        // session.
        if (enabled(player) && (!accelerate || current.accelerated)) {
            disable(player);
            player.sendOverlayMessage(Component.translatable("message.valmetra.auto_rct.off"));
        } else {
            if (!AbilityManager.hasPower(player) || !player.isAlive() || player.isSpectator()
                || !Progression.require(player, Technique.AUTO_RCT)) return;
            if (!Progression.has(player, Technique.RCT)) return;
            if (PrisonManager.suppressed(player)) { DomainManager.allowAction(player, false, Technique.AUTO_RCT); return; }
            if (DomainManager.casting(player) || DomainManager.stunned(player)
                || Knockout.active(player)) {
                DomainManager.allowAction(player, false);
                return;
            }
            // computeIfAbsent keeps an existing State, so upgrading to accelerated preserves the
            // healing flag and burnout progress.
            State state = ACTIVE.computeIfAbsent(player.getUUID(), id -> new State());
            state.accelerated = accelerate;
            broadcast(player);
            player.sendOverlayMessage(Component.translatable(accelerate
                ? "message.valmetra.auto_rct.accelerated" : "message.valmetra.auto_rct.on"));
            player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.25f, 1.1f);
        }
    }

    public static void disable(ServerPlayer player) {
        if (ACTIVE.remove(player.getUUID()) != null) broadcast(player);
    }

    public static void tick(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        if (state == null) return;
        if (PrisonManager.suppressed(player) || !AbilityManager.hasPower(player) || !player.isAlive()
            || player.isSpectator() || !Progression.has(player, Technique.AUTO_RCT)
            || !Progression.has(player, Technique.RCT)) { disable(player); return; }
        // While tool disruption pauses healing, progress resets but the mode stays enabled, with a
        // resend on the first paused tick and then every ten ticks.
        if (ToolHealingDisruption.autoPaused(player)) {
            boolean wasHealing = state.healing;
            state.healing = false;
            state.recovery = 0;
            if (wasHealing || player.tickCount % 10 == 0) broadcast(player);
            return;
        }
        boolean overloaded = DomainManager.burnout(player) > 0;
        boolean functional = !DomainManager.stunned(player) && !Knockout.active(player);
        boolean needed = (overloaded || BrainOverload.needsAcceleratedTreatment(player)
            || player.getHealth() < player.getMaxHealth()
            || PlayerWounds.wounded(player) || RctCleansing.needed(player)
            || CursedToolInjuries.bleeding(player)) && functional;
        boolean wasHealing = state.healing;
        state.healing = false;
        // When no other need exists, a functional player with a missing limb still enters the
        // branch below, so limbs keep regrowing.
        if (!needed && (!ArmInjury.hasMissingLimb(player) || !functional)) {
            state.recovery = 0;
        } else {
            int rate = accelerated(player) ? 2 : 1;
            float cost = COST_PER_TICK * rate;
            // Energy is checked and drained only when there is a real need, so limb regrowth alone
            // costs nothing.
            if (needed && !CursedEnergy.hasEnough(player, cost)) {
                disable(player);
                player.sendOverlayMessage(Component.translatable("message.valmetra.auto_rct.empty"));
                return;
            }
            float efficiency = CursedToolInjuries.healingMultiplier(player) * rate;
            if (needed) {
                CursedEnergy.drain(player, cost);
                RctCleansing.cleanse(player);
                // For example, an accelerated Gojo player with a tool multiplier of 1 heals 0.077
                // × 2 × 1.1 = 0.1694 health per tick.
                player.heal(HEAL_PER_TICK * efficiency
                    * (AbilityManager.hasGojoPower(player) ? 1.1f : 1.0f));
                PlayerWounds.heal(player, 0.01f * efficiency);
                CursedToolInjuries.mend(player, 0.5f * efficiency);
                state.healing = true;
            }
            state.healing |= ArmInjury.regrow(player, 0.5f * efficiency);
            // recovery adds rate on each healing tick under burnout, and every 20 points clears
            // one burnout step while keeping the overflow, so this takes 20 ticks at normal rate
            // and 10 when accelerated.
            if (state.healing && overloaded && (state.recovery += rate) >= 20) {
                state.recovery -= 20;
                DomainManager.recoverBurnout(player);
            } else if (!state.healing || !overloaded) {
                state.recovery = 0;
            }
        }
        if (wasHealing != state.healing || player.tickCount % 10 == 0) broadcast(player);
    }

    private static void broadcast(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new AutoRctStatePayload(player.getId(), enabled(player), healing(player),
                accelerated(player)));
    }

    public static void clear(UUID id) { ACTIVE.remove(id); }
    public static void clearAll() { ACTIVE.clear(); }

    private static final class State {
        boolean healing;
        boolean accelerated;
        int recovery;
    }
}
