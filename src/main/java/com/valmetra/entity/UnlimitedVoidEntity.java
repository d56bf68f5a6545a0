/*
 * A stationary, non-physical domain entity placed at its owner's position. Its state lives in
 * synched entity data so clients can read and render it. Each server tick advances the age, drops
 * stale per-sender siege streaks, runs terrain effects and lifts nearby entities onto the floor
 * between ages 40 and 80. It is discarded 40 ticks after close(). breakBy counts a sender's hits
 * on consecutive ticks and breaks and closes the domain once the streak reaches
 * MahoragaRules.VOID_BREAK_TICKS. Until setup runs, OWNER is -1 and ownerUuid is null.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.ability.MahoragaRules;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.DomainRules;
import com.valmetra.domain.DomainTerrain;
import com.valmetra.domain.HometownTerrain;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class UnlimitedVoidEntity extends Entity implements ClashingDomain {

    /**
     * defineSynchedData gives OWNER, CLOSING, CLASH_CLOCK and CLASH a default of -1, which the
     * getters treat as "unset".
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CLOSING = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> CLASH_ROSTER = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> CLASH_CLOCK = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CLASH = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BROKEN = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SIEGE = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> IRON_MOUNTAIN = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SELF_EMBODIMENT =
            SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MUTUAL_LOVE = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHADOW_GARDEN =
            SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HOMETOWN =
            SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> OVERTAKEN = SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHRINE_BARRIER =
            SynchedEntityData.defineId(UnlimitedVoidEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * ticks is the length of one sender's run of hits on consecutive ticks; at is the game time of
     * that sender's latest hit.
     */
    private record Siege(int ticks, long at) {
    }

    /**
     * Server-side only and never synched, keyed by sender UUID; tick prunes entries whose last hit
     * is more than 2 ticks old.
     */
    private final Map<UUID, Siege> siegeHits = new HashMap<>();

    /**
     * A static client-side lookup from owner entity id to domain, refilled every client tick.
     * Removal uses remove(key, value), so a newer domain for the same owner keeps its entry.
     */
    public static final Map<Integer, UnlimitedVoidEntity> CLIENT_BY_OWNER = new HashMap<>();

    private UUID ownerUuid;
    private ServerPlayer originalOwner;
    private final DomainTerrain terrain = new DomainTerrain();
    private final HometownTerrain hometownTerrain = new HometownTerrain();

    /**
     * No physics or gravity, and tick zeroes motion each tick, so the entity stays where setup put
     * it.
     */
    public UnlimitedVoidEntity(EntityType<? extends UnlimitedVoidEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    /**
     * The ability flags are copied once, from the owner's state at this moment; later ability
     * changes don't update them.
     */
    public void setup(ServerPlayer owner) {
        this.originalOwner = owner;
        this.ownerUuid = owner.getUUID();
        this.entityData.set(OWNER, owner.getId());
        this.entityData.set(IRON_MOUNTAIN, AbilityManager.isJogo(owner));
        this.entityData.set(SELF_EMBODIMENT, AbilityManager.isMahito(owner));
        this.entityData.set(MUTUAL_LOVE, AbilityManager.isYuta(owner));
        this.entityData.set(HOMETOWN, AbilityManager.isYuji(owner));
        this.entityData.set(SHADOW_GARDEN, AbilityManager.isMegumi(owner));
        this.setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    /**
     * Behaves like setup but also sets the flag that turns off voidType, terrain ticking and the
     * close sound.
     */
    public void setupShrineBarrier(ServerPlayer lanternKeeper) {
        setup(lanternKeeper);
        this.entityData.set(SHRINE_BARRIER, true);
    }

    public boolean shrineBarrier() {
        return this.entityData.get(SHRINE_BARRIER);
    }

    @Override
    public boolean voidType() {
        // A shrine barrier is never void-type, whatever the interface default returns, so breakBy
        // ignores it.
        return !shrineBarrier() && ClashingDomain.super.voidType();
    }

    @Override
    public UUID ownerUuid() {
        return ownerUuid;
    }

    public ServerPlayer originalOwner() {
        return originalOwner;
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    @Override
    public boolean ironMountain() {
        return entityData.get(IRON_MOUNTAIN);
    }

    @Override
    public boolean selfEmbodiment() {
        return entityData.get(SELF_EMBODIMENT);
    }

    @Override
    public boolean mutualLove() {
        return entityData.get(MUTUAL_LOVE);
    }

    @Override
    public boolean hometown() {
        return entityData.get(HOMETOWN);
    }

    @Override
    public boolean shadowGarden() {
        return entityData.get(SHADOW_GARDEN);
    }

    public boolean overtaken() {
        return entityData.get(OVERTAKEN);
    }

    public void setOvertaken() {
        entityData.set(OVERTAKEN, true);
    }

    @Override
    public int age() {
        return entityData.get(AGE);
    }

    /**
     * Used for smooth rendering between ticks; for example, age 10 with partial 0.5 gives 10.5.
     */
    public float age(float partial) {
        return age() + partial;
    }

    public int closingAt() {
        return entityData.get(CLOSING);
    }

    @Override
    public boolean closing() {
        // CLOSING stores the age at which close() ran and stays -1 while open. A domain closed at
        // age 0 still counts as closing.
        return closingAt() >= 0;
    }

    public boolean fullyOpen() {
        return DomainRules.fullyOpen(age(), closingAt());
    }

    @Override
    public boolean casting() {
        // True for ages 0 to 39 while open.
        return !closing() && age() < 40;
    }

    @Override
    public double domainRadius() {
        return 22.8;
    }

    @Override
    public boolean openType() {
        return false;
    }

    @Override
    public String clashRoster() {
        return entityData.get(CLASH_ROSTER);
    }

    @Override
    public void setClashRoster(String encoded) {
        entityData.set(CLASH_ROSTER, encoded);
    }

    @Override
    public int clashClock() {
        return entityData.get(CLASH_CLOCK);
    }

    @Override
    public void setClashClock(int ticks) {
        entityData.set(CLASH_CLOCK, ticks);
    }

    @Override
    public int clashPartner() {
        return entityData.get(CLASH);
    }

    @Override
    public void setClashPartner(int partnerDomainId) {
        entityData.set(CLASH, partnerDomainId);
    }

    @Override
    public boolean broken() {
        return entityData.get(BROKEN);
    }

    @Override
    public void setBroken(boolean isBroken) {
        entityData.set(BROKEN, isBroken);
    }

    /**
     * A 0-to-1 fraction of the longest current streak against the break threshold; a streak of
     * half of VOID_BREAK_TICKS reads 0.5. Once the streak reaches the threshold the domain closes,
     * and later calls to breakBy return early.
     */
    public float siegeProgress() {
        return (float) entityData.get(SIEGE) / MahoragaRules.VOID_BREAK_TICKS;
    }

    public void breakBy(MahoragaEntity sender) {
        // Only a living, settled MahoragaEntity counts, and only when it is in this level, belongs
        // to a different owner, stands inside the domain, has full void adaptation and the domain
        // is fully open.
        if (!voidType() || !fullyOpen() || closing() || !sender.isAlive() || sender.emerging() || sender.vanishing()
                || sender.level() != level() || Objects.equals(ownerUuid, sender.ownerUuid())
                || !contains(sender.getBoundingBox().getCenter())
                || !MahoragaAdaptation.fullVoid(sender)) {
            return;
        }
        long now = level().getGameTime();
        Siege last = siegeHits.get(sender.getUUID());
        // Several calls in the same game tick count as one hit.
        if (last != null && last.at() == now) {
            return;
        }
        // Consecutive-tick hits extend the streak; a gap restarts it.
        int ticks = last != null && last.at() == now - 1 ? last.ticks() + 1 : 1;
        // For example, hits at game times 100, 101 and 102 give streaks 1, 2 and 3; the next hit
        // at 104 resets the streak to 1.
        siegeHits.put(sender.getUUID(), new Siege(ticks, now));
        // Keeps the highest streak seen during this tick; tick later recomputes SIEGE from the
        // streaks that remain.
        entityData.set(SIEGE, Math.max(entityData.get(SIEGE), ticks));
        // close() is guarded against repeats, so reaching the threshold marks the domain broken
        // and closes it exactly once.
        if (ticks >= MahoragaRules.VOID_BREAK_TICKS) {
            setBroken(true);
            close();
        }
    }

    public boolean contains(Vec3 point) {
        // DomainRules.contains takes coordinates relative to the domain's centre, so the point is
        // first shifted by this position.
        Vec3 local = point.subtract(position());
        return DomainRules.contains(local.x, local.y, local.z);
    }

    @Override
    public void close() {
        // Runs once: it records the closing age, notifies DomainManager and, unless this is a
        // shrine barrier, plays the shatter sound.
        if (!closing()) {
            entityData.set(CLOSING, age());
            DomainManager.onClosed(this);
            if (!shrineBarrier()) {
                level().playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide()) {
            // On the client, the entity only registers itself and returns; age and other state
            // arrive through synched data.
            CLIENT_BY_OWNER.put(ownerId(), this);
            return;
        }
        entityData.set(AGE, age() + 1);
        // A hit at time 100 survives until time 102 and is dropped at 103. By then the streak
        // could no longer continue anyway.
        siegeHits.values().removeIf(s -> level().getGameTime() - s.at() > 2);
        if (!closing()) {
            // While open, SIEGE falls back to 0 once all senders stop hitting. After closing, the
            // value is frozen.
            entityData.set(SIEGE, siegeHits.values().stream().mapToInt(Siege::ticks).max().orElse(0));
        }
        if (!shrineBarrier()) {
            terrain.tick(this);
            hometownTerrain.tick(this);
        }

        // The floor lift runs only for ages 41 to 79, while the domain is open and not doomed by a
        // clash.
        if (!closing() && !DomainClash.doomed(this) && age() > 40
                && age() < 80) {
            double radius = DomainBarriers.floorRadius(this);
            // This picks entities whose feet lie in a thin band from 0.15 below to 0.012 above the
            // domain's Y and that are horizontally inside the floor radius. The box is inflated
            // 0.2 vertically so the band fits inside it.
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(radius, 0.2, radius),
                    entity -> entity.getY() < getY() + 0.012
                            && entity.getY() >= getY() - 0.15
                            && entity.position().subtract(position()).horizontalDistanceSqr() < radius * radius)) {
                DomainBarriers.liftToFloor(this, entity);
            }
        }

        // A domain closed at age 100 is discarded on the tick its age reaches 140.
        if (closing() && age() - closingAt() >= 40) {
            discard();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // On the server, close() runs before DomainManager.onRemoved, so onClosed is always sent
        // before removal.
        if (level().isClientSide()) {
            CLIENT_BY_OWNER.remove(ownerId(), this);
        } else {
            if (!closing()) {
                close();
            }
            DomainManager.onRemoved(this);
        }
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        // Clears the lookup entry here as well as in remove.
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: -1 means no owner, not closing, no clash clock and no clash partner.
        builder.define(OWNER, -1);
        builder.define(AGE, 0);
        builder.define(CLOSING, -1);
        builder.define(CLASH_ROSTER, "");
        builder.define(CLASH_CLOCK, -1);
        builder.define(CLASH, -1);
        builder.define(BROKEN, false);
        builder.define(SIEGE, 0);
        builder.define(IRON_MOUNTAIN, false);
        builder.define(SELF_EMBODIMENT, false);
        builder.define(MUTUAL_LOVE, false);
        builder.define(HOMETOWN, false);
        builder.define(OVERTAKEN, false);
        builder.define(SHADOW_GARDEN, false);
        builder.define(SHRINE_BARRIER, false);
    }

    /**
     * Nothing is read or written here, so ownerUuid, originalOwner and siege streaks are not
     * restored from saved data.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders only within 128 blocks, compared against the squared distance.
        return distance < 128 * 128;
    }

}
