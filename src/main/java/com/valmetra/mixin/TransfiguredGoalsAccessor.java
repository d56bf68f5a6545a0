/*
 * Mixin accessor: casting a Mob to this interface gives read access to its goalSelector and
 * targetSelector fields through the two getters.
 */
package com.valmetra.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a mob's goal and target selectors. */
@Mixin(Mob.class)
public interface TransfiguredGoalsAccessor {
    @Accessor("goalSelector")
    GoalSelector valmetra$soulGoals();

    @Accessor("targetSelector")
    GoalSelector valmetra$soulTargets();
}
