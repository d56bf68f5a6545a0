// Stand-in for NeoForge's DamageContainer: plain, not the game. Carries one damage instance through
// the damage pipeline: the original and current amount, the reductions and their modifiers.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction { ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicks = 20;
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blocked) { this.blockedDamage = blocked; }
    public void setPostAttackInvulnerabilityTicks(int ticks) { this.invulnerabilityTicks = ticks; }

    public void addModifier(Reduction type, IReductionFunction function) {
        // Only stored: nothing here ever runs these functions, while NeoForge applies them when it
        // works out that reduction.
        modifiers.computeIfAbsent(type, k -> new ArrayList<>()).add(function);
    }


    /**
     * Gives 0 for every type here because nothing fills the reductions map, unlike NeoForge, where
     * the damage pipeline records each computed reduction.
     */
    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0F); }
}
