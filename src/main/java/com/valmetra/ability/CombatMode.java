package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.network.CombatStatePayload;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The close-combat stance.  While it is active, bare-fist (or inverted spear)
 * attacks get a multiplied attack damage bonus; the state is tracked per
 * player on the server and broadcast to trackers.
 */
public final class CombatMode {

    /** The fist damage modifier's id. */
    public static final Identifier DAMAGE_ID = ValmeTra.id("combat_fist_damage");

    /**
     * Stance state lives only in memory, keyed by UUID; entries leave only through set, clear or
     * clearAll.
     */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    // ---- stance -----------------------------------------------------------------------

    /** Whether the player is in the combat stance. */
    public static boolean isActive(ServerPlayer player) {
        // The emptiness check skips the lookup while nobody is in the stance.
        return !ACTIVE.isEmpty() && ACTIVE.contains(player.getUUID());
    }

    /** Turns the stance on or off. */
    public static void set(ServerPlayer player, boolean active) {
        // changed is false when adding a player already present or removing one already absent.
        boolean changed = active ? ACTIVE.add(player.getUUID()) : ACTIVE.remove(player.getUUID());
        if (!active) {
            // The block is dropped on every "off" request, even when the stance was already off.
            CombatBlock.set(player, false); // Leaving the stance also drops the block.
        }
        // A repeated request sends no message, sound or broadcast; only the requesting player is
        // resynced.
        if (!changed) {
            sync(player); // Re-assert correct state if the client drifted.
            return;
        }
        // The modifier is applied now rather than on the next tick.
        updateDamage(player);
        broadcast(player, active);
        // The bonus is shown as a percentage: a totalBonus of 0.35 displays as 35.
        player.sendOverlayMessage(active
                ? (InvertedSpearCombat.holding(player)
                ? Component.translatable("message.valmetra.combat.on.spear")
                : Component.translatable("message.valmetra.combat.on",
                        Math.round(totalBonus(player) * 100)))
                : Component.translatable("message.valmetra.combat.off"));
        if (active) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6F, 1.3F);
        }
    }

    public static void tick(ServerPlayer player) {
        updateDamage(player);
        // Fires once per second, at tick phase 5 of each 20.
        if (isActive(player) && player.tickCount % 20 == 5) {
            broadcast(player, true); // Re-assert so new trackers learn who fights bare.
        }
    }

    /** Adds, updates or removes the fist damage modifier depending on the
     *  stance and what is held in the main hand. */
    public static void updateDamage(ServerPlayer player) {
        ArmInjury.updateDamage(player);
        AttributeInstance damage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        // Toji also gets the modifier with an empty hand while out of the stance.
        boolean wanted = (isActive(player) && (held.isEmpty() || InvertedSpearCombat.tool(held)))
                || (AbilityManager.isToji(player) && held.isEmpty());
        AttributeModifier existing = damage.getModifier(DAMAGE_ID);
        if (!wanted) {
            if (existing != null) {
                damage.removeModifier(DAMAGE_ID);
            }
            return;
        }
        double amount = bonus(player);
        // This runs every tick, so the modifier is replaced only when the amount changes.
        if (existing == null || existing.amount() != amount) {
            // ADD_MULTIPLIED_TOTAL scales the final damage by (1 + amount); 0.25 gives ×1.25.
            damage.addOrUpdateTransientModifier(new AttributeModifier(
                    DAMAGE_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** The fist bonus from the player's strength tier; Toji uses his own
     *  multiplier in the stance and a flat bonus outside it. */
    public static double bonus(ServerPlayer player) {
        int level = Progression.get(player).strength();
        if (AbilityManager.isToji(player)) {
            // fistMultiplier is a whole multiplier, so 1 is subtracted to keep the
            // fraction-above-1 form; outside the stance the flat 0.1 is +10%.
            return isActive(player)
                    ? TojiRules.fistMultiplier(level) - 1.0
                    : 0.1;
        }
        return ProgressionRules.combatBonus(level);
    }

    /** The fist bonus combined with the quick domain boost and body
     *  reinforcement, as a fraction above 1. */
    public static double totalBonus(ServerPlayer player) {
        // Example: a bonus of 0.5 with the boost active and reinforcement at 1.0 gives 1.5 × 1.4 ×
        // 1.0 − 1 = 1.1.
        return (1.0 + bonus(player))
                * (QuickDomainBoost.active(player) ? 1.4 : 1.0)
                * BodyReinforcement.fistMultiplier(player) - 1.0;
    }

    // ---- sync -------------------------------------------------------------------------

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new CombatStatePayload(player.getId(), isActive(player)));
    }

    private static void broadcast(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatStatePayload(player.getId(), active));
    }

    public static void clear(UUID id) {
        ACTIVE.remove(id);
    }

    public static void clearAll() {
        ACTIVE.clear();
    }

    private CombatMode() {
    }
}
