/*
 * Runs a two-phase blade attack driven by game time. setup must run on the server first, since it
 * sets the owner UUID, the BORN tick and the aim. While casting, the server keeps the blade at the
 * owner's hand and re-aims it every tick, then takes a launch snapshot. After that, each tick
 * advances along the locked direction: terrain clips the step and queues blocks to break, strike
 * damages entities on the clipped path, and beginFade freezes the blade. Clients only read the
 * synced fields and place the entity through renderCenter.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.SlashStats;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.WorldSlash;
import com.valmetra.domain.DomainManager;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Blade projectile. It charges at the owner's hand, then travels along the locked aim line,
 * cutting entities and breakable blocks in its path.
 */
public final class WorldSlashEntity extends Entity {
    /**
     * Synced fields: OWNER holds an entity id (-1 until setup), BORN and FADE hold game times, and
     * FADE stays -1 until a fade begins.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BLOCKED = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3fc> ORIGIN = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DIRECTION = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> AXIS = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> STOP = SynchedEntityData.defineId(WorldSlashEntity.class, EntityDataSerializers.VECTOR3);
    /** Client-side: the newest slash entity per owner entity id. */
    public static final Map<Integer, WorldSlashEntity> CLIENT_BY_OWNER = new HashMap<>();

    public static final int CAST_TICKS = 54;
    /**
     * A fade lasts this many ticks before the server discards the entity.
     */
    public static final int FADE_TICKS = 34;
    public static final double SAG = 0.0;

    /**
     * Both sweeps test SAMPLES + 1 = 73 evenly spaced points along the edge, from u = -1 to u = 1
     * in steps of 2/72.
     */
    private static final int SAMPLES = 72;
    private static final int ERASE_FLAGS = 50;

    /**
     * UUIDs already damaged by this slash, so an entity overlapped on several ticks is hit only
     * once.
     */
    private final Set<UUID> hit = new HashSet<>();
    /**
     * Only setup assigns this, and the save methods store nothing, so a slash loaded from disk has
     * no owner and is removed or faded on its next tick.
     */
    private UUID ownerUuid;
    /**
     * Distance actually moved since launch, which is compared against range() to end the flight.
     */
    private double traveled;
    /**
     * Owner's bounding box at launch; blocks that CasterSupport reports as supporting it are
     * neither cut nor able to stop the blade.
     */
    private AABB casterBox;
    /**
     * Owner's eye at launch, used by strike to skip entities behind it; null also means the launch
     * snapshot has not been taken.
     */
    private Vec3 launchEye;

    public WorldSlashEntity(EntityType<? extends WorldSlashEntity> type, Level level) {
        super(type, level);
        // Physics and gravity are off because tick places the entity with setPos alone.
        this.noPhysics = true;
        setNoGravity(true);
    }

    public void setup(ServerPlayer p) {
        ownerUuid = p.getUUID();
        entityData.set(OWNER, p.getId());
        entityData.set(BORN, level().getGameTime());
        updateAim(p);
        setPos(SlashEntity.hand(p));
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    public Player owner() {
        return level().getEntity(ownerId()) instanceof Player p ? p : null;
    }

    public boolean blocked() { return entityData.get(BLOCKED); }
    public long born() { return entityData.get(BORN); }
    public Vec3 direction() { return new Vec3(entityData.get(DIRECTION)); }
    public Vec3 bladeAxis() { return new Vec3(entityData.get(AXIS)); }
    public Vec3 origin() { return new Vec3(entityData.get(ORIGIN)); }
    public Vec3 stop() { return new Vec3(entityData.get(STOP)); }

    /**
     * Whole ticks since BORN plus the partial-tick fraction, so client rendering interpolates
     * between ticks.
     */
    public float age(float partial) { return level().getGameTime() - born() + partial; }

    /** Ticks from setup until the blade launches. */
    public float castTicks() {
        // Casting lasts while age < 48.6, so age 48 is the last casting tick and the one on which
        // tick takes the launch snapshot.
        return 48.6F;
    }

    /** Travel distance, scaled by the owner's true form. */
    public double range() {
        return 71.0341632 * SukunaTrueForm.range(owner());
    }

    public boolean casting() { return age(0) < castTicks(); }

    /**
     * Charge progress clamped to 0..1; for example, age 24.3 gives 0.5.
     */
    public float charge(float partial) { return Math.clamp(age(partial) / castTicks(), 0.0F, 1.0F); }

    public boolean fading() { return entityData.get(FADE) >= 0L; }

    public float fadeAge(float partial) {
        return fading() ? level().getGameTime() - entityData.get(FADE) + partial : 0.0F;
    }

    /**
     * Scheduled flight distance at 2.145 blocks per tick after casting; for example, age 58.6
     * gives 10 × 2.145 = 21.45. Once fading, it returns the exact distance from origin to stop.
     */
    public double flown(float partial) {
        if (casting()) return 0.0;
        if (fading()) return stop().distanceTo(origin());
        return Math.clamp((age(partial) - castTicks()) * 2.1450000000000005, 0.0, range());
    }

    /**
     * Clients use this as the entity position: the hand while casting, the frozen stop point while
     * fading, and otherwise the scheduled point along the direction.
     */
    public Vec3 renderCenter(float partial) {
        Player p = owner();
        if (casting() && p != null) return SlashEntity.hand(p);
        if (fading()) return stop();
        return origin().add(direction().scale(flown(partial)));
    }

    /**
     * Builds a frame from the look vector: edge is perpendicular to both look and up, rear is
     * perpendicular to edge and look, and the blade axis is the edge tilted 7 degrees toward rear.
     */
    private void updateAim(Player p) {
        Vec3 d = p.getLookAngle().normalize();
        Vec3 edge = d.cross(p.getUpVector(1)).normalize();
        Vec3 rear = edge.cross(d).normalize();
        double radians = Math.toRadians(7.0);
        entityData.set(DIRECTION, d.toVector3f());
        entityData.set(AXIS, edge.scale(Math.cos(radians)).add(rear.scale(Math.sin(radians))).toVector3f());
    }

    /** Offset of the blade edge at sample u in [-1, 1]. */
    public Vec3 edgeOffset(double u) {
        return SlashStats.edge(bladeAxis(), direction(), WorldSlash.LENGTH,
                1.0F, u, SAG);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Keeps the newest slash per owner in the client map, replacing an entry that is
            // removed or born no later than this one.
            WorldSlashEntity current = CLIENT_BY_OWNER.get(ownerId());
            if (current == null
                    || current == this
                    || current.isRemoved()
                    || current.born() <= born()) {
                CLIENT_BY_OWNER.put(ownerId(), this);
            }
            setPos(renderCenter(0));
            return;
        }

        ServerLevel server = (ServerLevel) level();
        // The owner is resolved through the player list, so an owner who has logged out yields
        // null.
        ServerPlayer p = ownerUuid == null ? null : server.getServer().getPlayerList().getPlayer(ownerUuid);

        if (fading()) {
            // A fading blade does nothing else until FADE_TICKS have passed.
            if (fadeAge(0) >= FADE_TICKS) discard();
            return;
        }

        if (casting()) {
            // Any of these conditions during the charge cancels the slash outright instead of
            // fading it.
            if (p == null || !p.isAlive() || p.isSpectator()
                    || !AbilityManager.isSukuna(p)
                    || DomainManager.stunned(p)
                    || DomainManager.casting(p)
                    || Knockout.active(p)) {
                discard();
                return;
            }
            // Re-aiming on every casting tick means the direction locks at the value set on the
            // final casting tick.
            updateAim(p);
            setPos(SlashEntity.hand(p));
            int age = (int) age(0);
            // round(48.6) - 40 = 9, so the charge sound plays at age 9.
            int cuePoint = Math.round(castTicks()) - 40;
            if (age == cuePoint) {
                server.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                        SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.5F, 0.75F);
            }
            // floor(48.6) = 48: the last casting tick records origin, caster box and eye, and
            // plays the launch sounds.
            if (age == Math.floor(castTicks())) {
                entityData.set(ORIGIN, position().toVector3f());
                casterBox = p.getBoundingBox();
                launchEye = p.getEyePosition();
                server.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                        ModSounds.SLASH_AMPLIFIED.get(), SoundSource.PLAYERS, 2.2F, 0.62F);
                server.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.6F, 1.35F);
            }
            return;
        }

        // Once launched, losing the owner fades the blade instead of discarding it.
        if (p == null || !p.isAlive()) {
            beginFade();
            return;
        }

        // Takes the launch snapshot here if the age-48 tick did not, so terrain and strike always
        // have casterBox and launchEye.
        if (launchEye == null) {
            entityData.set(ORIGIN, position().toVector3f());
            casterBox = p.getBoundingBox();
            launchEye = p.getEyePosition();
        }

        Vec3 from = position();
        // Step is the scheduled distance minus traveled, capped to 0..2.145 and then to the
        // remaining range. At age 49 it is 0.4 × 2.145 = 0.858, and after that 2.145 per tick.
        double step = Math.min(2.1450000000000005, Math.max(0.0,
                (age(0) - castTicks()) * 2.1450000000000005 - traveled));
        step = Math.max(0.0, Math.min(step, range() - traveled));
        Vec3 to = from.add(direction().scale(step));
        // Entities are struck only along the step that terrain allowed, so targets behind a
        // stopping block are not hit.
        double allowed = terrain(server, p, from, to, step);
        to = from.add(direction().scale(allowed));
        strike(server, p, from, to);
        setPos(to);
        traveled += allowed;
        // The 1e-5 tolerance separates a step clipped by terrain from a full step before deciding
        // between a blocked fade and an end-of-range fade.
        if (allowed < step - 1.0e-5) {
            entityData.set(BLOCKED, true);
            beginFade();
        } else if (traveled >= range() - 1.0e-5) {
            beginFade();
        }
    }

    /**
     * STOP freezes the client render point and FADE starts the fade clock.
     */
    private void beginFade() {
        entityData.set(STOP, position().toVector3f());
        entityData.set(FADE, level().getGameTime());
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Shrinks edge offsets so entity hits use HIT_LENGTH instead of the full blade LENGTH.
     */
    private double hitScale() {
        return WorldSlash.HIT_LENGTH / WorldSlash.LENGTH;
    }

    /**
     * Sweeps each sample point from its start to its end and reports a hit if the start lies
     * inside the inflated box or the segment clips it.
     */
    private boolean intersects(AABB box, Vec3 from, Vec3 to, double inflate, double scale) {
        AABB expanded = box.inflate(inflate);
        for (int i = 0; i <= SAMPLES; i++) {
            double u = -1.0 + 2.0 * i / SAMPLES;
            Vec3 offset = edgeOffset(u).scale(scale);
            Vec3 a = from.add(offset);
            Vec3 b = to.add(offset);
            if (expanded.contains(a) || expanded.clip(a, b).isPresent()) return true;
        }
        return false;
    }

    /** Moving cutting-edge collision against entities, using the shorter hit length. */
    private void strike(ServerLevel server, ServerPlayer p, Vec3 from, Vec3 to) {
        // Broad-phase search box: half the hit length plus hit radius plus a 0.25 margin around
        // the step.
        AABB area = new AABB(from, to).inflate(WorldSlash.HIT_LENGTH / 2.0
                + WorldSlash.HIT_RADIUS + 0.25);
        for (Entity e : server.getEntities(this, area, e -> e.isAlive() && TechniqueHits.target(e, p))) {
            // Skips entities that TechniqueHits.inFront rejects relative to the launch eye and the
            // flight direction.
            if (launchEye != null && !TechniqueHits.inFront(e, launchEye, direction())) continue;
            if (!(e instanceof LivingEntity target) || hit.contains(e.getUUID())
                    || !intersects(e.getBoundingBox(), from, to, WorldSlash.HIT_RADIUS, hitScale())) {
                continue;
            }
            // Players are damaged only if the owner may harm them.
            if (e instanceof Player other && !p.canHarmPlayer(other)) continue;
            // The UUID is recorded before WorldSlash.hit runs, which keeps the once-per-slash
            // rule.
            hit.add(e.getUUID());
            WorldSlash.hit(server, target, p, this, direction());
        }
    }

    /** Sweeps the edge through nearby blocks: breakable ones are queued, others stop the blade short of contact. */
    private double terrain(ServerLevel server, ServerPlayer p, Vec3 from, Vec3 to, double step) {
        AABB area = new AABB(from, to).inflate(WorldSlash.LENGTH / 2.0F
                + WorldSlash.THICKNESS + 0.25);
        ArrayList<BlockPos> contacts = new ArrayList<>();
        double allowed = step;
        double edge = WorldSlash.THICKNESS / 2.0F;
        // Normal of the blade plane. Blocks whose centers lie more than reach from that plane are
        // skipped; if the axis is parallel to the direction there is no plane, and the filter is
        // off.
        Vec3 sheet = bladeAxis().cross(direction());
        boolean flat = sheet.lengthSqr() > 1.0e-8;
        if (flat) sheet = sheet.normalize();
        double reach = edge + 1.6;

        for (BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor(area.minX), (int) Math.floor(area.minY), (int) Math.floor(area.minZ),
                (int) Math.floor(area.maxX), (int) Math.floor(area.maxY), (int) Math.floor(area.maxZ))) {
            if (flat && Math.abs(sheet.dot(Vec3.atCenterOf(pos).subtract(from))) > reach) continue;
            if (!server.hasChunkAt(pos)) continue;
            BlockState state = server.getBlockState(pos);
            // Air and bedrock are ignored entirely, so bedrock neither breaks nor stops the blade.
            if (state.isAir() || state.is(Blocks.BEDROCK)) continue;
            VoxelShape shape = state.getCollisionShape(server, pos);
            if (shape.isEmpty()) continue;
            // Smallest distance any sample travels before entering a collision box inflated by
            // half the thickness; it is 0 if a sample starts inside.
            double contact = Double.POSITIVE_INFINITY;
            for (AABB bounds : shape.toAabbs()) {
                AABB box = bounds.move(pos).inflate(edge);
                for (int i = 0; i <= SAMPLES; i++) {
                    double u = -1.0 + 2.0 * i / SAMPLES;
                    Vec3 offset = edgeOffset(u);
                    Vec3 a = from.add(offset);
                    Vec3 b = to.add(offset);
                    Vec3 point = box.contains(a) ? a : box.clip(a, b).orElse(null);
                    if (point != null) contact = Math.min(contact, a.distanceTo(point));
                }
            }
            if (!Double.isFinite(contact)) continue;
            if (CasterSupport.isSupport(casterBox, pos.getX(), pos.getY(), pos.getZ())) continue;
            // Blocks with a non-negative destroy speed that the owner may interact with become
            // break candidates. Any other block stops the blade 0.01 short of contact.
            if (state.getDestroySpeed(server, pos) >= 0 && server.mayInteract(p, pos)) {
                contacts.add(pos.immutable());
            } else {
                allowed = Math.min(allowed, Math.max(0, contact - 0.01));
            }
        }

        // Candidates are re-tested against the shortened path as full unit cubes, so blocks beyond
        // a stopping point are not queued.
        Vec3 end = from.add(direction().scale(allowed));
        for (BlockPos pos : contacts) {
            if (intersects(new AABB(pos), from, end, edge, 1.0)) {
                TechniqueBlockBreaking.queue(server, pos);
            }
        }
        return allowed;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The two-argument remove clears the client entry only while it still maps to this entity.
        if (level().isClientSide()) CLIENT_BY_OWNER.remove(ownerId(), this);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults give a +Z direction and +X axis, with FADE = -1 meaning not fading.
        builder.define(OWNER, -1);
        builder.define(BLOCKED, false);
        builder.define(BORN, 0L);
        builder.define(FADE, -1L);
        builder.define(ORIGIN, new Vector3f());
        builder.define(DIRECTION, new Vector3f(0, 0, 1));
        builder.define(AXIS, new Vector3f(1, 0, 0));
        builder.define(STOP, new Vector3f());
    }

    /**
     * Nothing is saved, so owner, traveled distance and launch snapshot do not survive a reload.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * The blade cannot be damaged, targeted or attacked.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    /**
     * Rendered only within 160 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 160.0 * 160.0; }
}
