/*
 * Turns a hit on a mob into flying pieces of its model and hides the mob while they last. spawn
 * renders the mob's current pose into captured faces, slices them with planes through the hit
 * point, and adds one Piece per non-empty cell to PIECES, recording the mob in HIDE. The
 * render-state modifier copies HIDE membership into HIDDEN, and the pre-render handler cancels
 * drawing for flagged mobs. tick moves pieces with gravity and ground contact, expires HIDE
 * entries and drops old pieces, while render interpolates between the previous and current tick
 * positions. A level change clears all of this shared static state.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.BisectLayer;
import com.valmetra.client.render.BlueSphereLayer;
import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.CutMesh;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.CombatImpactPayload;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Model pieces of cut entities that fly, fall and spin while the original body is hidden. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CutRemains {
    /**
     * Per-state flag written by register and read by hide, so hiding is decided when the render
     * state is built.
     */
    private static final ContextKey<Boolean> HIDDEN = new ContextKey<>(ValmeTra.id("cut_remains_hidden"));
    /**
     * Entity id mapped to the game time after which the mob is drawn again; tick removes entries
     * once that time has passed.
     */
    private static final Map<Integer, Long> HIDE = new HashMap<>();
    private static final List<Piece> PIECES = new ArrayList<>();
    /**
     * Last level seen by tick; a different level clears all pieces and hide entries.
     */
    private static Object world;

    /**
     * Vertex positions are relative to the mob position, pivot is their centre, and pos is the
     * pivot's world position; original is set only for soul pieces and holds the unwarped mesh.
     */
    private static final class Piece {
        List<CutMesh.Face> mesh, original;
        Identifier texture;
        Vec3 pivot, pos, prev, vel, spin, minimum, maximum;
        List<Vec3> support;
        float angle, previousAngle, spinRate = 0.13f;
        int age, owner;
        boolean sparks;
    }

    public static int count() { return PIECES.size(); }
    public static long countFor(int entityId) { return PIECES.stream().filter(p -> p.owner == entityId).count(); }

    public static void spawn(CombatImpactPayload hit) { spawn(hit, false); }
    public static void spawnSoul(CombatImpactPayload hit) { spawn(hit, true); }

    /**
     * Returns early if there is no level, the target is not a Mob, or the mob is already hidden,
     * so repeated hits inside the hide window spawn nothing new.
     */
    private static void spawn(CombatImpactPayload hit, boolean soul) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(hit.target()) instanceof Mob mob)
            || HIDE.containsKey(mob.getId())) return;
        @SuppressWarnings({"rawtypes","unchecked"})
        EntityRenderer<? super Mob, ?> base = mc.getEntityRenderDispatcher().getRenderer(mob);
        if (!(base instanceof LivingEntityRenderer renderer)) return;
        LivingEntityRenderState state = (LivingEntityRenderState) renderer.createRenderState(mob, 0);
        // Zeroing these keeps the captured pose free of the dying and hurt states.
        state.deathTime = 0;
        state.hasRedOverlay = false;
        EntityModel model = renderer.getModel();
        model.setupAnim(state);
        // Fixed arm pose for humanoid models.
        if (model instanceof HumanoidModel<?> posed) {
            posed.rightArm.xRot = -0.12f;
            posed.leftArm.xRot = -0.18f;
            posed.rightArm.yRot = -0.06f;
            posed.leftArm.yRot = 0.06f;
            posed.rightArm.zRot = 0.12f;
            posed.leftArm.zRot = -0.12f;
        }
        // Scales by the state's scale, turns by body yaw, flips X and Y and shifts down 1.501, so
        // captured vertices land in coordinates relative to the mob's position with Y up.
        PoseStack pose = new PoseStack();
        pose.scale(state.scale, state.scale, state.scale);
        pose.mulPose(Axis.YP.rotationDegrees(180f - state.bodyRot));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0, -1.501, 0);
        CutMesh.Capture capture = new CutMesh.Capture();
        // The capture consumer collects each rendered cube's faces instead of drawing them.
        model.root().render(pose, capture, 15728880, 0, -1);
        List<List<CutMesh.Face>> cubes = capture.cubes();
        if (cubes.isEmpty()) return;
        // Past 180 live pieces, the oldest 32 (the front of the insertion-ordered list) are
        // dropped first.
        if (PIECES.size() > 180) PIECES.subList(0, Math.min(32, PIECES.size())).clear();

        // at is the hit point in the same mob-relative frame as the captured vertices.
        Vec3 axis = hit.axis().normalize(), at = hit.position().subtract(mob.position());
        // Cut planes pass through the hit point.
        Vec3 secondary = hit.outward().cross(axis).normalize();
        // A zero-length cross product (outward parallel to axis) falls back to axis crossed with
        // +Z.
        if (secondary.lengthSqr() < 0.01) secondary = axis.cross(new Vec3(0, 0, 1)).normalize();
        // Kind 1 cuts a 4 by 3 grid of twelve cells; every other kind cuts two halves.
        int columns = hit.kind() == 1 ? 4 : 2, rows = hit.kind() == 1 ? 3 : 1;
        Random rand = new Random(hit.seed());
        for (int column = 0; column < columns; column++) for (int row = 0; row < rows; row++) {
            ArrayList<CutMesh.Plane> planes = new ArrayList<>();
            double position = axis.dot(at);
            if (columns == 2) {
                // Column 1 negates both normal and offset of the same plane, so the two halves
                // take opposite sides of one cut.
                planes.add(new CutMesh.Plane(column == 0 ? axis : axis.scale(-1), column == 0 ? position : -position));
            } else {
                // The grid is centred on the hit; a 0.6-wide mob gives 1.02 blocks, so each of the
                // four columns is 0.255 wide.
                double width = Math.max(mob.getBbWidth() * 1.7, 0.8),
                    height = Math.max(mob.getBbHeight() * 1.2, 1.2);
                double low = position - width / 2 + column * width / columns,
                    high = low + width / columns;
                // Edge columns omit their outer plane, so geometry beyond the grid edge stays in
                // them.
                if (column > 0) planes.add(new CutMesh.Plane(axis.scale(-1), -low));
                if (column < columns - 1) planes.add(new CutMesh.Plane(axis, high));
                double secondPosition = secondary.dot(at);
                // Rows run along the secondary axis the same way; a 1.95-tall mob gives height
                // 2.34 and rows 0.78 apart.
                double vertical = secondPosition - height / 2 + row * height / rows;
                double highVertical = vertical + height / rows;
                if (row > 0) planes.add(new CutMesh.Plane(secondary.scale(-1), -vertical));
                if (row < rows - 1) planes.add(new CutMesh.Plane(secondary, highVertical));
            }
            List<CutMesh.Face> mesh = CutMesh.slice(cubes, planes);
            // Cells that cut no geometry make no piece.
            if (mesh.isEmpty()) continue;
            Piece piece = new Piece();
            piece.owner = mob.getId();
            piece.mesh = mesh;
            piece.texture = renderer.getTextureLocation(state);
            piece.pivot = CutMesh.centre(mesh);
            piece.pos = mob.position().add(piece.pivot);
            // prev starts equal to pos so the first frame interpolates from the spawn point.
            piece.prev = piece.pos;
            piece.sparks = hit.sparks();
            if (soul) {
                // The unwarped mesh is kept for the morph in render, and mesh is reassigned so the
                // bounds and support points below use the warped shape.
                piece.original = mesh;
                piece.mesh = warp(mesh, hit.seed());
                mesh = piece.mesh;
            }
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX,
                maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (CutMesh.Face face : mesh) for (CutMesh.V vertex : face.vertices()) {
                Vec3 value = vertex.p().subtract(piece.pivot);
                minX = Math.min(minX, value.x); minY = Math.min(minY, value.y); minZ = Math.min(minZ, value.z);
                maxX = Math.max(maxX, value.x); maxY = Math.max(maxY, value.y); maxZ = Math.max(maxZ, value.z);
            }
            piece.minimum = new Vec3(minX, minY, minZ); piece.maximum = new Vec3(maxX, maxY, maxZ);

            // Distinct vertices relative to the pivot, used for ground contact.
            HashSet<Vec3> support = new HashSet<>();
            for (CutMesh.Face face : mesh) for (CutMesh.V vertex : face.vertices()) support.add(vertex.p().subtract(piece.pivot));
            piece.support = List.copyOf(support);

            // Pieces are pushed away from the hit point; a pivot exactly at the hit normalizes to
            // zero and leaves only the other terms.
            Vec3 away = piece.pivot.subtract(at).normalize();
            double scatter = soul ? 1.8 : 1.0;
            // With both random draws at 0.5 a normal piece gets 0.085 outward plus 0.0675 upward
            // per tick; soul pieces scale both by 1.8.
            piece.vel = away.scale((0.060 + rand.nextDouble() * 0.050) * scatter)
                .add(hit.outward().scale(-0.035)).add(0, (0.045 + rand.nextDouble() * 0.045) * scatter, 0);
            // The spin axis is horizontal, and spinRate is 0.11 to 0.18 radians per tick before
            // the soul factor.
            piece.spin = new Vec3(rand.nextDouble() - 0.5, 0, rand.nextDouble() - 0.5).normalize();
            piece.spinRate = (0.110f + rand.nextFloat() * 0.070f) * (float) scatter;
            PIECES.add(piece);
        }
        // The mob stays hidden for 100 game ticks, longer than the 65-tick piece lifetime.
        HIDE.put(mob.getId(), mc.level.getGameTime() + 100);
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        // Applies to every living renderer, storing in each extracted state whether its entity id
        // is in HIDE.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>(){},
            (entity, state) -> state.setRenderData(HIDDEN, HIDE.containsKey(entity.getId())));
    }

    @SubscribeEvent
    public static void hide(RenderLivingEvent.Pre<?, ?, ?> event) {
        if (Boolean.TRUE.equals(event.getRenderState().getRenderData(HIDDEN))) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A null or changed level clears everything and returns, so nothing advances on that tick.
        if (mc.level == null || world != mc.level) { PIECES.clear(); HIDE.clear(); world = mc.level; return; }
        // Pausing freezes ages, motion and hide expiry.
        if (mc.isPaused()) return;
        HIDE.entrySet().removeIf(entry -> mc.level.getGameTime() > entry.getValue());
        for (Piece piece : PIECES) {
            // Storing the previous values before moving gives render its interpolation endpoints.
            piece.prev = piece.pos; piece.previousAngle = piece.angle; piece.age++;
            // Soul pieces hold still through their first 8 ticks while render morphs their shape.
            if (piece.original != null && piece.age <= 8) continue;
            piece.angle += piece.spinRate;
            // Gravity of 0.05 per tick, then 2.5% drag on all axes.
            piece.vel = piece.vel.add(0, -0.050, 0).scale(0.975);
            Vec3 next = piece.pos.add(piece.vel);
            // Lowest support point along the piece's rotated up axis.
            Vector3f down = new Vector3f(0, 1, 0).rotate(new Quaternionf().rotationAxis(-piece.angle,
                (float) piece.spin.x, (float) piece.spin.y, (float) piece.spin.z));
            double supportRadius = Double.POSITIVE_INFINITY;
            for (Vec3 point : piece.support) supportRadius = Math.min(supportRadius,
                down.x * point.x + down.y * point.y + down.z * point.z);
            // Samples the block just under the piece's lowest point at its next position.
            BlockPos block = BlockPos.containing(next.add(0, supportRadius - 0.015, 0));
            VoxelShape shape = mc.level.getBlockState(block).getCollisionShape(mc.level, block);
            // Contact only counts while falling; the lowest point is snapped to 0.025 above the
            // shape's top, horizontal speed keeps 60% and the fall turns into a small bounce, so a
            // vel.y of -0.3 becomes 0.036.
            if (!shape.isEmpty() && piece.vel.y < 0) {
                double topSurface = block.getY() + shape.max(Direction.Axis.Y) + 0.025;
                if (next.y + supportRadius < topSurface) {
                    next = new Vec3(next.x, topSurface - supportRadius, next.z);
                    piece.vel = new Vec3(piece.vel.x * 0.60, Math.abs(piece.vel.y) * 0.12, piece.vel.z * 0.60);
                    // On landing, ease the spin toward a resting angle.
                    float target = ((float) Math.floor(piece.angle / Mth.PI) + 0.5f) * Mth.PI;
                    piece.spinRate = Mth.clamp((target - piece.angle) * 0.18f, -0.12f, 0.12f);
                }
            }
            piece.pos = next;
            // Brief blood drips from pieces without sparks.
            if (!piece.sparks && piece.age < 24 && piece.age % 4 == 0)
                ClientBlood.drop(piece.pos, piece.vel.scale(0.35), 0.045f);
        }
        // Pieces live 65 ticks; render has already faded them out by then.
        PIECES.removeIf(piece -> piece.age > 65);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Iterating a copy lets tick change PIECES without disturbing this loop.
        for (Piece piece : List.copyOf(PIECES)) {
            Vec3 position = piece.prev.lerp(piece.pos, partialTick).subtract(camera);
            // Pieces farther than 96 blocks from the camera are skipped.
            if (position.lengthSqr() > 96 * 96) continue;
            // Alpha eases from 1 to 0 between ages 42 and 65.
            float alpha = 1 - OrbMath.smoothstep(42f, 65f, piece.age + partialTick);
            PoseStack pose = event.getPoseStack();
            pose.pushPose(); pose.translate(position.x, position.y, position.z);
            float angle = piece.previousAngle + (piece.angle - piece.previousAngle) * partialTick;
            pose.mulPose(new Quaternionf().rotationAxis(angle, (float) piece.spin.x, (float) piece.spin.y, (float) piece.spin.z));
            // Light is sampled at the piece's current tick position, not the interpolated one.
            int light = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(piece.pos));
            // Soul pieces morph from the original shape into the warped one over the first 8 ticks.
            List<CutMesh.Face> mesh = piece.original == null || piece.age >= 8 ? piece.mesh
                : morph(piece.original, piece.mesh, OrbMath.smoothstep(0f, 8f, piece.age + partialTick));
            // The first pass draws the mob's own texture and the second draws cut faces, with
            // texture and tint chosen by the sparks flag and then by the blood-effects setting.
            GojoLayers.submit(event.getSubmitNodeCollector(), pose,
                RenderTypes.entityTranslucent(piece.texture), 1, (local, vertices) ->
                    CutMesh.draw(mesh, false, vertices, local, piece.pivot,
                        OrbMath.argb(0xFFFFFF, alpha), light));
            GojoLayers.submit(event.getSubmitNodeCollector(), pose,
                RenderTypes.entityTranslucent(piece.sparks ? BlueSphereLayer.WHITE : BisectLayer.cutTexture()), 1,
                (local, vertices) -> CutMesh.draw(mesh, true, vertices, local, piece.pivot,
                    OrbMath.argb(piece.sparks ? 0x666D74 : ClientConfig.bloodEffects() ? 0xAA6060 : 0x4B4B4B, alpha), light));
            pose.popPose();
        }
    }

    /** Deterministic deformation of soul pieces; the same seed always gives the same shape. */
    private static List<CutMesh.Face> warp(List<CutMesh.Face> source, int seed) {
        // Maps the seed to a phase between 0 and about 6.28 radians, so seeds 1000 apart warp
        // identically.
        double phase = Math.floorMod(seed, 1000) * 0.006283;
        ArrayList<CutMesh.Face> out = new ArrayList<>();
        for (CutMesh.Face face : source) {
            ArrayList<CutMesh.V> vertices = new ArrayList<>();
            for (CutMesh.V vertex : face.vertices()) {
                Vec3 p = vertex.p();
                // X is squeezed and shifted by Y-dependent waves, Y is stretched, and Z bulges
                // with Y; texture coordinates and normals are kept.
                Vec3 warped = new Vec3(
                    p.x * (0.72 + 0.22 * Math.cos(p.y * 4 + phase)) + 0.20 * Math.sin(p.y * 3 + phase),
                    p.y * (1.12 + 0.08 * Math.sin(phase)) + 0.04 * Math.sin(p.x * 8),
                    p.z * (1.15 + 0.25 * Math.sin(p.y * 5 + phase)));
                vertices.add(new CutMesh.V(warped, vertex.u(), vertex.v(), vertex.n()));
            }
            out.add(new CutMesh.Face(List.copyOf(vertices), face.cap()));
        }
        return List.copyOf(out);
    }

    /** Linear per-vertex interpolation between two meshes of matching topology. */
    private static List<CutMesh.Face> morph(List<CutMesh.Face> a, List<CutMesh.Face> b, float t) {
        ArrayList<CutMesh.Face> out = new ArrayList<>();
        // Relies on a and b having the same face count and per-face vertex count, which warp keeps
        // by mapping each vertex one to one.
        for (int i = 0; i < a.size(); i++) {
            CutMesh.Face fa = a.get(i), fb = b.get(i);
            ArrayList<CutMesh.V> vertices = new ArrayList<>();
            for (int j = 0; j < fa.vertices().size(); j++)
                vertices.add(new CutMesh.V(fa.vertices().get(j).p().lerp(fb.vertices().get(j).p(), t),
                    fa.vertices().get(j).u(), fa.vertices().get(j).v(), fa.vertices().get(j).n()));
            out.add(new CutMesh.Face(List.copyOf(vertices), fa.cap()));
        }
        return out;
    }

    private CutRemains() {}
}
