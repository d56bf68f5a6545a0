// Stand-in for Minecraft's FollowOwnerGoal: plain, not the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private LivingEntity owner;
    private final double speedModifier;
    private final float startDistance, stopDistance;
    private int timeToRecalcPath;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance) {
        this.tamable = tamable; this.speedModifier = speed; this.startDistance = startDistance; this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean canUse() {
        LivingEntity o = tamable.getOwner();
        if (o == null || o.isSpectator() || tamable.isOrderedToSit() || tamable.distanceToSqr(o) < startDistance * startDistance) return false;
        owner = o;
        return true;
    }
    @Override public boolean canContinueToUse() {
        return !tamable.getNavigation().isDone() && !tamable.isOrderedToSit() && tamable.distanceToSqr(owner) > stopDistance * stopDistance;
    }
    @Override public void start() { timeToRecalcPath = 0; }
    @Override public void stop() { owner = null; tamable.getNavigation().stop(); }
    @Override public void tick() {
        tamable.getLookControl().setLookAt(owner, 10.0F, tamable.getMaxHeadXRot());
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            // Lands on the owner's exact position; the game instead tries random nearby spots and
            // skips unsafe ones.
            if (tamable.distanceToSqr(owner) >= 144.0) tamable.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            else tamable.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
