/*
 * Makes a cursed spirit with no target walk toward a nearby tier-3 spirit when it is not bright
 * outside. canUse chooses the companion and stores it in a field, tick keeps pathing to it, and
 * stop clears it and halts navigation.
 */
package com.valmetra.mob;

import com.valmetra.entity.CursedSpiritEntity;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

public final class SpiritCompanionGoal extends Goal {
    private final CursedSpiritEntity spirit;
    private @Nullable CursedSpiritEntity companion;

    public SpiritCompanionGoal(CursedSpiritEntity spirit) {
        this.spirit = spirit;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (spirit.getTarget() != null || spirit.level().isBrightOutside()) return false;
        // Only spirits with a lower entity id qualify, so two spirits can never pick each other
        // and the follow links cannot form a loop. The nearest match within 12 blocks is taken.
        companion = spirit.level().getEntitiesOfClass(CursedSpiritEntity.class, spirit.getBoundingBox().inflate(12.0D), e -> e != spirit && e.tier() == CursedSpiritTier.TIER_3 && e.isAlive() && e.getId() < spirit.getId() && e.getTarget() == null).stream().min(Comparator.comparingDouble(spirit::distanceToSqr)).orElse(null);
        // The goal starts beyond 4 blocks and continues from 3 to 16 blocks (squared distances 9
        // and 256). The gap keeps it from switching on and off at one distance.
        return companion != null && spirit.distanceToSqr(companion) > 16.0D;
    }

    @Override
    public boolean canContinueToUse() {
        return companion != null && companion.isAlive() && spirit.getTarget() == null && !spirit.level().isBrightOutside() && spirit.distanceToSqr(companion) > 9.0D && spirit.distanceToSqr(companion) < 256.0D;
    }

    @Override
    public void tick() {
        if (companion != null) spirit.getNavigation().moveTo(companion, 0.8D);
    }

    @Override
    public void stop() {
        companion = null;
        spirit.getNavigation().stop();
    }
}
