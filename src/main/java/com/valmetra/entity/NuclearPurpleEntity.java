/*
 * Runs a one-shot area technique whose timing comes from NukeTimeline. spawn checks the caster's
 * power and cooldown, then places the entity with an owner and a normalized approach axis, and
 * charges the cooldown only once the level accepts it. On each server tick the entity plays sounds
 * at fixed ages. During the expansion window it also grows an eased radius, clears the newly
 * covered shell of blocks through erase, and damages or flings entities through strike. The erased
 * field carries the previous radius between ticks, and the hit and pushed sets limit damage and
 * launch to once per target; the entity discards itself at LIFETIME.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** The nuclear red/blue collision: an expanding purple sphere that erases blocks and strikes entities as it grows. */
public class NuclearPurpleEntity extends Entity {
    /**
     * Aliases of the NukeTimeline values; with its numbers the expansion covers ages 34 to 76 and
     * the entity is discarded at age 172.
     */
    public static final int MERGE_TICKS = NukeTimeline.MERGE_TICKS, EXPAND_START = NukeTimeline.EXPAND_START, EXPAND_TICKS = NukeTimeline.EXPAND_TICKS, FADE_START = NukeTimeline.FADE_START, LIFETIME = NukeTimeline.LIFETIME;
    public static final double RADIUS = NukeTimeline.RADIUS;
    /**
     * Base amount handed to Progression.damage in strike, which decides the damage actually dealt.
     */
    public static final float DAMAGE = 117f;
    /**
     * Flags passed to every setBlock call in erase.
     */
    private static final int ERASE_FLAGS = 2 | 16 | 32 | 256;
    /**
     * Owner's entity id, synced to clients; it stays -1 until spawn sets it, and rangeBoost passes
     * it to BlackFlash.rangeMultiplier.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID = SynchedEntityData.defineId(NuclearPurpleEntity.class, EntityDataSerializers.INT);
    /**
     * Unit vector from the spawn origin toward redFrom, synced to clients; it defaults to +X.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_APPROACH = SynchedEntityData.defineId(NuclearPurpleEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Set only by spawn; getOwnerPlayer resolves it on every strike, so an owner who is no longer
     * in the level yields null.
     */
    private @Nullable UUID ownerId;
    /**
     * Starts at 0 and advances after each erase, so each tick only visits the shell between the
     * previous and the current radius.
     */
    private double erased;                                      // world re-erased out to this radius
    /**
     * Neither set is ever cleared, so a target that survives its first hit is not damaged again
     * while this entity lives.
     */
    private final Set<UUID> hit = new HashSet<>();    // one strike per target
    private final Set<UUID> pushed = new HashSet<>(); // one launch per target

    /**
     * 12 * 60 + 8 = 728 ticks, added to overworld game time in spawn.
     */
    public static final int COOLDOWN_TICKS = 12 * 60 + 8;

    public NuclearPurpleEntity(EntityType<? extends NuclearPurpleEntity> type, Level level) {
        super(type, level);
        // Turns off block collision and gravity, so the entity stays where spawn placed it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** ticks left until THIS player may detonate again; 0 = ready. */
    public static int cooldown(ServerPlayer p) {
        // Uses overworld game time, so the count is the same in every dimension; a ready-at of
        // 1000 read at time 900 gives 100, and at time 1200 the -200 clamps to 0.
        return Math.clamp(p.getData(ModAttachments.NUCLEAR_READY_AT)
                - p.level().getServer().overworld().getGameTime(), 0, Integer.MAX_VALUE);
    }

    /** Launches a nuke at {@code origin}; {@code redFrom} shapes the blue→red merge axis. On cooldown / no gojo power → {@code false}. */
    public static boolean spawn(ServerLevel level, @Nullable Player owner, Vec3 origin, Vec3 redFrom) {
        // The pattern match also rejects a null owner, so the rest of the method always has a
        // ServerPlayer p.
        if (!(owner instanceof ServerPlayer p) || !AbilityManager.hasGojoPower(p) || cooldown(p) > 0) {
            return false;
        }
        NuclearPurpleEntity nuke = new NuclearPurpleEntity(ModEntities.NUCLEAR_PURPLE.get(), level);
        nuke.setPos(origin.x, origin.y, origin.z);
        if (owner != null) {
            nuke.ownerId = owner.getUUID();
            nuke.entityData.set(DATA_OWNER_ID, owner.getId());
        }
        // If redFrom lies within 0.01 blocks of origin (squared length below 1e-4), the axis falls
        // back to +X so normalize never works on a near-zero vector.
        Vec3 approach = redFrom.subtract(origin);
        if (approach.lengthSqr() < 1.0e-4) {
            approach = new Vec3(1, 0, 0);
        }
        nuke.entityData.set(DATA_APPROACH, approach.normalize().toVector3f());
        // If the level refuses the entity, the method returns before any cooldown or technique
        // state is touched.
        if (!level.addFreshEntity(nuke)) {
            return false;
        }
        // only a real launch spends the cooldown
        p.setData(ModAttachments.NUCLEAR_READY_AT, p.level().getServer().overworld().getGameTime() + COOLDOWN_TICKS);
        TechniqueActivity.pulse(p, Technique.NUCLEAR_PURPLE);
        TechniqueCooldowns.used(p, Technique.NUCLEAR_PURPLE);
        TechniqueCooldowns.sync(p);
        return true;
    }

    /**
     * Returns -1 until spawn sets an owner.
     */
    public int getOwnerEntityId() { return this.entityData.get(DATA_OWNER_ID); }
    /** Erase multiplier ({@link BlackFlash#rangeMultiplier}). */
    public float rangeBoost() { return BlackFlash.rangeMultiplier(this, getOwnerEntityId()); }
    /** Eased erase radius at {@code age}, scaled by {@link #rangeBoost()}. */
    public float radius(float age) { return NukeTimeline.radius(age) * rangeBoost(); }
    public Vector3fc getApproach() { return this.entityData.get(DATA_APPROACH); }

    @Override
    public void tick() {
        super.tick();
        // Client copies run only the base tick; sounds, erasing and damage are decided on the
        // server.
        if (this.level().isClientSide()) {
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        // Each sound below fires on one exact age, so it plays once per entity.
        int age = this.tickCount;
        // the two spheres race in: converge whoosh, then the merge detonation
        if (age == 1) {
            sound(level, SoundEvents.BEACON_ACTIVATE, 4.0f, 0.5f);
            sound(level, SoundEvents.RESPAWN_ANCHOR_CHARGE, 3.0f, 0.6f);
        }
        if (age == 16) {
            sound(level, SoundEvents.WARDEN_SONIC_CHARGE, 4.0f, 0.7f);
        }
        // 28 equals MERGE_TICKS, the age at which mergeProgress reaches 1.
        if (age == 28) {
            sound(level, SoundEvents.GENERIC_EXPLODE.value(), 12.0f, 0.45f);
            sound(level, SoundEvents.LIGHTNING_BOLT_THUNDER, 12.0f, 0.6f);
            sound(level, SoundEvents.WARDEN_SONIC_BOOM, 8.0f, 0.5f);
            sound(level, SoundEvents.END_PORTAL_SPAWN, 6.0f, 1.3f);
        }
        // the lingering thunder
        if (age >= 34 && age < NukeTimeline.CORE_END + NukeTimeline.AFTERGLOW_TICKS && age % 8 == 0) {
            sound(level, SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0f * NukeTimeline.lightningFade(age), 0.7f + this.random.nextFloat() * 0.6f);
        }
        // the purple burst, then the blast
        if (age == EXPAND_START) {
            sound(level, ModSounds.NUKE_BLAST.get(), 20.0f, 1.0f);
        }
        if (age == EXPAND_START + 4) {
            sound(level, SoundEvents.GENERIC_EXPLODE.value(), 12.0f, 0.6f);
        }
        // the expanding sphere erases the world as it crosses
        if (age >= EXPAND_START && age <= EXPAND_START + EXPAND_TICKS) {
            float r = radius(age);
            erase(level, erased, r);
            // Advancing erased here makes the next tick's shell start where this one ended.
            erased = r;
            strike(level, r);
        }
        if (age >= LIFETIME) {
            this.discard();
        }
    }

    /**
     * A null player argument excludes nobody, so the caster hears the sound too.
     */
    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    private @Nullable Player getOwnerPlayer() {
        return this.ownerId == null ? null : this.level().getPlayerByUUID(this.ownerId);
    }

    /** Re-destroys every block of the half-open shell (from, to]. */
    private void erase(ServerLevel level, double from, double to) {
        // Honors the level's block-breaking switch; strike still runs when breaking is off.
        if (!TechniqueBlockBreaking.enabled(level)) {
            return;
        }
        // An empty or shrinking shell has nothing to clear, which covers the first expansion tick
        // where both radii are 0.
        if (to <= from) {
            return;
        }
        double cx = this.getX(), cy = this.getY(), cz = this.getZ();
        // Integer half-extent of the scanned box; the Y range is clamped to the world's build
        // limits.
        int r = Mth.ceil(to);
        int minY = Math.max(level.getMinY(), Mth.floor(cy - r));
        int maxY = Math.min(level.getMaxY(), Mth.floor(cy + r));
        double inner = from * from, outer = to * to;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(cx - r); x <= Mth.floor(cx + r); x++) {
            // Block centres (coordinate + 0.5) are what get tested against the sphere.
            double dx = x + 0.5 - cx;
            for (int z = Mth.floor(cz - r); z <= Mth.floor(cz + r); z++) {
                double dz = z + 0.5 - cz;
                double dxz = dx * dx + dz * dz;
                if (dxz > outer) {
                    continue;
                }
                // Half-height of the outer sphere in this column; low and high pad it by one block
                // so rounding never misses a boundary block, and the exact distance test below
                // makes the final decision.
                double outerY = Math.sqrt(outer - dxz);
                int low = Math.max(minY, Mth.floor(cy - 0.5 - outerY) - 1);
                int high = Math.min(maxY, Mth.ceil(cy - 0.5 + outerY) + 1);
                // columns inside the already-erased disc only need their rim bands
                double innerY = dxz < inner ? Math.sqrt(inner - dxz) : -1;
                // The skipped band is the inner sphere's span shrunk by one block at each end, so
                // only blocks surely inside the previous radius are jumped. Example: centre y
                // 64.5, from 3, to 4, column dx = dz = 0 scans 59..69 and skips 62..66; y 61 has d
                // = 9 <= inner and is kept, y 60 has d = 16 and is erased.
                int skipFrom = innerY < 0 ? Integer.MAX_VALUE : Mth.ceil(cy - 0.5 - innerY) + 1;
                int skipTo = innerY < 0 ? Integer.MIN_VALUE : Mth.floor(cy - 0.5 + innerY) - 1;
                for (int y = low; y <= high; y++) {
                    if (y >= skipFrom && y <= skipTo) {
                        // Jumps to the band's end; the loop's y++ resumes just past it.
                        y = skipTo;
                        continue;
                    }
                    double dy = y + 0.5 - cy;
                    double d = dxz + dy * dy;
                    // The from > 0 guard stops the very first shell from excluding a block whose
                    // centre sits exactly on the entity, where d = 0.
                    if (d > outer || from > 0 && d <= inner) {
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air needs no change, and blocks with a negative destroy speed (unbreakable)
                    // are left in place.
                    if (state.isAir() || state.getDestroySpeed(level, pos) < 0) {
                        continue;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), ERASE_FLAGS);
                }
            }
        }
    }

    /** The flash deals purple damage inside the radius and launches bodies at the shell outward. */
    private void strike(ServerLevel level, double r) {
        Player owner = getOwnerPlayer();
        DamageSource source = TechniqueDamageSources.purple(this, owner);
        Vec3 center = this.position();
        // Looks 5.2 blocks beyond the sphere so the launch band below can reach targets.
        double reach = r + 5.2F;
        // Scaled once per tick and shared by every target.
        float damage = Progression.damage(owner, Technique.NUCLEAR_PURPLE, DAMAGE);
        for (Entity target : level.getEntities(this, new AABB(center, center).inflate(reach),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof NuclearPurpleEntity))) {
            // Skips the caster, whatever it rides, and animals tamed by it.
            if (owner != null && (target == owner || target == owner.getVehicle()
                    || target instanceof TamableAnimal pet && pet.isOwnedBy(owner))) {
                continue;
            }
            // Distances are measured from the bounding-box centre, so tall entities count from
            // mid-body.
            Vec3 targetCenter = target.getBoundingBox().getCenter();
            double dist = targetCenter.distanceTo(center);
            if (dist > reach) {
                continue;
            }
            // Inside the sphere a target is removed or damaged; outside it, only the launch test
            // below applies.
            if (dist <= r) {
                // the flash ERASES projectile clutter and technique spheres outright, sparing the owner's casting purple
                if (target instanceof PurpleEntity purple && purple.isCasting() && ownerId != null && ownerId.equals(purple.getOwnerId())) {
                    continue;
                }
                // These are removed rather than damaged; a PurpleEntity gets here only if the
                // owner check above did not skip it.
                if (target instanceof ItemEntity || target instanceof ExperienceOrb || target instanceof Projectile
                        || target instanceof FallingBlockEntity || target instanceof PrimedTnt
                        || target instanceof BlueEntity || target instanceof RedEntity || target instanceof PurpleEntity) {
                    target.discard();
                    continue;
                }
                // hit.add returns false for a UUID that was already struck, which limits damage to
                // one hit per target.
                if (target instanceof LivingEntity living && hit.add(target.getUUID())) {
                    living.hurtServer(level, source, damage);
                }
            }
            // the launch: every body meeting the shell is flung outward once
            if (target instanceof LivingEntity && target.isAlive() && dist >= r - 2.6F && dist <= reach && pushed.add(target.getUUID())) {
                Vec3 push = targetCenter.subtract(center);
                // A target at the exact centre is pushed straight up.
                if (push.lengthSqr() < 1.0e-4) {
                    push = new Vec3(0, 1, 0);
                }
                // Sets a speed of 1.3 outward and raises vertical speed to at least 0.5, so
                // targets leave the ground.
                Vec3 v = push.normalize().scale(1.3);
                target.setDeltaMovement(v.x, Math.max(0.5, v.y), v.z);
                // hurtMarked makes the server send the new velocity to clients.
                target.hurtMarked = true;
            }
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults mean no owner and a +X axis.
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_APPROACH, new Vector3f(1, 0, 0));
    }
    @Override protected void readAdditionalSaveData(ValueInput input) { }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }
    /**
     * The entity takes no damage, cannot be picked or attacked, and ignores explosions.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }
    /**
     * Renders out to 400 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distanceSq) { return distanceSq < 400.0 * 400.0; }
}
