/*
 * Runs a beam that a player holds. The beam follows the player's eyes and view direction and
 * drains cursed energy on every server tick. After a warm-up it steps along that direction to the
 * first solid block, cracks that block over several ticks and then queues it for breaking. On
 * alternate ticks it also damages living targets along its length. Owner id, age, close tick,
 * length and direction are synced so clients can draw the beam, and each client registers the beam
 * in a static map keyed by owner id. Closing records the age when it began, fades for 8 ticks and
 * then discards the entity.
 */
package com.valmetra.entity;

import com.valmetra.ability.BeamWounds;
import com.valmetra.ability.BloodBeam;
import com.valmetra.ability.CombatTrauma;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.MahoragaRecovery;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.BloodImpactPayload;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Blood Beam that follows its owner's view, breaks blocks and damages targets along its length. */
public final class BloodBeamEntity extends Entity {
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(BloodBeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(BloodBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the age at which closing began; the default of -1 means the beam is still open, which
     * is why closing() tests for zero or more.
     */
    private static final EntityDataAccessor<Integer> CLOSE = SynchedEntityData.defineId(BloodBeamEntity.class, EntityDataSerializers.INT);
    /**
     * Reach after cutting by shields, terrain, unloaded chunks or the world border; it stays 0
     * through the warm-up because it is first written after tick 20.
     */
    private static final EntityDataAccessor<Float> LENGTH = SynchedEntityData.defineId(BloodBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3fc> DIRECTION = SynchedEntityData.defineId(BloodBeamEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Client-side lookup from owner entity id to beam, refilled on every client tick; the
     * two-argument removals drop an entry only while it still maps to this beam.
     */
    public static final Map<Integer, BloodBeamEntity> CLIENT_BY_OWNER = new HashMap<>();
    /**
     * Set only in setup and never saved, since both save methods are empty; without it owner() is
     * null and the next server tick closes the beam.
     */
    private UUID ownerUuid;
    /**
     * Cracking state: the block being worn down, the state it had when wearing started, and the
     * ticks spent on it so far.
     */
    private BlockPos breakingBlock;
    private BlockState breakingState;
    private int breakingTicks;

    public BloodBeamEntity(EntityType<? extends BloodBeamEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Must run before the first server tick so owner() can resolve the player; it also places the
     * beam and aims it straight away.
     */
    public void setup(ServerPlayer p) {
        ownerUuid = p.getUUID();
        entityData.set(OWNER, p.getId());
        follow(p);
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    /**
     * Resolves the owner by UUID on every call, so it returns null on the client or when the owner
     * is not online.
     */
    public ServerPlayer owner() {
        return level() instanceof ServerLevel serverLevel && ownerUuid != null
                ? serverLevel.getServer().getPlayerList().getPlayer(ownerUuid) : null;
    }

    public int age() {
        return entityData.get(AGE);
    }

    public float age(float pt) {
        return age() + pt;
    }

    public boolean closing() {
        return entityData.get(CLOSE) >= 0;
    }

    /**
     * Example: closing starts at age 50, so at age 54 fade is 1 - 4/8 = 0.5, and at age 58 it
     * reaches 0 and the server tick discards the beam.
     */
    public float fade(float pt) {
        return closing()
                ? 1F - Math.clamp((age(pt) - entityData.get(CLOSE)) / 8F, 0F, 1F)
                : 1F;
    }

    public Vec3 direction() {
        return new Vec3(entityData.get(DIRECTION));
    }

    public float beamLength() {
        return entityData.get(LENGTH);
    }

    /**
     * Calling it again does nothing, so the first close age is kept and the fade is not restarted.
     */
    public void close() {
        if (!closing()) {
            entityData.set(CLOSE, age());
            clearCracks();
        }
    }

    /**
     * Progress -1 removes the crack overlay registered under this entity's id.
     */
    private void clearCracks() {
        if (breakingBlock != null && level() instanceof ServerLevel serverLevel) {
            serverLevel.destroyBlockProgress(getId(), breakingBlock, -1);
        }
        breakingBlock = null;
        breakingState = null;
        breakingTicks = 0;
    }

    /**
     * Places the beam 0.78 blocks ahead of the eyes and 0.32 blocks down along the player's up
     * vector.
     */
    public static Vec3 holdPoint(Player p, float partialTick) {
        return p.getEyePosition(partialTick)
                .add(p.getViewVector(partialTick).scale(0.78))
                .add(p.getUpVector(partialTick).scale(-0.32));
    }

    private void follow(ServerPlayer p) {
        Vec3 direction = p.getLookAngle().normalize();
        entityData.set(DIRECTION, direction.toVector3f());
        setPos(holdPoint(p, 1F));
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only register the beam; every rule below runs on the server.
        if (level().isClientSide()) {
            CLIENT_BY_OWNER.put(ownerId(), this);
            return;
        }
        // Age grows before any check, so the first server tick sees age 1.
        entityData.set(AGE, age() + 1);
        if (closing()) {
            if (fade(0F) <= 0F) discard();
            return;
        }
        // Hard lifetime of 160 ticks, after which the normal stop path ends the beam.
        if (age() > 160) {
            ServerPlayer p = owner();
            if (p != null) BloodBeam.stop(p); else close();
            return;
        }
        ServerPlayer p = owner();
        // Energy is drawn only after the validity check passes, and it is drawn during the warm-up
        // too.
        if (p == null || !BloodBeam.valid(p, this) || !CursedEnergy.tryConsume(p, BloodBeam.energyPerTick(p), Technique.BLOOD_BEAM)) {
            if (p != null) BloodBeam.stop(p);
            close();
            return;
        }
        follow(p);
        // Warm-up: no block breaking or hits during the first 20 ticks.
        if (age() <= 20) return;
        Vec3 from = position();
        Vec3 direction = direction();
        // Reach is measured from the owner's eyes.
        double length = Math.max(0, 20.7 - p.getEyePosition().distanceTo(from));
        Vec3 limit = from.add(direction.scale(length));
        // A shield hit on the segment shortens the beam to where the hit ends.
        InfinityFlow.Hit shield = InfinityFlow.first(this, p, from, limit, 0.16);
        if (shield != null) {
            length = from.distanceTo(shield.end(from, limit));
        }
        // Stop at the first non-air block; breakable blocks the owner may interact with crack over
        // time and then break.
        var visited = new HashSet<BlockPos>();
        boolean touched = false;
        boolean terrain = false;
        // Samples every 0.125 blocks; the 0.001 margin keeps the final sample from being lost to
        // floating-point drift, and the visited set tests each block cell once.
        for (double distance = 0; distance <= length + 0.001; distance += 0.125) {
            Vec3 at = from.add(direction.scale(distance));
            BlockPos block = BlockPos.containing(at);
            if (!visited.add(block)) continue;
            // Unloaded chunks and the world border also stop the beam.
            if (!level().hasChunkAt(block) || !level().getWorldBorder().isWithinBounds(block)) {
                // Backs off one step so the drawn beam ends before the blocking cell.
                length = Math.max(0, distance - 0.125); terrain = true; break;
            }
            var state = level().getBlockState(block);
            if (!state.isAir()) {
                length = Math.max(0, distance - 0.125);
                terrain = true;
                // Unbreakable blocks (negative destroy speed) and blocks the owner may not
                // interact with stop the beam without cracking, so touched stays false and old
                // cracks are cleared below.
                if (state.getDestroySpeed(level(), block) < 0 || !level().mayInteract(p, block)) break;
                touched = true;
                // Aiming at another block, or the same block in a changed state, restarts the
                // progress.
                if (!block.equals(breakingBlock) || !state.equals(breakingState)) {
                    clearCracks();
                    breakingBlock = block.immutable();
                    breakingState = state;
                }
                int needed = BloodBeam.blockBreakTicks(state.getDestroySpeed(level(), block));
                ((ServerLevel) level()).destroyBlockProgress(getId(), block, Math.min(9, ++breakingTicks * 10 / needed));
                if (breakingTicks >= needed) {
                    // Containers are emptied before the block is broken.
                    if (level().getBlockEntity(block) instanceof Container contents) {
                        contents.clearContent();
                    }
                    // The break is queued rather than done here, and clearing the cracks resets
                    // the tick count for the next block.
                    TechniqueBlockBreaking.queue((ServerLevel) level(), block);
                    clearCracks();
                }
                break;
            }
        }
        if (!touched) clearCracks();
        entityData.set(LENGTH, (float) length);
        // Past the warm-up this holds on even ages (22, 24, …), so hits land every second tick.
        boolean hitTick = (age() - 20) % 2 == 0;
        // Shield effects are emitted only when terrain did not stop the beam, on hit ticks and on
        // every fourth age.
        if (shield != null && !terrain && (hitTick || age() % 4 == 0)) {
            shield.emit(0, hitTick);
        }
        if (!hitTick) return;
        Vec3 end = from.add(direction.scale(length));
        float damage = Progression.damage(p, Technique.BLOOD_BEAM, 3.888F);
        // A broad query over the segment's box grown by 0.5; the checks below trim it to targets
        // that really lie on the beam.
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(0.5),
                e -> e.isAlive() && TechniqueHits.target(e, p))) {
            if (target instanceof Player other && !p.canHarmPlayer(other)) continue;
            AABB actual = target.getBoundingBox();
            // Projects the hitbox onto the beam axis as center ± extent. Example: along +X, a
            // 0.6-wide box centered 21 blocks out has extent 0.3, so 20.7 > 19.86 and it is
            // skipped.
            double projection = actual.getCenter().subtract(from).dot(direction);
            double extent = (Math.abs(direction.x) * actual.getXsize()
                    + Math.abs(direction.y) * actual.getYsize()
                    + Math.abs(direction.z) * actual.getZsize()) * 0.5;
            if (projection + extent < 0 || projection - extent > length) continue;
            AABB box = target.getBoundingBox().inflate(0.5);
            // Testing contains(from) keeps targets that surround the start point, where the clip
            // finds no entry point.
            if (!box.contains(from) && box.clip(from, end).isEmpty()) continue;
            // Health plus absorption is sampled first so that wither, wounds, packets and sound
            // follow only real loss.
            float before = target.getHealth() + target.getAbsorptionAmount();
            if (target.hurtServer((ServerLevel) level(), TechniqueDamageSources.bloodBeam(this, p), damage) &&
                    target.getHealth() + target.getAbsorptionAmount() < before) {
                // An existing wither effect is left alone, so repeated hits do not extend it.
                if (!target.hasEffect(MobEffects.WITHER)) {
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40), p);
                }
                // Entry point on the hitbox, or the point of the hitbox nearest the beam's end.
                Vec3 hit = actual.clip(from, end).orElseGet(() -> new Vec3(
                        Math.clamp(end.x, actual.minX, actual.maxX),
                        Math.clamp(end.y, actual.minY, actual.maxY),
                        Math.clamp(end.z, actual.minZ, actual.maxZ)));
                BeamWounds.add(target, 0, hit, direction, p.getRandom().nextFloat());
                MahoragaRecovery.beamContact(target, hit);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                        new BloodImpactPayload(hit, direction, CombatTrauma.sparks(target)));
                level().playSound(null, hit.x, hit.y, hit.z, ModSounds.BLOOD_IMPACT.get(),
                        SoundSource.PLAYERS, 0.6F, 0.9F + random.nextFloat() * 0.2F);
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // On the server, the cracks are cleared and BloodBeam is told of the removal before the
        // entity goes.
        if (level().isClientSide()) CLIENT_BY_OWNER.remove(ownerId(), this); else { clearCracks(); BloodBeam.removed(this); }
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: no owner (-1), open (-1), zero length, and a direction of +Z until follow()
        // first runs.
        builder.define(OWNER, -1);
        builder.define(AGE, 0);
        builder.define(CLOSE, -1);
        builder.define(LENGTH, 0F);
        builder.define(DIRECTION, new Vector3f(0, 0, 1));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * The beam takes no damage, cannot be picked and ignores explosions, so only tick() and
     * close() end it.
     */
    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered up to 96 blocks away.
        return distance < 96.0 * 96.0;
    }
}
