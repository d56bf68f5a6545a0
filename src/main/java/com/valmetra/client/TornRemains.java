package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.BisectLayer;
import com.valmetra.client.render.BlueSphereLayer;
import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.CutMesh;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.BlueEntity;
import com.valmetra.network.GorePayload;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side torn body effect. The victim's own model and skin are captured,
 * sliced with {@link CutMesh} into pieces, and the pieces are simulated and drawn
 * while the living entity itself is hidden.
 * <ul>
 *   <li><b>Red</b> ({@code kind 0}): pieces are thrown away from the origin on a
 *       ballistic arc, leave a short wake, drip blood and settle on the ground.</li>
 *   <li><b>Blue</b> ({@code kind 1}): pieces orbit into the source {@link BlueEntity}'s
 *       core and are crushed there.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TornRemains {

    /**
     * State of one torn piece. prev, previousAngle and previousScale hold the previous tick's
     * values so rendering can interpolate with the partial tick.
     */
    public static final class Piece {
        public List<CutMesh.Face> mesh;
        public Identifier texture;
        public Vec3 pivot;
        public Vec3 pos, prev;
        public Vec3 vel;
        public float angle;
        public float previousAngle;
        public float spinRate;
        public Vec3 spin;

        /** Pivot-local bounds of the mesh. */
        public Vec3 minimum;
        public Vec3 maximum;
        /** Distinct mesh vertices relative to the pivot, used for ground contact. */
        public List<Vec3> support;
        public int age;
        public boolean done;
        public int owner;
        public int kind;
        /** Id of the blue sphere pulling the piece in; {@code -2} marks an amplified red kill. */
        public int source = -1;

        /** Ticks into the crush at the blue core; {@code -1} until then. */
        public int crush = -1;
        public float burst;

        /** Blue-only orbit axis. */
        public Vec3 orbit;

        public float scale = 1f;
        public float previousScale = 1f;
        /**
         * Last two tick positions of the piece, for the wake. Only launchRed sets them, so they
         * stay null for blue pieces and drawWake then returns early.
         */
        private Vec3 trailPrevious;
        private Vec3 trailOlder;
        private float trailWidth;
    }

    /** The world contact a piece can sense. */
    public interface Ground {
        /** Y of the highest collidable surface at {@code at}, or NaN if there is none. */
        double top(Vec3 at);

        /** Solid contact on the segment from {@code from} to {@code to}, if any. */
        default @Nullable BlockHitResult sweep(Vec3 from, Vec3 to) {
            // With no swept hit, step relies only on top() for contact.
            return null;
        }
    }

    /**
     * Cap across all bodies. handle drops the oldest pieces first to make room.
     */
    static final int MAX_PIECES = 240;

    /** Upper bound on the pieces one body is torn into. */
    static final int MAX_PER_BODY = 16;
    /** Ticks a piece lives before it is removed. */
    static final int LIFE = 85;
    /** Ticks over which a piece fades out at the end of its life. */
    static final int FADE = 25;

    /** Ticks a blue piece takes to shrink away at the core. */
    static final int CRUSH = 6;

    /** Colour of the cut faces when blood effects are on. */
    static final int FLESH = 0xa04848;

    /** Entity ids hidden while their pieces are loose: {spawn tick, hide-until tick}. */
    private static final Map<Integer, long[]> HIDE = new HashMap<>();

    /**
     * Kept in spawn order, so the head of the list is always the oldest piece.
     */
    private static final List<Piece> PIECES = new ArrayList<>();

    /** The level the pieces belong to; a change clears them. */
    private static Object world;

    private TornRemains() {}

    public static int count() {
        return PIECES.size();
    }

    // ------------------------------------------------------------------
    // Spawn: capture the victim's live model, slice it, throw it
    // ------------------------------------------------------------------

    public static void handle(GorePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Entity ids and hidden entries belong to one level, so a new level clears both before
        // anything is added.
        if (world != mc.level) {
            clear();
            world = mc.level;
        }
        Entity e = mc.level.getEntity(payload.target());
        // An entity already hidden is not torn again until its entry is released.
        if (!(e instanceof LivingEntity living) || HIDE.containsKey(living.getId())) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Captured captured = capture(mc, living, pt);
        if (captured == null || captured.cubes().isEmpty()) return;

        // Pieces are placed relative to the entity's interpolated position.
        Vec3 base = living.getPosition(pt);
        List<Piece> made = spawn(
                captured.cubes(), captured.texture(),
                payload.kind(), base, payload.origin(), payload.source(),
                living.getId(), payload.seed());
        if (made.isEmpty()) return;

        while (PIECES.size() + made.size() > MAX_PIECES && !PIECES.isEmpty()) PIECES.removeFirst();
        PIECES.addAll(made);

        Vec3 c = living.getBoundingBox().getCenter();
        if (payload.kind() == 0) {
            // A spray along the throw and a vertical column, stronger when amplified.
            boolean amplified = payload.source() == -2;
            Vec3 axial = c.subtract(payload.origin()).horizontal().normalize();
            ClientBlood.burst(c, axial.add(0, 0.42, 0), ClientConfig.effectCount(amplified ? 104 : 82),
                    amplified ? 0.85 : 0.68, 0.78);
            ClientBlood.burst(c, new Vec3(0, 1, 0), ClientConfig.effectCount(amplified ? 34 : 28),
                    amplified ? 0.54 : 0.43, 0.9);
        } else {
            // Blue: no throw, just one gentle column.
            ClientBlood.burst(c, new Vec3(0, 1, 0), ClientConfig.effectCount(40), 0.3, 0.8);
        }
        // Keep the entity hidden a little past the pieces' lifetime.
        long now = mc.level.getGameTime();
        // Hidden for LIFE + 20 = 105 ticks at most. tick() may release it sooner.
        HIDE.put(living.getId(), new long[]{now, now + LIFE + 20});
    }

    public record Captured(List<List<CutMesh.Face>> cubes, Identifier texture) {}

    /**
     * Renders the entity's own model in its current pose into a {@link CutMesh.Capture}
     * and returns the captured cubes with the entity's texture, or {@code null} when
     * the renderer cannot be captured.
     */
    static Captured capture(Minecraft mc, LivingEntity e, float pt) {
        try {
            EntityRenderer<? super LivingEntity, ?> raw = mc.getEntityRenderDispatcher().getRenderer(e);
            if (!(raw instanceof LivingEntityRenderer renderer)) return null;
            // The render state is built fresh for this capture only, so changing its fields does
            // not affect the frame being drawn.
            LivingEntityRenderState state = (LivingEntityRenderState) renderer.createRenderState(e, pt);
            // Capture the body upright and without the hurt tint.
            state.deathTime = 0f;
            state.hasRedOverlay = false;

            EntityModel model = renderer.getModel();
            model.setupAnim(state);

            PoseStack pose = new PoseStack();
            // Same order as the living renderer: scale, face bodyRot, flip the model's y-down
            // axes, apply the renderer's own scale, then shift. Reordering moves or mirrors the
            // captured mesh.
            pose.scale(state.scale, state.scale, state.scale);
            pose.mulPose(Axis.YP.rotationDegrees(180f - state.bodyRot));
            pose.scale(-1f, -1f, 1f);
            scale(renderer, state, pose, e);
            // Same body origin offset as the living entity renderer.
            pose.translate(0.0, -1.501, 0.0);

            CutMesh.Capture capture = new CutMesh.Capture();
            // Full-bright packed light, no overlay and opaque white. Only geometry and UVs are
            // kept from this pass.
            model.root().render(pose, capture, 0xf000f0, 0, -1);
            return new Captured(capture.cubes(), renderer.getTextureLocation(state));
        } catch (Throwable error) {
            // A body type we can't flatten degrades to no tear, never a crash.
            ValmeTra.LOGGER.debug("Torn remains: cannot capture {}", e.getType(), error);
            return null;
        }
    }

    /**
     * {@code LivingEntityRenderer.scale} is protected, so it is called reflectively;
     * if that fails, avatars fall back to the player model's 15/16 scale.
     */
    private static Method scaleMethod;
    private static boolean scaleFailed;

    private static void scale(LivingEntityRenderer<?, ?, ?> renderer, LivingEntityRenderState state, PoseStack pose, LivingEntity e) {
        // After one failure, reflection is not retried on later tears.
        if (!scaleFailed) {
            try {
                if (scaleMethod == null) {
                    scaleMethod = LivingEntityRenderer.class.getDeclaredMethod("scale", LivingEntityRenderState.class, PoseStack.class);
                    scaleMethod.setAccessible(true);
                }
                scaleMethod.invoke(renderer, state, pose);
                return;
            } catch (Throwable ignored) {
                scaleFailed = true;
            }
        }
        // 0.9375 is 15/16.
        if (e instanceof Avatar) pose.scale(0.9375f, 0.9375f, 0.9375f);
    }

    // ------------------------------------------------------------------
    // Spawn / physics
    // ------------------------------------------------------------------

    /**
     * Turn captured cubes into torn pieces and give each its initial motion. The
     * result depends only on the inputs and the seed.
     */
    public static List<Piece> spawn(List<List<CutMesh.Face>> cubes, Identifier texture, int kind, Vec3 feet, Vec3 origin, int source, int owner, int seed) {
        // Every random draw below comes from this one Random. Adding, removing or reordering a
        // draw changes every piece that follows for the same seed.
        Random rand = new Random(seed);
        List<List<CutMesh.Face>> pieces = tear(group(cubes), kind, rand);

        // The body centre: the average of the piece centres, in the local frame.
        List<Piece> out = new ArrayList<>();
        Vec3 stump = Vec3.ZERO;
        int stumps = 0;
        for (List<CutMesh.Face> p : pieces) {
            stump = stump.add(CutMesh.centre(p));
            stumps++;
        }
        // Guards against an empty tear. The centre then stays at ZERO.
        if (stumps > 0) stump = stump.scale(1.0 / stumps);
        // Horizontally away from the origin of the kill.
        Vec3 head = feet.add(stump).subtract(origin);
        // When the kill origin is straight above or below the body centre, this is near zero.
        // launchRed then throws along the sideways direction instead.
        Vec3 peel = head.horizontal().normalize();

        for (List<CutMesh.Face> mesh : pieces) {
            Piece p = new Piece();
            p.owner = owner;
            p.kind = kind;
            p.source = source;
            p.mesh = mesh;
            p.texture = texture;
            p.pivot = CutMesh.centre(mesh);
            p.pos = feet.add(p.pivot);
            p.prev = p.pos;
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (CutMesh.Face f : mesh) for (CutMesh.V vertex : f.vertices()) {
                Vec3 rel = vertex.p().subtract(p.pivot);
                minX = Math.min(minX, rel.x); minY = Math.min(minY, rel.y); minZ = Math.min(minZ, rel.z);
                maxX = Math.max(maxX, rel.x); maxY = Math.max(maxY, rel.y); maxZ = Math.max(maxZ, rel.z);
            }
            p.minimum = new Vec3(minX, minY, minZ);
            p.maximum = new Vec3(maxX, maxY, maxZ);
            // Corners shared by several faces collapse to one support point, because Vec3 compares
            // by value.
            HashSet<Vec3> support = new HashSet<>();
            for (CutMesh.Face f : mesh) for (CutMesh.V vertex : f.vertices()) support.add(vertex.p().subtract(p.pivot));
            p.support = List.copyOf(support);
            // A random spin axis.
            p.spin = new Vec3(rand.nextDouble() - 0.5, rand.nextDouble() - 0.5, rand.nextDouble() - 0.5);
            // Avoids normalizing a near-zero axis.
            if (p.spin.lengthSqr() < 1e-4) p.spin = new Vec3(0, 1, 0);
            p.spin = p.spin.normalize();
            if (kind == 0) {
                launchRed(p, peel, p.pivot.subtract(stump), rand);
            } else {
                // Pieces at the body centre draw two extra values.
                if (p.pivot.subtract(stump).lengthSqr() < 1e-4) {
                    // These two draws only advance the shared Random. Removing them shifts the
                    // values of every later piece.
                    rand.nextDouble();
                    rand.nextDouble();
                }
                p.orbit = new Vec3(0, 1, 0)
                        .add((rand.nextDouble() - 0.5) * 0.8, 0, (rand.nextDouble() - 0.5) * 0.8)
                        .normalize();
                if (rand.nextBoolean()) p.orbit = p.orbit.scale(-1);
                p.burst = 0.13f + 0.07f * rand.nextFloat();
                p.vel = Vec3.ZERO;
                p.spinRate = 0.1f + 0.15f * rand.nextFloat();
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Throw a red piece away from the origin and outward from the body centre;
     * smaller pieces fly faster and spin more.
     */
    private static void launchRed(Piece p, Vec3 peel, Vec3 side, Random rand) {
        Vec3 extent = p.maximum.subtract(p.minimum);
        // Fragility lies in 0..0.85. For example, an extent length of 0.85 or more gives 0, and a
        // length of 0.1 clamps to 0.15 and gives 0.85.
        double fragility = 1.0 - Math.clamp(extent.length() / 0.85, 0.15, 1.0);
        boolean amplified = p.source == -2;
        double amp = amplified ? 1.38 : 1.0;
        Vec3 sideways = side.horizontal().normalize();
        if (sideways.lengthSqr() < 1e-4) {
            double bearing = rand.nextDouble() * Math.PI * 2.0;
            sideways = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
        }
        double velocity = 0.44 + 0.23 * rand.nextDouble() + fragility * 0.15;
        double drift = 0.24 + 0.23 * rand.nextDouble() + fragility * 0.18;
        if (peel.lengthSqr() < 1e-4) peel = sideways;
        double popUp = 0.24 + 0.31 * rand.nextDouble() + fragility * 0.10;
        // Amplified kills scale the whole launch, including pop-up, by 1.38.
        p.vel = peel.scale(velocity)
                .add(sideways.scale(drift))
                .add(0, popUp, 0)
                .scale(amp);
        double minimumSpin = 0.25 + rand.nextDouble() * 0.32 + fragility * 0.19;
        p.spinRate = (float) (minimumSpin * (amplified ? 1.16 : 1.0));
        p.trailPrevious = p.trailOlder = p.pos;
        // Width tracks the piece's size, clamped.
        p.trailWidth = (float) Math.clamp(extent.length() * 0.12, 0.026, 0.092);
    }

    // ------------------------------------------------------------------
    // Tearing
    // ------------------------------------------------------------------

    private static final class UnionFind {
        private final int[] parent;

        private UnionFind(int n) {
            parent = new int[n];
            for (int i = 0; i < n; i++) parent[i] = i;
        }

        private int find(int i) {
            while (parent[i] != i) {
                // Path halving: each visited node is pointed at its grandparent.
                parent[i] = parent[parent[i]];
                i = parent[i];
            }
            return i;
        }

        private void union(int a, int b) {
            int ra = find(a);
            int rb = find(b);
            if (ra != rb) parent[ra] = rb;
        }
    }

    /**
     * Group cubes whose centre lies inside a cube at least as large, so parts that
     * sit inside another part stay with it. Empty cubes are dropped; groups keep
     * cube order.
     */
    public static List<List<List<CutMesh.Face>>> group(List<List<CutMesh.Face>> cubes) {
        int n = cubes.size();
        Vec3[] min = new Vec3[n];
        Vec3[] max = new Vec3[n];
        Vec3[] centre = new Vec3[n];
        double[] volume = new double[n];
        for (int i = 0; i < n; i++) {
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (CutMesh.Face face : cubes.get(i)) {
                for (CutMesh.V v : face.vertices()) {
                    minX = Math.min(minX, v.p().x); minY = Math.min(minY, v.p().y); minZ = Math.min(minZ, v.p().z);
                    maxX = Math.max(maxX, v.p().x); maxY = Math.max(maxY, v.p().y); maxZ = Math.max(maxZ, v.p().z);
                }
            }
            min[i] = new Vec3(minX, minY, minZ);
            max[i] = new Vec3(maxX, maxY, maxZ);
            centre[i] = min[i].add(max[i]).scale(0.5);
            // An empty cube has min +inf and max -inf, so its volume clamps to 0. Its centre is
            // NaN, which fails every containment test, so it never joins a group.
            volume[i] = Math.max(0, maxX - minX) * Math.max(0, maxY - minY) * Math.max(0, maxZ - minZ);
        }

        UnionFind groups = new UnionFind(n);
        for (int smaller = 0; smaller < n; smaller++) {
            for (int larger = 0; larger < n; larger++) {
                // Cubes of equal volume are tested both ways, so two overlapping equal cubes
                // merge.
                if (smaller == larger || volume[larger] < volume[smaller]) continue;
                // The larger cube's box, padded by a small tolerance, must contain the
                // smaller cube's centre.
                final double tolerance = 0.02;
                Vec3 probe = centre[smaller];
                boolean inside = probe.x >= min[larger].x - tolerance && probe.x <= max[larger].x + tolerance
                        && probe.y >= min[larger].y - tolerance && probe.y <= max[larger].y + tolerance
                        && probe.z >= min[larger].z - tolerance && probe.z <= max[larger].z + tolerance;
                if (inside) groups.union(smaller, larger);
            }
        }

        LinkedHashMap<Integer, List<List<CutMesh.Face>>> buckets = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            if (!cubes.get(i).isEmpty()) {
                // Buckets are keyed by root, and the LinkedHashMap keeps them in order of each
                // group's first cube.
                buckets.computeIfAbsent(groups.find(i), ignored -> new ArrayList<>()).add(cubes.get(i));
            }
        }
        return new ArrayList<>(buckets.values());
    }

    /**
     * Cut {@link #group grouped} parts into pieces. The largest group gets one
     * random plane (two for red); other red groups may get one plane along their
     * longest axis. Room is kept so one body never exceeds {@link #MAX_PER_BODY}.
     */
    public static List<List<CutMesh.Face>> tear(List<List<List<CutMesh.Face>>> grouped, int kind, Random rand) {
        List<List<CutMesh.Face>> pieces = new ArrayList<>();

        // The group with the largest bounding box is the torso.
        int spine = -1;
        double biggest = -1;
        List<Vec3[]> groupBounds = new ArrayList<>();
        for (int i = 0; i < grouped.size(); i++) {
            Vec3[] box = box(grouped.get(i));
            groupBounds.add(box);
            double v = volume(box);
            if (v > biggest) {
                biggest = v;
                spine = i;
            }
        }

        for (int groupIndex = 0; groupIndex < grouped.size(); groupIndex++) {
            List<List<CutMesh.Face>> g = grouped.get(groupIndex);
            Vec3[] box = groupBounds.get(groupIndex);
            Vec3 o = box[0].add(box[1]).scale(0.5);
            Vec3 size = box[1].subtract(box[0]);
            // Every later group yields at least one piece, so that many slots are held back. One
            // plane makes 2 pieces and two planes make 4. For example, with 5 groups and the torso
            // first, roomForCuts is 16 - 0 - 4 = 12.
            int reservedPieces = grouped.size() - groupIndex - 1;
            int roomForCuts = MAX_PER_BODY - pieces.size() - reservedPieces;
            List<CutMesh.Plane> planes = new ArrayList<>();

            // The normal's y component is 0.25..0.85 before normalizing, so the torso cut is
            // tilted but never vertical.
            if (groupIndex == spine && roomForCuts >= 2) {
                Vec3 normal = new Vec3(
                        rand.nextDouble() - 0.5,
                        0.25 + rand.nextDouble() * 0.60,
                        rand.nextDouble() - 0.5);
                planes.add(plane(o, size, normal, rand));
                if (kind == 0 && roomForCuts >= 4) planes.add(plane(o, size, new Vec3(0.30 + rand.nextDouble(), (rand.nextDouble() - 0.5) * 0.60, rand.nextDouble() - 0.5), rand));
            } else if (kind == 0 && roomForCuts >= 2 && volume(box) > 0.004 && rand.nextFloat() < 0.5f) {
                Vec3 canonical = size.x >= size.y && size.x >= size.z ? new Vec3(1, 0, 0)
                        : size.y >= size.z ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
                planes.add(plane(o, size, canonical.add(
                        (rand.nextDouble() - 0.5) * 0.5,
                        (rand.nextDouble() - 0.5) * 0.5,
                        (rand.nextDouble() - 0.5) * 0.5), rand));
            }
            for (List<CutMesh.Face> piece : split(g, planes)) {
                if (!piece.isEmpty()) pieces.add(piece);
            }
        }
        return pieces;
    }

    private static CutMesh.Plane plane(Vec3 o, Vec3 size, Vec3 rawNormal, Random rand) {
        // Place the plane through a point jittered around the box centre.
        Vec3 normal = rawNormal.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : rawNormal.normalize();
        // The cut passes within ±20% of the box size from its centre on each axis.
        Vec3 point = o.add(size.x * (rand.nextDouble() - 0.5) * 0.4, size.y * (rand.nextDouble() - 0.5) * 0.4, size.z * (rand.nextDouble() - 0.5) * 0.4);
        // The plane is stored as n·x = limit.
        return new CutMesh.Plane(normal, normal.dot(point));
    }

    /** Slice the cubes once for every combination of plane sides. */
    private static List<List<CutMesh.Face>> split(List<List<CutMesh.Face>> cubes, List<CutMesh.Plane> planes) {
        List<List<CutMesh.Face>> out = new ArrayList<>();
        // k planes give 2^k slices, one per side combination. A slice can come back empty, and
        // tear() drops it.
        for (int mask = 0; mask < (1 << planes.size()); mask++) {
            List<CutMesh.Plane> keep = new ArrayList<>();
            for (int i = 0; i < planes.size(); i++) {
                CutMesh.Plane p = planes.get(i);
                // Negating both normal and limit selects the opposite half-space.
                keep.add(((mask >> i) & 1) == 0 ? p : new CutMesh.Plane(p.n().scale(-1), -p.limit()));
            }
            out.add(CutMesh.slice(cubes, keep));
        }
        return out;
    }

    private static Vec3[] box(List<List<CutMesh.Face>> g) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (List<CutMesh.Face> c : g) for (CutMesh.Face f : c) for (CutMesh.V v : f.vertices()) {
            minX = Math.min(minX, v.p().x); minY = Math.min(minY, v.p().y); minZ = Math.min(minZ, v.p().z);
            maxX = Math.max(maxX, v.p().x); maxY = Math.max(maxY, v.p().y); maxZ = Math.max(maxZ, v.p().z);
        }
        // An empty group gives +inf/-inf bounds, which volume() turns into 0.
        return new Vec3[]{new Vec3(minX, minY, minZ), new Vec3(maxX, maxY, maxZ)};
    }

    private static double volume(Vec3[] b) {
        Vec3 s = b[1].subtract(b[0]);
        return Math.max(0, s.x) * Math.max(0, s.y) * Math.max(0, s.z);
    }

    // ------------------------------------------------------------------
    // Physics
    // ------------------------------------------------------------------

    /**
     * Advance one piece one tick. {@code core} is the blue sphere the piece falls into
     * ({@code null} for red, or once the sphere is gone). Mutates {@code p}; pure but
     * for the {@code ground} probe.
     */
    public static void step(Piece p, Vec3 core, Ground ground) {
        boolean red = p.kind == 0;
        if (red) {
            p.trailOlder = p.trailPrevious;
            p.trailPrevious = p.prev;
        }
        p.prev = p.pos;
        p.previousAngle = p.angle;
        p.previousScale = p.scale;
        p.age++;
        p.angle += p.spinRate;

        if (p.crush >= 0) {
            // Shrink away while being pulled onto the core.
            p.crush++;
            // CRUSH 6: scale falls by 1/6 per tick and reaches 0 as the piece is marked done.
            p.scale = Math.max(0, 1f - p.crush / (float) CRUSH);
            // Closes 45% of the remaining gap each tick. Without a core the piece shrinks in
            // place.
            if (core != null) p.pos = p.pos.lerp(core, 0.45);
            if (p.crush >= CRUSH) p.done = true;
            return;
        }

        if (p.kind == 1 && core != null) {
            // Orbit the core around the piece's own axis.
            Vec3 orbit = p.pos.subtract(core);
            double distance = orbit.length();
            // A piece sitting on the core has no direction. A direction perpendicular to its orbit
            // axis is used, or z if the axis is parallel to x.
            if (distance < 0.001) {
                orbit = p.orbit.cross(new Vec3(1, 0, 0));
                if (orbit.lengthSqr() < 1e-6) orbit = new Vec3(0, 0, 1);
                distance = 0.001;
            }
            // Angular step in radians per tick. For example, at age 20 and distance 1 it is 0.24.
            // Distance is floored at 0.35 and the result is capped at 0.55.
            double omega = Math.min(0.55, (0.14 + 0.10 * Math.min(1.0, p.age / 20.0))
                    / Math.max(0.35, distance));
            orbit = rotate(orbit, p.orbit, omega).normalize();

            // A short outward burst at first, then a growing inward pull.
            double outward = p.age < 10 ? p.burst * (1.0 - p.age / 10.0) : 0.0;
            // From tick 8 the pull is 0.020 and grows by 0.004 per tick, reaching its 0.11 cap
            // near age 31.
            double inward = p.age < 8 ? 0.0 : Math.min(0.11, 0.020 + 0.004 * (p.age - 8));
            // Pull harder the farther the piece is beyond 2.5 blocks.
            if (p.age >= 8) inward += Math.max(0, distance - 2.5) * 0.10;
            // Clamped at 0 so the piece never passes through the core to the other side.
            double target = Math.max(0.0, distance + outward - inward);
            Vec3 anchored = core.add(orbit.scale(target));
            // Velocity holds the actual displacement. Drips use it, and if the sphere disappears
            // the piece falls on from this motion.
            p.vel = anchored.subtract(p.pos);
            p.pos = anchored;
            p.spinRate = Math.min(0.45f, p.spinRate + 0.01f);
            // Start the crush once close to the core, or when the piece is old.
            if ((distance + outward - inward < 0.3 && p.age > 12) || p.age > 80) p.crush = 0;
            return;
        }

        double gravity = red ? 0.062 : 0.040;
        // Slight drag so a long throw doesn't drift forever.
        p.vel = p.vel.add(0, -gravity, 0).scale(red ? 0.955 : 0.975);
        Vec3 next = p.pos.add(p.vel);
        double sweptTop = Double.NaN;
        // Sweeping is only done above a speed of about 0.134 blocks per tick. Slower pieces rely
        // on the top() probe alone.
        if (red && p.vel.lengthSqr() > 0.018) {
            BlockHitResult struck = ground.sweep(p.pos, next);
            if (struck != null && struck.getType() == HitResult.Type.BLOCK) {
                Direction motionFace = struck.getDirection();
                Vec3 motionNormal = new Vec3(motionFace.getStepX(), motionFace.getStepY(), motionFace.getStepZ());
                double separation = p.vel.dot(motionNormal);
                // A top-face hit is left to the ground handling below, with its height lifted by
                // the same 0.025 that top() adds.
                if (separation < 0 && motionFace == Direction.UP) {
                    sweptTop = struck.getLocation().y + 0.025;
                    next = struck.getLocation();
                } else if (separation < 0) {
                    next = struck.getLocation().add(motionNormal.scale(0.025));
                    // Reflection. The normal component goes from s to 0.66s - 1.02s = -0.36s, so
                    // the piece leaves the wall at 36% of its approach speed.
                    p.vel = p.vel.scale(0.66).subtract(motionNormal.scale(separation * 1.02));
                    p.spinRate *= 0.79f;
                }
            }
        }

        // Lowest support point along world up, after the piece's current rotation.
        Vector3f orientedNormal = new Vector3f(0.0f, 1.0f, 0.0f)
                .rotate(new Quaternionf().rotationAxis(-p.angle, (float) p.spin.x, (float) p.spin.y, (float) p.spin.z));
        double restLift = Double.POSITIVE_INFINITY;
        for (Vec3 contact : p.support) {
            restLift = Math.min(restLift, orientedNormal.x * contact.x + orientedNormal.y * contact.y + orientedNormal.z * contact.z);
        }
        // Only a falling piece is clamped, so an upward bounce is not caught again on the same
        // surface.
        if (p.vel.y < 0) {
            // The probe sits 0.015 below the lowest point, so a piece resting exactly on a block
            // still finds that block.
            double floor = Double.isNaN(sweptTop) ? ground.top(next.add(0, restLift - 0.015, 0)) : sweptTop;
            if (!Double.isNaN(floor) && next.y + restLift < floor) {
                next = new Vec3(next.x, floor - restLift, next.z);
                double carry = red ? 0.66 : 0.55;
                // A red piece rebounds at 33% of its vertical speed and keeps 66% horizontally.
                p.vel = new Vec3(p.vel.x * carry, Math.abs(p.vel.y) * (red ? 0.33 : 0.18), p.vel.z * carry);
                p.spinRate *= red ? 0.80f : 0.72f;
                // Keep rolling early on instead of stopping dead on the first bounce.
                if (p.angle < 1.35f) p.spinRate = Math.max(0.075f, p.spinRate);
            }
        }
        p.pos = next;
    }

    /** Rodrigues rotation of {@code v} about {@code axis} (unit) by {@code angle}. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    // ------------------------------------------------------------------
    // Tick: advance, drip, despawn, release the hidden entity
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or a new level, old pieces and hides are dropped and simulation starts on
        // the next tick.
        if (mc.level == null || world != mc.level) {
            clear();
            world = mc.level;
            return;
        }
        // Pausing freezes pieces, hides and their deadlines.
        if (mc.isPaused()) return;

        // Stop hiding an entity after its deadline, or once it is present and alive
        // again more than 10 ticks after the tear.
        long now = mc.level.getGameTime();
        HIDE.entrySet().removeIf(held -> {
            if (now > held.getValue()[1]) return true;
            Entity current = mc.level.getEntity(held.getKey());
            // An entity alive under the same id after 10 ticks is shown again, even if its pieces
            // are still loose.
            return now - held.getValue()[0] > 10 && current instanceof LivingEntity living && !living.isDeadOrDying();
        });

        if (!PIECES.isEmpty()) {
            ClientLevel level = mc.level;
            Ground ground = new Ground() {
                @Override
                public double top(Vec3 at) {
                    BlockPos cell = BlockPos.containing(at);
                    VoxelShape shape = level.getBlockState(cell).getCollisionShape(level, cell);
                    return shape.isEmpty() ? Double.NaN : cell.getY() + shape.max(Direction.Axis.Y) + 0.025;
                }

                @Override
                public BlockHitResult sweep(Vec3 from, Vec3 to) {
                    return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, CollisionContext.empty()));
                }
            };
            for (Piece p : PIECES) {
                // The blue sphere the piece falls into, read live each tick; once it is
                // gone the piece falls freely.
                Vec3 core = null;
                // The -1 and -2 source values never resolve to a core, so those pieces fall
                // freely.
                if (p.kind == 1 && p.source >= 0 && level.getEntity(p.source) instanceof BlueEntity star && star.isAlive()) {
                    core = star.getCenter();
                }
                step(p, core, ground);
                if (p.done) {
                    // One last puff where it vanished.
                    ClientBlood.burst(p.pos, new Vec3(0, 1, 0), ClientConfig.effectCount(5), 0.18, 0.6);
                    continue;
                }
                if (p.kind == 0) {
                    // Drip along the early, fast part of the arc.
                    if (p.age < 24 && p.vel.lengthSqr() > 0.025 && p.age % (p.age < 9 ? 2 : 3) == 0) {
                        ClientBlood.drop(p.pos, p.vel.scale(0.26), p.source == -2 ? 0.066f : 0.055f);
                    }
                } else if (core != null && p.age < 50) {
                    // Blue only drips while it is being pulled in.
                    if (p.age % 4 == 0) {
                        ClientBlood.drop(p.pos, p.vel.scale(0.30), 0.045f);
                    }
                }
            }
            // Removal waits until after the loop, so no piece is removed during iteration. Pieces
            // last at most LIFE = 85 ticks.
            PIECES.removeIf(p -> p.done || p.age > LIFE);
        }

    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || PIECES.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = e.getLevelRenderState().cameraRenderState.pos;
        GojoLayers.Buffers wake = new GojoLayers.Buffers();
        // Snapshot: a kill mid-render must not mutate the list we are reading.
        for (Piece p : List.copyOf(PIECES)) {
            Vec3 at = p.prev.lerp(p.pos, pt).subtract(cam);
            // Skip pieces beyond 96 blocks or right at the camera.
            double distance = at.lengthSqr();
            // Beyond 96 blocks, or within 0.4 blocks of the camera (0.16 squared), the piece is
            // skipped.
            if (distance > 96 * 96 || distance < 0.16) continue;
            float scale = p.previousScale + (p.scale - p.previousScale) * pt;
            if (scale <= 0.01f) continue;

            // Fade out over the last FADE ticks of life.
            float opacity = 1f - OrbMath.smoothstep(LIFE - FADE, LIFE, p.age + pt);
            PoseStack poses = e.getPoseStack();
            // The wake is drawn with the unpushed pose, because its points are camera-relative
            // world positions rather than piece-local.
            if (p.kind == 0 && p.age < 16 && distance < 48 * 48) drawWake(wake, poses.last(), p, at, cam, pt);
            poses.pushPose();
            poses.translate(at.x, at.y, at.z);
            float angle = p.previousAngle + (p.angle - p.previousAngle) * pt;
            poses.mulPose(new Quaternionf().rotationAxis(angle, (float) p.spin.x, (float) p.spin.y, (float) p.spin.z));
            poses.scale(scale, scale, scale);

            // Light is sampled at the tick position rather than the interpolated one.
            int light = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.pos));
            GojoLayers.submit(e.getSubmitNodeCollector(), poses, RenderTypes.entityTranslucent(p.texture), 1,
                    (pose, vc) -> CutMesh.draw(p.mesh, false, vc, pose, p.pivot, OrbMath.argb(0xffffff, opacity), light));
            // Cut faces: flesh-coloured with blood effects on, grey otherwise.
            GojoLayers.submit(e.getSubmitNodeCollector(), poses,
                    RenderTypes.entityTranslucent(BisectLayer.cutTexture()), 1,
                    (pose, vc) -> CutMesh.draw(p.mesh, true, vc, pose, p.pivot,
                            OrbMath.argb(ClientConfig.bloodEffects() ? FLESH : 0x4b4b4b, opacity), light));
            poses.popPose();
        }
        // Wake geometry from all pieces is submitted once, after the loop.
        wake.submit(e.getSubmitNodeCollector(), e.getPoseStack());
    }

    private static void drawWake(GojoLayers.Buffers wake, PoseStack.Pose pose, Piece p, Vec3 head, Vec3 camera, float pt) {
        float age = p.age + pt;
        // Intensity rises over the first 2 ticks and fades between ticks 5 and 15.
        float intensity = OrbMath.smoothstep(0.25f, 2.0f, age) * (1f - OrbMath.smoothstep(5f, 15f, age));
        if (intensity <= 0.001f || p.trailOlder == null) return;

        Vec3 older = p.trailOlder.lerp(p.trailPrevious, pt);
        Vec3 prior = p.trailPrevious.lerp(p.prev, pt);
        // The head-side point trails the interpolated head by using only 60% of the partial tick.
        Vec3 previous = p.prev.lerp(p.pos, pt * 0.6f);

        // No wake for a piece that has barely moved.
        if (p.pos.distanceToSqr(p.trailOlder) < 0.07) return;
        Vector3f[] centre = {
                older.subtract(camera).toVector3f(),
                prior.subtract(camera).toVector3f(),
                previous.subtract(camera).toVector3f(),
                head.toVector3f()
        };
        // Tapered from nothing at the tail to full width near the head.
        float width = p.trailWidth * intensity;
        // The wake is zero-width at the oldest point and narrows to 32% of full width at the head.
        float[] radius = {0.0f, width * 0.58f, width, width * 0.32f};
        int[] color = {
                0xE31423,
                OrbMath.argb(0xE31423, intensity * 0.30f),
                OrbMath.argb(0xFF4B55, intensity * 0.57f),
                OrbMath.argb(0xFFE0CE, intensity * 0.72f)
        };
        VertexConsumer buffer = wake.getBuffer(GojoShaders.ribbon(BlueSphereLayer.LINE));
        OrbGeometry.ribbon(buffer, pose, centre, radius, color, centre.length, new Vector3f(), 1f, 0f, true);
    }

    // ------------------------------------------------------------------
    // Hide the entity while its pieces are loose
    // ------------------------------------------------------------------

    /** Living renderers carry a hidden flag in their render state, set from {@link #HIDE}. */
    private static final TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>
            LIVING = new TypeToken<>() {};

    private static final ContextKey<Boolean> HIDDEN =
            new ContextKey<>(ValmeTra.id("torn_remains_hidden"));

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent e) {
        // The flag is read into the render state when it is extracted, so hide() needs no map
        // lookup.
        e.registerEntityModifier(LIVING, (entity, state) -> state.setRenderData(HIDDEN, HIDE.containsKey(entity.getId())));
    }

    @SubscribeEvent
    public static void hide(RenderLivingEvent.Pre<?, ?, ?> e) {
        // Cancels the vanilla render for the hidden entity. Its pieces are drawn by render()
        // instead.
        if (Boolean.TRUE.equals(e.getRenderState().getRenderData(HIDDEN))) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    /**
     * Clears pieces and hides together, so no entity stays hidden without its pieces.
     */
    private static void clear() {
        PIECES.clear();
        HIDE.clear();
    }
}
