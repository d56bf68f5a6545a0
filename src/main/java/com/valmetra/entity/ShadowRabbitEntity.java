/*
 * Keeps a small, fast companion circling its target. The server tick refreshes the target from the
 * owner's current threat every ten ticks. The priority-1 goal then orbits that target, hops at it
 * and taunts it. Work is staggered by entity id, so a large swarm spreads its path and target
 * updates over different ticks. Cramming damage is ignored, so tightly packed rabbits do not hurt
 * each other.
 */
package com.valmetra.entity;

import com.valmetra.ability.Knockout;
import com.valmetra.domain.DomainManager;
import com.valmetra.megumi.RabbitSwarm;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShadowRabbitEntity extends ShadowCompanionEntity {
    public ShadowRabbitEntity(EntityType<? extends ShadowRabbitEntity> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override public Shikigami kind() { return Shikigami.RABBIT_ESCAPE; }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            // Runs only while the rabbit is not being recalled and its current target passes
            // canAttack.
            @Override public boolean canUse() { return recallTicks() == 0 && canAttack(getTarget()); }
            @Override public boolean requiresUpdateEveryTick() { return true; }
            @Override public void tick() {
                LivingEntity t = getTarget();
                if (t == null || DomainManager.stunned(ShadowRabbitEntity.this) || Knockout.active(ShadowRabbitEntity.this)) return;
                // Orbit the target at a per-rabbit phase and radius.
                double phase = getId() * 2.399963D + tickCount * 0.015D;
                double radius = 0.7D + (getId() % 3) * 0.32D;
                // Repaths only once every 8 ticks, on a tick offset by id, so the whole swarm does
                // not request paths on the same tick.
                if (tickCount % 8 == (getId() % 8))
                    getNavigation().moveTo(t.getX() + Math.cos(phase) * radius, t.getY(), t.getZ() + Math.sin(phase) * radius, 1.2D);
                getLookControl().setLookAt(t, 30.0F, 30.0F);
                // Hops when within 3 blocks (9 squared) and on the ground, once every 16 ticks per
                // rabbit. Setting hurtMarked sends the new velocity to clients.
                if (distanceToSqr(t) < 9.0D && onGround() && (tickCount + getId() * 3) % 16 == 0) {
                    Vec3 d = t.position().subtract(position()).normalize();
                    setDeltaMovement(d.scale(0.21D).add(0.0D, 0.43D + (getId() % 3) * 0.055D, 0.0D));
                    hurtMarked = true;
                }
                // Within about 1.61 blocks (2.6 squared), the rabbit reports contact every tick.
                // Every 12 ticks it also pulls a mob off the owner and gives the target a small
                // nudge.
                if (distanceToSqr(t) < 2.6D) {
                    RabbitSwarm.touch(ShadowRabbitEntity.this, t);
                    if (tickCount % 12 == (getId() % 12)) {
                        if (t instanceof Mob mob && mob.getTarget() == getOwner()) mob.setTarget(ShadowRabbitEntity.this);
                        Vec3 d = t.position().subtract(position());
                        // Skips the nudge when the two are nearly stacked horizontally, where the
                        // offset gives no usable direction.
                        if (d.horizontalDistanceSqr() > 1.0E-2D) t.knockback(0.09D, -d.x, -d.z, damageSources().mobAttack(ShadowRabbitEntity.this), 0.0F);
                    }
                }
            }
        });
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1D, 5.0F, 2.0F));
        goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide() && recallTicks() == 0 && getOwner() instanceof ServerPlayer owner && tickCount % 10 == getId() % 10) // spread target refresh across rabbits
            setTarget(TenShadows.threat(owner));
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !source.is(DamageTypes.CRAMMING) && super.hurtServer(level, source, amount);
    }
}
