/*
 * Renders the prison realm entity through an AzureLib renderer that borrows another renderer's
 * model and a white texture, and adds a custom layer that does the visible drawing. Each frame the
 * layer works out a facing rotation that aims at the victim in phases 1, 2 and 5 and applies it
 * about the eye-height pivot. It then draws the gate model, shrinking it during release. Next it
 * draws the capture cords and the particles in the gate's local frame into one buffer batch, which
 * is submitted last. Each cord is a list of points: an approach from a fixed tip to a helix point
 * on the victim, and once the approach is done, a wrap along that helix. Each list is then swept
 * into a six-sided tube.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientPrisonRelease;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.prison.PrisonRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PrisonRealmRenderer extends AzEntityRenderer<PrisonRealmEntity> {
    public static final Identifier FRONT = ValmeTra.id("textures/item/prison_realm.png");
    public static final Identifier BACK = ValmeTra.id("textures/item/prison_realm_back.png");
    public static final Identifier OPEN = ValmeTra.id("textures/effect/prison_open.png");

    public PrisonRealmRenderer(EntityRendererProvider.Context context) {
        // The only added render layer is Layer, and it draws everything the entity shows; LOD
        // switching is turned off.
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new Layer())
                .withLodConfig(AzLodConfig.DISABLED)
                .setShadowRadius(0.4F)
                .build(), context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(PrisonRealmEntity entity) {
        // The culling box grows by 12 blocks on every side, so the entity keeps rendering while
        // its own box is off screen but the cords or particles it draws toward the victim are
        // still visible.
        return entity.getBoundingBox().inflate(12.0D);
    }

    /** Delegates to {@link PrisonRules#opening}. */
    public static float opening(int phase, float age) {
        return PrisonRules.opening(phase, age);
    }

    private static final class Layer implements AzRenderLayer<UUID, PrisonRealmEntity> {
        /**
         * No pre-render or per-bone work is done; all drawing happens in render.
         */
        @Override
        public void preRender(AzRendererPipelineContext<UUID, PrisonRealmEntity> context) {
        }

        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, PrisonRealmEntity> context, AzBone bone) {
        }

        @Override
        public void render(AzRendererPipelineContext<UUID, PrisonRealmEntity> context) {
            // The order matters: facing is applied to the pose first, `root` is captured, and only
            // then is the release shrink pushed and popped. As a result, cords and particles use
            // the rotated frame but never the shrink.
            PrisonRealmEntity entity = context.animatable();
            float partial = context.partialTick();
            float age = PrisonVisualModel.age(entity, partial);
            float opening = opening(entity.phase(), age);
            PoseStack pose = context.poseStack();
            pose.pushPose();
            // Eye height depends on phase and age, so the rotation pivot can move during the
            // animation.
            float eye = (float) PrisonRealmEntity.eyeHeight(entity.phase(), age);
            Quaternionf facing = facing(entity, partial, age);
            // Rotate about the eye pivot, not the floor origin.
            pose.translate(0.0F, eye, 0.0F);
            pose.mulPose(facing);
            pose.translate(0.0F, -eye, 0.0F);
            // This pose is taken before the inner push, so the release scale below never reaches
            // the cords or particles.
            PoseStack.Pose root = pose.last();
            pose.pushPose();
            // Release phase: shrink the model to a point about the eye pivot.
            if (entity.phase() == 5) {
                float popping = PrisonRules.smooth(48.0F, 60.0F, age);
                // The clamp keeps the scale from reaching zero; if popping is 1, the model is
                // drawn at 0.001 size instead of collapsing to a degenerate matrix.
                float shrink = Math.max(0.001F, 1.0F - popping);
                pose.translate(0.0F, eye, 0.0F);
                pose.scale(shrink, shrink, shrink);
                pose.translate(0.0F, -eye, 0.0F);
            }
            PrisonVisualModel.draw(pose, context.multiBufferSource(), context.packedLight(), context.packedOverlay(),
                    entity.back(), PrisonVisualModel.timeline(entity.phase(), age), entity.tickCount + partial);
            pose.popPose();

            GojoLayers.Buffers buffers = new GojoLayers.Buffers();
            // ── Victim cords and particles ────────────────────────────
            float horizon = 0.38F + opening * 1.40F;
            // Cords are drawn only in the capture phase (2) and the release phase (5), and only
            // while the victim id resolves to a living entity in this level.
            if ((entity.phase() == 2 || entity.phase() == 5)
                    && entity.level().getEntity(entity.victim()) instanceof LivingEntity living) {
                cords(buffers.getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE)), root,
                        entity, living, partial, age,
                        facing, eye, horizon, context.packedLight(), context.packedOverlay());
            }
            Vector3f target = new Vector3f(0.0F, eye, 3.0F);
            if (entity.level().getEntity(entity.victim()) instanceof LivingEntity living) {
                // This is the offset from the gate's feet to the victim's mid-height, still in
                // world axes.
                Vec3 to = living.getPosition(partial).add(0.0D, living.getBbHeight() * 0.5D, 0.0D)
                        .subtract(entity.getPosition(partial));
                target = to.toVector3f();
            } else {
                target = new Vector3f(0.0F, eye, 1.2F);
            }
            // Particle target and camera are expressed in the gate's local frame.
            target.y -= eye;
            // The conjugate of the unit facing quaternion is its inverse. Subtracting eye first
            // and adding it back undoes the rotation about the same pivot it was applied around,
            // so the vector matches the already-rotated root pose.
            new Quaternionf(facing).conjugate().transform(target);
            target.y += eye;
            Vec3 viewPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // The camera goes through the same eye-pivot inverse rotation, so the particles
            // receive it in gate-local coordinates.
            Vector3f cameraLocal = viewPos.subtract(entity.getPosition(partial)).toVector3f();
            cameraLocal.y -= eye;
            new Quaternionf(facing).conjugate().transform(cameraLocal);
            cameraLocal.y += eye;
            // Particles are emitted from just in front of the gate centre at eye height, and they
            // share the buffer batch with the cords.
            PrisonParticles.draw(buffers, root, entity.phase(), age,
                    new Vector3f(0.0F, eye, 0.08F), target, cameraLocal, entity.getId());
            // Cords and particles are flushed together, and the outer push from the start of
            // render is popped after that.
            buffers.submit(context.multiBufferSource());
            pose.popPose();
        }
    }

    public static Quaternionf facing(PrisonRealmEntity entity, float partial, float age) {
        // In phases 1, 2 and 5 the gate aims at the victim; otherwise it uses the entity's own rotation.
        float yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        if ((entity.phase() == 1 || entity.phase() == 2 || entity.phase() == 5)
                && entity.level().getEntity(entity.victim()) instanceof LivingEntity living) {
            Vec3 player = entity.getPosition(partial).add(0.0D, PrisonRealmEntity.eyeHeight(entity.phase(), age), 0.0D);
            Vec3 target = living.getPosition(partial).add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 delta = target.subtract(player);
            if (delta.horizontalDistanceSqr() > 1.0E-10D)
                yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            if (delta.lengthSqr() > 1.0E-10D)
                pitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        }
        // Yaw is applied first and then pitch in the yawed frame, matching how the pose is rotated
        // in render.
        return new Quaternionf().rotateY((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(pitch));
    }

    private static void cords(VertexConsumer buffer, PoseStack.Pose pose, PrisonRealmEntity entity,
                              LivingEntity living, float partial, float age, Quaternionf facing, float eye, float horizon, int light, int overlay) {
        // Capture wraps eight cords around the victim and tightens them; release uses six looser cords
        // that retract toward their tips.
        boolean release = entity.phase() == 5;
        ClientPrisonRelease.Shape shape = ClientPrisonRelease.shape(living, partial);
        // When ClientPrisonRelease reports no shape, the victim is treated at its normal size and
        // position.
        float scale = shape == null ? 1.0F : shape.scale();
        Vec3 anchor = living.getPosition(partial).add(shape == null ? Vec3.ZERO : shape.offset());
        float victimHeight = living.getBbHeight() * scale;
        float victimWidth = living.getBbWidth() * scale;
        Vec3 origin = entity.getPosition(partial);
        Quaternionf inverse = new Quaternionf(facing).conjugate();
        // progress is how far along the approach path each cord has reached; wrap, tighten and
        // uncatch scale the helix length, the radius shrink and the pull back to the tips.
        float progress = release
                ? OrbMath.smoothstep(4.0F, 14.0F, age)
                : OrbMath.smoothstep(0.0F, 12.0F, age);
        float wrap = release ? 0.50F * progress : OrbMath.smoothstep(8.0F, 28.0F, age);
        float tighten = release ? 0.4F : OrbMath.smoothstep(14.0F, 60.0F, age);
        float uncatch = release ? OrbMath.smoothstep(42.0F, 56.0F, age) : 0.0F;
        // Nothing is drawn before the approach has started or after release has fully retracted
        // the cords.
        if (progress <= 0.0F || uncatch >= 1.0F) return;
        int cordCount = release ? 6 : 8;
        for (int index = 0; index < cordCount; index++) {
            int side = index % 2 == 0 ? 1 : -1;
            // Tips alternate sides by index parity. x is 1.1, 1.26 or 1.42 (from index % 3), and y
            // is horizon offset by -0.825, -0.275, 0.275 or 0.825 (from index % 4). For example,
            // index 3 gives x = -1.1 and y = horizon + 0.825.
            Vector3f tip = new Vector3f(side * (1.1F + (index % 3) * 0.16F), horizon + (index % 4 - 1.5F) * 0.55F, 0.04F);
            // seed is the fraction of victim height where the cord lands. In capture, 5 and 8
            // share no factor, so each of the eight cords gets a distinct slot; index 1 gives 0.10
            // + 0.78 × 5/7 ≈ 0.657. In release, (index × 3) % 6 is only 0 or 3, so the seeds are
            // only 0.25 or 0.55.
            float seed = release
                    ? 0.25F + 0.50F * (((index * 3) % cordCount) / (float) (cordCount - 1))
                    : 0.10F + 0.78F * (((index * 5) % cordCount) / (float) (cordCount - 1));
            float wrapX = victimWidth * 0.50F + 0.11F * scale;
            float shrink = 1.0F - 0.38F * tighten;
            // The radius is half the victim width plus 0.11 × scale, shrunk by up to 38% at full
            // tighten, plus 0.02.
            float radius = wrapX * shrink + 0.02F;
            // Multiples of about 2.4 radians spread the cords' starting angles around the victim
            // without lining up; capture adds a slow sway of ±0.25 radians.
            float phase = index * 2.39996F + (!release ? (float) Math.sin(age * 0.05F + index) * 0.25F : 0.0F);
            float turns = release ? 0.45F * side : 1.15F * side;
            ArrayList<Vector3f> points = new ArrayList<>();
            ArrayList<Float> widths = new ArrayList<>();
            Vector3f contact = local(helix(anchor, victimHeight, seed, radius, phase), origin, inverse, eye);
            int approachSteps = 14;
            // There are fifteen approach points from tip toward contact. Because track is u ×
            // progress, the path reaches the contact point only when progress is 1, and it stops
            // short of it before then.
            for (int step = 0; step <= approachSteps; step++) {
                float u = (float) step / approachSteps;
                float track = u * progress;
                Vector3f point = new Vector3f(tip).lerp(contact, track);
                float bend = (float) Math.sin(track * Math.PI);
                float drift = 0.35F * (1.0F - progress) + 0.10F;
                // The side wiggle and upward arch both follow sin(track·π), so they vanish at both
                // ends; the wiggle amplitude falls from 0.45 to 0.10 as progress completes.
                point.add(side * bend * drift * (float) Math.sin(track * 9.0F - age * 0.70F), bend * 0.22F, 0.0F);
                points.add(point);
                // Width tapers from 0.08 at the tip to 0.03 where track reaches 1.
                widths.add(0.030F + 0.050F * (1.0F - track));
            }
            // The wrap is added only after the approach has essentially finished. It covers
            // eighteen helix samples spanning `turns × wrap` revolutions, which is up to 1.15
            // turns in capture and at most 0.45 × 0.5 turns in release.
            if (progress >= 0.999F && wrap > 0.0F) {
                int helixSteps = 18;
                for (int step = 1; step <= helixSteps; step++) {
                    float u = (float) step / helixSteps * wrap;
                    float heightSeed = release ? seed : seed + (u - 0.5F) * 0.08F;
                    Vec3 sample = helix(anchor, victimHeight, heightSeed, radius,
                            phase + turns * (float) Math.PI * 2.0F * u);
                    points.add(local(sample, origin, inverse, eye));
                    widths.add(0.026F + 0.010F * (1.0F - u));
                }
            }
            if (uncatch > 0.0F) {
                // During release every point slides toward its tip, so at uncatch 1 the whole cord
                // collapses onto it, matching the early return above.
                for (Vector3f point : points) point.lerp(tip, uncatch);
            }
            int pointCount = points.size();
            Vector3f[] path = points.toArray(new Vector3f[0]);
            float[] pathWidths = new float[pointCount];
            for (int step = 0; step < pointCount; step++) {
                // Math.max keeps the divisor at least 1 even for a single-point path.
                float u = (float) step / Math.max(1, pointCount - 1);
                // Only the positive half of a travelling sine is used, so bulges of up to 35%
                // extra width run along the cord; the whole cord also fades in over the first six
                // ticks of age.
                float slack = Math.max(0.0F, (float) Math.sin(u * 16.0F + age * 0.55F));
                pathWidths[step] = widths.get(step) * (1.0F + 0.35F * slack * slack)
                        * OrbMath.smoothstep(0.0F, 6.0F, age) * (1.0F - 0.60F * uncatch);
            }
            // A tube needs at least two points to form a segment.
            if (pointCount > 1) tendril(buffer, pose, path, pathWidths, light, overlay);
        }
    }

    private static Vec3 helix(Vec3 anchor, float height, float seed, float radius, float angle) {
        return anchor.add(Math.cos(angle) * radius, height * seed, Math.sin(angle) * radius);
    }

    private static Vector3f local(Vec3 value, Vec3 origin, Quaternionf inverse, float eye) {
        Vector3f local = value.subtract(origin).toVector3f();
        local.y -= eye;
        inverse.transform(local);
        local.y += eye;
        return local;
    }

    private static void tendril(VertexConsumer buffer, PoseStack.Pose pose, Vector3f[] points,
                                float[] widths, int light, int overlay) {
        int ringSides = 6;
        // Each path point gets a six-vertex ring in the plane perpendicular to the local direction
        // of the path.
        Vector3f[][] rings = new Vector3f[points.length][ringSides];
        for (int index = 0; index < points.length; index++) {
            // The direction is a central difference, clamped to a one-sided difference at the
            // ends; coincident neighbours fall back to +Z.
            Vector3f axis = new Vector3f(points[Math.min(index + 1, points.length - 1)])
                    .sub(points[Math.max(0, index - 1)]);
            if (axis.lengthSquared() < 1.0E-8F) axis.set(0.0F, 0.0F, 1.0F);
            axis.normalize();
            // The helper axis switches from up to +X when the path is nearly vertical, so the
            // cross product never collapses to zero.
            Vector3f basisA = new Vector3f(axis).cross(Math.abs(axis.y) < 0.9F
                    ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
            Vector3f basisB = new Vector3f(axis).cross(basisA).normalize();
            for (int side = 0; side < ringSides; side++) {
                // Ring vertices are spaced 60° apart, each at the point's width from the path.
                float angle = side * (float) Math.PI / 3.0F;
                rings[index][side] = new Vector3f(points[index])
                        .fma(widths[index] * (float) Math.cos(angle), basisA)
                        .fma(widths[index] * (float) Math.sin(angle), basisB);
            }
        }
        // Each pair of neighbouring rings is joined by six quads; a quad whose first triangle has
        // no area is skipped so normalize never sees a zero vector.
        for (int station = 0; station < points.length - 1; station++) {
            for (int side = 0; side < ringSides; side++) {
                Vector3f a = rings[station][side];
                Vector3f b = rings[station][(side + 1) % ringSides];
                Vector3f c = rings[station + 1][(side + 1) % ringSides];
                Vector3f d = rings[station + 1][side];
                Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
                if (normal.lengthSquared() < 1.0E-10F) continue;
                normal.normalize();
                for (Vector3f vertex : new Vector3f[]{a, b, c, d}) {
                    // Every tube vertex has the same opaque ARGB colour and samples the centre of
                    // the texture, so the tube renders as a flat tint.
                    buffer.addVertex(pose, vertex.x, vertex.y, vertex.z)
                            .setColor(0xFF722B30).setUv(0.5F, 0.5F).setOverlay(overlay)
                            .setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    private static void point(VertexConsumer buffer, PoseStack.Pose pose, Vector3f point, float u, float v, int color) {
        // Every vertex emitted through this helper gets the normal (0, 0, 1), whatever face it
        // belongs to.
        OrbGeometry.vertex(buffer, pose, point.x, point.y, point.z, u, v, color, 0.0F, 0.0F, 1.0F);
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int color) {
        // Corners are passed in winding order, with UVs running around the full texture.
        point(buffer, pose, a, 0.0F, 1.0F, color);
        point(buffer, pose, b, 1.0F, 1.0F, color);
        point(buffer, pose, c, 1.0F, 0.0F, color);
        point(buffer, pose, d, 0.0F, 0.0F, color);
    }

    /**
     * The eight corners are built from the two opposite points. The six quads cover the z0, z1,
     * x0, x1, y1 and y0 faces in that order, each wound so it faces outward.
     */
    public static void box(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1,
                           float z1, int color) {
        Vector3f a = new Vector3f(x0, y0, z0);
        Vector3f b = new Vector3f(x1, y0, z0);
        Vector3f c = new Vector3f(x1, y1, z0);
        Vector3f d = new Vector3f(x0, y1, z0);
        Vector3f e = new Vector3f(x0, y0, z1);
        Vector3f f = new Vector3f(x1, y0, z1);
        Vector3f g = new Vector3f(x1, y1, z1);
        Vector3f h = new Vector3f(x0, y1, z1);
        quad(buffer, pose, b, a, d, c, color);
        quad(buffer, pose, e, f, g, h, color);
        quad(buffer, pose, a, e, h, d, color);
        quad(buffer, pose, f, b, c, g, color);
        quad(buffer, pose, d, h, g, c, color);
        quad(buffer, pose, a, b, f, e, color);
    }

}
