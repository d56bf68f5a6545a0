/*
 * A server-driven projectile entity that runs four fire techniques: homing insects, twin flame
 * beams from the owner's hands, a hovering meteor that later falls, and rocks that rise from the
 * ground and fly at a target. A spawner calls setup, or rock for rocks, and tick then moves a
 * per-kind phase machine. Phase 0 charges or moves, meteor phase 1 falls, EMERGE raises rocks,
 * BURST follows explode and FADE follows finish, and each phase discards the entity after its own
 * tick count. Kind, phase, age, look, beam ends and size are synced to clients for rendering.
 * Owner, target, path vectors and the hit set stay on the server and are never saved. The ended
 * flag keeps explode, finish and remove from calling JogoAbilities.ended again.
 */
package com.valmetra.jogo;

import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.FugaStats;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.TojiRules;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class JogoEntity extends Entity {
    /**
     * Kind codes stored in KIND and chosen once, in setup.
     */
    public static final int INSECTS = 0, FLAMES = 1, METEOR = 2, ROCK = 3;
    /**
     * Phase codes stored in PHASE; 0 is the default charging or moving phase and 1 is the meteor's
     * fall. BURST shares the value 2 with METEOR, but the two are stored in different fields.
     */
    public static final int BURST = 2, FADE = 3, EMERGE = 4;
    /**
     * Both are compared against AGE, which resets to 0 at every phase change, so each phase is
     * measured from its own start.
     */
    public static final int FADE_TICKS = 8, ROCK_EMERGE_TICKS = 12;

    /**
     * The owner's network id, so clients can find the caster; server logic uses ownerUuid instead.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> LOOK = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.VECTOR3);
    /**
     * END_A and END_B hold the flame beam endpoints for the left (-1) and right (+1) hands, read
     * back through end(side).
     */
    private static final EntityDataAccessor<Vector3fc> END_A = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> END_B = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.VECTOR3);
    /**
     * Rock scale, set in rock to a value from 0.75 up to just under 1.45.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(JogoEntity.class,
            EntityDataSerializers.FLOAT);

    /**
     * Server-only and not saved, so after a reload owner() returns null and tick discards the
     * entity.
     */
    private UUID ownerUuid;
    private UUID targetUuid;
    /**
     * start is the cast position, or a rock's base; the meteor hovers 10 above it and insects
     * measure range from it. velocity is the per-tick step, impact is the meteor's landing point,
     * and rockTarget is where a rock flies.
     */
    private Vec3 start = Vec3.ZERO, velocity = Vec3.ZERO, impact = Vec3.ZERO, rockTarget = Vec3.ZERO;
    /**
     * Total distance moved, used to cap insects at 26 blocks.
     */
    private double traveled;
    /**
     * Counted separately from AGE and never reset, giving a hard limit of 480 ticks across all
     * phases.
     */
    private int lifetime;
    private boolean ended;
    /**
     * UUIDs of victims already damaged by the burst; a UUID that is already present is skipped.
     */
    private final Set<UUID> hit = new HashSet<>();

    public JogoEntity(EntityType<? extends JogoEntity> type, Level level) {
        super(type, level);
        // Collision and gravity are off because tick moves the entity only by setPos, after its
        // own block, barrier and entity clipping.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Must be called before the first tick so that owner() resolves. target is only used by
     * insects. The meteor spawns 10 blocks above the player and aims where a 20-block look ray
     * stops, adjusted by TechniqueHits.aim.
     */
    public void setup(ServerPlayer player, int kind, LivingEntity target) {
        ownerUuid = player.getUUID();
        targetUuid = target == null ? null : target.getUUID();
        entityData.set(OWNER, player.getId());
        entityData.set(KIND, kind);
        entityData.set(LOOK, player.getLookAngle().toVector3f());
        start = player.position();
        this.setPos(kind == METEOR ? player.position().add(0, 10, 0) : player.getEyePosition());
        if (kind == METEOR) {
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(player.getLookAngle().scale(20));
            BlockHitResult block = level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            impact = TechniqueHits.aim(player, block.getLocation());
            // velocity is only a unit direction here; the fall code scales it by an accelerating
            // step.
            velocity = impact.subtract(position()).normalize();
            entityData.set(LOOK, velocity.toVector3f());
            player.level().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 1f, .55f);
        } else if (kind != ROCK) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.PLAYERS, .6f, kind == INSECTS ? 1.7f : .7f);
        }
    }

    /**
     * Calls setup first for owner and kind, then overrides start and position. With size 1.0 the
     * rock begins 0.6 blocks below at and rises to 0.6 above it.
     */
    public void rock(ServerPlayer player, Vec3 at, Vec3 target) {
        setup(player, ROCK, null);
        entityData.set(SIZE, .75f + player.getRandom().nextFloat() * .7f);
        start = at;
        rockTarget = target;
        impact = at.add(0, .6 * size(), 0);
        this.setPos(at.add(0, -.6 * size(), 0));
        entityData.set(PHASE, EMERGE);
    }

    public int kind() { return entityData.get(KIND); }
    public int phase() { return entityData.get(PHASE); }
    public int age() { return entityData.get(AGE); }
    public float age(float partialTick) { return age() + partialTick; }
    public float size() { return entityData.get(SIZE); }
    public int ownerId() { return entityData.get(OWNER); }

    /**
     * Null on the client or when the owner is offline; tick discards the entity in both cases.
     */
    public ServerPlayer owner() {
        return level() instanceof ServerLevel server && ownerUuid != null
                ? server.getServer().getPlayerList().getPlayer(ownerUuid) : null;
    }

    public Vec3 look() { return new Vec3(entityData.get(LOOK)); }

    public Vec3 end(int side) { return new Vec3(entityData.get(side < 0 ? END_A : END_B)); }

    /**
     * The damage radius is 1.3 times the Fuga radius, while terrain breaking and fire use the
     * plain radius.
     */
    public static double meteorDamageRadius() { return FugaStats.of(false).radius() * 1.3; }
    /**
     * Insects 2.4, any other non-meteor kind 2.2.
     */
    public double radius() { return kind() == METEOR ? meteorDamageRadius() : (kind() == INSECTS ? 2.4 : 2.2); }
    public float damage() { return kind() == METEOR ? FugaStats.of(false).damage() : (kind() == INSECTS ? 10f : 6f); }

    /**
     * right is the horizontal perpendicular (-z, 0, x) of the look vector. A side of -1 gives the
     * left hand and +1 the right, 0.3 blocks sideways, 0.34 below the eyes and 0.55 forward.
     */
    public static Vec3 hand(LivingEntity player, int side) {
        Vec3 forward = player.getLookAngle();
        Vec3 right = new Vec3(-forward.z, 0, forward.x).normalize();
        return player.getEyePosition().add(0, -.34, 0)
                .add(right.scale(side * .3)).add(forward.scale(.55));
    }

    @Override
    public InterpolationHandler getInterpolation() { return interpolation; }
    /**
     * Clients smooth synced positions over 2 steps; tick drives it on the client side.
     */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 2);

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 160 * 160; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 1f); builder.define(OWNER, -1); builder.define(KIND, INSECTS);
        builder.define(AGE, 0); builder.define(PHASE, 0); builder.define(LOOK, new Vector3f(0f, 0f, 1f));
        builder.define(END_A, new Vector3f()); builder.define(END_B, new Vector3f());
    }

    /**
     * Both are empty, so nothing about the projectile persists through saving.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }

    @Override
    public void tick() {
        super.tick();
        // Clients only interpolate; all logic runs on the server.
        if (!(level() instanceof ServerLevel level)) { interpolation.interpolate(); return; }
        ServerPlayer player = owner();
        // Cancels if the owner is gone, is in another level, or JogoAbilities.valid rejects them.
        if (player == null || player.level() != level || !JogoAbilities.valid(player)) { discard(); return; }
        lifetime++; entityData.set(AGE, age() + 1);
        if (lifetime > 480) { discard(); return; }
        // FADE only waits FADE_TICKS so that clients can play the fade-out, then discards.
        if (phase() == FADE) {
            if (age() >= FADE_TICKS) discard();
            return;
        }
        if (kind() == ROCK && phase() == EMERGE) {
            // At age 6, t = 0.5 and smoothstep keeps 0.5, so the offset (-0.6 + 0.6) * size puts
            // the rock level with start. At age 12 it switches to phase 0, moving at 0.3 blocks
            // per tick toward rockTarget.
            double t = Math.clamp(age() / (double) ROCK_EMERGE_TICKS, 0, 1);
            t = t * t * (3 - 2 * t); // smoothstep easing
            this.setPos(start.add(0, (-.6 + 1.2 * t) * size(), 0));
            if (age() >= ROCK_EMERGE_TICKS) {
                entityData.set(PHASE, 0); entityData.set(AGE, 0);
                velocity = rockTarget.subtract(position()).normalize().scale(.3);
                entityData.set(LOOK, velocity.normalize().toVector3f());
            }
            return;
        }
        // Since AGE resets on explode and increments before this check, the meteor spreads fire at
        // ages 4, 8, … 44, which is batches 1 to 11 of six spots each. Every burst ends at age 44.
        if (phase() == BURST) {
            if (kind() == METEOR && age() % 4 == 0) meteorFire(level, player, age() / 4);
            if (age() >= 44) discard();
            return;
        }
        if (kind() == FLAMES) { flames(level, player); return; }
        if (kind() == METEOR) {
            // The meteor hovers for 96 ticks and is cancelled by burnout, casting, or an item in
            // either hand. On reaching phase 1 it counts as ended for JogoAbilities even though it
            // is still falling.
            if (phase() == 0) {
                if (DomainManager.burnout(player) > 0 || DomainManager.casting(player)
                        || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
                    discard(); return;
                }
                this.setPos(start.add(0, 10, 0));
                if (age() >= 96) { entityData.set(PHASE, 1); entityData.set(AGE, 0); JogoAbilities.ended(this); ended = true; }
            } else {
                Vec3 from = position();
                double remaining = from.distanceTo(impact);
                // The step grows with age, so age 1 moves 0.225 blocks and age 28 hits the 1.4
                // cap. It never exceeds the distance left, so it lands exactly on impact.
                Vec3 to = from.add(velocity.scale(Math.min(remaining, Math.min(1.4, .18 + age() * .045))));
                BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
                to = block.getLocation();
                Vec3 clipped = from.add(DomainBarriers.clip(this, to.subtract(from)));
                // If the barrier shortened the step by more than about 0.003 blocks, the meteor
                // treats it as a barrier hit.
                boolean barrier = clipped.distanceToSqr(to) > 1e-5;
                to = clipped;
                EntityHitResult victim = TechniqueHits.first(this, from, to, .7,
                        e -> e instanceof LivingEntity living && JogoAbilities.enemy(player, living));
                if (victim != null) to = victim.getLocation();
                this.setPos(to);
                traveled += from.distanceTo(to);
                // Each tick the meteor sets fire on the ground up to 12 blocks below its path.
                igniteBelow(level, player, to, 12);
                // It explodes on an enemy, a block, a barrier, arrival within 0.01 blocks of
                // impact, or 80 ticks of falling.
                if (victim != null || block.getType() != HitResult.Type.MISS || barrier
                        || to.distanceToSqr(impact) < 1e-4 || age() >= 80) explode(level, player, to);
                return;
            }
            return;
        }
        if (kind() == INSECTS) {
            Entity target = targetUuid == null ? null : level.getEntity(targetUuid);
            // 169 is 13 squared, so insects give up when the target is more than 13 blocks from
            // the cast point.
            if (!(target instanceof LivingEntity living) || !JogoAbilities.enemy(player, living)
                    || living.position().distanceToSqr(start) > 169) { finish(); return; }
            Vec3 desired = living.getBoundingBox().getCenter().subtract(position()).normalize().scale(.48);
            // Velocity starts at zero, so the first tick takes the desired velocity outright.
            // Later ticks blend 24% toward it, which curves the path at about 0.48 blocks per
            // tick.
            velocity = velocity.lengthSqr() < 1e-3 ? desired : velocity.lerp(desired, .24);
        }
        // The straight-line step shared by insects and rocks after any homing.
        Vec3 from = position(), to = from.add(velocity);
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        to = block.getLocation();
        Vec3 clipped = from.add(DomainBarriers.clip(this, to.subtract(from)));
        boolean barrier = clipped.distanceToSqr(to) > 1e-5;
        to = clipped;
        // The hit radius is 0.36 for insects and 0.5 for rocks; rocks skip living entities for
        // which TojiRules.active is true.
        EntityHitResult victim = TechniqueHits.first(this, from, to, kind() == INSECTS ? .36 : .5,
                e -> e instanceof LivingEntity living && !(kind() == ROCK && TojiRules.active(living))
                        && JogoAbilities.enemy(player, living));
        if (victim != null) { explode(level, player, victim.getLocation()); return; }
        traveled += from.distanceTo(to);
        this.setPos(to);
        entityData.set(LOOK, velocity.normalize().toVector3f());
        // && binds tighter than ||, so only rocks time out at 60 ticks. Insects fade out instead
        // of exploding after 26 blocks of travel or 13 blocks from start.
        if (block.getType() != HitResult.Type.MISS || barrier || kind() == ROCK && age() >= 60)
            explode(level, player, to);
        else if (kind() == INSECTS && (traveled > 26 || position().distanceToSqr(start) > 169)) finish();
    }

    private void flames(ServerLevel level, ServerPlayer player) {
        // Consuming 0.5 energy is checked last, so energy is only spent when every other condition
        // holds; a beam lasts at most 120 ticks.
        boolean kept = age() <= 120 && DomainManager.burnout(player) <= 0 && !DomainManager.casting(player)
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                && !ArmInjury.missing(player, HumanoidArm.LEFT) && !ArmInjury.missing(player, HumanoidArm.RIGHT)
                && CursedEnergy.tryConsume(player, .5f);
        if (!kept) { finish(); return; }
        this.setPos(player.position());
        entityData.set(LOOK, player.getLookAngle().toVector3f());
        // A fresh set each tick, so a victim or shield touched by both beams counts only once.
        HashSet<UUID> touched = new HashSet<>();
        for (int side : new int[]{-1, 1}) {
            Vec3 from = hand(player, side), to = from.add(player.getLookAngle().scale(16));
            // If a block lies between the eyes and the hand, that beam collapses to the blocking
            // point and does nothing else this tick.
            BlockHitResult launch = level.clip(new ClipContext(player.getEyePosition(), from,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (launch.getType() != HitResult.Type.MISS) {
                entityData.set(side < 0 ? END_A : END_B, launch.getLocation().toVector3f());
                continue;
            }
            BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            to = block.getLocation();
            // The barrier clip is measured from the entity, which sits at the player's feet, not
            // from the hand.
            to = position().add(DomainBarriers.clip(this, to.subtract(position())));
            // A shield within 0.22 of the beam cuts it short. emit is told true only on a damage
            // tick and only the first time that shield is touched this tick.
            InfinityFlow.Hit shield = InfinityFlow.first(this, player, from, to, .22);
            // Damage ticks fall every 6 ticks, dealing 4 damage and 3 seconds of fire.
            boolean hitTick = age() % 6 == 0;
            if (shield != null) {
                to = shield.end(from, to);
                if (hitTick || age() % 4 == 0) shield.emit(4, hitTick && touched.add(shield.shield().getUUID()));
            }
            entityData.set(side < 0 ? END_A : END_B, to.toVector3f());
            if (hitTick) {
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, to).inflate(.65), v -> JogoAbilities.enemy(player, v))) {
                    AABB box = victim.getBoundingBox().inflate(.25);
                    // The beam hits a victim whose box, grown by 0.25, contains the hand point or
                    // is crossed by the beam.
                    if ((box.contains(from) || box.clip(from, to).isPresent()) && touched.add(victim.getUUID())
                            && victim.hurtServer(level, TechniqueDamageSources.jogo(this, player), 4))
                        victim.igniteForSeconds(3);
                }
                // Set fire on the face of the block the beam ended on.
                if (shield == null && block.getType() == HitResult.Type.BLOCK
                        && to.distanceToSqr(block.getLocation()) < 1e-4)
                    ignite(level, player, block.getBlockPos().relative(block.getDirection()));
            }
        }
        // Every 20 ticks the energy is synced and the fire loop sound plays.
        if (age() % 20 == 0) {
            CursedEnergy.sync(player);
            level.playSound(null, player.blockPosition(), SoundEvents.FIRE_AMBIENT,
                    SoundSource.PLAYERS, .55f, .85f);
        }
    }

    /**
     * Does nothing once fading. Resetting AGE makes the fade last FADE_TICKS from this call.
     */
    public void finish() {
        if (phase() == FADE) return;
        if (!ended) { JogoAbilities.ended(this); ended = true; }
        entityData.set(PHASE, FADE); entityData.set(AGE, 0);
    }

    /**
     * Runs once per projectile, since BURST returns early. It moves to the burst point, notifies
     * the end, damages enemies in radius, queues meteor terrain and scatters fire.
     */
    public void explode(ServerLevel level, ServerPlayer player, Vec3 at) {
        if (phase() == BURST) return;
        this.setPos(at); entityData.set(PHASE, BURST); entityData.set(AGE, 0);
        if (!ended) { JogoAbilities.ended(this); ended = true; }
        if (kind() == ROCK) {
            level.playSound(null, blockPosition(), SoundEvents.FIRE_AMBIENT, SoundSource.AMBIENT, .65f, 1f);
            level.playSound(null, blockPosition(), SoundEvents.LAVA_POP, SoundSource.AMBIENT, .45f, 1f);
        } else {
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    kind() == METEOR ? 4f : 1.3f, kind() == METEOR ? .6f : 1.1f);
            level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, .7f);
        }
        double r = radius();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                v -> !(kind() == ROCK && TojiRules.active(v)) && JogoAbilities.enemy(player, v))) {
            AABB box = victim.getBoundingBox();
            // near is the closest point of the victim's box to the center, so large entities that
            // only overlap the radius still count.
            Vec3 near = new Vec3(Math.clamp(at.x, box.minX, box.maxX), Math.clamp(at.y, box.minY, box.maxY),
                    Math.clamp(at.z, box.minZ, box.maxZ));
            if (near.distanceToSqr(at) > r * r || !hit.add(victim.getUUID())) continue;
            // Non-meteor bursts need a clear line from the center to that point; the meteor
            // ignores walls.
            if (kind() != METEOR && level.clip(new ClipContext(at, near, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;
            // Victims are skipped when DomainBarriers.blocksTeleport returns true for them and the
            // burst point.
            if (!DomainBarriers.blocksTeleport(victim, level, at)
                    && victim.hurtServer(level, TechniqueDamageSources.jogo(this, player), damage()))
                victim.igniteForSeconds(5);
        }
        if (kind() == METEOR) {
            // Queue breakable blocks within the terrain radius, sparing the caster's immediate surroundings.
            double terrain = FugaStats.of(false).radius();
            // The cube's half-size is the rounded-up radius, and the sphere test filters it. 9 is
            // 3 squared, sparing blocks within 3 blocks of the caster. Only blocks that are not
            // air, are breakable and have explosion resistance below 3,600,000 are queued.
            int ri = (int) Math.ceil(terrain);
            for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-ri, -ri, -ri),
                    blockPosition().offset(ri, ri, ri))) {
                if (Vec3.atCenterOf(pos).distanceToSqr(at) > terrain * terrain
                        || Vec3.atCenterOf(pos).distanceToSqr(player.position()) < 9
                        || !level.hasChunkAt(pos) || !level.mayInteract(player, pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0
                        && state.getBlock().getExplosionResistance() < 3_600_000f)
                    TechniqueBlockBreaking.queue(level, pos);
            }
        }
        // Scatter fire on a ring around the burst, spaced by the golden angle.
        double fireRadius = kind() == METEOR ? FugaStats.of(false).radius() : r;
        // Spots sit at 0.7 of the radius. With fireRadius 2.2 and i = 1 the offset rounds to (-1,
        // 1). Each spot searches from 2 above to 4 below for the first block that can take fire.
        for (int i = 0; i < (kind() == METEOR ? 36 : 12); i++) {
            double a = i * 2.399963;
            int x = (int) Math.round(Math.cos(a) * fireRadius * .7), z = (int) Math.round(Math.sin(a) * fireRadius * .7);
            for (int y = 2; y >= -4; y--) if (ignite(level, player, blockPosition().offset(x, y, z))) break;
        }
    }

    private void meteorFire(ServerLevel level, ServerPlayer player, int batch) {
        double terrain = FugaStats.of(false).radius();
        for (int i = 0; i < 6; i++) {
            int n = batch * 6 + i;
            // k = n*37 mod 67 + 1 falls in 1..67, and the square root spreads spots evenly over
            // the disc. For n = 6, k = 22, so r is about 0.51 of the terrain radius.
            double a = n * 2.399963, r = terrain * .9 * Math.sqrt((n * 37 % 67 + 1) / 68.0);
            igniteBelow(level, player, position().add(Math.cos(a) * r, 3, Math.sin(a) * r), terrain + 6);
        }
    }

    /**
     * Casts straight down by depth and places fire on the face it hits. It stops on unloaded
     * chunks, barriers, or blocks queued for breaking.
     */
    private void igniteBelow(ServerLevel level, ServerPlayer player, Vec3 above, double depth) {
        Vec3 below = above.add(0, -depth, 0);
        if (!level.hasChunkAt(BlockPos.containing(above)) || !level.hasChunkAt(BlockPos.containing(below))) return;
        BlockHitResult surface = level.clip(new ClipContext(above, below, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (surface.getType() != HitResult.Type.BLOCK) return;
        BlockPos at = surface.getBlockPos().relative(surface.getDirection());
        if (DomainBarriers.blocksTeleport(this, level, Vec3.atCenterOf(at))
                || TechniqueBlockBreaking.pending(level, surface.getBlockPos())
                || TechniqueBlockBreaking.pending(level, at)) return;
        ignite(level, player, at);
    }

    /**
     * Returns true only when fire is placed, which stops the ring search in explode from
     * descending further. Flag 3 updates neighbors and sends the change to clients.
     */
    private static boolean ignite(ServerLevel level, ServerPlayer player, BlockPos at) {
        if (!TechniqueBlockBreaking.enabled(level)) return false;
        if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)
                || !level.mayInteract(player, at) || !level.getBlockState(at).isAir()) return false;
        BlockState fire = BaseFireBlock.getState(level, at);
        if (!fire.canSurvive(level, at)) return false;
        level.setBlock(at, fire, 3);
        return true;
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Covers every removal path on the server, including discard, so JogoAbilities is notified
        // even when no phase ended the technique.
        if (!level().isClientSide() && !ended) { ended = true; JogoAbilities.ended(this); }
    }
}
