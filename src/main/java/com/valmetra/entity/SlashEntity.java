/*
 * Runs one Dismantle slash as an entity whose synced data carries the state that both server and
 * clients read. On the server, setup copies caster flags into that data, the cast phase keeps the
 * slash at the caster's hand and re-aims it, and the first flight tick fixes the origin, the
 * caster's box and the eye point. Each later tick takes a step allowed by the clock, shortens it
 * at Infinity fields and terrain, damages entities along the swept segment, and begins a fade when
 * the slash is blocked or reaches its range. Slashes launched through launchAdapted take a
 * separate path with a fixed 26-block reach against one target. On clients, tick records the slash
 * as its owner's newest one and places it with renderCenter.
 */
package com.valmetra.entity;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.SlashStats;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaCopy;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The Dismantle slash. Flight, hits and block collision run on the server; clients only render it. */
public final class SlashEntity extends Entity {
    /**
     * When true, flightSpeed multiplies the base 1.25 blocks per tick by 1.3, giving 1.625.
     */
    private static final EntityDataAccessor<Boolean> VOLLEY = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Captured from the caster at setup; range() multiplies by 1.1 and castTicks() by 0.9 when it
     * is set.
     */
    private static final EntityDataAccessor<Boolean> SUKUNA_RANGE = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AMPLIFIED = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> VERTICAL = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set when terrain cut a flight step short, just before the fade begins.
     */
    private static final EntityDataAccessor<Boolean> BLOCKED = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Entity id of the caster, -1 until set; tick uses it to find the owner and to key
     * CLIENT_BY_OWNER.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHAIN = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at setup; age, the cast phase and the client's predicted position all derive from
     * it.
     */
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time the fade began, or -1 while the slash is not fading, because fading() tests for >=
     * 0.
     */
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.LONG);
    /**
     * Start of flight, fixed on the first flight tick; renderCenter measures flown distance from
     * here.
     */
    private static final EntityDataAccessor<org.joml.Vector3fc> ORIGIN = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<org.joml.Vector3fc> DIRECTION = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<org.joml.Vector3fc> AXIS = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Point where the slash ended, written by beginFade and used for both the fade position and
     * flown().
     */
    private static final EntityDataAccessor<org.joml.Vector3fc> STOP = SynchedEntityData.defineId(SlashEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Client-only map of each owner's newest slash. It is filled in tick and cleared on removal.
     */
    public static final Map<Integer, SlashEntity> CLIENT_BY_OWNER = new HashMap<>();
    /**
     * Edge span checked against terrain by non-amplified slashes; at 0 only the middle sample
     * (edge 0, reached at i = 20) can touch a block.
     */
    private static final double SOLID_SPAN = 0;
    private static final int ERASE_FLAGS = 50;

    /**
     * UUIDs of entities this slash already damaged, so that each one is hurt at most once even
     * though the sweeps of successive ticks overlap.
     */
    private final Set<java.util.UUID> hit = new HashSet<>();
    /**
     * Server-side sum of the distances actually moved; it caps each step against range() and the
     * flight budget.
     */
    private double traveled;
    /**
     * Caster's bounding box at launch; terrain() treats the blocks it finds under it as support.
     */
    private AABB casterBox;
    /**
     * Null until the first flight tick, so it marks launch and lets that setup run once; strike()
     * also uses it as the point for its in-front test.
     */
    private Vec3 launchEye;
    /**
     * Set only by launchAdapted; when it is non-null, tick sends every server tick to
     * advanceAdapted.
     */
    private MahoragaEntity adaptedCaster;
    private net.minecraft.server.level.ServerPlayer adaptedTarget;
    /**
     * Number of intervals along the blade edge, giving 41 sample points spaced 0.05 apart from -1
     * to 1.
     */
    private static final int SAMPLES = 40;

    /**
     * No physics or gravity apply, because each tick sets the position directly.
     */
    public SlashEntity(EntityType<? extends SlashEntity> type, Level level) { super(type, level); noPhysics = true; setNoGravity(true); }

    /** Configures this slash from its caster before it becomes live. */
    public void setup(Player caster, boolean amplified, boolean vertical) { setup(caster, amplified, vertical, 0); }
    /** Configures a chain segment; later segments of a Sukuna non-amplified slash fly as a volley. */
    public void setup(Player caster, boolean amplified, boolean vertical, int chain) {
        entityData.set(SUKUNA_RANGE, AbilityManager.isSukuna(caster)); entityData.set(AMPLIFIED, amplified);
        entityData.set(VERTICAL, vertical); entityData.set(OWNER, caster.getId()); entityData.set(CHAIN, chain);
        if (chain > 0 && AbilityManager.isSukuna(caster) && !amplified) markVolley();
        entityData.set(BORN, level().getGameTime()); updateAim(caster); setPos(hand(caster));
    }

    /** Launches a slash from Mahoraga straight at the given target, skipping the cast phase. */
    public void launchAdapted(MahoragaEntity caster, net.minecraft.server.level.ServerPlayer target) {
        // Aims from Mahoraga's eye at the centre of the target's box; if that line is nearly
        // vertical the cross product with up is near zero, so the x axis is used as the blade
        // axis.
        adaptedCaster = caster; adaptedTarget = target;
        Vec3 eye = caster.getEyePosition(), dir = target.getBoundingBox().getCenter().subtract(eye).normalize();
        Vec3 axis = dir.cross(new Vec3(0, 1, 0)); if (axis.lengthSqr() < 1E-6) axis = new Vec3(1, 0, 0);
        axis = axis.normalize().add(0, .32, 0).normalize(); // a low diagonal, not a vertical edge
        entityData.set(OWNER, caster.getId()); entityData.set(ORIGIN, eye.toVector3f());
        entityData.set(DIRECTION, dir.toVector3f()); entityData.set(AXIS, axis.toVector3f());
        // BORN is set back by ceil(castTicks()), which is 4 here because SUKUNA_RANGE stays false,
        // so age(0) is already 4 and casting() is false on the first tick.
        entityData.set(BORN, level().getGameTime() - (long)Math.ceil(castTicks())); setPos(eye);
    }
    /**
     * Server step for adapted slashes; the slash is discarded once the caster or target is gone,
     * the target dies, or the two are no longer enemies.
     */
    private void advanceAdapted(ServerLevel level) {
        if (fading()) { if (fade(0) >= 1) discard(); return; }
        if (adaptedCaster.isRemoved() || adaptedTarget.isRemoved() || !adaptedTarget.isAlive() || !adaptedCaster.enemy(adaptedTarget)) {
            discard(); return;
        }
        // Adapted slashes get a fixed 26-block reach, as range() tells the client. The step is clamped so
        // traveled lands on 26; the 25.999 check allows for rounding.
        Vec3 from = position(), step = direction().scale(Math.min(flightSpeed(), 26D - traveled)), to = from.add(step);
        // Only block colliders count, and fluids are ignored; a hit moves the end of the step to
        // the contact point.
        BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = wall.getType() != HitResult.Type.MISS; if (blocked) to = wall.getLocation();
        // Checks the whole edge (span 1) against the target's box inflated by the target radius.
        if (intersects(adaptedTarget.getBoundingBox(), from, to, stats().targetRadius(), 1)) {
            // The invulnerability timer is cleared so the 10 damage applies even if the target was
            // hurt just before; after a damaging hit that leaves the target alive, a limb sever is
            // tried with an index from 1 to 4.
            adaptedTarget.invulnerableTime = 0;
            if (adaptedTarget.hurtServer(level, TechniqueDamageSources.worldSlash(adaptedCaster, adaptedCaster), 10F)
                    && adaptedTarget.isAlive())
                ArmInjury.trySeverLimb(adaptedTarget, random.nextFloat(), 1 + random.nextInt(4), .2F);
            // Hitting the target ends the slash as if it had struck a wall, so an adapted slash
            // damages at most once.
            blocked = true;
        }
        traveled += from.distanceTo(to); setPos(to);
        if (blocked || traveled >= 25.999) beginFade();
    }
    public void markVolley() { entityData.set(VOLLEY, true); }
    public double flightSpeed() { return 1.25 * (entityData.get(VOLLEY) ? 1.3 : 1); }
    public boolean amplified() { return entityData.get(AMPLIFIED); }
    public boolean vertical() { return entityData.get(VERTICAL); }
    public boolean blocked() { return entityData.get(BLOCKED); }
    public int chain() { return entityData.get(CHAIN); }
    public long born() { return entityData.get(BORN); }
    public int ownerId() { return entityData.get(OWNER); }
    /**
     * Null whenever the owner id does not resolve to a Player, such as for a Mahoraga caster or an
     * unloaded owner.
     */
    public Player owner() { return level().getEntity(ownerId()) instanceof Player player ? player : null; }

    /** Sukuna's slashes reach farther; the true form scales the range further. Mahoraga's adapted slashes fly 26 blocks. */
    public double range() {
        if (level().getEntity(ownerId()) instanceof MahoragaEntity) return 26D;
        return 14.399999999999999 * (entityData.get(SUKUNA_RANGE) ? 1.1 : 1) * SukunaTrueForm.range(owner());
    }
    public SlashStats stats() { return SlashStats.of(amplified()); }
    public Vec3 direction() { return new Vec3(entityData.get(DIRECTION)); }
    public Vec3 bladeAxis() { return new Vec3(entityData.get(AXIS)); }
    public Vec3 origin() { return new Vec3(entityData.get(ORIGIN)); }

    /** Distance from the cast start. While casting this is exactly zero. */
    public double flown(float partialTick) {
        if (casting()) return 0;
        if (fading()) return new Vec3(entityData.get(STOP)).distanceTo(origin());
        return Math.clamp((age(partialTick) - castTicks()) * flightSpeed(), 0, range());
    }
    /**
     * Age in ticks since BORN, with partialTick added for smooth client interpolation.
     */
    public float age(float partialTick) { return level().getGameTime() - entityData.get(BORN) + partialTick; }
    /** Cast-start shimmer lasts 0.2 s normally and 0.18 s for Sukuna. */
    public float castTicks() { return 4F * (entityData.get(SUKUNA_RANGE) ? .9F : 1F); }
    public boolean casting() { return age(0) < castTicks(); }
    public boolean fading() { return entityData.get(FADE) >= 0; }
    /**
     * Rises linearly from 0 to 1 over the 12 ticks after FADE and stays 0 when the slash is not
     * fading.
     */
    public float fade(float partialTick) { return fading() ? Math.clamp((level().getGameTime() - entityData.get(FADE) + partialTick) / 12F, 0, 1) : 0; }
    /** Distance flown so far on the server. */
    public double traveled() { return traveled; }

    /**
     * Client-side position: at the owner's hand while casting, at STOP while fading, and otherwise
     * origin plus direction times the clock distance, the same formula that flown() uses.
     */
    public Vec3 renderCenter(float partialTick) {
        if (casting() && owner() != null) return hand(owner());
        if (fading()) return new Vec3(entityData.get(STOP));
        double flown = Math.clamp((age(partialTick) - castTicks()) * flightSpeed(), 0, range());
        return new Vec3(entityData.get(ORIGIN)).add(direction().scale(flown));
    }

    /**
     * Point 0.48 ahead of the eye, 0.29 toward the main-arm side and 0.26 below along the player's
     * up vector; a left main arm flips the side sign.
     */
    public static Vec3 hand(Player player) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(player.getUpVector(1)).normalize();
        double side = player.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
        return player.getEyePosition().add(look.scale(.48)).add(right.scale(.29 * side)).subtract(player.getUpVector(1).scale(.26));
    }

    /**
     * Builds a frame from the look vector: horizontal = look x up and vertical = horizontal x
     * look. The blade axis is cos(tilt)*horizontal + sin(tilt)*vertical, which stays unit length;
     * at 12 degrees that is about 0.978 and 0.208.
     */
    private void updateAim(Player player) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 horizontal = look.cross(player.getUpVector(1)).normalize();
        Vec3 vertical = horizontal.cross(look).normalize();
        // Flat slashes tilt 12 degrees off horizontal, vertical ones 78 degrees.
        double tilt = Math.toRadians(vertical() ? 78 : 12);
        entityData.set(DIRECTION, look.toVector3f());
        entityData.set(AXIS, horizontal.scale(Math.cos(tilt)).add(vertical.scale(Math.sin(tilt))).toVector3f());
    }

    public static float growth(float age) { return SlashStats.growth(age); }
    public Vec3 edgeOffset(double span) { return edgeOffset(span, age(0)); }
    /**
     * Age is shifted by 4 - castTicks so the growth curve lines up with the end of the cast; a
     * Sukuna slash (castTicks 3.6) grows as a normal slash would 0.4 ticks later.
     */
    public Vec3 edgeOffset(double span, float age) {
        return SlashStats.edge(bladeAxis(), direction(), stats().length(), growth(age + 4F - castTicks()), span);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Clients only track the newest slash per owner and reposition it from synced data; no
            // hit or terrain logic runs there.
            SlashEntity current = CLIENT_BY_OWNER.get(ownerId());
            // Track the newest slash per owner; on equal birth time the higher entity id wins.
            if (current == null || current == this || current.isRemoved() || current.born() < born()
                    || (current.born() == born() && current.getId() < getId()))
                CLIENT_BY_OWNER.put(ownerId(), this);
            setPos(renderCenter(0));
            return;
        }
        if (adaptedCaster != null) { advanceAdapted((ServerLevel) level()); return; }
        Player owner = owner();
        // The slash is discarded if the owner is missing, dead or spectating, is stunned, or has
        // neither slash abilities nor a copied Dismantle of the matching amplified kind.
        if (owner == null || !owner.isAlive() || owner.isSpectator()
                || (!AbilityManager.hasSlashes(owner) && !YutaCopy.has(owner, amplified() ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE))
                || DomainManager.stunned(owner)) {
            discard();
            return;
        }
        // A fading slash no longer moves; it is discarded once the 12-tick fade completes.
        if (fading()) { if (fade(0) >= 1) discard(); return; }
        // While casting, aim and hand position are refreshed every tick, so the launch uses the
        // owner's latest look.
        if (casting()) {
            updateAim(owner);
            setPos(hand(owner));
            return;
        }
        // Runs once on the first flight tick to take a final aim, fix ORIGIN at the hand, and
        // freeze the caster box and eye for later tests.
        if (launchEye == null) {
            updateAim(owner);
            setPos(hand(owner));
            entityData.set(ORIGIN, position().toVector3f());
            casterBox = owner.getBoundingBox();
            launchEye = owner.getEyePosition();
        }
        ServerLevel level = (ServerLevel) level();
        Vec3 from = position();
        // The clock allows (age - castTicks) * speed minus what has already been flown. For
        // example, at age 6, castTicks 4, speed 1.25 and traveled 1.25 this gives 1.25. The step
        // is then capped at one tick's speed and at the range left, and is never negative.
        double flightBudget = Math.max(0, (age(0) - castTicks()) * flightSpeed() - traveled);
        double step = Math.min(flightSpeed(), flightBudget);
        step = Math.max(0, Math.min(step, range() - traveled));
        Vec3 to = from.add(direction().scale(step));
        InfinityFlow.Hit field = null;
        // Infinity fields are tested only when at least one exists anywhere.
        if (AbilityManager.anyInfinity()) {
            // Probe nine points along the blade edge against Infinity fields.
            Vec3[] probes = new Vec3[9];
            // Nine probes at edge positions -1, -0.75, ... 1 are tested along with the centre
            // segment.
            for (int i = 0; i < probes.length; i++) probes[i] = edgeOffset(-1 + i * .25);
            field = InfinityFlow.first(this, owner, from, to, stats().thickness() * .5, probes);
        }
        // Limit is the distance to the field contact when a field is hit, otherwise the full step.
        double limit = field == null ? step : from.distanceTo(field.end(from, to));
        double allowed = terrain(level, owner, from, from.add(direction().scale(limit)), limit);
        to = from.add(direction().scale(allowed));
        // Entities are struck over the segment actually flown this tick, before the position
        // advances.
        strike(level, owner, from, to);
        setPos(to);
        traveled += allowed;
        // When the slash reached the field without terrain stopping it first, the field emits and
        // the slash is discarded with no fade. A shortened step marks the slash blocked, and
        // reaching range just fades; 1E-5 absorbs rounding.
        if (field != null && allowed >= limit - 1E-5) {
            field.emit(3, true);
            discard();
        }
        else if (allowed < step - 1E-5) { entityData.set(BLOCKED, true); beginFade(); }
        else if (traveled >= range() - 1E-5) beginFade();
    }

    /**
     * Starting FADE at the current time makes fading() true and fade() count up from 0.
     */
    private void beginFade() {
        // Record the stop point so clients render the fade where the slash ended.
        entityData.set(STOP, position().toVector3f()); entityData.set(FADE, level().getGameTime());
        setDeltaMovement(Vec3.ZERO);
    }

    private boolean intersects(AABB box, Vec3 from, Vec3 to, double inflate, double span) {
        return intersects(box, from, to, inflate, span, 1);
    }

    /**
     * Each sample inside the span is offset from the segment by edgeOffset scaled by reach. It
     * counts as contact if its start lies in the inflated box or its path clips the box; for
     * example, i = 0, 20 and 40 give edges -1, 0 and 1.
     */
    private boolean intersects(AABB box, Vec3 from, Vec3 to, double inflate, double span, double reach) {
        AABB expanded = box.inflate(inflate);
        // Sample the blade edge at evenly spaced points from one tip to the other.
        for (int i = 0; i <= SAMPLES; i++) {
            double edge = -1 + i * 2D / SAMPLES;
            // Only the part of the edge within the given span can make contact.
            if (Math.abs(edge) > span + 1E-9) continue;
            Vec3 offset = edgeOffset(edge).scale(reach);
            Vec3 fromEdge = from.add(offset), toEdge = to.add(offset);
            if (expanded.contains(fromEdge) || expanded.clip(fromEdge, toEdge).isPresent()) return true;
        }
        return false;
    }

    private void strike(ServerLevel level, Player owner, Vec3 from, Vec3 to) {
        // The query box covers the segment plus 0.65 of the blade length, which fits the 1.3 reach
        // used below, plus the target radius and 0.25.
        AABB sweep = new AABB(from, to).inflate(stats().length() / 2 * 1.3 + stats().targetRadius() + .25);
        for (Entity entity : level.getEntities(this, sweep, candidate -> candidate.isAlive() && TechniqueHits.target(candidate, owner))) {
            // An entity is skipped if it is behind the launch eye once launched, is not living,
            // was already hit, is missed by the 1.3-reach blade, or is a player the owner may not
            // harm.
            if (launchEye != null && !TechniqueHits.inFront(entity, launchEye, direction())
                    || !(entity instanceof LivingEntity target) || hit.contains(entity.getUUID())
                    || !intersects(entity.getBoundingBox(), from, to, stats().targetRadius(), 1, 1.3)
                    || (entity instanceof Player player && !owner.canHarmPlayer(player))) continue;
            // The UUID is recorded before damage, so the entity is never hit again by this slash
            // even if the damage fails.
            hit.add(entity.getUUID());
            // Yuji's non-amplified slashes deal 0.9x and Sukuna's deal 1.1x; the Yuji check comes
            // first, and Progression then scales the result per technique.
            float damage = stats().damage() * (AbilityManager.isYuji(owner) && !amplified() ? .9F
                    : AbilityManager.isSukuna(owner) ? 1.1F : 1);
            target.hurtServer(level, TechniqueDamageSources.technique(this, owner),
                    Progression.damage(owner, amplified() ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE, damage));
        }
    }

    /**
     * Returns how far along from->to the slash may move. For every block in the sweep it finds the
     * nearest sampled edge contact; stopping blocks lower the allowance to that contact minus
     * 0.01, and breakable blocks hit by an amplified slash are queued instead.
     */
    private double terrain(ServerLevel level, Player owner, Vec3 from, Vec3 to, double maximum) {
        AABB sweep = new AABB(from, to).inflate(stats().length() / 2 + stats().thickness() + .25);
        java.util.List<BlockPos> breakable = new java.util.ArrayList<>();
        double allowed = maximum;
        double span = amplified() ? 1 : SOLID_SPAN;
        double sweepRadius = stats().thickness() / 2;
        for (BlockPos pos : BlockPos.betweenClosed((int)Math.floor(sweep.minX), (int)Math.floor(sweep.minY),
                (int)Math.floor(sweep.minZ), (int)Math.floor(sweep.maxX), (int)Math.floor(sweep.maxY),
                (int)Math.floor(sweep.maxZ))) {
            // Positions in unloaded chunks are skipped and neither stop nor break.
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Air, bedrock and blocks with an empty collision shape are skipped, so they never
            // produce a contact.
            if (state.isAir() || state.is(Blocks.BEDROCK)) continue;
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double local = Double.POSITIVE_INFINITY;
            for (AABB part : shape.toAabbs()) {
                AABB blockBox = part.move(pos);
                // Amplified slashes widen block boxes by half the blade thickness; others shrink them
                // slightly so grazing contacts do not stop the slash.
                if (amplified()) blockBox = blockBox.inflate(sweepRadius);
                else blockBox = blockBox.deflate(Math.min(.035, Math.min(blockBox.getXsize(), Math.min(blockBox.getYsize(), blockBox.getZsize())) * .2));
                for (int i = 0; i <= SAMPLES; i++) {
                    double edge = -1 + i * 2D / SAMPLES;
                    // A non-amplified slash uses span SOLID_SPAN, so only the middle point counts;
                    // an amplified slash uses the whole edge.
                    if (Math.abs(edge) > span + 1E-9) continue;
                    Vec3 offset = edgeOffset(edge);
                    Vec3 fromEdge = from.add(offset), toEdge = to.add(offset);
                    Vec3 contact = blockBox.contains(fromEdge) ? fromEdge :
                            blockBox.clip(fromEdge, toEdge).orElse(null);
                    // Distance is measured from the edge point's start, so a point that begins
                    // inside the box gives 0.
                    if (contact != null) local = Math.min(local, fromEdge.distanceTo(contact));
                }
            }
            // An infinite distance means no sampled point touched this block.
            if (!Double.isFinite(local)) continue;
            // Amplified slashes collect blocks that have a non-negative destroy speed, that the
            // owner may interact with, and that are not caster support. Support is ignored, and
            // every other contact, including every contact of a non-amplified slash, stops the
            // slash.
            if (amplified() && state.getDestroySpeed(level, pos) >= 0 && level.mayInteract(owner, pos) && !CasterSupport.isSupport(casterBox, pos.getX(), pos.getY(), pos.getZ()))
                breakable.add(pos.immutable()); // Does not stop the slash; broken below.
            else if (amplified() && CasterSupport.isSupport(casterBox, pos.getX(), pos.getY(), pos.getZ())) {
                // Blocks supporting the caster neither stop nor break an amplified slash.
            } else allowed = Math.min(allowed, Math.max(0, local - .01));
        }
        // Only collected blocks that the full-edge blade actually crosses before the final stop
        // point are queued for breaking.
        Vec3 claimedEnd = from.add(direction().scale(allowed));
        for (BlockPos pos : breakable) {
            AABB blockBox = new AABB(pos);
            if (intersects(blockBox, from, claimedEnd, sweepRadius, 1))
                TechniqueBlockBreaking.queue(level, pos);
        }
        return allowed;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The two-argument remove drops the entry only while it still maps to this slash, so a
        // newer slash from the same owner is kept.
        if (level().isClientSide()) CLIENT_BY_OWNER.remove(ownerId(), this);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        CLIENT_BY_OWNER.remove(ownerId(), this);
        super.onClientRemoval();
    }

    /**
     * Defaults: OWNER -1 matches no entity, FADE -1 means not fading, the direction is +Z and the
     * axis is +X until setup or launchAdapted sets them.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(VOLLEY, false); data.define(SUKUNA_RANGE, false); data.define(AMPLIFIED, false); data.define(VERTICAL, false);
        data.define(BLOCKED, false); data.define(OWNER, -1); data.define(CHAIN, 0); data.define(BORN, 0L); data.define(FADE, -1L);
        data.define(ORIGIN, new org.joml.Vector3f()); data.define(DIRECTION, new org.joml.Vector3f(0, 0, 1));
        data.define(AXIS, new org.joml.Vector3f(1, 0, 0)); data.define(STOP, new org.joml.Vector3f());
    }
    /**
     * Nothing extra is saved or loaded; hit, traveled, launch state and adapted targets exist only
     * in memory.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * The slash cannot be damaged, picked or attacked.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    /**
     * Rendered only within 128 blocks, compared as a squared distance.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128 * 128; }
}
