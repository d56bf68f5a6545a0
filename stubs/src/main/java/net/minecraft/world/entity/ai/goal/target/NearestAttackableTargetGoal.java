// Stand-in for Minecraft's NearestAttackableTargetGoal: plain, not the game.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, TargetingConditions.Selector selector) { this(mob, type, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, boolean mustReach) { this(mob, type, 10, mustSee, mustReach, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, TargetingConditions.Selector selector) {
        super(mob, mustSee, mustReach);
        this.targetType = type;
        this.randomInterval = reducedTickDelay(interval);
        setFlags(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
        if (!mustSee) targetConditions.ignoreLineOfSight();
    }

    @Override public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }
    /**
     * Inflates by the full distance vertically; the game's search box reaches only 4 blocks up and
     * down.
     */
    protected AABB getTargetSearchArea(double distance) { return mob.getBoundingBox().inflate(distance, distance, distance); }
    protected void findTarget() {
        ServerLevel level = (ServerLevel) mob.level();
        TargetingConditions conditions = targetConditions.copy().range(getFollowDistance());
        // Ranks candidates by distance from the mob's position; the game measures from its eye
        // height.
        target = level.getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> conditions.test(level, mob, e))
            .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
    }
    @Override public void start() { mob.setTarget(target); super.start(); }
    public void setTarget(LivingEntity target) { this.target = target; }
}
