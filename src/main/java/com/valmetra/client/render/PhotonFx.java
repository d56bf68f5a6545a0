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

/**
 * Photon effect layer: staged effects tracked per entity, effects that follow
 * an anchor or a player, and one-shot bursts.
 */
public final class PhotonFx {

    /**
     * Compiled effects by name. Cleared only when the level changes; clear() leaves them in place.
     */
    private static final Map<String, FX> TEMPLATES = new HashMap<>();
    /**
     * Keyed by entity id. A track is replaced when its id now belongs to a different entity
     * object.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    // Effects that follow a point or an entity every frame, keyed by what they
    // belong to.
    private static final Map<String, Follow> FOLLOW = new HashMap<>();
    // Fire-and-forget blasts with no owner entity; pruned once they finish.
    private static final List<Follow> BURSTS = new ArrayList<>();
    /**
     * The level every tracked effect belongs to. Any change, including to null on leaving a world,
     * tears all effects down first.
     */
    private static ClientLevel level;

    private PhotonFx() {}

    /**
     * Level handling runs first, so no effect of an old level is ticked against the new one.
     * Anchors, healing, bursts and body effects run before the entity tracks.
     */
    public static void tick(Minecraft mc) {
        if (mc.level != level) {
            clear();
            // Only a level change clears the compiled effects.
            TEMPLATES.clear();
            stopFollowers();
            // Entity ids of a previous level may collide with the new one's,
            // so anchors are dropped too.
            PhotonAnchors.clear();
            level = mc.level;
        }
        if (level == null) return;
        tickAnchors();
        tickRct(mc);
        tickBursts();
        tickBodies(mc);
        for (Entity e : level.entitiesForRendering()) {
            int stage = stage(e);
            // A negative stage means the entity gets no track. An existing track for it is then
            // not marked seen and is dropped at the end of this tick.
            if (stage < 0) continue;
            Track t = TRACKS.get(e.getId());
            if (t == null || t.entity != e) {
                t = new Track(e);
                TRACKS.put(e.getId(), t);
            }
            t.seen = true;
            // Drop retired runtimes that have finished.
            t.retiring.removeIf(FXRuntime::isFinished);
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
            // Nothing changed, so the running effects are left alone.
            if (stage == t.stage && !viewChanged) continue;
            // On a view switch the running runtimes are destroyed at once, discarding their
            // particles, so the old view's effect does not linger beside the new one.
            if (viewChanged) {
                for (EntityEffectExecutor executor : t.running) {
                    FXRuntime runtime = executor.getRuntime();
                    if (runtime != null && !runtime.isDestroyed()) runtime.destroy(true);
                }
            }
            if (viewChanged) {
                for (Follow old : t.follows) old.stop(true);
            }
            stop(t);
            // Recorded before starting, so the next tick compares against the state just built.
            t.stage = stage;
            t.purpleFirstPerson = fp;
            t.fugaFirstPerson = ffp;
            start(t, e, stage);
        }
        // A track whose entity was not rendered this tick, or was removed, is dropped.
        TRACKS.values().removeIf(t -> {
            boolean keep = t.seen && !t.entity.isRemoved();
            // Reset for kept tracks too, so each track must be seen again next tick to survive.
            t.seen = false;
            // A Fuga that reached its blast leaves an aftermath burst at its position.
            if (!keep) {
                // Only stages 3 and 5 qualify, the blast and its tail; stage 4 is the cast. Shares
                // the cap of 96 live bursts with tickBursts.
                if (t.entity instanceof FugaEntity fugin
                        && t.stage >= 3 && t.stage != 4 && BURSTS.size() < 96) {
                    // No position function and no up vector, so the burst stays where the Fuga
                    // was, unrotated.
                    BURSTS.add(follow(fugaAftermath(fugin.amplified(),
                            (float) fugin.stats().radius()), vec(fugin.position()), null, null));
                }
            }
            // These are torn down at once, discarding their particles.
            if (!keep && (t.entity instanceof MaxElephantEntity
                    || t.entity instanceof RikaLoveBeamEntity)) {
                stop(t, true);
            } else if (!keep && t.entity instanceof UnlimitedVoidEntity domain
                    && (domain.selfEmbodiment() || domain.ironMountain())) {
                stop(t, true);
            }
            if (!keep && (t.entity instanceof JogoEntity
                    || t.entity instanceof NuclearPurpleEntity
                    || t.entity instanceof FugaEntity
                    || t.entity instanceof PurpleEntity
                    || t.entity instanceof ShrineEntity)) {
                stop(t);
            }
            // True removes the track from the map.
            return !keep;
        });
    }

    public static void clear() {
        for (Track t : TRACKS.values()) {
            // Immediate, so no particles outlive the cleared state.
            stop(t, true);
        }
        TRACKS.clear();
        stopFollowers();
        PhotonAnchors.clear();
    }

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
         * Taken from the static level when the effect is created.
         */
        final Level level;
        /**
         * Returning null for a frame keeps the root where it was.
         */
        final Function<Float, Vector3f> where;
        Function<Float, Vector3f> scaleAt;
        Function<Float, Quaternionf> rotationAt;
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
         * A tick poses the root at the end-of-tick point, partial tick 1.
         */
        @Override
        public void updateFXObjectTick(IFXObject object) {
            move(object, 1f);
        }

        @Override
        public void updateFXObjectFrame(IFXObject object, float partialTicks) {
            move(object, partialTicks);
        }

        private void move(IFXObject object, float partialTicks) {
            // Only the effect's own root is re-posed.
            if (where == null || runtime == null || object != runtime.root) return;
            Vector3f at = where.apply(partialTicks);
            if (at != null) object.updatePos(at);
            if (scaleAt != null) object.updateScale(scaleAt.apply(partialTicks));
            if (rotationAt != null) object.updateRotation(rotationAt.apply(partialTicks));
        }

        /**
         * False before a runtime is attached and once it is destroyed or finished.
         */
        boolean alive() {
            return runtime != null && !runtime.isDestroyed() && !runtime.isFinished();
        }

        /**
         * Not immediate, unlike stop(true).
         */
        void stop() {
            if (runtime != null && !runtime.isDestroyed()) runtime.destroy(false);
        }

        void stop(boolean immediate) {
            if (runtime != null && !runtime.isDestroyed()) runtime.destroy(immediate);
        }
    }

    private static Follow follow(FX effect, Vector3f start, Function<Float, Vector3f> where, Vector3fc up) {
        // Uses the current static level, so call only after tick has set it.
        Follow follow = new Follow(level, where);
        follow.runtime = effect.createRuntime();
        IFXObject root = follow.runtime.getRoot();
        // A copy, so the root never shares the caller's vector.
        root.updatePos(new Vector3f(start));
        Quaternionf q = new Quaternionf();
        // An up vector shorter than about 0.001 leaves the identity rotation. Otherwise local +Y
        // is turned onto up.
        if (up != null && up.lengthSquared() > 1.0e-6f) {
            Vector3f u = new Vector3f(up).normalize();
            q.rotationTo(0f, 1f, 0f, u.x, u.y, u.z);
        }
        root.updateRotation(q);
        root.updateScale(new Vector3f(1f, 1f, 1f));
        // The root is posed before emitting, so the first frame already shows the start pose. This
        // Follow is the executor, so its hooks move the root from then on.
        follow.runtime.emit(follow);
        return follow;
    }

    private static Vector3f vec(Vec3 v) {
        // Narrowed from double to float.
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Emits effects for fresh anchors and stops them once the anchor goes
     * stale; stale anchors are dropped after two seconds.
     */
    private static void tickAnchors() {
        long now = System.nanoTime();
        for (Iterator<Map.Entry<String, PhotonAnchors.Anchor>> it =
                PhotonAnchors.anchors().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PhotonAnchors.Anchor> entry = it.next();
            PhotonAnchors.Anchor anchor = entry.getValue();
            // Prefixed so anchor keys cannot collide with the rct:, flight:, simple: and amplify:
            // keys in the shared map.
            String key = "anchor:" + entry.getKey();
            Follow current = FOLLOW.get(key);
            if (PhotonAnchors.fresh(anchor)) {
                // A one-shot anchor effect is emitted once; the others are
                // re-emitted after they finish.
                boolean oneShot = anchor.kind == 9;
                // A finished one-shot stays in the map and is not re-emitted while its anchor is
                // fresh.
                if (current == null
                        || (!oneShot && !current.alive())) {
                    FX fx = anchorFx(anchor);
                    if (fx != null) {
                        Follow follow = follow(fx, anchor.position(),
                                pt -> PhotonAnchors.fresh(anchor) ? anchor.position() : null, null);
                        if (anchor.kind == 7
                                && anchor.color == 2) {
                            follow.runtime.getRoot().updateScale(new Vector3f(2.4f));
                        }
                        // Replaces only a missing entry or one that is no longer alive.
                        FOLLOW.put(key, follow);
                    }
                }
            } else {
                if (current != null) {
                    // Whether particles are discarded depends on the anchor.
                    current.stop(PhotonAnchors.discardOnStop(anchor));
                    FOLLOW.remove(key);
                }
                // Dropped 2 s (2e9 ns) after the last update. If the anchor turns fresh again
                // before then, its effect is emitted anew, one-shots included.
                if (now - anchor.updated > 2_000_000_000L) it.remove();
            }
        }
    }

    private static FX anchorFx(PhotonAnchors.Anchor anchor) {
        // Unknown kinds give no effect; the anchor is still kept and aged out.
        return switch (anchor.kind) {
            case 0 -> fistFire(anchor.color, anchor.firstPerson);
            case 5 -> redChargeSpirals(anchor.color != 0,
                    anchor.firstPerson, -1);
            case 6 -> castBlue(anchor.firstPerson, anchor.color);
            case 7 -> redChargeSpirals(anchor.color > 0,
                    anchor.firstPerson, anchor.color);
            case 8 -> castMerge(anchor.firstPerson,
                    anchor.color == 2);
            case 9 -> castImpact(anchor.color, anchor.firstPerson);
            // Strength is rounded, then clamped to 1..2: 2.6 gives 2, 0.2 gives 1.
            case 15, 16 ->
                    getoTransition(anchor.kind == 16,
                    Math.clamp(Math.round(anchor.strength), 1, 2));
            // Rounded to the nearest half, then clamped to 0.5..3: 1.3 gives 1.5, 5 gives 3.
            case 19 ->
                    shadowPool(Math.clamp(Math.round(anchor.strength * 2f) / 2f, 0.5f, 3f));
            case 22 ->
                    captureVortex(true, Math.clamp(Math.round(anchor.strength), 1, 2));
            case 24 -> rikaRift();
            default -> null;
        };
    }

    /**
     * Keeps an RCT fire effect at the chest of every visible player who is
     * healing; effects of players who stopped are removed.
     */
    private static void tickRct(Minecraft mc) {
        HashSet<String> active = new HashSet<>();
        for (AbstractClientPlayer player : level.players()) {
            boolean accelerated = ClientAutoRct.acceleratedHealing(player);
            if (player.isInvisible() || (!ClientRct.isActive(player) && !accelerated)) continue;
            boolean first = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            // The view and the speed are part of the key. Switching either starts a new effect,
            // and the old key is stopped below as inactive.
            String key = "rct:" + player.getId() + (first ? ":fp" : "")
                    + (accelerated ? ":fast" : "");
            active.add(key);
            Follow current = FOLLOW.get(key);
            if (current != null && current.alive()) continue;
            // Follows this player's chest point every frame.
            FOLLOW.put(key, follow(rctFire(first, accelerated),
                    vec(ClientRct.chestPoint(player, 1f)),
                    pt -> player.isRemoved() ? null : vec(ClientRct.chestPoint(player, pt)),
                    null));
        }
        // Only rct: entries are touched here; other prefixes are left to their own passes.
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
        HashSet<String> active = new HashSet<>();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (AbstractClientPlayer player : level.players()) {
            if (player.isInvisible() || player.isSpectator() || !player.isAlive()) continue;
            // Only players within 96 blocks of the camera.
            if (player.distanceToSqr(cam) > 96.0 * 96.0) continue;
            boolean local = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            if (!local && ClientSpatialMovement.flying(player)
                    && !ClientSpatialMovement.lightFlight(player)) {
                body(active, "flight:" + player.getId(), flightWake(), player, 0.9f);
            }
            // Shown for everyone, the caster in first person included.
            if (ClientSimpleDomain.active(player.getUUID())) {
                body(active, "simple:" + player.getId(), simpleDomainMotes(), player, 0.0f);
            }
            // Amplification wraps the caster in smoke, so it is skipped in the
            // caster's own first-person view.
            if (!local && ClientDomainAmplification.active(player.getUUID())) {
                body(active, "amplify:" + player.getId(), amplificationSmoke(), player, 1.0f);
            }
        }
        // Removes only this pass's prefixes that were not refreshed this tick.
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
        active.add(key);
        Follow current = FOLLOW.get(key);
        if (current == null || !current.alive()) {
            FOLLOW.put(key, follow(effect, vec(player.getPosition(1f).add(0.0, yOffset, 0.0)),
                    pt -> player.isRemoved() ? null : vec(player.getPosition(pt).add(0.0, yOffset, 0.0)), null));
        }
    }

    private static void tickBursts() {
        // Pruned first, so the cap below counts live bursts only.
        BURSTS.removeIf(b -> !b.alive());
        int budget = 16; // at most this many new bursts per tick
        PhotonAnchors.Burst b;
        // The budget is checked before polling, so bursts past the budget stay queued for later
        // ticks rather than being lost.
        while (budget-- > 0 && (b = PhotonAnchors.pollBurst()) != null) {
            FX effect;
            if (b.kind() == 1) effect = blackFlashBurst();
            else if (b.kind() == 2) effect = divergentBurst();
            else if (b.kind() == 10) effect = pureLoveImpact(b.seed() == 1);
            else if (b.kind() == 11) effect = soulImpact();
            else if (b.kind() == 12) effect = teleportOut();
            else if (b.kind() == 13) effect = teleportIn(b.seed() == 1);
            else if (b.kind() == 14) effect = boogieSwap();
            else if (b.kind() == 17) effect = punchContact();
            else if (b.kind() == 18) effect = elephantBolt();
            else if (b.kind() == 20) effect = dashMist();
            else if (b.kind() == 21) effect = getoSwallow();
            else if (b.kind() == 23) effect = soulRupture(b.size() > 1.5f);
            else if (b.kind() == 25) effect = iceShatter();
            else if (b.kind() == 26 || b.kind() == 27) effect = daburaBurst(b.kind() == 27);
            else if (b.kind() == 28 || b.kind() == 29) effect = lightSparks(b.kind() == 29);
            else if (b.kind() == 30) effect = bloodSupernova();
            else if (b.kind() == 31 || b.kind() == 32) effect = lightStepSparks(b.kind() == 32);
            else if (b.kind() == 33) effect = bloodPiercing();
            else {
                // Capped and rounded so slash lengths map onto few distinct effects.
                float length = snap(Math.min(b.size(), 14f), 0.5f);
                // Kinds not listed above all map to cuts; kind 4 selects the variant.
                effect = cutBurst(length, b.kind() == 4);
            }
            // At 96 live bursts, the polled burst is dropped.
            if (BURSTS.size() < 96) BURSTS.add(follow(effect, vec(b.pos()), null, b.dir()));
        }
    }

    /**
     * -1 means no track. Any other value is a stage, and each change of stage rebuilds the effect.
     */
    private static int stage(Entity e) {
        if (e instanceof MaxElephantEntity elephant) return elephant.firing() && !elephant.isRemoved() ? 1 : 0;
        if (e instanceof JogoEntity j) {
            // Nothing beyond 128 blocks of the local player.
            if (j.phase() == 3) return 0;
            if (Minecraft.getInstance().player != null
                    && j.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) return 0;
            // For phases 0 to 2, kind k uses stages 3k+1 to 3k+3: kind 1 gives 4, 5, 6.
            return 1 + j.kind() * 3 + j.phase();
        }
        if (e instanceof CopyEchoEntity c) {
            // No technique means no track.
            Technique t = c.technique(); if (t == null) return -1;
            int age = c.age(); int life = CopyEchoRules.lifetime(t);
            if (Minecraft.getInstance().player != null &&
                    c.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) return 0;
            // Stage 2 covers the last 10 ticks of life: with a life of 60, ages 50 and up.
            if (CopyEchoRules.blue(t)) return age < life - 10 ? 1 : 2;
            if (CopyEchoRules.red(t)) return age < 4 ? 0 : 1;
            // Ages 4 to 23 give stages 1 to 4, five ticks each: age 9 gives 2, age 19 gives 4.
            if (t == Technique.SLASH_STORM) return age >= 4 && age < 24 ? 1 + (age - 4) / 5 : 0;
            // The last 7 ticks of life are stage 3.
            if (CopyEchoRules.slash(t)) return age < life - 7 ? 2 : 3;
            if (t == Technique.BLOOD_BEAM) return ClientConfig.bloodEffects()
                    && age < life - 4 ? (age < 4 ? 1 : 2) : 0;
            if (t == Technique.BLACK_FLASH) return age < 4 ? 0 : 1;
            if (t == Technique.DIVERGENT_FIST) return age < 10 ? 0 : 1;
            // Other copied techniques get no track.
            return -1;
        }
        if (e instanceof RikaLoveBeamEntity love) {
            // Nothing while closing or beyond 128 blocks of the local player.
            return love.closing() || (Minecraft.getInstance().player != null
                    && love.distanceToSqr(Minecraft.getInstance().player) > 128 * 128) ? 0
                    : love.age() <= 140 ? 1 : 2;
        }
        if (e instanceof BloodBeamEntity blood) {
            return ClientConfig.bloodEffects() && !blood.closing()
                    ? blood.age() < 20 ? 1 : 2 : 0;
        }
        if (e instanceof UnlimitedVoidEntity d) {
            // A shrine barrier is never tracked here.
            if (d.shrineBarrier()) return -1;
            if (d.closing()) return 2;
            // Self-embodiment has its own opening stage for the first 80 visual ticks.
            if (d.selfEmbodiment() && !d.fullyOpen()
                    && ClientDomain.visualAge(d, 0f) < 80f) return 3;
            // Once fully open, the stage tells whether the camera is inside.
            return d.fullyOpen() && d.contains(Minecraft.getInstance().gameRenderer.mainCamera().position()) ? 1 : 0;
        }
        if (e instanceof FistBlueEntity) {
            // Never tracked here.
            return -1;
        }
        if (e instanceof InfinityRippleEntity ripple) {
            return ripple.getKind() == 1 ? 1 : -1;
        }
        if (e instanceof ShrineEntity shrine) {
            // Closing wins over casting, and casting wins over fully open.
            return shrine.closing() ? 3 : shrine.casting() ? 1 : shrine.fullyOpen() ? 2 : 0;
        }
        if (e instanceof SlashEntity slash) return slash.fading() ? 3 : slash.casting() ? 1 : 2;
        if (e instanceof SlashGridEntity grid) return grid.fading() ? 3 : grid.casting() ? 1 : 2;
        if (e instanceof WorldSlashEntity world) return world.fading() ? 3 : world.casting() ? 1 : 2;
        if (e instanceof MahoragaEntity mahoraga) {
            float adapt = mahoraga.adaptationAge(0f);
            // Stage 2 covers adaptation ages 0 up to 12. A negative age skips it.
            return adapt >= 0f && adapt < 12f ? 2
                    : mahoraga.recoveringVisualPart() ? 3 : 1;
        }
        if (e instanceof NuclearPurpleEntity nuke) {
            return NuclearBurst.photonStage(nuke.tickCount);
        }
        if (e instanceof BlueEntity b) return b.isCollapsing() ? 2 : 1;
        // Stays 0 on the tick of firing itself.
        if (e instanceof RedEntity r) return r.isFired() && r.ticksSinceFired() >= 1 ? 1 : 0;
        if (e instanceof RedBurstEntity) return 1;
        if (e instanceof PurpleEntity p) {
            // A casting variant takes stage 3 before any other state.
            if (p.isCasting() && p.variant() > 0) return 3;
            // In first person the fired stage waits 8 ticks, otherwise 2.
            float delay = PurpleView.firstPerson(p) ? 8f : 2f;
            return p.isDissipating() ? 2 : p.isFired() && p.sinceFired(0f) >= delay ? 1 : 0;
        }
        // Phase 0 is the cast, stage 4. Phase 3 switches from stage 3 to stage 5 after 52 ticks.
        if (e instanceof FugaEntity f) return switch (f.phase()) {
            case 0 -> 4;
            case 1 -> f.phaseAge(0f) >= 1f ? 1 : 0;
            case 2 -> 2;
            case 3 -> f.phaseAge(0f) < 52f ? 3 : 5;
            default -> 0;
        };
        return -1;
    }

    private static final class Track {
        final Entity entity;
        /**
         * Starts below every real stage, so a new track always starts its effect.
         */
        int stage = -1;
        boolean seen;
        // Last view state, so a view switch rebuilds the effect.
        boolean purpleFirstPerson;
        boolean fugaFirstPerson;
        final List<EntityEffectExecutor> running = new ArrayList<>();
        final List<Follow> follows = new ArrayList<>();
        // Stopped runtimes that may still be finishing.
        final List<FXRuntime> retiring = new ArrayList<>();

        Track(Entity entity) {
            this.entity = entity;
        }
    }

}
