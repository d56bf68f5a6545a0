/*
 * Replays a technique on one victim inside an Unlimited Void domain as a short-lived entity that
 * the server drives tick by tick. The static cast method fills the synced technique, owner,
 * target, domain and direction values, sets the server-only damage and sure-hit flag, and spawns
 * the entity. Each server tick then advances the age, checks that the domain, owner and victim are
 * still valid, runs first-tick visuals and per-tick movement, and on the ticks CopyEchoRules marks
 * as due it deals damage and applies each technique's follow-up effects. Clients only smooth the
 * synced age for rendering.
 */
package com.valmetra.entity;

import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueWounds;
import com.valmetra.choso.BloodArt;
import com.valmetra.choso.BloodManipulation;
import com.valmetra.dabura.DaburaTechniques;
import com.valmetra.dabura.LightMove;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.progression.Technique;
import com.valmetra.uraume.IceFormation;
import com.valmetra.uraume.IceMove;
import com.valmetra.yuta.CopyEchoRules;
import com.valmetra.yuta.MutualLove;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Copied technique echo cast by an Unlimited Void domain onto a victim inside it. */
public final class CopyEchoEntity extends Entity {
    /**
     * Stores the technique id; Technique.byId turns it back into a technique, and tick discards
     * the echo when that gives null.
     */
    private static final EntityDataAccessor<Integer> TECHNIQUE =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.INT);
    /**
     * The owner, target and domain slots hold entity ids that tick looks up again every tick; -1
     * is the default and finds nothing.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DOMAIN =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.INT);
    /**
     * The server increments this counter once per tick, and clients read it to correct visualAge.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.INT);
    /**
     * A unit vector from the owner's eye toward the victim, defaulting to +Z.
     */
    private static final EntityDataAccessor<Vector3fc> DIRECTION =
            SynchedEntityData.defineId(CopyEchoEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Both visual ages are client-only and are advanced in tick to interpolate between frames.
     */
    private float visualAge;
    private float previousVisualAge;
    /**
     * Server-only: this is neither synced nor saved, so a client copy reads 0.
     */
    private float damage;
    /**
     * Chooses the sure-hit damage source and is the only way a SimpleDomain shield can suppress
     * follow-up effects.
     */
    private boolean sureHit;

    /** Client-side age interpolated for rendering. */
    public float visualAge(float partialTick) {
        // If previousVisualAge is 3, visualAge is 4 and partialTick is 0.5, this returns 3.5.
        return previousVisualAge + (visualAge - previousVisualAge) * partialTick;
    }

    /** Server-chosen approach direction. */
    public Vec3 direction() {
        return new Vec3(entityData.get(DIRECTION));
    }

    public CopyEchoEntity(EntityType<? extends CopyEchoEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    /**
     * All synced values are set before addFreshEntity, so the entity spawns with its final
     * technique, ids and direction.
     */
    public static CopyEchoEntity cast(UnlimitedVoidEntity domain, ServerPlayer owner,
        LivingEntity victim, Technique t, float amount, boolean guaranteed) {
        CopyEchoEntity e = new CopyEchoEntity(ModEntities.COPY_ECHO.get(), domain.level());
        e.entityData.set(TECHNIQUE, t.id);
        e.entityData.set(OWNER, owner.getId());
        e.entityData.set(TARGET, victim.getId());
        e.entityData.set(DOMAIN, domain.getId());
        e.damage = amount;
        e.sureHit = guaranteed;
        Vec3 direction = victim.getBoundingBox().getCenter().subtract(owner.getEyePosition());
        // When the owner's eye is within 0.001 blocks of the victim's centre, a squared length
        // under 1e-6, the look angle is used instead of normalizing a near-zero vector.
        e.entityData.set(DIRECTION, (direction.lengthSqr() < 1.0E-6
                ? owner.getLookAngle() : direction.normalize()).toVector3f());
        // Blue echoes sit offset from the victim; other techniques start at its centre.
        e.setPos(victim.getBoundingBox().getCenter().add(CopyEchoRules.blue(t)
                ? new Vec3(0.8, 0.5, 0.0) : Vec3.ZERO));
        domain.level().addFreshEntity(e);
        return e;
    }

    public Technique technique() { return Technique.byId(entityData.get(TECHNIQUE)); }
    public int domainId() { return entityData.get(DOMAIN); }
    public int ownerId() { return entityData.get(OWNER); }
    public int targetId() { return entityData.get(TARGET); }
    public int age() { return entityData.get(AGE); }
    public float damage() { return damage; }
    public boolean sureHit() { return sureHit; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            previousVisualAge = visualAge;
            // Follow the synchronized server age, limiting the catch-up to a quarter tick per tick.
            float correction = Math.clamp(age() - visualAge, -0.25F, 0.25F);
            // If age() reads 10 while visualAge is 8, the correction is clamped from 2 down to
            // 0.25, so visualAge becomes 9.25.
            visualAge += 1.0F + correction;
            return;
        }
        // The age is incremented before any check, so the first server tick sees age 1, which the
        // one-time visuals below test for.
        entityData.set(AGE, age() + 1);
        Technique t = technique();
        // Any failed condition discards the echo: a lifetime overrun, a closing, removed or
        // neutralized domain, a missing owner or victim, a victim that MutualLove does not allow,
        // or a victim whose centre is outside the domain. The pattern variables d, p and victim
        // are bound only when every check passes.
        if (t == null || age() > CopyEchoRules.lifetime(t)
                || !(level().getEntity(domainId()) instanceof UnlimitedVoidEntity d) || d.closing()
                || d.isRemoved() || DomainClash.neutralized(d)
                || !(level().getEntity(ownerId()) instanceof ServerPlayer p)
                || !(level().getEntity(targetId()) instanceof LivingEntity victim)
                || !MutualLove.target(victim, p) || !d.contains(victim.getBoundingBox().getCenter())) {
            discard();
            return;
        }
        // Non-blue echoes follow the victim's centre, while blue echoes keep their offset spawn
        // point as the anchor for the pull.
        if (!CopyEchoRules.blue(t)) setPos(victim.getBoundingBox().getCenter());
        BloodArt blood = BloodArt.of(t);
        // The blood, ice and light visuals each play once, on age 1, along a path from 4 blocks
        // back along the direction to the victim's centre.
        if (blood != null && age() == 1) {
            Vec3 at = victim.getBoundingBox().getCenter();
            BloodManipulation.visual((ServerLevel) level(), blood, 1, this,
                    at.subtract(direction().scale(4.0)), at);
        }
        IceMove iceMove = IceMove.of(t);
        if (iceMove != null && age() == 1) {
            Vec3 end = victim.getBoundingBox().getCenter();
            Vec3 start = end.subtract(direction().scale(4.0));
            IceFormation.visual((ServerLevel) level(), iceMove, 1, this, start, end);
        }
        if (LightMove.of(t) != null && age() == 1) {
            Vec3 end = victim.getBoundingBox().getCenter();
            DaburaTechniques.visual((ServerLevel) level(), t, 1, this, end.subtract(direction().scale(4.0)), end);
        }
        // The shield blocks pulls, knockback and status effects, but the damage attempt, darkness
        // visual and slash cuts still happen.
        boolean shield = sureHit && SimpleDomain.shields(victim);
        // Blue pulls the victim toward the echo's position.
        if (CopyEchoRules.blue(t) && age() > 4 && !shield) {
            Vec3 delta = position().subtract(victim.getBoundingBox().getCenter());
            if (delta.lengthSqr() < 36.0) { // within 6 blocks
                // The current velocity moves 22% of the way toward 0.18 times the offset. For a
                // resting victim 5 blocks away this gives 0.198 per tick before Mahoraga's
                // multiplier.
                Vec3 velocity = victim.getDeltaMovement().lerp(delta.scale(0.18), 0.22)
                        .scale(MahoragaAdaptation.bluePullMultiplier(victim));
                if (victim instanceof Mob nai && nai.isNoAi()) {
                    // No-AI mobs don't apply their own velocity, so move them directly.
                    victim.move(MoverType.SELF, velocity);
                    victim.setDeltaMovement(Vec3.ZERO);
                } else {
                    victim.setDeltaMovement(velocity);
                }
                // Clearing the fall distance stops the pull from adding up to fall damage, and
                // hurtMarked flags the new velocity to be sent.
                victim.resetFallDistance();
                victim.hurtMarked = true;
            }
        }
        // Red keeps no-AI mobs sliding along their velocity, which decays each tick.
        if (CopyEchoRules.red(t) && age() > 4
                && victim instanceof Mob nai && nai.isNoAi()) {
            Vec3 velocity = victim.getDeltaMovement();
            victim.move(MoverType.SELF, velocity);
            // The velocity decays by 0.78 per tick, so 1.0 becomes 0.78 and then about 0.61.
            victim.setDeltaMovement(velocity.scale(0.78));
            victim.hurtMarked = true;
        }
        // Movement and visuals above run every tick, while everything below runs only on the ages
        // where hitDue is true.
        if (!CopyEchoRules.hitDue(t, age())) return;
        DamageSource source = sureHit ? TechniqueDamageSources.yutaSureHit(this, p)
                : t == Technique.BLOOD_BEAM
                        ? TechniqueDamageSources.bloodBeam(this, p)
                        : TechniqueDamageSources.technique(this, p);
        // Clear invulnerability frames so repeated hits land.
        victim.invulnerableTime = 0;
        // With zero damage hurtServer is skipped, hit stays false, and every hit-gated effect is
        // skipped too.
        boolean hit = damage > 0.0F && victim.hurtServer((ServerLevel) level(), source, damage);
        if (CopyEchoRules.red(t) && hit && !shield) {
            Vec3 delta = victim.position().subtract(p.position()).multiply(1.0, 0.0, 1.0)
                    .normalize();
            // Horizontal push away from the owner, scaled by knockback resistance and blocking, plus a lift.
            double force = (t == Technique.RED ? 0.62 : 0.86) * 2.9399999999999995
                    * (1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE))
                    * CombatBlock.knockbackMultiplier(victim);
            victim.setDeltaMovement(victim.getDeltaMovement().add(delta.scale(force))
                    .add(0.0, 1.2347999999999997, 0.0));
            victim.hurtMarked = true;
        }
        if (t == Technique.DARKNESS) { // shown whether or not the hit landed
            Vec3 at = victim.getBoundingBox().getCenter();
            DaburaTechniques.visual((ServerLevel) level(), t, 2, this, at, at);
        }
        if (t == Technique.LIGHT && hit && !shield) {
            Vec3 at = victim.getBoundingBox().getCenter();
            DaburaTechniques.visual((ServerLevel) level(), t, 4, victim, at, at.subtract(direction()));
        }
        if (t == Technique.SOLID_LIGHT && hit && !shield && victim.isAlive()) {
            DaburaTechniques.bind(p, victim);
        }
        if (blood != null && hit && !shield) {
            BloodManipulation.applyBloodEffects(p, victim);
        }
        IceMove ice = IceMove.of(t);
        if (ice != null && hit && !shield && victim.isAlive()) IceFormation.encase(p, victim, ice);
        // Slowness I for 1.5 seconds.
        if (t == Technique.MAX_ELEPHANT && hit && !shield) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, true));
        }
        if (CopyEchoRules.slash(t) && hit) TechniqueWounds.addCuts(victim);
    }

    /**
     * Always returns false, so the echo cannot be damaged.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TECHNIQUE, 0);
        builder.define(OWNER, -1);
        builder.define(TARGET, -1);
        builder.define(DOMAIN, -1);
        builder.define(AGE, 0);
        builder.define(DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
    }
    /**
     * Nothing is written or read, so damage and sureHit are not kept across a save.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }
}
