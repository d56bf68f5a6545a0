/*
 * Decides whether an entity plays the "toji" character and scales its strength by tier, with
 * fistMultiplier built on strengthBonus.
 */
package com.valmetra.ability;

import com.valmetra.power.ModAttachments;
import com.valmetra.progression.ProgressionRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Toji identity check and strength scaling. */
public final class TojiRules {
    public static final double SPEED_MULTIPLIER = 1.2, HEALTH_MULTIPLIER = 1.2, FIST_MULTIPLIER = 1.1;
    /**
     * Calling equals on the literal returns false for a null attachment, as it does for
     * non-players.
     */
    public static boolean active(Entity entity) { return entity instanceof Player p && "toji".equals(p.getData(ModAttachments.CHARACTER)); }
    /**
     * Tiers 7 and above get a fixed 0.55 bonus; lower tiers use the shared progression bonus.
     */
    public static double strengthBonus(int tier) { return tier >= 7 ? 0.55 : ProgressionRules.strengthBonus(tier); }
    /**
     * At tier 7 this gives 2.4 * 1.55 * 1.1 = 4.092.
     */
    public static double fistMultiplier(int tier) { return 2.4 * (1 + strengthBonus(tier)) * FIST_MULTIPLIER; }
    private TojiRules() {}
}
