/*
 * Simulates and draws one thrown blood disc on the client. launch builds it from a network payload
 * and snaps the start to the thrower's hand; render, sprayUntil and lifetime then all work from
 * the same flight age in ticks. form draws the still-held disc through the same draw routine, and
 * phase is shaped so that, with the held time passed as formedTicks, the spin at flight age 0
 * equals the held spin. nextDrop is the only per-disc state that changes, and the ring tables
 * filled in the static block are shared by every draw.
 */
package com.valmetra.client.render;

import com.valmetra.choso.BloodArt;
import com.valmetra.client.anim.BloodArtPose;
import com.valmetra.network.BloodArtEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BloodDisc {
    /**
     * HELD_RADIUS is the size while in the hand, FULL_RADIUS the size once opened in flight.
     */
    private static final float HELD_RADIUS = 0.245F;

    private static final float FULL_RADIUS = 0.81F;

    /**
     * Extra ticks of fading after the disc reaches its end point.
     */
    private static final float TAIL_TICKS = 3.5F;

    private final Vec3 start;

    private final Vec3 end;

    private final Vec3 axis;

    private final Vector3f facing;

    private final float flight;

    private final float formedTicks;

    private final int seed;

    private final int trailCount;

    /**
     * Number of trail bursts already spawned; only sprayUntil raises it.
     */
    private int nextDrop;
    private static final int SEGMENTS = 40;

    private BloodDisc(Vec3 start, Vec3 end, Vec3 facing, int seed, float formedTicks) {
        this.start = start;
        this.end = end;
        this.seed = seed;
        this.formedTicks = formedTicks;
        this.facing = facing.toVector3f();
        this.axis = end.subtract(start).normalize();
        double distance = start.distanceTo(end);
        // Flight time grows with distance: 10 blocks give 6.5 ticks, capped at 10 ticks from about
        // 21.7 blocks. The trail gets one burst per 2.3 blocks, rounded up and kept between 1 and
        // 8, so 10 blocks give ceil(4.35) = 5.
        this.flight = (float) Math.clamp(3.5 + distance * 0.3, 3.5, 10.0);
        this.trailCount = Math.clamp((int) Math.ceil(distance / 2.3), 1, 8);
    }

    /**
     * For the local player viewing in first person, the disc's hand offset is rotated by the
     * camera and added to the camera position, so the throw starts where the held disc was drawn.
     * Any other view uses a point 0.62 ahead along the view and 0.32 below the eyes.
     */
    static Vec3 hand(Entity actor, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (actor == mc.player && mc.getCameraEntity() == actor && mc.options.getCameraType().isFirstPerson()) {
            Camera camera = mc.gameRenderer.mainCamera();
            return camera.position().add(new Vec3(camera.rotation().transform(BloodArtPose.discInHand(mc.player))));
        }
        return actor.getEyePosition(pt).add(actor.getViewVector(pt).scale(0.62))
                .subtract(actor.getUpVector(pt).scale(0.32));
    }

    static BloodDisc launch(ClientLevel level, BloodArtEffectPayload p, float formedTicks) {
        Vec3 start = p.start();
        Vec3 direction = p.end().subtract(start).normalize();
        Entity actor = level.getEntity(p.actor());
        // The start moves to the hand only when the thrower is living and its eyes are within 2
        // blocks of the sent start. The clip toward the palm stops at the first block collider in
        // between. If the resulting start lies past the end along the throw direction, it
        // collapses onto the end.
        if (actor instanceof LivingEntity && actor.getEyePosition().distanceToSqr(start) < 4.0) {
            float tickDelta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 palm = hand(actor, tickDelta);
            start = level.clip(new ClipContext(start, palm, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor))
                    .getLocation();
            if (start.subtract(p.end()).dot(direction) > 0.0) start = p.end();
        }
        // direction still comes from the sent points; when those coincide it has no length, so the
        // actor's look vector, or +z without an actor, becomes the facing. The actor id doubles as
        // the seed.
        if (direction.lengthSqr() < 1.0e-3) {
            direction = actor == null ? new Vec3(0.0, 0.0, 1.0) : actor.getLookAngle();
        }
        return new BloodDisc(start, p.end(), direction, p.actor(), formedTicks);
    }

    /**
     * For example, flight 6.5 gives ceil(10.0) = 10 ticks.
     */
    int lifetime() {
        return (int) Math.ceil(flight + TAIL_TICKS);
    }

    private float progress(float age) {
        return OrbMath.smoothstep(0.0F, flight, age);
    }

    /**
     * Fires one burst at the centre of each of trailCount equal slices of the path once the
     * smoothed progress reaches it; with 4 bursts that is at 0.125, 0.375, 0.625 and 0.875. A
     * large jump in age spawns every passed burst in one call.
     */
    void sprayUntil(float age) {
        float progress = progress(age);
        while (nextDrop < trailCount && (nextDrop + 0.5F) / trailCount <= progress) {
            Vec3 point = start.lerp(end, (nextDrop++ + 0.5F) / trailCount);
            ClientBlood.burst(point, axis, 5, 0.13, 0.9);
        }
    }

    /**
     * The held disc grows from nothing to HELD_RADIUS over the windup, with opacity equal to that
     * growth. phase gets the held time clamped to the windup and zero travel, so the spin stops
     * once the disc is fully formed.
     */
    static void form(VertexConsumer mesh, VertexConsumer glow, PoseStack.Pose pose,
                     Vector3f center, Vector3f facing, float age, int seed) {
        float t = OrbMath.smoothstep(0.0F, BloodArt.SLICING.windup, age);
        draw(mesh, glow, pose, center, facing, HELD_RADIUS * t, t,
                phase(seed, Math.min(age, BloodArt.SLICING.windup), 0.0F));
    }

    void render(VertexConsumer mesh, VertexConsumer glow, PoseStack.Pose pose,
                Vec3 camera, float age) {
        // fade starts at 76% of flight and reaches zero TAIL_TICKS after arrival. Over 3.4 ticks
        // the radius opens from HELD_RADIUS*formed to FULL_RADIUS: a fully formed disc goes from
        // 0.245 to 0.81, while an unformed one grows from zero and gains its opacity through
        // opened. center is made camera-relative, as draw expects.
        float fade = 1.0F - OrbMath.smoothstep(flight * 0.76F, flight + TAIL_TICKS, age);
        float formed = OrbMath.smoothstep(0.0F, BloodArt.SLICING.windup, formedTicks);
        float opened = OrbMath.smoothstep(0.0F, 3.4F, age);
        float radius = (HELD_RADIUS * formed + (FULL_RADIUS - HELD_RADIUS * formed) * opened) * fade;
        Vector3f center = start.lerp(end, progress(age)).subtract(camera).toVector3f();
        draw(mesh, glow, pose, center, facing, radius, fade * (formed + (1.0F - formed) * opened), phase(seed, formedTicks, age));
    }
    /**
     * The low four bits of seed set the start angle in steps of 0.35, and held plus flight time
     * spin it at 0.26 per tick. The last term has zero value and slope at travel 0 and approaches
     * 0.3*travel - 0.6, so the flight spin eases up to 0.56 per tick instead of jumping.
     */
    private static float phase(int seed, float windup, float travel) {
        return (seed & 0xf) * 0.35F + 0.26F * (windup + travel)
                + 0.3F * (travel - 2.0F * (1.0F - (float) Math.exp(-travel / 2.0F)));
    }

    private static final int[] RIM = new int[SEGMENTS];

    private static final float[] COS = new float[SEGMENTS];

    private static final float[] SIN = new float[SEGMENTS];

    private static final float[] EDGE = new float[SEGMENTS];

    static {
        // Filled once for every disc: unit ring directions; EDGE, which wobbles the rim radius by
        // at most about 5.3%; and RIM, a rim color that brightens toward angle 0.55 with cos⁴
        // falloff, leaving the far half at the base color.
        for (int i = 0; i < SEGMENTS; i++) {
            double angle = i * 2 * Math.PI / SEGMENTS;
            COS[i] = (float) Math.cos(angle);
            SIN[i] = (float) Math.sin(angle);
            EDGE[i] = (float) (1.0 + 0.036 * Math.sin(angle * 3.0) + 0.017 * Math.sin(angle * 5.0 + 0.8));
            float wet = (float) Math.pow(Math.max(0.0, Math.cos(angle - 0.55)), 4.0);
            RIM[i] = ((int) (167.0F + 77.0F * wet) << 16) | ((int) (18.0F + 75.0F * wet) << 8)
                    | (int) (46.0F + 64.0F * wet);
        }
    }

    private static void draw(VertexConsumer mesh, VertexConsumer glow, PoseStack.Pose pose, Vector3f center,
                             Vector3f forward, float radius, float opacity, float angle) {
        // Drawing is skipped when the disc would be nearly invisible. along is made perpendicular
        // to across before the cross product, so normal is a unit vector and u and v stay
        // orthogonal.
        if (radius < 0.006F || opacity < 0.005F) return;
        Vector3f[] basis = OrbGeometry.basis(forward);
        Vector3f across = basis[0].fma(0.20F * (float) Math.sin(angle * 0.67F), basis[1]).normalize();
        Vector3f along = new Vector3f(forward).fma(0.55F + 0.14F * (float) Math.cos(angle * 0.52F), basis[1]);
        along.fma(-along.dot(across), across).normalize();
        Vector3f normal = new Vector3f(across).cross(along).normalize();
        // center is camera-relative, so a positive dot means normal points away from the camera;
        // visibleSide picks the opposite side.
        float visibleSide = normal.dot(center) > 0.0F ? -1.0F : 1.0F;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // Rotating both plane axes by angle and scaling them to radius makes the whole rim spin
        // with phase.
        Vector3f u = new Vector3f(across).mul(c).fma(s, along).mul(radius);
        Vector3f v = new Vector3f(along).mul(c).fma(-s, across).mul(radius);
        // The body is a double cone with apexes 8.5% of the radius on each side of the plane. Each
        // rim slice gets a facet per cone, the bottom one with reversed winding.
        Vector3f top = new Vector3f(center).fma(radius * 0.085F, normal);
        Vector3f bottom = new Vector3f(center).fma(-radius * 0.085F, normal);
        int body = OrbMath.argb(0x8F102B, opacity * 0.96F);
        Vector3f a = new Vector3f(), b = new Vector3f();
        for (int i = 0; i < SEGMENTS; i++) {
            int j = (i + 1) % SEGMENTS;
            a.set(center).fma(EDGE[i] * COS[i], u).fma(EDGE[i] * SIN[i], v);
            b.set(center).fma(EDGE[j] * COS[j], u).fma(EDGE[j] * SIN[j], v);
            int edgeA = OrbMath.argb(RIM[i], opacity * 0.98F);
            int edgeB = OrbMath.argb(RIM[j], opacity * 0.98F);
            facet(mesh, pose, top, a, b, body, edgeA, edgeB);
            facet(mesh, pose, bottom, b, a, body, edgeB, edgeA);
        }
        // Three pigment stripes, each a ribbon of 8 points sweeping from 0.25 to 0.37 of the
        // radius out to 0.95, with width sin(πt) so both ends close. The lift (1-r)*0.091+0.018 of
        // the radius keeps them just above the cone surface, which sits (1-r)*0.085 of the radius
        // above the plane at fraction r, on the camera side.
        for (int i = 0; i < 3; i++) {
            Vector3f[] points = new Vector3f[8];
            float[] widths = new float[8];
            int[] colors = new int[8];
            Vector3f outer = new Vector3f(), inner = new Vector3f();
            int pigment = OrbMath.argb(i == 0 ? 0xF85F76 : i == 1 ? 0x570C24 : 0xE33B52, opacity * 0.94F);
            for (int k = 0; k < 8; k++) {
                float t = k / 7.0F;
                float r = 0.25F + i * 0.06F + (0.70F - i * 0.06F) * t;
                float theta = i * 2.12F + t * (1.92F - i * 0.28F);
                Vector3f radial = new Vector3f(u).mul((float) Math.cos(theta)).fma((float) Math.sin(theta), v);
                points[k] = new Vector3f(center).fma(r, radial)
                        .fma(visibleSide * ((1.0F - r) * radius * 0.091F + radius * 0.018F), normal);
                float width = (0.092F - i * 0.012F) * (float) Math.sin(Math.PI * t);
                // Each ribbon quad needs the previous inner and outer, then the new outer and
                // inner, so the first pair is written before the update and the second after it; k
                // = 0 only seeds the pair.
                if (k > 0) {
                    vertex(mesh, pose, inner, pigment);
                    vertex(mesh, pose, outer, pigment);
                }
                inner.set(points[k]).fma(-width, radial);
                outer.set(points[k]).fma(width, radial);
                if (k > 0) {
                    vertex(mesh, pose, outer, pigment);
                    vertex(mesh, pose, inner, pigment);
                }
                widths[k] = radius * (0.005F + (0.046F - i * 0.007F) * (float) Math.sin(Math.PI * t));
                colors[k] = OrbMath.argb(i == 0 ? 0xFF8893 : 0xF23B55, opacity * (0.28F + 0.64F * t));
            }
            // The same points feed a glow streak whose width peaks mid-stripe and whose alpha
            // rises toward the outer end.
            OrbGeometry.streak(glow, pose, points, widths, colors, 8, new Vector3f());
        }
    }

    /**
     * Four vertices with middle repeated, so the quad collapses to the triangle middle, a, b.
     */
    private static void facet(VertexConsumer vc, PoseStack.Pose pose, Vector3f middle, Vector3f a, Vector3f b,
                              int body, int edgeA, int edgeB) {
        vertex(vc, pose, middle, body);
        vertex(vc, pose, a, edgeA);
        vertex(vc, pose, b, edgeB);
        vertex(vc, pose, middle, body);
    }

    /**
     * Every vertex uses the same texture coordinate, 0.5, 0.5, so shading comes from argb alone.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f point, int argb) {
        OrbGeometry.vertex(vc, pose, point.x, point.y, point.z, 0.5F, 0.5F, argb);
    }

}
