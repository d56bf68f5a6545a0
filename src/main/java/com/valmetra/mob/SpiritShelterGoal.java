package com.valmetra.mob;

import com.valmetra.entity.CursedSpiritEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Spirits caught under open sky by day walk to the nearest covered spot they can find. */
public final class SpiritShelterGoal extends Goal {
    private final CursedSpiritEntity spirit;
    private @Nullable Vec3 shelter;

    public SpiritShelterGoal(CursedSpiritEntity spirit) {
        this.spirit = spirit;
        // Claims MOVE only, so the spirit still looks around while it walks.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // A spirit with a target keeps fighting; shelter is only sought while idle.
        if (spirit.getTarget() != null || !spirit.level().isBrightOutside()
                || !spirit.level().canSeeSky(spirit.blockPosition())) return false;
        shelter = findShelter();
        return shelter != null;
    }

    @Override
    public boolean canContinueToUse() {
        return shelter != null && spirit.getTarget() == null && !spirit.getNavigation().isDone();
    }

    @Override
    public void start() {
        if (shelter != null) spirit.getNavigation().moveTo(shelter.x, shelter.y, shelter.z, 1.0D);
    }

    @Override
    public void stop() {
        shelter = null;
    }

    /**
     * Ten random tries within 10 blocks across and 3 up or down; null when none is a covered cell
     * the spirit can stand in (free from its feet to the top of its bounding box, sturdy below).
     */
    private @Nullable Vec3 findShelter() {
        BlockPos origin = spirit.blockPosition();
        Level level = spirit.level();
        for (int i = 0; i < 10; i++) {
            BlockPos pos = origin.offset(spirit.getRandom().nextInt(21) - 10,
                    spirit.getRandom().nextInt(7) - 3, spirit.getRandom().nextInt(21) - 10);
            boolean free = true;
            for (int y = 0; y < Mth.ceil(spirit.getBbHeight()); y++)
                free &= level.getBlockState(pos.above(y)).getCollisionShape(level, pos.above(y)).isEmpty();
            if (free && !level.canSeeSky(pos)
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
                return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        }
        return null;
    }
}
