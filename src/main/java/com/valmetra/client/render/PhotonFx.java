/*
 * Drives the client's Photon particle effects from one per-tick entry point, tick(Minecraft). On a
 * level change it tears down every runtime and cache. It then updates anchor effects, RCT fire,
 * queued one-shot bursts and passive player body effects. Finally it maps each rendered entity to
 * a small integer stage through stage(), and restarts that entity's effects through stop() and
 * start() whenever the stage or a first-person view flag changes. Entity effects live in Track
 * objects in TRACKS; free-standing ones live in FOLLOW under string prefixes or in BURSTS, and
 * each Follow re-poses its runtime's root every tick and frame. Every effect definition is
 * assembled from B emitter builders and cached by template() under its key plus the current render
 * quality.
 */
package com.valmetra.client.render;
import com.valmetra.client.ClientAutoRct;
import com.valmetra.client.ClientDomain;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.ClientRct;
import com.valmetra.client.ClientSimpleDomain;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.FistBlueEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.InfinityRippleEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedBurstEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.jogo.JogoEntity;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEchoRules;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.lowdraglib2.math.GradientColor;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Circle;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Dot;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.mojang.blaze3d.platform.BlendFactor;
import com.valmetra.ValmeTra;
import com.valmetra.ability.FugaStats;
import com.valmetra.ability.PurpleStats;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.ability.SlashStats;
import com.valmetra.ability.WorldSlash;
import com.valmetra.client.ClientBloodBeam;
import com.valmetra.client.ClientJogo;
import com.valmetra.config.EffectQuality;
import com.valmetra.entity.AmplifiedBlueEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.joml.Matrix3f;

/**
 * Photon effect layer: staged effects tracked per entity, effects that follow
 * an anchor or a player, and one-shot bursts.
 */
public final class PhotonFx {

    /**
     * Built effect definitions, keyed by the base key plus "_" and the quality name (see
     * template). One FX is shared by every runtime later created from it through createRuntime, so
     * a builder may only use parameters that its key encodes. A parameter missing from the key
     * silently reuses whichever variant was built first. Cleared on a level change, so the next
     * request rebuilds.
     */
    private static final Map<String, FX> TEMPLATES = new HashMap<>();
    /**
     * One Track per entity that stage() handles, keyed by entity id. The Track also stores the
     * entity itself, and tick replaces a track whose stored entity differs from the one now
     * holding that id, so effects never carry over to an entity that reuses an id.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    // Effects that follow a point or an entity every frame, keyed by what they
    // belong to.
    private static final Map<String, Follow> FOLLOW = new HashMap<>();
    // Fire-and-forget blasts with no owner entity; pruned once they finish.
    private static final List<Follow> BURSTS = new ArrayList<>();
    /**
     * The level that all cached state belongs to. It is compared by reference against mc.level at
     * the top of every tick and is null until a level is seen, and again whenever none is loaded;
     * tick then returns before doing any work. Every Follow is created with this value as its
     * getLevel answer.
     */
    private static ClientLevel level;

    /**
     * Static-only holder; never instantiated.
     */
    private PhotonFx() {}

    /**
     * Runs once per client tick. The level check must come first, so that no anchor, player or
     * entity effect is started against caches left from a previous level. After it, anchors, RCT
     * fire, queued bursts and player body effects each manage only their own FOLLOW or BURSTS
     * entries, and the entity loop below only touches TRACKS.
     */
    public static void tick(Minecraft mc) {
        // A reference comparison, so both a world switch and leaving a world (mc.level becoming
        // null) trigger the reset. clear() destroys every track's runtimes at once, and emptying
        // TEMPLATES forces all effect definitions to be rebuilt for the new level.
        if (mc.level != level) {
            clear();
            TEMPLATES.clear();
            stopFollowers();
            // Entity ids of a previous level may collide with the new one's,
            // so anchors are dropped too.
            PhotonAnchors.clear();
            // Stored only after the reset, so the next tick sees a match and keeps its state.
            level = mc.level;
        }
        // With no level loaded nothing runs; the reset above has already stopped everything.
        if (level == null) return;
        tickAnchors();
        tickRct(mc);
        tickBursts();
        tickBodies(mc);
        // Only entities the client currently renders are considered. An entity that leaves render
        // range is not marked seen this tick, so its track is dropped by the pruning pass at the
        // end.
        for (Entity e : level.entitiesForRendering()) {
            // stage() returns -1 for entities this class has no effects for, and no track is
            // created or refreshed for them. It returns 0 for a tracked entity with nothing to
            // show right now, and a positive value that selects the effect set in start(). An
            // entity whose stage falls to -1 is not marked seen and so loses its track below.
            int stage = stage(e);
            if (stage < 0) continue;
            Track t = TRACKS.get(e.getId());
            // A missing track, or one left by a different entity under the same id, is replaced.
            // The new Track starts at stage -1, which never equals a stage that gets this far
            // (negatives were skipped above), so its first stage is always started.
            if (t == null || t.entity != e) {
                t = new Track(e);
                TRACKS.put(e.getId(), t);
            }
            t.seen = true;
            // Drop retired runtimes that have finished.
            t.retiring.removeIf(FXRuntime::isFinished);
            // Purple's current view, compared with the track's stored value to detect a camera
            // switch; false for every other entity type.
            boolean fp = e instanceof PurpleEntity p && PurpleView.firstPerson(p);
            // Fuga is first person only for its owner while casting in a
            // first-person view.
            boolean ffp = e instanceof FugaEntity f
                    && (f.isCasting() && mc.player != null
                    && f.ownerEntityId() == mc.player.getId()
                    && mc.options.getCameraType().isFirstPerson());
            // A switch between first and third person rebuilds the effect even
            // when the stage is unchanged.
            boolean viewChanged = (e instanceof PurpleEntity
                    && t.purpleFirstPerson != fp)
                    || (e instanceof FugaEntity && stage == 4
                    && t.stage == 4 && t.fugaFirstPerson != ffp);
            // Nothing to do while both the stage and the view are unchanged; the running effects
            // keep going. Every other case falls through to a full restart of the track's effects.
            if (stage == t.stage && !viewChanged) continue;
            // On a view switch the old executors' runtimes are destroyed immediately, so a
            // first-person sized effect does not linger while the third-person one starts, and the
            // reverse. A runtime that was never created or is already destroyed is skipped.
            if (viewChanged) {
                for (EntityEffectExecutor executor : t.running) {
                    FXRuntime runtime = executor.getRuntime();
                    if (runtime != null && !runtime.isDestroyed()) runtime.destroy(true);
                }
            }
            // Follow-based effects of the old view are likewise discarded at once rather than
            // faded.
            if (viewChanged) {
                for (Follow old : t.follows) old.stop(true);
            }
            // A plain stage change instead fades the old effects: stop(t) uses a non-immediate
            // destroy, except for a removed Soul or Iron Mountain domain. After a view switch the
            // executors are already destroyed, so stop skips them and only empties the lists.
            stop(t);
            // The new stage must be stored before start runs, because attach reads t.stage to
            // decide whether a domain at stage 1 gets a SoulMistExecutor and forced death.
            t.stage = stage;
            t.purpleFirstPerson = fp;
            t.fugaFirstPerson = ffp;
            // start does nothing for stage 0, so a track can sit at stage 0 with empty lists until
            // its entity reaches a positive stage.
            start(t, e, stage);
        }
        // A track whose entity was not rendered this tick, or was removed, is dropped.
        TRACKS.values().removeIf(t -> {
            // keep is true only if the entity was rendered this tick and is not removed. seen is
            // reset on every track, kept or not, so each tick must mark it again for the track to
            // survive.
            boolean keep = t.seen && !t.entity.isRemoved();
            t.seen = false;
            // A Fuga that reached its blast leaves an aftermath burst at its position.
            if (!keep) {
                // Stages 3 and 5 are the blast and its later phase; stage 4 (drawing) leaves
                // nothing behind. The aftermath shares the 96-entry cap with tickBursts, and its
                // null position source keeps it where the Fuga stood when the track was dropped.
                if (t.entity instanceof FugaEntity fugin
                        && t.stage >= 3 && t.stage != 4 && BURSTS.size() < 96) {
                    BURSTS.add(follow(fugaAftermath(fugin.amplified(),
                            (float) fugin.stats().radius()), vec(fugin.position()), null, null));
                }
            }
            // These are torn down at once, discarding their particles.
            if (!keep && (t.entity instanceof MaxElephantEntity
                    || t.entity instanceof RikaLoveBeamEntity)) {
                // The elephant's water and the love beam lose their particles outright, including
                // those already in flight, because stop(t, true) destroys immediately.
                stop(t, true);
            } else if (!keep && t.entity instanceof UnlimitedVoidEntity domain
                    && (domain.selfEmbodiment() || domain.ironMountain())) {
                // Soul and Iron Mountain domains are discarded at once as well, together with any
                // runtimes still in their retiring list.
                stop(t, true);
            }
            // The listed types fade out through stop(t); none of them is a domain, so for these it
            // is always a non-immediate destroy. A Fuga reaches this branch after queuing its
            // aftermath above.
            if (!keep && (t.entity instanceof JogoEntity
                    || t.entity instanceof NuclearPurpleEntity
                    || t.entity instanceof SlashEntity
                    || t.entity instanceof SlashGridEntity
                    || t.entity instanceof WorldSlashEntity
                    || t.entity instanceof BloodBeamEntity
                    || t.entity instanceof CopyEchoEntity
                    || t.entity instanceof FugaEntity
                    || t.entity instanceof PurpleEntity
                    || t.entity instanceof ShrineEntity)) {
                stop(t);
            }
            // Returning true removes the track from TRACKS; a kept track stays, with seen reset to
            // false for the next tick.
            return !keep;
        });
    }

    /**
     * Immediate teardown of all tracked effects: every track's executors, follows and retiring
     * runtimes are destroyed at once. Free-standing followers and bursts are then faded out, and
     * the anchor store is emptied. Templates are kept; tick clears them separately on a level
     * change.
     */
    public static void clear() {
        for (Track t : TRACKS.values()) {
            stop(t, true);
        }
        TRACKS.clear();
        stopFollowers();
        PhotonAnchors.clear();
    }

    /**
     * Fades every anchor, RCT and body follower and every burst through a non-immediate destroy,
     * then forgets them all. Runtimes already destroyed are skipped inside Follow.stop.
     */
    private static void stopFollowers() {
        for (Follow f : FOLLOW.values()) f.stop();
        FOLLOW.clear();
        for (Follow f : BURSTS) f.stop();
        BURSTS.clear();
    }

    /**
     * A runtime whose root is re-posed every tick and frame through the executor
     * hook. {@code where} gives the point to be at, or {@code null} to leave the
     * position unchanged.
     */
    private static final class Follow implements IEffectExecutor {
        /**
         * Returned from getLevel to the runtime that this Follow executes.
         */
        final Level level;
        /**
         * Position source, called with the partial tick. A null result keeps the last position; a
         * null function means the root is never moved after it is first placed.
         */
        final Function<Float, Vector3f> where;
        /**
         * Optional per-frame scale, set after construction; the meteor flame in start and
         * followGrid use it.
         */
        Function<Float, Vector3f> scaleAt;
        /**
         * Optional per-frame rotation, set after construction; only followGrid sets it.
         */
        Function<Float, Quaternionf> rotationAt;
        /**
         * Set by the creating method right after construction and before emit, so the hooks below
         * can find the root.
         */
        FXRuntime runtime;

        Follow(Level level, Function<Float, Vector3f> where) {
            this.level = level;
            this.where = where;
        }

        @Override
        public Level getLevel() {
            return level;
        }

        /**
         * Tick updates pose the root at partial tick 1, the end-of-tick position, so the tick and
         * frame paths read the same sources.
         */
        @Override
        public void updateFXObjectTick(IFXObject object) {
            move(object, 1f);
        }

        /**
         * Frame updates pass the renderer's partial tick, so the root is interpolated between
         * ticks.
         */
        @Override
        public void updateFXObjectFrame(IFXObject object, float partialTicks) {
            move(object, partialTicks);
        }

        /**
         * The hooks are called for every object in the runtime; the root check leaves child
         * objects at their local offsets under the root, which carries them along.
         */
        private void move(IFXObject object, float partialTicks) {
            // Only the effect's own root is re-posed.
            if (where == null || runtime == null || object != runtime.root) return;
            // A null point only skips the position update; the scale and rotation sources still
            // run.
            Vector3f at = where.apply(partialTicks);
            if (at != null) object.updatePos(at);
            if (scaleAt != null) object.updateScale(scaleAt.apply(partialTicks));
            if (rotationAt != null) object.updateRotation(rotationAt.apply(partialTicks));
        }

        /**
         * False once the runtime is destroyed or has finished on its own; callers use this to
         * re-emit a finished effect under the same key.
         */
        boolean alive() {
            return runtime != null && !runtime.isDestroyed() && !runtime.isFinished();
        }

        /**
         * Fade-out stop: destroy(false) on a runtime not yet destroyed.
         */
        void stop() {
            if (runtime != null && !runtime.isDestroyed()) runtime.destroy(false);
        }

        /**
         * The same, with the caller choosing between an immediate and a fading destroy.
         */
        void stop(boolean immediate) {
            if (runtime != null && !runtime.isDestroyed()) runtime.destroy(immediate);
        }
    }

    /**
     * Creates and emits a free-standing runtime that the caller must store in FOLLOW or BURSTS,
     * since nothing else keeps a reference to it. The root starts at a copy of start, at scale 1,
     * with a rotation turning local +Y onto up. For example, up (0, 0, 2) normalises to (0, 0, 1)
     * and the root's +Y then points along +Z; a null or near-zero up leaves the identity rotation.
     */
    private static Follow follow(FX effect, Vector3f start, Function<Float, Vector3f> where, Vector3fc up) {
        Follow follow = new Follow(level, where);
        follow.runtime = effect.createRuntime();
        IFXObject root = follow.runtime.getRoot();
        root.updatePos(new Vector3f(start));
        Quaternionf q = new Quaternionf();
        // The 1e-6 limit on the squared length treats vectors shorter than 0.001 as absent, so a
        // near-zero vector is never normalised.
        if (up != null && up.lengthSquared() > 1.0e-6f) {
            Vector3f u = new Vector3f(up).normalize();
            q.rotationTo(0f, 1f, 0f, u.x, u.y, u.z);
        }
        root.updateRotation(q);
        root.updateScale(new Vector3f(1f, 1f, 1f));
        // emit passes this Follow as the executor, so from here on its tick and frame hooks move
        // the root.
        follow.runtime.emit(follow);
        return follow;
    }

    /**
     * Narrows a Minecraft double vector into a new JOML float vector.
     */
    private static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Emits effects for fresh anchors and stops them once the anchor goes
     * stale; stale anchors are dropped after two seconds.
     */
    private static void tickAnchors() {
        // nanoTime is sampled once per call and compared against each anchor's updated stamp.
        long now = System.nanoTime();
        for (Iterator<Map.Entry<String, PhotonAnchors.Anchor>> it =
                PhotonAnchors.anchors().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PhotonAnchors.Anchor> entry = it.next();
            PhotonAnchors.Anchor anchor = entry.getValue();
            // The prefix keeps anchor keys apart from the rct:, flight:, simple: and amplify: keys
            // in the same FOLLOW map, whose cleanup passes each remove only their own prefix.
            String key = "anchor:" + entry.getKey();
            Follow current = FOLLOW.get(key);
            // While the anchor is fresh, its effect is kept or started. Once it goes stale, the
            // effect is stopped on the first stale tick, and the anchor itself is forgotten two
            // seconds after its last update.
            if (PhotonAnchors.fresh(anchor)) {
                // A one-shot anchor effect is emitted once; the others are
                // re-emitted after they finish.
                boolean oneShot = anchor.kind == PhotonAnchors.CAST_IMPACT;
                // A CAST_IMPACT effect that has finished stays in FOLLOW, so it is not replayed
                // while its anchor stays fresh. Every other kind is re-emitted as soon as its
                // runtime is no longer alive.
                if (current == null
                        || (!oneShot && !current.alive())) {
                    // Kinds without an effect yield null and store nothing, so they are looked up
                    // again on every tick.
                    FX fx = anchorFx(anchor);
                    if (fx != null) {
                        // The position source tracks the anchor only while it is fresh; after that
                        // it returns null and the effect holds still while it fades.
                        Follow follow = follow(fx, anchor.position(),
                                pt -> PhotonAnchors.fresh(anchor) ? anchor.position() : null, null);
                        // A CAST_RED anchor with colour 2 is drawn at 2.4 times scale. The same
                        // value also selects the 0.84 charge scale inside redChargeSpirals, so the
                        // net factor is 2.4 × 0.84 = 2.016.
                        if (anchor.kind == PhotonAnchors.CAST_RED
                                && anchor.color == 2) {
                            follow.runtime.getRoot().updateScale(new Vector3f(2.4f));
                        }
                        FOLLOW.put(key, follow);
                    }
                }
            } else {
                if (current != null) {
                    // discardOnStop decides, per anchor, whether the particles vanish at once or
                    // fade.
                    current.stop(PhotonAnchors.discardOnStop(anchor));
                    FOLLOW.remove(key);
                }
                // 2_000_000_000 ns is two seconds. Until then the stale anchor stays in the map;
                // if it turns fresh again, a new effect is emitted, because its FOLLOW entry was
                // removed above.
                if (now - anchor.updated > 2_000_000_000L) it.remove();
            }
        }
    }

    /**
     * Chooses a template from the anchor kind, reading color, firstPerson and strength as
     * parameters whose meaning differs per kind: a tint for FIST, an on/off flag for RED_HELD, a
     * charge level for CAST_RED and CAST_BLUE, and a size flag for CAST_MERGE.
     */
    private static FX anchorFx(PhotonAnchors.Anchor anchor) {
        return switch (anchor.kind) {
            case PhotonAnchors.FIST -> fistFire(anchor.color, anchor.firstPerson);
            case PhotonAnchors.RED_HELD -> redChargeSpirals(anchor.color != 0,
                    anchor.firstPerson, -1);
            case PhotonAnchors.CAST_BLUE -> castBlue(anchor.firstPerson, anchor.color);
            case PhotonAnchors.CAST_RED -> redChargeSpirals(anchor.color > 0,
                    anchor.firstPerson, anchor.color);
            case PhotonAnchors.CAST_MERGE -> castMerge(anchor.firstPerson,
                    anchor.color == 2);
            case PhotonAnchors.CAST_IMPACT -> castImpact(anchor.color, anchor.firstPerson);
            // Strength is rounded to 1 or 2: 0.4 rounds to 0 and clamps to 1, 1.5 rounds to 2, and
            // 3.2 clamps to 2. Gathering reuses the capture vortex; emerging has its own template.
            case PhotonAnchors.GETO_GATHER, PhotonAnchors.GETO_EMERGE ->
                    getoTransition(anchor.kind == PhotonAnchors.GETO_EMERGE,
                    Math.clamp(Math.round(anchor.strength), 1, 2));
            // Strength is doubled, rounded and halved, which snaps the pool radius to halves
            // between 0.5 and 3. For example, 1.3 gives round(2.6) = 3 and a radius of 1.5. That
            // limits shadow_pool to six templates per quality.
            case PhotonAnchors.SHADOW_POOL ->
                    shadowPool(Math.clamp(Math.round(anchor.strength * 2f) / 2f, 0.5f, 3f));
            // Same 1-or-2 rounding as the Geto case, with the bright tint selected.
            case PhotonAnchors.MAHITO_GATHER ->
                    captureVortex(true, Math.clamp(Math.round(anchor.strength), 1, 2));
            case PhotonAnchors.RIKA_RIFT -> rikaRift();
            default -> null;
        };
    }

    /**
     * Keeps an RCT fire effect at the chest of every visible player who is
     * healing; effects of players who stopped are removed.
     */
    private static void tickRct(Minecraft mc) {
        // Keys seen this tick; any rct: entry in FOLLOW missing from this set is faded out below.
        HashSet<String> active = new HashSet<>();
        for (AbstractClientPlayer player : level.players()) {
            boolean accelerated = ClientAutoRct.acceleratedHealing(player);
            // Invisible players are skipped, and so are players who are neither running RCT nor
            // under accelerated healing.
            if (player.isInvisible() || (!ClientRct.isActive(player) && !accelerated)) continue;
            // True only for the local player viewed in first person; every other player gets the
            // third-person template.
            boolean first = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            // The key folds view and speed into one string, e.g. "rct:42:fp:fast". A camera switch
            // or a change in acceleration therefore registers a new key, and the old key drops out
            // of active and is faded by the cleanup pass.
            String key = "rct:" + player.getId() + (first ? ":fp" : "")
                    + (accelerated ? ":fast" : "");
            active.add(key);
            Follow current = FOLLOW.get(key);
            // A live effect under this key is left running; a finished or destroyed one is
            // replaced by the put below.
            if (current != null && current.alive()) continue;
            // Follows this player's chest point every frame.
            FOLLOW.put(key, follow(rctFire(first, accelerated),
                    vec(ClientRct.chestPoint(player, 1f)),
                    pt -> player.isRemoved() ? null : vec(ClientRct.chestPoint(player, pt)),
                    null));
        }
        // Only rct: keys are examined, so anchor and body followers sharing FOLLOW are untouched.
        FOLLOW.entrySet().removeIf(e -> {
            if (e.getKey().startsWith("rct:") && !active.contains(e.getKey())) {
                e.getValue().stop();
                return true;
            }
            return false;
        });
    }

    /**
     * Passive body effects for nearby visible players: the flight wake, simple
     * domain motes and amplification smoke. The wake and the smoke are skipped
     * for the local player in first person.
     */
    private static void tickBodies(Minecraft mc) {
        // Keys seen this tick for the three body prefixes; the cleanup below fades any entry that
        // was not refreshed.
        HashSet<String> active = new HashSet<>();
        // Distance is measured from the camera rather than the local player, so a detached camera
        // changes which players qualify.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (AbstractClientPlayer player : level.players()) {
            // Invisible, spectating or dead players get no body effects; their keys then drop out
            // of active and are faded below.
            if (player.isInvisible() || player.isSpectator() || !player.isAlive()) continue;
            // Only players within 96 blocks of the camera.
            if (player.distanceToSqr(cam) > 96.0 * 96.0) continue;
            // True only for the local player in a first-person view.
            boolean local = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            // Players in light flight get no wake. The wake sits 0.9 blocks above the feet.
            if (!local && ClientSpatialMovement.flying(player)
                    && !ClientSpatialMovement.lightFlight(player)) {
                body(active, "flight:" + player.getId(), flightWake(), player, 0.9f);
            }
            // Shown for everyone, the caster in first person included.
            if (ClientSimpleDomain.active(player.getUUID())) {
                // The motes are centred at the feet (offset 0).
                body(active, "simple:" + player.getId(), simpleDomainMotes(), player, 0.0f);
            }
            // Amplification wraps the caster in smoke, so it is skipped in the
            // caster's own first-person view.
            if (!local && ClientDomainAmplification.active(player.getUUID())) {
                // The smoke is centred 1.0 block above the feet.
                body(active, "amplify:" + player.getId(), amplificationSmoke(), player, 1.0f);
            }
        }
        // Only the three body prefixes are pruned here; anchor and RCT keys have their own passes.
        FOLLOW.entrySet().removeIf(e -> {
            String key = e.getKey();
            if ((key.startsWith("flight:") || key.startsWith("simple:")
                    || key.startsWith("amplify:"))
                    && !active.contains(key)) {
                e.getValue().stop();
                return true;
            }
            return false;
        });
    }

    /** Starts the effect for this key if it is not running and keeps it
     *  {@code yOffset} blocks above the entity's feet. */
    private static void body(Set<String> active, String key, FX effect, Entity player, float yOffset) {
        // Marks the key active first, so a running effect counts as refreshed even when nothing
        // new is emitted. A finished or destroyed effect is re-emitted under the same key. The
        // position source returns null once the entity is removed, which freezes the effect in
        // place.
        active.add(key);
        Follow current = FOLLOW.get(key);
        if (current == null || !current.alive()) {
            FOLLOW.put(key, follow(effect, vec(player.getPosition(1f).add(0.0, yOffset, 0.0)),
                    pt -> player.isRemoved() ? null : vec(player.getPosition(pt).add(0.0, yOffset, 0.0)), null));
        }
    }

    /**
     * Finished or destroyed bursts are pruned before any new one is counted against the cap, so
     * the 96 slots free up as one-shots end.
     */
    private static void tickBursts() {
        BURSTS.removeIf(b -> !b.alive());
        int budget = 16; // at most this many new bursts per tick
        PhotonAnchors.Burst b;
        // The budget test comes first, so once 16 bursts have been taken no further burst is
        // polled this tick; with the tests the other way round, one polled burst would be lost
        // each time the budget ran out.
        while (budget-- > 0 && (b = PhotonAnchors.pollBurst()) != null) {
            FX effect;
            // Each queued kind maps to one template. seed() == 1 picks the alternate form for
            // PURE_LOVE_HIT (block hit) and TELEPORT_IN (own), a size() above 1.5 picks the heavy
            // SOUL_RUPTURE, and paired Dabura kinds share one builder with a flag.
            if (b.kind() == PhotonAnchors.BLACK_FLASH) effect = blackFlashBurst();
            else if (b.kind() == PhotonAnchors.DIVERGENT) effect = divergentBurst();
            else if (b.kind() == PhotonAnchors.PURE_LOVE_HIT) effect = pureLoveImpact(b.seed() == 1);
            else if (b.kind() == PhotonAnchors.SOUL_HIT) effect = soulImpact();
            else if (b.kind() == PhotonAnchors.TELEPORT_OUT) effect = teleportOut();
            else if (b.kind() == PhotonAnchors.TELEPORT_IN) effect = teleportIn(b.seed() == 1);
            else if (b.kind() == PhotonAnchors.BOOGIE_SWAP) effect = boogieSwap();
            else if (b.kind() == PhotonAnchors.PUNCH_CONTACT) effect = punchContact();
            else if (b.kind() == PhotonAnchors.ELEPHANT_BOLT) effect = elephantBolt();
            else if (b.kind() == PhotonAnchors.DASH_MIST) effect = dashMist();
            else if (b.kind() == PhotonAnchors.GETO_SWALLOW) effect = getoSwallow();
            else if (b.kind() == PhotonAnchors.SOUL_RUPTURE) effect = soulRupture(b.size() > 1.5f);
            else if (b.kind() == PhotonAnchors.ICE_SHATTER) effect = iceShatter();
            else if (b.kind() == PhotonAnchors.DABURA_LIGHT || b.kind() == PhotonAnchors.DABURA_DARK) effect = daburaBurst(b.kind() == PhotonAnchors.DABURA_DARK);
            else if (b.kind() == PhotonAnchors.DABURA_GLINT || b.kind() == PhotonAnchors.DABURA_CONTACT) effect = lightSparks(b.kind() == PhotonAnchors.DABURA_CONTACT);
            else if (b.kind() == PhotonAnchors.BLOOD_SUPERNOVA) effect = bloodSupernova();
            else if (b.kind() == PhotonAnchors.DABURA_STEP_TRAIL || b.kind() == PhotonAnchors.DABURA_STEP_PULSE) effect = lightStepSparks(b.kind() == PhotonAnchors.DABURA_STEP_PULSE);
            else if (b.kind() == PhotonAnchors.BLOOD_PIERCING) effect = bloodPiercing();
            else {
                // Capped and rounded so slash lengths map onto few distinct effects.
                float length = snap(Math.min(b.size(), 14f), 0.5f);
                // Kinds not listed above all map to cuts; SHRINE_CUT selects the variant.
                effect = cutBurst(length, b.kind() == PhotonAnchors.SHRINE_CUT);
            }
            // When 96 bursts are alive, the polled burst is dropped without a runtime. The burst's
            // direction, if it has one, becomes the up vector in follow(), so the template's local
            // +Y points along it.
            if (BURSTS.size() < 96) BURSTS.add(follow(effect, vec(b.pos()), null, b.dir()));
        }
    }

    /**
     * Maps an entity to its current effect stage: -1 untracked, 0 tracked with no effect, and
     * positive values select effects in start(). A change of value between ticks is what restarts
     * effects, so each visual phase that needs fresh effects must return its own number.
     */
    private static int stage(Entity e) {
        // Firing gives 1; any other state, including a removed elephant, gives 0.
        if (e instanceof MaxElephantEntity elephant) return elephant.firing() && !elephant.isRemoved() ? 1 : 0;
        if (e instanceof JogoEntity j) {
            // Nothing beyond 128 blocks of the local player.
            if (j.phase() == 3) return 0;
            // 128 * 128 = 16384 on the squared distance; with no local player the check is
            // skipped.
            if (Minecraft.getInstance().player != null
                    && j.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) return 0;
            // Encodes kind and phase (0 to 2 here, since phase 3 returned above) in one number, so
            // a change of either restarts effects. For example, kind 2 in phase 1 gives 1 + 6 + 1
            // = 8.
            return 1 + j.kind() * 3 + j.phase();
        }
        if (e instanceof CopyEchoEntity c) {
            // An echo without a technique is untracked.
            Technique t = c.technique(); if (t == null) return -1;
            int age = c.age(); int life = CopyEchoRules.lifetime(t);
            // Beyond 128 blocks an echo stays tracked at stage 0 and shows nothing.
            if (Minecraft.getInstance().player != null &&
                    c.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) return 0;
            // Blue switches from orb (1) to implosion (2) ten ticks before the echo's lifetime
            // ends. With a lifetime of 40, ages 0 to 29 give 1 and ages 30 on give 2.
            if (CopyEchoRules.blue(t)) return age < life - 10 ? 1 : 2;
            // Red waits 4 ticks before its burst.
            if (CopyEchoRules.red(t)) return age < 4 ? 0 : 1;
            // Slash storm steps through stages 1 to 4 every five ticks between ages 4 and 23: age
            // 4 gives 1, 9 gives 2, 14 gives 3, and 19 to 23 give 4. Each step restarts three cut
            // bursts in startCopyEcho.
            if (t == Technique.SLASH_STORM) return age >= 4 && age < 24 ? 1 + (age - 4) / 5 : 0;
            // Slash techniques fly (2) until 7 ticks before the end, then show their end effect
            // (3).
            if (CopyEchoRules.slash(t)) return age < life - 7 ? 2 : 3;
            // Blood beam needs blood effects enabled. It charges (1) for its first 4 ticks, flows
            // (2) until 4 ticks before the end, and shows nothing otherwise.
            if (t == Technique.BLOOD_BEAM) return ClientConfig.bloodEffects()
                    && age < life - 4 ? (age < 4 ? 1 : 2) : 0;
            // Black flash appears after 4 ticks and divergent fist after 10; any other technique
            // is untracked.
            if (t == Technique.BLACK_FLASH) return age < 4 ? 0 : 1;
            if (t == Technique.DIVERGENT_FIST) return age < 10 ? 0 : 1;
            return -1;
        }
        // Stage 1 is the charge up to age 140 and stage 2 the released beam. Closing, or being
        // beyond 128 blocks, gives 0, so a beam coming back into range restarts its stage 2
        // effects.
        if (e instanceof RikaLoveBeamEntity love) {
            // Nothing while closing or beyond 128 blocks of the local player.
            return love.closing() || (Minecraft.getInstance().player != null
                    && love.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) ? 0
                    : love.age() <= 140 ? 1 : 2;
        }
        // Needs blood effects enabled and the beam not closing; the first 20 ticks charge (1),
        // then the beam flows (2).
        if (e instanceof BloodBeamEntity blood) {
            return ClientConfig.bloodEffects() && !blood.closing()
                    ? blood.age() < 20 ? 1 : 2 : 0;
        }
        if (e instanceof UnlimitedVoidEntity d) {
            // Shrine barriers are untracked here.
            if (d.shrineBarrier()) return -1;
            // Closing outranks every other domain state.
            if (d.closing()) return 2;
            // A Soul domain that is still opening shows its opening effect (3) during its first 80
            // visual ticks.
            if (d.selfEmbodiment() && !d.fullyOpen()
                    && ClientDomain.visualAge(d, 0f) < 80f) return 3;
            // Once fully open, the stage tells whether the camera is inside.
            return d.fullyOpen() && d.contains(Minecraft.getInstance().gameRenderer.mainCamera().position()) ? 1 : 0;
        }
        // Fist blue has no Photon effect.
        if (e instanceof FistBlueEntity) {
            return -1;
        }
        // Only kind 1 ripples are tracked.
        if (e instanceof InfinityRippleEntity ripple) {
            return ripple.getKind() == 1 ? 1 : -1;
        }
        if (e instanceof ShrineEntity shrine) {
            // Closing (3) outranks casting (1), which outranks fully open (2); a shrine in none of
            // these states shows nothing.
            return shrine.closing() ? 3 : shrine.casting() ? 1 : shrine.fullyOpen() ? 2 : 0;
        }
        // Fading gives 3, casting 1, and flight 2; the grid and the world slash below use the same
        // order.
        if (e instanceof SlashEntity slash) return slash.fading() ? 3 : slash.casting() ? 1 : 2;
        if (e instanceof SlashGridEntity grid) return grid.fading() ? 3 : grid.casting() ? 1 : 2;
        if (e instanceof WorldSlashEntity world) return world.fading() ? 3 : world.casting() ? 1 : 2;
        if (e instanceof MahoragaEntity mahoraga) {
            // The wheel and adaptation (2) show for the first 12 ticks of an adaptation and the
            // regrow (3) while recovering. Otherwise the stage is 1, for which startSukuna starts
            // nothing.
            float adapt = mahoraga.adaptationAge(0f);
            return adapt >= 0f && adapt < 12f ? 2
                    : mahoraga.recoveringVisualPart() ? 3 : 1;
        }
        if (e instanceof NuclearPurpleEntity nuke) {
            // The stage comes from the tick count through NuclearBurst, and startNuke reads stages
            // 1 to 4.
            return NuclearBurst.photonStage(nuke.tickCount);
        }
        // Blue enters stage 2 when it collapses.
        if (e instanceof BlueEntity b) return b.isCollapsing() ? 2 : 1;
        // Red shows its flight only from the tick after it was fired.
        if (e instanceof RedEntity r) return r.isFired() && r.ticksSinceFired() >= 1 ? 1 : 0;
        if (e instanceof RedBurstEntity) return 1;
        if (e instanceof PurpleEntity p) {
            // A casting Purple with a variant above 0 shows the caster effect on its owner (3).
            if (p.isCasting() && p.variant() > 0) return 3;
            // Flight (1) starts 8 ticks after firing in first person and 2 ticks otherwise;
            // dissipation (2) outranks flight.
            float delay = PurpleView.firstPerson(p) ? 8f : 2f;
            return p.isDissipating() ? 2 : p.isFired() && p.sinceFired(0f) >= delay ? 1 : 0;
        }
        // Fuga phases: 0 draws (4), 1 flies (1) after its first tick, 2 holds the beam (2), and 3
        // blasts (3) for 52 ticks before settling into the aftermath (5). Unknown phases show
        // nothing.
        if (e instanceof FugaEntity f) return switch (f.phase()) {
            case 0 -> 4;
            case 1 -> f.phaseAge(0f) >= 1f ? 1 : 0;
            case 2 -> 2;
            case 3 -> f.phaseAge(0f) < 52f ? 3 : 5;
            default -> 0;
        };
        // Every other entity type is untracked.
        return -1;
    }

    /**
     * Per-entity bookkeeping: the stage last started, the view state it was started for, and every
     * runtime that stage owns, so stop() can tear them down together.
     */
    private static final class Track {
        /**
         * Kept so that an entity reusing this id can be told apart, and so that removal can be
         * checked in the pruning pass.
         */
        final Entity entity;
        /**
         * -1 differs from every stage a tracked entity can reach, so the first tick always starts
         * effects.
         */
        int stage = -1;
        /**
         * Set on each tick the entity is rendered and cleared by the pruning pass.
         */
        boolean seen;
        // Last view state, so a view switch rebuilds the effect.
        boolean purpleFirstPerson;
        boolean fugaFirstPerson;
        /**
         * Executors created by attach, each bound to the entity.
         */
        final List<EntityEffectExecutor> running = new ArrayList<>();
        /**
         * Point followers from follow(Track, ...) and followGrid.
         */
        final List<Follow> follows = new ArrayList<>();
        // Stopped runtimes that may still be finishing.
        final List<FXRuntime> retiring = new ArrayList<>();

        Track(Entity entity) {
            this.entity = entity;
        }
    }

    // ── lifecycle: stage transitions start effects ──

    private static void start(Track t, Entity e, int stage) {
        // Stage 0 starts nothing; stop() has already run in tick, so the entity shows no effects.
        if (stage == 0) return;
        // Max Elephant: water spread along the trunk the model renders.
        if (e instanceof MaxElephantEntity el) {
            // Five water emitters at fractions 0, 0.25, 0.5, 0.75 and 1 of the trunk's visual
            // length; each lambda re-samples the trunk every frame.
            for (int i = 0; i < 5; i++) {
                float frac = i / 4f;
                follow(t, elephantWater(), pt -> {
                    Vec3 o = el.trunkOrigin(pt);
                    Vec3 d = el.visualDirection(pt);
                    return vec(o.add(d.scale(el.visualLength(pt) * frac)));
                }, null);
            }
            return;
        }
        if (e instanceof JogoEntity j) {
            // Phase 2 is the burst, played only for a Jogo under 6 ticks old, so one that enters
            // render range later shows no burst.
            if (j.phase() == 2) {
                if (j.age() < 6) attach(t, j, 0f, jogoBurst(j.kind() == 2));
            } else if (j.kind() == 1) {
                // fire sampled along the jet from each palm
                for (int handC : new int[] {-1, 1}) {
                    // Kind 1 samples the jet at fractions 0.25, 0.5, 0.75 and 1 from each palm
                    // (hands -1 and 1), eight flame emitters in all; each lambda re-reads the jet
                    // every frame.
                    for (int i = 1; i <= 4; i++) {
                        final int hand = handC;
                        float frac = i / 4f;
                        follow(t, jogoFlame(false), pt -> {
                            ClientJogo.Jet v = ClientJogo.jet(j, hand, pt);
                            return vec(v.origin().lerp(v.end(), frac));
                        }, null);
                    }
                }
            } else {
                // Other kinds follow the entity's interpolated position.
                follow(t, jogoFlame(j.kind() == 2), pt -> vec(j.getPosition(pt)), null);
                // the meteor's flame grows with the meteor itself
                if (j.kind() == 2) {
                    // getLast is the flame just added: its position source never returns null, so
                    // follow always appends it. The scale then follows meteorScale at the meteor's
                    // age for each partial tick.
                    t.follows.getLast().scaleAt = pt -> new org.joml.Vector3f(
                            com.valmetra.client.ClientJogo.meteorScale(j,
                                    com.valmetra.client.ClientJogo.age(j, pt)));
                }
            }
            return;
        }
        if (e instanceof CopyEchoEntity ce) {
            startCopyEcho(t, ce, stage);
            return;
        }
        if (e instanceof RikaLoveBeamEntity rb) {
            if (stage == 1) {
                // Charging: motes and corona at the beam origin
                follow(t, pureLoveMotes(true), pt -> vec(rb.visualOrigin(pt)), null);
                follow(t, pureLoveCorona(), pt -> vec(rb.visualOrigin(pt)), null);
            } else {
                // Released beam: motes spread along the live beam, wake at its end
                int origins = Math.max(4, count(10));
                // At least four emitters. The fractions run from 0 to 1 inclusive, so with 10
                // emitters they are 0, 1/9, 2/9 and so on up to 1.
                for (int i = 0; i < origins; i++) {
                    float frac = i / (float) (origins - 1);
                    follow(t, pureLoveMotes(false), pt -> {
                        Vec3 o = rb.visualOrigin(pt);
                        Vec3 d = rb.visualDirection(pt);
                        return vec(o.add(d.scale(rb.visualLength(pt) * frac)));
                    }, null);
                }
                follow(t, pureLoveCorona(), pt -> vec(rb.visualOrigin(pt)), null);
                follow(t, pureLoveWake(), pt -> {
                    Vec3 o = rb.visualOrigin(pt);
                    Vec3 d = rb.visualDirection(pt);
                    return vec(o.add(d.scale(rb.visualLength(pt))));
                }, null);
                // The release flash starts only if stage 2 begins by age 146, i.e. within six
                // ticks of the charge ending at 140. A later restart of stage 2, such as a return
                // into range, skips it.
                if (rb.age() <= 146) {
                    // The flash's local +Y is turned onto the beam direction sampled once here at
                    // start.
                    Vector3f d = rb.visualDirection(1f).toVector3f();
                    follow(t, pureLoveRelease(), pt -> vec(rb.visualOrigin(pt)),
                            new org.joml.Quaternionf().rotationTo(0, 1f, 0, d.x, d.y, d.z));
                }
            }
            return;
        }
        // Blood Manipulation: droplets along the live beam (charging: at its origin)
        if (e instanceof BloodBeamEntity bb) {
            // Charging puts one droplet emitter at the beam origin; the flowing beam puts four at
            // 0.06, 0.33, 0.60 and 0.87 of its live length.
            if (stage == 1) {
                follow(t, bloodDroplets(true), pt -> vec(ClientBloodBeam.view(bb, pt).origin()), null);
            } else {
                for (int i = 0; i < 4; i++) {
                    final float frac = 0.06f + i * 0.27f;
                    follow(t, bloodDroplets(false), pt -> {
                        ClientBloodBeam.View v = ClientBloodBeam.view(bb, pt);
                        return vec(v.origin().add(v.direction().scale(v.length() * frac)));
                    }, null);
                }
            }
            return;
        }
        // Shrine, slashes, grids, the world slash and Mahoraga are handled by startSukuna, which
        // returns true when it took the entity.
        if (startSukuna(t, e, stage)) return;
        // Ripples that get this far are kind 1, the only tracked kind.
        if (e instanceof InfinityRippleEntity) {
            attach(t, e, 0f, infinityPush());
            return;
        }
        if (e instanceof UnlimitedVoidEntity d) {
            // Closing (2): the shatter plays only if the stage begins within 6 visual ticks after
            // closingAt.
            if (stage == 2) {
                boolean closing = ClientDomain.visualAge(d, 0) - d.closingAt() < 6f;
                if (closing) attach(t, e, 0f, voidShatter());
            } else if (stage == 3) {
                if (ClientDomain.visualAge(d, 0) < 10f) {
                    attach(t, e, 0f, soulDomainOpening());
                }
            } else if (d.hometown()) {
                attach(t, e, 0f, hometownSnow());
                attach(t, e, 0f, hometownLife());
                float arrivalAge = ClientDomain.visualAge(d, 0);
                // The arrival burst is skipped for a domain first seen after 88 visual ticks.
                if (arrivalAge < 88f) attach(t, e, 0f, hometownArrival());
            } else if (d.ironMountain()) {
                attach(t, e, 0f, jogoChamber());
            } else if (d.selfEmbodiment()) {
                attach(t, e, 0f, soulDomainMist());
            } else if (d.mutualLove()) {
                attach(t, e, 0f, mutualLoveMist());
            } else if (d.voidType()) {
                attach(t, e, 0f, voidMist());
            }
        } else if (e instanceof NuclearPurpleEntity n) {
            startNuke(t, n, stage);
        } else if (e instanceof BlueEntity b) {
            // Amplified blue, by type or by flag, uses the full centre height of 0.65; otherwise
            // the centre sits at 0.65 × 0.6 = 0.39 above the feet.
            boolean amp = b instanceof AmplifiedBlueEntity || b.isAmplified();
            float y = 0.65f * (amp ? 1f : 0.6f);
            if (stage == 1) {
                attach(t, e, y, blueOrb(amp));
            } else if (b.getCollapseProgress(0) < 0.5f) {
                attach(t, e, y, blueImplode(amp));
            }
        } else if (e instanceof RedEntity r) {
            // The fire velocity supplies both the rotation (attach turns local +Z against it) and,
            // through its length, the trail stretch in redFlight.
            Vector3fc velocity = r.getFireVelocity();
            attach(t, e, r.getBbHeight() * 0.5f,
                    redFlight(r.isAmplified(), velocity.length()), velocity);
        } else if (e instanceof RedBurstEntity rb) {
            // Only a burst first seen under 6 ticks old plays.
            if (rb.tickCount < 6) attach(t, e, 0f, redBurst(rb.isAmplified()));
        } else if (e instanceof PurpleEntity p) {
            float y = p.getBbHeight() * 0.5f;
            Vector3fc velocity = p.getFireVelocity();
            // The caster effect (3) follows the owner's feet; without an owning player nothing
            // starts.
            if (stage == 3) {
                // caster effect follows the owning player
                Player holder = p.getOwnerPlayer();
                if (holder != null) {
                    follow(t, purpleCaster(p.variant(), PurpleView.firstPerson(p)),
                            pt -> holder.isRemoved() ? null : vec(holder.getPosition(pt)), null);
                }
            } else if (stage == 1) {
                // Flight uses the velocity for orientation and its length for the trail stretch.
                attach(t, e, y, purpleFlight(p.variant(), velocity.length(),
                        PurpleView.firstPerson(p)), velocity);
            } else if (p.dissipateAge(0) < 6f) {
                // Dissipation plays only if the stage is seen within its first 6 ticks.
                attach(t, e, y, purpleDissipate(p.variant()));
            }
        } else if (e instanceof FugaEntity fp) {
            boolean amp = fp.amplified();
            if (stage == 4) {
                // drawing: the bow sits ahead of the owner's eyes, the aura at their feet
                if (fp.level().getEntity(fp.ownerEntityId()) instanceof LivingEntity own) {
                    Minecraft mc = Minecraft.getInstance();
                    boolean firstPerson = own == mc.player && mc.options.getCameraType().isFirstPerson();
                    // The bow sits 0.95 blocks ahead of the eyes in first person and 0.6
                    // otherwise, and 0.28 or 0.22 below them.
                    float ahead = firstPerson ? 0.95f : 0.6f;
                    follow(t, fugaDraw(amp, firstPerson), pt -> own.isRemoved() ? null
                            : vec(own.getEyePosition(pt)
                                    .add(own.getViewVector(pt).scale(ahead))
                                    .add(0, firstPerson ? -0.28 : -0.22, 0)), null);
                    follow(t, fugaCaster(amp, firstPerson), pt -> own.isRemoved() ? null : vec(own.getPosition(pt)), null);
                }
            } else if (stage == 1) {
                // Flight orients along the bolt direction and stretches its trail by the stat
                // speed.
                attach(t, e, 0f, fugaArrow(amp, (float) fp.stats().speed()), fp.direction());
            } else if (stage == 2) {
                attach(t, e, 0f, fugaBeam(amp));
                // shrine-empowered beams are drawn larger
                if (fp.shrineEmpowered()) {
                    // getLast is the executor that attach just appended; attach always appends, so
                    // this is the beam's.
                    FXRuntime runtime = t.running.getLast().getRuntime();
                    if (runtime != null) {
                        runtime.getRoot().updateScale(
                                new org.joml.Vector3f(1.3f));
                    }
                }
            } else {
                // Stages 3 and 5 land here and both get embers and smoke. Stage 3 adds the core,
                // and adds the blast only while the phase is under 6 ticks old.
                float r = (float) fp.stats().radius();
                if (stage == 3 && fp.phaseAge(0) < 6f) {
                    attach(t, e, 0f, fugaBlast(amp, fp.stats()));
                }
                attach(t, e, 0f, fugaEmbers(amp, fp.stats()));
                attach(t, e, 0f, fugaSmoke(amp, r));
                if (stage == 3) attach(t, e, 0f, fugaCore(amp, r));
            }
        }
    }

    private static void attach(Track t, Entity e, float centre, FX fx) {
        attach(t, e, centre, fx, null);
    }

    /** Nuclear purple stages: merge, then flash, blast and afterglow, each only while young enough. */
    private static void startNuke(Track track, NuclearPurpleEntity entity, int stage) {
        // rangeBoost is floored at 0.5, so the radius is at least 17.94. A boost of 1 gives 35.88,
        // which the templates key as 3588.
        float factor = Math.max(0.5f, entity.rangeBoost());
        float radius = 35.88f * factor;
        int age = entity.tickCount;
        // Each stage after the merge starts only below an age limit, so a nuke first rendered late
        // in its life skips effects that would already be over.
        switch (stage) {
            case 1 -> attach(track, entity, 0f, nukeMerge());
            case 2 -> { if (age < 31) attach(track, entity, 0f, nukeFlash(radius)); }
            case 3 -> { if (age < 38) attach(track, entity, 0f, nukeBlast(radius)); }
            case 4 -> { if (age < 47) attach(track, entity, 0f, nukeAfterglow(radius)); }
            default -> {}
        }
    }

    /** Attach an executor to the entity; a {@code travel} vector turns its local +Z toward the
     * direction the projectile comes from. */
    private static void attach(Track t, Entity e, float centre, FX fx, Vector3fc travel) {
        // Soul domains at stage 1 get the SoulMistExecutor subclass; everything else gets a plain
        // executor with no auto-rotation. t.stage already holds the new stage here, because tick
        // sets it before calling start.
        EntityEffectExecutor ex = e instanceof UnlimitedVoidEntity d
                && (d.selfEmbodiment() && t.stage == 1)
                        ? new SoulMistExecutor(fx, d)
                        : new EntityEffectExecutor(fx, e.level(), e,
                                EntityEffectExecutor.AutoRotate.NONE);
        // The offset is centre minus eye height: a centre of 0.5 on an entity with eye height 1.62
        // gives an offset of -1.12.
        ex.setOffset(0, centre - e.getEyeHeight(), 0);
        if (travel != null && travel.lengthSquared() > 1.0e-6f) {
            // The rotation takes local +Z onto the reverse of travel: travel (1, 0, 0) turns +Z
            // onto (-1, 0, 0). Sphere layers stretched by along() extend toward +Z, so they cover
            // the path just flown.
            Vector3f prop = new Vector3f(travel).normalize();
            Vector3f back = prop.negate();
            ex.setRotation(new org.joml.Quaternionf().rotationTo(0, 0, 1, back.x, back.y, back.z));
        }
        ex.setAllowMulti(true);
        // Forced death is set only for domain effects started at stage 1.
        ex.setForcedDeath(e instanceof UnlimitedVoidEntity && t.stage == 1);
        ex.start();
        // Recorded so that stop() can destroy the runtime later.
        t.running.add(ex);
    }

    /** Executor for the Soul domain mist. */
    static final class SoulMistExecutor extends EntityEffectExecutor {
        /**
         * Bound to the domain entity with no auto-rotation, like the plain executors in attach.
         */
        SoulMistExecutor(FX fx, UnlimitedVoidEntity domain) {
            super(fx, domain.level(), domain, EntityEffectExecutor.AutoRotate.NONE);
        }

        /** Whether the camera is inside the live domain in the current level. */
        boolean visible() {
            // The cast holds because the constructor only takes an UnlimitedVoidEntity.
            UnlimitedVoidEntity d = (UnlimitedVoidEntity) entity;
            Minecraft mc = Minecraft.getInstance();
            return !d.isRemoved() && mc.level == d.level()
                    && d.contains(mc.gameRenderer.mainCamera().position());
        }
    }

    /**
     * A removed Soul or Iron Mountain domain forces immediate destruction; every other case fades.
     */
    private static void stop(Track t) {
        // removed Soul / Iron Mountain domains discard their effects outright
        boolean retireParticles =
                t.entity instanceof UnlimitedVoidEntity d
                && (d.selfEmbodiment() || d.ironMountain())
                && d.isRemoved();
        stop(t, retireParticles);
    }

    /**
     * The forced path first destroys the retiring runtimes, then calls destroy(true) on every
     * executor runtime without the isDestroyed check of the fading path, so particles that are
     * still fading vanish too.
     */
    private static void stop(Track t, boolean forced) {
        if (forced) {
            for (FXRuntime runtime : t.retiring) runtime.destroy(true);
            t.retiring.clear();
        }
        for (EntityEffectExecutor ex : t.running) {
            FXRuntime runtime = ex.getRuntime();
            // An executor whose runtime was never created is skipped.
            if (runtime == null) continue;
            if (forced) {
                runtime.destroy(true);
                continue;
            }
            if (runtime.isDestroyed()) continue;
            runtime.destroy(false);
            // Fading Soul and Iron Mountain runtimes are kept in retiring, so a later forced stop
            // can still cut them off, and tick prunes them once they finish.
            if (t.entity instanceof UnlimitedVoidEntity d
                    && (d.selfEmbodiment() || d.ironMountain())) {
                t.retiring.add(runtime);
            }
        }
        // The lists are emptied in both paths, so the track holds nothing of the old stage when
        // start adds the new one.
        t.running.clear();
        for (Follow f : t.follows) f.stop(forced);
        t.follows.clear();
    }

    /** Emit {@code fx} at the point {@code where} gives; nothing starts if that point is null. */
    private static void follow(Track t, FX fx, Function<Float, Vector3f> where, Quaternionf rotation) {
        // Sampled at partial tick 1. If the source already yields null (for example, the owner is
        // removed), no runtime is created and nothing is added to the track.
        Vector3f at = where.apply(1f);
        if (at == null) return;
        Follow f = new Follow(level, where);
        f.runtime = fx.createRuntime();
        IFXObject root = f.runtime.getRoot();
        root.updatePos(new Vector3f(at));
        // The rotation stays fixed for the runtime's life; only the position follows where.
        root.updateRotation(rotation == null ? new Quaternionf() : rotation);
        root.updateScale(new Vector3f(1f, 1f, 1f));
        f.runtime.emit(f);
        t.follows.add(f);
    }

    /** Rotation whose local X runs along {@code x} and local Z along {@code z} made orthogonal to it. */
    private static Quaternionf orient(Vec3 x, Vec3 z) {
        // a becomes local X, falling back to +X when the given axis is near zero.
        Vector3f a = new Vector3f((float) x.x, (float) x.y, (float) x.z);
        Vector3f c = new Vector3f((float) z.x, (float) z.y, (float) z.z);
        if (a.lengthSquared() < 1.0e-6f) a.set(1f, 0f, 0f);
        a.normalize();
        // Removes c's component along a (one Gram-Schmidt step), leaving the part of z
        // perpendicular to the axis.
        c.sub(new Vector3f(a).mul(c.dot(a)));
        // If z was parallel to x, any perpendicular is used instead: up × a, or +X × a when a lies
        // within about 26 degrees of vertical (|a.y| at least 0.9).
        if (c.lengthSquared() < 1.0e-6f) {
            c.set(Math.abs(a.y) < 0.9f ? new Vector3f(0f, 1f, 0f).cross(a)
                    : new Vector3f(1f, 0f, 0f).cross(a));
        }
        c.normalize();
        // b = c × a completes a right-handed frame, since a × b then equals c. Example: x (1, 0,
        // 0) and z (1, 0, 1) give c (0, 0, 1), b (0, 1, 0) and the identity rotation.
        Vector3f b = new Vector3f(c).cross(a).normalize();
        // The three vectors are the matrix columns, so local X, Y and Z map onto a, b and c.
        return new Quaternionf().setFromNormalized(new Matrix3f(a, b, c));
    }

    private static void followGrid(Track t, FX fx, SlashGridEntity grid) {
        // Unlike follow(Track, ...), there is no null check on the starting point: the root is
        // placed at renderCenter(1) directly.
        Follow f = new Follow(level, centre(grid, grid::renderCenter));
        f.runtime = fx.createRuntime();
        // True-form grids draw 1.3 times larger, and the scale also follows the grid's extent
        // every frame.
        float scale = grid.trueForm() ? 1.3f : 1f;
        f.scaleAt = pt -> new Vector3f(grid.extent(pt) * scale);
        // The rotation ignores the partial tick; it is rebuilt from the grid's current right and
        // direction vectors each time.
        f.rotationAt = pt -> orient(grid.right(), grid.direction());
        IFXObject root = f.runtime.getRoot();
        root.updatePos(vec(grid.renderCenter(1f)));
        root.updateRotation(f.rotationAt.apply(1f));
        root.updateScale(f.scaleAt.apply(1f));
        f.runtime.emit(f);
        t.follows.add(f);
    }

    /** Point source that yields null once the entity is removed. */
    private static Function<Float, Vector3f> centre(Entity e, Function<Float, Vec3> point) {
        // The function reads the entity on every call, so the effect tracks the interpolated point
        // until the entity is removed.
        return pt -> e.isRemoved() ? null : vec(point.apply(pt));
    }

    // ── templated effects ──

    private static FX punchContact() {
        // Both layers are non-looping, 5 ticks long, and emit only through bursts at time 0, so
        // every particle appears on the first tick. count() passes each base number through
        // ClientConfig.effectCount, for the bursts and for maxParticles alike.
        return template("punch_contact", k -> {
            B motes = new B(5, false, 36).world().sphere(0.15f, 1f).life(5f, 10f).speed(2f, 4.5f)
                    .size(0.018f, 0.04f).burst(count(14)).streak(1f, 2.5f).physics(0.08f, 0.91f)
                    .sizeCurve(0f, 1f, 1f, 0f).colors(-1378817, -1143611415, 11845328)
                    .look("circle", 14542837, 0.7f);
            B dust = new B(5, false, 10).world().sphere(0.2f, 1f).life(9f, 16f).speed(0.4f, 1.1f)
                    .size(0.12f, 0.22f).burst(count(4)).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 1.3f)
                    .colors(13619406, 1439682766, 13619406).dark("smoke");
            return fx(motes, dust);
        });
    }

    private static FX elephantBolt() {
        return template("elephant_bolt", k -> {
            // A one-shot hit: sparks burst from a sphere with gravity 0.2 and friction 0.9, and
            // dust spreads from a ring 0.2 above the origin under slight negative gravity.
            B sparks = new B(6, false, 64).world().sphere(0.25f, 1f).life(6f, 15f).speed(4f, 8f)
                    .size(0.025f, 0.06f).burst(count(32)).streak(1f, 5f).physics(0.2f, 0.9f)
                    .sizeCurve(0f, 1f, 0.5f, 0.8f, 1f, 0f).colors(-1060, -9881, 12227872)
                    .look("circle", 16770714, 1.3f);
            B dust = new B(6, false, 20).world().ring(0.4f, 0.2f).life(12f, 24f).speed(1f, 2f).size(0.2f, 0.45f)
                    .burst(count(8)).physics(-0.03f, 0.95f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 1.4f)
                    .colors(6116933, 1750947397, 6116933).dark("smoke");
            return fx(sparks, dust);
        });
    }

    private static FX elephantWater() {
        // Looping at 0.8 per tick scaled by density. start runs five copies along the trunk, so
        // the elephant's total rate is five times this.
        return template("max_elephant_water", k -> {
            B drops = new B(20, true, 36).world().sphere(0.28f, 1f).life(5f, 11f).speed(0.35f, 1.2f)
                    .size(0.022f, 0.065f).rate(rate(0.8f)).physics(0.13f, 0.96f).streak(1f, 3f)
                    .sizeCurve(0f, 0f, 0.15f, 1f, 0.8f, 0.7f, 1f, 0f)
                    .colors(7847397, -1143801857, -2004236058, 4885686).look("circle", 9950960, 0.3f);
            return fx(drops);
        });
    }

    private static FX lightStepSparks(boolean pulse) {
        // pulse widens the spawn sphere and raises counts and speeds; the flag is part of the key,
        // so the two forms are separate templates. maxParticles uses the same or a larger base
        // than each burst, so a burst always fits.
        return template("light_step_sparks_" + pulse, key -> {
            B streaks = new B(5, false, count(pulse ? 58 : 12)).world().sphere(pulse ? 0.35f : 0.26f, 0.82f)
                    .burst(count(pulse ? 52 : 11)).life(8f, pulse ? 21f : 15f)
                    .speed(pulse ? 2.3f : 0.7f, pulse ? 5.6f : 2.2f).size(0.028f, 0.079f).physics(0.055f, 0.93f)
                    .streak(0.68f, 3.8f).sizeCurve(0f, 0.5f, 0.16f, 1f, 0.66f, 0.62f, 1f, 0f)
                    .colors(16774854, -69715, -570973907, 12018969).look("circle", 16763487, 1.4f);
            B dust = new B(5, false, count(pulse ? 22 : 7)).world().sphere(0.27f, 0.82f).burst(count(pulse ? 20 : 7))
                    .life(11f, 23f).speed(0.34f, 1.4f).size(0.016f, 0.047f).physics(-0.012f, 0.94f)
                    .noise(0.54f, 0.05f).sizeCurve(0f, 0.4f, 0.27f, 1f, 1f, 0f)
                    .colors(16767113, -553655397, 14194239).look("circle", 16768401, 0.92f);
            return fx(streaks, dust);
        });
    }

    private static FX lightSparks(boolean impact) {
        // Glint and contact share one builder: impact widens both spheres, raises counts and
        // speeds, and adds the flare layer.
        return template(impact ? "dabura_contact" : "dabura_glint", k -> {
            B sparks = new B(3, false, 36).world().sphere(impact ? 0.19f : 0.09f, 1f).burst(count(impact ? 23 : 5))
                    .life(6f, impact ? 18f : 11f).speed(0.18f, impact ? 2.1f : 0.72f).size(0.016f, 0.06f)
                    .physics(0.04f, 0.93f).streak(1f, 4f).sizeCurve(0f, 0.18f, 0.15f, 1f, 1f, 0f)
                    .colors(16777215, -803, -541368, 16423730).look("circle", 16767881, 0.82f);
            B glints = new B(3, false, 16).world().sphere(impact ? 0.46f : 0.19f, 1f).burst(count(impact ? 9 : 3))
                    .life(7f, 16f).speed(0.08f, 0.55f).size(0.045f, 0.13f)
                    .sizeCurve(0f, 0.12f, 0.22f, 1f, 1f, 0f).colors(16777215, -2616, 15117395)
                    .look("circle", 16773308, 0.65f);
            if (!impact) return fx(sparks, glints);
            // impacts add a short flare
            B flare = new B(2, false, 12).world().sphere(0.14f, 1f).burst(count(8)).life(4f, 9f)
                    .speed(0.22f, 0.8f).size(0.27f, 0.55f).sizeCurve(0f, 0.24f, 0.22f, 1f, 1f, 0f)
                    .colors(-1711276043, -1073745222, 16757305).look("circle", 16771493, 0.9f);
            return fx(sparks, glints, flare);
        });
    }

    private static FX daburaBurst(boolean dark) {
        // dark flips the shard gravity from 0.04 to -0.065 and swaps the accent tint. The accent
        // is given alpha by OR-ing a fixed high byte onto its RGB.
        return template("dabura_burst_" + dark, k -> {
            int accent = dark ? 10785397 : 16767880;
            B shards = new B(3, false, 35).world().sphere(0.25F, 1).life(5, 13).speed(0.35F, 1.8F)
                    .size(0.014F, 0.052F).burst(count(dark ? 20 : 13))
                    .physics(dark ? -0.065F : 0.04F, 0.92F).streak(1, 4).sizeCurve(0, 0.2F, 0.16F, 1, 1, 0)
                    .colors(16777215, -2082, 0xbb000000 | accent, accent)
                    .look("circle", accent, 0.62F);
            B smoke = new B(3, false, 16).world().sphere(0.26F, 1).life(9, 14).speed(0.3F, 0.88F)
                    .size(0.08F, 0.24F).burst(count(7)).noise(0.3F, 0.1F).sizeCurve(0, 0.2F, 0.24F, 1, 1, 1.4F)
                    .colors(16777215, dark ? -1860561130 : 0x78000000 | accent, dark ? 1250584 : accent)
                    .dark("smoke");
            return fx(shards, smoke);
        });
    }

    private static FX iceShatter() {
        // Mist and needles both burst at time 0 within a 3-tick effect; the needles fall with
        // gravity 0.11 while the mist drifts on noise.
        return template("uraume_ice", k -> {
            B mist = new B(3, false, 16).world().sphere(0.28F, 1).life(7, 16).speed(0.2F, 0.65F)
                    .size(0.16F, 0.36F).burst(count(6)).noise(0.28F, 0.12F)
                    .sizeCurve(0, 0.2F, 0.24F, 1, 1, 1.6F)
                    .colors(10013663, 2109596911, 12115949).dark("smoke");
            B needles = new B(3, false, 24).world().sphere(0.25F, 1).life(6, 13).speed(0.48F, 1.4F)
                    .size(0.014F, 0.045F).burst(count(11)).physics(0.11F, 0.96F).streak(1, 3)
                    .sizeCurve(0, 0.35F, 0.2F, 1, 1, 0)
                    .colors(8306907, -1639425, -1435056928, 7716308)
                    .look("circle", 11660287, 0.45F);
            return fx(mist, needles);
        });
    }

    private static FX rikaRift() {
        // Looping; both layers spawn in upright boxes 1.3 to 1.6 wide and 2.5 to 2.8 tall, and run
        // until the anchor goes stale.
        return template("rika_rift", k -> {
            B dust = new B(20, true, 32).world().box(1.3F, 2.8F, 0.5F).life(8, 17)
                    .speed(0.12F, 0.38F).size(0.018F, 0.045F).rate(rate(0.82F))
                    .physics(-0.04F, 0.96F).sizeCurve(0, 0, 0.22F, 1, 1, 0)
                    .colors(4667730, -1497656880, 3286590)
                    .look("circle", 8212621, 0.28F);
            B smoke = new B(20, true, 26).world().box(1.6F, 2.5F, 0.62F).life(10, 19)
                    .speed(0.1F, 0.28F).size(0.2F, 0.42F).rate(rate(0.54F))
                    .physics(-0.035F, 0.96F).noise(0.2F, 0.08F).sizeCurve(0, 0.35F, 0.28F, 1, 1, 1.48F)
                    .colors(1051672, 1763382053, 1248539).dark("smoke");
            return fx(dust, smoke);
        });
    }

    private static FX shadowPool(float radius) {
        // ring()'s height argument (0.35 for fog, 0.3 for drops) is replaced by the following
        // at(), which puts the layers at 0.04 and 0.05. The ring radii are 0.75 and 0.7 of radius:
        // 3 gives 2.25 and 2.1.
        return template("shadow_pool_" + radius, k -> {
            B fog = new B(20, true, 48).world().ring(radius * 0.75F, 0.35F).at(0, 0.04F, 0)
                    .life(12, 25).speed(0.08F, 0.3F).size(0.18F, 0.4F).rate(rate(0.9F))
                    .physics(-0.07F, 0.96F).noise(0.4F, 0.05F).sizeCurve(0, 0, 0.25F, 1, 1, 1.4F)
                    .colors(131587, -1073610237, 1694761989, 263173)
                    .dark("smoke");
            B drops = new B(20, true, 24).world().ring(radius * 0.7F, 0.3F).at(0, 0.05F, 0)
                    .life(8, 16).speed(0.3F, 0.7F).size(0.028F, 0.07F).rate(rate(0.5F))
                    .physics(0.08F, 0.98F).sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(460552, -16316664, 460552).dark("circle");
            return fx(fog, drops);
        });
    }

    private static FX bloodDroplets(boolean compression) {
        // compression (the charging form) uses a slightly larger clot sphere and a lower rate, 1
        // per tick instead of 1.5.
        return template("blood_droplets_" + compression, k -> {
            B clots = new B(20, true, 64).world().sphere(compression ? 0.11F : 0.1F, 1).life(8, 16)
                    .speed(0.1F, 0.6F).size(0.018F, 0.048F).rate(rate(compression ? 1 : 1.5F))
                    .physics(0.1F, 0.96F).streak(1, 3).sizeCurve(0, 0.2F, 0.2F, 1, 1, 0)
                    .colors(11342628, -324398045, -1605695726, 4917010).dark("circle");
            B wet = new B(20, true, 24).world().sphere(0.12F, 1).life(3, 6).speed(0.2F, 0.7F)
                    .size(0.009F, 0.018F).rate(rate(0.45F)).streak(1, 4)
                    .sizeCurve(0, 0, 0.3F, 1, 1, 0).colors(15886198, -286103690, 6949152)
                    .look("circle", 15289192, 0.65F);
            return fx(clots, wet);
        });
    }

    private static FX hometownSnow() {
        // With depth 1.2 the spawn box is 36 by 9.6 by 36, centred 7.2 up, and the start speeds
        // are negative, -0.55 to -0.2.
        return template("hometown_snow", k -> {
            float depth = 1.2F;
            B flakes = new B(20, true, 260).world().box(30 * depth, 8 * depth, 30 * depth)
                    .at(0, 6 * depth, 0).life(55, 100).speed(-0.55F, -0.2F).size(0.035F, 0.09F)
                    .rate(rate(1.8F)).physics(0.004F, 0.998F).noise(0.12F, 0.025F)
                    .colors(15332607, -1143149836, -1141507329, 15332607).dark("circle");
            return fx(flakes);
        });
    }

    private static FX hometownLife() {
        // Builds one layer per entry of HometownCity's FLUES, LIGHTS and RIDGES tables plus one
        // ground layer, so the layer count follows those tables. Each entry's first three values
        // are a local position.
        return template("hometown_life", k -> {
            java.util.ArrayList<B> cells = new java.util.ArrayList<>();
            for (float[] flue : HometownCity.FLUES) {
                cells.add(new B(20, true, 56).world().cone(9, 0.05F).at(flue[0], flue[1], flue[2])
                        .life(80, 125).speed(0.4F, 0.7F).size(0.2F, 0.3F).rate(rate(0.24F))
                        .physics(-0.0016F, 0.985F).noise(0.09F, 0.04F)
                        .sizeCurve(0, 0.45F, 0.3F, 1, 1, 1.9F)
                        .colors(11845584, 2007939274, 1436000950, 8424352).dark("smoke"));
            }
            for (float[] p : HometownCity.LIGHTS) {
                if (p[1] < 3.5F) continue; // only lights at or above 3.5 get falling motes
                // p[3] scales this light's emission rate, and the box sits 0.55 below the light.
                cells.add(new B(20, true, 72).world().box(1.7F, 0.2F, 1.7F).at(p[0], p[1] - 0.55F, p[2])
                        .life(60, 110).speed(-0.55F, -0.28F).size(0.018F, 0.034F)
                        .rate(rate(0.55F * p[3])).noise(0.35F, 0.025F).colors(16767400, -285222488,
                                -855644476, 16770756).look("circle", 16758886, 1.25F));
            }
            for (float[] ridge : HometownCity.RIDGES) {
                // ridge[4] is used as an angle: a sine of magnitude below 0.5 (within 30 degrees
                // of 0 or 180) lays the box along X, otherwise along Z. ridge[3] is the length, at
                // least 0.6.
                boolean alongX = Math.abs(Math.sin(ridge[4])) < 0.5;
                float len = Math.max(0.6F, ridge[3]);
                cells.add(new B(20, true, 36).world().box(alongX ? len : 0.35F, 0.1F, alongX ? 0.35F : len)
                        .at(ridge[0], ridge[1], ridge[2]).life(18, 32).speed(0.45F, 1.1F)
                        .size(0.04F, 0.11F).rate(rate(0.42F)).physics(0.0025F, 0.95F).noise(0.5F, 0.07F)
                        .colors(15923199, -1712392961, 1726936319, 15660287).dark("circle"));
            }
            float depth = 1.2F;
            // Ground layer: a 31.2 by 31.2 box, 0.25 up and shifted 1 along Z.
            cells.add(new B(20, true, 90).world().box(26 * depth, 0.25F, 26 * depth).at(0, 0.25F, 1)
                    .life(26, 48).speed(0.18F, 0.45F).size(0.03F, 0.07F).rate(rate(1.1F))
                    .physics(0.0015F, 0.96F).noise(0.4F, 0.05F)
                    .colors(15791871, 1726936319, 1156510975, 15660287).dark("circle"));
            return fx(cells.toArray(new B[0]));
        });
    }

    private static FX hometownArrival() {
        return template("hometown_arrival", k -> {
            // A 70-tick one-shot: the 78-degree reveal cone and the skirt ring both burst at time
            // 0, at 5 to 13 blocks per second, with friction 0.9 and 0.88 slowing them.
            B reveal = new B(70, false, count(360)).world().cone(78, 1.2F).at(0, 0.4F, 0)
                    .burst(count(300)).life(45, 85).speed(5, 11.5F).size(0.04F, 0.1F)
                    .physics(0.0022F, 0.9F).noise(0.45F, 0.06F)
                    .colors(16054527, -571410689, -1427442945, 15397631).dark("circle");
            B skirt = new B(70, false, count(160)).world().ring(1.2F, 0.25F).burst(count(140))
                    .life(30, 55).speed(8, 13).size(0.08F, 0.18F).physics(0.0012F, 0.88F)
                    .noise(0.3F, 0.04F).sizeCurve(0, 0.6F, 0.4F, 1, 1, 1.6F)
                    .colors(15660287, -1998262534, 1440540918, 14477558).dark("smoke");
            return fx(reveal, skirt);
        });
    }

    private static FX infinityPush() {
        // Neither layer calls world(), so the gust and haze are simulated relative to the root and
        // move with the ripple they are attached to.
        return template("infinity_push", k -> {
            B gust = new B(16, false, count(20)).sphere(0.35F, 1).burst(count(16))
                    .life(8, 16).speed(2.5F, 5.5F).size(0.022F, 0.05F).physics(0, 0.84F)
                    .streak(1, 7).colors(15923967, -1142360321, 2010311423, 13822719)
                    .look("circle", 12575999, 0.9F);
            B haze = new B(16, false, count(4)).sphere(0.2F, 1).burst(count(3))
                    .life(10, 16).speed(0.6F, 1.4F).size(0.18F, 0.3F).physics(0, 0.9F)
                    .sizeCurve(0, 0.5F, 0.4F, 1, 1, 1.4F)
                    .colors(14544639, 819851007, 415817976, 13164792).mist();
            return fx(gust, haze);
        });
    }

    // charge: a wider sphere whose motes fly inward (negative speed) at a higher rate.
    private static FX pureLoveMotes(boolean charge) {
        // Rates are per emitter: the released beam runs at least four copies, so its total rate is
        // several times the 1.05 per tick here.
        return template("pure_love_" + charge, k -> {
            B petals = new B(20, true, 120).world().sphere(charge ? 2 : 1.1F, 1)
                    .life(charge ? 14 : 8, charge ? 22 : 15)
                    .speed(charge ? -2.7F : 0.5F, charge ? -1.7F : 2.1F)
                    .size(0.025F, 0.07F).rate(rate(charge ? 3.6F : 1.05F)).streak(1, 4.5F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(15317247, -5124, -640711185, 9719754)
                    .look("circle", 14523135, 1.05F);
            B glints = new B(20, true, 32).world().sphere(charge ? 1.4F : 1.2F, 1)
                    .life(4, 8).speed(-0.1F, 0.5F).size(0.045F, 0.12F)
                    .rate(rate(charge ? 1.1F : 0.4F)).sizeCurve(0, 0, 0.25F, 1, 1, 0)
                    .colors(16773884, -352324868, 12884719)
                    .look("circle", 15716607, 0.95F);
            B cinders = new B(20, true, 32).world().sphere(charge ? 1.8F : 1.35F, 1)
                    .life(12, 22).speed(0.15F, 0.55F).size(0.025F, 0.055F)
                    .rate(rate(charge ? 0.7F : 0.25F)).physics(-0.06F, 0.97F).noise(0.5F, 0.14F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(11893231, -927106317, 15053308)
                    .look("circle", 11953902, 0.8F);
            return fx(petals, glints, cinders);
        });
    }

    private static FX pureLoveCorona() {
        // star is a zero-speed dot sized 1.05 to 1.35, a glow fixed at the origin. The shards
        // leave a thin shell (thickness 0.12) at 2 to 4 blocks per second.
        return template("pure_love_corona", k -> {
            B shards = new B(20, true, 80).world().sphere(0.72F, 0.12F).life(6, 12)
                    .speed(2.0F, 4.0F).size(0.025F, 0.065F).rate(rate(2.6F)).streak(1, 5)
                    .physics(0, 0.9F).colors(-4612, -421819665, 10442443)
                    .look("circle", 15506667, 1.1F);
            B star = new B(20, true, 18).dot().life(5, 7).speed(0, 0).size(1.05F, 1.35F)
                    .rate(rate(0.7F)).sizeCurve(0, 0, 0.4F, 1, 1, 0)
                    .colors(11693042, 850553842, 11693042)
                    .look("circle", 10376685, 0.8F);
            B mist = new B(20, true, 24).world().sphere(0.8F, 1).life(14, 22)
                    .speed(0.2F, 0.55F).size(0.18F, 0.38F).rate(rate(0.65F)).physics(-0.04F, 0.97F)
                    .noise(0.4F, 0.1F).sizeCurve(0, 0, 0.4F, 0.8F, 1, 1.2F)
                    .colors(11834835, 615814611, 11834835).mist();
            return fx(shards, star, mist);
        });
    }

    private static FX pureLoveWake() {
        // start places this at the beam's far end; both layers are in world space, so their
        // particles stay behind as that end point moves.
        return template("pure_love_wake", k -> {
            B core = new B(20, true, 80).sphere(0.95F, 1).world().life(7, 14)
                    .speed(2.0F, 5.0F).size(0.025F, 0.06F).rate(rate(2.1F))
                    .streak(1, 5).physics(0, 0.92F)
                    .colors(-268292, -825916942, 9786315)
                    .look("circle", 14855932, 1.0F);
            B ring = new B(20, true, 16).ring(1.25F, 0).world().life(12, 20)
                    .speed(0.3F, 0.8F).size(0.12F, 0.26F).rate(rate(0.5F))
                    .physics(-0.02F, 0.95F).noise(0.35F, 0.16F)
                    .colors(12950240, 717593312, 12950240).mist();
            return fx(core, ring);
        });
    }

    /**
     * The impact burst: a block hit adds falling chips and dust, any other hit adds a soft
     * smoke puff.
     */
    private static FX pureLoveImpact(boolean block) {
        // flash and rim are single-particle bursts. A block hit narrows the shard cone from 120 to
        // 70 degrees and adds falling chips (gravity 0.55) and dust; any other hit adds the
        // aftermath mist instead.
        return template("pure_love_hit_" + block, k -> {
            B flash = new B(4, false, 4).dot().life(5, 8).speed(0, 0)
                    .size(block ? 1.3F : 1.6F, block ? 1.8F : 2.2F).burst(1)
                    .sizeCurve(0, 0.35F, 0.18F, 1, 1, 0)
                    .colors(-1056967940, -1863929611, 11891934)
                    .look("circle", 15317759, 1.3F);
            B rim = new B(4, false, 4).dot().life(9, 9).speed(0, 0)
                    .size(block ? 2.1F : 2.8F, block ? 2.1F : 2.8F).burst(1)
                    .sizeCurve(0, 0.15F, 0.5F, 0.75F, 1, 1)
                    .colors(-788536070, -2133353742, 10706912)
                    .look("ring", 14261503, 1.25F);
            B shards = new B(6, false, 80).cone(block ? 70 : 120, 0.25F).world()
                .life(8, 18).speed(4, 11).size(0.03F, 0.08F).burst(count(block ? 30 : 44))
                    .streak(1, 5.5F).physics(0.14F, 0.9F)
                    .sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-5381, -1924888, -1197122606, 10836946)
                    .look("circle", 13998320, 1.1F);
            B lovePuff = new B(6, false, 40).ring(block ? 0.6F : 0.45F, 0).world()
                    .life(7, 12).speed(3, 6.5F).size(0.035F, 0.07F).burst(count(22))
                .physics(0, 0.9F)
                    .colors(-789131784, -2135326489, 9661640)
                    .look("circle", 13802995, 1.0F);
            // Slow rising embers that drift with noise.
            B starOrbit = new B(8, false, 24).sphere(0.5F, 1).world()
                    .life(20, 36).speed(0.3F, 1.2F).size(0.025F, 0.05F)
                    .burst(count(block ? 6 : 12)).physics(-0.05F, 0.95F).noise(0.6F, 0.12F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(15775472, -571030284, 10510554)
                    .look("circle", 14721782, 1.0F);

            if (!block) {
                B aftermath = new B(8, false, 16).sphere(0.35F, 1).world()
                        .life(16, 28).speed(0.8F, 2).size(0.35F, 0.7F).burst(count(5))
                        .physics(-0.05F, 0.95F).noise(0.4F, 0.15F).sizeCurve(0, 0.3F, 0.5F, 1, 1, 1.6F)
                    .colors(12558800, 1086300624, 12558800).mist();
                return fx(flash, rim, shards, lovePuff, starOrbit, aftermath);
            }

            B chips = new B(8, false, 24).cone(75, 0.3F).world().life(18, 30)
                .speed(3, 7).size(0.045F, 0.1F).burst(count(10)).physics(0.55F, 0.96F)
                    .sizeCurve(0, 1, 0.8F, 1, 1, 0.4F)
                    .colors(-298177468, -584441804, 2103336)
                    .dark("circle");
            B dust = new B(8, false, 8).sphere(0.45F, 1).world().life(24, 40)
                    .speed(0.6F, 1.6F).size(0.45F, 0.9F).burst(count(3))
                    .physics(-0.02F, 0.94F).noise(0.35F, 0.12F)
                    .sizeCurve(0, 0.4F, 0.5F, 1, 1, 1.7F)
                    .colors(8418436, 1434481796, 813066878, 7760510)
                    .dark("smoke");
            return fx(flash, rim, shards, lovePuff, starOrbit, chips, dust);
        });
    }

    private static FX pureLoveRelease() {
        // A 10-tick one-shot. shards and loveSparks do not call world(), so they stay in the
        // rotated local frame that start gives this effect, whose +Y follows the beam.
        return template("pure_love_release", k -> {
            B flash = new B(10, false, 4).dot().life(8, 8).speed(0, 0).size(2.8F, 2.8F).burst(1)
                    .sizeCurve(0, 0.5F, 0.15F, 1, 1, 0)
                    .colors(-788531971, -1594837774, 10706912)
                    .look("circle", 15775999, 1.5F);
            B shockwave = new B(10, false, 4).dot().life(12, 12).speed(0, 0).size(5.5F, 5.5F).burst(1)
                    .sizeCurve(0, 0.1F, 0.45F, 0.7F, 1, 1)
                    .colors(-520099589, -1864918286, 10706912)
                    .look("ring", 14261503, 1.35F);
            // A narrow forward cone of fast streaks.
            B shards = new B(10, false, 120).cone(26, 0.45F).life(8, 16)
                    .speed(10, 22).size(0.035F, 0.08F).burst(count(70)).streak(1, 6)
                    .physics(0, 0.9F).sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-3844, -1003282, -1331340334, 10836946)
                    .look("circle", 14721270, 1.2F);
            B loveSparks = new B(10, false, 80).sphere(0.7F, 1).life(8, 14)
                    .speed(4, 9).size(0.03F, 0.065F).burst(count(46)).streak(1, 5)
                    .physics(0, 0.88F).sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-5381, -522678545, 10113740)
                    .look("circle", 13998320, 1.1F);
            B driftFlare = new B(10, false, 12).sphere(0.8F, 1).world().life(18, 30)
                    .speed(0.6F, 1.6F).size(0.5F, 0.95F).burst(count(6))
                    .physics(-0.03F, 0.95F).noise(0.35F, 0.12F).sizeCurve(0, 0.3F, 0.5F, 1, 1, 1.6F)
                    .colors(11834835, 884250067, 11834835).mist();
            return fx(flash, shockwave, shards, loveSparks, driftFlare);
        });
    }

    private static FX boogieSwap() {
        // Motes burst from a sphere of radius 0.42 at 2.6 to 5.6 blocks per second. The shock is
        // one ring sprite at 0.1 of its size at birth, 0.75 at 40% of its 9-tick life, and full
        // size at the end.
        return template("boogie_swap", k -> {
            B motes = new B(8, false, 48).sphere(0.42F, 0.7F).world()
                    .life(7, 15).speed(2.6F, 5.6F).size(0.02F, 0.05F).burst(count(26))
                    .streak(1, 3).physics(0, 0.88F)
                    .sizeCurve(0, 0, 0.15F, 1, 1, 0)
                    .colors(-854529, -5186561, -2136369153, 9995263)
                    .look("circle", 10202879, 1.15F);
            B shock = new B(8, false, 4).dot().life(9, 9).speed(0, 0).size(1.8F, 1.8F).burst(1)
                    .sizeCurve(0, 0.1F, 0.4F, 0.75F, 1, 1)
                    .colors(-1427114241, 1721544703, 10268671)
                    .look("ring", 10202879, 1.1F);
            return fx(motes, shock);
        });
    }

    private static FX teleportOut() {
        // spiral has negative speed from a 1.7 sphere, pulling motes inward; burst fires one flash
        // at tick 3 and the sparks follow at tick 4.
        return template("teleport_out", k -> {
            B spiral  = new B(8, false, 80).sphere(1.7F, .25F).life(5, 7).speed(-9, -6).size(.025F, .05F).burst(count(48)).streak(1, 4).sizeCurve(0, .6F,.6F,1,1,.2F).colors(11064063, -2560257, -1, 1090519039).look("circle", 7317759, 1.30F);
            B burst   = new B(8, false, 4).dot().life(6, 6).speed(0, 0).size(1.1F, 1.1F).burstAt(3, 1).sizeCurve(0, 1,.6F,.5F,1,0).colors(-1057949441, -2135369473, 6987007).look("circle", 9222399, 1.40F);
            B sparks  = new B(8, false, 24).sphere(.9F, 1).world().life(8, 14).speed(.05F, .3F).size(.02F, .04F).burstAt(4, count(12)).physics(-.02F, .95F).sizeCurve(0, 0,.3F,1,1,0).colors(15267071, -286722817, 11064063).look("circle", 11064063, 1.1F);
            return fx(spiral, burst, sparks);
        });
    }

    private static FX teleportIn(boolean own) {
        // own uses a wider, thinner spawn shell with fewer rebuild motes and stops after two
        // layers; otherwise the outward beam, the flash and the ring are added.
        return template("teleport_in_" + own, k -> {
            B rebuild = new B(8, false, 40).sphere(own ? 1.5F : .9F, own ? .1F : 1).world().life(10, 20).speed(.1F, .6F).size(.02F, .045F).burst(count(own ? 14 : 22)).physics(-.02F, .95F).noise(.6F, .05F).sizeCurve(0, 0,.25F,1,1,0).colors(15267071, -286722817, 11064063).look("circle", 11064063, 1.1F);
            B body    = new B(12, false, 40).sphere(own ? 1.45F : .95F, own ? .15F : .75F).world().life(16, 28).speed(-.15F, .24F).size(.025F, .065F).burst(count(own ? 12 : 24)).physics(-.015F, .96F).noise(.35F, .055F).sizeCurve(0, 0,.18F,1,.65F,.65F,1,0).colors(3251967, -801522433, -2008182785, 1727743).look("circle", 2531071, 1.35F);
            if (own) return fx(rebuild, body);
            B beam    = new B(8, false, 80).sphere(.35F, 1).life(5, 10).speed(5, 11).size(.025F, .055F).burst(count(46)).streak(1, 4.5F).physics(0, .86F).sizeCurve(0, 1,.6F,.8F,1,0).colors(-1, -3152129, -1602701057, 3963135).look("circle", 7317759, 1.30F);
            B flash   = new B(8, false, 4).dot().life(5, 5).speed(0, 0).size(1.3F, 1.3F).burst(1).sizeCurve(0, .3F,.2F,1,1,0).colors(-1057949441, -2135369473, 6987007).look("circle", 9222399, 1.40F);
            B ring    = new B(8, false, 4).dot().life(8, 8).speed(0, 0).size(2.6F, 2.6F).burst(1).sizeCurve(0, .15F,.5F,.75F,1,1).colors(-1326910209, 1621676799, 6987007).look("ring", 9222399, 1.2F);
            return fx(rebuild, body, beam, flash, ring);
        });
    }

    /* === ambient === */

    private static FX flightWake() {
        // Emission comes only from the distance rate; the time rate keeps the constructor's 0, so
        // a player who stays in place emits nothing new.
        return template("flight_wake", k -> {
            B trails = new B(20, true, 90).world().sphere(.45F, 1).perBlock(rate(2.2F)).life(8, 14).speed(0, .08F).size(.012F, .024F).sizeCurve(0, 1,.5F,.8F,1,0).colors(14544639, -1998721281, 1152964863, 12114175).look("circle", 11064063, .9F);
            B haze = new B(20, true, 24).world().sphere(.35F, 1).perBlock(rate(.45F)).life(10, 16).speed(0, .05F).size(.22F, .36F).sizeCurve(0, .4F,.4F,1,1,1.4F).colors(14544639, 450752255, 13164792).mist();
            return fx(trails, haze);
        });
    }

    /* === open domain === */

    private static FX simpleDomainMotes() {
        // One looping ring of motes, radius 2.304, 0.06 above the feet.
        return template("simple_domain_motes", k -> {
            B motes = new B(20, true, 60).world().ring(2.3040001F, .06F).life(18, 30).speed(.02F, .12F).size(.018F, .036F).rate(rate(.9F)).physics(-.035F, .97F).noise(.4F, .04F).sizeCurve(0, 0,.25F,1,1,0).colors(4186326, -865078040, -2011187002, 2078918).look("circle", 4186326, 1.05F);
            return fx(motes);
        });
    }

    private static FX amplificationSmoke() {
        // stretch() scales the spawn spheres 1.9 and 1.8 times on Y, an upright ellipsoid around
        // the body.
        return template("amplification_smoke", k -> {
            B dust  = new B(20, true, 40).world().sphere(.42F, 1).stretch(1, 1.9F, 1).life(16, 28).speed(.05F, .2F).size(.18F, .32F).rate(rate(.6F)).physics(-.04F, .96F).noise(.4F, .06F).sizeCurve(0, .5F,.4F,1,1,1.4F).colors(2099216, 1782515736, 1076364304, 2622480).dark("smoke");
            B motes = new B(20, true, 20).world().sphere(.5F, 1).stretch(1, 1.8F, 1).life(8, 14).speed(.05F, .25F).size(.015F, .03F).rate(rate(.3F)).physics(-.03F, .95F).sizeCurve(0, 0,.3F,1,1,0).colors(11541554, -858771396, 7936562).look("circle", 11541554, .9F);
            return fx(dust, motes);
        });
    }

    /* === soul domain ===
       A wide, flat mist veil near the ground, motes floating higher up and a
       ring of wisps around the centre. */
    private static FX soulDomainMist() {
        // The veil is a radius-15 sphere squashed to 0.1 height at y 1.25. The smoke is a
        // radius-14 sphere at 0.45 height, 5.7 up. The wisps' ring height 0.22 is replaced by at()
        // with 0.35.
        return template("soul_domain_mist", k -> {
            B veil  = new B(20, true, 80).world().sphere(15, 1).stretch(1, .10F, 1).at(0, 1.25F, 0).life(70, 112).speed(.05F, .19F).size(.80F, 1.50F).rate(rate(.62F)).physics(-.002F, .99F).noise(.15F, .057F).sizeCurve(0, 0,.28F,1,1,0).colors(6766969, 849309335, 342374519, 5715044).mist();
            B smoke = new B(20, true, 92).world().sphere(14, 1).stretch(1, .45F, 1).at(0, 5.7F, 0).life(42, 80).speed(.10F, .35F).size(.014F, .037F).rate(rate(.85F)).physics(-.009F, .98F).noise(.32F, .09F).sizeCurve(0, 0,.30F,1,1,0).colors(12424407, -1212834869, 1535594884, 6964349).look("circle", 12222663, .42F);
            B wisps = new B(20, true, 55).world().ring(11, .22F).at(0, .35F, 0).life(58, 93).speed(.08F, .21F).size(.28F, .58F).rate(rate(.44F)).physics(-.008F, .96F).noise(.20F, .08F).sizeCurve(0, 0,.32F,1,1,0).colors(3609161, 1450848887, 541533027, 3609161).mist();
            return fx(veil, smoke, wisps);
        });
    }

    private static FX soulDomainOpening() {
        return template("soul_domain_opening", k -> {
            var list = new ArrayList<B>();
            // A 40-tick inward pull: negative speed from a 4.5 sphere with thickness 0.35, 1.2 up.
            list.add(new B(40, false, 140).sphere(4.5F, .35F).at(0, 1.2F, 0).life(14, 20).speed(-5, -3).size(.03F, .07F).rate(rate(3.2F)).noise(.80F, .25F).streak(1, 3).sizeCurve(0, 0,.25F,1,1,.3F).colors(13215464, -287522060, -860725355, 6964349).look("circle", 11894000, 1.1F));
            list.add(new B(40, false, 40).sphere(1.3F, 1).at(0, .5F, 0).life(30, 46).speed(.20F, .70F).size(.45F, .85F).rate(rate(.55F)).physics(-.03F, .96F).noise(.30F, .10F).sizeCurve(0, .4F,.5F,1,1,1.5F).colors(1511202, -1944448986, 1343885350, 1708070).dark("smoke"));
            float clapTime = 48.0F;
            // The flash, ring and sparks below all fire at tick 48 at one point 4.7 up and 2 along
            // Z; the wide ring burst fires earlier, at tick 40, at 32 to 40 blocks per second.
            int clap = Math.round(clapTime);
            list.add(new B(70, false, 4).dot().at(0, 4.7F, 2).life(8, 8).speed(0, 0).size(3.4F, 3.4F).burstAt(clap, 1).sizeCurve(0, .4F,.15F,1,1,0).colors(-788530945, -1864184586, 10252496).look("circle", 14072063, 1.5F));
            list.add(new B(70, false, 4).dot().at(0, 4.7F, 2).life(13, 13).speed(0, 0).size(7.5F, 7.5F).burstAt(clap, 1).sizeCurve(0, .1F,.45F,.7F,1,1).colors(-1056968457, -2134268184, 8017072).look("ring", 12885247, 1.3F));
            list.add(new B(70, false, 120).sphere(.6F, 1).at(0, 4.7F, 2).life(8, 16).speed(6, 14).size(.035F, .075F).burstAt(clap, count(64)).streak(1, 5).physics(.05F, .88F).sizeCurve(0, 1,.6F,.8F,1,0).colors(-2305, -388579853, 9198792).look("circle", 13081336, 1.2F));
            list.add(new B(70, false, 180).ring(1.2F, .15F).life(13, 17).speed(32, 40).size(.35F, .70F).burstAt(40, count(130)).physics(0, .97F).sizeCurve(0, .5F,.3F,1,1,1.3F).colors(10386640, 1721662672, 813323440, 8017072).look("smoke", 10120416, .9F));
            /* staggered smoke and spark bursts spread around a wide circle */
            int n = Math.max(6, count(10));
            for (int i=0; i<n; i++) {
                // Delays step by a stride of 7 modulo n: with n = 10, i = 1 gives 7 and a delay of
                // 42 + 15.4 = 57.4, emitted at round(60.4) = 60.
                float delay = 42 + ((i*7) % n) * 2.2F;
                // Points sit on a circle of radius 15.6 varied by up to 1.3: i = 0 is at angle
                // 0.31, giving x ≈ 14.86 and z ≈ 4.76.
                float a = i*6.2831855F/n + .31F, r = 15.6F + 1.3F*(float) Math.sin(i*2.7F);
                float x = (float) Math.cos(a)*r, z = (float) Math.sin(a)*r;
                int at = Math.round(delay + 3);
                list.add(new B(120, false, 12).sphere(1.1F, 1).at(x, .3F, z).life(26, 42).speed(.6F, 1.6F).size(.5F,.95F).burstAt(at, count(5)).physics(-.02F, .94F).noise(.35F, .12F).sizeCurve(0, .4F,.5F,1,1,1.6F).colors(3287096, 1714563128, 975971380, 2892852).dark("smoke"));
                list.add(new B(120, false, 24).cone(35, .6F).at(x, .2F, z).life(10,18).speed(4,9).size(.03F,.06F).burstAt(at, count(14)).streak(1,4).physics(.12F,.90F).sizeCurve(0,1,.6F,.8F,1,0).colors(-858369, -658596624, 7621808).look("circle", 12094704, 1.1F));
            }
            return fx(list.toArray(new B[0]));
        });
    }

    /* === mutual love domain ===
       A flattened fog field raised above the ground. */
    private static FX mutualLoveMist() {
        return template("mutual_love_mist", k -> {
            float s = 1.2F;
            // A sphere of radius 19.2 (16 × 1.2). The shape scale and position set directly
            // afterwards squash it to 0.22 height and lift it 4.8 blocks.
            B fog   = new B(20, true, 96).world().sphere(16*s, 1).life(90, 150).speed(.08F, .18F).size(1.0F, 2.2F).rate(rate(.50F)).physics(-.002F, .995F).noise(.15F, .065F).sizeCurve(0, .4F,.35F,.9F,1,1.25F).colors(12168352, 549039264, 415544490, 12891306).mist();
            fog.c.shape.setScale(new NumberFunction3(1, 0.22F, 1));
            fog.c.shape.setPosition(new NumberFunction3(0, 4*s, 0));
            return fx(fog);
        });
    }

    /* === void cosmic mist === */
    private static FX voidMist() {
        return template("void_cosmic_mist", k -> {
            float s = 1.2F;
            // The navy layer is a radius-15 sphere (12.5 × 1.2) squashed to 0.38 height and raised
            // 6.6 by the two lines below.
            B navy = new B(20, true, 96).world().sphere(12.5F*s, 1).life(90, 130).speed(.12F, .25F).size(.85F, 1.65F).rate(rate(.32F)).physics(-.003F, .995F).noise(.13F, .07F).sizeCurve(0, .5F,.25F,.85F,1,1.2F).colors(10469352, 383444202, 383444202, 10469352).mist();
            navy.c.shape.setScale(new NumberFunction3(1, 0.38F, 1));
            navy.c.shape.setPosition(new NumberFunction3(0, 5.5F*s, 0));
            B stars = new B(20, true, 64).world().sphere(14*s, 1).at(0, 4.0F, 0).life(25, 48).speed(.20F, .50F).size(.012F, .028F).rate(rate(.50F)).sizeCurve(0, 0,.3F,1,1,0).colors(14547199, -1141571585, 6990777).look("circle", 11659247, .8F);
            // breach is a 12-tick one-shot of fast streaks (14 to 24 blocks per second) inside an
            // otherwise looping effect, so it plays only when the mist is first emitted.
            B breach = new B(12, false, 96).world().sphere(3F, 1).at(0, 1.4F, 0).life(12, 26).speed(14, 24).size(.012F,.035F).burst(count(64)).streak(1,10).sizeCurve(0, 0,.15F,1,.8F,.8F,1,0).colors(16777215, -1, -1599609365, 6787496).look("circle", 12842495, 1.1F);
            return fx(navy, stars, breach);
        });
    }

    private static FX blueOrb(boolean adv) {
        return template("blue_orb_" + adv, k -> {
            // Amplified uses s = 1, giving shell 3.0 and orb 1.05; otherwise s = 0.6 gives shell
            // 2.04 and orb 0.63.
            float s = adv ? 1f : 0.6f, shell = 2.4F*s + .6F, orb = 1.05F*s;

            // pull stays in local space so the shell moves with the orb. Its speed of -shell × 20
            // / 15.5 covers the shell radius in 15.5 ticks: shell 3.0 gives -3.87 blocks per
            // second, and particles die at 13 to 15 ticks, just short of the centre.
            B pull = new B(20, true, 600).sphere(shell, 0).life(13, 15).speed(-shell*20/15.5F, -shell*20/15.5F).size(.03F*(adv ? 1.4F : 1), .05F*(adv ? 1.4F : 1)).rate(rate(adv ? 3.4F : 2.2F)).streak(1, 10).sizeCurve(0, .4F,.2F,1,1,.55F).colors(9885951, -4266241, -1640193, -2130706433).look("circle", 4033791, 1.1F);
            B constellation = new B(20, true, 200).sphere(orb*.55F, 0).life(3, 6).speed(2.5F*orb+1, 7*orb+2).size(.016F,.03F).rate(rate(adv ? 1.6F : 3.6F)).physics(0f, .72F).streak(1,8).sizeCurve(0,1,.6F,.8F,1,0).colors(-1, -4200705, -1604671233, 2117887).look("circle", 4889855, 1.6F);
            B glints = new B(20, true, 80).sphere(orb*1.15F, 1).life(2, 4).speed(0,0).size(.025F,.05F).rate(rate(adv ? 2.0F : 3.0F)).sizeCurve(0,0,.3F,1,1,0).colors(16777215, -1, 12576511).look("circle", 10279167, 1.7F);
            if (adv) {
                // Amplified adds a constant corona (rate 1, unscaled) and a 14-tick inward burst
                // from a 3.57 sphere timed to reach the centre in 6.3 ticks, and ends with the
                // orbiting surface shell.
                B corona = new B(20, true, 8).dot().life(3, 3).speed(0, 0).size(1.15F*s, 1.15F*s).rate(1.0F).colors(2780159, 1211993343, 2780159).look("circle", 3107839, .9F);
                B burst  = new B(14, false, 120).sphere(3.4F*orb, 0).life(6,6).speed(-3.4F*orb*20/6.3F, -3.4F*orb*20/6.3F).size(.035F,.06F).burst(count(56)).streak(1,10).sizeCurve(0,.3F,.2F,1,1,.5F).colors(9885951, -3609857, -1).look("circle", 4885759, 1.4F);
                return fx(pull, corona, constellation, glints, burst, blueSurface(orb*.93F, 1f));
            } else {
                B corona  = new B(20, true, 12).sphere(.38F*orb, .47F).life(3,6).speed(.08F,.65F).size(.68F*orb, 1.15F*orb).rate(1.5F).colors(2780159, 943557887, 2780159).look("circle", 3107839, .69F);
                // pullR = 2.6 × 0.63 + 0.4 = 2.038, so the burst moves at about -9.7 blocks per
                // second to cross it in 4.2 ticks.
                float pullR = 2.6F*orb+.4F;
                B burst  = new B(12, false, 80).sphere(pullR, 0).life(4,4).speed(-pullR*20/4.2F, -pullR*20/4.2F).size(.03F,.05F).burst(count(40)).streak(1,10).colors(9885951, -1640193, -1).look("circle", 5938431, 1.4F);
                // The blast and the flash both fire at tick 4.
                B blast  = new B(12, false, 80).sphere(.3F*orb, 1).life(6,11).speed(5,12).size(.025F,.045F).burstAt(4, count(34)).physics(0f,.80F).streak(1,6).sizeCurve(0,1,.6F,.8F,1,0).colors(-1, -5710593, -1069908737, 1056832).look("circle", 4889855, 1.5F);
                B flash  = new B(12, false, 4).dot().life(6,6).speed(0,0).size(1.6F*orb,1.6F*orb).burstAt(4,1).sizeCurve(0,.3F,.3F,1,1,1.1F).colors(-1058473729, 1883933951, 2117887).look("circle", 4884223, 1.6F);
                return fx(pull, corona, constellation, glints, burst, blast, flash);
            }
        });
    }

    private static FX blueImplode(boolean collapse) {
        return template("blue_implode_" + collapse, key -> {
            // collapse gives s = 1 and r = 2.0, otherwise s = 0.6 and r = 1.32. The speed -20r / 6
            // covers r in 6 ticks, e.g. -6.67 blocks per second for r = 2, and the sparks burst
            // outward at tick 7.
            float s = collapse ? 1.0F : 0.60F;
            float r = 1.7F * s + 0.3F;
            B f = new B(8, false, 160).sphere(r, 0.2F).life(5.0F, 7.0F).speed(-20.0F * r / 6.0F, -20.0F * r / 6.0F).size(0.03F, 0.05F).burst(count(collapse ? 60 : 36)).streak(1.0F, 6.0F).colors(-1509121, -5711617, 3833087).look("circle", 5938431, 1.3F);
            B c = new B(8, false, 4).dot().life(7.0F, 7.0F).speed(0.0F, 0.0F).size(1.4F * s, 1.4F * s).burst(1).sizeCurve(0.0F, 1.0F, 0.5F, 0.65F, 1.0F, 0.05F).colors(-1059524353, -1874162433, 2117887).look("circle", 4884223, 1.6F);
            B rg = new B(10, false, 4).dot().life(8.0F, 8.0F).speed(0.0F, 0.0F).size(2.6F * s, 2.6F * s).burst(1).sizeCurve(0.0F, 1.0F, 1.0F, 0.04F).colors(-2133266177, -1064515329, 2117887).look("ring", 5938431, 1.3F);
            B sp = new B(14, false, 60).sphere(0.1F, 1.0F).life(6.0F, 12.0F).speed(3.0F, 9.0F).size(0.02F, 0.035F).burstAt(7, count(collapse ? 30 : 18)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-1, -6302465, 3173631).look("circle", 5938431, 1.5F);
            return fx(f, c, rg, sp);
        });
    }

    private static FX redChargeSpirals(boolean enraged, boolean bodyEmitter, int charge) {
        return template("red_charge_spirals_" + enraged + "_" + bodyEmitter + "_" + charge, key -> {
            // A negative charge (RED_HELD passes -1) keeps full size, charge 2 uses 0.84, and any
            // other charge 0.54.
            float chargeScale = charge < 0 ? 1.0F : charge == 2 ? 0.84F : 0.54F;
            // Example: enraged and body-anchored with charge -1 gives 1.34 × 0.33 × 1 = 0.4422.
            float s = (enraged ? 1.34F : 1.0F) * (bodyEmitter ? 0.33F : 1.0F) * chargeScale;
            B l = new B(20, true, count(92)).sphere(0.77F * s, 0.12F).life(10.0F, 16.0F).speed(0.0F, 0.0F).size(0.010F * s + 0.002F, 0.026F * s + 0.002F).rate(rate(enraged ? 3.2F : 1.7F)).sizeCurve(0.0F, 0.0F, 0.18F, 1.0F, 0.66F, 0.7F, 1.0F, 0.0F).colors(16713496, -1459674058, 2129791010, 13762585).look("circle", 16713494, 0.56F);
            // A local radial velocity of -0.72 × s draws the particles toward the centre over
            // their life.
            VelocityOverLifetimeSetting v = l.c.velocityOverLifetime;
            v.setEnable(true);
            v.setSpace(ValueSpace.Local);
            v.setRadial(NumberFunction.constant(-0.72F * s));
            TrailsSetting trails = l.c.trails;
            // Trails are off at LOW quality; quality is part of the template key, so each setting
            // gets its own template.
            trails.setEnable(ClientConfig.quality() != EffectQuality.LOW);
            trails.setRatio(enraged ? 0.67F : 0.45F);
            trails.setLifetime(NumberFunction.constant(5));
            trails.setDieWithParticles(true);
            trails.setSizeAffectsWidth(false);
            trails.setSizeAffectsLifetime(false);
            trails.setInheritParticleColor(true);
            trails.config.setMinVertexDistance(0.018F);
            // The width values are normalised to their maximum 0.032 × s, giving key points 0, 1,
            // 0.625 and 0 at 0, 0.23, 0.68 and 1 of the trail.
            trails.config.setWidthOverTrail(curve(0.0F, 0.0F, 0.23F, 0.032F * s, 0.68F, 0.020F * s, 1.0F, 0.0F));
            // The trails use the particle renderer's materials, so they are drawn with the same
            // texture and blending as the particles.
            trails.config.renderer.setMaterials(l.c.renderer.getMaterials());
            trails.config.lights.setEnable(true);
            B h = new B(9, false, count(40)).sphere(1.02F * s, 0.15F).life(6.0F, 8.0F).speed(-3.7F * s, -2.9F * s).size(0.016F * s, 0.036F * s).burst(count(enraged ? 34 : 22)).streak(0.82F, 6.0F).sizeCurve(0.0F, 0.0F, 0.24F, 0.88F, 0.73F, 1.0F, 1.0F, 0.0F).colors(16715804, -1476449983, -939564167, 16719154).look("circle", 16718375, 0.69F);
            B cg = new B(20, true, count(31)).sphere(0.36F * s, 0.30F).life(4.0F, 7.0F).speed(0.6F * s, 2.8F * s).size(0.014F * s, 0.029F * s).rate(rate(enraged ? 1.75F : 0.65F)).streak(0.82F, 5.0F).sizeCurve(0.0F, 0.0F, 0.22F, 1.0F, 1.0F, 0.0F).colors(16716059, -1224758347, -1644752088, 16719914).look("circle", 16716333, 0.66F);
            return fx(l, h, cg);
        });
    }

    private static FX redFlight(boolean enraged, float length) {
        // The key rounds length × 20, so lengths 1.49 and 1.51 both give 30 and share whichever
        // template was built first.
        return template("red_flight_" + enraged + "_" + Math.round(length * 20.0F), key -> {
            float s = enraged ? 1.45F : 1.0F;
            // along() stretches the sphere over the path: with radius 0.22 and length 1.5, the Z
            // scale is (0.75 + 0.22) / 0.22 ≈ 4.41 and the centre moves 0.75 along +Z. The time
            // rate of 0.45 is not scaled by density.
            B b = new B(20, true, count(590)).world().sphere(0.22F * s, 0.70F).life(9.0F, 15.0F).speed(0.2F, 0.8F).size(0.023F * s, 0.05F * s).along(length).perBlock(rate(enraged ? 5.2F : 3.4F)).rate(0.45F).noise(0.67F, 0.035F).sizeCurve(0.0F, 1.0F, 0.3F, 0.93F, 0.62F, 0.54F, 1.0F, 0.0F).colors(-603992108, -1157677741, 1774654510, 5572377).look("circle", 16718131, 0.81F);
            // A steady dot at rate 1, unscaled, whose two colour stops are equal, so it holds one
            // tint.
            B o = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(0.85F * s, 0.85F * s).rate(1.0F).colors(704581149, 704581149).look("circle", 16716570, 0.59F);
            B tr = new B(20, true, 400).world().sphere(0.30F * s, 0.0F).life(5.0F, 9.0F).speed(1.5F, 4.0F).size(0.020F * s, 0.035F * s).along(length).perBlock(rate(enraged ? 2.5F : 1.6F)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-251665946, -889244592, -2034233307, 4195344).look("circle", 16717635, 1.02F);
            // burst and origin are 10-tick one-shots, so they play once when flight starts, even
            // though the other layers loop.
            B burst = new B(10, false, 80).world().sphere(0.30F * s, 0.0F).life(5.0F, 10.0F).speed(5.0F * s, 12.0F * s).size(0.025F * s, 0.045F * s).burst(count(enraged ? 36 : 22)).physics(0.0F, 0.8F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-3864, -42432, -1329590256, 3146756).look("circle", 16726562, 1.5F);
            B origin = new B(10, false, 4).world().dot().life(5.0F, 5.0F).speed(0.0F, 0.0F).size(1.1F * s, 1.1F * s).burst(1).sizeCurve(0.0F, 0.4F, 0.3F, 1.0F, 1.0F, 1.1F).colors(-520099616, -2130752976, 16722456).look("circle", 16726562, 1.6F);
            // slip's stretch is capped: a length of 2 gives 1.08 and a length of 4 gives the 1.8
            // cap.
            B slip = new B(20, true, count(82)).sphere(0.42F * s, 0.24F).life(4.0F, 7.0F).speed(0.1F, 0.46F).size(0.029F * s, 0.054F * s).along(Math.min(1.8F, length * 0.54F)).rate(rate(enraged ? 3.9F : 1.9F)).streak(0.82F, 6.0F).sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.66F, 0.72F, 1.0F, 0.0F).colors(16716390, -1442889885, 1894256168, 7607588).look("circle", 16258882, 0.78F);
            return fx(b, o, tr, burst, origin, slip);
        });
    }

    private static FX redBurst(boolean big) {
        return template("red_burst_" + big, key -> {
            // big scales speeds and the flash, ring and ground sizes by 1.75, e.g. the flat ground
            // ring grows from 6.5 to 11.375.
            float s = big ? 1.75F : 1.0F;
            B debris = new B(10, false, 260).sphere(0.3F, 1.0F).life(14.0F, 26.0F).speed(7.0F * s, 19.0F * s).size(0.045F, 0.080F).burst(count(big ? 110 : 64)).physics(0.35F, 0.87F).streak(1.0F, 5.0F).sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(-2840, -30112, -521656292, 5244422).look("circle", 16730664, 1.35F);
            B c = new B(10, false, 4).dot().life(8.0F, 8.0F).speed(0.0F, 0.0F).size(2.6F * s, 2.6F * s).burst(1).sizeCurve(0.0F, 0.45F, 0.3F, 1.0F, 1.0F, 1.15F).colors(-5920, -1862313408, 16722456).look("circle", 16726562, 1.5F);
            B rg = new B(10, false, 4).dot().life(11.0F, 11.0F).speed(0.0F, 0.0F).size(4.2F * s, 4.2F * s).burst(1).sizeCurve(0.0F, 0.15F, 1.0F, 1.0F).colors(-14152, -1862315976, 16722456).look("ring", 16728104, 1.2F);
            B gnd = new B(10, false, 4).dot().life(16.0F, 16.0F).speed(0.0F, 0.0F).size(6.5F * s, 6.5F * s).burst(1).flat().sizeCurve(0.0F, 0.1F, 0.6F, 0.85F, 1.0F, 1.0F).colors(-12096, -1862320080, 12587024).look("ring", 16724000, 1.25F);
            B em = new B(10, false, 160).world().sphere(1.2F * s, 1.0F).life(30.0F, 50.0F).speed(0.3F, 1.5F).size(0.03F, 0.06F).burst(count(big ? 50 : 30)).physics(-0.12F, 0.95F).noise(1.2F, 0.1F).sizeCurve(0.0F, 1.0F, 0.6F, 0.9F, 1.0F, 0.0F).colors(-8000, -38336, -1866459128, 3146756).look("circle", 16726560, 1.25F);
            // The ring layer bursts one tick after the others.
            B b = new B(10, false, count(60)).world().ring(0.62F * s, 0.14F).life(7.0F, 12.0F).speed(12.0F * s, 20.0F * s).size(0.038F * s, 0.067F * s).burstAt(1, count(big ? 48 : 26)).streak(1.1F, 4.0F).sizeCurve(0.0F, 0.3F, 0.12F, 1.0F, 0.64F, 0.75F, 1.0F, 0.0F).colors(-369118300, -570484952, 14682401).look("circle", 15997477, 0.91F);
            return fx(debris, c, rg, gnd, em, b);
        });
    }

    private static B blueSurface(float radius, float scale) {
        // Start speed is 0, so all motion comes from the orbital angular velocity set below, and
        // the thin 0.025 shell keeps spawns near the surface. Shared by amplified blueOrb and
        // castBlue above stage 0.
        B b = new B(20, true, count(88)).sphere(radius, 0.025F).life(15.0F, 22.0F).speed(0.0F, 0.0F).size(0.026F * scale, 0.056F * scale).rate(rate(3.7F)).streak(0.81F, 10.0F).sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.80F, 0.7F, 1.0F, 0.0F).colors(1603837, -1371497473, -591402753, 2640319).look("circle", 5873151, 0.77F);
        VelocityOverLifetimeSetting v = b.c.velocityOverLifetime;
        v.setEnable(true);
        v.setOrbitalMode(VelocityOverLifetimeSetting.OrbitalMode.AngularVelocity);
        v.setOrbital(new NumberFunction3(0.48F, 3.8F, 0.32F));
        return b;
    }

    private static FX castBlue(boolean firstPerson, int stage) {
        return template("cast_blue_" + firstPerson + "_" + stage, key -> {
            boolean large = stage == 2;
            // First person scales by 0.30 and third by 0.76, and stage 2 by a further 1.57; first
            // person at stage 2 gives s = 0.471 and t ≈ 0.236.
            float s = (firstPerson ? 0.30F : 0.76F) * (large ? 1.57F : 1.0F);
            float t = 0.5F * s;
            B arc = new B(20, true, firstPerson ? 50 : 110).sphere(0.6F * t, 0.0F).life(3.0F, 6.0F).speed(2.5F * t + 0.4F, 7.0F * t + 0.8F).size(0.012F * s + 0.004F, 0.024F * s + 0.006F).rate(rate(firstPerson ? 1.6F : 3.0F)).physics(0.0F, 0.72F).streak(1.0F, 8.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-1, -4200705, -1604671233, 2117887).look("circle", 4889855, 1.6F);
            B link = new B(20, true, 40).sphere(1.1F * t, 1.0F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.020F * s + 0.005F, 0.040F * s + 0.008F).rate(rate(firstPerson ? 1.2F : 2.4F)).sizeCurve(0.0F, 0.0F, 0.3F, 1.0F, 1.0F, 0.0F).colors(16777215, -1, 12576511).look("circle", 10279167, 1.7F);
            if (stage > 0) {
                // Later stages use the orbiting surface shell instead of the halo.
                return fx(arc, link, blueSurface(t, s));
            }
            B core = new B(20, true, 12).sphere(0.37F * t, 0.4F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.7F * t, 1.15F * t).rate(1.5F).colors(2780159, 943557887, 2780159).look("circle", 3107839, 0.69F);
            return fx(arc, link, core);
        });
    }

    private static FX castMerge(boolean firstPerson, boolean large) {
        return template("cast_merge_" + firstPerson + large, key -> {
            // Example: first person and large give s = 0.72 and r ≈ 1.008.
            float s = (firstPerson ? 0.30F : 1.0F) * (large ? 2.4F : 1.0F);
            float r = 1.4F * s;
            // The two streams differ only in colour; their speed of -20r / 9.5 covers the radius
            // in 9.5 ticks, within their 9 to 10 tick life.
            B b = new B(20, true, 200).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F).size(0.018F * s + 0.006F, 0.030F * s + 0.008F).rate(rate(firstPerson ? 1.6F : 3.2F)).noise(1.8F, 0.12F * s).streak(1.0F, 8.0F).sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(9885951, -3609857, -1509121, -2130706433).look("circle", 4033791, 1.3F);
            B o = new B(20, true, 200).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F).size(0.018F * s + 0.006F, 0.030F * s + 0.008F).rate(rate(firstPerson ? 1.6F : 3.2F)).noise(1.8F, 0.12F * s).streak(1.0F, 8.0F).sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(16734784, -14148, -6416, -2130706433).look("circle", 16726592, 1.3F);
            B sp = new B(20, true, 40).sphere(0.7F * s, 1.0F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.020F * s + 0.005F, 0.040F * s + 0.008F).rate(rate(firstPerson ? 1.0F : 2.0F)).sizeCurve(0.0F, 0.0F, 0.3F, 1.0F, 1.0F, 0.0F).colors(16777215, -728833, 11563263).look("circle", 13144319, 1.7F);
            B c = new B(20, true, 8).dot().life(3.0F, 3.0F).speed(0.0F, 0.0F).size(0.7F * s, 0.7F * s).rate(1.0F).colors(10506495, 1084248319, 10506495).look("circle", 10108159, 0.9F);
            return fx(b, o, sp, c);
        });
    }

    private static FX castImpact(int stage, boolean firstPerson) {
        return template("cast_impact_" + stage + "_" + firstPerson, key -> {
            boolean major = stage > 0;
            // Example: stage 2 in third person gives 1 × 1.25 × 2.4 = 3.0 times
            // PurpleView.growth(2).
            float s = (firstPerson ? 0.30F : 1.0F) * (major ? 1.25F : 1.0F) * (stage == 2 ? 2.4F : 1.0F) * PurpleView.growth(stage);
            B b = new B(10, false, 160).sphere(0.2F * s, 1.0F).life(8.0F, 16.0F).speed(6.0F * s, 16.0F * s).size(0.020F * s + 0.008F, 0.040F * s + 0.01F).burst(count(firstPerson ? 36 : major ? 90 : 60)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-2817, -3109633, -1065340688, 3148912).look("circle", 11028735, 1.5F);
            B c = new B(10, false, 4).dot().life(7.0F, 7.0F).speed(0.0F, 0.0F).size(1.8F * s, 1.8F * s).burst(1).sizeCurve(0.0F, 0.3F, 0.3F, 1.0F, 1.0F, 1.15F).colors(-3841, -1866436353, 6955216).look("circle", 11559167, 1.8F);
            B rg = new B(10, false, 4).dot().life(10.0F, 10.0F).speed(0.0F, 0.0F).size(3.2F * s, 3.2F * s).burst(1).sizeCurve(0.0F, 0.1F, 1.0F, 1.0F).colors(-5889, -1867484929, 8007904).look("ring", 11559167, 1.4F);
            B got = new B(10, false, 60).world().sphere(0.8F * s, 1.0F).life(20.0F, 34.0F).speed(0.2F * s, 1.2F * s).size(0.012F * s + 0.005F, 0.025F * s + 0.007F).burst(count(firstPerson ? 12 : 28)).physics(-0.05F, 0.94F).noise(1.4F, 0.05F * s).colors(-1, -2051841, 9453808).look("circle", 12615935, 1.4F);
            if (!major) return fx(b, c, rg, got);
            // Major impacts add a second, delayed spray at tick 3.
            B pl = new B(14, false, count(100)).sphere(0.23F * s, 0.49F).life(8.0F, 13.0F).speed((stage == 2 ? 9.0F : 5.0F) * s, (stage == 2 ? 20.0F : 13.0F) * s).size(0.024F * s + 0.006F, 0.039F * s + 0.009F).burstAt(3, count(firstPerson ? 22 : stage == 2 ? 76 : 44)).physics(0.0F, 0.89F).streak(0.78F, 8.0F).sizeCurve(0.0F, 0.3F, 0.16F, 1.0F, 0.48F, 0.86F, 1.0F, 0.0F).colors(15716863, -335546881, -1227386625, 7545550).look("circle", 15056895, 0.92F);
            return fx(b, c, rg, got, pl);
        });
    }

    /** Purple in flight: a violet trail laid over this tick's travel, red and blue sparks peeling off it and a glow at the orb. */
    private static FX purpleFlight(int variant, float speed, boolean fp) {
        // Speed enters the key in twentieths, as in redFlight; the builder reads the exact value.
        return template("purple_flight_" + variant + "_" + Math.round(speed * 20.0F) + "_" + fp, key -> {
            // Scale relative to normal Purple: 1 normally, about 2.02 amplified, and 2.4 times that
            // for variant 2, the same step as its visual scale.
            float s = (variant > 0 ? PurpleScale.AMPLIFIED : PurpleScale.NORMAL) / PurpleScale.NORMAL
                    * (variant == 2 ? 2.4F : 1.0F);
            // In first person the trail runs out from the camera, so rates drop to 45% as in
            // purpleCaster and the glow at the orb is left out.
            float m = fp ? 0.45F : 1.0F;
            // The trail emits by distance only: 3.2 per block before density in third person, 3.2
            // × 0.45 = 1.44 in first.
            B trail = new B(20, true, count(480)).world().sphere(0.35F * s, 0.6F).life(8.0F, 14.0F).speed(0.2F, 0.9F)
                    .size(0.03F * s, 0.065F * s).along(speed).perBlock(rate(3.2F * m)).noise(0.6F, 0.04F * s)
                    .sizeCurve(0.0F, 1.0F, 0.3F, 0.9F, 0.65F, 0.5F, 1.0F, 0.0F)
                    .colors(-1, 0xFFD9BFFF, 0xC09A4CFF, 0x4A1480).look("circle", 0x9C43FF, 1.2F);
            // Red and blue sparks match in every setting but their colours, like castMerge's pair.
            B red = new B(20, true, count(160)).world().sphere(0.45F * s, 0.2F).life(4.0F, 8.0F).speed(1.5F * s, 4.0F * s)
                    .size(0.018F * s, 0.035F * s).along(speed).perBlock(rate(1.1F * m)).physics(0.0F, 0.82F)
                    .streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(16734784, -14148, -6416, 0x400A04).look("circle", 16726592, 1.3F);
            B blue = new B(20, true, count(160)).world().sphere(0.45F * s, 0.2F).life(4.0F, 8.0F).speed(1.5F * s, 4.0F * s)
                    .size(0.018F * s, 0.035F * s).along(speed).perBlock(rate(1.1F * m)).physics(0.0F, 0.82F)
                    .streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(9885951, -3609857, -1509121, 0x0A2040).look("circle", 4033791, 1.3F);
            if (fp) return fx(trail, red, blue);
            // A steady glow at rate 1, unscaled, with two equal colour stops.
            B glow = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(1.2F * s, 1.2F * s).rate(1.0F)
                    .colors(0x70A051FF, 0x70A051FF).look("circle", 10506495, 0.9F);
            return fx(trail, red, blue, glow);
        });
    }

    /** Purple fading out at the end of its range: a violet puff, a shrinking glow and slow motes. */
    private static FX purpleDissipate(int variant) {
        return template("purple_dissipate_" + variant, key -> {
            // Same scale as purpleFlight, so flight and dissipation match in size for each
            // variant.
            float s = (variant > 0 ? PurpleScale.AMPLIFIED : PurpleScale.NORMAL) / PurpleScale.NORMAL
                    * (variant == 2 ? 2.4F : 1.0F);
            // All three layers are 10-tick one-shots; variant above 0 bursts 70 motes instead of
            // 45.
            B puff = new B(10, false, 120).world().sphere(0.6F * s, 1.0F).life(8.0F, 16.0F).speed(1.0F * s, 3.5F * s)
                    .size(0.025F * s, 0.05F * s).burst(count(variant > 0 ? 70 : 45)).physics(0.0F, 0.86F).streak(1.0F, 4.0F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.7F, 1.0F, 0.0F).colors(-1, 0xFFD9BFFF, 0xC09A4CFF, 0x4A1480)
                    .look("circle", 0x9C43FF, 1.4F);
            B glow = new B(10, false, 4).dot().life(9.0F, 9.0F).speed(0.0F, 0.0F).size(2.2F * s, 2.2F * s).burst(1)
                    .sizeCurve(0.0F, 1.0F, 0.4F, 0.7F, 1.0F, 0.0F).colors(0xC0E2C8FF, 0x809A4CFF, 0x4A1480)
                    .look("circle", 10506495, 1.2F);
            B motes = new B(10, false, 60).world().sphere(1.0F * s, 1.0F).life(20.0F, 34.0F).speed(0.2F, 0.8F)
                    .size(0.015F * s, 0.03F * s).burst(count(24)).physics(-0.04F, 0.95F).noise(1.2F, 0.05F * s)
                    .colors(-1, 0xFFC9A2FF, 0x6A2AA0).look("circle", 12615935, 1.1F);
            return fx(puff, glow, motes);
        });
    }

    /** Nuclear Purple, before detonation: red and blue streams drawn into a violet core that swells. */
    private static FX nukeMerge() {
        return template("nuke_merge", key -> {
            // Sized for the nuclear orb, like castMerge at 2.4 times with r = 3.36. The inward speed
            // keeps the 9.5 / 20 travel time.
            float r = 3.36F;
            // The inward speed is -20 × 3.36 / 9.5 ≈ -7.07 blocks per second.
            B red = new B(20, true, 300).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F)
                    .size(0.05F, 0.08F).rate(rate(4.0F)).noise(1.8F, 0.3F).streak(1.0F, 8.0F)
                    .sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(16734784, -14148, -6416, -2130706433)
                    .look("circle", 16726592, 1.3F);
            B blue = new B(20, true, 300).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F)
                    .size(0.05F, 0.08F).rate(rate(4.0F)).noise(1.8F, 0.3F).streak(1.0F, 8.0F)
                    .sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(9885951, -3609857, -1509121, -2130706433)
                    .look("circle", 4033791, 1.3F);
            // Short-lived sparks across a 1.6 sphere, flickering around the core.
            B arcs = new B(20, true, 80).sphere(1.6F, 1.0F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.05F, 0.1F)
                    .rate(rate(2.5F)).sizeCurve(0.0F, 0.0F, 0.3F, 1.0F, 1.0F, 0.0F).colors(16777215, -728833, 11563263)
                    .look("circle", 13144319, 1.7F);
            B core = new B(20, true, 8).dot().life(3.0F, 3.0F).speed(0.0F, 0.0F).size(2.4F, 2.4F).rate(1.0F)
                    .colors(10506495, 1084248319, 10506495).look("circle", 10108159, 0.9F);
            return fx(red, blue, arcs, core);
        });
    }

    /** The moment before detonation: motes pulled in from a fraction of the radius and a swelling white core. */
    private static FX nukeFlash(float radius) {
        return template("nuke_flash_" + Math.round(radius * 100.0F), key -> {
            // The pull starts at a tenth of the radius and reaches the centre in 6 ticks, the length
            // of this stage.
            float pull = radius * 0.1F;
            // With the default radius 35.88, pull is 3.588 and the speed about -11.96 blocks per
            // second.
            B implode = new B(8, false, count(260)).sphere(pull, 0.1F).life(5.0F, 6.0F).speed(-20.0F * pull / 6.0F, -20.0F * pull / 6.0F)
                    .size(0.06F, 0.12F).burst(count(200)).streak(1.0F, 8.0F).sizeCurve(0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 0.2F)
                    .colors(-1, 0xFFD9BFFF, 0xE09A4CFF, 0x4A1480).look("circle", 0x9C43FF, 1.5F);
            B core = new B(8, false, 4).dot().life(6.0F, 6.0F).speed(0.0F, 0.0F).size(4.2F, 4.2F).burst(1)
                    .sizeCurve(0.0F, 0.3F, 0.8F, 1.0F, 1.0F, 1.2F).colors(0xC0FFFFFF, 0xF0F2E6FF, 0xE0FFFFFF)
                    .look("circle", 0xE6D2FF, 2.0F);
            // A flat ring twice the pull radius across that shrinks to 5% of its size over its
            // 6-tick life.
            B ring = new B(8, false, 4).dot().life(6.0F, 6.0F).speed(0.0F, 0.0F).size(pull * 2.0F, pull * 2.0F).burst(1)
                    .flat().sizeCurve(0.0F, 1.0F, 1.0F, 0.05F).colors(0x40C9A2FF, 0xC0E2C8FF, 0xFFFFFF)
                    .look("ring", 0xB482FF, 1.4F);
            return fx(implode, core, ring);
        });
    }

    /** Detonation: a shock front reaching the full radius in 8 ticks, streaking sparks, violet fire and a white core. */
    private static FX nukeBlast(float radius) {
        return template("nuke_blast_" + Math.round(radius * 100.0F), key -> {
            // The front grows to radius in 8 ticks as NuclearBurst.front does, so its speed is
            // radius * 20 / 8 blocks per second.
            float front = radius * 20.0F / 8.0F;
            // A flat ring that reaches 80% of the blast diameter early in its 10-tick life.
            B shock = new B(10, false, 4).dot().life(10.0F, 10.0F).speed(0.0F, 0.0F).size(radius * 2.0F, radius * 2.0F)
                    .burst(1).flat().sizeCurve(0.0F, 0.05F, 0.8F, 1.0F, 1.0F, 1.0F).colors(0xFFFFFFFF, 0xC0C9A2FF, 0x6A2AA0)
                    .look("ring", 0xB482FF, 1.6F);
            // Example: radius 35.88 gives a front speed of 89.7 blocks per second, and sparks
            // leave at 80% to 100% of it.
            B sparks = new B(10, false, count(600)).world().sphere(2.0F, 1.0F).life(8.0F, 10.0F).speed(front * 0.8F, front)
                    .size(0.15F, 0.35F).burst(count(480)).streak(1.0F, 3.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(-1, 0xFFE2C8FF, 0xE09A4CFF, 0x4A1480).look("circle", 0x9C43FF, 1.6F);
            B fire = new B(10, false, count(160)).world().sphere(radius * 0.15F, 1.0F).life(20.0F, 40.0F)
                    .speed(front * 0.2F, front * 0.45F).size(radius * 0.06F, radius * 0.12F).burst(count(120))
                    .physics(-0.1F, 0.9F).noise(0.5F, 0.3F).sizeCurve(0.0F, 0.5F, 0.3F, 1.0F, 1.0F, 1.4F)
                    .colors(0xF0E2C8FF, 0xC0A051FF, 0x805A1AA0, 0x2A0650).look("smoke", 0x9C43FF, 1.2F);
            // Twice NuclearBurst's core radius of 4.2, lasting its 9 ticks.
            B core = new B(10, false, 4).dot().life(9.0F, 9.0F).speed(0.0F, 0.0F).size(8.4F, 8.4F).burst(1)
                    .sizeCurve(0.0F, 0.4F, 0.6F, 1.0F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xF0F2E6FF, 0xE6D2FF)
                    .look("circle", 0xE6D2FF, 2.0F);
            return fx(shock, sparks, fire, core);
        });
    }

    /** After the blast: a violet haze over the blast area, rising dark smoke and drifting embers. */
    private static FX nukeAfterglow(float radius) {
        return template("nuke_afterglow_" + Math.round(radius * 100.0F), key -> {
            // Lasts from the end of the core to the end of the static glow, 75 ticks.
            int ticks = NuclearBurst.STATIC_END - NuclearBurst.AFTERGLOW_START;
            // All four layers last ticks; the flat glow also lives that whole span.
            B haze = new B(ticks, false, count(200)).world().sphere(radius * 0.5F, 1.0F).life(30.0F, 50.0F).speed(0.2F, 1.0F)
                    .size(radius * 0.08F, radius * 0.16F).rate(rate(3.0F)).physics(-0.05F, 0.97F).noise(0.3F, 0.3F)
                    .sizeCurve(0.0F, 0.5F, 0.4F, 1.0F, 1.0F, 1.4F).colors(0x9A4CFF, 0x50A051FF, 0x305A1AA0, 0x2A0650)
                    .look("smoke", 0x9C43FF, 0.6F);
            B smoke = new B(ticks, false, count(160)).world().sphere(radius * 0.35F, 1.0F).at(0.0F, radius * 0.2F, 0.0F)
                    .life(60.0F, 100.0F).speed(0.3F, 1.2F).size(radius * 0.1F, radius * 0.2F).rate(rate(2.0F))
                    .physics(-0.2F, 0.97F).noise(0.4F, 0.4F).sizeCurve(0.0F, 0.6F, 0.4F, 1.4F, 1.0F, 2.0F)
                    .colors(0x0, 0xA0140A1A, 0x700E0812, 0x0).dark("smoke");
            B embers = new B(ticks, false, count(300)).world().sphere(radius * 0.6F, 1.0F).life(30.0F, 60.0F).speed(0.3F, 1.5F)
                    .size(0.08F, 0.18F).rate(rate(5.0F)).physics(0.05F, 0.97F).noise(0.8F, 0.2F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-1, 0xFFC9A2FF, 0xC07A2ADF, 0x2A0650)
                    .look("circle", 0xA051FF, 1.3F);
            B glow = new B(ticks, false, 4).dot().at(0.0F, 0.1F, 0.0F).life(ticks, ticks).speed(0.0F, 0.0F)
                    .size(radius * 1.6F, radius * 1.6F).burst(1).flat().sizeCurve(0.0F, 1.0F, 1.0F, 1.1F)
                    .colors(0x80A051FF, 0x405A1AA0, 0x2A0650).look("ring", 0x9C43FF, 0.8F);
            return fx(haze, smoke, embers, glow);
        });
    }

    /** Fuga 爆破：喷泉火星、白闪、火环、火球与火焰五层，数量随半径与基础半径之比缩放。 */
    private static FX fugaBlast(boolean amp, FugaStats fuga) {
        // 模板 key 含半径，不同半径各用一份模板。
        return template("fuga_blast_" + amp + "_" + Math.round(fuga.radius() * 100.0), k -> {
            // h is the blast radius, used directly as the size of flash and ring and to scale
            // speeds.
            float h = (float) fuga.radius();
            // 相对同档基础半径的密度系数
            float k2 = (float) (fuga.radius() / FugaStats.of(amp).radius());
            B fountain = new B(10, false, 600).sphere(1.5F, 1.0F).life(30.0F, 60.0F).speed(h * 0.9F, h * 2.6F)
                    .size(0.14F, 0.30F).burst(count(Math.round((amp ? 300 : 220) * k2))).physics(0.6F, 0.9F)
                    .streak(1.0F, 4.0F).sizeCurve(0.0F, 1.0F, 0.7F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFFFF8E0, 0xFFFFA83A, 0xE0F05010, 0x601404).look("circle", 0xFF7A18, 1.45F);
            // The flash and the flat ring share the first tick; the ring lasts 30 ticks and
            // reaches 87% of its size by the middle.
            B flash = new B(12, false, 4).dot().life(12.0F, 12.0F).speed(0.0F, 0.0F)
                    .size(h * 0.85F, h * 0.85F).burst(1).sizeCurve(0.0F, 0.3F, 0.35F, 1.0F, 1.0F, 1.1F)
                    .colors(0xD0FFF4D8, 0x90FFA040, 0xFF6A18).look("circle", 0xFF8A2A, 1.7F);
            B ring = new B(12, false, 4).dot().life(30.0F, 30.0F).speed(0.0F, 0.0F).size(h, h).burst(1).flat()
                    .sizeCurve(0.0F, 0.08F, 0.5F, 0.87F, 1.0F, 1.0F).colors(0xFFFFE0B0, 0xA0FF8A30, 0xFF5A10)
                    .look("ring", 0xFF7A20, 1.3F);
            B fireballs = new B(10, false, 80).world().sphere(1.5F, 1.0F).life(25.0F, 45.0F)
                    .speed(h * 0.6F, h * 1.6F).size(0.5F, 1.1F)
                    .burst(count(Math.round((amp ? 44 : 30) * k2))).physics(0.35F, 0.9F)
                    .sizeCurve(0.0F, 0.7F, 0.15F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(0xFFFFF4C8, 0xF0FFA030, 0xA0E8400C, 0x501004).look("smoke", 0xFF7A18, 1.5F);
            B flames = new B(8, false, count(80)).world().sphere(1.5F, 1.0F).life(16.0F, 34.0F)
                    .speed(h * 0.8F, h * 2.0F).size(0.2F, 0.6F)
                    .burst(count(Math.round((amp ? 56 : 40) * k2))).physics(0.24F, 0.94F).noise(0.7F, 0.10F)
                    .streak(0.65F, 1.8F).sizeCurve(0.0F, 0.0F, 0.12F, 1.0F, 0.65F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFF1BE, 0xFFFFC653, 0xF0FF7618, 0xB92D08).look("smoke", 0xFF7218, 1.35F);
            return fx(fountain, flash, ring, fireballs, flames);
        });
    }

    /**
     * Five-stop colour ramp shared by the Fuga core jet, the arrow flames and the beam jet.
     */
    private static final int[] FIRE = {0xFFFFFFF0, 0xFFFFD27A, 0xE0FF8A20, 0x80D0300A, 0x501004};

    /** Fuga 喷柱：持续上冲的火焰锥与环形火冠。 */
    private static FX fugaCore(boolean amp, float height) {
        return template("fuga_updraft_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // The amplified jet is narrower, 10 degrees against 17, and faster, up to 2.9 × height
            // per second against 1.8.
            B jet = new B(20, true, 240).world().cone(amp ? 10.0F : 17.0F, height * 0.21F).life(16.0F, 29.0F)
                    .speed(height * 0.85F, height * (amp ? 2.9F : 1.8F)).rate(rate(amp ? 9.0F : 6.0F))
                    .noise(0.45F, 0.18F).size(0.35F, 0.8F).streak(0.8F, 2.4F)
                    .sizeCurve(0.0F, 0.25F, 0.2F, 1.0F, 0.8F, 0.6F, 1.0F, 0.0F).colors(FIRE)
                    .look("smoke", 0xFF7715, 1.35F);
            // 环形火冠
            B crest = new B(16, true, 200).world().ring(height * 0.88F, 0.0F, 0.2F).life(12.0F, 22.0F).speed(0.3F, 1.7F)
                    .physics(-0.65F, 0.95F).noise(0.58F, 0.25F).size(0.45F, 1.2F).rate(rate(amp ? 8.0F : 5.0F))
                    .sizeCurve(0.0F, 0.0F, 0.24F, 1.0F, 0.72F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFE679, 0xF0FFC344, 0xE0FF5610, 0x82200A).look("smoke", 0xFF6A16, 1.1F);
            return fx(jet, crest);
        });
    }

    /** Fuga 烟：发光烟团与上方的暗烟层。 */
    private static FX fugaSmoke(boolean amp, float height) {
        return template("fuga_smoke_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // Both layers loop; the glow sphere is centred halfway up and the darker layer at 0.7
            // of the height.
            B glow = new B(20, true, 300).world().sphere(height * 0.5F, 1.0F).at(0.0F, height * 0.5F, 0.0F)
                    .life(30.0F, 60.0F).speed(0.5F, 2.0F).size(height * 0.08F, height * 0.16F)
                    .rate(rate(amp ? 5.0F : 3.5F)).physics(-0.6F, 0.95F).noise(0.5F, 0.3F)
                    .sizeCurve(0.0F, 0.5F, 0.4F, 1.0F, 1.0F, 1.6F).colors(0xFF8A30, 0x80FF6A20, 0x30A02008, 0x300804)
                    .look("smoke", 0xFF6A20, 0.6F);
            // 顶部更深的暗云层
            B dark = new B(20, true, 500).world().sphere(height * 0.45F, 1.0F).at(0.0F, height * 0.7F, 0.0F)
                    .life(80.0F, 140.0F).speed(0.3F, 1.2F).size(height * 0.1F, height * 0.2F)
                    .rate(rate(amp ? 4.0F : 3.0F)).physics(-0.25F, 0.97F).noise(0.4F, 0.4F)
                    .sizeCurve(0.0F, 0.6F, 0.4F, 1.4F, 1.0F, 2.0F).colors(0x0, 0xB0140A08, 0x80100806, 0x0)
                    .dark("smoke");
            return fx(glow, dark);
        });
    }

    /** Fuga 余波：整片半径内升起的暗烟、地表残焰、飞散余烬与两次火尾。 */
    private static FX fugaAftermath(boolean amp, float height) {
        return template("fuga_aftermath_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // Layers are 10-tick one-shots except flareup, which runs 45 ticks so that its second
            // burst at tick 16 can fire.
            B smoke = new B(10, false, 80).world().sphere(height * 0.5F, 1.0F).at(0.0F, height * 0.4F, 0.0F)
                    .life(140.0F, 220.0F).speed(0.3F, 1.0F).size(height * 0.12F, height * 0.24F)
                    .burst(count(amp ? 40 : 28)).physics(-0.08F, 0.97F).noise(0.3F, 0.4F)
                    .sizeCurve(0.0F, 0.6F, 0.3F, 1.4F, 1.0F, 2.2F).colors(0x0, 0xA0120A08, 0x700E0806, 0x0)
                    .dark("smoke");
            // 地表残焰
            B smoulder = new B(10, false, 40).world().ring(height * 0.6F, 0.0F).life(50.0F, 90.0F).speed(-0.5F, 0.5F)
                    .size(0.8F, 1.6F).burst(count(16)).physics(-0.3F, 0.95F)
                    .sizeCurve(0.0F, 0.6F, 0.4F, 1.0F, 1.0F, 1.3F).colors(0xFF6A20, 0x70FF5A10, 0x30A0200A, 0x300804)
                    .look("smoke", 0xFF5A10, 0.7F);
            // 飞散余烬
            B embers = new B(10, false, 200).world().sphere(height * 0.6F, 1.0F).life(40.0F, 90.0F).speed(0.5F, 2.0F)
                    .size(0.04F, 0.09F).burst(count(amp ? 120 : 80)).physics(-0.15F, 0.97F).noise(0.8F, 0.2F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFF0C0, 0xFFFF9A2A, 0xC0E0400C, 0x601404)
                    .look("circle", 0xFF7A14, 1.3F);
            // 火尾：第 2 与第 16 tick 各喷一次
            B flareup = new B(45, false, 100).world().ring(height * 0.55F, 0.3F).at(0.0F, 0.12F, 0.0F)
                    .life(16.0F, 35.0F).speed(0.6F, 2.5F).size(0.35F, 0.9F).burstAt(2, count(32)).burstAt(16, count(24))
                    .physics(-0.18F, 0.96F).noise(0.6F, 0.1F).streak(0.8F, 0.6F)
                    .sizeCurve(0.0F, 0.0F, 0.15F, 1.0F, 0.65F, 0.6F, 1.0F, 0.0F)
                    .colors(0xFFB84D, 0xD8FF9220, 0x80462A21, 0x462A21).look("smoke", 0xFF8629, 0.8F);
            return fx(smoke, smoulder, embers, flareup);
        });
    }

    /** Fuga 焚烬：缓缓上升的余烬。 */
    private static FX fugaEmbers(boolean amp, FugaStats fuga) {
        // The key carries amp and the radius in hundredths, so each radius builds its own
        // sphere size h.
        return template("fuga_embers_" + amp + "_" + Math.round(fuga.radius() * 100.0), k -> {
            // h is the exact radius; the key rounds it to hundredths.
            float h = (float) fuga.radius();
            // No world() call, so the embers stay in local space and move with the Fuga entity.
            B rising = new B(20, true, 600).sphere(h * 0.8F, 1.0F).life(20.0F, 40.0F).speed(0.2F, 1.0F)
                    .size(0.09F, 0.18F).rate(rate(amp ? 7.0F : 5.0F)).physics(-0.5F, 0.97F).noise(0.8F, 0.15F)
                    .sizeCurve(0.0F, 0.30F, 0.2F, 1.0F, 1.0F, 0.0F)
                    .colors(0xFFE8B0, 0xFFFFA43A, 0xC0E84A10, 0x601404)
                    .look("circle", 0xFF7016, 1.3F);
            return fx(rising);
        });
    }

    /** Fuga in flight: flames laid along the bolt's path over this tick's travel, trailing smoke and a bright head. */
    private static FX fugaArrow(boolean amp, float speed) {
        // Speed enters the key in twentieths, as in redFlight; the builder reads the exact value.
        return template("fuga_arrow_" + amp + "_" + Math.round(speed * 20.0F), k -> {
            // Amplified bolts are drawn 1.25 times larger, as in fugaCaster.
            float s = amp ? 1.25F : 1.0F;
            // Local +Z points back along the path, so along() spreads these over the stretch just
            // travelled and perBlock keeps the trail as dense at any speed.
            B flames = new B(20, true, count(500)).world().sphere(0.3F * s, 0.6F).life(7.0F, 13.0F).speed(0.3F, 1.2F)
                    .size(0.12F * s, 0.3F * s).along(speed).perBlock(rate(amp ? 6.0F : 4.5F)).physics(-0.2F, 0.9F)
                    .noise(0.7F, 0.06F).sizeCurve(0.0F, 0.8F, 0.2F, 1.0F, 0.7F, 0.6F, 1.0F, 0.0F).colors(FIRE)
                    .look("smoke", 0xFF7A18, 1.35F);
            B sparks = new B(20, true, count(240)).world().sphere(0.25F * s, 0.0F).life(5.0F, 10.0F).speed(1.5F, 4.5F)
                    .size(0.02F * s, 0.045F * s).along(speed).perBlock(rate(amp ? 3.0F : 2.0F)).physics(0.1F, 0.85F)
                    .streak(1.0F, 5.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(0xFFFFF8E0, 0xFFFFC060, 0xC0FF6A18, 0x501004).look("circle", 0xFF8A2A, 1.5F);
            B smoke = new B(20, true, count(160)).world().sphere(0.4F * s, 1.0F).life(18.0F, 30.0F).speed(0.1F, 0.5F)
                    .size(0.3F * s, 0.6F * s).along(speed).perBlock(rate(1.2F)).physics(-0.08F, 0.96F).noise(0.5F, 0.1F)
                    .sizeCurve(0.0F, 0.4F, 0.3F, 1.0F, 1.0F, 1.5F).colors(0x0, 0x90140A08, 0x600E0806, 0x0)
                    .dark("smoke");
            // A steady glow at rate 1, unscaled, marking the bolt's head.
            B head = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(1.1F * s, 1.1F * s).rate(1.0F)
                    .colors(0xC0FFF0C8, 0xC0FFA040).look("circle", 0xFF8A2A, 1.6F);
            return fx(flames, sparks, smoke, head);
        });
    }

    /** Fuga beam: the fire column held over the impact point before the burst, with a ground ring and embers. */
    private static FX fugaBeam(boolean amp) {
        return template("fuga_beam_" + amp, k -> {
            // Column height and width as FugaVisuals draws them: 60 high normally, 60 * 1.3 * 1.2 =
            // 93.6 amplified, and 1.3 * 1.25 times as wide.
            float h = amp ? 93.6F : 60.0F;
            float w = amp ? 1.3F * 1.25F : 1.0F;
            // The emitters last exactly the beam duration, so they stop emitting when the beam
            // ends.
            int ticks = FugaStats.BEAM_TICKS;
            // The jet's speed carries its flames from 0.7 to about 1.1 column heights within their
            // life, so the column fills its height from the first ticks.
            B jet = new B(ticks, false, count(400)).world().cone(4.0F, 0.6F * w).life(10.0F, 12.0F)
                    .speed(h * 1.4F, h * 1.9F).size(0.5F * w, 1.2F * w).rate(rate(amp ? 30.0F : 22.0F))
                    .noise(0.4F, 0.15F).streak(0.8F, 1.6F).sizeCurve(0.0F, 0.3F, 0.2F, 1.0F, 0.8F, 0.7F, 1.0F, 0.0F)
                    .colors(FIRE).look("smoke", 0xFF7715, 1.5F);
            // A box h tall centred at h / 2, so the sheath spans from the ground to the top of the
            // column.
            B sheath = new B(ticks, false, count(300)).world().box(2.2F * w, h, 2.2F * w).at(0.0F, h * 0.5F, 0.0F)
                    .life(8.0F, 14.0F).speed(0.5F, 2.0F).size(0.6F * w, 1.4F * w).rate(rate(amp ? 20.0F : 14.0F))
                    .physics(-0.4F, 0.95F).noise(0.5F, 0.2F).sizeCurve(0.0F, 0.0F, 0.25F, 1.0F, 1.0F, 0.0F)
                    .colors(0xFFE679, 0xE0FFA030, 0xA0E8400C, 0x501004).look("smoke", 0xFF6A16, 1.1F);
            // A single flat ring burst at time 0, just above the ground.
            B ring = new B(ticks, false, 4).dot().at(0.0F, 0.05F, 0.0F).life(12.0F, 12.0F).speed(0.0F, 0.0F)
                    .size(6.0F * w, 6.0F * w).burst(1).flat().sizeCurve(0.0F, 0.2F, 0.5F, 0.9F, 1.0F, 1.0F)
                    .colors(0xFFFFE0B0, 0xA0FF8A30, 0xFF5A10).look("ring", 0xFF7A20, 1.3F);
            B embers = new B(ticks, false, count(120)).world().ring(1.8F * w, 0.1F).life(14.0F, 26.0F).speed(1.0F, 3.5F)
                    .size(0.04F, 0.09F).burst(count(amp ? 70 : 50)).physics(-0.3F, 0.95F).noise(0.8F, 0.1F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFF0C0, 0xFFFF9A2A, 0xC0E0400C, 0x601404)
                    .look("circle", 0xFF7A14, 1.3F);
            return fx(jet, sheath, ring, embers);
        });
    }

    /** 由 RGB 与 0–255 的 alpha 组成 ARGB int。 */
    private static int argb(int rgb, int alpha255) {
        // Example: argb(0x123456, 200) gives 0xC8123456; an alpha of 300 is masked to 44.
        return (alpha255 & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** 冲刺薄雾：短促的雾团与细丝。 */
    private static FX dashMist() {
        return template("dash_mist", key -> {
            // Both layers are 5-tick bursts in body-sized boxes, with speeds symmetric around zero
            // so the mist spreads both ways.
            B fog = new B(5, false, 12).world().box(0.45F, 1.15F, 0.3F).life(7.0F, 14.0F).speed(-0.12F, 0.12F)
                    .size(0.2F, 0.36F).burst(count(7)).physics(-0.008F, 0.97F).noise(0.5F, 0.035F)
                    .sizeCurve(0.0F, 0.38F, 0.25F, 1.0F, 0.7F, 0.9F, 1.0F, 0.5F)
                    .colors(0xEDF4FF, 0x40EDF4FF, 0x30DCE7EE, 0xDCE7EE).dark("smoke");
            B threads = new B(5, false, 10).world().box(0.3F, 1.25F, 0.3F).life(5.0F, 11.0F).speed(-0.1F, 0.1F)
                    .size(0.035F, 0.07F).burst(count(5)).physics(-0.008F, 0.98F).streak(0.65F, 1.5F)
                    .sizeCurve(0.0F, 0.3F, 0.2F, 1.0F, 1.0F, 0.0F).colors(0xFFFFFF, 0x88FFFFFF, 0xDAE9F4)
                    .look("circle", 0xEAF3FF, 0.35F);
            return fx(fog, threads);
        });
    }

    /** 拳击能量球：亮点、暗色墨点、光晕与像素火焰四层；第一人称时整体缩小、数量减少。 */
    private static FX fistFire(int fireTint, boolean firstPerson) {
        // The key holds the tint in hex and the view flag, so each colour builds its own template.
        return template("fist_energy_" + Integer.toHexString(fireTint) + "_" + firstPerson, k -> {
            // Two mixes of fireTint with white, at weights 0.48 and 0.78, used as brighter stops
            // below.
            int fireWhite = OrbMath.mixRgb(fireTint, 0xFFFFFF, 0.48F);
            int white = OrbMath.mixRgb(fireTint, 0xFFFFFF, 0.78F);
            int outerGlow = 0x05070C;
            // First person shrinks every layer to 0.46 and lowers the particle caps and rates.
            float s = firstPerson ? 0.46F : 1.0F;
            // The first and last colour stops have alpha 0, so the particles fade in and out.
            B inner = new B(20, true, firstPerson ? 230 : 430)
                    .world().sphere(0.105F * s, 1.0F).life(6.0F, 11.0F).speed(0.4F, 1.2F)
                    .size(0.0038F * s, 0.0081F * s).rate(rate(firstPerson ? 2.8F : 6.8F))
                    .physics(-0.025F, 0.96F).noise(0.8F, 0.008F * s)
                    .sizeCurve(0.0F, 0.3F, 0.16F, 1.0F, 0.55F, 0.85F, 1.0F, 0.0F)
                    .colors(argb(fireWhite, 0), argb(white, 245), argb(fireWhite, 190), argb(fireTint, 0))
                    .dark(BlueSphereLayer.WHITE);
            // 近黑的墨点，混在亮点之间
            B innerHotFire = new B(20, true, firstPerson ? 96 : 180).world()
                    .sphere(0.11F * s, 1.0F).life(6.0F, 12.0F).speed(0.35F, 1.0F)
                    .size(0.0027F * s, 0.0057F * s)
                    .rate(rate(firstPerson ? 1.2F : 2.8F)).physics(-0.018F, 0.95F).noise(0.9F, 0.009F * s)
                    .sizeCurve(0.0F, 0.2F, 0.16F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(argb(outerGlow, 0), argb(outerGlow, 225), argb(outerGlow, 180), argb(outerGlow, 0))
                    .dark(BlueSphereLayer.WHITE);
            B hotCore = new B(20, true, firstPerson ? 16 : 28)
                    .world().sphere(0.085F * s, 1.0F).life(4.0F, 8.0F).speed(0.30F, 0.70F)
                    .size(0.020F * s, 0.038F * s).rate(rate(firstPerson ? 0.5F : 0.9F)).physics(-0.020F, 0.95F)
                    .sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.55F, 0.65F, 1.0F, 0.0F)
                    .colors(argb(fireTint, 0), argb(fireWhite, 100), argb(fireTint, 45), argb(fireTint, 0))
                    .look("circle", fireTint, 0.40F);
            B outerFire = new B(20, true, firstPerson ? 36 : 60)
                    .world().sphere(0.10F * s, 1.0F).life(5.0F, 9.0F).speed(0.4F, 1.1F)
                    .size(0.0120F * s, 0.0270F * s)
                    .rate(rate(firstPerson ? 1.6F : 4.4F)).physics(-0.10F, 0.95F).noise(0.4F, 0.012F * s)
                    .sizeCurve(0.0F, 0.25F, 0.15F, 1.0F, 0.65F, 0.70F, 1.0F, 0.0F)
                    .colors(argb(white, 0), argb(fireWhite, 210), argb(fireTint, 170), argb(fireTint, 0))
                    .dark(ValmeTra.id("textures/particle/fist_pixel_flame.png"));
            return fx(inner, innerHotFire, hotCore, outerFire);
        });
    }

    /** 反转术式火焰：白焰、黑烟与火星；非第一人称时再加一层光晕。 */
    private static FX rctFire(boolean firstPerson, boolean accelerated) {
        return template("rct_fire_" + firstPerson + "_" + accelerated, k -> {
            float k2 = accelerated ? 1.85F : 1.0F;               // accelerated 时密度抬高
            float ks = accelerated ? 1.55F : 1.0F;               // accelerated 时焰体放大
            // The accelerated form raises rates by 1.85 and sizes by 1.55: the white layer runs at
            // 1.85 × 2.6 = 4.81 per tick in third person, before density.
            B white = new B(20, true, firstPerson ? 50 : 110).world().sphere(0.13F * ks, 1.0F).life(8.0F, 14.0F)
                    .speed(0.15F, 0.5F).size(0.035F * ks, 0.07F * ks).rate(rate(k2 * (firstPerson ? 1.1F : 2.6F)))
                    .physics(-0.45F, 0.88F).noise(1.3F, 0.05F)
                    .sizeCurve(0.0F, 0.6F, 0.3F, 1.0F, 1.0F, 0.15F)
                    .colors(0xFFFFFF, 0xF0FFFFFF, 0xA0E8F0FF, 0xC0D0E0)
                    .look("circle", 0xFFFFFF, 1.0F);
            // The black smoke keeps its size and rate when accelerated.
            B black = new B(20, true, firstPerson ? 30 : 70).world().sphere(0.12F, 1.0F).life(10.0F, 18.0F)
                    .speed(0.1F, 0.4F).size(0.05F, 0.1F).rate(rate(firstPerson ? 0.6F : 1.4F))
                    .physics(-0.35F, 0.9F).noise(1.1F, 0.06F).sizeCurve(0.0F, 0.5F, 0.35F, 1.0F, 1.0F, 1.2F)
                    .colors(0x0, 0xB0050506, 0x60000000, 0x0).dark("smoke");
            B sparks = new B(20, true, 40).world().sphere(0.18F * ks, 1.0F).life(6.0F, 12.0F).speed(0.6F, 1.8F)
                    .size(0.012F, 0.022F).rate(rate(k2 * (firstPerson ? 0.35F : 0.8F)))
                    .physics(-0.4F, 0.92F).streak(1.0F, 5.0F)
                    .colors(0xFFFFFFFF, 0xFFE8F4FF, 0xA0C0E0).look("circle", 0xFFFFFF, 1.3F);
            if (firstPerson) {
                return fx(white, black, sparks);
            }
            // Third person adds a steady glow at rate 1, unscaled.
            B glow = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(0.32F * ks, 0.32F * ks).rate(1.0F)
                    .colors(0x40FFFFFF, 0x40FFFFFF).look("circle", 0xE8F4FF, 0.8F);
            return fx(white, black, sparks, glow);
        });
    }

    /** 黑闪：火花、前冲束、黑色碎片、白闪、黑芯、冲击环、暗烟、回闪与细针九层。 */
    private static FX blackFlashBurst() {
        return template("black_flash", k -> {
            // Most layers burst at tick 0; the slivers follow at tick 1 and the echo flash at tick
            // 3.
            B sparks = new B(10, false, 180).sphere(0.25F, 1.0F).life(8.0F, 16.0F).speed(8.0F, 30.0F)
                    .size(0.035F, 0.07F).burst(count(31)).physics(0.25F, 0.84F).streak(1.0F, 10.0F)
                    .sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(0xFFFFBFC7, 0xFFFF2031, 0xD0B00818, 0x300004)
                    .look("circle", 0xFF1830, 1.5F);
            // 向前的锥形穿透束
            B forward = new B(10, false, 80).cone(28.0F, 0.15F).life(6.0F, 12.0F).speed(14.0F, 36.0F).size(0.04F, 0.07F)
                    .burst(count(36)).physics(0.1F, 0.83F).streak(1.2F, 7.0F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFD7DC, 0xFFFF354B, 0xC0C00818, 0x300004)
                    .look("circle", 0xFF2030, 1.6F);
            // 第 1 tick 射出的黑色碎片
            B slivers = new B(10, false, 80).sphere(0.2F, 1.0F).life(6.0F, 12.0F).speed(10.0F, 26.0F)
                    .size(0.065F, 0.13F).burstAt(1, count(36)).physics(0.1F, 0.82F).streak(1.45F, 8.0F)
                    .colors(0xFF000000, 0xE0050002, 0).dark("circle");
            B flash = new B(10, false, 4).dot().life(4.0F, 4.0F).speed(0.0F, 0.0F).size(1.2F, 1.2F).burst(1)
                    .sizeCurve(0.0F, 0.5F, 0.25F, 1.0F, 1.0F, 0.6F).colors(0xFFFFFFFF, 0xC0FF4050, 0xFF1020)
                    .look("circle", 0xFF2030, 1.8F);
            // 收缩的黑芯
            B core = new B(10, false, 4).dot().life(10.0F, 10.0F).speed(0.0F, 0.0F).size(0.55F, 0.55F).burst(1)
                    .sizeCurve(0.0F, 1.0F, 1.0F, 0.1F).colors(0xF0000000, 0xA0000000, 0).dark("circle");
            B ring = new B(10, false, 4).dot().life(9.0F, 9.0F).speed(0.0F, 0.0F).size(2.1F, 2.1F).burst(1)
                    .sizeCurve(0.0F, 0.2F, 1.0F, 1.0F).colors(0xD0FF5F72, 0x70EC0C27, 0x800010)
                    .look("ring", 0xFF2030, 1.4F);
            B smoke = new B(10, false, 30).sphere(0.3F, 1.0F).life(12.0F, 19.0F).speed(0.8F, 2.5F).size(0.18F, 0.32F)
                    .burst(count(8)).physics(-0.15F, 0.9F).noise(0.8F, 0.1F)
                    .sizeCurve(0.0F, 0.4F, 0.4F, 1.0F, 1.0F, 1.2F).colors(0x0, 0x90080204, 0x50000000, 0x0).dark("smoke");
            // 第 3 tick 的回闪
            B echo = new B(10, false, 4).world().dot().life(3.0F, 3.0F).speed(0.0F, 0.0F).size(0.85F, 0.85F)
                    .burstAt(3, 1).sizeCurve(0.0F, 0.45F, 0.25F, 1.0F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xD0FFBBC4, 0xD01026)
                    .look("circle", 0xFFF0F3, 1.9F);
            B needles = new B(10, false, 64).world().sphere(0.15F, 1.0F).life(3.0F, 6.0F).speed(12.0F, 24.0F)
                    .size(0.021F, 0.044F).burst(count(26)).streak(0.7F, 8.0F)
                    .sizeCurve(0.0F, 1.0F, 0.3F, 0.8F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xFFFFBEC7, 0xD01026)
                    .look("circle", 0xFFE6EC, 1.7F);
            return fx(sparks, forward, slivers, flash, core, ring, smoke, echo, needles);
        });
    }

    /** 蓝色爆发：火花、前冲束、闪光、烟丝与细碎亮点。 */
    private static FX divergentBurst() {
        return template("divergent", k -> {
            // All five layers are 10-tick bursts at time 0.
            B sparks = new B(10, false, 120).sphere(0.15F, 1.0F).life(6.0F, 12.0F).speed(4.0F, 14.0F)
                    .size(0.025F, 0.05F).burst(count(44)).physics(0.15F, 0.85F).streak(1.0F, 5.0F)
                    .sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(0xFFEAF8FF, 0xFF5CC8FF, 0xC01860FF, 0x081840)
                    .look("circle", 0x3A8CFF, 1.4F);
            // 向前的锥形束
            B through = new B(10, false, 60).cone(22.0F, 0.2F).life(7.0F, 13.0F).speed(8.0F, 20.0F).size(0.03F, 0.055F)
                    .burst(count(26)).physics(0.1F, 0.86F).streak(1.1F, 6.0F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xFF7AD4FF, 0xB02A6CFF, 0x081840)
                    .look("circle", 0x4A9CFF, 1.5F);
            B flash = new B(10, false, 4).dot().life(5.0F, 5.0F).speed(0.0F, 0.0F).size(0.75F, 0.75F).burst(1)
                    .sizeCurve(0.0F, 0.4F, 0.3F, 1.0F, 1.0F, 0.8F).colors(0xFFE8F8FF, 0xA04AA8FF, 0x1850FF)
                    .look("circle", 0x3A8CFF, 1.6F);
            B wisps = new B(10, false, 20).sphere(0.25F, 1.0F).life(14.0F, 22.0F).speed(0.4F, 1.4F).size(0.14F, 0.24F)
                    .burst(count(10)).physics(-0.2F, 0.9F).noise(1.0F, 0.08F)
                    .sizeCurve(0.0F, 0.4F, 0.5F, 1.0F, 1.0F, 1.1F).colors(0x2A6BFF, 0x702A8CFF, 0x30184AC0, 0x102040)
                    .look("smoke", 0x2A6BFF, 0.7F);
            B glitter = new B(10, false, 40).sphere(0.4F, 1.0F).life(14.0F, 26.0F).speed(0.3F, 1.2F).size(0.015F, 0.03F)
                    .burst(count(16)).physics(-0.1F, 0.95F).noise(1.5F, 0.06F).colors(0xFFFFFFFF, 0xFF9FE0FF, 0x306CFF)
                    .look("circle", 0x6AB8FF, 1.3F);
            return fx(sparks, through, flash, wisps, glitter);
        });
    }

  /** Rounds to the nearest multiple of the step, never below one step. */
  private static float snap(final float v, final float q) {
    // Example: snap(3.3, 0.5) gives round(6.6) × 0.5 = 3.5, and snap(0.1, 0.5) gives 0, raised to
    // 0.5.
    return Math.max(q, Math.round(v / q) * q);
  }

  /**
   * Returns true for the five types it handles, even when a stage starts nothing, so start stops
   * there.
   */
  private static boolean startSukuna(Track t, Entity e, int s) {
    if (e instanceof ShrineEntity sh) {
      // The radius is snapped to a multiple of 2, e.g. 23 becomes 24, which bounds the number of
      // templates.
      float r = snap((float) sh.domainRadius(), 2);
      switch (s) {
        // Casting: the cast effect at the domain centre.
        case 1 -> follow(t, shrineCast(), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
        case 2 -> {
          follow(t, shrineAmbient(r), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
          // The temple stays at its fixed base position.
          Vector3f base = vec(sh.templeBase());
          // base is captured once at stage start; each frame returns a copy of it.
          follow(t, shrineTemple(), pt -> e.isRemoved() ? null : new Vector3f(base), null);
        }
        default -> {
          // Only in the first few ticks after the domain starts closing.
          if (sh.age() - sh.closingAt() < 6) {
            follow(t, shrineClose(r), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
          }
        }
      }
      return true;
    }
    if (e instanceof SlashEntity sl) {
      // Example: a length of 5.3 gives 2.65, snapped to 2.75.
      float half = snap(sl.stats().length() * 0.5f, 0.25f);
      Function<Float, Vector3f> where = centre(e, sl::renderCenter);
      // The rotation is built once, when the stage starts, from the blade axis and direction.
      Quaternionf rot = orient(sl.bladeAxis(), sl.direction());
      if (s == 1) {
        follow(t, slashCast(half), where, rot);
      } else if (s == 2) {
        follow(t, slashFlight(half, sl.amplified()), where, rot);
      } else if (sl.fade(0) < 0.5f && (sl.amplified() || sl.blocked())) {
        // Only amplified or blocked slashes get an end effect.
        follow(t, slashEnd(half, sl.blocked(), sl.amplified()), where, rot);
      }
      return true;
    }
    if (e instanceof SlashGridEntity g) {
      // The grid size comes from its tier's stats, not from the entity.
      SlashGridStats st = SlashGridStats.of(g.amplified());
      float half = snap(st.half(), 0.25f);
      if (s == 1) {
        followGrid(t, gridCast(half, st.widthScale()), g);
      } else if (s == 2) {
        followGrid(t, gridFlight(half, g.amplified()), g);
      } else if (g.fade(0) < 0.5f) {
        followGrid(t, gridEnd(half, g.blocked(), st.widthScale()), g);
      }
      return true;
    }
    if (e instanceof WorldSlashEntity ws) {
      // The world slash uses a fixed length constant.
      float half = snap(WorldSlash.LENGTH * 0.5f, 0.5f);
      Function<Float, Vector3f> where = centre(e, ws::renderCenter);
      Quaternionf rot = orient(ws.bladeAxis(), ws.direction());
      if (s == 1) {
        follow(t, worldSlashCharge(), where, rot);
      } else if (s == 2) {
        follow(t, worldSlashFlight(half), where, rot);
      } else {
        follow(t, worldSlashSeam(half), where, rot);
      }
      return true;
    }
    if (e instanceof MahoragaEntity mah) {
      // Example: a bounding height of 2.9 snaps to 3.0, placing the wheel at 3.18 and the
      // adaptation at 1.5 above the feet.
      float h = snap(mah.getBbHeight(), 0.25f);
      if (s == 2) {
        attach(t, e, h * 1.06f, mahoragaWheel());
        attach(t, e, h * 0.5f, mahoragaAdapt(h));
      } else if (s == 3) {
        attach(t, e, h * 0.55f, mahoragaRegrow(h));
      }
      return true;
    }
    return false;
  }

  /** Colour ramp shared by the slash cut effects. */
  private static final int[] CUT = {-2828, -38286, -792719330, 3145732};

  private static FX shrineCast() {
    return template("shrine_cast", k -> {
      // Smoke and embers spread from rings 4.5 and 4.0 wide; their ring heights are 0.1 and 0.2.
      B smoke = new B(20, true, 160).world().ring(4.5f, 0.1f).life(30f, 50f).speed(-0.6f, 0.6f)
          .size(0.35f, 0.6f).rate(rate(2.5f)).physics(-0.12f, 0.95f).noise(0.6f, 0.2f)
          .sizeCurve(0f, 0.4f, 0.4f, 1f, 1f, 1.3f).colors(0, -1609956860, 1610612736, 0).dark("smoke");
      B embers = new B(20, true, 200).world().ring(4.0f, 0.2f).life(20f, 40f).speed(-1.5f, 1.5f)
          .size(0.03f, 0.06f).rate(rate(4.0f)).physics(-0.35f, 0.95f).noise(1.0f, 0.1f)
          .sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f).colors(-7984, -50646, -1064302064, 3145732)
          .look("circle", 16722464, 1.3f);
      return fx(smoke, embers);
    });
  }

  private static FX shrineAmbient(float radius) {
    // span is 1.6 × the radius: 24 gives a 38.4 by 38.4 area.
    return template("shrine_ambient_" + Math.round(radius), k -> {
      float span = radius * 1.6f;
      B ash = new B(20, true, 420).world().box(span, 12f, span).at(0f, 10f, 0f).life(60f, 90f)
          .speed(-0.2f, 0.2f).size(0.03f, 0.07f).rate(rate(3.5f)).physics(0.05f, 0.97f).noise(0.5f, 0.18f)
          .colors(2105376, -801622988, -1339809246, 1052688).dark("circle");
      B embers = new B(20, true, 240).world().box(span, 5f, span).at(0f, 2.5f, 0f).life(40f, 65f)
          .speed(-0.3f, 0.3f).size(0.025f, 0.05f).rate(rate(2.6f)).physics(-0.07f, 0.97f).noise(0.7f, 0.15f)
          .sizeCurve(0f, 0f, 0.2f, 1f, 0.8f, 1f, 1f, 0f)
          .colors(16734784, -49104, -1062204908, 3145732).look("circle", 16722458, 1.25f);
      return fx(ash, embers);
    });
  }

  private static FX shrineTemple() {
    // Fixed boxes around the temple base; the follower never moves them.
    return template("shrine_temple", k -> {
      B sparks = new B(20, true, 300).world().box(6f, 4f, 6f).at(0f, 3f, 0f).life(20f, 40f)
          .speed(0.5f, 2.0f).size(0.03f, 0.06f).rate(rate(3.0f)).physics(-0.4f, 0.95f).noise(0.9f, 0.12f)
          .streak(1.0f, 4.0f).sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f)
          .colors(-5920, -46536, -1063253484, 3145732).look("circle", 16722458, 1.35f);
      B smoke = new B(20, true, 120).world().box(5f, 3f, 5f).at(0f, 4f, 0f).life(40f, 70f)
          .speed(0.2f, 0.6f).size(0.5f, 0.9f).rate(rate(1.2f)).physics(-0.15f, 0.96f).noise(0.5f, 0.25f)
          .sizeCurve(0f, 0.4f, 0.5f, 1f, 1f, 1.4f).colors(0, -1878523388, 1342177280, 0).dark("smoke");
      return fx(sparks, smoke);
    });
  }

  private static FX shrineClose(float radius) {
    // A one-shot spread over 1.4 × the radius.
    return template("shrine_close_" + Math.round(radius), k -> {
      float span = radius * 1.4f;
      B scatter = new B(10, false, 400).world().box(span, 4f, span).at(0f, 2f, 0f).life(30f, 60f)
          .speed(0.5f, 2.5f).size(0.03f, 0.06f).burst(count(220)).physics(-0.3f, 0.95f).noise(0.8f, 0.15f)
          .sizeCurve(0f, 1f, 0.6f, 0.8f, 1f, 0f).colors(-7984, -50646, -1064302064, 3145732)
          .look("circle", 16722464, 1.3f);
      B ash = new B(10, false, 200).world().box(span, 6f, span).at(0f, 6f, 0f).life(40f, 70f)
          .speed(0.2f, 1.0f).size(0.04f, 0.08f).burst(count(140)).physics(-0.1f, 0.96f).noise(0.6f, 0.2f)
          .colors(2105376, -1070058444, 1052688).dark("circle");
      return fx(scatter, ash);
    });
  }

  private static FX slashCast(float half) {
    // Local space, so the sparks stay on the blade as it moves.
    return template("slash_cast_" + half, k -> fx(
        new B(10, true, 80).box(half * 2f, 0.05f, 0.05f).life(3f, 6f).speed(-1.2f, 1.2f)
            .size(0.015f, 0.03f).rate(rate(2.5f)).streak(1.0f, 4.0f).colors(CUT)
            .look("circle", 16722480, 1.3f)));
  }

  private static FX slashFlight(float half, boolean amp) {
    // Amplified lengthens particle life, raises rates and adds a dust layer.
    return template("slash_flight_" + half + "_" + amp, k -> {
      float length = half * 2f;
      B sparks = new B(20, true, 500).world().box(length, 0.06f, 0.06f)
          .life(amp ? 5f : 2f, amp ? 10f : 4f).speed(-2.5f, 2.5f).size(0.02f, 0.04f)
          .rate(rate(amp ? 11f : 7f)).physics(0.15f, 0.82f).streak(1.0f, 5.0f)
          .sizeCurve(0f, 1f, 0.6f, 0.8f, 1f, 0f).colors(CUT).look("circle", 16719920, 1.5f);
      B slivers = new B(20, true, 200).world().box(length, 0.05f, 0.05f)
          .life(amp ? 5f : 2f, amp ? 9f : 4f).speed(-1.6f, 1.6f).size(0.02f, 0.035f)
          .rate(rate(amp ? 4f : 2.5f)).streak(1.0f, 4.0f).colors(-536870912, Integer.MIN_VALUE, 0)
          .dark("circle");
      if (!amp) {
        return fx(sparks, slivers);
      }
      B dust = new B(20, true, 300).world().box(length, 0.12f, 0.12f).life(12f, 22f).speed(-0.6f, 0.6f)
          .size(0.03f, 0.06f).rate(rate(3.0f)).physics(-0.05f, 0.9f).noise(1.0f, 0.05f)
          .sizeCurve(0f, 0.5f, 0.3f, 1f, 1f, 0f).colors(12587040, -1866461152, 1080033296, 3145732)
          .look("circle", 11538474, 0.8f);
      return fx(sparks, slivers, dust);
    });
  }

  private static FX slashEnd(float half, boolean blocked, boolean amplified) {
    // Unblocked: sparks only. Blocked: sparks and flash. Blocked and amplified: smoke as well.
    return template("slash_end_" + half + "_" + blocked + "_" + amplified, k -> {
      float length = half * 2f;
      B sparks = new B(10, false, 120).world().box(length, 0.08f, 0.08f)
          .life(amplified ? 8f : 3f, amplified ? 16f : 6f).speed(-9f, 9f).size(0.025f, 0.05f)
          .burst(count(blocked ? 50 : 16)).physics(0.4f, 0.85f).streak(1.0f, 5.0f)
          .sizeCurve(0f, 1f, 0.7f, 0.7f, 1f, 0f).colors(CUT).look("circle", 16719920, 1.5f);
      if (!blocked) {
        return fx(sparks);
      }
      B flash = new B(10, false, 4).dot().life(5f, 5f).speed(0f, 0f).size(0.9f, 0.9f).burst(1)
          .sizeCurve(0f, 0.5f, 0.3f, 1f, 1f, 0.7f).colors(-3856, -1593888704, 16715808)
          .look("circle", 16719920, 1.6f);
      if (!amplified) {
        return fx(sparks, flash);
      }
      B smoke = new B(10, false, 20).world().box(length, 0.3f, 0.3f).life(18f, 30f).speed(-0.8f, 0.8f)
          .size(0.2f, 0.35f).burst(count(8)).physics(-0.15f, 0.9f).noise(0.8f, 0.1f)
          .sizeCurve(0f, 0.4f, 0.4f, 1f, 1f, 1.2f).colors(0, -1878523388, 1342177280, 0).dark("smoke");
      return fx(sparks, flash, smoke);
    });
  }

  private static FX getoSwallow() {
    // A looping 24-tick emitter of small motes.
    return template("geto_swallow_crystal", k -> fx(
        new B(24, true, count(32)).world().sphere(0.12f, 0.04f).life(7f, 11f).speed(0.015f, 0.06f)
            .size(0.015f, 0.035f).rate(rate(0.7f)).sizeCurve(0f, 0f, 0.2f, 1f, 1f, 0f)
            .colors(6659327, -2360833, -1437819137, 3485405).look("circle", 7846911, 0.45f)));
  }

  private static FX gridCast(float half, float width) {
    // The width factor stretches only the horizontal span.
    return template("grid_star_cast_" + half + "_" + width, k -> fx(
        new B(10, true, count(24)).world().box(half * 2f * width, half * 2f, 0.025f)
            .life(4f, 8f).speed(0f, 0.06f).size(0.13f, 0.23f).rate(rate(1.2f))
            .sizeCurve(0f, 0f, 0.25f, 1f, 0.65f, 0.6f, 1f, 0f).colors(16777215, -1, -855638017, 16777215)
            .dark(GridGlints.TEXTURE)));
  }

  private static FX gridFlight(float half, boolean amp) {
    return template("grid_star_flight_" + half + "_" + amp, k -> {
      ArrayList<B> bs = new ArrayList<>();
      float size = half * 2f;
      float width = SlashGridStats.of(amp).widthScale();
      // Three horizontal and three vertical grid lines.
      for (int i = 0; i < 6; i++) {
        boolean horizontal = i < 3;
        // Offsets are -half, 0 and half: horizontal lines shift in Y, vertical ones in X (times
        // width).
        float offset = (i % 3 - 1) * half;
        bs.add(new B(20, true, count(18)).world()
            .box(horizontal ? size * width : 0.025f, horizontal ? 0.025f : size, 0.025f)
            .at(horizontal ? 0f : offset * width, horizontal ? offset : 0f, 0f).life(5f, 10f)
            .speed(0f, 0.08f).size(amp ? 0.11f : 0.08f, amp ? 0.23f : 0.18f)
            .rate(rate(amp ? 0.38f : 0.24f)).sizeCurve(0f, 0f, 0.28f, 1f, 0.65f, 0.65f, 1f, 0f)
            .colors(16777215, -1, -855638017, 16777215).dark(GridGlints.TEXTURE));
      }
      B glitter = new B(20, true, count(24)).world().box(size * width, size, 0.04f).life(4f, 7f)
          .speed(0f, 0.12f).size(0.025f, 0.055f).rate(rate(amp ? 0.75f : 0.45f))
          .sizeCurve(0f, 0f, 0.3f, 1f, 1f, 0f).colors(16777215, -571804417, 16777215)
          .look("circle", 14478335, 0.6f);
      bs.add(glitter);
      return fx(bs.toArray(new B[0]));
    });
  }

  private static FX gridEnd(float half, boolean blocked, float width) {
    return template("grid_star_end_" + half + "_" + blocked + "_" + width, k -> {
      float size = half * 2f;
      // Blocked grids burst 44 sparks instead of 18.
      B sparks = new B(10, false, count(64)).world().box(size * width, size, 0.06f).life(6f, 13f)
          .speed(-1.4f, 1.4f).size(0.1f, 0.24f).burst(count(blocked ? 44 : 18)).physics(0f, 0.88f)
          .sizeCurve(0f, 0f, 0.16f, 1f, 0.5f, 0.8f, 1f, 0f)
          .colors(16777215, -1, -1140850689, 16777215).dark(GridGlints.TEXTURE);
      return fx(sparks);
    });
  }

  private static void startCopyEcho(Track track, CopyEchoEntity echo, int s) {
    Technique tech = echo.technique();
    Vec3 direction = echo.direction();
    // basis[0] is taken as the blade axis for orient, with the echo direction as Z.
    Vector3f[] basis = OrbGeometry.basis(direction.toVector3f());
    Quaternionf rot = orient(new Vec3(basis[0]), direction);
    // The echo's interpolated position, until it is removed.
    Function<Float, Vector3f> where = centre(echo, echo::getPosition);
    if (CopyEchoRules.blue(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_BLUE;
      // Stage 1 shows the orb and stage 2 the implosion.
      attach(track, echo, 0f, s == 1 ? blueOrb(amp) : blueImplode(amp));
    } else if (CopyEchoRules.red(tech)) {
      attach(track, echo, 0f, redBurst(tech == Technique.AMPLIFIED_RED));
    } else if (tech == Technique.SLASH_STORM) {
      // Three identical cut bursts; each stage step of the storm restarts them.
      for (int i = 0; i < 3; i++) {
        follow(track, cutBurst(2f, false), where, rot);
      }
    } else if (CopyEchoRules.grid(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_SLASH_GRID;
      float half = snap(SlashGridStats.of(amp).half(), 0.25f);
      // Stage 2 flies; any other stage shows the end effect.
      follow(track,
          s == 2 ? gridFlight(half, amp) : gridEnd(half, false, SlashGridStats.of(amp).widthScale()),
          where, rot);
    } else if (CopyEchoRules.slash(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_DISMANTLE;
      float half = snap(SlashStats.of(amp).length() * 0.5f, 0.25f);
      // Stage 2 flies; stage 3 shows an end effect only for amplified slashes.
      if (s == 2 || amp) {
        follow(track, s == 2 ? slashFlight(half, amp) : slashEnd(half, false, true), where, rot);
      }
    } else if (tech == Technique.BLOOD_BEAM) {
      if (s == 1) {
        // Charging sits 3 blocks behind the echo along its direction.
        follow(track, bloodDroplets(true), pt -> vec(echo.getPosition(pt).add(direction.scale(-3.0))), null);
      } else {
        // Droplets spaced along the beam.
        for (int i = 0; i < 4; i++) {
          // Four droplets at -3, -1.8, -0.6 and 0.6 along the direction.
          float f = -3f + i * 1.2f;
          follow(track, bloodDroplets(false), pt -> vec(echo.getPosition(pt).add(direction.scale(f))), null);
        }
      }
    } else if (tech == Technique.BLACK_FLASH) {
      follow(track, blackFlashBurst(), where, rot);
    } else if (tech == Technique.DIVERGENT_FIST) {
      follow(track, divergentBurst(), where, rot);
    }
  }

  /** Sparks and slivers converging inward onto a dark core. */
  private static FX worldSlashCharge() {
    return template("world_charge", k -> {
      float shell = 3f;
      // The speed -3 × 20 / 12.5 = -4.8 blocks per second covers the shell in 12.5 ticks, within
      // the 11 to 13 tick life.
      B sparks = new B(20, true, 400).sphere(shell, 0.25f).life(11f, 13f)
          .speed(-shell * 20f / 12.5f, -shell * 20f / 12.5f).size(0.025f, 0.05f).rate(rate(6f))
          .streak(1.0f, 6.0f).sizeCurve(0f, 0.4f, 0.3f, 1f, 1f, 0.5f)
          .colors(16728144, -42396, -5912, -2130706433).look("circle", 16717872, 1.4f);
      // Because 3 × 16 = 2.4 × 20, the speed crosses the 2.4 sphere in 11.5 ticks.
      B slivers = new B(20, true, 200).sphere(shell * 0.8f, 0.3f).life(10f, 12f)
          .speed(-shell * 16f / 11.5f, -shell * 16f / 11.5f).size(0.025f, 0.045f).rate(rate(4f))
          .streak(1.0f, 5.0f).colors(0, -536870912, Integer.MIN_VALUE).dark("circle");
      B glow = new B(20, true, 8).dot().life(3f, 3f).speed(0f, 0f).size(0.6f, 0.6f).rate(1f)
          .colors(11538474, 1622151210, 11538474).look("circle", 11538474, 1.1f);
      B core = new B(20, true, 8).dot().life(3f, 3f).speed(0f, 0f).size(0.22f, 0.22f).rate(1f)
          .colors(0, -1073741824, 0).dark("circle");
      return fx(sparks, slivers, glow, core);
    });
  }

  /** Domain failure: bands of shards bursting off a sphere, timed by latitude. */
  private static FX voidShatter() {
    return template("void_shatter", k -> {
    float margin = 22.8f;
    ArrayList<B> b = new ArrayList<>();
    // Seven bands from latitude 84 down to 4 degrees, in steps of 80 / 6 ≈ 13.3.
    int bands = 7;
    for (int bi = 0; bi < bands; bi++) {
      float lat = (float) Math.toRadians(84 - 80.0f * bi / (bands - 1));
      float yo = margin * (float) Math.sin(lat);
      // Band 0 has yo ≈ 22.67 and r ≈ 2.38; band 6 has yo ≈ 1.59 and r ≈ 22.74.
      float r = margin * (float) Math.cos(lat);
      float order = GlassBarrierVisuals.order(yo / margin);
      // GlassBarrierVisuals gives each band's delay, scaled to 40 ticks.
      int at = Math.round(GlassBarrierVisuals.when(order, 0.6f) * 40f);
      // The count grows with the ring: r ≈ 22.74 gives 10 + 102.3, rounded to 112.
      b.add(new B(44, false, 400).world().ring(r, yo)
          .life(26, 46).speed(-1.4f, 1.4f).size(0.05f, 0.12f)
          .burstAt(at, count(Math.round(10 + 4.5f * r))).physics(0.45f, 0.96f).noise(0.60f, 0.12f)
          .sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f)
          .colors(-1, -523243521, -2136418049, 8438015)
          .look("circle", 12576511, 1.1f));
      b.add(new B(44, false, 120).world().ring(r, yo)
          .life(6, 10).speed(0f, 0.3f).size(0.12f, 0.2f)
          .burstAt(at, count(Math.round(6 + 2 * r)))
          .sizeCurve(0f, 0.6f, 0.3f, 1f, 1f, 0f)
          .colors(-1, -1059196161, 11065599)
          .look("circle", 14545663, 1.4f));
    }
    return fx(b.toArray(new B[0]));
    });
  }

/*
 * Photon particle effects. Each effect is assembled from B emitter builders and cached as a template per key and
 * client render quality.
 */
	/** Slash in flight: streaking sparks along the blade length, dark slivers and white glints. */
	private static FX worldSlashFlight(float half) {
		return template("world_flight_" + half, k -> {
			float len = half * 2f;
			// A looping 22 per tick, the densest rate in this class, capped at 900.
			B body = new B(20, true, 900).world().box(len, .12f, .12f).life(6, 12)
					.speed(-3, 3).size(.03f, .06f).rate(rate(22)).physics(.1f, .84f)
					.streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-3856, -50616, -796262376, 2097156)
					.look("circle", 16717872, 1.5f);
			// Dark streaked slivers along the same box.
			B edge = new B(20, true, 600).world().box(len, .1f, .1f).life(8, 14)
					.speed(-2, 2).size(.03f, .06f).rate(rate(12)).physics(0f, .86f)
					.streak(1.2f, 5f)
					.colors(-268435456, -1610612736, 0).dark("circle");
			// Short-lived white glints in a thin box.
			B streak = new B(20, true, 200).world().box(len, .04f, .04f).life(2, 4)
					.speed(0, .3f).size(.05f, .09f).rate(rate(6))
					.colors(-1, -2130706433, 16777215).look("circle", 16777215, 1.6f);
			return fx(body, edge, streak);
		});
	}

	/** Landed seam: slow-drifting dark smoke along the cut with rising embers. */
	private static FX worldSlashSeam(float half) {
		return template("world_seam_" + half, k -> {
			float len = half * 2f;
			// Smoke and embers along the whole cut.
			B smoke = new B(20, true, 300).world().box(len, .3f, .3f).life(25, 45)
					.speed(-.3f, .3f).size(.25f, .45f).rate(rate(4))
					.physics(-.12f, .95f).noise(.6f, .15f)
					.sizeCurve(0, .4f, .4f, 1f, 1, 1.3f).colors(0, -1610219262, 1342177280, 0).dark("smoke");
			B embers = new B(20, true, 400).world().box(len, .2f, .2f).life(20, 40)
					.speed(-.4f, .4f).size(.025f, .05f).rate(rate(7))
					.physics(-.25f, .95f).noise(.9f, .1f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0).colors(-7968, -53184, -1064697832, 2097156).look("circle", 16717872, 1.3f);
			return fx(smoke, embers);
		});
	}

	/** Purple charge: inward-drawn ring, rising motes, a flat ground ring and outward shards. */
	private static FX purpleCaster(int variant, boolean first) {
		return template("purple_caster_" + variant + "_" + first, k -> {
			// cd is the cast length; each layer lasts that long.
			int cd = PurpleStats.of(variant).castTicks();
			// Variant 2 is 1.3 times larger; first person runs at 45% rate.
			float s = variant == 2 ? 1.3f : 1f, m = first ? .45f : 1f;
			// Particles on a ring drawn inward, plus a burst at mid-cast.
			B rings = new B(cd, false, count(140)).world().ring(1.25f * s, .1f).life(14, 24)
					.speed(-.75f, -.45f).size(.025f, .055f).rate(rate((variant == 2 ? 2.2f : 1.6f) * m))
					.burstAt(cd / 2, count(variant == 2 ? 20 : 12)).physics(-.07f, .98f).noise(.7f, .06f).streak(.7f, 2.4f)
					.sizeCurve(0, 0, .15f, 1, .7f, .65f, 1, 0)
					.colors(9648383, -3632897, -527156737, 6628815)
					.look("circle", 10240767, 1.1f); // violet
			// Rising motes in a box around the caster; lower and shorter in first person.
			B mist = new B(cd, false, count(100)).world().box(1.1f * s, first ? .55f : 1.35f, 1.1f * s).at(0, first ? .3f : .7f, 0).life(16, 28)
					.speed(.25f, .7f).size(.025f, .07f).rate(rate((variant == 2 ? 1.8f : 1.1f) * m))
					.physics(-.045f, .96f).noise(.8f, .08f).sizeCurve(0, 0, .2f, 1, .8f, .7f, 1, 0)
					.colors(10636543, -2575105, -1064290577, 5447099)
					.look("circle", 11363327, 1.15f);
			// Flat ring on the ground.
			B pool = new B(cd, false, 8).world().dot().at(0, .04f, 0).life(10, 14)
					.speed(0, 0).size(1.2f * s, 1.5f * s).rate(.18f).flat()
					.sizeCurve(0, .8f, 1, 1.1f).colors(9190911, 1083132159, 9190911).look("ring", 10244863, .8f);
			// Streaked shards thrown outward from a wider ring.
			B shards = new B(cd, false, 80).world().ring(1.45f * s, .25f).at(0, .15f, 0).life(5, 12)
					.speed(.5f, 2f).size(.014f, .035f).rate(rate((variant == 2 ? 1.8f : .6f) * m)).streak(1f, 7f)
					.physics(-.08f, .96f).sizeCurve(0, 0, .15f, 1, 1, 0)
					.colors(16756474, -10753, -576494859, 6893265).look("circle", 14125567, 1.2f);
			return fx(rings, mist, pool, shards);
		});
	}

	/** Fuga charge: a rising flame ring, embers around the caster and a flat ground glow. */
	private static FX fugaCaster(boolean amp, boolean first) {
		return template("fuga_caster_" + amp + "_" + first, k -> {
			// Amplified is 1.25 times larger; first person runs at 55% rate.
			int cd = FugaStats.of(amp).castTicks();
			float s = amp ? 1.25f : 1f, m = first ? .55f : 1f;
			// Flame ring with a burst at mid-cast.
			B flame = new B(cd, false, count(180)).world().ring(1.1f * s, .08f).life(12, 22)
					.speed(.15f, .4f).size(.12f * s, .24f * s).rate(rate((amp ? 2.2f : 1.6f) * m))
					.burstAt(cd / 2, count(amp ? 18 : 12)).physics(-.14f, .95f).noise(.7f, .09f).streak(.8f, .5f)
					.sizeCurve(0, 0, .18f, 1, .65f, .7f, 1, 0)
					.colors(16762448, -251676104, -1325438960, 14167048).look("smoke", 16741656, 1.1f);
			// Embers rising in a box around the caster; lower and shorter in first person.
			B embers = new B(cd, false, count(80)).world().box(1.2f, first ? .65f : 1.6f, 1.2f).at(0, first ? .35f : .8f, 0).life(14, 26)
					.speed(.3f, .8f).size(.025f, .06f).rate(rate((amp ? 1.7f : 1.2f) * m))
					.physics(-.06f, .96f).noise(.65f, .09f).sizeCurve(0, 0, .15f, 1, .7f, .7f, 1, 0)
					.colors(16751136, -11174, -520132592, 12855304).look("circle", 16742936, 1.2f);
			// Flat glow ring on the ground.
			B glow = new B(cd, false, 8).world().dot().at(0, .045f, 0).life(8, 12)
					.speed(0, 0).size(1.2f * s, 1.4f * s).rate(.2f).flat()
					.sizeCurve(0, .85f, 1, 1.05f).colors(16738320, 956273688, 16738320).look("ring", 16742936, .8f);
			return fx(flame, embers, glow);
		});
	}

	/**
	 * Fuga draw-in: streaks pulled from a spherical shell into the center, rising embers and, outside first person,
	 * a glow at the center.
	 */
	private static FX fugaDraw(boolean amp, boolean first) {
		return template("fuga_draw_" + amp + "_" + first, k -> {
			float m = first ? .5f : 1f;
			// Example: r = 1.8 gives -3.27 blocks per second, crossing in 11 ticks.
			float r = amp ? 1.8f : 1.4f; // spawn shell radius
			// Local-frame shell whose particles move inward at a fixed speed scaled by the shell radius.
			B gather = new B(20, true, 300).sphere(r, .3f).life(10, 12)
					.speed(-r * 20f / 11f, -r * 20f / 11f)
					.size(.025f * (first ? .7f : 1f), .05f * (first ? .7f : 1f)).rate(rate((amp ? 7 : 5) * m)).streak(1f, 6f)
					.sizeCurve(0, .4f, .3f, 1, 1f, .5f).colors(16747040, -20416, -3896, -2130706433).look("circle", 16742932, 1.4f);
			B rise = new B(20, true, 150).world().sphere(.25f, 1f).life(14, 24)
					.speed(.3f, 1f).size(.025f, .05f).rate(rate(3f * m))
					.physics(-.25f, .92f).noise(1f, .06f).sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-3904, -26070, -1059045364, 6296580).look("circle", 16742932, 1.3f);
			if (first) return fx(gather, rise);
			B bang = new B(20, true, 8).dot().life(3, 3)
					.speed(0, 0).size(.45f, .45f).rate(1f).colors(16747050, 1493142058, 16747050).look("circle", 16742932, 1f);
			return fx(gather, rise, bang);
		});
	}

	/** Mahoraga wheel turn: a burst of streaked sparks from a ring, a flash and a fading halo ring. */
	private static FX mahoragaWheel() {
		return template("mahoraga_wheel", k -> {
			// Sparks fly outward from a ring 0.9 wide.
			B flame = new B(10, false, 120).ring(.9f, 0f).life(8, 14)
					.speed(3f, 8f).size(.03f, .06f).burst(count(48)).physics(0f, .85f).streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-2856, -1521409, argb(9129461, 200), argb(5971921, 0)).look("circle", 13917424, 1.5f);
			B flash = new B(10, false, 4).dot().life(7, 7)
					.speed(0, 0).size(1.4f, 1.4f).burst(1).sizeCurve(0, .5f, .3f, 1, 1, .8f)
					.colors(-1816, argb(13212671, 160), argb(9129461, 0)).look("circle", 13917424, 1.6f);
			B floor = new B(10, false, 4).dot().life(10, 10)
					.speed(0, 0).size(1.8f, 1.8f).burst(1).sizeCurve(0, .3f, 1, 1f)
					.colors(-3841, argb(9129461, 140), argb(5971921, 0)).look("ring", 13917424, 1.3f);
			return fx(flame, flash, floor);
		});
	}

	/** Adaptation: a burst of drifting, rising particles over a body-sized box of the given height. */
	private static FX mahoragaAdapt(float h) {
		return template("mahoraga_adapt_" + h, k -> {
			// One burst of 40 over the body-sized box.
			B shred = new B(10, false, 120).world().box(1.1f, h * .9f, .8f).life(18, 30)
					.speed(-.8f, .8f).size(.03f, .06f).burst(count(40)).physics(-.4f, .93f).noise(1f, .08f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(argb(16050431, 255), argb(13212671, 255), argb(9129461, 180), argb(5971921, 0)).look("circle", 13917424, 1.35f);
			return fx(shred);
		});
	}

	/** The regrow: continuous rising embers and short streaked sparks over a body-sized box. */
	private static FX mahoragaRegrow(float h) {
		return template("mahoraga_regrow_" + h, k -> {
			// Looping embers and sparks; the box follows the height.
			B embers = new B(20, true, 200).world().box(1.1f, h * .9f, .8f).life(16, 28)
					.speed(-.4f, .4f).size(.03f, .06f).rate(rate(3.5f)).physics(-.45f, .93f).noise(1f, .08f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(argb(13212671, 0), argb(13212671, 255), argb(9129461, 160), argb(5971921, 0))
					.look("circle", 13917424, 1.25f);
			B sparks = new B(20, true, 100).world().box(1f, h * .8f, .7f).life(6, 10)
					.speed(-1.5f, 1.5f).size(.015f, .03f).rate(rate(1.5f)).streak(1f, 4f)
					.colors(-1, argb(16050431, 255), argb(13917424, 0)).look("circle", 13917424, 1.4f);
			return fx(embers, sparks);
		});
	}

	// ---- impact ----

	/** Soul hit: a burst of small sparks plus streaked threads. */
	private static FX soulImpact() {
		return template("mahito_soul_hit", k -> {
			// dot() comes last and replaces the sphere shape, so these particles spawn at the
			// centre. Neither layer sets a material.
			B hit = new B(20, false, 100).world().sphere(.12f, 1f).burst(count(24))
					.life(7, 16).speed(1.1f, 3.2f).size(.018f, .055f).physics(.02f, .93f)
					.noise(.7f, .1f).sizeCurve(0, 1, .6f, .6f, 1, 0)
					.colors(-10497, -1541147, 9461976).dot();
			B wisp = new B(20, false, 80).world().sphere(.18f, 1f).burst(count(14))
					.life(8, 17).speed(.5f, 1.8f).size(.022f, .05f).physics(-.01f, .94f)
					.noise(1.1f, .14f).streak(1f, 4f).sizeCurve(0, .3f, .25f, 1, 1, 0)
					.colors(-13825, -5021976, 4728691);
			return fx(hit, wisp);
		});
	}

	/** Piercing blood: streaked red splinters plus a delayed dark mist. */
	private static FX bloodPiercing() {
		return template("blood_piercing", k -> {
			// The mist bursts two ticks after the streaks.
			B streaks = new B(8, false, count(10)).world().sphere(.12f, .64f).burst(count(10)).life(8, 16)
					.speed(.65f, 1.85f).size(.018f, .047f).physics(.047f, .94f).streak(.66f, 3.1f)
					.sizeCurve(0, .6f, .2f, 1, 1, 0)
					.colors(-18253, -352376754, -1685583324, 7473952).look("circle", 13901378, .95f);
			B mist = new B(10, false, count(4)).world().sphere(.12f, .8f).burstAt(2, count(4))
					.life(13, 21).speed(.36f, .82f).size(.14f, .28f).physics(-.01f, .95f)
					.sizeCurve(0, .26f, .45f, 1f, 1f, 1.2f).colors(14031926, 1137911109, 8851489).dark("smoke");
			return fx(streaks, mist);
		});
	}

	/** Supernova burst: fast streaked needles plus delayed dark droplets. */
	private static FX bloodSupernova() {
		return template("blood_supernova", k -> {
			// The droplets burst two ticks after the needles.
			B needles = new B(8, false, count(36)).world().sphere(.19f, .9f).burst(count(36))
					.life(6, 13).speed(3.4f, 7.3f).size(.016f, .048f).physics(.055f, .95f).streak(.74f, 5.6f)
					.sizeCurve(0, .55f, .24f, 1, 1, 0)
					.colors(-184578662, -321577155, -1485041359, 5248818).look("circle", 14620475, .88f);
			B mist = new B(8, false, count(19)).world().sphere(.36f, .7f).burstAt(2, count(19))
					.life(8, 17).speed(.9f, 3.1f).size(.024f, .079f).physics(.12f, .92f)
					.sizeCurve(0, .55f, .24f, 1, 1, 0).colors(-2481601, -862776532, 6817830).dark("circle");
			return fx(needles, mist);
		});
	}

	/** Soul rupture: an expanding ring impulse, a starburst of streaked sparks and a soft expanding mist. */
	private static FX soulRupture(boolean heavy) {
		return template("soul_rupture_" + heavy, k -> {
			// Scales the ring size and spark speed; larger for the full rupture.
			float spread = heavy ? 1.55f : 1.08f;
			B impulse = new B(6, false, 4).dot()
					.life(7, 7)
					.size(spread, spread).burst(1)
					.sizeCurve(0, .1f, .24f, .61f, 1f, 1f)
					.colors(-553651457, -1711563560, 9910182)
					.look("ring", 15699167, .87f);
			B hit = new B(8, false, count(90)).world().sphere(.14f, .65f).burst(count(heavy ? 64 : 39))
					.life(6, 14).speed(3.2f * spread, 7.75f * spread).size(.028f, .061f).physics(.15f, .86f)
					.streak(.83f, 6f).sizeCurve(0, 1, .6f, .7f, 1, 0)
					.colors(-167781125, -806916677, 8797105).look("circle", 16141515, .82f);
			B blood = new B(8, false, count(16)).world().sphere(.27f, .84f).burst(count(12))
					.life(7, 12).speed(1.5f, 3.7f).size(.19f, .4f)
					.sizeCurve(0, .46f, .4f, 1f, 1f, 1.35f).colors(11085942, 1556167562, 6297440).mist();
			return fx(impulse, hit, blood);
		});
	}

	// ---- cut bursts ----

	private static FX cutBurst(float thick, boolean planarWave) {
		return template("cut_" + thick + "_" + planarWave, k -> {
			// Example: thick 3.5 gives a Y scale of 1.75.
			B sparks = new B(10, false, 40).sphere(1f, 1f)
					.stretch(.06f, thick * .5f, .06f) // unit sphere stretched along y to half the length
					.life(5, 10).speed(2f, 7f).size(.02f, .04f).burst(count(planarWave ? 8 : 10))
					.physics(.3f, .84f).streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(planarWave ? new int[]{-520093697, -1596594689, 14018047} : CUT)
					.look("circle", planarWave ? 15133951 : 16719920, 1.5f);
			// Dark streaked slivers.
			B bits = new B(10, false, 12).sphere(1f, 1f)
					.stretch(.05f, thick * .5f, .05f).life(4, 8).speed(1.5f, 5f).size(.02f, .035f)
					.burst(count(planarWave ? 4 : 3)).streak(1f, 4f)
					.colors(-536870912, Integer.MIN_VALUE, 0).dark("circle");
			return fx(sparks, bits);
		});
	}

	private static FX jogoFlame(boolean meteor) {
		return template("jogo_flame_" + meteor, k -> {
			float radius = meteor ? 4.6f : .35f; // small caster plume, large meteor
			// The meteor has a much larger spawn sphere and more particles.
			B flame = new B(20, true, count(meteor ? 260 : 54)).world().sphere(radius, .45f).life(9, 16)
					.speed(.15f, .8f).size(meteor ? .36f : .15f, meteor ? .85f : .32f).rate(rate(meteor ? 5f : 1f)).physics(-.1f, .94f)
					.noise(.8f, .08f).streak(.8f, .5f).sizeCurve(0, 0, .18f, 1, .7f, .6f, 1, 0)
					.colors(16766072, -520115163, -1325443312, 11084806).look("smoke", 16741916, 1.3f);
			B sparks = new B(20, true, count(meteor ? 100 : 24)).world().sphere(radius, .8f).life(10, 20)
					.speed(.3f, 1.1f).size(.025f, .055f).rate(rate(meteor ? 1.5f : .35f)).physics(-.05f, .96f).sizeCurve(0, 0, .15f, 1, 1, 0)
					.colors(16769184, -15797, -788572142, 11937032).look("circle", 16750108, 1.4f);
			return fx(flame, sparks);
		});
	}

	// ---- template cache ----

	/** Builds the effect once per key and render quality and reuses it afterwards. */
	private static FX template(String key, Function<String, FX> build) {
		// computeIfAbsent builds the FX once per key and quality name. Changing quality builds a
		// new set; the old ones stay cached until the next level change.
		return TEMPLATES.computeIfAbsent(key + "_" + ClientConfig.quality().name(), build);
	}

	/**
	 * Adds every emitter's object to the FX data, in argument order.
	 */
	private static FX fx(B... emitters) {
		FX f = new FX();
		for (B b : emitters) f.getFxData().objects().add(b.emitter);
		return f;
	}

        // --------------------------------------------------------- Jogo burst --------------------------------------------------------

        // Flames + sparks for both variants; the meteor adds smoke, a fire front and two ground-dust bands.
    private static FX jogoBurst(boolean meteor) {
        return template("jogo_burst_" + meteor, k -> {
            // The meteor uses its damage radius; otherwise a radius of 2.
            float r = meteor ? (float) JogoEntity.meteorDamageRadius() : 2f;
            B flames = new B(12, false, count(meteor ? 330 : 90)).world().sphere(r * (meteor ? 0.22f : 0.22f), 1f).life(meteor ? 12f : 12f, meteor ? 25f : 25f).speed(meteor ? 16f : 4f, meteor ? 36f : 8f).size((meteor ? 0.45f : 0.18f), (meteor ? 1.36f : 0.45f)).burst(count(meteor ? 255 : 48)).physics(meteor ? -0.1f : -0.1f, 0.9f).noise(0.9f, 0.09f).streak(0.8f, 0.6f).sizeCurve(0, 0, 0.15f, 1f, 0.6f, 0.7f, 1f, 0f).colors(0xFFFFC15A, 0xFFFFAE35, 0xC0EF4E14, 0x006B2110).look("smoke", 0xFF8E25, 0.9f);
            B sparks = new B(12, false, count(meteor ? 270 : 80)).world().sphere(r * (meteor ? 0.2f : 0.20f), 1f).life(meteor ? 14f : 14f, meteor ? 30f : 30f).speed(meteor ? 6f : 6f, meteor ? 39f : 12f).size(meteor ? 0.03f : 0.03f, meteor ? 0.1f : 0.09f).burst(count(meteor ? 205 : 48)).physics(meteor ? 0.4f : 0.4f, 0.94f).streak(1f, 4f).sizeCurve(0, 1f, 0.6f, 0.6f, 1f, 0f).colors(0xFFFFC862, 0xFFFF9B25, 0x00A82C0B).look("circle", 0xFF8620, 1.1f);
            if (!meteor) return fx(flames, sparks);
            B smoke = new B(50, false, 60).world().ring(7f, 0.45f).at(0, 0.4f, 0).life(45f, 80f).speed(0.7f, 2.5f).size(0.65f, 1.4f).burstAt(12, count(22)).burstAt(27, count(18)).physics(-0.08f, 0.98f).noise(0.4f, 0.1f).sizeCurve(0, 0, 0.3f, 1f, 1f, 1.6f).colors(0x002B211A, 0x9F2B211A, 0x70201A16, 0x00201A16).dark("smoke");
            B firefront = new B(40, false, 72).world().ring(3f, 0.1f).at(0, 0.15f, 0).life(16f, 30f).speed(8, 13f).size(0.3f, 0.75f).burstAt(7, count(40)).physics(-0.04f, 0.96f).noise(0.6f, 0.08f).streak(0.7f, 1.2f).sizeCurve(0, 0, 0.15f, 1f, 1f, 0f).colors(0x00FFD78B, 0xFFFF9A28, 0xA0E23B0A, 0x004E1C0C).look("smoke", 0xFF8320, 1.1f);
                // near band of ground dust just past the flames
            B nearDust = meteorDust(r * (meteor ? 0.52f : 0.52f), 6, 27);
                // far band, spawned later and wider
            B farDust = meteorDust(r * (meteor ? 1.16f : 1.16f), 14, 36);
            return fx(flames, sparks, smoke, firefront, nearDust, farDust);
        });
    }

        // Shared ground-dust ring for the meteor; only the band radius, burst delay and mote count vary.
    private static B meteorDust(float radius, int delay, int motes) {
        // All particles burst at the given delay.
        return new B(22, false, count(motes)).world().ring(radius, 0.22f, 0.30f).life(36f, 61f).speed(0.9f, 2.6f).size(0.65f, 1.4f).burstAt(delay, count(motes)).physics(0.015f, 0.94f).noise(0.36f, 0.06f).sizeCurve(0, 0.42f, 0.29f, 1f, 0.76f, 1.3f, 1f, 1.37f).colors(0x00BA9671, 0x8CA98562, 0x5C84664D, 0x00765A43).dark("smoke");
    }

        // --------------------------------------------------------- Jogo chamber ----------------------------------------

        // Looping ambience: embers drifting through a box volume, haze on a wide ring, soot and fire smoke along the rim.
    private static FX jogoChamber() {
        return template("jogo_chamber", k -> {
            // A looping background, 36 by 12 by 36, raised 5.
            B embers = new B(20, true, count(240)).world().box(36f, 12f, 36f).at(0, 5f, 0).life(25f, 48f).speed(0.2f, 0.5f).size(0.035f, 0.085f).rate(rate(3f)).physics(-0.04f, 0.98f).noise(0.40f, 0.07f).sizeCurve(0f, 0f, 0.2f, 1f, 0.75f, 0.8f, 1f, 0f).colors(0x00FFAF32, 0xFFFFB844, 0xA0E7581B, 0x004A160A).look("circle", 0xFF8D21, 1.1f);
            B haze = new B(20, true, count(90)).world().ring(18f, 0.4f).life(30f, 55f).speed(0.12f, 0.3f).size(0.6f, 1.4f).rate(rate(0.8f)).physics(-0.03f, 0.98f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 0f).colors(0x00412521, 0x40412521, 0x00201517).look("smoke", 0x7A3F26, 0.5f);

            B soot = new B(20, true, count(120)).world().ring(16f, 0.2f).at(0, 1.8f, 0).life(35f, 65f).speed(0.1f, 0.3f).size(0.6f, 1.3f).rate(rate(0.8f)).physics(-0.025f, 0.98f).sizeCurve(0f, 0f, 0.25f, 1f, 0.8f, 0.8f, 1f, 0f).colors(0x00100B0A, 0x88100B0A, 0x44100B0A, 0x00100B0A).look("smoke", 0x1A0E0B, 0.15f);
            B fireSmoke = new B(20, true, count(100)).world().ring(16.5f, 0.2f).at(0, 1.2f, 0).life(20f, 42f).speed(0.2f, 0.6f).size(0.3f, 0.8f).rate(rate(1.2f)).physics(-0.05f, 0.97f).sizeCurve(0f, 0f, 0.2f, 1f, 0.75f, 0.6f, 1f, 0f).colors(0x00FF8B23, 0xAAE96E17, 0x604A2117, 0x00241610).look("smoke", 0xEF661C, 0.9f);
            return fx(embers, haze, soot, fireSmoke);
        });
    }

    /**
     * Example: density 0.5 makes rate(2.2) give 1.1.
     */
    private static float rate(float base) { return base * ClientConfig.quality().density; }
    /**
     * Passes the base count to ClientConfig.
     */
    private static int count(int base) { return ClientConfig.effectCount(base); }
    private static NumberFunction range(float a, float b) {
        // Equal bounds give a constant.
        return a == b ? NumberFunction.constant(a) : new RandomConstant(a, b);
    }

    /** Turns (time, value) key pairs into straight cubic segments, with values normalised to the highest one. */
    private static Curve curve(float... tv) {
        // The normalising maximum; all values are scaled by it.
        float max = 0;
        for (int i = 1; i < tv.length; i += 2) max = Math.max(max, tv[i]);
        // All values at or below zero are scaled by 1 instead.
        if (max <= 0) max = 1;
        // Example: 6 values make 2 segments, i.e. 16 floats.
        float[] points = new float[(tv.length / 2 - 1) * 8];
        int o = 0;
        for (int i = 0; i + 3 < tv.length; i += 2, o += 8) {
            // Example: the pairs (0, 0), (0.25, 1), (1, 1.4) give a maximum of 1.4 and points 0,
            // 0.714 and 1.
            float x0 = tv[i], y0 = tv[i + 1] / max, x1 = tv[i + 2], y1 = tv[i + 3] / max;
            points[o] = x0;
            points[o + 1] = y0;
            // The control points at 1/3 and 2/3 of the segment make each curve piece straight.
            points[o + 2] = x0 + (x1 - x0) / 3;
            points[o + 3] = y0 + (y1 - y0) / 3;
            points[o + 4] = x0 + 2 * (x1 - x0) / 3;
            points[o + 5] = y0 + 2 * (y1 - y0) / 3;
            points[o + 6] = x1;
            points[o + 7] = y1;
        }
        // The maximum goes to Curve with the normalised points.
        return new Curve(0, max, 0, max, "lifetime", "size", new ECBCurves(points));
    }

    // ----------------------------------------- Geto transition ----------------------------------
        // Emerging uses its own motes, mist and ring; the other direction reuses the capture vortex.
    private static FX getoTransition(boolean onset, int seed) {
        // Gathering reuses the dark vortex.
        if (!onset) return captureVortex(false, seed);
        return template("geto_transition_" + onset + "_" + seed, k -> {
            // seed 1 gives 0.75, seed 2 gives 0.95.
            float shell = 0.55f + 0.20f * seed;
            B threads = new B(20, true, count(64)).world().sphere(shell, 0.20f).life(8f, 12f).speed(onset ? 1.1f : -shell * 2.0f, onset ? 1.8f : -shell * 1.8f).size(0.024f, 0.060f).rate(rate(5f)).streak(0.7f, 3f).noise(0.9f, 0.035f).sizeCurve(0f, 0f, 0.18f, 1f, 0.7f, 0.6f, 1f, 0f).colors(0x00A89ABD, 0xDDD2C3E7, 0xB0785A9F, 0x00412D64).look("circle", 0x8764AE, 0.65f);
            B mist = new B(20, true, count(32)).world().sphere(shell * 0.7f, 0.5f).life(10f, 17f).speed(onset ? 0.4f : -1.2f, onset ? 0.75f : -0.8f).size(0.13f, 0.28f).rate(rate(1.8f)).physics(-0.025f, 0.98f).noise(0.7f, 0.06f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 0f).colors(0x00221B2F, 0x70332D40, 0x503C334E, 0x00221B2F).dark("smoke");
            B seams = new B(20, true, 4).world().dot().life(5f, 9f).speed(0f, 0f).size(0.35f, 0.65f).rate(0.25f).flat().sizeCurve(0f, onset ? 0.3f : 1f, 0.8f, onset ? 1f : 0.3f, 1f, 0f).colors(0x007F69A0, 0x608B78A7, 0x004B335F).look("ring", 0x8D73AA, 0.45f);
            return fx(threads, mist, seams);
        });
    }

        // Orbiting streaks pulled inward, a dark wisp shell and a shrinking flat ring; tinted by the soul flag.
    private static FX captureVortex(boolean bright, int seed) {
        return template("capture_vortex_" + bright + "_" + seed, k -> {
            // seed 1 gives 0.77 and seed 2 gives 0.97. bright selects the tint.
            float shell = 0.57f + 0.20f * seed;
            int middle = bright ? 0xF570C5 : 0x529FF3;
            int pale = bright ? 0xFFD1ED : 0xC4ECFF;
            int shadow = bright ? 0x51163A : 0x18283E;
            B threads = new B(20, true, count(69)).sphere(shell, 0.29f).life(8f, 13f).speed(0f, 0f).size(0.024f, 0.056f).rate(rate(4.4f)).streak(0.75f, 6f).sizeCurve(0f, 0f, 0.21f, 1f, 0.81f, 1f, 1f, 0f).colors((middle), (0xCC000000 | middle), (0xE9000000 | pale), shadow).look("circle", middle, 0.73f);
            VelocityOverLifetimeSetting spin = threads.c.velocityOverLifetime;
            spin.setEnable(true);
            spin.setOrbitalMode(VelocityOverLifetimeSetting.OrbitalMode.AngularVelocity);
            // The orbital spin axis and direction differ between the two tints.
            spin.setOrbital(new NumberFunction3(bright ? 3.7f : 1.4f, bright ? -9.1f : 7.4f, bright ? 2.8f : -0.8f));
            // Pulls the threads toward the centre at a rate set by the shell.
            spin.setRadial(NumberFunction.constant(-shell * 1.95f));
            B haze = new B(20, true, count(38)).world().sphere(shell, 0.20f).life(9f, 15f).speed(-1.9f, -1.15f).size(0.16f, 0.32f).rate(rate(1.7f)).physics(-0.06f, 0.94f).noise(0.63f, 0.10f).sizeCurve(0f, 0f, 0.34f, 1f, 1f, 0f).colors(shadow, 0x72000000 | shadow, 0x35000000 | middle, shadow).dark("smoke");
            B rings = new B(20, true, 5).dot().life(9f, 11f).size(shell * 1.33f, shell * 1.33f).rate(0.29f).flat().sizeCurve(0f, 1f, 0.65f, 0.53f, 1f, 0.04f).colors(middle, 0x9b000000 | pale, middle).look("ring", middle, 0.75f);
            return fx(threads, haze, rings);
        });
    }

    // ----------------------------------------- builder -----------------------------------------------------

    /** Fluent wrapper around a Photon particle emitter and its config. */
    private static final class B {
        /**
         * The emitter and its config; fx() adds this emitter to the FX.
         */
        final ParticleEmitter emitter = new ParticleEmitter();
        final ParticleConfig c = emitter.config;
        /** Bursts added so far through burstAt. */
        final List<EmissionSetting.Burst> bursts = new ArrayList<>();

        /**
         * Emission rates start at 0, so a layer emits nothing until rate, perBlock or a burst is
         * set.
         */
        B(int duration, boolean loop, int maxParticles) { c.setDuration(duration); c.setLooping(loop); c.setMaxParticles(maxParticles); c.setStartColor(NumberFunction.color(0xFFFFFFFF)); c.emission.setEmissionRate(NumberFunction.constant(0)); c.emission.setDistanceRate(NumberFunction.constant(0)); }

        /**
         * The particles are simulated in world coordinates, not relative to the moving root.
         */
        B world() { c.setSimulationSpace(ParticleConfig.Space.World); return this; }
        B life(float min, float max) { c.setStartLifetime(range(min, max)); return this; }
        B speed(float min, float max) { c.setStartSpeed(range(min, max)); return this; }
        /**
         * The same range on all three axes.
         */
        B size(float min, float max) { c.setStartSize(new NumberFunction3(range(min, max), range(min, max), range(min, max))); return this; }
        /**
         * Per-tick rate; callers pass it through rate() for density scaling.
         */
        B rate(float perTick) { c.emission.setEmissionRate(NumberFunction.constant(perTick)); return this; }
        /** Distance-based emission; a non-positive value turns it off. */
        B perBlock(float particles) { c.emission.setDistanceRate(NumberFunction.constant(particles > 0 ? 1f / particles : 0f)); return this; }
        /** emit {@code n} at time 0. */
        B burst(int n) { return burstAt(0, n); }
        /** emit {@code n} once at the given time; added to any burst set before. */
        B burstAt(int time, int n) {
            EmissionSetting.Burst burst = new EmissionSetting.Burst();
            // Negative times are clamped to 0.
            burst.time = Math.max(0, time);
            burst.cycles = 1;
            burst.interval = 1;
            burst.probability = 1f;
            burst.setCount(NumberFunction.constant(n));
            // Passed as a mutable ArrayList holding every burst added so far.
            bursts.add(burst);
            // A fresh copy on every call, so each burst added so far is kept:
            // burstAt(2).burstAt(16) keeps both.
            c.emission.setBursts(new ArrayList<>(bursts));
            return this;
        }

        B sphere(float radius, float shell) { Sphere s = new Sphere(); s.setRadius(radius); s.setRadiusThickness(shell); c.shape.setShape(s); return this; }
        /**
         * Replaces any shape set before.
         */
        B dot() { c.shape.setShape(new Dot()); return this; }
        /**
         * The box size uses the shape scale, so a later stretch() replaces it.
         */
        B box(float x, float y, float z) { Box b = new Box(); b.setEmitFrom(Box.Type.Volume); c.shape.setShape(b); c.shape.setScale(new NumberFunction3(x, y, z)); return this; }
        /**
         * Replaces the position ring() set: ring(r, 0.35).at(0, 0.04, 0) ends at 0.04.
         */
        B at(float x, float y, float z) { c.shape.setPosition(new NumberFunction3(x, y, z)); return this; }
        /** Scales the emitter shape. */
        B stretch(float x, float y, float z) { c.shape.setScale(new NumberFunction3(x, y, z)); return this; }
        /**
         * The radius thickness is 1.
         */
        B cone(float angleDeg, float radius) { Cone cone = new Cone(); cone.setAngle(angleDeg); cone.setRadius(radius); cone.setRadiusThickness(1f); c.shape.setShape(cone); return this; }
        /** Spawns on the edge of a flat circle of {@code radius} at height {@code y}. */
        B ring(float radius, float y) { return ring(radius, y, 0f); }
        /** A flat circle at height {@code y}; {@code shell} is the radius thickness. */
        B ring(float radius, float y, float shell) { Circle circle = new Circle(); circle.setRadius(radius); circle.setRadiusThickness(shell); c.shape.setShape(circle); c.shape.setPosition(new NumberFunction3(0, y, 0)); return this; }
        /** Stretches a sphere shape along +z so it covers {@code length} blocks ahead; other shapes are left alone. */
        B along(float length) { if (length <= 0) return this; if (!(c.shape.getShape() instanceof Sphere sphere)) return this; float radius = Math.max(0.05f, sphere.getRadius()); c.shape.setScale(new NumberFunction3(1, 1, (length * 0.5f + radius) / radius)); c.shape.setPosition(new NumberFunction3(0, 0, length * 0.5f)); return this; }
        /** Gravity and friction without collision. */
        B physics(float gravity, float friction) { c.physics.setEnable(true); c.physics.setHasCollision(false); c.physics.setGravity(NumberFunction.constant(gravity)); c.physics.setFriction(NumberFunction.constant(friction)); return this; }
        /**
         * The same noise amount on every axis.
         */
        B noise(float frequency, float amount) { c.noise.setEnable(true); c.noise.setFrequency(frequency); c.noise.setPosition(new NumberFunction3(amount, amount, amount)); return this; }
        /** (time, value) pairs for the size over the particle lifetime. */
        B sizeCurve(float... tv) { c.sizeOverLifetime.setEnable(true); c.sizeOverLifetime.setSize(new NumberFunction3(curve(tv), curve(tv), curve(tv))); return this; }
        /** AARRGGBB stops over the particle lifetime. */
        B colors(int... argb) { c.colorOverLifetime.setEnable(true); c.colorOverLifetime.setColor(new Gradient(new GradientColor(argb))); return this; }
        /** Renders each particle as a billboard stretched along its velocity. */
        B streak(float lengthScale, float velocityScale) { c.renderer.setRenderMode(ParticleRendererSetting.Mode.StretchedBillboard); c.renderer.setLengthScale(lengthScale); c.renderer.setVelocityScale(velocityScale); return this; }
        /** Renders each particle lying flat (horizontal). */
        B flat() { c.renderer.setRenderMode(ParticleRendererSetting.Mode.Horizontal); return this; }
        /** Faint additive blue-grey smoke. */
        B mist() {
            TextureMaterial tex = new TextureMaterial(Identifier.fromNamespaceAndPath("photon", "textures/particle/smoke.png"));
            tex.setDiscardThreshold(0.001f);
            // A fixed blue-grey tint at intensity 0.12.
            tex.setHdr(new HDRColor(0.65f, 0.80f, 1.0f, 1f, 0.12f));
            tex.setHdrMode(TextureMaterial.HDRMode.ADDITIVE);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            // Additive color and destination alpha kept.
            bm.setDstColorFactor(BlendFactor.ONE);
            bm.setSrcAlphaFactor(BlendFactor.ZERO);
            bm.setDstAlphaFactor(BlendFactor.ONE);
            // Replaces all materials, so a later look() or dark() wins.
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
        /**
         * Additive glow using a Photon particle texture, tinted by the low 24 bits of {@code rgb} with {@code hdrBoost} as HDR intensity.
         * Depth-tested without depth writes.
         */
        B look(String texName, int rgb, float hdrBoost) {
            TextureMaterial tex = new TextureMaterial(Identifier.fromNamespaceAndPath("photon", "textures/particle/" + texName + ".png"));
            tex.setDiscardThreshold(0.01f);
            // Splits rgb into channels: 0x123456 gives 0x12, 0x34 and 0x56, each divided by 255.
            tex.setHdr(new HDRColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f, hdrBoost));
            tex.setHdrMode(TextureMaterial.HDRMode.ADDITIVE);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            bm.setDstColorFactor(BlendFactor.ONE);
            bm.setSrcAlphaFactor(BlendFactor.ZERO);
            bm.setDstAlphaFactor(BlendFactor.ONE);
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
        /** Alpha-blended (non-additive) smoke from a Photon particle texture; depth-tested without depth writes. */
        B dark(String texName) {
            return dark(Identifier.fromNamespaceAndPath("photon", "textures/particle/" + texName + ".png"));
        }
        B dark(Identifier texId) {
            TextureMaterial tex = new TextureMaterial(texId);
            tex.setDiscardThreshold(0.010f);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            // Standard blending over the scene.
            bm.setDstColorFactor(BlendFactor.ONE_MINUS_SRC_ALPHA);
            bm.setSrcAlphaFactor(BlendFactor.ONE);
            bm.setDstAlphaFactor(BlendFactor.ONE_MINUS_SRC_ALPHA);
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
    }

    /** Visual scales of the normal and amplified purple. */
    private static final class PurpleScale {
        /**
         * Read once, on the first use of this class.
         */
        static final float NORMAL = PurpleStats.NORMAL.visualScale();
        static final float AMPLIFIED = PurpleStats.AMPLIFIED.visualScale();
    }
}
