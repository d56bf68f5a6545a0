/*
 * Recomputes a player's passive attribute modifiers from whether they have a power, which
 * character they are, their progression levels and their armor tier. update adds or removes the
 * fixed speed, reach and health multipliers through apply. It writes the computed health bonus and
 * the armor, toughness and knockback amounts through amount, then adjusts current health to the
 * new maximum. All modifiers are transient, so they are not saved with the player's attributes and
 * update must run again to restore them; repeated calls leave unchanged modifiers alone.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies character passive attribute modifiers from progression level and armor tier. */
public final class GojoPassives {
    private GojoPassives() {
    }

    /**
     * Every player with a power gets this base 15% speed; the character speed modifiers below
     * stack on top of it, and each one multiplies total speed separately.
     */
    private static final AttributeModifier SPEED = new AttributeModifier(
            ValmeTra.id("passive_speed"), 0.15,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /** Shared speed penalty for Choso, Uraume, Geto, Jogo, Todo, Yuta, Megumi and Mahito. */
    private static final AttributeModifier YUTA_SPEED = new AttributeModifier(
            ValmeTra.id("yuta_speed"), -0.05,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier DABURA_SPEED = new AttributeModifier(
            ValmeTra.id("dabura_speed"), -0.013000000000000012,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** Dabura's extra max health for the given bonus hearts. */
    public static double daburaHealthBonus(int bonusHearts) {
        // Grows linearly with bonus hearts: 20 hearts add YujiRules.maxHealth(20) + 8 - 20, and 10
        // hearts add half of that.
        return (YujiRules.maxHealth(20) + 8.0 - 20.0) * bonusHearts / 20.0;
    }
    private static final AttributeModifier YUJI_SPEED = new AttributeModifier(
            ValmeTra.id("yuji_speed"), 0.05,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier TOJI_SPEED = new AttributeModifier(
            ValmeTra.id("toji_speed"), 0.2,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier YUJI_HEALTH = new AttributeModifier(
            ValmeTra.id("yuji_health"), 0.2,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier TOJI_HEALTH = new AttributeModifier(
            ValmeTra.id("toji_health"), 0.2,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier TOJI_REACH = new AttributeModifier(
            ValmeTra.id("toji_reach"), 1.0,
            AttributeModifier.Operation.ADD_VALUE);
    public static final double SUKUNA_HEALTH_BONUS = 0.2;
    public static final double SUKUNA_ARMOR_MULTIPLIER = 1.1;

    /** Armor points for a tier, raised by 10% for Sukuna. */
    public static int armorPoints(int tier, boolean sukuna) {
        // The result is rounded to whole points: 10 tier points give 11 for Sukuna, and 7 give 8
        // (7.7 rounded).
        return (int) Math.round(
                ProgressionRules.armorPoints(tier) * (sukuna ? SUKUNA_ARMOR_MULTIPLIER : 1.0));
    }

    private static final AttributeModifier SUKUNA_HEALTH = new AttributeModifier(
            ValmeTra.id("sukuna_health"), SUKUNA_HEALTH_BONUS,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final Identifier ARMOR_ID = ValmeTra.id("passive_armor");
    private static final Identifier TOUGHNESS_ID = ValmeTra.id("passive_armor_toughness");
    private static final Identifier KNOCKBACK_ID = ValmeTra.id("passive_knockback_resistance");

    public static void update(ServerPlayer player) {
        // Without a power every condition below is false, so all modifiers come off and the
        // amounts drop to 0.
        boolean active = AbilityManager.hasPower(player);
        apply(player, Attributes.MOVEMENT_SPEED, SPEED,
                active);
        apply(player, Attributes.MOVEMENT_SPEED, YUTA_SPEED,
                active && (AbilityManager.isChoso(player)
                || AbilityManager.isUraume(player)
                || AbilityManager.isGeto(player)
                || AbilityManager.isJogo(player)
                || AbilityManager.isTodo(player)
                || AbilityManager.isYuta(player)
                || AbilityManager.isMegumi(player)
                || AbilityManager.isMahito(player)));
        apply(player, Attributes.MOVEMENT_SPEED, DABURA_SPEED,
                active && AbilityManager.isDabura(player));
        // Toji gets both this and TOJI_SPEED, so with the base modifier his speed is multiplied by
        // 1.15 * 1.05 * 1.2 ≈ 1.45.
        apply(player, Attributes.MOVEMENT_SPEED, YUJI_SPEED,
                active && (AbilityManager.isYuji(player)
                || AbilityManager.isToji(player)));
        apply(player, Attributes.MOVEMENT_SPEED, TOJI_SPEED,
                active && AbilityManager.isToji(player));
        apply(player, Attributes.ENTITY_INTERACTION_RANGE, TOJI_REACH,
                active && AbilityManager.isToji(player));
        // Max health is read before any health modifier changes, so the difference can be given
        // back as current health at the end.
        float oldMax = player.getMaxHealth();
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        Identifier healthId = ValmeTra.id("passive_health");
        int bonusHearts = ProgressionRules.bonusHearts(
                Progression.get(player).levels());
        // The base bonus is 2 health per bonus heart; the Dabura, Yuji and Toji overrides replace
        // it, and if more than one of those checks were true, the later one wins.
        double bonus = active ? 2.0 * bonusHearts : 0.0;
        if (active && AbilityManager.isDabura(player)) bonus = daburaHealthBonus(bonusHearts);
        if (active && AbilityManager.isYuji(player)) bonus = YujiRules.passiveHealthBonus(bonusHearts);
        if (active && AbilityManager.isToji(player)) bonus = YujiRules.healthBonus(bonusHearts);
        // These characters keep the base formula, capped at +32 health.
        if (active && (AbilityManager.isChoso(player)
                || AbilityManager.isUraume(player)
                || AbilityManager.isGeto(player)
                || AbilityManager.isJogo(player)
                || AbilityManager.isTodo(player)
                || AbilityManager.isYuta(player)
                || AbilityManager.isMegumi(player)
                || AbilityManager.isMahito(player))) {
            // Example: 20 bonus hearts give 40 health, which is capped to 32.
            bonus = Math.min(32.0, bonus);
        }
        // The multiplier comes after the cap, so a Gojo-power player with 5 bonus hearts gets 10 *
        // 1.10 = 11; Sukuna's 1.125 applies only to players without Gojo power.
        if (active && AbilityManager.hasGojoPower(player)) {
            bonus *= 1.10;
        } else if (active && AbilityManager.isSukuna(player)) {
            bonus *= 1.125;
        }
        if (health != null) {
            AttributeModifier old = health.getModifier(healthId);
            // A zero bonus removes the modifier; otherwise it is rewritten only when the amount
            // differs.
            if (bonus == 0.0) {
                health.removeModifier(healthId);
            } else if (old == null || old.amount() != bonus) {
                health.addOrUpdateTransientModifier(new AttributeModifier(
                        healthId, bonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }
        apply(player, Attributes.MAX_HEALTH, SUKUNA_HEALTH,
                active && AbilityManager.isSukuna(player));
        apply(player, Attributes.MAX_HEALTH, YUJI_HEALTH,
                active && AbilityManager.isYuji(player));
        apply(player, Attributes.MAX_HEALTH, TOJI_HEALTH,
                active && AbilityManager.isToji(player));
        int tier = Progression.get(player).armor();
        // Dabura, Yuji and Toji take their armor from YujiRules; every other character uses the
        // tier table, with Sukuna's 10% raise.
        amount(player, Attributes.ARMOR, ARMOR_ID, active
                ? ((AbilityManager.isDabura(player) || AbilityManager.isYuji(player)
                        || AbilityManager.isToji(player))
                        ? YujiRules.armorPoints(tier)
                        : armorPoints(tier, AbilityManager.isSukuna(player))) : 0.0);
        amount(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID,
                active ? ProgressionRules.armorToughness(tier) : 0.0);
        amount(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID,
                active ? ProgressionRules.knockbackResistance(tier) : 0.0);
        // When max health rose, current health rises by the same amount, so the missing amount
        // stays the same; otherwise, including when the power is lost, health above the new
        // maximum is clamped down.
        if (active && player.getMaxHealth() > oldMax && player.isAlive()) {
            player.setHealth(player.getHealth() + player.getMaxHealth() - oldMax);
        } else if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** Applies or removes one reversible additive numeric modifier. */
    private static void amount(ServerPlayer player, Holder<Attribute> type,
                               Identifier id, double value) {
        AttributeInstance attribute = player.getAttribute(type);
        if (attribute == null) {
            return;
        }
        AttributeModifier old = attribute.getModifier(id);
        // Zero means removal; a different value replaces the modifier that has the same id, and an
        // equal value is left alone.
        if (value == 0.0) {
            if (old != null) {
                attribute.removeModifier(id);
            }
        } else if (old == null || old.amount() != value) {
            attribute.addOrUpdateTransientModifier(
                    new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void apply(ServerPlayer player, Holder<Attribute> type,
                              AttributeModifier modifier, boolean active) {
        AttributeInstance attribute = player.getAttribute(type);
        if (attribute == null) {
            return;
        }
        // Each modifier is a fixed constant, so checking for its id is enough to decide; checking
        // first keeps a modifier from being added twice or removed when it is absent.
        if (active && !attribute.hasModifier(modifier.id())) {
            attribute.addTransientModifier(modifier);
        } else if (!active && attribute.hasModifier(modifier.id())) {
            attribute.removeModifier(modifier.id());
        }
    }
}
