/*
 * Runs a slash made of six lines that is held in front of its owner while it charges, then flies
 * along the aim, hurting entities and cutting blocks. It stops when it reaches its range, is
 * blocked, or meets an Infinity shield. Its state lives in synched entity data, so the client
 * derives position, unfold and fade from the birth and fade times and sends nothing back. On the
 * server, setup records owner, birth time and aim before the first tick. Each tick then checks the
 * owner, handles the fade and the charge, and captures launch state once. After that it measures
 * the step, probes for Infinity, clips the step against terrain, strikes, moves, and ends or
 * fades. On clients, CLIENT_BY_OWNER keeps one grid per owner id.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaCopy;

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

public final class SlashGridEntity extends Entity {
    private static final EntityDataAccessor<Boolean> SUKUNA_RANGE = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AMPLIFIED = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BLOCKED = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.INT);
    /**
     * Game time recorded by setup; age, cast timing and flight distance are all measured from it.
     */
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.LONG);
    /**
     * Stays at -1 while the grid is active (see defineSynchedData); otherwise holds the game tick
     * when the fade began.
     */
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.LONG);
    /**
     * Launch point that render and flight distances are measured from.
     */
    private static final EntityDataAccessor<Vector3fc> ORIGIN = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DIRECTION = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> RIGHT = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> UP = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Position frozen at the start of the fade, so a fading grid renders in place.
     */
    private static final EntityDataAccessor<Vector3fc> STOP = SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> TRUE_FORM =
            SynchedEntityData.defineId(SlashGridEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Filled and emptied only on the client, keyed by owner entity id, by tick, remove and
     * onClientRemoval.
     */
    public static final Map<Integer, SlashGridEntity> CLIENT_BY_OWNER = new HashMap<>();
    private static final int ERASE_FLAGS =
            net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                    | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE
                    | net.minecraft.world.level.block.Block.UPDATE_SUPPRESS_DROPS;
    /**
     * UUIDs already damaged, so each entity is hurt at most once per grid.
     */
    private final Set<UUID> hit = new HashSet<>();
    /**
     * Server-only distance flown so far; it is neither synched nor saved.
     */
    private double traveled;
    /**
     * Owner bounding box at launch; terrain uses it to spare blocks CasterSupport reports as
     * support.
     */
    private AABB casterBox;
    /**
     * Null until launch state is captured; strike uses it for the in-front test.
     */
    private Vec3 launchEye;

    public SlashGridEntity(EntityType<? extends SlashGridEntity> type, Level level) {
        super(type, level);
        // No physics, so the grid passes through terrain and moves only by setPos.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * An amplified grid starts at the cast point, 2.2 blocks ahead, and sets its origin on its
     * first flight tick in tick. Other grids set their origin at start(), 0.8 blocks ahead, and
     * capture launch state here, so that branch of tick is skipped.
     */
    public void setup(Player p, boolean amplified) {
        entityData.set(SUKUNA_RANGE, AbilityManager.isSukuna(p));
        entityData.set(AMPLIFIED, amplified);
        entityData.set(OWNER, p.getId());
        entityData.set(BORN, level().getGameTime());
        entityData.set(TRUE_FORM, SukunaTrueForm.active(p));
        updateAim(p);
        if (amplified) setPos(castPoint(p, 1.0F));
        else {
            Vec3 start = start(p);
            setPos(start);
            entityData.set(ORIGIN, start.toVector3f());
            casterBox = p.getBoundingBox();
            launchEye = p.getEyePosition();
        }
    }

    public boolean amplified() {
        return entityData.get(AMPLIFIED);
    }

    public boolean trueForm() {
        return entityData.get(TRUE_FORM);
    }

    public boolean blocked() {
        return entityData.get(BLOCKED);
    }

    public long born() {
        return entityData.get(BORN);
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    /**
     * Resolves the synched id each call; null if that entity is not loaded or is not a player.
     */
    public Player owner() {
        return level().getEntity(ownerId()) instanceof Player p ? p : null;
    }

    /**
     * Stat range, raised 10% for the Sukuna flag, e.g. 20 becomes 22, then multiplied by
     * SukunaTrueForm.range for the owner.
     */
    public double range() {
        return stats().range() * (entityData.get(SUKUNA_RANGE) ? 1.1 : 1.0)
                * SukunaTrueForm.range(owner());
    }

    public SlashGridStats stats() {
        return SlashGridStats.of(amplified(), trueForm());
    }

    public Vec3 direction() {
        return new Vec3(entityData.get(DIRECTION));
    }

    public Vec3 right() {
        return new Vec3(entityData.get(RIGHT));
    }

    public Vec3 up() {
        return new Vec3(entityData.get(UP));
    }

    /**
     * Whole ticks since birth plus the render partial tick, for smooth interpolation.
     */
    public float age(float partial) {
        return level().getGameTime() - born() + partial;
    }

    public float castTicks() {
        // The Sukuna flag shortens the charge by 10%, e.g. 20 ticks becomes 18.
        return stats().castTicks() * (entityData.get(SUKUNA_RANGE) ? 0.9F : 1.0F);
    }

    public boolean casting() {
        return age(0.0F) < castTicks();
    }

    public float castProgress(float partial) {
        // A zero or negative cast time counts as fully cast, which avoids dividing by zero.
        return castTicks() <= 0.0F ? 1.0F : Math.clamp(age(partial) / castTicks(), 0.0F, 1.0F);
    }

    public boolean fading() {
        return entityData.get(FADE) >= 0L;
    }

    public float fade(float partial) {
        // The fade runs over 10 ticks; 5 ticks after FADE it gives 0.5, and the server discards
        // the grid at 1.0.
        return fading() ? Math.clamp((level().getGameTime() - entityData.get(FADE) + partial) / 10.0F, 0.0F, 1.0F) : 0.0F;
    }

    public float flightAge(float partial) {
        // Once fading, flight age is frozen at the fade tick, so unfolding stops.
        float end = fading() ? entityData.get(FADE) - born() : age(partial);
        return Math.max(0.0F, end - castTicks());
    }

    public float extent(float partial) {
        // A fixed small extent while charging; after that, SlashGridStats.unfold grows it with
        // flight age.
        if (casting()) return 0.22F;
        return SlashGridStats.unfold(flightAge(partial));
    }

    public double traveled() {
        return traveled;
    }

    /**
     * Same distance formula as renderCenter; when fading it uses the actual origin-to-stop
     * distance instead.
     */
    public double flown(float partial) {
        if (casting()) return 0.0;
        if (fading()) return new Vec3(entityData.get(STOP)).distanceTo(new Vec3(entityData.get(ORIGIN)));
        return Math.clamp(flightAge(partial) * stats().speed(), 0.0, range());
    }

    public static Vec3 start(Player p) {
        return p.getEyePosition().add(p.getLookAngle().normalize().scale(0.8));
    }

    public static Vec3 castPoint(Player p, float partial) {
        return p.getEyePosition(partial).add(p.getViewVector(partial).normalize().scale(2.2));
    }

    public Vec3 renderCenter(float partial) {
        Player p = owner();
        if (casting() && p != null) return castPoint(p, partial);
        if (fading()) return new Vec3(entityData.get(STOP));
        double distance = Math.clamp(flightAge(partial) * stats().speed(), 0.0, range());
        return new Vec3(entityData.get(ORIGIN)).add(direction().scale(distance));
    }

    /**
     * Builds an orthonormal frame: right is look crossed with the player's up vector, and up is
     * right crossed with look.
     */
    private void updateAim(Player p) {
        Vec3 dir = p.getLookAngle().normalize();
        Vec3 right = dir.cross(p.getUpVector(1.0F)).normalize();
        Vec3 up = right.cross(dir).normalize();
        entityData.set(DIRECTION, dir.toVector3f());
        entityData.set(RIGHT, right.toVector3f());
        entityData.set(UP, up.toVector3f());
    }

    /**
     * Returns the line's two end offsets relative to the grid centre, with width scaled by
     * widthScale and half-length by extent.
     */
    public Vec3[] line(int index, float extent) {
        return SlashGridStats.line(index, right().scale(stats().widthScale()), up(), stats().half() * extent);
    }

    public static int lineCount() {
        return 6;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients do not simulate; they only place the entity where the synched state says.
        if (level().isClientSide()) {
            // Keep the newest grid per owner; ties go to the higher entity id.
            SlashGridEntity current = CLIENT_BY_OWNER.get(ownerId());
            if (current == null
                    || current == this
                    || current.isRemoved()
                    || current.born() < born()
                    || (current.born() == born() && current.getId() < getId()))
                CLIENT_BY_OWNER.put(ownerId(), this);
            setPos(renderCenter(0.0F));
            return;
        }
        Player p = owner();
        // Discard if the owner is gone, dead or spectating, has neither slashes nor the copied
        // technique, or is stunned by a domain.
        if (p == null
                || !p.isAlive()
                || p.isSpectator()
                || !(AbilityManager.hasSlashes(p)
                || YutaCopy.has(p, amplified() ? Technique.AMPLIFIED_SLASH_GRID : Technique.SLASH_GRID))
                || DomainManager.stunned(p)) {
            discard();
            return;
        }
        // A fading grid stays still until the 10-tick fade finishes.
        if (fading()) {
            if (fade(0.0F) >= 1.0F) discard();
            return;
        }
        // While charging, the grid re-aims and follows the owner's cast point every tick.
        if (casting()) {
            updateAim(p);
            setPos(castPoint(p, 1.0F));
            return;
        }
        // First flight tick of an amplified grid: freeze the aim, origin and caster state here.
        if (launchEye == null) {
            updateAim(p);
            setPos(castPoint(p, 1.0F));
            entityData.set(ORIGIN, position().toVector3f());
            casterBox = p.getBoundingBox();
            launchEye = p.getEyePosition();
        }
        ServerLevel server = (ServerLevel) level();
        Vec3 from = position();
        // The step catches up to speed × flight ticks but moves at most one speed per tick and
        // never past range. E.g. speed 2, 3 flight ticks, traveled 4, range 20: min(2, 6−4, 16) =
        // 2.
        double step = Math.max(0.0, Math.min(
                Math.min(
                        stats().speed(),
                        Math.max(0.0, (age(0.0F) - castTicks()) * stats().speed() - traveled)),
                range() - traveled));
        Vec3 to = from.add(direction().scale(step));
        float extent = extent(0.0F);
        InfinityFlow.Hit shield = null;
        // Probes run only when some Infinity is active.
        if (AbilityManager.anyInfinity()) {
            // Sample seven points along each line to test against Infinity.
            Vec3[] probes = new Vec3[lineCount() * 7];
            for (int i = 0; i < lineCount(); i++) {
                Vec3[] ends = line(i, extent);
                for (int j = 0; j < 7; j++)
                    probes[i * 7 + j] = ends[0].lerp(ends[1], j / 6.0);
            }
            shield = InfinityFlow.first(
                    this,
                    p,
                    from,
                    to,
                    stats().thicknessAt(extent) * 0.5,
                    probes);
        }
        // With a shield, movement is capped at the distance to where the shield stops the sweep.
        double limit = shield == null ? step : from.distanceTo(shield.end(from, to));
        double allowed = terrain(
                server, p, from, from.add(direction().scale(limit)), limit, extent);
        to = from.add(direction().scale(allowed));
        // Strikes over the clipped segment before moving, so nothing beyond a blocking block or
        // shield is hit.
        strike(server, p, from, to, extent);
        setPos(to);
        traveled += allowed;
        // Reaching the shield emits and discards at once with no fade; a terrain stop marks
        // BLOCKED and fades; reaching range also fades. All use a 1e-5 tolerance.
        if (shield != null && allowed >= limit - 1.0E-5)
            {
                shield.emit(3, true);
				discard();
			}
        else if (allowed < step - 1.0E-5) {
            entityData.set(BLOCKED, true);
            beginFade();
        } else if (traveled >= range() - 1.0E-5) beginFade();
    }

    /**
     * STOP freezes renderCenter and flown, and FADE starts the fade clock.
     */
    private void beginFade() {
        entityData.set(STOP, position().toVector3f());
        entityData.set(FADE, level().getGameTime());
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Callers treat a non-finite result as no contact and a finite one as the distance along the
     * sweep where contact begins.
     */
    private double contact(AABB box, Vec3 from, Vec3 to, float extent) {
        return SlashGridStats.contact(
                box, from, to, right().scale(stats().widthScale()), up(), stats().half() * extent);
    }

    private void strike(ServerLevel server, Player p, Vec3 from, Vec3 to, float extent) {
        // Broad query box; the exact sweep test below rejects the extras.
        AABB area =
                new AABB(from, to)
                        .inflate(stats().half() * extent * 1.5 * stats().widthScale()
                                + stats().hitRadiusAt(extent) + 0.5);
        for (Entity e : server.getEntities(
                this,
                area,
                e ->
                        e.isAlive()
                                && TechniqueHits.target(
                                        e, p))) {
            // Skips entities that TechniqueHits.inFront rejects relative to the launch eye and
            // flight direction.
            if (launchEye != null && !TechniqueHits.inFront(e, launchEye, direction())) continue;
            // Only living, not-yet-hit entities whose box, inflated by the hit radius, touches the
            // swept lines.
            if (!(e instanceof LivingEntity target)
                    || hit.contains(e.getUUID())
                    || !Double.isFinite(
                            contact(
                                    e.getBoundingBox()
                                            .inflate(stats().hitRadiusAt(extent)),
                                    from,
                                    to,
                                    extent)))
                continue;
            if (e instanceof Player other && !p.canHarmPlayer(other)) continue;
            // Recorded before hurting, so a failed hurt is not retried on later ticks.
            hit.add(e.getUUID());
            target.hurtServer(
                    server,
                    TechniqueDamageSources.technique(this, p),
                    Progression.damage(p, amplified() ? Technique.AMPLIFIED_SLASH_GRID : Technique.SLASH_GRID, stats().damage()));
        }
    }

    // Returns how far the grid may move this tick; breakable blocks within that distance are queued for cutting.
    private double terrain(
            ServerLevel server, Player p, Vec3 from, Vec3 to, double step, float extent) {
        // Half the line thickness; block boxes are inflated by it so the lines cut with width.
        double edge = stats().thicknessAt(extent) / 2.0F;
        // Blocks to cut, with their contact distance, merged across all six lines.
        HashMap<BlockPos, Double> cut = new HashMap<>();
        double allowed = step;
        for (int l = 0; l < lineCount(); l++) {
            Vec3[] ends = line(l, extent);
            // Box covering one line at both ends of the sweep, with 0.05 margin beyond the edge.
            AABB area =
                    new AABB(from.add(ends[0]), from.add(ends[1]))
                            .minmax(new AABB(to.add(ends[0]), to.add(ends[1])))
                            .inflate(edge + 0.05);
            for (BlockPos pos :
                    BlockPos.betweenClosed(
                            (int) Math.floor(area.minX),
                            (int) Math.floor(area.minY),
                            (int) Math.floor(area.minZ),
                            (int) Math.floor(area.maxX),
                            (int) Math.floor(area.maxY),
                            (int) Math.floor(area.maxZ))) {
                // A block already met by an earlier line keeps that line's contact distance.
                if (cut.containsKey(pos)) continue;
                // Unloaded chunks are skipped rather than loaded.
                if (!server.hasChunkAt(pos)) continue;
                BlockState state = server.getBlockState(pos);
                if (state.isAir() || state.is(Blocks.BEDROCK)) continue;
                VoxelShape shape = state.getCollisionShape(server, pos);
                // Falls back to the outline shape, so blocks with no collision can still be cut.
                if (shape.isEmpty()) shape = state.getShape(server, pos);
                if (shape.isEmpty()) continue;
                double contact = Double.POSITIVE_INFINITY;
                for (AABB bounds : shape.toAabbs())
                    contact =
                            Math.min(
                                    contact,
                                    contact(
                                            bounds.move(pos).inflate(edge),
                                            from,
                                            to,
                                            extent));
                if (!Double.isFinite(contact)) continue;
                boolean support = CasterSupport.isSupport(casterBox, pos.getX(), pos.getY(), pos.getZ());
                if (support) continue;
                // Breakable blocks the owner may edit are cut; unbreakable or protected ones stop
                // the grid 0.01 before contact.
                if (state.getDestroySpeed(server, pos) >= 0.0F
                        && server.mayInteract(p, pos)) cut.put(pos.immutable(), contact);
                else allowed = Math.min(allowed, Math.max(0.0, contact - 0.01));
            }
        }
        // Only blocks reached before the final stop are queued; e.g. with allowed 1.5, a block at
        // contact 2.0 stays.
        for (Map.Entry<BlockPos, Double> entry : cut.entrySet()) {
            if (entry.getValue() <= allowed + 1.0E-6)
                TechniqueBlockBreaking.queue(server, entry.getKey());
        }
        return allowed;
    }

    @Override
    public void remove(RemovalReason reason) {
        // remove(key, value) leaves the map alone when a newer grid already replaced this one.
        if (level().isClientSide()) CLIENT_BY_OWNER.remove(ownerId(), this);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SUKUNA_RANGE, false);
        b.define(AMPLIFIED, false);
        b.define(BLOCKED, false);
        // -1 resolves to no entity, so owner() returns null.
        b.define(OWNER, -1);
        b.define(BORN, 0L);
        b.define(FADE, -1L);
        b.define(ORIGIN, new Vector3f());
        b.define(DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
        b.define(RIGHT, new Vector3f(1.0F, 0.0F, 0.0F));
        b.define(UP, new Vector3f(0.0F, 1.0F, 0.0F));
        b.define(STOP, new Vector3f());
        b.define(TRUE_FORM, false);
    }

    /**
     * Nothing is saved, so traveled, hit and launch state are not kept across reloads.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public boolean hurtServer(ServerLevel l, DamageSource source, float damage) {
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so it renders up to 128 blocks away.
        return distance < 16384.0;
    }
}
