/*
 * Keeps and draws the client-side Toji motion effects: short-lived ground and air bursts, frozen
 * afterimages of the player model, and a first-person speed-streak tunnel while dashing. Dash
 * calls queue bursts through add, and capture bakes model faces into world-space ghosts. For
 * quick-void captures, capture reads an inverse frame that rememberPlayerFrame left on the render
 * state earlier in the same frame. All state lives in static collections shared by these handlers,
 * keyed by entity id or game time. tick prunes them by age, level() and logout wipe them when the
 * world changes, and render submits three geometry passes each frame.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side motion effects for the Toji kit: dash and leap burst geometry, afterimage ghosts
 * of the player model, and first-person speed streaks while dashing.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TojiMotionFx {
    private TojiMotionFx() {}

    /**
     * Burst kinds, used directly as indexes into LIFE, so every kind needs a matching LIFE entry
     * or tick, sheets and lines throw ArrayIndexOutOfBoundsException.
     */
    static final int DASH_START = 0, DASH_END = 1, SPEAR_END = 2, LEAP_START = 3, LEAP_LAND = 4;
    /**
     * Lifetime in game ticks per kind. For example, LEAP_START lives 34 ticks, which is why its
     * crack lines stay opaque until age 18 and then fade over the remaining 16.
     */
    private static final int[] LIFE = {16, 14, 12, 34, 14};
    /**
     * Most afterimages kept per entity; capture drops the oldest once a queue grows past this.
     */
    private static final int GHOSTS = 3;

    /**
     * Nested holder so the RenderType is built on first access to SHEET, under Java's lazy class
     * initialization, rather than when TojiMotionFx itself loads.
     */
    private static final class Types {
        static final RenderType SHEET = RenderType.create("valmetra_toji_motion",
                RenderSetup.builder(SpearWind.PIPELINE).withTexture("Sampler0", BlueSphereLayer.WHITE)
                        .createRenderSetup());
    }

    /**
     * Seed mixes entity id and game time, e.g. id 5 at tick 1000 gives 5*31+1000 = 1155, so bursts
     * from different entities or ticks scatter their puffs and streaks differently.
     */
    public record Burst(Vec3 at, Vec3 dir, int kind, long born, boolean grounded, int seed) {}
    /**
     * Faces are already in world coordinates; light routes the ghost to the filament pass instead
     * of the sheet pass.
     */
    private record Ghost(
            List<CutMesh.Face> mesh, long tick, boolean spear, boolean quickVoid, boolean light) {}

    /**
     * Live bursts, capped at 48 by add and expired by tick once older than their LIFE entry.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Afterimage queues per entity id, oldest first, so removeFirst drops the stalest ghost.
     */
    private static final Map<Integer, ArrayDeque<Ghost>> AFTERIMAGES = new HashMap<>();
    /**
     * Game time of the last accepted capture per id; it throttles capture and is dropped after 40
     * ticks of inactivity.
     */
    private static final Map<Integer, Long> CAPTURED = new HashMap<>();
    /**
     * Feet position at the last accepted capture, used to skip near-stationary entities; tick
     * removes entries whose id has left CAPTURED.
     */
    private static final Map<Integer, Vec3> CAPTURED_POSITION = new HashMap<>();
    /**
     * Carries the inverted render frame from rememberPlayerFrame to capture on the same
     * AvatarRenderState.
     */
    private static final ContextKey<Matrix4f> QUICK_VOID_FRAME =
            new ContextKey<>(ValmeTra.id("quick_void_render_frame"));
    /**
     * Last level instance seen by level(); only its identity is compared, never its contents.
     */
    private static Object world;

    /**
     * Every entry point calls this first, so bursts and ghosts stamped with another world's
     * positions and game times are cleared before they could render in a new one.
     */
    private static ClientLevel level() {
        var mc = Minecraft.getInstance();
        if (world != mc.level) { clear(); world = mc.level; }
        return mc.level;
    }

    private static void add(Entity e, int kind, Vec3 dir) {
        var level = level();
        // The 48 cap drops new bursts rather than evicting old ones.
        if (level == null || e == null || BURSTS.size() >= 48) return;
        var at = e.position();
        var below = BlockPos.containing(at.add(0, -0.25, 0));
        // The block 0.25 below the feet is also checked, so a dash begun a hair above the floor
        // still draws ground rings.
        boolean grounded = e.onGround()
                || !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
        // A null dir falls back to the horizontal facing from yaw.
        BURSTS.add(new Burst(at, dir == null
                ? Vec3.directionFromRotation(0, e.getYRot()) : dir, kind, level.getGameTime(),
                grounded, e.getId() * 31 + (int) level.getGameTime()));
    }

    /** Starts a dash burst heading along the horizontal part of {@code direction}. */
    public static void dashStarted(Entity e, Vec3 direction, boolean spear) {
        // horizontal returns null for a vertical or zero direction, which makes add fall back to
        // the yaw facing.
        add(e, DASH_START, horizontal(direction));
    }

    public static void dashEnded(Entity e, Vec3 direction, boolean spear) {
        // The direction is passed unflattened here, so the spear-end rings tilt with the aimed
        // pitch.
        add(e, spear ? SPEAR_END : DASH_END, direction);
    }

    /**
     * Delegates to MovementWind.jumpParticles and queues no burst of its own.
     */
    public static void leapStarted(Entity e) { MovementWind.jumpParticles(e); }

    public static void leapLanded(Entity e) {}

    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        // The 1e-6 squared threshold means a horizontal length under 0.001; e.g. (0,1,0) gives
        // null, while (3,5,4) gives (0.6,0,0.8).
        return h.lengthSqr() < 1.0e-6 ? null : h.normalize();
    }

    /** Stores the inverse of the current render frame for boosted players so quick-void
     * captures can map model geometry back into world space. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rememberPlayerFrame(RenderLivingEvent.Pre<?, ?, ?> event) {
        // Only avatars whose ENTITY_ID resolves to a player that QuickVoidTrail reports as boosted
        // get a stored frame; all others are left untouched.
        if (!(event.getRenderState() instanceof AvatarRenderState state)) return;
        var level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(
                state.getRenderDataOrDefault(ClientPunchImpact.ENTITY_ID, -1))
                instanceof AbstractClientPlayer player) || !QuickVoidTrail.boosted(player)) return;
        // This is the pose the model's own transforms are later stacked onto; inverting it lets
        // capture strip it off and keep only the model-relative part.
        Matrix4f frame = event.getPoseStack().last().pose();
        // A near-zero 3x3 determinant means the frame cannot be inverted; storing null makes
        // capture bail out instead of producing garbage geometry.
        state.setRenderData(QUICK_VOID_FRAME, Math.abs(frame.determinant3x3()) > 1.0e-8F
                ? new Matrix4f(frame).invertAffine() : null);
    }

    /** Records one afterimage of the model in world space; a non-null {@code quickVoidState}
     * marks a quick-void capture, which uses the stored inverse frame and a longer interval. */
    public static void capture(int id, ModelPart root, PoseStack stack, boolean spear,
            AvatarRenderState quickVoidState) {
        boolean quickVoid = quickVoidState != null;
        ClientLevel level = level();
        if (level == null || id < 0 || ShaderPackCompat.shadowPass()) return;
        long tick = level.getGameTime();
        Long last = CAPTURED.get(id);
        // Quick-void captures need 3 ticks between them, others 2; e.g. a normal capture at tick
        // 100 rejects tick 101 and accepts tick 102.
        if (last != null && tick - last < (quickVoid ? 3 : 2)) return;
        Entity entity = level.getEntity(id);
        if (entity == null) return;
        // Quick-void captures use the position at partial tick 0, the start of the current tick,
        // so it matches the frame stored for that avatar.
        Vec3 feet = quickVoid ? entity.getPosition(0.0f) : entity.position();
        Vec3 previous = CAPTURED_POSITION.get(id);
        // Skip entities that have barely moved since the last capture.
        if (previous != null && feet.distanceToSqr(previous) < 0.0081d) return;
        PoseStack modelPose = stack;
        Vec3 origin;
        // The inverse frame times the current model pose leaves vertices relative to the entity,
        // so adding feet places them in the world.
        if (quickVoid) {
            Matrix4f inverseFrame = quickVoidState.getRenderData(QUICK_VOID_FRAME);
            if (inverseFrame == null) return;
            modelPose = new PoseStack();
            PoseStack.Pose pose = modelPose.last();
            // JOML's mul(right, dest) writes into dest, so the stored inverse frame itself is left
            // unchanged for any later use.
            inverseFrame.mul(stack.last().pose(), pose.pose());
            // The normal matrix is rebuilt from the new pose, so baked normals follow the same
            // transform as positions.
            pose.pose().normal(pose.normal());
            origin = feet;
        } else {
            // A normal render pose is camera-relative, so adding the camera position restores
            // world coordinates.
            origin = Minecraft.getInstance().gameRenderer.mainCamera().position();
        }
        // Throttle bookkeeping happens only after every early return, so a rejected attempt does
        // not delay the next one.
        CAPTURED.put(id, tick);
        CAPTURED_POSITION.put(id, feet);

        // Bake the model's faces into world-space vertices.
        var capture = new CutMesh.Capture();
        // Rendered full-bright with no overlay and color -1; only the emitted vertex data captured
        // by CutMesh.Capture is used.
        root.render(modelPose, capture, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
        var faces = new ArrayList<CutMesh.Face>();
        for (var cube : capture.cubes()) for (var f : cube) {
            var vs = new ArrayList<CutMesh.V>(f.vertices().size());
            // Each vertex keeps its UV and normal and is shifted into world space by origin.
            for (var v : f.vertices()) vs.add(new CutMesh.V(v.p().add(origin), v.u(), v.v(), v.n()));
            faces.add(new CutMesh.Face(List.copyOf(vs), false));
        }
        var queue = AFTERIMAGES.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Quick-void ghosts are never marked light, so they always go through the tinted sheet
        // pass.
        queue.addLast(new Ghost(List.copyOf(faces), tick, spear, quickVoid,
                ClientTojiDash.light(entity) && !quickVoid));
        while (queue.size() > GHOSTS) queue.removeFirst();
    }

    /** Adds the afterimage layer to the player renderer of every skin type. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new TojiAfterimageLayer(renderer));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = level();
        if (level == null) return;
        long now = level.getGameTime();
        // A burst survives while age equals LIFE; e.g. a DASH_START born at tick 100 is removed at
        // tick 117.
        BURSTS.removeIf(b -> now - b.born() > LIFE[b.kind()]);
        // Ghosts are kept up to 8 ticks, though render only draws them while younger than 6.
        AFTERIMAGES.values().forEach(q -> q.removeIf(g -> now - g.tick > 8));
        // Removing empty queues keeps AFTERIMAGES.isEmpty() true when nothing is left, which lets
        // render skip both ghost passes.
        AFTERIMAGES.values().removeIf(ArrayDeque::isEmpty);
        CAPTURED.entrySet().removeIf(e -> now - e.getValue() > 40);
        // Runs after the CAPTURED pruning so both maps drop the same stale ids in one tick.
        CAPTURED_POSITION.keySet().removeIf(id -> !CAPTURED.containsKey(id));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static void clear() {
        BURSTS.clear();
        AFTERIMAGES.clear();
        CAPTURED.clear();
        CAPTURED_POSITION.clear();
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        var mc = Minecraft.getInstance();
        var level = level();
        // Returning during the shader-pack shadow pass keeps these translucent effects out of
        // shadow maps.
        if (level == null || ShaderPackCompat.shadowPass()) return;
        // Whole ticks are subtracted as longs before the partial tick is added, so ages stay
        // fractional and advance smoothly between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        var cam = camera.pos;
        long now = level.getGameTime();
        var stack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        var origin = new Vector3f();

        if (!BURSTS.isEmpty()) {
            // The lambdas iterate this snapshot rather than the live list that add and tick
            // modify.
            List<Burst> copy = List.copyOf(BURSTS);
            GojoLayers.submit(collector, stack, Types.SHEET, 2, (pose, vc) -> {
                for (var b : copy) sheets(vc, pose, b, (now - b.born()) + pt, cam, camera.orientation);
            });
            GojoLayers.submit(collector, stack, GojoShaders.filament(), 2, (pose, vc) -> {
                // origin is a zero vector standing for the eye, because all burst geometry is
                // emitted relative to the camera.
                for (var b : copy) lines(vc, pose, b, (now - b.born()) + pt, cam, origin);
            });
        }

        if (!AFTERIMAGES.isEmpty()) {
            List<Ghost> ghosts = new ArrayList<>();
            // Ghosts from all entities are flattened into one list so each pass makes a single
            // submit.
            AFTERIMAGES.values().forEach(ghosts::addAll);
            GojoLayers.submit(collector, stack, Types.SHEET, 1, (pose, vc) -> {
                for (var g : ghosts) {
                    float age = (now - g.tick) + pt;
                    // Only ages strictly between 0 and 6 are drawn; a ghost captured this tick
                    // with pt 0 has age 0 and stays hidden.
                    if (age <= 0 || age >= 6) continue;
                    if (g.light) continue;  // light ghosts are drawn by the filament pass below
                    float alpha = ghostAlpha(age, g.spear);
                    // Quick-void ghosts use the palest tint, spear ghosts a slightly bluer one,
                    // and plain dash ghosts the bluest.
                    int tint = g.quickVoid ? 0xF4F8FF : (g.spear ? 0xE6F0F5 : 0xCFE3EE);
                    ghost(vc, pose, g.mesh, cam, OrbMath.argb(tint, alpha));
                }
            });
            GojoLayers.submit(collector, stack, GojoShaders.filament(), 3,
                    (pose, vc) -> {
                for (var g : ghosts) {
                    float age = (now - g.tick) + pt;
                    if (!g.light || age <= 0 || age >= 6) continue;
                    // The mix factor runs from 0 at capture to 1 at age 6, shifting light ghosts
                    // from pale yellow toward orange as they fade.
                    int tint = OrbMath.mixRgb(0xFFE996, 0xFBA831, age / 6.0f);
                    // The non-spear alpha curve is scaled by 2.15 to stay visible in the filament
                    // pass.
                    ghost(vc, pose, g.mesh, cam, OrbMath.argb(tint, ghostAlpha(age, false) * 2.15f));
                }
            });
        }

        GojoLayers.submit(collector, stack, GojoShaders.filament(), 2,
                (pose, vc) -> {
            for (var player : level.players()) {
                // Players that are invisible, dead or beyond 64 blocks (squared distance 4096) get
                // no streaks.
                if (player.isInvisible() || !player.isAlive()
                        || player.distanceToSqr(cam) > 64.0 * 64.0) continue;
                if (ClientTojiDash.light(player)) continue;
                // s[0] acts as the streak weight and must reach 0.03; s[1] is passed to speedLines
                // as the age that drives the streak phase.
                float[] s = ClientTojiDash.pose(player, pt);
                if (s[0] < 0.03f) continue;
                var dir = ClientTojiDash.direction(player);
                if (dir == null) continue;
                boolean self = player == mc.player && mc.options.getCameraType().isFirstPerson();

                // Only the local player in first person gets streaks, centred 0.8 blocks ahead of
                // the camera along the dash direction.
                if (self) {
                    speedLines(vc, pose, cam.add(dir.scale(0.8)), dir, s[0], s[1], cam, true, player.getId());
                }
            }
        });
    }

    /** Afterimage opacity: fades in over 1.5 ticks and out by six ticks. */
    static float ghostAlpha(float age, boolean spear) {
        // The base is 0.17 for spear ghosts and 0.14 otherwise, multiplied by a rising factor over
        // ages 0–1.5 and a falling one over ages 1.5–6.
        return (spear ? 0.17f : 0.14f)
                * OrbMath.smoothstep(0.0f, 1.5f, age)
                * (1.0f - OrbMath.smoothstep(1.5f, 6.0f, age));
    }

    /** Emits every face of the frozen mesh as a triangle fan in one color, each triangle
     * padded to a quad by repeating its last vertex. */
    private static void ghost(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
            List<CutMesh.Face> mesh, Vec3 cam, int color) {
        for (var f : mesh) {
            var p = f.vertices();
            if (p.size() < 3) continue;
            // Mesh vertices are already world position; only the camera origin remains.
            for (int i = 1; i < p.size() - 1; i++) {
                emit(vc, pose, p.getFirst(), cam, color);
                emit(vc, pose, p.get(i), cam, color);
                emit(vc, pose, p.get(i + 1), cam, color);
                emit(vc, pose, p.get(i + 1), cam, color);
            }
        }
    }

    private static void emit(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             CutMesh.V v, Vec3 cam, int color) {
        // Camera subtraction happens in double before the float cast, keeping precision far from
        // the world origin; the UV samples the centre of the white texture at full-bright light.
        vc.addVertex(pose, (float) (v.p().x - cam.x), (float) (v.p().y - cam.y),
                        (float) (v.p().z - cam.z)).setColor(color).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, (float) v.n().x, (float) v.n().y, (float) v.n().z);
    }

    // ---------------- burst geometry ----------------

    private static void sheets(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose, Burst b,
                               float age, Vec3 cam, Quaternionf view) {
        int life = LIFE[b.kind()];
        // Ages before birth or past the kind's lifetime draw nothing, which also guards the fade
        // bases below against going negative.
        if (age < 0 || age > life) return;
        // Raised 0.06 so ground rings do not z-fight with the floor.
        var feet = b.at().subtract(cam).toVector3f().add(0, 0.06f, 0);
        var x = new Vector3f(1, 0, 0);
        var z = new Vector3f(0, 0, 1);
        // right and up are the camera's screen axes, used to billboard puff discs toward the
        // viewer.
        var right = view.transformPositiveX(new Vector3f());
        var up = view.transformPositiveY(new Vector3f());
        var dir = b.dir().toVector3f();
        // side is dir turned 90° in the horizontal plane, e.g. dir (1,0,0) gives (0,0,-1); a
        // vertical dir falls back to the x axis.
        var side = new Vector3f(dir.z, 0, -dir.x);
        if (side.lengthSquared() < 1.0e-6f) side.set(1, 0, 0);
        side.normalize();
        int segments = ClientConfig.segments(44, 20);
        switch (b.kind()) {
            case DASH_START -> {
                // Ground pressure ring and puffs trailing behind the dash.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 8.0f));
                float fade = (float) Math.pow(1.0f - age / life, 1.3);
                // Alpha drops per band by 1+1.8·band: 0.32, about 0.114 and about 0.070 before
                // fade.
                if (b.grounded()) for (int band = 0; band < 3; band++)
                    OrbGeometry.ring(vc, pose, feet, x, z, 0.3f + 1.5f * e + band * 0.03f,
                            0.03f + 0.07f * (1 - e) + band * 0.04f, segments,
                            OrbMath.argb(0xE2E8EC, 0.32f * fade / (1 + band * 1.8f)),
                            0.03f * (1 - e), 5.0f, b.seed() * 0.3f);
                for (int i = 0; i < ClientConfig.effectCount(7); i++) {
                    float h1 = OrbMath.hash01(b.seed() + i * 7);
                    float h2 = OrbMath.hash01(b.seed() * 3 + i * 13);
                    float t = Math.min(1.0f, age / (10.0f + 4.0f * h2));
                    // Puffs sit behind the feet against dir, are offset up to ±0.45 along side by
                    // h2, and rise with t; airborne dashes draw them at 0.4 strength.
                    var c = new Vector3f(feet).fma(-(0.25f + 1.1f * h1) * (0.4f + 0.6f * OrbMath
                            .easeOutCubic(t)), dir).fma((h2 - 0.5f) * 0.9f, side)
                            .add(0, 0.1f + (0.25f + 0.45f * h1) * OrbMath.easeOutCubic(t), 0);
                    OrbGeometry.disc(vc, pose, c, right, up, 0.22f + 0.38f * t, 12,
                            OrbMath.argb(0xBDB8AE, 0.26f * (float) Math.pow(1 - t, 1.5) * (b.grounded() ? 1 : 0.4f)));
                }
            }
            case DASH_END -> {
                // Chest-height shockwave rings, a ground ring and radial puffs.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 6.0f));
                float fade = (float) Math.pow(1.0f - age / life, 1.4);
                var chest = new Vector3f(feet).add(0, 0.95f, 0);
                for (int band = 0; band < 3; band++)
                    OrbGeometry.ring(vc, pose, chest, x, z, 0.4f + 2.4f * e + band * 0.035f,
                            0.035f + 0.09f * (1 - e) + band * 0.05f, segments,
                            OrbMath.argb(0xE6EEF2, 0.3f * fade / (1 + band * 2)), 0.05f * (1 - e), 6.0f, b.seed() * 0.2f);
                if (b.grounded()) for (int band = 0; band < 2; band++)
                    OrbGeometry.ring(vc, pose, feet, x, z, 0.3f + 2.2f * e + band * 0.04f,
                            0.05f + 0.08f * (1 - e), segments, OrbMath.argb(0xC9C4BA, 0.24f * fade / (1 + band * 2)),
                            0.04f * (1 - e), 4.0f, b.seed() * 0.5f);
                for (int i = 0; i < ClientConfig.effectCount(8); i++) {
                    // Eight evenly spaced spokes rotated by seed % 7 radians; changing effectCount
                    // changes how many spokes are drawn but not their spacing.
                    float a = i * (float) Math.PI * 2 / 8 + b.seed() % 7;
                    float h = OrbMath.hash01(b.seed() + i * 5);
                    float t = Math.min(1.0f, age / 12.0f);
                    var c = new Vector3f(feet).add((float) Math.cos(a) * (0.4f + 2.0f * OrbMath.easeOutCubic(t)),
                            0.12f + 0.35f * t * h, (float) Math.sin(a) * (0.4f + 2.0f * OrbMath.easeOutCubic(t)));
                    OrbGeometry.disc(vc, pose, c, right, up, 0.25f + 0.35f * t, 12,
                            OrbMath.argb(0xC4BFB5, 0.22f * (1 - t) * (1 - t) * (b.grounded() ? 1 : 0.35f)));
                }
            }
            case SPEAR_END -> {
                // Rings around the spear tip.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 7.0f));
                float fade = (float) Math.pow(1.0f - age / life, 1.3);
                var basis = OrbGeometry.basis(dir);
                // The tip starts 1.25 above the feet and 1.3 along dir, moving out to 1.8 as e
                // completes.
                var tip = new Vector3f(feet).add(0, 1.25f, 0).fma(1.3f + 0.5f * e, dir);
                for (int band = 0; band < 3; band++)
                    OrbGeometry.ring(vc, pose, tip, basis[0], basis[1], 0.2f + 0.75f * e + band * 0.03f,
                            0.025f + 0.05f * (1 - e) + band * 0.03f, segments,
                            OrbMath.argb(0xEAF2F6, 0.32f * fade / (1 + band * 2)), 0.02f * (1 - e), 4.0f, b.seed() * 0.4f);
            }
            case LEAP_START -> {
                // Ground ring, a rising ring and dust puffs.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 10.0f));
                // The fade runs out at age 16 and is clamped at zero, so ground rings vanish well
                // before the 34-tick lifetime ends.
                float fade = (float) Math.pow(Math.max(0.0f, 1.0f - age / 16.0f), 1.3);
                if (b.grounded()) for (int band = 0; band < 3; band++)
                    OrbGeometry.ring(vc, pose, feet, x, z, 0.35f + 1.9f * e + band * 0.04f,
                            0.04f + 0.09f * (1 - e) + band * 0.05f, segments,
                            OrbMath.argb(0xCCC6BB, 0.3f * fade / (1 + band * 1.8f)), 0.05f * (1 - e), 6.0f, b.seed() * 0.3f);
                float ring = OrbMath.easeOutCubic(Math.min(1.0f, age / 7.0f));
                // The rising ring climbs from 0.15 to 0.65 above the feet while widening and
                // fading.
                var center = new Vector3f(feet).add(0, 0.15f + 0.5f * ring, 0);
                for (int band = 0; band < 2; band++)
                    OrbGeometry.ring(vc, pose, center, x, z, 0.35f + 0.75f * ring,
                            0.02f + 0.05f * (1 - ring) + band * 0.035f, segments,
                            OrbMath.argb(0xEEF4F7, 0.34f * (float) Math.pow(1 - ring, 1.2) / (1 + band * 2)), 0.02f, 4.0f, 0);
                if (b.grounded()) for (int i = 0; i < ClientConfig.effectCount(10); i++) {
                    float a = i * (float) Math.PI * 2 / 10 + OrbMath.hash01(b.seed() + i) * 0.5f;
                    float t = Math.min(1.0f, age / 14.0f);
                    float h = OrbMath.hash01(b.seed() * 7 + i);
                    var c = new Vector3f(feet).add((float) Math.cos(a) * (0.3f + 1.4f * OrbMath.easeOutCubic(t)),
                            0.1f + 0.5f * t * h, (float) Math.sin(a) * (0.3f + 1.4f * OrbMath.easeOutCubic(t)));
                    OrbGeometry.disc(vc, pose, c, right, up, 0.22f + 0.4f * t, 12,
                            OrbMath.argb(0xBDB7AC, 0.24f * (1 - t) * (1 - t)));
                }
            }
            case LEAP_LAND -> {
                // Landing ring and dust puffs.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 8.0f));
                float fade = (float) Math.pow(1.0f - age / life, 1.4);
                for (int band = 0; band < 2; band++)
                    OrbGeometry.ring(vc, pose, feet, x, z, 0.3f + 1.2f * e + band * 0.035f,
                            0.035f + 0.07f * (1 - e) + band * 0.04f, segments,
                            OrbMath.argb(0xCCC6BB, 0.28f * fade / (1 + band * 2)), 0.03f * (1 - e), 5.0f, b.seed() * 0.3f);
                for (int i = 0; i < ClientConfig.effectCount(6); i++) {
                    // π/3 spacing gives six spokes 60° apart, rotated by seed % 5.
                    float a = i * (float) Math.PI / 3 + b.seed() % 5;
                    float t = Math.min(1.0f, age / 12.0f);
                    var c = new Vector3f(feet).add((float) Math.cos(a) * (0.3f + 0.9f * OrbMath.easeOutCubic(t)),
                            0.1f + 0.2f * t, (float) Math.sin(a) * (0.3f + 0.9f * OrbMath.easeOutCubic(t)));
                    OrbGeometry.disc(vc, pose, c, right, up, 0.18f + 0.25f * t, 12,
                            OrbMath.argb(0xC4BFB5, 0.2f * (1 - t) * (1 - t)));
                }
            }
            default -> {}
        }
    }

    // ---------------- burst lines ----------------

    private static void lines(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose, Burst b,
                              float age, Vec3 cam, Vector3f eye) {
        int life = LIFE[b.kind()];
        if (age < 0 || age > life) return;
        // Lines sit at 0.07, slightly above the sheet layer's 0.06, so they draw over it.
        var feet = b.at().subtract(cam).toVector3f().add(0, 0.07f, 0);
        var x = new Vector3f(1, 0, 0);
        var z = new Vector3f(0, 0, 1);
        int segments = ClientConfig.segments(44, 20);
        switch (b.kind()) {
            // Both kinds share ground streaks drawn only on solid ground; their fade reaches zero
            // by age 7, earlier than either lifetime.
            case DASH_START, LEAP_LAND -> {
                // Radial streaks along the ground.
                if (!b.grounded()) return;
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 5.0f));
                float fade = (float) Math.pow(Math.max(0.0f, 1.0f - age / 7.0f), 1.5);
                for (int i = 0; i < ClientConfig.effectCount(9); i++) {
                    float a = i * (float) Math.PI * 2 / 9 + OrbMath.hash01(b.seed() + i * 3) * 0.4f;
                    float h = OrbMath.hash01(b.seed() * 5 + i);
                    var d = new Vector3f((float) Math.cos(a), 0, (float) Math.sin(a));
                    var p0 = new Vector3f(feet).fma(0.3f + 0.9f * e, d);
                    // Each streak runs outward from 0.3+0.9e to 0.5+(1+0.5h)e, tapering in width
                    // and fading to transparent at its outer end.
                    var p1 = new Vector3f(feet).fma(0.5f + (1.0f + 0.5f * h) * e, d);
                    OrbGeometry.streak(vc, pose, new Vector3f[]{p0, p1}, new float[]{0.012f, 0.002f},
                            new int[]{OrbMath.argb(0xF2F6F8, 0.55f * fade), OrbMath.argb(0xF2F6F8, 0.0f)}, 2, eye);
                }
            }
            case DASH_END -> {
                // Thin expanding ring at chest height.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 6.0f));
                // This line ring is gone by age 9 while the burst itself lives 14 ticks.
                float fade = (float) Math.pow(Math.max(0.0f, 1.0f - age / 9.0f), 1.3);
                OrbGeometry.ring(vc, pose, new Vector3f(feet).add(0, 0.88f, 0), x, z,
                        0.4f + 2.4f * e, 0.008f + 0.02f * (1 - e), segments, OrbMath.argb(0xFFFFFF, 0.6f * fade), 0, 1, 0);
            }
            case SPEAR_END -> {
                // Thin ring around the spear tip.
                float e = OrbMath.easeOutCubic(Math.min(1.0f, age / 7.0f));
                float fade = (float) Math.pow(Math.max(0.0f, 1.0f - age / 10.0f), 1.3);
                var dir = b.dir().toVector3f();
                var basis = OrbGeometry.basis(dir);
                var tip = new Vector3f(feet).add(0, 1.25f, 0).fma(1.3f + 0.5f * e, dir);
                OrbGeometry.ring(vc, pose, tip, basis[0], basis[1], 0.2f + 0.75f * e,
                        0.006f + 0.014f * (1 - e), segments, OrbMath.argb(0xFFFFFF, 0.6f * fade), 0, 1, 0);
            }
            case LEAP_START -> {
                // Dark kinked cracks radiating from the take-off point.
                if (!b.grounded()) return;
                float grow = OrbMath.easeOutCubic(Math.min(1.0f, age / 3.0f));
                // Cracks stay fully opaque until age 18, then fade over 16 ticks to end at the
                // 34-tick lifetime; e.g. at age 26 fade is 0.5^1.2, about 0.435.
                float fade = age < 18.0f ? 1.0f : (float) Math.pow(Math.max(0.0f, 1.0f - (age - 18.0f) / 16.0f), 1.2);
                for (int i = 0; i < ClientConfig.effectCount(8); i++) {
                    float a = i * (float) Math.PI * 2 / 8 + OrbMath.hash01(b.seed() + i * 11) * 0.6f;
                    float h = OrbMath.hash01(b.seed() * 3 + i * 7);
                    var d = new Vector3f((float) Math.cos(a), 0, (float) Math.sin(a));
                    var n = new Vector3f(-d.z, 0, d.x);
                    float length = (0.6f + 0.8f * h) * grow;
                    var p = new Vector3f[4];
                    var w = new float[4];
                    var c = new int[4];
                    for (int j = 0; j < 4; j++) {
                        float t = j / 3.0f;
                        // The sideways kink grows with distance along the crack, up to ±0.09 at
                        // the far point and zero at the start.
                        float kink = (OrbMath.hash01(b.seed() + i * 17 + j) - 0.5f) * 0.18f * t;
                        // Lowered 0.045 from the line height, leaving cracks 0.025 above the burst
                        // position, under the other ground effects.
                        p[j] = new Vector3f(feet).add(0, -0.045f, 0).fma(0.25f + length * t, d).fma(kink, n);
                        w[j] = 0.03f * (1.0f - 0.7f * t);
                        c[j] = OrbMath.argb(0x2E2A26, 0.55f * fade * (1.0f - 0.4f * t));
                    }
                    OrbGeometry.streak(vc, pose, p, w, c, 4, eye);
                }
            }
            default -> {}
        }
    }

    // ---------------- speed streaks ----------------

    /** Streaks around {@code centre} sliding along the direction of motion; the first-person
     * variant is wider, longer and fainter. */
    private static void speedLines(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                   Vec3 centre, Vec3 direction, float weight, float age, Vec3 cam,
                                   boolean self, int seed) {
        var dir = direction.toVector3f();
        var basis = OrbGeometry.basis(dir);
        var c = centre.subtract(cam).toVector3f();
        int count = ClientConfig.effectCount(self ? 7 : 6);
        for (int i = 0; i < count; i++) {
            float h1 = OrbMath.hash01(seed * 13 + i * 7);
            float h2 = OrbMath.hash01(seed * 29 + i * 3);
            float h3 = OrbMath.hash01(seed * 5 + i * 19);
            // Streaks sit at evenly spaced angles around dir, each nudged by up to half a slot by
            // h1.
            float a = (i + 0.5f * h1) * (float) Math.PI * 2 / count;
            // The first-person radius spans 1.1–2.7 around the camera-ahead centre, keeping
            // streaks out of the middle of the view.
            float radius = self ? 1.1f + 1.6f * h2 : 0.38f + 0.32f * h2;
            var base = new Vector3f(c).fma((float) Math.cos(a) * radius, basis[0])
                    .fma((float) Math.sin(a) * radius * (self ? 1.0f : 1.35f), basis[1]);
            // The phase cycles from 0 to 1 as age advances, with h3 staggering the streaks so they
            // do not move in lockstep.
            float phase = OrbMath.frac(age * (self ? 0.22f : 0.16f) + h3);
            float reach = self ? 5.0f : 2.2f;
            // In first person the head slides from 2.5 ahead to 2.5 behind the centre over one
            // phase cycle.
            var head = new Vector3f(base).fma((self ? 2.5f : 0.7f) - reach * phase, dir);
            var tail = new Vector3f(head).fma(-(self ? 1.2f : 0.8f) - (self ? 1.0f : 0.7f) * h1, dir);
            // sin² of π·phase is zero at both phase ends, so the jump from 1 back to 0 happens
            // while the streak is invisible; at phase 0.5 alpha peaks at weight × 0.11 in first
            // person.
            float alpha = weight * (self ? 0.11f : 0.24f) * (float) Math.pow(Math.sin(Math.PI * phase), 2);
            // A zero eye vector is the camera position here, since streak coordinates are
            // camera-relative.
            OrbGeometry.streak(vc, pose, new Vector3f[]{head, tail}, new float[]{self ? 0.007f : 0.016f, 0.001f},
                    new int[]{OrbMath.argb(0xF4F8FA, alpha), OrbMath.argb(0xF4F8FA, 0.0f)}, 2, new Vector3f());
        }
    }
}
