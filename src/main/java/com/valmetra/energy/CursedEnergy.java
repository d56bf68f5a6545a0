/*
 * Stores each player's cursed energy in a player attachment, clamped to a maximum that depends on
 * the character, and sends it to that player's client. Every cost passes through the Six Eyes
 * modifier in cost, and the Technique overloads first apply Yuta's copy cost. tick adds
 * regeneration, subtracts the Infinity and flight drains, and decides whether to resend. LAST_SENT
 * keeps the last sent value, game time and power flag so packets can be throttled.
 */
package com.valmetra.energy;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.PurpleStats;
import com.valmetra.ability.SixEyes;
import com.valmetra.ability.SixEyesRules;
import com.valmetra.ability.SpatialMovement;
import com.valmetra.ability.YujiRules;
import com.valmetra.ability.YujiVessel;
import com.valmetra.domain.DomainManager;
import com.valmetra.network.CursedEnergyPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaCopy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-authoritative cursed-energy reserve. */
public final class CursedEnergy {
    public static final float MAX = 1800.0F;
    public static final float SUKUNA_MAX = 5600.0F;
    public static final float BLUE_COST = 20.0F;
    public static final float AMPLIFIED_BLUE_COST = 40.0F;
    public static final float RED_COST = 50.0F;
    public static final float AMPLIFIED_RED_COST = 90.0F;
    /** Maximum reserve per character. */
    public static float max(Player p) {
        // Yuji's maximum grows with his finger count, Toji's is 0, and a null character gets the
        // default MAX.
        return switch (AbilityManager.character(p)) {
            case DABURA, MAHITO, JOGO -> 1000.0F;
            case URAUME, TODO -> 800.0F;
            case GETO -> 1100.0F;
            case CHOSO, MEGUMI -> 900.0F;
            case YUTA -> 3000.0F;
            case TOJI -> 0.0F;
            case SUKUNA -> SUKUNA_MAX;
            case YUJI -> YujiRules.energy(YujiVessel.fingers(p));
            case null, default -> MAX;
        };
    }
    public static final float PURPLE_COST = PurpleStats.NORMAL.energyCost();
    public static final float FIST_COST = 5.0F;
    public static final float RCT_BASE_COST_PER_TICK = 1.2F;
    public static final float RCT_COST_PER_TICK = 0.924F;
    public static final float REGEN_PER_TICK = 0.2F;
    /** Crouching multiplies regeneration. */
    public static final float CROUCH_REGEN_MULTIPLIER = 4.0F;
    public static final float INFINITY_DRAIN_PER_TICK = 0.005F;
    public static final float AMPLIFIED_INFINITY_DRAIN_PER_TICK = 0.01F;

    /** Last synced value, game time, and power bit per player. */
    private static final Map<UUID, double[]> LAST_SENT = new ConcurrentHashMap<>();
    private CursedEnergy() { }

    public static float get(ServerPlayer player) {
        // Clamps only from above, so a stored value over a newly lowered maximum reads as that
        // maximum without being rewritten.
        return Math.min(max(player), player.getData(ModAttachments.CURSED_ENERGY));
    }

    public static void set(ServerPlayer player, float value) {
        // Keeps the stored value within 0 and the character maximum; for Toji this always stores
        // 0.
        player.setData(ModAttachments.CURSED_ENERGY, Math.max(0.0F, Math.min(max(player), value)));
    }

    /** Applies the Six Eyes modifier to a base cost. */
    public static float cost(ServerPlayer player, float base) {
        return SixEyesRules.cost(base, SixEyes.active(player));
    }

    /**
     * Does not check that enough energy is left, since set clamps at 0, and does not sync, leaving
     * that to tick's throttled sync.
     */
    public static void drain(ServerPlayer player, float base) { set(player, get(player) - cost(player, base)); }

    public static void refund(ServerPlayer player, float base) {
        set(player, get(player) + cost(player, base));
        sync(player);
    }

    /** Applies Yuta's copy cost before the Six Eyes modifier. */
    public static float cost(ServerPlayer p, float base, Technique t) {
        // Yuta's copy cost is applied first and the Six Eyes modifier last, through the
        // single-cost overload.
        return cost(p, YutaCopy.applicationCost(p, t, base));
    }

    /** Consumes and synchronizes immediately. */
    public static boolean tryConsume(ServerPlayer p, float base, Technique t) {
        // The float overload applies Six Eyes itself, so only the copy-adjusted base is passed.
        return tryConsume(p, YutaCopy.applicationCost(p, t, base));
    }

    public static boolean hasEnough(ServerPlayer p, float base, Technique t) {
        return hasEnough(p, YutaCopy.applicationCost(p, t, base));
    }

    public static void drain(ServerPlayer p, float base, Technique t) {
        drain(p, YutaCopy.applicationCost(p, t, base));
    }

    public static void refund(ServerPlayer p, float base, Technique t) {
        refund(p, YutaCopy.applicationCost(p, t, base));
    }

    public static boolean tryConsume(ServerPlayer player, float amount) {
        // The amount is replaced by the modified cost before the check, so the failure message
        // shows the real price.
        amount = cost(player, amount);
        float current = get(player);
        // The 0.001 tolerance lets a reserve that falls short only by float rounding still pay.
        if (current + 0.001F < amount) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                    format(amount), format(current)));
            return false;
        }
        set(player, current - amount);
        sync(player);
        return true;
    }

    public static boolean hasEnough(ServerPlayer player, float amount) {
        return get(player) + 0.001F >= cost(player, amount);
    }

    /** Once per tick for every player: generate, drain active infinity, and synchronize changes. */
    public static void tick(ServerPlayer player) {
        if (!AbilityManager.hasPower(player)) {
            double[] prev = LAST_SENT.get(player.getUUID());
            // Send the powerless state only once.
            if (prev == null || prev[2] != 0) send(player, false, 0);
            return;
        }
        // Toji has no cursed-energy pool.
        if (AbilityManager.isToji(player)) {
            set(player, 0);
            sync(player);
            return;
        }
        // A player with no stored energy yet starts at their full maximum.
        if (!player.hasData(ModAttachments.CURSED_ENERGY)) set(player, max(player));
        // No regeneration while a domain is active; crouching gives 0.8 per tick instead of 0.2.
        float regeneration = DomainManager.active(player) ? 0.0F : REGEN_PER_TICK
                * (player.isCrouching() ? CROUCH_REGEN_MULTIPLIER : 1.0F);
        float value = get(player) + regeneration;
        if (AbilityManager.hasInfinity(player)) value -= infinityDrain(player);
        if (SpatialMovement.flying(player)) value -= cost(player, 0.005F);
        set(player, value);
        // An empty reserve forces Infinity off.
        if (get(player) <= 0.0F && AbilityManager.hasInfinity(player)) {
            AbilityManager.forceInfinityOff(player, "message.valmetra.infinity.depleted");
        }

        double[] prev = LAST_SENT.get(player.getUUID());
        long now = player.level().getGameTime();
        // Resends when there is no record, when the last packet said powerless, when 100 ticks
        // have passed, or when 10 ticks have passed with a change of at least 0.05. Standing
        // regeneration adds 2 over 10 ticks, so it syncs every 10 ticks, while a full, idle
        // reserve syncs every 100.
        if (prev == null || prev[2] == 0.0F || now - (long) prev[1] >= 100
                || (now - (long) prev[1] >= 10 && Math.abs(prev[0] - get(player)) >= 0.05F)) {
            sync(player);
        }
    }

    public static float infinityDrain(ServerPlayer player) {
        return SixEyesRules.infinityDrain(AbilityManager.hasAmplifiedInfinity(player)
                ? AMPLIFIED_INFINITY_DRAIN_PER_TICK : INFINITY_DRAIN_PER_TICK, SixEyes.active(player));
    }

    public static void sync(ServerPlayer player) {
        // Powerless players are sent an empty reserve.
        boolean power = AbilityManager.hasPower(player);
        send(player, power, power ? get(player) : 0.0F);
    }

    private static void send(ServerPlayer player, boolean power, float value) {
        // Records exactly what was sent, so the throttle in tick compares against it.
        LAST_SENT.put(player.getUUID(), new double[]{value, player.level().getGameTime(), power ? 1 : 0});
        PacketDistributor.sendToPlayer(player, new CursedEnergyPayload(power, value, max(player)));
    }

    /**
     * Removing the record makes the next tick resend.
     */
    public static void clear(UUID playerId) { LAST_SENT.remove(playerId); }

    public static void clearAll() {
        LAST_SENT.clear();
    }

    private static String format(float value) {
        // Whole numbers print without decimals, so 20.0 gives "20" and 12.5 gives "12.5".
        return value == Math.floor(value) ? String.valueOf((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }
}
