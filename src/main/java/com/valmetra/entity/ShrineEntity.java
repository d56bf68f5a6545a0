/*
 * A stationary mob standing for a temple that a player casts as a domain, either the open or the
 * closed type. setup places it so the domain center lands on the owner. All timing lives in synced
 * entity data, and only the server's tick advances it. close stores the current age, and tick
 * discards the entity 40 ticks later; any server-side removal closes first and then reports to
 * ShrineManager. The type picks the radius, offset and containment test, and open shrines scale by
 * the owner's true-form range. Clients list the entity in CLIENT_BY_OWNER while it ticks, and an
 * attached barrier follows its broken and closing state.
 */
package com.valmetra.entity;

import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.domain.DomainRules;
import com.valmetra.domain.ShrineCollision;
import com.valmetra.domain.ShrineManager;
import com.valmetra.domain.ShrineRules;
import com.valmetra.domain.ShrineTerrain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A temple entity bound to one Sukuna cast.
 *
 * <p>Timing and cut geometry are delegated to {@link ShrineRules}.
 */
public final class ShrineEntity extends Mob implements ClashingDomain {

    /**
     * Used both as the attribute value and as the health that setup restores.
     */
    public static final double MAX_HEALTH = 300.0;

    /**
     * Zero movement speed and full knockback resistance back up travel and isPushable in keeping
     * the temple fixed in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }
    /**
     * Owner's entity id, -1 until setup; clients resolve the owner through this id because the
     * UUID field is server-only.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.INT);
    /**
     * Age at which closing began, or -1 while open; closing() treats any value of 0 or more as
     * closing.
     */
    private static final EntityDataAccessor<Integer> CLOSING = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Clash roster, clock and partner are stored as given for ClashingDomain and are not read
     * anywhere in this class.
     */
    private static final EntityDataAccessor<String> CLASH_ROSTER = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> CLASH_CLOCK = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CLASH = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BROKEN = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.BOOLEAN);

    /** Whether this is the closed shrine type; synced to clients. */
    private static final EntityDataAccessor<Boolean> CLOSED_TYPE = SynchedEntityData.defineId(
            ShrineEntity.class, EntityDataSerializers.BOOLEAN);

    /** Client-side lookup by the owner's entity id. */
    public static final Map<Integer, ShrineEntity> CLIENT_BY_OWNER = new HashMap<>();

    /**
     * Used to exempt the owner's own shrine damage; if it is null, equals returns false and all
     * damage applies.
     */
    private UUID ownerUuid;
    private ServerPlayer originalOwner;
    /**
     * Ticked once per server tick with this entity as its argument.
     */
    private final ShrineTerrain terrain = new ShrineTerrain();
    /**
     * May stay null, so setBroken and close check it before use.
     */
    private UnlimitedVoidEntity barrier;

    public ShrineEntity(EntityType<? extends ShrineEntity> type, Level level) {
        super(type, level);
        // No physics, gravity or AI, so only setPos in setup positions the temple.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setNoAi(true);
    }

    public void setup(ServerPlayer owner) {
        // Defaults to the open type.
        setup(owner, false);
    }

    /** Setup with the open/closed shrine type. */
    public void setup(ServerPlayer owner, boolean closed) {
        this.originalOwner = owner;
        this.ownerUuid = owner.getUUID();
        entityData.set(OWNER, owner.getId());
        entityData.set(YAW, owner.getYRot());
        // YAW and CLOSED_TYPE must be set before the placement below, because facing reads the yaw
        // and templeOffset reads the type.
        entityData.set(CLOSED_TYPE, closed);

        // Place the temple so the domain center lands on the player.
        Vec3 front = owner.position();
        // Example: yaw 0 gives facing (0,0,1), and a closed offset of 9 puts the base 9 blocks
        // toward negative Z from the owner.
        setPos(front.subtract(facing().scale(templeOffset())));
        setHealth(getMaxHealth());
        // The hitbox comes from the new position, so it is rebuilt here rather than waiting for
        // the first tick.
        updateTempleHitbox();
    }

    /** Barrier that is closed and broken together with this shrine. */
    public void attachBarrier(UnlimitedVoidEntity barrier) {
        this.barrier = barrier;
    }

    @Override public UUID ownerUuid() { return ownerUuid; }

    public ServerPlayer originalOwner() { return originalOwner; }
    public int ownerId() { return entityData.get(OWNER); }

    public float yaw() { return entityData.get(YAW); }
    @Override public int age() { return entityData.get(AGE); }
    /**
     * Adds the render partial tick so animations interpolate between server ticks.
     */
    public float age(float partialTick) { return age() + partialTick; }

    public int closingAt() { return entityData.get(CLOSING); }
    @Override public boolean closing() { return closingAt() >= 0; }

    /** True during the first 40 ticks unless already closing. */
    @Override
    public boolean casting() { return !closing() && age() < 40; }

    public boolean fullyOpen() { return ShrineRules.fullyOpen(age(), closingAt()); }

    public ShrineTerrain terrain() { return terrain; }

    /** Owner yaw rounded to the nearest quarter turn. */
    public float templeYaw() {
        // Example: yaw 130 gives 1.44, which rounds to 1, so 90; yaw 45 gives 0.5, which
        // Math.round takes up to 1, so also 90.
        return Math.round(yaw() / 90.0f) * 90.0f;
    }

    /** Horizontal direction from the temple base toward the domain center. */
    public Vec3 facing() {
        double radians = Math.toRadians(templeYaw());
        // rint snaps each component to -1, 0 or 1, so facing is an exact axis vector; yaw 90 gives
        // sin 1 and cos near 0, so (-1,0,0).
        return new Vec3(-Math.rint(Math.sin(radians)), 0.0, Math.rint(Math.cos(radians)));
    }

    /** Opening progress multiplied by closing visibility. */
    public float templeShown(float partialTick) {
        float age = age(partialTick);
        return ShrineRules.open(age) * ShrineRules.visibility(age, closingAt());
    }

    /** First erased Y level at the temple base. */
    public int floorY() {
        return ShrineRules.firstErasedY(getY());
    }

    /** Scale taken from the owner's true-form range. */
    public double damageScale() {
        // Looks the owner up by the synced id so clients get the same scale; if it is not a
        // Player, null is passed to SukunaTrueForm.range.
        Entity owner = level().getEntity(ownerId());
        return SukunaTrueForm.range(owner instanceof Player player ? player : null);
    }

    @Override
    public double domainRadius() {
        // Closed shrines use a fixed radius, while open ones scale with the owner's range.
        return closedShrine() ? 22.8
                : 148.90562959999997 * damageScale();
    }

    @Override
    public boolean openType() {
        return !closedShrine();
    }

    @Override
    public boolean closedShrine() {
        return entityData.get(CLOSED_TYPE);
    }

    /** Radius of the terrain affected by the shrine. */
    public double terrainRadius() {
        // The open terrain radius stays fixed whatever the damage scale.
        return closedShrine() ? domainRadius() : 81.81627999999999;
    }

    // ===== ClashingDomain — shared clash state for both shrine types =====
    @Override public String clashRoster() { return entityData.get(CLASH_ROSTER); }
    @Override public void setClashRoster(String roster) { entityData.set(CLASH_ROSTER, roster); }
    @Override public int clashClock() { return entityData.get(CLASH_CLOCK); }
    @Override public void setClashClock(int ticks) { entityData.set(CLASH_CLOCK, ticks); }
    @Override public int clashPartner() { return entityData.get(CLASH); }
    @Override public void setClashPartner(int id) { entityData.set(CLASH, id); }
    @Override public boolean broken() { return entityData.get(BROKEN); }

    @Override
    public void setBroken(boolean broken) {
        entityData.set(BROKEN, broken);
        // Keep the barrier's broken state in step with the shrine.
        if (barrier != null) barrier.setBroken(broken);
    }

    /** Base position of the temple. */
    public Vec3 templeBase() {
        return position();
    }

    /** Distance from the temple base to the domain center. */
    private double templeOffset() {
        // Also used by setup, so changing it moves where the temple spawns relative to the owner.
        return closedShrine() ? 9.0
                : 11.699999570846558;
    }

    public Vec3 domainCenter() {
        return position().add(facing().scale(templeOffset()));
    }

    @Override public Vec3 domainPosition() { return domainCenter(); }

    /** Bounding box of the domain's damage area. */
    public AABB domainBounds() {
        Vec3 c = domainCenter();
        double ceiling = damageScale();
        double r = domainRadius();
        // Closed type: a cube of half-side r around the center. The open type is taller above than
        // below, with a floor of 32 on the top; a scale of 0.2 gives 21.4, which is raised to 32.
        if (closedShrine()) return new AABB(c, c).inflate(r);
        return new AABB(c.x - r, c.y - 38.22 * ceiling,
                c.z - r, c.x + r,
                c.y + Math.max(107.01599999999999 * ceiling, 32.0), c.z + r);
    }

    /** Whether a point lies inside the domain; open shrines use the scaled footprint. */
    public boolean contains(Vec3 point) {
        Vec3 offset = point.subtract(domainCenter());
        // The closed test uses offsets from the domain center. The open test measures Y from the
        // temple base instead, and divides every axis by the scale so one unscaled shape serves
        // all ranges.
        if (closedShrine()) return DomainRules.contains(offset.x, offset.y, offset.z);
        double ceiling = damageScale();
        return ShrineRules.containsDamage(offset.x / ceiling,
                (point.y - getY()) / ceiling, offset.z / ceiling);
    }

    /** Starts closing once, closing the attached barrier as well. */
    @Override
    public void close() {
        // Makes repeated calls harmless, so ShrineManager.onClosed runs once per shrine.
        if (closing()) return;
        // Example: closing at age 100 stores 100, and tick discards the entity at age 140.
        entityData.set(CLOSING, age());
        if (barrier != null && !barrier.isRemoved()) barrier.close();
        ShrineManager.onClosed(this);
    }

    @Override
    public void tick() {
        super.tick();
        // Keep the temple still and its hitbox current.
        setDeltaMovement(Vec3.ZERO);
        updateTempleHitbox();
        // Clients register on every tick; the map is keyed by owner id, so a later shrine of the
        // same owner replaces this entry.
        if (level().isClientSide()) {
            CLIENT_BY_OWNER.put(ownerId(), this);
            return;
        }

        // Only the server advances AGE, and clients see it through sync.
        entityData.set(AGE, age() + 1);
        terrain.tick(this);

        // The 40-tick delay leaves time for the closing animation before removal.
        if (closing() && age() - closingAt() >= 40) discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level().isClientSide()) {
            // The two-argument remove deletes the entry only if it still maps to this instance, so
            // a newer shrine of the same owner stays listed.
            CLIENT_BY_OWNER.remove(ownerId(), this);
        } else {
            // Any removal closes the shrine and its barrier.
            if (!closing()) close();
            ShrineManager.onRemoved(this);
        }
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    // ===== Temple data sync =====
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        // The -1 values mark no owner, not closing, no clash clock and no clash partner.
        builder.define(OWNER, -1);
        builder.define(AGE, 0);
        builder.define(CLOSING, -1);
        builder.define(YAW, 0.0f);
        builder.define(CLASH_ROSTER, "");
        builder.define(CLASH_CLOCK, -1);
        builder.define(CLASH, -1);
        builder.define(BROKEN, false);
        builder.define(CLOSED_TYPE, false);
    }

    /** Nothing is saved. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    /**
     * Owner fields, barrier and terrain are not written, so none of them survive a reload from
     * this entity's data.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Sets the bounding box to the union of the collision boxes; if there are none, a 0.1-wide box
     * at the position keeps it valid.
     */
    private void updateTempleHitbox() {
        List<AABB> boxes = ShrineCollision.boxes(this);
        if (boxes.isEmpty()) {
            setBoundingBox(new AABB(position(), position()).inflate(0.05));
            return;
        }
        AABB bounds = boxes.getFirst();
        for (int i = 1; i < boxes.size(); i++) bounds = bounds.minmax(boxes.get(i));
        setBoundingBox(bounds);
    }

    // ===== Damage and physics =====

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rejects damage while closing, dead, or not yet at least 98 percent shown.
        if (!isAttackable()) return false;
        // The owner's own shrine damage does not hurt the temple.
        boolean ownShrineHit = source.getEntity() != null
                && source.getEntity().getUUID().equals(ownerUuid)
                && source.is(TechniqueDamageSources.SHRINE);
        if (ownShrineHit) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Replaces the normal death: health is set to zero, broken is set on both the shrine and
        // the barrier, and close starts the 40-tick timer that discards the entity.
        setHealth(0.0f);
        setBroken(true);
        close();
    }

    /**
     * Left empty so the standard death timer never removes the entity ahead of the closing timer.
     */
    @Override
    protected void tickDeath() {
        // Keep the temple rigid while the close animation dissolves it.
    }

    @Override
    public void travel(Vec3 movement) {
        // The temple never moves.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        // The 0.98 threshold leaves the temple untargetable until it has almost fully opened.
        return !closing() && isAlive() && templeShown(0.0f) >= 0.98f;
    }

    @Override
    public boolean isAttackable() {
        return isPickable();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        // Explosions are ignored in every state where direct attacks are refused.
        return !isAttackable();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.STONE_BREAK;
    }

    /** The large temple renders out to 160 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the limit is compared as 160 squared, which is
        // 25600.
        return distance < 160.0 * 160.0;
    }
}
