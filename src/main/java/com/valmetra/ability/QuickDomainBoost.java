/*
 * Gives a player a timed movement-speed boost and a timed unarmed-damage boost after a domain.
 * grant stores two game-time deadlines per UUID and applies the modifiers. Both boosts also
 * require Gojo power and the player being alive. Modifiers change only when update runs, which
 * also prunes expired deadlines. clear and clearAll drop the deadlines only, so a following update
 * call removes the modifiers.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Short post-domain speed and fist damage boost. */
public final class QuickDomainBoost {
    public static final int DURATION = 260;
    /**
     * round(260 × 1.26) = 328 ticks, so the speed boost outlasts the fist boost by 68 ticks.
     */
    public static final int SPEED_DURATION = (int) Math.round(DURATION * 1.26d);
    private static final Map<UUID, Long> UNTIL = new HashMap<>();
    private static final Map<UUID, Long> SPEED_UNTIL = new HashMap<>();
    /**
     * ADD_MULTIPLIED_TOTAL with 0.40 multiplies final movement speed by 1.4.
     */
    private static final AttributeModifier SPEED =
            new AttributeModifier(ValmeTra.id("quick_void_speed"), 0.40d,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /** Attack damage multiplier for empty-handed strikes while the boost is active. */
    public static final double FIST_MULTIPLIER = 1.9599999999999997d;
    /**
     * 0.96 with ADD_MULTIPLIED_TOTAL multiplies final attack damage by 1.96, which matches
     * FIST_MULTIPLIER.
     */
    private static final AttributeModifier FISTS =
            new AttributeModifier(ValmeTra.id("quick_void_fists"), 0.9599999999999997d,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private QuickDomainBoost() {
    }

    public static boolean active(ServerPlayer player) {
        // A player with no stored deadline defaults to 0, so the boost reads as inactive.
        return AbilityManager.hasGojoPower(player) && player.isAlive()
                && player.level().getGameTime() < UNTIL.getOrDefault(player.getUUID(), 0L);
    }
    public static boolean speedActive(ServerPlayer player) {
        return AbilityManager.hasGojoPower(player) && player.isAlive()
                && player.level().getGameTime() < SPEED_UNTIL.getOrDefault(player.getUUID(), 0L);
    }

    public static void grant(ServerPlayer player) {
        long now = player.level().getGameTime();
        UNTIL.put(player.getUUID(), now + DURATION);
        SPEED_UNTIL.put(player.getUUID(), now + SPEED_DURATION);
        update(player);
    }

    /** Applies or removes the attribute modifiers to match the boost timers. */
    public static void update(ServerPlayer player) {
        boolean on = active(player);
        boolean speedOn = speedActive(player);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance fists = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // Transient modifiers are not saved with the player. addOrUpdate replaces an existing
        // modifier with the same id instead of stacking a second one.
        if (speedOn) speed.addOrUpdateTransientModifier(SPEED);
        else speed.removeModifier(SPEED.id());
        // The fist bonus depends on the main hand at the moment update runs, so switching items
        // changes nothing until update is called again.
        if (on && player.getMainHandItem().isEmpty()) fists.addOrUpdateTransientModifier(FISTS);
        else fists.removeModifier(FISTS.id());
        // Removes expired deadlines so the maps only hold running boosts.
        if (!on) UNTIL.remove(player.getUUID());
        if (!speedOn) SPEED_UNTIL.remove(player.getUUID());
    }

    public static void clear(UUID id) {
        UNTIL.remove(id);
        SPEED_UNTIL.remove(id);
    }
    public static void clearAll() {
        UNTIL.clear();
        SPEED_UNTIL.clear();
    }
}
