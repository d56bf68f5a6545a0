// Stand-in for Minecraft's TargetingConditions: plain, not the game.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    @FunctionalInterface
    public interface Selector { boolean test(LivingEntity target, ServerLevel level); }

    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private Selector selector;

    private TargetingConditions(boolean combat) { this.isCombat = combat; }
    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public TargetingConditions copy() { TargetingConditions c = new TargetingConditions(isCombat); c.range = range; c.checkLineOfSight = checkLineOfSight; c.selector = selector; return c; }
    public TargetingConditions range(double range) { this.range = range; return this; }
    public TargetingConditions ignoreLineOfSight() { checkLineOfSight = false; return this; }
    /**
     * A no-op here, as test never scales range by visibility.
     */
    public TargetingConditions ignoreInvisibilityTesting() { return this; }
    public TargetingConditions selector(Selector selector) { this.selector = selector; return this; }

    public boolean test(ServerLevel level, LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.canBeSeenAsEnemy()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        if (looker != null) {
            if (isCombat && (!looker.canAttack(target) || looker.isAlliedTo(target))) return false;
            // The game scales this range by the target's visibility and keeps it at least 2
            // blocks; here the plain range is used.
            if (range > 0.0 && looker.distanceToSqr(target) > range * range) return false;
            if (checkLineOfSight && looker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        }
        return true;
    }
}
