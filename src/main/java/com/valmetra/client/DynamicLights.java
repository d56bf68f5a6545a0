package com.valmetra.client;

import com.valmetra.client.render.BlueVisuals;
import com.valmetra.client.render.PurpleCast;
import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FistBlueEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.NukeTimeline;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedBurstEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.visual.EffectTiming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only light emulation. Each tick it places vanilla light blocks into the client's own
 * level near active effects. It puts the replaced block back when a light moves, changes level or
 * ends.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DynamicLights {

    /** The block our light block replaced, and the light level we placed. */
    private record Placed(BlockState original, int level) {}

    /** A source's current light cell, its level and the tick it last moved. */
    private record Light(BlockPos pos, int level, long movedAt) {}

    private record Want(Vec3 at, int level, int moveInterval) {}

    /**
     * Every cell holding one of our light blocks, with the state it replaced. restore writes that
     * state back.
     */
    private static final Map<BlockPos, Placed> PLACED = new HashMap<>();
    /**
     * Last tick's light cell per source key, rebuilt wholesale every tick.
     */
    private static Map<String, Light> sources = new HashMap<>();
    private static final int FLAGS = 18; // block update flags for every placement and restore
    private static final double RANGE = 96.0; // collect sources within this distance of the camera
    private static final int MAX_LIGHTS = 12; // cap at HIGH quality; half of it otherwise
    /** Minimum ticks between moves for a moving source. */
    private static final int MOVE_INTERVAL = 4;
    /** Minimum ticks between moves for a light held at the caster's hands. */
    private static final int HELD_MOVE_INTERVAL = 6;

    /**
     * Compared by identity to spot a world or dimension change. A null level also counts, so
     * leaving a world drops every record.
     */
    private static Level lastLevel;

    private DynamicLights() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != lastLevel) { // dimension/world change: old blocks are gone, drop our records (no restore!)
            PLACED.clear();
            sources.clear();
            lastLevel = level;
        }
        if (level == null || mc.player == null || mc.isPaused()) return;

        if (!ClientConfig.dynamicLights()) {
            if (!PLACED.isEmpty()) clearAll(level); // put back every block we placed
            return;
        }

        long time = level.getGameTime();
        Map<String, Want> wants = collect(level, mc.player.position(), time);

        // ---- stable source model ----
        // Each source keys on its entity id so it keeps its identity while the effect is alive. It only
        // moves to a new block when needed, so placed blocks stay put long enough for the engine's lighting.
        Map<String, Light> next = new HashMap<>();
        Map<BlockPos, Integer> wanted = new HashMap<>();
        for (var entry : wants.entrySet()) {
            Want want = entry.getValue();
            Light cur = sources.get(entry.getKey());
            BlockPos cell = cell(level, want.at());
            if (cur != null) {
                boolean alive = level.isLoaded(cur.pos()) && usable(level, cur.pos());
                // An enclosed source with no free cell counts as near, so it keeps its old cell
                // instead of vanishing.
                boolean near = (cell == null) || chebyshev(cur.pos(), cell) <= 1;
                boolean levelOk = Math.abs(cur.level() - want.level()) <= 2;
                boolean canMove = time - cur.movedAt() >= want.moveInterval();
                // A source leaves its cell only if the cell stopped being usable, or if its move
                // interval has passed and it drifted over one block or its level changed by more
                // than 2. Staying keeps the old level, so brightness can lag the wanted level by
                // up to 2.
                if (alive && ((near && levelOk) || !canMove)) { // stay put: no block churn, no lighting work
                    next.put(entry.getKey(), cur);
                    // When two sources share a cell, the cell takes the brighter level.
                    wanted.merge(cur.pos(), cur.level(), Math::max);
                    continue;
                }
            }
            if (cell == null) continue; // no free cell anywhere — skip rather than guess
            Light fresh = new Light(cell, want.level(), time); // move (or first spawn)
            next.put(entry.getKey(), fresh);
            wanted.merge(cell, want.level(), Math::max);
        }
        sources = next;
        // 12 lights at HIGH, 6 at any other quality.
        int maxLights = ClientConfig.quality() == EffectQuality.HIGH ? MAX_LIGHTS : MAX_LIGHTS / 2;
        // Dropped cells stay in sources, so a trimmed source keeps its cell and can light again
        // once brighter ones fade. Equal levels keep hash-map order.
        if (wanted.size() > maxLights) { // keep the brightest N
            var sortedWanted = new ArrayList<>(wanted.entrySet());
            sortedWanted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            Map<BlockPos, Integer> trimmed = new HashMap<>();
            for (int i = 0; i < maxLights; i++) trimmed.put(sortedWanted.get(i).getKey(), sortedWanted.get(i).getValue());
            wanted = trimmed;
        }

        // Restore our blocks that no longer belong here (or whose level changed).
        for (var it = PLACED.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Integer w = wanted.get(e.getKey());
            // This runs before placement, so a cell whose level changed is restored here and
            // re-placed at the new level below in the same tick.
            if (w == null || w != e.getValue().level()) {
                restore(level, e.getKey(), e.getValue());
                it.remove();
            }
        }
        // Place light blocks for the rest, only into air or water source blocks.
        for (var e : wanted.entrySet()) {
            BlockPos pos = e.getKey();
            // Cells already ours hold the right level once the restore pass has run.
            if (PLACED.containsKey(pos) || !level.isLoaded(pos)) continue;
            BlockState cur = level.getBlockState(pos);
            BlockState light;
            if (cur.isAir()) {
                light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, e.getValue());
            } else if (cur.is(Blocks.WATER) && cur.getFluidState().isSource()) {
                light = Blocks.LIGHT.defaultBlockState()
                        .setValue(LightBlock.LEVEL, e.getValue())
                        .setValue(LightBlock.WATERLOGGED, true);
            } else {
                continue;
            }
            // Recorded only when setBlock reports a change. A waterlogged light restores to the
            // water source it replaced.
            if (level.setBlock(pos, light, FLAGS)) PLACED.put(pos.immutable(), new Placed(cur, e.getValue()));
        }
        // Such records are dropped without restoring, so whatever replaced our light is kept.
        if (time % 20 == 0 && !PLACED.isEmpty()) { // slow sweep: drop records whose block something replaced
            PLACED.keySet().removeIf(p -> !level.getBlockState(p).is(Blocks.LIGHT));
        }
    }

    /** Gather every effect that should light the area, keyed by a STABLE id so sources can move smoothly. */
    private static Map<String, Want> collect(ClientLevel level, Vec3 eye, long time) {
        Map<String, Want> out = new HashMap<>();
        for (Entity en : level.entitiesForRendering()) {
            // Squared compare: 96 blocks is 9216.
            if (en.distanceToSqr(eye) > RANGE * RANGE) continue;
            // Keys start from the entity id. Extra lamps of one entity append ":" and a suffix so
            // each keeps its own cell.
            String k = "e" + en.getId();
            if (en instanceof FugaEntity f) {
                // In phase 3 the light follows the stats' fade curve; other phases are at full
                // strength.
                float g = f.phase() == 3 ? f.stats().fade(f.phaseAge(0f)) : 1f;
                int v = quantize((f.isCasting() ? 13 : 15) * g);
                put(out, k, f.position().add(0, 0.5, 0), v, f.isCasting() ? 6 : 4);
                if (f.phase() == 3) {
                    // Four lamps on the x/z axes at three quarters of the current burst radius,
                    // 0.8 above the entity.
                    double r = f.stats().burstRadius(f.phaseAge(0f)) * 0.75;
                    for (int i = 0; i < 4; i++) {
                        double a = i * Math.PI / 2;
                        put(out, k + ":" + i, f.position().add(Math.cos(a) * r, 0.8, Math.sin(a) * r), v, 6);
                    }
                }
            } else if (en instanceof UnlimitedVoidEntity d) {
                float see = DomainRules.visibility(d.age(), d.closingAt());
                float born = DomainRules.floor(d.age());
                int v = quantize(14 * born * see); // fades with the domain's visibility and floor
                put(out, k + ":c", d.position().add(0, 1, 0), v, 4);
                // Six lamps on a 12-block ring at 60° steps, once the floor passes half.
                if (born > 0.5f) {
                    for (int i = 0; i < 6; i++) {
                        double a = i * Math.PI / 3;
                        put(out, k + ":" + i, d.position().add(Math.cos(a) * 12, 1.5, Math.sin(a) * 12), v, 4);
                    }
                }
            } else if (en instanceof BlueEntity b) {
                BlueVisuals vis = BlueVisuals.of(b, 0f);
                float strength = Math.min(1f, vis.size()) * vis.alpha();
                // Base levels are 6 for fist blue, 14 amplified and 12 plain, scaled by size
                // (capped at 1) times alpha.
                int v = quantize((b instanceof FistBlueEntity ? 6 : (b.isAmplified() ? 14 : 12)) * strength);
                put(out, k, b.getCenter(), v, 4);
            } else if (en instanceof RedEntity r) {
                if (r.isHeld()) {
                    Player owner = r.getOwnerPlayer();
                    if (owner != null) {
                        int v = quantize((r.isAmplified() ? 13 : 11) * EffectTiming.smooth(r.getFormProgress(0f)));
                        // A held red lights its owner at 60% of their height. With no owner it
                        // gives no light.
                        put(out, k, owner.position().add(0, owner.getBbHeight() * 0.6, 0), v, HELD_MOVE_INTERVAL);
                    }
                } else {
                    put(out, k, r.getCenter(), r.isAmplified() ? 14 : 12, 4);
                }
            } else if (en instanceof PurpleEntity p) {
                if (p.isCasting()) { // light at the hands while the blue/red forms circle in
                    Player owner = p.getOwnerPlayer();
                    if (owner != null) {
                        float age = p.castAge(0f);
                        float m = PurpleCast.merge(age);
                        float forms = Math.max(PurpleCast.blueForm(age), PurpleCast.redForm(age));
                        // Whichever is brighter: 10 times the stronger form, or 13 times the
                        // merge.
                        int v = quantize(Math.max(10 * forms, 13 * m));
                        put(out, k, owner.position().add(0, owner.getBbHeight() * 0.6, 0), v, HELD_MOVE_INTERVAL);
                    }
                } else {
                    put(out, k, p.getCenter(), quantize(15 * (1f - p.dissipateProgress(0f))), 4);
                }
            } else if (en instanceof NuclearPurpleEntity np) {
                int age = np.tickCount;
                Vec3 ctr = np.position();
                if (age < 28) { // sets in as the forms converge
                    put(out, k, ctr, quantize(9 + 6 * NukeTimeline.mergeProgress(age)), 4);
                } else {
                    int v = quantize(15 * NukeTimeline.fade(age)); // full light, fading out
                    put(out, k, ctr, v, 4);
                    float r = np.radius(age);
                    if (r > 4f) { // rim lamps at the sphere edge
                        // One rim lamp per axis direction, at three quarters of the radius.
                        for (Direction dir : Direction.values()) {
                            put(out, k + ":" + dir.ordinal(), ctr.add(dir.getStepX() * r * 0.75,
                                    dir.getStepY() * r * 0.75, dir.getStepZ() * r * 0.75), v, 4);
                        }
                    }
                }
            } else if (en instanceof RedBurstEntity rb) {
                int age = rb.tickCount;
                // Full light for the first 5 ticks, then a straight fade over 60% of the lifetime.
                // With a lifetime of 20 it reaches zero at age 17.
                float life = age < 5 ? 1f : Math.max(0f, 1f - (age - 5) / (rb.getLifetime() * 0.6f));
                put(out, k, rb.position(), quantize(15 * life), 4);
            }
        }
        // Black-flash world glows, keyed by collection index.
        Map<Vec3, Integer> flashes = new HashMap<>();
        ClientBlackFlash.collectLights(flashes);
        int i = 0;
        // Keys follow iteration order, so the same glow can get another key next tick and jump
        // cells.
        for (var e : flashes.entrySet()) put(out, "bf" + (i++), e.getKey(), quantize(e.getValue()), 4);
        return out;
    }

    private static void put(Map<String, Want> out, String key, Vec3 at, int level, int moveInterval) {
        // Levels of 0 or below add no source; anything above 15 is capped. A repeated key
        // overwrites the earlier entry.
        if (level > 0) out.put(key, new Want(at, Math.min(15, level), moveInterval));
    }

    /** Quantizes to even levels (2,4,...,14), or 15 at full brightness, so shimmer can't churn block states. */
    private static int quantize(float level) {
        if (level < 1f) return 0;
        // Worked values: 1 gives 2, 5 gives 6, 13.9 gives 14 and 14.5 gives 15. 15 rounds to 17
        // before the cap brings it to 15.
        return Math.min(15, Math.max(2, Math.round(level / 2f) * 2 + (level >= 14.5f ? 1 : 0)));
    }

    /**
     * The cell to place a block in for a source at {@code at}: its own cell if usable, else the first usable
     * neighbour, or null.
     */
    private static BlockPos cell(ClientLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        if (usable(level, p)) return p.immutable();
        // Neighbours are tried up first, then the four sides, then down. The first usable one
        // wins.
        for (Direction dir : new Direction[]{Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST, Direction.DOWN}) {
            BlockPos q = p.relative(dir);
            if (usable(level, q)) return q.immutable();
        }
        return null; // fully enclosed — the effect is behind walls, skip it
    }

    private static int chebyshev(BlockPos a, BlockPos b) {
        // Largest per-axis gap, so diagonal neighbours count as distance 1.
        return Math.max(Math.abs(a.getX() - b.getX()), Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
    }

    /** We may put a light here if it's loaded air/water, or already ours. */
    private static boolean usable(ClientLevel level, BlockPos p) {
        if (!level.isLoaded(p)) return false;
        BlockState s = level.getBlockState(p);
        // A light block counts only if PLACED records it, so light blocks from anywhere else are
        // never reused or overwritten.
        return s.isAir() || (s.is(Blocks.LIGHT) && PLACED.containsKey(p))
                || (s.is(Blocks.WATER) && s.getFluidState().isSource());
    }

    /** Puts the original block back — but only if it's still a light block (we never stomp anything new). */
    private static void restore(ClientLevel level, BlockPos p, Placed placed) {
        if (level.isLoaded(p) && level.getBlockState(p).is(Blocks.LIGHT)) {
            level.setBlock(p, placed.original(), FLAGS);
        }
    }

    /** Restore everything right now and forget all sources. */
    private static void clearAll(ClientLevel level) {
        for (var e : PLACED.entrySet()) restore(level, e.getKey(), e.getValue());
        PLACED.clear();
        // With sources forgotten, the next enabled tick places every light fresh.
        sources.clear();
    }
}
