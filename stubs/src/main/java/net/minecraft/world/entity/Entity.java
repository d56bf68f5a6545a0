// Stand-in for Minecraft's Entity: plain, not the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Integer> DATA_POSE = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    protected static final int FLAG_ONFIRE = 0, FLAG_SHIFT_KEY_DOWN = 1, FLAG_SPRINTING = 3, FLAG_SWIMMING = 4, FLAG_INVISIBLE = 5, FLAG_GLOWING = 6, FLAG_FALL_FLYING = 7;

    public enum RemovalReason {
        /**
         * The destroy and save flags are stored but read nowhere, where the game exposes them
         * through shouldDestroy and shouldSave.
         */
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy;
        private final boolean save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    public final RandomSource random = RandomSource.create();

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.containing(0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public int tickCount;
    public double fallDistance;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public int invulnerableTime;
    public boolean needsSync;
    private boolean onGround;
    private RemovalReason removalReason;
    private boolean invulnerable;
    private int remainingFireTicks;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new java.util.HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_POSE, Pose.STANDING.ordinal());
        builder.define(DATA_SILENT, false);
        builder.define(DATA_NO_GRAVITY, false);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Any entity that doesn't override this ignores damage and returns false. The game's Entity
     * leaves the method abstract for each subclass.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { if (DATA_POSE.equals(key)) refreshDimensions(); }

    protected boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- ticking and movement
    public void tick() { baseTick(); }

    /**
     * Only the tick count, invulnerability and fire timers run, plus the synced fire flag. The
     * game's baseTick also handles water, lava, portals and fire damage.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level != null && !level.isClientSide()) setSharedFlag(FLAG_ONFIRE, remainingFireTicks > 0);
    }

    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) { setPos(position.x + movement.x, position.y + movement.y, position.z + movement.z); return; }
        Vec3 moved = collide(movement);
        setPos(position.x + moved.x, position.y + moved.y, position.z + moved.z);
        boolean xHit = Math.abs(movement.x - moved.x) > 1.0E-5, zHit = Math.abs(movement.z - moved.z) > 1.0E-5;
        horizontalCollision = xHit || zHit;
        verticalCollision = Math.abs(movement.y - moved.y) > 1.0E-5;
        boolean landed = verticalCollision && movement.y < 0;
        setOnGround(landed || (onGround && movement.y == 0));
        BlockPos below = getOnPos();
        checkFallDamage(moved.y, landed, level == null ? null : level.getBlockState(below), below);
        if (horizontalCollision) deltaMovement = new Vec3(xHit ? 0.0 : deltaMovement.x, deltaMovement.y, zHit ? 0.0 : deltaMovement.z);
        if (verticalCollision) deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
    }

    /** The movement cut short by the level's block shapes around the box (y first, then the larger horizontal axis); steps up low edges. */
    private Vec3 collide(Vec3 movement) {
        // Only block shapes are counted here. The game's collision also takes in nearby entity
        // boxes and the world border.
        AABB box = getBoundingBox();
        if (level == null || movement.lengthSqr() == 0.0) return movement;
        List<AABB> solid = new ArrayList<>();
        double step = maxUpStep();
        for (VoxelShape s : level.getBlockCollisions(this, box.expandTowards(movement).expandTowards(0, step, 0))) solid.addAll(s.toAabbs());
        Vec3 moved = collideBoxes(movement, box, solid);
        boolean blocked = moved.x != movement.x || moved.z != movement.z;
        boolean grounded = onGround || movement.y != moved.y && movement.y < 0;
        if (step > 0 && blocked && grounded) {
            Vec3 up = collideBoxes(new Vec3(0, step, 0), box, solid);
            Vec3 across = collideBoxes(new Vec3(movement.x, 0, movement.z), box.move(up), solid);
            Vec3 down = collideBoxes(new Vec3(0, -up.y + Math.min(0, movement.y), 0), box.move(up).move(across), solid);
            Vec3 stepped = up.add(across).add(down);
            if (across.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) return stepped;
        }
        return moved;
    }

    private static Vec3 collideBoxes(Vec3 movement, AABB box, List<AABB> solid) {
        double y = collideAxis(1, box, solid, movement.y);
        box = box.move(0, y, 0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double x = 0, z = 0;
        if (zFirst) { z = collideAxis(2, box, solid, movement.z); box = box.move(0, 0, z); }
        x = collideAxis(0, box, solid, movement.x);
        box = box.move(x, 0, 0);
        if (!zFirst) z = collideAxis(2, box, solid, movement.z);
        return new Vec3(x, y, z);
    }

    /** How far the box may go along one axis (0 x, 1 y, 2 z) before it meets one of the boxes. */
    private static double collideAxis(int axis, AABB box, List<AABB> solid, double delta) {
        if (delta == 0.0) return 0.0;
        double e = 1.0E-7;
        for (AABB b : solid) {
            boolean overlapX = axis == 0 || b.maxX > box.minX + e && b.minX < box.maxX - e;
            boolean overlapY = axis == 1 || b.maxY > box.minY + e && b.minY < box.maxY - e;
            boolean overlapZ = axis == 2 || b.maxZ > box.minZ + e && b.minZ < box.maxZ - e;
            if (!overlapX || !overlapY || !overlapZ) continue;
            double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
            double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (delta > 0 && bMin >= max - e) delta = Math.min(delta, bMin - max);
            else if (delta < 0 && bMax <= min + e) delta = Math.max(delta, bMax - min);
        }
        return delta;
    }

    /** The move down counts (the last one too), and a landing takes the fall. */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // A landing goes straight to causeFallDamage with multiplier 1, ignoring the block state.
        // The game hands the landing to the block landed on, which decides the fall.
        if (y < 0.0) fallDistance -= y;
        if (onGround) {
            if (fallDistance > 0.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }

    public void setOldPosAndRot() {
        xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z;
        yRotO = yRot; xRotO = xRot;
    }
    public void setOldPos() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; }

    /**
     * Every entity gets a fixed 0.04 here. The game's entities take a per-class default gravity
     * instead.
     */
    public double getGravity() { return isNoGravity() ? 0.0 : 0.04; }

    // ---- identity
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { this.customName = name; }

    // ---- position
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public BlockPos blockPosition() { return blockPosition; }
    /**
     * This looks 0.2 blocks below the feet. The game's getOnPos looks only a tiny fraction of a
     * block down.
     */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); setOldPos(); }
    /** Moves the entity, into another level if needed; coordinates named in relatives are offsets from the current ones. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != this.level && !EntityHooks.current().changeDimension(this, level.dimension())) return false;
        if (level != this.level) {
            Level old = this.level;
            if (old != null) old.removeEntity(this);
            this.level = level;
            teleportTo(nx, ny, nz);
            level.addFreshEntity(this);
        } else {
            teleportTo(nx, ny, nz);
        }
        setYRot(ny2); setXRot(nx2); setYHeadRot(ny2);
        // the teleport's motion is zero, but along the axes given as relative
        setDeltaMovement(relatives.contains(Relative.DELTA_X) ? deltaMovement.x : 0.0, relatives.contains(Relative.DELTA_Y) ? deltaMovement.y : 0.0,
            relatives.contains(Relative.DELTA_Z) ? deltaMovement.z : 0.0);
        resetFallDistance();
        return true;
    }
    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { this.deltaMovement = deltaMovement.add(x, y, z); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }
    /**
     * Both fluid checks always return false here. The game tracks water and lava contact as the
     * entity moves.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }

    // ---- rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public float getViewYRot(float partialTick) { return getYRot(partialTick); }
    public float getViewXRot(float partialTick) { return getXRot(partialTick); }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F)); }
    /**
     * The head turn follows the body's yaw here, and setYHeadRot is ignored. The game's plain
     * Entity returns 0 for the head rotation.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getUpVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0), g = -yRot * (Math.PI / 180.0);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    // ---- size
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    public EntityDimensions getDefaultDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        bb = makeBoundingBox();
    }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return position.y + eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partialTick) { Vec3 p = getPosition(partialTick); return new Vec3(p.x, p.y + eyeHeight, p.z); }
    public Pose getPose() { return Pose.values()[entityData.get(DATA_POSE)]; }
    public void setPose(Pose pose) {
        if (pose == getPose()) return;
        entityData.set(DATA_POSE, pose.ordinal());
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return getPose() == pose; }
    public InterpolationHandler getInterpolation() { return null; }

    // ---- state flags
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Riding stops for every removal reason here, even an unload to chunk. The game only dismounts
     * the entity itself when the reason destroys it.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; stopRiding(); ejectPassengers(); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /** Called on the client when the level drops the entity at the server's word. */
    public void onClientRemoval() { }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public boolean isInvisible() { return getSharedFlag(FLAG_INVISIBLE); }
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public boolean isSilent() { return entityData.get(DATA_SILENT); }
    public void setSilent(boolean silent) { entityData.set(DATA_SILENT, silent); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isPushable() { return false; }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public boolean shouldRenderAtSqrDistance(double distance) { double d = Math.max(getBbWidth(), getBbHeight()) * 64.0; return distance < d * d; }
    public boolean isCurrentlyGlowing() { return getSharedFlag(FLAG_GLOWING); }
    public void setGlowingTag(boolean glowing) { setSharedFlag(FLAG_GLOWING, glowing); }
    public boolean isSprinting() { return getSharedFlag(FLAG_SPRINTING); }
    public void setSprinting(boolean sprinting) { setSharedFlag(FLAG_SPRINTING, sprinting); }
    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT_KEY_DOWN); }
    public void setShiftKeyDown(boolean down) { setSharedFlag(FLAG_SHIFT_KEY_DOWN, down); }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isSwimming() { return getSharedFlag(FLAG_SWIMMING); }
    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }
    public boolean isOnFire() {
        boolean client = level != null && level.isClientSide();
        return !fireImmune() && (remainingFireTicks > 0 || client && getSharedFlag(FLAG_ONFIRE));
    }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean isEffectiveAi() { return level != null && !level.isClientSide(); }
    public boolean isControlledByLocalInstance() { return isEffectiveAi(); }

    // ---- riding
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }
    public Entity getControllingPassenger() { return null; }
    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }
    public float maxUpStep() { return 0.0F; }
    public void handleEntityEvent(byte id) {}
    public float getPickRadius() { return 0.0F; }
    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    // ---- interaction, sound
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
    /** Interaction at the entity's position (the host's use-key path). */
    public InteractionResult interact(Player player, InteractionHand hand) { return interact(player, hand, position()); }
    /**
     * Both overloads are silent here, while the game plays the sound at the entity.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound) {}

    // ---- saving
    /** Writes the entity's state (position, motion, rotation, flags, attachments, then the subclass data). */
    public boolean saveWithoutId(ValueOutput output) {
        // Air supply, passengers and custom-name visibility aren't written here, though the game
        // saves them too.
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.store("Rotation", com.mojang.serialization.Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.putDouble("fall_distance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        // The portal cooldown is always written as 0, and load never reads it back.
        output.putInt("PortalCooldown", 0);
        output.store("UUID", net.minecraft.core.UUIDUtil.CODEC, uuid);
        // Only the plain text of the name is stored, and load rebuilds it as a literal, so styling
        // is lost. The game stores the whole component.
        if (customName != null) output.putString("CustomName", customName.getString());
        if (isSilent()) output.putBoolean("Silent", true);
        if (isNoGravity()) output.putBoolean("NoGravity", true);
        if (isCurrentlyGlowing()) output.putBoolean("Glowing", true);
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tags));
        saveAttachments(output);
        addAdditionalSaveData(output);
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void saveAttachments(ValueOutput output) {
        ValueOutput out = null;
        for (Map.Entry<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> e : attachmentMap().entrySet()) {
            net.neoforged.neoforge.attachment.AttachmentType type = e.getKey();
            if (!type.isSerializable()) continue;
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) continue;
            if (out == null) out = output.child("neoforge:attachments");
            out.store(id.toString(), type.serializer().codec(), e.getValue());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadAttachments(ValueInput input) {
        ValueInput in = input.child("neoforge:attachments").orElse(null);
        if (in == null) return;
        for (net.neoforged.neoforge.attachment.AttachmentType type : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES) {
            if (!type.isSerializable()) continue;
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) continue;
            java.util.Optional v = in.read(id.toString(), type.serializer().codec());
            if (v.isPresent()) setData(type, v.get());
        }
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(p -> { setPos(p); setOldPos(); });
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        input.read("Rotation", com.mojang.serialization.Codec.FLOAT.listOf()).filter(r -> r.size() == 2).ifPresent(r -> {
            setYRot(r.get(0)); setXRot(r.get(1)); yRotO = getYRot(); xRotO = getXRot();
        });
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", net.minecraft.core.UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        input.getString("CustomName").ifPresent(n -> customName = Component.literal(n));
        setSilent(input.getBooleanOr("Silent", false));
        setNoGravity(input.getBooleanOr("NoGravity", false));
        setGlowingTag(input.getBooleanOr("Glowing", false));
        tags.clear();
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        loadAttachments(input);
        readAdditionalSaveData(input);
    }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s[id=%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), id, position.x, position.y, position.z);
    }
}
