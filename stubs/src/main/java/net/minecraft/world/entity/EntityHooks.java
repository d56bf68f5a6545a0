// Stand-in seam for the host's event posts around entities (damage, heal, death, tick): plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;

/**
 * The places where the real host posts NeoForge events. The stand-in calls these; a launcher sets
 * {@link #current} to an implementation that posts the events. The default does nothing.
 */
public interface EntityHooks {
    /** Incoming damage; returns the amount to use (negative or NaN cancels the hit). */
    default float incoming(LivingEntity entity, DamageSource source, float amount) { return amount; }
    /** Damage about to lower health (after invulnerability); returns the amount to apply. */
    default float damage(LivingEntity entity, DamageSource source, float amount) { return amount; }
    /** A blocking shield faces the damage; returns the part it blocks. */
    default float shieldBlock(LivingEntity entity, DamageSource source, float amount) { return amount; }
    /** After health was lowered. */
    default void afterDamage(LivingEntity entity, DamageSource source, float amount) {}
    /** Death; return false to cancel it. */
    default boolean death(LivingEntity entity, DamageSource source) { return true; }
    /** Healing; returns the amount to heal. */
    default float heal(LivingEntity entity, float amount) { return amount; }
    /** Knockback; returns {strength, x, z} to apply, or null to cancel. */
    default double[] knockback(LivingEntity entity, double strength, double x, double z) { return new double[] { strength, x, z }; }
    /** A fall about to hurt; returns the damage multiplier to use (negative cancels). */
    default float fall(LivingEntity entity, double distance, float multiplier) { return multiplier; }
    /** After death, where the game would drop loot. */
    default void drops(LivingEntity entity, DamageSource source) {}
    /** The experience a death drops for the player who killed it; returns the points to drop. */
    default int experience(LivingEntity entity, net.minecraft.world.entity.player.Player attacker, int points) { return points; }
    /** A player's attack on an entity; return false to cancel. Not called by Player.attack: the host posts it before. */
    default boolean attack(net.minecraft.world.entity.player.Player player, Entity target) { return true; }
    /** An item use starting; returns the duration to use (0 or less cancels). */
    default int startUsingItem(LivingEntity entity, net.minecraft.world.item.ItemStack stack, int duration) { return duration; }
    /** An item use finished; returns the stack that goes back into the hand. */
    default net.minecraft.world.item.ItemStack finishUsingItem(LivingEntity entity, net.minecraft.world.item.ItemStack used, net.minecraft.world.item.ItemStack result) { return result; }
    /** An entity about to move into another dimension; return false to cancel. */
    default boolean changeDimension(Entity entity, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) { return true; }
    /** A mob's target about to change; returns the target to set (null for none), or the current one to cancel. */
    default LivingEntity changeTarget(Mob mob, LivingEntity target) { return target; }
    /** Before and after a living entity's tick; return false from pre to skip the tick. */
    default boolean preTick(LivingEntity entity) { return true; }
    default void postTick(LivingEntity entity) {}

    EntityHooks NONE = new EntityHooks() {};
    EntityHooks[] CURRENT = { NONE };
    static EntityHooks current() { return CURRENT[0]; }
    static void set(EntityHooks hooks) { CURRENT[0] = hooks == null ? NONE : hooks; }
}
