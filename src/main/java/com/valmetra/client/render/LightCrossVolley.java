/*
 * Builds a ring of plus-shaped light glyphs around an effect's end point once, at construction,
 * and then draws them every frame. The constructor takes the direction from end back to start as
 * the surface normal. It ray-casts for the center surface and for each ring slot, falling back to
 * a downward probe and then to the unmoved point, and stores each glyph's anchor, orthonormal
 * frame, size and start delay. render reads that fixed array with an age and a visibility. Each
 * glyph flies in until CONTACT_TICK, pulses briefly, and is drawn as a trail, a solid bevelled
 * plus and two crossing flare streaks.
 */
package com.valmetra.client.render;

import com.valmetra.network.LightEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;

final class LightCrossVolley {
    /**
     * Ticks after a glyph's own delay at which its fly-in finishes and the strike pulse begins.
     */
    static final int CONTACT_TICK = 4;
    private static final float STEM = 0.19F;
    /**
     * X and Y list the twelve plus-outline corners in perimeter order, in arm half-length units,
     * with STEM as half the arm thickness; both arrays must keep the same length because drawPlus
     * indexes them together and wraps with modulo.
     */
    private static final float[] X =
            {-STEM, STEM, STEM, 1.0F, 1.0F, STEM, STEM, -STEM, -STEM, -1.0F, -1.0F, -STEM};
    private static final float[] Y =
            {1.0F, 1.0F, STEM, STEM, -STEM, -STEM, -1.0F, -1.0F, -STEM, -STEM, STEM, STEM};
    private final Glyph[] glyphs;

    LightCrossVolley(ClientLevel level, LightEffectPayload effect) {
        Vec3 center = effect.end();
        Vec3 normal = effect.start().subtract(center).normalize();
        // A start and end that coincide leave no usable direction, so the normal falls back to -Z.
        if (normal.lengthSqr() < 0.01) normal = new Vec3(0, 0, -1);
        Surface face = surface(level, center, normal, 0.85);
        if (face == null) face = new Surface(center, normal);
        Vector3f[] basis = OrbGeometry.basis(face.outward.toVector3f());
        boolean burst = effect.amplified();
        // Index 0 is the center glyph and indices 1 to 8 form the inner ring; the amplified
        // variant adds an outer ring at indices 9 to 16.
        glyphs = new Glyph[burst ? 17 : 9];
        for (int index = 0; index < glyphs.length; index++) {
            boolean outer = burst && index > 8;
            // Inner slots step by 45 degrees from 0.39 rad and outer slots from 0.78 rad, so the
            // two rings interleave (index 1 is at 0.39, index 9 at 0.78); angle also feeds the
            // pitch twist and the delay below.
            double angle = outer ? (index - 9) * Math.PI / 4.0 + 0.78 : (index - 1) * Math.PI / 4.0 + 0.39;
            // The center sits at radius 0, the outer ring at 3.55 blocks, and the inner ring at
            // 1.95 blocks when amplified or 1.78 otherwise.
            double radius = index == 0 ? 0 : outer ? 3.55 : burst ? 1.95 : 1.78;
            Vec3 along = new Vec3(basis[0]).scale(radius * Math.cos(angle))
                    .add(new Vec3(basis[1]).scale(radius * Math.sin(angle)));
            Vec3 wanted = center.add(along);
            // Ring slots cast along the center surface's normal, 1.1 blocks to either side of the
            // wanted point.
            Surface hit = index == 0 ? face : surface(level, wanted, face.outward, 1.1);
            if (hit == null && index > 0) {
                // When the normal cast finds nothing, this probes straight down from 0.4 above to
                // 3 below and uses the hit face's direction as the outward normal.
                BlockHitResult ground = level.clip(new ClipContext(wanted.add(0, 0.4, 0),
                        wanted.add(0, -3.0, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (ground.getType() != HitResult.Type.MISS) {
                    hit = new Surface(ground.getLocation(), Vec3.atLowerCornerOf(ground.getDirection().getUnitVec3i()));
                }
            }
            // As a last resort the glyph keeps the wanted point and the center normal, so hit is
            // non-null from here on.
            if (hit == null) hit = new Surface(wanted, face.outward);
            // On a wall, glyphs that landed below the center move onto the floor in front of it.
            if (index > 0 && Math.abs(face.outward.y) < 0.5 && hit.point.y < face.point.y) {
                // The probe point is pushed 0.16 along the wall normal to clear the wall face,
                // then cast down from just above center height; only upward-facing hits count as
                // floor.
                Vec3 sideways = hit.point.add(face.outward.scale(0.16));
                BlockHitResult ground = level.clip(new ClipContext(
                        new Vec3(sideways.x, face.point.y + 0.08, sideways.z), sideways,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (ground.getType() != HitResult.Type.MISS && ground.getDirection() == Direction.UP) {
                    hit = new Surface(ground.getLocation(), new Vec3(0, 1, 0));
                }
            }
            Vector3f toward = hit.outward.toVector3f();
            // On floors and ceilings the original normal serves as the reference; elsewhere world
            // up does. Subtracting the component along toward (Gram-Schmidt) leaves a tangent, and
            // a degenerate result falls back to projected +Z.
            Vector3f side = Math.abs(toward.y) > 0.85F ? normal.toVector3f() : new Vector3f(0, 1, 0);
            side.fma(-side.dot(toward), toward);
            if (side.lengthSquared() < 0.001F) side.set(0, 0, 1).fma(-toward.z, toward);
            side.normalize();
            Vector3f rise = new Vector3f(side).cross(toward).normalize();
            // pitch leans the tangent toward the surface normal, weighted 2.3 on floors and 0.35
            // on walls, plus a slight per-slot twist from sin(angle). rise is then
            // re-orthogonalized and seen completes a right-handed frame.
            Vector3f pitch = side.fma(Math.abs(toward.y) > 0.85F ? 2.3F : 0.35F, toward)
                    .fma(0.095F * (float) Math.sin(angle), rise).normalize();
            rise.fma(-rise.dot(pitch), pitch).normalize();
            Vector3f seen = new Vector3f(rise).cross(pitch).normalize();
            // Sizes: center 2.25 amplified or 1.34, outer ring 1.16, inner ring 1.45 amplified or
            // 0.72.
            float size = index == 0 ? burst ? 2.25F : 1.34F : outer ? 1.16F : burst ? 1.45F : 0.72F;
            // The anchor is sunk 0.07 into the surface. Delays run 0.07 to 0.83 on the inner ring
            // (index 1: 0.45 + 0.38 × cos 0.39 ≈ 0.80) and 1.1 to 2.0 on the outer ring. The
            // center starts at 0.
            glyphs[index] = new Glyph(hit.point.subtract(hit.outward.scale(0.07)), rise, pitch, seen, size,
                    (float) (index == 0 ? 0.0 : outer ? 1.55 + 0.45 * Math.sin(angle)
                            : 0.45 + 0.38 * Math.cos(angle)));
        }
    }

    // Nearest of the block hit and any living entity's box along the ray through the point.
    private static Surface surface(ClientLevel level, Vec3 wanted, Vec3 outward, double distance) {
        // The ray runs from distance in front of the point along outward to the same distance
        // behind it.
        Vec3 start = wanted.add(outward.scale(distance));
        Vec3 end = wanted.subtract(outward.scale(distance));
        BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        Vec3 point = block.getLocation();
        // Block hits take the face direction as their normal, while entity hits keep the ray's
        // outward direction.
        Surface best = block.getType() == HitResult.Type.MISS ? null :
                new Surface(point, Vec3.atLowerCornerOf(block.getDirection().getUnitVec3i()));
        // Entities are searched in the ray segment's box padded by 0.05, and each bounding box
        // clipped closer to start than the current best point replaces it.
        for (var body : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.05),
                LivingEntity::isAlive)) {
            var hit = body.getBoundingBox().clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < start.distanceToSqr(point)) {
                point = hit.get();
                best = new Surface(point, outward);
            }
        }
        return best;
    }

    /**
     * age is measured in ticks; visibility scales every alpha and fades out every glyph together.
     */
    void render(VertexConsumer quad, VertexConsumer raw, PoseStack.Pose pose, Vec3 camera,
                float age, float visibility) {
        for (Glyph glyph : glyphs) {
            // body is time since this glyph's own delay, so glyphs start one after another and
            // none draw before their delay.
            float body = age - glyph.delay;
            if (body <= 0 || visibility <= 0.001F) continue;
            // fly rises over the first CONTACT_TICK ticks of body; strike is a pulse that rises
            // from 4 to 4.65 and falls back by 6.4.
            float fly = OrbMath.smootherstep(body / CONTACT_TICK);
            float strike = OrbMath.smoothstep(CONTACT_TICK, 4.65F, body)
                    * (1.0F - OrbMath.smoothstep(4.65F, 6.4F, body));
            float alpha = visibility * OrbMath.smoothstep(0, 1.15F, body);
            float live = glyph.arm * (0.68F + 0.32F * fly) * (0.91F + 0.09F * visibility);
            // At fly 0 the center is lifted (live + 1.4 + arm) along up and 0.64 along face; at
            // fly 1 it settles at live along up, dipping 0.1 at the strike peak.
            Vector3f center = glyph.tip.subtract(camera).toVector3f()
                    .fma(live + (1.0F - fly) * (1.4F + glyph.arm) - strike * 0.1F, glyph.up)
                    .fma((1.0F - fly) * 0.64F, glyph.face);
            float trail = alpha * (1.0F - OrbMath.smoothstep(3, 16, body));
            // track is the center plus the distance already flown, so the trail runs from the
            // launch position to the glyph; at fly 0 it has zero length.
            Vector3f track = new Vector3f(glyph.up).mul((1.4F + glyph.arm) * fly)
                    .fma(0.64F * fly, glyph.face).add(center);
            // A wide warm tube and a narrower pale core tube share the same path and fade out
            // between 3 and 16 ticks.
            WorldEnergyMesh.tube(raw, pose, new Vector3f[]{track, new Vector3f(track).lerp(center, 0.54F), center},
                    live * 0.14F, 0xFFCE6D, trail * 0.6F);
            WorldEnergyMesh.tube(raw, pose, new Vector3f[]{track, new Vector3f(track).lerp(center, 0.62F), center},
                    live * 0.049F, 0xFFF7D3, trail * 0.83F);
            // These axes are scaled by live so drawPlus can work in arm-length units.
            Vector3f width = new Vector3f(glyph.side).mul(live);
            Vector3f length = new Vector3f(glyph.up).mul(live);
            Vector3f depth = new Vector3f(glyph.face).mul(live);
            drawPlus(quad, pose, center, width, length, depth, alpha);
            // The flare floats 0.13 arm units in front of the plus. Each streak spans 1.13 arm
            // lengths either side, with transparent ends and a glowing middle.
            Vector3f flare = new Vector3f(center).fma(0.13F, depth);
            for (Vector3f axis : new Vector3f[]{width, length}) {
                int clear = OrbMath.argb(0xFFCA59, 0);
                int glow = OrbMath.argb(0xFFD67D, alpha * 0.46F);
                OrbGeometry.streak(raw, pose,
                        new Vector3f[]{new Vector3f(flare).fma(-1.13F, axis), flare,
                                new Vector3f(flare).fma(1.13F, axis)},
                        new float[]{live * 0.12F, live * 0.32F, live * 0.12F}, new int[]{clear, glow, clear},
                        3, new Vector3f());
            }
        }
    }

    /**
     * Builds a solid extruded plus from quads. Each face (depth ±0.1) gets three non-overlapping
     * caps: the vertical bar plus the left and right arms. Each face also gets a bevel from the
     * inset outline down to the full outline at ±0.048. A final band walls in the full outline
     * between the two faces.
     */
    private static void drawPlus(VertexConsumer quad, PoseStack.Pose pose, Vector3f center,
                                 Vector3f right, Vector3f up, Vector3f front, float alpha) {
        int bright = OrbMath.argb(0xFFF1BA, alpha * 0.96F);
        int core = OrbMath.argb(0xFFCA5E, alpha);
        int edge = OrbMath.argb(0xD98A28, alpha);
        float cut = 0.048F;
        float mid = STEM - cut;
        float tip = 1.0F - cut;
        for (int side = -1; side <= 1; side += 2) {
            float depth = side * 0.1F;
            cap(quad, pose, center, right, up, front, -mid, -tip, mid, tip, depth, bright);
            cap(quad, pose, center, right, up, front, -tip, -mid, -mid, mid, depth, bright);
            cap(quad, pose, center, right, up, front, mid, -mid, tip, mid, depth, bright);
            for (int index = 0; index < X.length; index++) {
                int next = (index + 1) % X.length;
                // copySign moves each corner toward the center by cut on both axes; for example
                // (1.0, 0.19) becomes (0.952, 0.142), which matches the tip and mid values used by
                // the caps.
                vertex(quad, pose, center, right, up, front, X[index] - Math.copySign(cut, X[index]),
                        Y[index] - Math.copySign(cut, Y[index]), depth, bright);
                vertex(quad, pose, center, right, up, front, X[next] - Math.copySign(cut, X[next]),
                        Y[next] - Math.copySign(cut, Y[next]), depth, bright);
                vertex(quad, pose, center, right, up, front, X[next], Y[next], depth * 0.48F, core);
                vertex(quad, pose, center, right, up, front, X[index], Y[index], depth * 0.48F, core);
            }
        }
        // The side band is core-colored along its +0.048 edge and edge-colored along its -0.048
        // edge.
        for (int index = 0; index < X.length; index++) {
            int next = (index + 1) % X.length;
            vertex(quad, pose, center, right, up, front, X[index], Y[index], 0.048F, core);
            vertex(quad, pose, center, right, up, front, X[next], Y[next], 0.048F, core);
            vertex(quad, pose, center, right, up, front, X[next], Y[next], -0.048F, edge);
            vertex(quad, pose, center, right, up, front, X[index], Y[index], -0.048F, edge);
        }
    }

    private static void cap(VertexConsumer quad, PoseStack.Pose pose, Vector3f center,
                            Vector3f right, Vector3f up, Vector3f front,
                            float left, float bottom, float right2, float top, float depth, int color) {
        // The horizontal order swaps with the depth sign, which reverses winding so the front and
        // back caps face opposite ways.
        float first = depth > 0 ? left : right2;
        float second = depth > 0 ? right2 : left;
        vertex(quad, pose, center, right, up, front, first, bottom, depth, color);
        vertex(quad, pose, center, right, up, front, second, bottom, depth, color);
        vertex(quad, pose, center, right, up, front, second, top, depth, color);
        vertex(quad, pose, center, right, up, front, first, top, depth, color);
    }

    private static void vertex(VertexConsumer quad, PoseStack.Pose pose, Vector3f center,
                               Vector3f right, Vector3f up, Vector3f front, float x, float y, float z, int color) {
        // Maps local (x, y, z) onto center + right·x + up·y + front·z, with a fixed 0.5, 0.5 UV
        // for every vertex.
        OrbGeometry.vertex(quad, pose, center.x + right.x * x + up.x * y + front.x * z,
                center.y + right.y * x + up.y * y + front.y * z,
                center.z + right.z * x + up.z * y + front.z * z, 0.5F, 0.5F, color);
    }

    /**
     * A surface point together with the unit normal pointing away from it.
     */
    private record Surface(Vec3 point, Vec3 outward) {}
    /**
     * One glyph's sunken anchor, its side/up/face frame, its arm size in blocks and its start
     * delay in ticks.
     */
    private record Glyph(Vec3 tip, Vector3f side, Vector3f up, Vector3f face,
                         float arm, float delay) {}
}
