package com.valmetra.ability;

import com.valmetra.network.BrainOverloadPayload;
import com.valmetra.power.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Brain strain from holding Infinity, on a 0–90,000 scale. Reaching the maximum forces Infinity
 * off and locks it until strain cools back to 58,500 (65%).
 */
public final class BrainOverload {

    /**
     * Strain at or above this forces Infinity off and sets the lock.
     */
    public static final int MAX = 90000;
    /**
     * The lock stays on until strain falls to here, giving a gap between locking and unlocking.
     */
    public static final int RESTART = 58500;
    static final int COOLING = 75;
    private static final Map<ServerPlayer, BrainOverloadPayload> LAST = new WeakHashMap<>();

    /**
     * Strain gained per tick while Infinity is up. At 100 a tick, strain goes from 0 to MAX in 900
     * ticks. With Six Eyes alone at 8 a tick it takes 11,250. With Six Eyes and Auto-RCT it never
     * rises.
     */
    public static int rate(boolean sixEyes, boolean autoRct) {
        if (sixEyes && autoRct) return 0;
        if (sixEyes) return 8;
        return autoRct ? 6 : 100;
    }

    /**
     * Whether Gojo's accelerated Auto-RCT should treat the brain: strain remains, or Infinity
     * is up without Six Eyes.
     */
    static boolean needsAcceleratedTreatment(ServerPlayer player) {
        return AbilityManager.hasGojoPower(player) && AutoRct.accelerated(player)
                && (player.getData(ModAttachments.BRAIN_STRAIN) > 0
                || AbilityManager.hasInfinity(player) && !SixEyes.active(player));
    }

    /**
     * Bleed stage: 0 below 63,000 strain, then rising in steps of a thirtieth of the remaining
     * range. The attachment is written only when the stage changes.
     */
    private static void updateBleeding(ServerPlayer player, int strain) {
        final int onset = 63000;
        // Integer steps from 1 at 63,000 to 31 at MAX. For example, 76,500 gives 1 + 13,500 × 30 /
        // 27,000 = 16.
        int stage = strain < onset ? 0 : 1 + (strain - onset) * 30 / (MAX - onset);
        // No attachment is created just to store stage 0.
        if (stage == 0 && !player.hasData(ModAttachments.BRAIN_BLEED)) return;
        if (player.getData(ModAttachments.BRAIN_BLEED) != stage)
            player.setData(ModAttachments.BRAIN_BLEED, stage);
    }

    /** Refuses Infinity while the overload lock is on. */
    public static boolean canEnable(ServerPlayer p) {
        if (p.getData(ModAttachments.BRAIN_LOCKED)) {
            p.sendOverlayMessage(Component.translatable(
                    "message.valmetra.brain_overload.locked"));
            return false;
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        // Clears bleeding and forgets the last payload, so the first update after the power
        // returns is not suppressed as a duplicate.
        if (!AbilityManager.hasGojoPower(player) || player.isSpectator() || !player.isAlive()) {
            updateBleeding(player, 0);
            LAST.remove(player);
            return;
        }
        int before = player.getData(ModAttachments.BRAIN_STRAIN);
        boolean active = AbilityManager.hasInfinity(player);
        boolean locked = player.getData(ModAttachments.BRAIN_LOCKED);
        int change = active ? rate(SixEyes.active(player), AutoRct.enabled(player)) : -COOLING;
        // Accelerated healing cools the brain even with Infinity up, at 75 a tick, and twice as
        // fast with it down.
        if (AutoRct.accelerated(player) && AutoRct.healing(player))
            change = active ? -COOLING : -COOLING * 2;
        int strain = Math.clamp(before + change, 0, MAX);
        updateBleeding(player, strain);
        boolean wasLocked = locked;
        if (active && strain >= MAX) {
            locked = true;
            active = false;
            AbilityManager.forceInfinityOff(player, "message.valmetra.brain_overload.off");
        } else if (strain <= RESTART) {
            locked = false;
        }
        if (strain != before) player.setData(ModAttachments.BRAIN_STRAIN, strain);
        if (locked != wasLocked) player.setData(ModAttachments.BRAIN_LOCKED, locked);
        // Sends every 5 ticks, on a lock change, or when strain reaches zero, and skips a payload
        // equal to the last one sent.
        if (player.tickCount % 5 == 0 || locked != wasLocked
                || before > 0 && strain == 0) {
            var payload = new BrainOverloadPayload(player.getId(), strain, active, locked);
            if (!payload.equals(LAST.put(player, payload)))
                PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private BrainOverload() {}
}
