package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.particle.ModParticles;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Red: {@link #setup} parks it by the player's hand as a charging orb; once released it flies as a
 * straight bullet that detonates on the first entity or block it meets. An Amplified Red that meets the
 * owner's Amplified Blue hands off to {@link NuclearPurpleEntity#spawn}. Flight is simulated on the
 * server; clients reconstruct it from the synced launch position and velocity.
 */
public class RedEntity extends Entity {

    public static final int CAST_TICKS = 8;
    /** Aim range, before Black Flash scaling. */
    public static final double RANGE = 22.68;
    public static final double AMPLIFIED_RANGE = 24.948;
    public static final double SPEED = 1.5;
    public static final double AMPLIFIED_SPEED = 1.56;
    public static final float DAMAGE = 14.52F;
    public static final float AMPLIFIED_DAMAGE = 31.46F;
    public static final double SPLASH_RADIUS = 10.56;
    /** Amplified Red's block-breaking blast power. */
    public static final float AMPLIFIED_BLAST_POWER = 7.5504F;
    public static final double KNOCKBACK_SCALE = 2.9399999999999995;
    public static final int SLOW_TICKS = 40;

    public static final byte STATE_HELD = 0;
    public static final byte STATE_FIRED = 1;

    /** Red's splash radius for one shape; {@link BlackFlash} scales it further at the call site. */
    public static double splashRadius(boolean amplified) {
        // Example: the normal shape gives 10.56 × 0.9 = 9.504 blocks; Amplified gives 10.56 × 0.95
        // = 10.032.
        return SPLASH_RADIUS * (amplified ? 0.95 : 0.9);
    }

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(RedEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_AMPLIFIED =
            SynchedEntityData.defineId(RedEntity.class, EntityDataSerializers.BOOLEAN);
    // synced so clients can find the owner of this orb/bullet
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(RedEntity.class, EntityDataSerializers.INT);
    // launch position and velocity; clients replay the straight flight from these
    private static final EntityDataAccessor<org.joml.Vector3fc> DATA_FIRE_POS =
            SynchedEntityData.defineId(RedEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<org.joml.Vector3fc> DATA_FIRE_VEL =
            SynchedEntityData.defineId(RedEntity.class, EntityDataSerializers.VECTOR3);

    /** Client-only map from owner entity id to that owner's latest Red. */
    public static final java.util.Map<Integer, RedEntity> CLIENT_BY_OWNER = new java.util.HashMap<>();

    /** Breaks blocks only: no entity damage and no knockback from the vanilla blast. */
    private static final ExplosionDamageCalculator BLOCKS_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
        @Override
        public float getKnockbackMultiplier(Entity entity) { return 0.0F; }
    };

    private java.util.@Nullable UUID ownerId;
    private boolean releaseRequested;
    // server-authoritative flight
    private double maxTravel;
    private double traveled;
    private int fireTickServer = -1;
    // the launch line locked at fire time (eye origin + look direction); the blast ignores targets behind it
    private net.minecraft.world.phys.Vec3 launchEye;
    private net.minecraft.world.phys.Vec3 launchDirection;
    // server: where the bolt detonated
    private net.minecraft.world.phys.@Nullable Vec3 impactPosition;
    // client-only reconstruction
    private int fireTickClient = -1;
    private long fireGameTimeClient = -1;
    private final java.util.List<net.minecraft.world.phys.Vec3> trail = new java.util.ArrayList<>();

    public RedEntity(EntityType<? extends RedEntity> type, Level level) {
        super(type, level);
        // Movement is done with setPos each tick, so physics and gravity must stay out of the way.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Server-side, right after spawn: bind the caster and place the orb at the hand. */
    public void setup(Player owner, boolean amplified) {
        this.ownerId = owner.getUUID();
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.entityData.set(DATA_AMPLIFIED, amplified);
        net.minecraft.world.phys.Vec3 hold = holdPoint(owner, 1.0F);
        // The entity position is the bottom of its box, so half the height is subtracted to center
        // the orb on the hold point. Every other setPos here does the same.
        this.setPos(hold.x, hold.y - this.getBbHeight() * 0.5, hold.z);
    }

    public boolean isAmplified() { return this.entityData.get(DATA_AMPLIFIED); }
    public boolean isHeld() { return this.entityData.get(DATA_STATE) == STATE_HELD; }
    public boolean isFired() { return this.entityData.get(DATA_STATE) == STATE_FIRED; }
    public int getOwnerEntityId() { return this.entityData.get(DATA_OWNER_ID); }

    @Nullable
    public Player getOwnerPlayer() {
        if (this.level().isClientSide()) {
            return this.level().getEntity(this.getOwnerEntityId()) instanceof Player player ? player : null;
        }
        return this.ownerId == null ? null : this.level().getPlayerByUUID(this.ownerId);
    }

    /** Ticks since the bolt left the hand (client). -1 before launch. */
    public int ticksSinceFired() {
        // Clamped before the cast so a very large gap cannot wrap to a negative int.
        return this.fireGameTimeClient < 0 ? -1 : (int) Math.min(Integer.MAX_VALUE,
                this.level().getGameTime() - this.fireGameTimeClient);
    }

    public org.joml.Vector3fc getFireVelocity() { return this.entityData.get(DATA_FIRE_VEL); }

    /** Client: the recent center positions for the renderer's trail (empty before launch). */
    public java.util.List<net.minecraft.world.phys.Vec3> getTrail() { return this.trail; }

    /** The middle of the bounding box. */
    public net.minecraft.world.phys.Vec3 getCenter() {
        return this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
    }

    /** Asks the server to fire the orb once it has finished charging. */
    public void requestRelease() { this.releaseRequested = true; }

    /** Where the orb floats: ahead of the eyes, offset toward the main hand and slightly down. */
    public static net.minecraft.world.phys.Vec3 holdPoint(Player owner, float partialTick) {
        net.minecraft.world.phys.Vec3 eye = owner.getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 look = owner.getViewVector(partialTick);
        float yaw = owner.getViewYRot(partialTick) * Mth.DEG_TO_RAD;
        double sign = owner.getMainArm() == HumanoidArm.LEFT ? -1.0 : 1.0;
        // horizontal right axis for the player's current yaw
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw)).scale(sign);
        // The orb sits 0.8 blocks along the look, 0.29 toward the main hand and 0.33 below the
        // eyes.
        return eye.add(look.scale(0.8)).add(right.scale(0.29)).add(0.0, -0.33, 0.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        if (isHeld()) {
            Player owner = getOwnerPlayer();
            // The held orb cannot outlive its caster, or follow the caster into another dimension
            // or spectator mode.
            if (owner == null || !owner.isAlive() || owner.level() != level || owner.isSpectator()) {
                this.discard();
                return;
            }
            net.minecraft.world.phys.Vec3 hold = holdPoint(owner, 1.0F);
            this.setPos(hold.x, hold.y - this.getBbHeight() * 0.5, hold.z);
            // charge-up sound
            if (this.tickCount == 1) {
                level.playSound(null, hold.x, hold.y, hold.z,
                        SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS,
                        isAmplified() ? 1.3F : 0.9F, isAmplified() ? 1.25F : 1.7F);
            }
            if (this.tickCount == CAST_TICKS) {
                // fully charged
                level.playSound(null, hold.x, hold.y, hold.z,
                        SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                        isAmplified() ? 1.2F : 0.8F, isAmplified() ? 0.7F : 1.1F);
            }
            // a release only takes effect once the charge has completed
            if (this.releaseRequested && this.tickCount >= CAST_TICKS) {
                fire(owner, level);
            }
            return;
        }
        flyTick(level);
    }

    /**
     * Fire toward the crosshair (server). When the aim point lies at or behind the muzzle the bolt
     * detonates at once; an Amplified Red fired point-blank into the owner's Amplified Blue attempts the
     * Nuclear Purple handoff instead.
     */
    private void fire(Player owner, ServerLevel level) {
        net.minecraft.world.phys.Vec3 from = owner.getEyePosition();
        net.minecraft.world.phys.Vec3 look = owner.getLookAngle();
        double red = BlackFlash.multiplier(owner);
        // Black Flash stretches the aim range. For example, a multiplier of 1 leaves Red at 22.68
        // blocks.
        net.minecraft.world.phys.Vec3 far = from.add(look.scale((isAmplified() ? AMPLIFIED_RANGE : RANGE) * red));
        BlockHitResult miss = level.clip(new ClipContext(from, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        net.minecraft.world.phys.Vec3 blockPoint = miss.getType() == HitResult.Type.MISS ? far : miss.getLocation();
        net.minecraft.world.phys.AABB sweep = owner.getBoundingBox()
                .expandTowards(look.scale((isAmplified() ? AMPLIFIED_RANGE : RANGE) * red)).inflate(1.0);
        net.minecraft.world.phys.EntityHitResult aim = net.minecraft.world.entity.projectile.ProjectileUtil
                .getEntityHitResult(owner, from, blockPoint, sweep, this::canHit,
                        from.distanceToSqr(blockPoint));
        net.minecraft.world.phys.Vec3 point = aim == null ? blockPoint : aim.getLocation();
        // remember the launch line for the blast's forward check
        this.launchEye = from;
        this.launchDirection = look;

        // the bolt starts at the hand, pulled back in front of any block between the eyes and the hand
        net.minecraft.world.phys.Vec3 origin = getCenter();
        BlockHitResult handClip = level.clip(new ClipContext(from, origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (handClip.getType() != HitResult.Type.MISS) {
            net.minecraft.world.phys.Vec3 off = origin.subtract(from);
            // Backs the start 0.05 toward the eyes from the blocking face. If the hand coincides
            // with the eyes there is no direction, so no offset is applied.
            origin = handClip.getLocation().subtract(off.lengthSqr() > 1e-6 ? off.normalize().scale(0.05)
                    : net.minecraft.world.phys.Vec3.ZERO);
            this.setPos(origin.x, origin.y - this.getBbHeight() * 0.5, origin.z);
        }
        // point-blank: the aim point is no farther from the eyes than the muzzle
        boolean pointblank = from.distanceTo(point) <= from.distanceTo(origin) + 0.05;
        net.minecraft.world.phys.Vec3 dir = point.subtract(origin);
        // If the aim point coincides with the muzzle, there is no usable direction, so fly along
        // the look vector.
        if (dir.lengthSqr() < 1e-4) dir = look;
        dir = dir.normalize();
        net.minecraft.world.phys.Vec3 velocity = dir.scale(isAmplified() ? AMPLIFIED_SPEED : SPEED);
        // The extra 0.75 lets the bolt pass slightly beyond the aim point, so it detonates on the
        // target rather than just short of it. Example: an aim point 10 blocks out gives 10.75,
        // about 8 ticks at SPEED 1.5.
        this.maxTravel = origin.distanceTo(point) + 0.75;
        this.traveled = 0.0;
        this.fireTickServer = this.tickCount;
        this.setDeltaMovement(velocity);
        this.entityData.set(DATA_FIRE_POS, new org.joml.Vector3f((float) origin.x, (float) origin.y, (float) origin.z));
        this.entityData.set(DATA_FIRE_VEL, new org.joml.Vector3f((float) velocity.x, (float) velocity.y, (float) velocity.z));
        this.entityData.set(DATA_STATE, STATE_FIRED);
        // onRedFired is only told about the shot when the owner's UUID is known.
        if (this.ownerId != null) {
            AbilityManager.onRedFired(this.ownerId, isAmplified(), level.getGameTime(), level.getPlayerByUUID(this.ownerId));
        }
        if (owner instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(serverPlayer,
                    new com.valmetra.network.TechniqueLaunchPayload(origin, look, false, isAmplified()));
        }
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ENDER_DRAGON_SHOOT,
                SoundSource.PLAYERS, isAmplified() ? 1.6F : 1.0F, isAmplified() ? 0.8F : 1.4F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0F, isAmplified() ? 0.5F : 0.8F);

        if (pointblank) {
            // Yuta owners never get the Purple handoff; their Amplified Red just detonates.
            AmplifiedBlueEntity blue = isAmplified() && !AbilityManager.isYuta(owner)
                    ? findAmplifiedBlue(level, from, point) : null;
            if (blue != null) {
                // If Purple fails to spawn, Red detonates at the Blue's center and the Blue is
                // left alive.
                if (NuclearPurpleEntity.spawn(level, owner, blue.getCenter(), origin)) {
                    blue.discard();
                    this.discard();
                } else {
                    detonate(level, blue.getCenter());
                }
                return;
            }
            // A block aim point is pulled 0.2 back toward the caster so the blast is not buried.
            // An entity hit detonates exactly at the hit location.
            detonate(level, aim != null ? point : point.subtract(look.scale(0.2)));
        }
    }

    /** Server flight: exact straight line (the client replays it from the synced launch data). */
    private void flyTick(ServerLevel level) {
        net.minecraft.world.phys.Vec3 velocity = this.getDeltaMovement();
        net.minecraft.world.phys.Vec3 a = getCenter();
        net.minecraft.world.phys.Vec3 b = a.add(velocity);
        // an Amplified Red crossing the owner's Amplified Blue in flight becomes Nuclear Purple
        if (isAmplified()) {
            AmplifiedBlueEntity blue = findAmplifiedBlue(level, a, b);
            if (blue != null) {
                org.joml.Vector3fc start = this.entityData.get(DATA_FIRE_POS);
                if (NuclearPurpleEntity.spawn(level, getOwnerPlayer(), blue.getCenter(),
                        new net.minecraft.world.phys.Vec3(start.x(), start.y(), start.z()))) {
                    blue.discard();
                    this.discard();
                } else {
                    detonate(level, blue.getCenter());
                }
                return;
            }
        }
        BlockHitResult block = level.clip(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Shortening the segment to the block hit stops entities behind a wall from being hit. The
        // entity test runs first, so an entity in front of the block wins.
        if (block.getType() != HitResult.Type.MISS) b = block.getLocation();
        EntityHitResult entityHit = TechniqueHits.first(this, a, b, 0.3, this::canHit);
        if (entityHit != null) {
            detonate(level, entityHit.getLocation());
            return;
        }
        if (block.getType() != HitResult.Type.MISS) {
            // Pulled back 0.2 along the flight so the blast centers in open air, not inside the
            // block.
            detonate(level, block.getLocation().subtract(velocity.normalize().scale(0.2)));
            return;
        }
        this.traveled += velocity.length();
        this.setPos(b.x, b.y - this.getBbHeight() * 0.5, b.z);
        // out of range or flying too long: detonate where it is
        if (this.traveled >= this.maxTravel || this.tickCount - this.fireTickServer > 80) detonate(level, b);
    }

    /**
     * The owner's live Amplified Blue lying within 1.9 blocks of the segment, if any; requires an owner
     * with Gojo's power.
     */
    @Nullable
    private AmplifiedBlueEntity findAmplifiedBlue(ServerLevel level, net.minecraft.world.phys.Vec3 a,
                                                  net.minecraft.world.phys.Vec3 b) {
        net.minecraft.world.entity.player.Player owner = getOwnerPlayer();
        // The ownerId check also guards the filter below, which calls ownerId.equals.
        if (this.ownerId == null || owner == null || !AbilityManager.hasGojoPower(owner)) return null;
        net.minecraft.world.phys.Vec3 seg = b.subtract(a);
        double len2 = seg.lengthSqr();
        // The 3-block inflation keeps any Blue whose center is within 1.9 of the segment inside
        // the search box, even near the box corners.
        for (AmplifiedBlueEntity blue : level.getEntitiesOfClass(AmplifiedBlueEntity.class,
                new net.minecraft.world.phys.AABB(a, b).inflate(3.0),
                candidate -> candidate.isAlive() && !candidate.isCollapsing()
                        && this.ownerId.equals(candidate.getOwnerId()))) {
            net.minecraft.world.phys.Vec3 c = blue.getCenter();
            // Projects the Blue's center onto the segment and clamps to its ends, giving the
            // closest point. A zero-length segment, such as a point-blank shot, just tests the
            // start point.
            double t = len2 < 1e-6 ? 0.0 : Mth.clamp(c.subtract(a).dot(seg) / len2, 0.0, 1.0);
            // 3.61 is 1.9 squared, the reach named in the method comment.
            if (a.add(seg.scale(t)).distanceToSqr(c) <= 3.61) return blue;
        }
        return null;
    }

    private boolean canHit(Entity entity) {
        // an adapted Mahoraga is not hit by Red
        if (entity instanceof LivingEntity mh && MahoragaAdaptation.ignoresRed(mh)) return false;
        if (!entity.isAlive() || entity.isSpectator()
                || BlueEntity.isStatic(entity)
                || entity instanceof BlueEntity
                || entity instanceof net.minecraft.world.entity.item.ItemEntity
                || entity instanceof net.minecraft.world.entity.ExperienceOrb) return false;
        Player owner = getOwnerPlayer();
        if (owner != null && (entity == owner || entity == owner.getVehicle()
                || entity.isPassengerOfSameVehicle(owner))) return false;
        return entity instanceof LivingEntity || entity.isPickable();
    }

    // --- detonation -----------------------------------------------------------------------------

    /** Where the bolt detonated, or its center if it has not. */
    public net.minecraft.world.phys.Vec3 impactPosition() {
        return this.impactPosition != null ? this.impactPosition : getCenter();
    }

    /** The live blast radius: the splash radius for this shape, scaled by Black Flash. */
    public double blastRadius() {
        return splashRadius(isAmplified()) * BlackFlash.multiplier(getOwnerPlayer());
    }

    private void detonate(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        this.impactPosition = at;
        Player owner = getOwnerPlayer();
        boolean amplified = isAmplified();
        // Amplified Red also breaks blocks; the calculator keeps entities out of that blast
        if (amplified) {
            TechniqueBlockBreaking.blast(level, this, null, BLOCKS_ONLY, at,
                    AMPLIFIED_BLAST_POWER, ModParticles.RED_BLAST.get(), ModParticles.RED_BLAST.get());
        }

        float damage = Progression.damage(owner,
                amplified ? Technique.AMPLIFIED_RED : Technique.RED, amplified ? AMPLIFIED_DAMAGE : DAMAGE);
        // With KNOCKBACK_SCALE 2.94, horizontal push is about 1.82 normally and 2.53 amplified.
        double horizontal = (amplified ? 0.86 : 0.62) * KNOCKBACK_SCALE;
        // Vertical lift is about 1.23 normally and 1.47 amplified. It is always upward, whatever
        // side the target is on.
        double vertical = (amplified ? 0.50 : 0.42) * KNOCKBACK_SCALE;
        // An explosion source caused by this bolt and credited to the owner. The owner may be null
        // if offline.
        DamageSource source = level.damageSources().explosion(this, owner);
        double radius = blastRadius();
        // The box is a cube; the distance test below trims it to a sphere.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at, at).inflate(radius);
        for (Entity target : level.getEntities(this, box, e -> e.isAlive() && !e.isSpectator()
                && !BlueEntity.isStatic(e) && !(e instanceof BlueEntity))) {
            // an adapted Mahoraga is not hit by Red
            if (target instanceof LivingEntity mh && MahoragaAdaptation.ignoresRed(mh)) continue;
            net.minecraft.world.phys.Vec3 center = target.getBoundingBox().getCenter();
            // only targets in front of the launch line are affected; shrines are measured by their own shape
            if (launchEye != null && !com.valmetra.ability.TechniqueHits.inFront(
                    target, launchEye, launchDirection)) continue;
            double distance = target instanceof ShrineEntity shrine
                    ? Math.sqrt(com.valmetra.domain.ShrineCollision.distanceSquared(shrine, at))
                    : center.distanceTo(at);
            if (distance > radius) continue;
            // The owner, the owner's mount and the owner's tamed pets are spared by the blast.
            if (owner != null && (target == owner || target == owner.getVehicle()
                    || (target instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isOwnedBy(owner)))) continue;
            // Infinity blocks the blast entirely
            if (target instanceof Player infinityPlayer && AbilityManager.hasInfinity(infinityPlayer)) continue;
            if (target instanceof LivingEntity living) {
                // Health plus absorption is recorded first, so nausea needs a real loss, not just
                // a successful hurt call.
                float before = living.getHealth() + living.getAbsorptionAmount();
                boolean hurt = living.hurtServer(level, source, damage);
                // an amplified hit that actually lowered health/absorption has a 3% chance to cause nausea
                if (amplified && hurt && living.isAlive()
                        && living.getHealth() + living.getAbsorptionAmount() < before
                        && level.getRandom().nextFloat() < 0.03F) {
                    living.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false), this);
                }
                // Slowness II is applied to every living target reached here, even when the hurt
                // call failed.
                living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, 1, false, false), this);
            }
            net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(
                    center.x - at.x, 0.0, center.z - at.z);
            // A target straight above or below the center has no horizontal offset. It is pushed
            // along the bolt's flight, and along +X if that is zero too.
            if (away.lengthSqr() < 1e-4) away = getDeltaMovement().horizontal();
            if (away.lengthSqr() < 1e-4) away = new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0);
            away = away.normalize();
            double resist = CombatBlock.knockbackMultiplier(target);
            // cursed spirits also resist by their knockback resistance attribute
            if (target instanceof com.valmetra.entity.CursedSpiritEntity spirit) {
                // Resistance is clamped to 0..1 so the push factor stays between 0 and the block
                // multiplier.
                resist *= 1.0 - Math.clamp(spirit.getAttributeValue(
                        net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            }
            double force = resist;
            double lift = resist;
            // living targets are pushed harder, more so the closer they stand to the center
            if (target instanceof LivingEntity) {
                // Falls from 1.0 at the center to 0.82 at the rim. Example: at half the radius it
                // is 0.91.
                double proximity = 1.0 - 0.18 * distance / radius;
                force *= 1.33 * proximity;
                lift *= 1.22 * proximity;
            }
            // The target's velocity is replaced, not added to, so earlier motion is discarded.
            target.setDeltaMovement(away.x * horizontal * force,
                    vertical * lift,
                    away.z * horizontal * force);
            // Marks the velocity to be sent to clients so the push takes effect there.
            target.hurtMarked = true;
        }

        // the visible burst
        RedBurstEntity burst = new RedBurstEntity(ModEntities.RED_BURST.get(), level);
        burst.setAmplified(amplified);
        burst.setPos(at.x, at.y, at.z);
        level.addFreshEntity(burst);

        if (!amplified) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 2.5F, 1.05F);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, amplified ? 3.0F : 1.6F, amplified ? 0.75F : 1.3F);
        if (amplified) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 1.5F, 1.6F);
        }
        // Detonation always ends the bolt, after the burst entity is spawned.
        this.discard();
    }

    protected boolean isLocalClientAuthoritative() { return this.level().isClientSide(); }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // start the client flight clock as soon as the fired state arrives
        if (DATA_STATE.equals(accessor) && this.level().isClientSide() && isFired() && this.fireTickClient < 0) {
            // The clock is backdated one tick. clientTick measures dt from fireTickClient, and
            // ticksSinceFired measures from the matching game time.
            this.fireTickClient = this.tickCount - 1;
            this.fireGameTimeClient = this.level().getGameTime() - 1;
            this.trail.clear();
        }
    }

    // --- client: lockstep flight + hold animation -----------------------------------------------

    private void clientTick() {
        Player owner = getOwnerPlayer();
        // lets other client code find the owner's current Red
        if (getOwnerEntityId() >= 0) CLIENT_BY_OWNER.put(getOwnerEntityId(), this);
        Level level = this.level();
        boolean amplified = isAmplified();

        if (isFired()) {
            // Fallback for when the fired state is seen without the update hook having started the
            // clock.
            if (this.fireTickClient < 0) {
                this.fireTickClient = this.tickCount - 1;
                this.fireGameTimeClient = this.level().getGameTime() - 1;
            }
            org.joml.Vector3fc origin = this.entityData.get(DATA_FIRE_POS);
            org.joml.Vector3fc vel = this.entityData.get(DATA_FIRE_VEL);
            // The client position is rebuilt from launch data rather than integrated, so it never
            // drifts from the server's straight line. Example: dt 4 at speed 1.5 puts the center 6
            // blocks from the launch point.
            int dt = this.tickCount - this.fireTickClient;
            net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(
                    origin.x() + vel.x() * dt, origin.y() + vel.y() * dt, origin.z() + vel.z() * dt);
            this.setPos(center.x, center.y - this.getBbHeight() * 0.5, center.z);
            // the recent-position trail (bounded)
            net.minecraft.world.phys.Vec3 previous = this.trail.isEmpty() ? new net.minecraft.world.phys.Vec3(
                    origin.x(), origin.y(), origin.z()) : this.trail.getLast();
            this.trail.add(center);
            // Holds at most 8 points for Amplified and 5 otherwise; the oldest point is dropped
            // first.
            if (this.trail.size() > (amplified ? 8 : 5)) this.trail.removeFirst();
            // trail particles along the whole segment since last tick, so fast shots leave continuous trails
            if (previous != null) {
                double step = amplified ? 0.22 : 0.30;
                double distance = center.distanceTo(previous);
                // One particle per step of path length. Example: a 1.5-block move with step 0.30
                // gives 5 particles; an amplified 1.56-block move with step 0.22 gives ceil(7.09)
                // = 8.
                int smoke = (int) Math.ceil(distance / step);
                for (int i = 0; i < smoke; i++) {
                    // Each particle lands at a random spot in the first half of its slice, so the
                    // spacing is uneven but gap-free.
                    net.minecraft.world.phys.Vec3 p = previous.lerp(center, (i + random.nextDouble() * 0.5) / smoke);
                    net.minecraft.world.phys.Vec3 jitter = randomUnit().scale(amplified ? 0.08 : 0.05);
                    net.minecraft.world.phys.Vec3 drift = randomUnit().scale(0.006);
                    level.addParticle(ModParticles.RED_TRAIL.get(),
                            p.x + jitter.x, p.y + jitter.y, p.z + jitter.z,
                            drift.x, drift.y + 0.004, drift.z);
                    // amplified: a mirrored second stream
                    if (amplified) level.addParticle(ModParticles.RED_TRAIL.get(),
                            p.x - jitter.x, p.y - jitter.y, p.z - jitter.z,
                            -drift.x, drift.y + 0.004, -drift.z);
                }
            }
            // sparks and motes kept close to the bolt
            int count = amplified ? 4 : 2;
            for (int i = 0; i < count; i++) {
                double phase = random.nextDouble();
                // Places sparks somewhere along the last tick's travel, behind the current center.
                net.minecraft.world.phys.Vec3 p = center.subtract(vel.x() * phase, vel.y() * phase, vel.z() * phase);
                net.minecraft.world.phys.Vec3 jitter = randomUnit().scale(amplified ? 0.35 : 0.15);
                level.addParticle(i % 3 == 0 ? ModParticles.RED_SPARK.get() : ModParticles.RED_MOTE.get(),
                        p.x + jitter.x, p.y + jitter.y, p.z + jitter.z, p.x + jitter.x, p.y + jitter.y, p.z + jitter.z);
            }
            return;
        }

        if (owner == null) return;
        net.minecraft.world.phys.Vec3 hold = holdPoint(owner, 1.0F);
        this.setPos(hold.x, hold.y - this.getBbHeight() * 0.5, hold.z);

        // This uses the same CAST_TICKS threshold as the server's charge. The charging burst is
        // denser and wider.
        boolean charging = this.tickCount <= CAST_TICKS;
        int count = charging ? (amplified ? 8 : 5) : (amplified ? 3 : 2);
        for (int i = 0; i < count; i++) {
            net.minecraft.world.phys.Vec3 direction = randomUnit();
            // Radii are 0.6 to 1.5 while charging and 0.25 to 0.7 afterward; Amplified scales both
            // by 1.4.
            double distance = charging ? 0.6 + random.nextDouble() * 0.9 : 0.25 + random.nextDouble() * 0.45;
            distance *= amplified ? 1.4 : 1.0;
            level.addParticle(i % 2 == 0 ? ModParticles.RED_MOTE.get() : ModParticles.RED_SPARK.get(),
                    hold.x + direction.x * distance, hold.y + direction.y * distance, hold.z + direction.z * distance,
                    hold.x, hold.y, hold.z);
        }
    }

    // --- rendering queries (renderer-only) ------------------------------------------------------

    /** 0..1 over the first 12 ticks. */
    public float getFormProgress(float partialTick) {
        // The form animation runs 12 ticks, longer than the 8-tick charge.
        return Math.min(1.0F, Math.max(0.0F, (this.tickCount + partialTick) / 12.0F));
    }

    protected net.minecraft.world.phys.Vec3 randomUnit() {
        double x;
        double y;
        double z;
        double lenSq;
        do {
            x = random.nextDouble() * 2.0 - 1.0;
            y = random.nextDouble() * 2.0 - 1.0;
            z = random.nextDouble() * 2.0 - 1.0;
            lenSq = x * x + y * y + z * z;
        } while (lenSq < 1.0E-4 || lenSq > 1.0);
        double len = Math.sqrt(lenSq);
        return new net.minecraft.world.phys.Vec3(x / len, y / len, z / len);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, STATE_HELD);
        builder.define(DATA_AMPLIFIED, false);
        // -1 marks "no owner yet" until setup runs.
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_FIRE_POS, new org.joml.Vector3f());
        builder.define(DATA_FIRE_VEL, new org.joml.Vector3f());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // transient: nothing is saved
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Red cannot be damaged.
        return false;
    }

    @Override
    public boolean isPickable() { return false; }
    @Override
    public boolean isAttackable() { return false; }
    @Override
    public boolean canBeHitByProjectile() { return false; }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // visible up to 160 blocks
        return distance < 25600.0;
    }
}
