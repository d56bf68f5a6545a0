// Stand-in for Minecraft's TargetGoal: plain, not the game.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    private final boolean mustReach;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.mob = mob; this.mustSee = mustSee; this.mustReach = mustReach; }

    @Override public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null) t = targetMob;
        if (t == null || !mob.canAttack(t) || mob.isAlliedTo(t)) return false;
        if (mob.distanceToSqr(t) > getFollowDistance() * getFollowDistance()) return false;
        if (mustSee) {
            if (mob.getSensing().hasLineOfSight(t)) unseenTicks = 0;
            else if (++unseenTicks > reducedTickDelay(unseenMemoryTicks)) return false;
        }
        mob.setTarget(t);
        return true;
    }
    protected double getFollowDistance() { return mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0 : mob.getAttributeValue(Attributes.FOLLOW_RANGE); }
    @Override public void start() { unseenTicks = 0; }
    @Override public void stop() { mob.setTarget(null); targetMob = null; }
    /**
     * Only the conditions are tested here; the game's TargetGoal also rejects targets outside the
     * mob's home area and, with mustReach set, targets it cannot path to.
     */
    protected boolean canAttack(LivingEntity target, TargetingConditions conditions) {
        if (target == null) return false;
        return conditions.test((net.minecraft.server.level.ServerLevel) mob.level(), mob, target);
    }
}
