/*
 * Runs a sphere that, once any cast time has passed, pulls pullable entities toward its center on
 * the server every tick, optionally damaging them, and then collapses and discards itself near the
 * end of its lifetime. Collapse flag, owner entity id, technique level, control flag and follow
 * distance are synced entity data that both sides read. The server moves a controlled normal
 * sphere toward the owner's aim, while a client either follows its own aim through clientControl
 * or interpolates. The client also spawns particles and registers the sphere under its owner id.
 * Subclasses reshape it by overriding isAmplified, getCastTicks, getDamagePerSecond,
 * extraLifetime, playsTechniqueSounds and animatesCaster.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.BlueObjectMotion;
import com.valmetra.ability.BluePlayerSuspension;
import com.valmetra.ability.BluePullMotion;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.network.BlueCompressionPayload;
import com.valmetra.network.BluePullPayload;
import com.valmetra.particle.ModParticles;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OminousItemSpawner;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

// Blue: a gravity well that drags every pullable entity within its radius toward its center.
// Players are pulled too, with their motion mirrored to the client through BluePullPayload.
public class BlueEntity extends Entity {
    /**
     * Lifetime in ticks. Collapse starts COLLAPSE_TICKS before the end, so a normal sphere with no
     * extra ticks begins collapsing at tick 50 and is discarded at tick 60.
     */
    public static final int NORMAL_LIFETIME = 60; // 3 seconds
    /**
     * Base radius before BlackFlash.rangeMultiplier scales it in getPullRadius.
     */
    public static final double NORMAL_PULL_RADIUS = 4.0;
    public static final int COLLAPSE_TICKS = 10;
    public static final int GROW_TICKS = 10;

    /**
     * Synced so clients can play the collapse. Each side records its own start tick, because the
     * two tickCount values need not match.
     */
    private static final EntityDataAccessor<Boolean> DATA_COLLAPSING =
            SynchedEntityData.defineId(BlueEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Network id of the owner, or -1 with no owner. Clients use it as the key for the per-owner
     * maps.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(BlueEntity.class, EntityDataSerializers.INT);
    /**
     * Owner's technique tier captured in setOwner. When read from a save it is clamped to 0..3.
     */
    private static final EntityDataAccessor<Integer> DATA_TECHNIQUE_LEVEL =
            SynchedEntityData.defineId(BlueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CONTROLLED =
            SynchedEntityData.defineId(BlueEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stored as a float after clamping in setFollowDistance. The default is 6.4.
     */
    private static final EntityDataAccessor<Float> DATA_FOLLOW_DISTANCE =
            SynchedEntityData.defineId(BlueEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Client hook. While it is null, clients never take local authority and only interpolate
     * server positions.
     */
    public static @Nullable ClientControl clientControl;
    // Fraction of the way a controlled normal Blue moves toward its aim point each tick.
    public static final double FOLLOW_LERP = 0.5;

    /**
     * Persisted under "Owner", while DATA_OWNER_ID is not saved, so a loaded sphere reports owner
     * entity id -1.
     */
    protected @Nullable UUID ownerId;
    /**
     * Living entities caught by a pull. They stay targets even outside the radius until they
     * vanish, change level, stop being pullable or get a near-zero gravity multiplier.
     */
    private final Set<UUID> capturedMobs = new HashSet<>();
    // Entities locked at the core; they are held at the center instead of being pulled.
    private final Set<UUID> coreGripped = new HashSet<>();
    /**
     * Center used by the previous pull. It is null before the first pull, so coreSpeed starts at
     * 0.
     */
    private Vec3 previousPullCenter;
    /**
     * Players moved by the last pull. The next pull compares against this set to send release
     * payloads to players it no longer moves.
     */
    private final Set<UUID> pulledPlayers = new HashSet<>();

    /**
     * Tick at which the server began the collapse; -1 until then.
     */
    private int collapseStartServer = -1;
    private int collapseStartClient = -1;
    /**
     * Client-only lookups from owner entity id to the live sphere. remove(key, value) drops an
     * entry only if it still points at this sphere, so a newer sphere of the same owner stays
     * registered.
     */
    public static final Map<Integer, BlueEntity> CLIENT_NORMAL_BY_OWNER = new HashMap<>();
    public static final Map<Integer, BlueEntity> CLIENT_AMPLIFIED_BY_OWNER = new HashMap<>();

    /**
     * Used by clientMove whenever the local client is not steering this sphere.
     */
    protected final InterpolationHandler interpolation = new InterpolationHandler(this, 3);

    public BlueEntity(EntityType<? extends BlueEntity> type, Level level) {
        super(type, level);
        // With physics and gravity off, the sphere moves only through setPos and interpolation,
        // and tick zeroes its velocity anyway.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public boolean isAmplified() { return false; }
    public int getMaxLifetime() { return NORMAL_LIFETIME + extraLifetime(); }
    /** Progression: the owner's technique level stretches the sphere's life. */
    protected int extraLifetime() {
        // Level comes from synced data, so client and server compute the same lifetime.
        return ProgressionRules.blueExtraTicks(entityData.get(DATA_TECHNIQUE_LEVEL));
    }
    public int getCastTicks() { return 0; }
    /**
     * Base cast time is 0, so a plain sphere is never casting.
     */
    public boolean isCasting() { return this.tickCount < this.getCastTicks(); }
    /**
     * Radius is scaled per owner id.
     */
    public double getPullRadius() { return NORMAL_PULL_RADIUS * BlackFlash.rangeMultiplier(this, getOwnerEntityId()); }
    public float getDamagePerSecond() { return 0.0f; }

    /**
     * A null owner clears the UUID and sets id -1. The technique tier is read only when
     * animatesCaster is true, otherwise it is 0, using AMPLIFIED_BLUE for amplified spheres.
     */
    public void setOwner(@Nullable Player owner) {
        this.ownerId = owner == null ? null : owner.getUUID();
        this.entityData.set(DATA_OWNER_ID, owner == null ? -1 : owner.getId());
        this.entityData.set(DATA_TECHNIQUE_LEVEL, this.animatesCaster()
                ? Progression.techniqueTier(owner, this.isAmplified() ? Technique.AMPLIFIED_BLUE : Technique.BLUE) : 0);
    }

    public int getOwnerEntityId() { return entityData.get(DATA_OWNER_ID); }
    public InterpolationHandler getInterpolation() { return this.interpolation; }
    public @Nullable UUID getOwnerId() { return ownerId; }
    public @Nullable Player getOwnerPlayer() {
        return ownerId == null ? null : this.level().getPlayerByUUID(ownerId);
    }

    /**
     * position() is the bottom of the bounding box, so the center sits half the box height above
     * it.
     */
    public Vec3 getCenter() {
        return this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
    }

    public boolean isControlled() { return entityData.get(DATA_CONTROLLED); }
    public double followDistance() {
        return entityData.get(DATA_FOLLOW_DISTANCE);
    }
    /**
     * Non-finite distances are ignored; finite ones are clamped by AbilityManager before syncing.
     */
    public void setFollowDistance(double distance) {
        if (Double.isFinite(distance))
            entityData.set(DATA_FOLLOW_DISTANCE, (float)AbilityManager.clampNormalBlueDistance(distance));
    }
    /**
     * Amplified spheres can never be steered.
     */
    public void beginControl(double distance) {
        if (isAmplified()) return;
        setFollowDistance(distance);
        entityData.set(DATA_CONTROLLED, true);
    }
    /**
     * Acts only once while controlled. The server then notifies AbilityManager and sends tracking
     * clients the server position, replacing any locally predicted one.
     */
    public void releaseControl() {
        if (!isControlled()) return;
        entityData.set(DATA_CONTROLLED, false);
        if (level() instanceof ServerLevel sl) {
            AbilityManager.onNormalBlueEnded(this);
            sl.getChunkSource().sendToTrackingPlayers(this, ClientboundEntityPositionSyncPacket.of(this));
        }
    }

    public boolean isCollapsing() { return entityData.get(DATA_COLLAPSING); }

    /**
     * Fraction 0..1 of the collapse. For example, a collapse started at tick 50 gives (55 + 0.5 −
     * 50) / 10 = 0.55 at tick 55 with partialTick 0.5. It is 0 until the start tick is known.
     */
    public float getCollapseProgress(float partialTick) {
        if (!isCollapsing()) return 0.0f;
        int start = level().isClientSide() ? collapseStartClient : collapseStartServer;
        if (start < 0) return 0.0f;
        return Math.min(1.0f, Math.max(0.0f, (this.tickCount + partialTick - start) / (float) COLLAPSE_TICKS));
    }

    /**
     * Server-only and runs at most once. It records the start, syncs the flag, runs the hook
     * (which by default releases control) and plays the deactivation sound.
     */
    public void beginCollapse() {
        if (level().isClientSide() || isCollapsing()) return;
        this.collapseStartServer = this.tickCount;
        this.entityData.set(DATA_COLLAPSING, true);
        this.onCollapseStarted();
        if (playsTechniqueSounds()) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, this.isAmplified() ? 2.0f : 1.3f, this.isAmplified() ? 1.2f : 1.6f);
        }
    }

    protected void onCollapseStarted() {
        releaseControl();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Pulled players get a zero-speed payload before the set is cleared, so their clients stop
        // applying the pull.
        if (this.level() instanceof ServerLevel sl) {
            for (UUID id : pulledPlayers) releasePlayer(sl, id);
            pulledPlayers.clear();
        }
        this.capturedMobs.clear();
        this.coreGripped.clear();
        // The server notifies AbilityManager; the client drops its map entries.
        if (!this.level().isClientSide()) AbilityManager.onNormalBlueEnded(this);
        else {
            CLIENT_NORMAL_BY_OWNER.remove(getOwnerEntityId(), this);
            CLIENT_AMPLIFIED_BY_OWNER.remove(getOwnerEntityId(), this);
        }
        super.remove(reason);
    }

    protected boolean playsTechniqueSounds() { return true; }
    public boolean animatesCaster() { return true; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Records the client start on the first sync of the flag. tick repeats the check in case
        // the flag was already set.
        if (DATA_COLLAPSING.equals(key) && level().isClientSide() && isCollapsing() && collapseStartClient < 0) {
            this.collapseStartClient = this.tickCount;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is cleared every tick on both sides.
        this.setDeltaMovement(Vec3.ZERO);

        if (level().isClientSide()) {
            if (isCollapsing() && collapseStartClient < 0) {
                collapseStartClient = this.tickCount;
            }
            clientMove();
            spawnClientParticles();
            int owner = getOwnerEntityId();
            // Registers only with a known owner and when animatesCaster is true, in the map
            // matching the amplified flag.
            if (owner >= 0 && animatesCaster())
                (isAmplified() ? CLIENT_AMPLIFIED_BY_OWNER : CLIENT_NORMAL_BY_OWNER).put(owner, this);
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        // The charge sound plays at tick 1 and the activation sound at max(1, cast ticks), so with
        // no cast time both play at tick 1.
        if (this.tickCount == 1 && playsTechniqueSounds()) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.PLAYERS, this.isAmplified() ? 1.0f : 0.5f, this.isAmplified() ? 1.9f : 1.6f);
        }
        if (this.tickCount == Math.max(1, this.getCastTicks()) && playsTechniqueSounds()) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, this.isAmplified() ? 2.0f : 1.2f, this.isAmplified() ? 1.3f : 1.8f);
        }
        serverTick(level);
        // serverTick runs first. A sphere reaching collapse this tick still pulls, at zero damage
        // from the next tick on, and is discarded COLLAPSE_TICKS later.
        if (!isCollapsing() && this.tickCount >= this.getMaxLifetime() - COLLAPSE_TICKS) {
            beginCollapse();
        }
        if (isCollapsing() && this.tickCount - collapseStartServer >= COLLAPSE_TICKS) {
            this.discard();
        }
    }

    /**
     * True only on a client, for a normal sphere that clientControl claims.
     */
    protected boolean isLocalClientAuthoritative() {
        return !isAmplified() && level().isClientSide() && clientControl != null && clientControl.controls(this);
    }

    /** Follows the owner's live aim on the client when locally controlled; otherwise interpolates. */
    protected void clientMove() {
        if (!isAmplified() && isLocalClientAuthoritative()) {
            // Local steering overrides any queued server interpolation.
            interpolation.cancel();
            // Smooth toward the aim target; the aim point is the sphere center,
            // while the position is the bounding box bottom.
            Vec3 next = getCenter().lerp(clientControl.aimPoint(this), FOLLOW_LERP);
            // Converts the chosen center back to a box-bottom position.
            this.setPos(next.x, next.y - this.getBbHeight() * 0.5, next.z);
        } else if (interpolation.hasActiveInterpolation()) {
            interpolation.interpolate();
        }
    }

    /** Grows over the cast time, or over GROW_TICKS when there is no cast time. */
    public float getFormProgress(float partialTick) {
        // Example: with no cast time the divisor is GROW_TICKS, so tick 5 gives 0.5 and tick 10
        // onward gives 1.
        int cast = getCastTicks() > 0 ? getCastTicks() : GROW_TICKS;
        return Math.min(1.0F, Math.max(0.0F, (this.tickCount + partialTick) / (float)cast));
    }

    protected void spawnClientParticles() {
        Level level = this.level();
        boolean amplified = this.isAmplified();
        float collapse = this.getCollapseProgress(0.0F);
        float grow = getFormProgress(0.0F);
        // Fades in with form progress and out with collapse; below 0.05 nothing is spawned.
        float intensity = grow * (1.0F - collapse);
        if (intensity <= 0.05F) return;
        Vec3 c = this.getCenter();
        // Particle shell radius scales with the sphere size.
        double scale = amplified ? 1.0 : 0.6;
        // The random fraction makes the count average base × intensity. For example, a normal
        // sphere at intensity 0.5 gives 1.5 + r, which truncates to 1 or 2.
        int motes = (int)((amplified ? 7 : 3) * intensity + this.random.nextFloat());
        int sparks = (int)((amplified ? 3 : 1) * intensity + this.random.nextFloat());

        for (int i = 0; i < motes; i++) {
            Vec3 dir = randomUnit();
            // For a normal sphere the rim radius is (1.1..2.7) × 0.6, that is 0.66..1.62 blocks.
            double r = (1.1 + this.random.nextDouble() * 1.6) * scale;
            // Sucked inward: originate on the rim, heading toward the core.
            level.addParticle(ModParticles.BLUE_MOTE.get(),
                    c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                    c.x, c.y, c.z);
        }
        for (int i = 0; i < sparks; i++) {
            Vec3 dir = randomUnit();
            double r = (0.55 + this.random.nextDouble() * 0.9) * scale;
            level.addParticle(ModParticles.WHITE_SPARK.get(),
                    c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                    c.x, c.y, c.z);
        }

        double moveX = this.getX() - this.xo;
        double moveY = this.getY() - this.yo;
        double moveZ = this.getZ() - this.zo;
        // The wake is spawned only when the sphere moved more than 0.05 blocks since last tick
        // (0.05² = 0.0025).
        if (moveX * moveX + moveY * moveY + moveZ * moveZ > 0.0025) {
            double h = this.getBbHeight() * 0.5;
            int wake = amplified ? 4 : 2;
            for (int i = 0; i < wake; i++) {
                double t = this.random.nextDouble();
                Vec3 jitter = randomUnit().scale(0.35 * scale);
                // Points are spread along the segment from the last to the current position, at
                // center height, with jitter.
                double px = this.xo + moveX * t + jitter.x;
                double py = this.yo + h + moveY * t + jitter.y;
                double pz = this.zo + moveZ * t + jitter.z;
                level.addParticle(i % 2 == 0 ? ModParticles.BLUE_MOTE.get() : ModParticles.WHITE_SPARK.get(),
                        px, py, pz, px, py, pz);
            }
        }
    }

    /** Uniform-ish random unit vector from the entity's RNG (no spherical trig). */
    protected Vec3 randomUnit() {
        // Rejection sampling inside the unit ball, skipping near-zero lengths so normalizing never
        // divides by almost nothing.
        double x, y, z, lenSq;
        do {
            x = this.random.nextDouble() * 2.0 - 1.0;
            y = this.random.nextDouble() * 2.0 - 1.0;
            z = this.random.nextDouble() * 2.0 - 1.0;
            lenSq = x * x + y * y + z * z;
        } while (lenSq < 0.0001 || lenSq > 1.0);
        double len = Math.sqrt(lenSq);
        return new Vec3(x / len, y / len, z / len);
    }

    protected void serverTick(ServerLevel level) {
        // Control lasts only while not collapsing, with the owner alive, not spectating, having
        // the power and still assigned by AbilityManager. Otherwise it is released, and the center
        // moves halfway to the aim each tick.
        if (isControlled() && !isAmplified()) {
            Player owner = getOwnerPlayer();
            if (!isCollapsing() && owner != null && owner.isAlive() && !owner.isSpectator()
                    && AbilityManager.hasGojoPower(owner)
                    && AbilityManager.controlsNormalBlue(this)) {
                Vec3 next = getCenter().lerp(AbilityManager.normalBlueAim(owner, followDistance()), FOLLOW_LERP);
                this.setPos(next.x, next.y - this.getBbHeight() * 0.5, next.z);
            } else {
                releaseControl();
            }
        }
        if (isCasting()) return;
        // Ramps 0..1 over GROW_TICKS after casting; e.g. no cast at tick 5 gives 0.5. Damage is
        // forced to 0 during collapse.
        double ramp = Math.min(1.0, (this.tickCount - this.getCastTicks()) / (double) GROW_TICKS);
        pullEntities(level, this.getCenter(), this.getPullRadius(),
                isCollapsing() ? 0.0f : getDamagePerSecond(), ramp);
    }

    protected void pullEntities(ServerLevel level, Vec3 center, double radius, float damagePerSecond, double ramp) {
        // Blocks the core moved since the previous pull.
        double coreSpeed = previousPullCenter == null ? 0.0 : center.distanceTo(previousPullCenter);
        previousPullCenter = center;
        Set<UUID> currentPlayers = new HashSet<>();
        Player owner = getOwnerPlayer();
        // A cube query; targets that are not held are later filtered to the sphere by distance.
        AABB area = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        // A LinkedHashSet keeps query order and stops a captured entity that is also in the box
        // from being handled twice.
        Set<Entity> targets = new LinkedHashSet<>(level.getEntities(this, area,
                e -> canPull(e, owner)));
        // Each captured UUID is rechecked. One that fails also loses its core grip.
        for (Iterator<UUID> i = capturedMobs.iterator(); i.hasNext(); ) {
            UUID id = i.next();
            Entity h = level.getEntity(id);
            if (h != null && h.level() == level && canPull(h, owner)) targets.add(h);
            else {
                i.remove();
                coreGripped.remove(id);
            }
        }

        DamageSource damageSource = null;
        // Damage applies once every 20 ticks, using the full per-second amount.
        if (damagePerSecond > 0.0F && this.tickCount % 20 == 0) {
            damageSource = TechniqueDamageSources.technique(this, owner);
        }

        for (Entity e : targets) {
            Vec3 epos = e.getBoundingBox().getCenter();
            Vec3 toCenter = center.subtract(epos);
            double dist = toCenter.length();
            boolean held = capturedMobs.contains(e.getUUID());
            if (!held && dist > radius) continue;

            // A shrine gets 0, a living entity gets MahoragaAdaptation's multiplier, and anything
            // else gets 1. A near-zero value frees the entity and skips all motion, though damage
            // below can still apply.
            float gravity = e instanceof ShrineEntity ? 0.0f
                    : (e instanceof LivingEntity living ? MahoragaAdaptation.bluePullMultiplier(living) : 1.0f);
            if (gravity <= 0.0001f) { capturedMobs.remove(e.getUUID()); coreGripped.remove(e.getUUID()); }
            if (gravity > 0.0001f) {
            if (e instanceof LivingEntity) capturedMobs.add(e.getUUID());
            // Closer to the core => faster; a constant base keeps distant targets converging,
            // and a moving core drags its targets along at least as fast as it travels.
            double pull = 0.45 + 0.6 * Math.max(0.0, 1.0 - dist / radius)
                    + (this.isAmplified() ? 0.25 : 0.0);
            // Example: a normal sphere with a target at half radius gives pull 0.45 + 0.3 = 0.75,
            // and with ramp 1 that is 1.2. A still core gives a floor of 0.6, so speed is 1.2 ×
            // gravity, capped at 6 before gravity.
            double speed = Math.min(6.0, Math.max(pull * 1.6 * Math.max(0.35, ramp), coreSpeed * 1.35 + 0.6)) * gravity;
            // Object motion takes precedence, then players, then core grip, then plain velocity.
            if (BlueObjectMotion.supported(e)) BlueObjectMotion.pull(this, e, center, speed);
            else if (e instanceof ServerPlayer player) {
                BluePlayerSuspension.refresh(player, this);
                player.setDeltaMovement(BluePullMotion.velocity(toCenter, speed));
                PacketDistributor.sendToPlayer(player,
                        new BluePullPayload(player.getUUID(), this.getId(), center, (float)speed));
                currentPlayers.add(player.getUUID());
            } else if (coreGripped.contains(e.getUUID()) || dist < 0.8) {
                if (e instanceof LivingEntity) coreGripped.add(e.getUUID());
                // At the core: hold the target at the center instead of pulling it.
                var heldPoint = e.position().lerp(new Vec3(center.x, center.y - e.getBbHeight() * 0.5, center.z), gravity);
                e.setPos(heldPoint.x, heldPoint.y, heldPoint.z);
                e.setDeltaMovement(Vec3.ZERO);
            } else {
                Vec3 velocity = BluePullMotion.velocity(toCenter, speed);
                // Mobs with AI off are moved at once and left without velocity; everything else
                // gets the velocity.
                if (e instanceof Mob mob && mob.isNoAi()) { e.move(MoverType.SELF, velocity); e.setDeltaMovement(Vec3.ZERO); }
                else e.setDeltaMovement(velocity);
            }
            // Players are excluded because their motion goes through BluePullPayload; others are
            // marked so the velocity change is synced.
            if (!(e instanceof ServerPlayer)) e.hurtMarked = true;
            e.resetFallDistance();
            if (this.isAmplified() && e instanceof LivingEntity living && this.tickCount % 4 == 0) {
                // Scale is 1 when held or at the core, otherwise 0.14 at the rim rising to 1 at
                // the center; half radius gives 0.57. It is sent every 4 ticks.
                float scale = !held && !(dist < 0.8)
                        ? (float)(0.14 + 0.86 * Math.max(0.0, 1.0 - dist / radius)) : 1.0f;
                // Pulled living entities are compressed more the closer they are to the core.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, new BlueCompressionPayload(
                        living.getUUID(), living.getId(), this.getId(), scale * gravity));
            }
            // Stops navigation and jumping so the mob's own movement does not counter the pull.
            if (e instanceof Mob mob) { mob.getNavigation().stop(); mob.setJumping(false); }
            }

            if (damageSource != null && e instanceof LivingEntity living) {
                // Damage scaled by progression and Black Flash.
                living.hurtServer(level, damageSource,
                        Progression.damage(owner,
                                this.isAmplified() ? Technique.AMPLIFIED_BLUE : Technique.BLUE,
                                damagePerSecond)
                        * BlackFlash.multiplier(owner));
            }
        }

        // Players pulled last time but not this time get a zero-speed payload, then the set is
        // replaced.
        for (UUID id : pulledPlayers) {
            if (!currentPlayers.contains(id)) releasePlayer(level, id);
        }
        pulledPlayers.clear();
        pulledPlayers.addAll(currentPlayers);
    }

    private void releasePlayer(ServerLevel level, UUID id) {
        // Looked up across the server, so a player in another level still gets the release;
        // offline players are skipped.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        if (player != null) {
            PacketDistributor.sendToPlayer(player,
                    new BluePullPayload(id, this.getId(), this.getCenter(), 0.0f));
        }
    }

    /** Whether this sphere is still live and {@code player} was among those its last pull moved. */
    public boolean pullsPlayer(Player player) {
        return !isRemoved() && !isCollapsing() && player.level() == level() && pulledPlayers.contains(player.getUUID());
    }

    /**
     * Excluded are dead, spectating, passenger or static entities and other spheres. Also excluded
     * are the owner, the owner's vehicle, the owner's tamed animals and MahoragaEntity instances
     * with the owner's UUID.
     */
    protected boolean canPull(Entity entity, @Nullable Player owner) {
        if (!entity.isAlive() || entity instanceof BlueEntity || entity.isSpectator()) return false;
        if (entity.isPassenger() || isStatic(entity)) return false;
        if (owner != null) {
            if (entity instanceof MahoragaEntity mahoraga && owner.getUUID().equals(mahoraga.ownerUuid())) return false;
            if (entity == owner || entity == owner.getVehicle()) return false;
            if (entity instanceof TamableAnimal tamable && tamable.isOwnedBy(owner)) return false;
        }
        // Creative and spectator players are never pulled.
        return !(entity instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    // Entities that are never pulled: displays, markers, interactions, block-attached decor,
    // short-lived effect entities and other technique entities.
    public static boolean isStatic(Entity entity) {
        return entity instanceof Display
                || entity instanceof Marker
                || entity instanceof Interaction
                // Paintings, item frames and similar block-attached entities.
                || entity instanceof BlockAttachedEntity
                // Effect entities: area effect clouds, lightning bolts, ominous item spawners.
                || entity instanceof AreaEffectCloud
                || entity instanceof LightningBolt
                || entity instanceof OminousItemSpawner
                || entity instanceof InfinityRippleEntity
                || entity instanceof RedEntity
                || entity instanceof RedBurstEntity
                || entity instanceof PurpleEntity
                || entity instanceof UnlimitedVoidEntity
                || entity instanceof NuclearPurpleEntity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: not collapsing, no owner, tier 0, not controlled, follow distance 6.4.
        builder.define(DATA_COLLAPSING, false);
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_TECHNIQUE_LEVEL, 0);
        builder.define(DATA_CONTROLLED, false);
        builder.define(DATA_FOLLOW_DISTANCE, 6.4f);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // An absent level reads as 0; a malformed owner string leaves the owner null.
        this.entityData.set(DATA_TECHNIQUE_LEVEL, Math.clamp(input.getIntOr("TechniqueLevel", 0), 0, 3));
        input.getString("Owner").ifPresent(value -> {
            try { this.ownerId = UUID.fromString(value); } catch (IllegalArgumentException ignored) { this.ownerId = null; }
        });
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("TechniqueLevel", this.entityData.get(DATA_TECHNIQUE_LEVEL));
        if (ownerId != null) output.putString("Owner", ownerId.toString());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Squared distance under 25,600, that is within 160 blocks.
        return distance < 256.0 * 100.0;
    }

    /**
     * Client hook deciding whether the local player steers a sphere and where its center should
     * go.
     */
    public interface ClientControl {
        boolean controls(BlueEntity blue);
        Vec3 aimPoint(BlueEntity blue);
    }
}
