/*
 * Lets a grounded cursed spirit leap. It jumps either onto a path node one or two blocks above it,
 * or toward a target that is 2 to 6 blocks away. The jump is aimed in start, and the goal stays
 * active until the spirit lands. A game-time cooldown stored in the ready field limits how often
 * it can leap.
 */
package com.valmetra.mob;

import com.valmetra.entity.CursedSpiritEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SpiritLeapGoal extends Goal {
    private final CursedSpiritEntity spirit;
    private long ready;

    public SpiritLeapGoal(CursedSpiritEntity spirit) {
        this.spirit = spirit;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // The spirit cannot leap while airborne, in water, during an attack, or before the
        // cooldown set in start has passed.
        if (!spirit.onGround() || spirit.isInWater() || spirit.attackTicks() > 0 || spirit.level().getGameTime() < ready) return false;
        LivingEntity target = spirit.getTarget();
        Path path = spirit.getNavigation().getPath();
        boolean ledge = path != null && !path.isDone() && path.getNextNodePos().getY() > spirit.blockPosition().getY();
        // A rise of one or two blocks counts as a leapable ledge and needs no target. For example,
        // a next node at y+3 fails this check and falls through to the target test.
        if (ledge && path.getNextNodePos().getY() - spirit.blockPosition().getY() <= 2) return true;
        return target != null && target.isAlive() && spirit.getSensing().hasLineOfSight(target) && spirit.distanceToSqr(target) > 4.0D && spirit.distanceToSqr(target) < 36.0D;
    }

    @Override
    public void start() {
        // Each leap blocks the next one for 45 ticks.
        ready = spirit.level().getGameTime() + 45L;
        LivingEntity target = spirit.getTarget();
        Path path = spirit.getNavigation().getPath();
        boolean ledge = path != null && !path.isDone() && path.getNextNodePos().getY() > spirit.blockPosition().getY() && path.getNextNodePos().getY() - spirit.blockPosition().getY() <= 2;
        // The aim point is chosen in order: the ledge node, then the target, then the next path
        // node, then the spirit's own position.
        Vec3 toward = ledge ? path.getNextEntityPos(spirit) : target != null ? target.position() : path != null && !path.isDone() ? path.getNextEntityPos(spirit) : spirit.position();
        // Only the horizontal part of the aim is kept. The vertical part comes from
        // jumpFromGround.
        Vec3 direction = toward.subtract(spirit.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
        spirit.jumpFromGround();
        Vec3 current = spirit.getDeltaMovement();
        spirit.setDeltaMovement(direction.x * 0.38D, current.y, direction.z * 0.38D);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal holds its move and jump flags until the spirit lands, so other movement goals
        // cannot override the leap mid-air.
        return !spirit.onGround() && spirit.isAlive();
    }
}
