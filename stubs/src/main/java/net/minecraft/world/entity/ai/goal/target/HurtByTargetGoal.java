// Stand-in for Minecraft's HurtByTargetGoal: plain, not the game.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.forCombat().ignoreLineOfSight().ignoreInvisibilityTesting();
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob, true); this.toIgnoreDamage = ignore; setFlags(EnumSet.of(Flag.TARGET)); }

    @Override public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // No universal-anger game rule check here; in the game that rule makes this goal reject
        // player attackers.
        if (mob.getLastHurtByMobTimestamp() == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker, HURT_BY_TARGETING);
    }
    /**
     * Drops its classes; the game keeps them and skips alerting mobs of those classes.
     */
    public HurtByTargetGoal setAlertOthers(Class<?>... ignore) { alertSameType = true; return this; }
    @Override public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }
    protected void alertOthers() {
        double d = getFollowDistance();
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(d, 10.0, d), e -> e != mob && e.getTarget() == null)) {
            if (!other.isAlliedTo(mob.getLastHurtByMob())) other.setTarget(mob.getLastHurtByMob());
        }
    }
}
