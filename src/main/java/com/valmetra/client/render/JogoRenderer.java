/*
 * Draws every visual for a Jogo entity, chosen by the entity's kind and phase, through one custom
 * render layer on an otherwise empty AzureLib model. The layer's render method reads age, position
 * and camera once, works out an alpha fade, then calls the shared primitives jet, flames and tube
 * below along with helpers in OrbGeometry, WorldEnergyMesh, MeteorVisuals and JogoMesh. All
 * geometry goes into one GojoLayers.Buffers created per frame and is handed to the frame's buffer
 * source at the end. The pose stack stays at the entity origin, so every point is given relative
 * to the entity, and each scale or rotation is pushed and popped around the draw that needs it.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientJogo;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.jogo.JogoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Renders Jogo's techniques (fire jets, ember insects, meteors and impact flames) through a single render layer. */
public final class JogoRenderer extends AzEntityRenderer<JogoEntity> {
    /**
     * Turns off shadows and LOD and registers the layer below, so everything visible comes from
     * Layer.render rather than from the base model.
     */
    public JogoRenderer(EntityRendererProvider.Context context) {
        super(
                AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                        .addRenderLayer(new Layer())
                        .setShadowRadius(0)
                        .withLodConfig(AzLodConfig.DISABLED)
                        .build(),
                context
        );
    }

    @Override
    protected AABB getBoundingBoxForCulling(JogoEntity entity) {
        // Widens the culling box far past the hitbox so that flames, jets and coronas reaching
        // outside it are not culled early: kind 2 gets 42 blocks on each side, every other kind
        // 18, which matches the 18-block jet cut-off in render.
        return entity.getBoundingBox().inflate(entity.kind() == 2 ? 42.0 : 18.0);
    }

    /**
     * Only render draws anything; the pipeline still calls the two empty hooks.
     */
    private static final class Layer implements AzRenderLayer<UUID, JogoEntity> {
        @Override
        public void preRender(AzRendererPipelineContext<UUID, JogoEntity> context) {
        }

        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, JogoEntity> context, AzBone bone) {
        }

        @Override
        public void render(AzRendererPipelineContext<UUID, JogoEntity> context) {
            // Nothing is drawn into the shader pack's shadow pass, so these additive effects cast
            // no shadows.
            if (ShaderPackCompat.shadowPass()) {
                return;
            }

            JogoEntity window = context.animatable();
            Minecraft client = Minecraft.getInstance();
            // Age is the partial-tick-smoothed lifetime from ClientJogo, and it drives every fade,
            // spin and wobble below.
            float age = ClientJogo.age(window, context.partialTick());
            Vec3 origin = window.getPosition(context.partialTick());
            Vec3 cameraPosition = client.gameRenderer.mainCamera().position();
            // The camera position is taken relative to the entity origin because all geometry here
            // is built in that same local space, and the streak and sphere helpers use it to face
            // the viewer.
            Vector3f cameraRelative = cameraPosition.subtract(origin).toVector3f();
            // Collects every vertex for this frame, and only reaches the real buffer source in the
            // submit call at the end, so all drawing has to happen before that call.
            GojoLayers.Buffers buffers = new GojoLayers.Buffers();
            PoseStack poses = context.poseStack();

            // Phase 3 fades out over the first eight age units and every other phase fades in over
            // five; phase 2 replaces this value just below.
            float alpha = window.phase() == 3
                    ? 1f - OrbMath.smoothstep(0f, 8f, age)
                    : OrbMath.smoothstep(0f, 5f, age);

            // Alpha stays at full until age 12 and falls to zero by age 44, while the impact
            // radius grows from zero to the entity radius over the first 12 units.
            if (window.phase() == 2) {
                // Impact phase: flames spread out as the radius grows, then fade.
                alpha = 1f - OrbMath.smoothstep(12f, 44f, age);
                float impact = (float) window.radius() * OrbMath.smoothstep(0f, 12f, age);
                boolean meteor = window.kind() == 2;

                // The flame ring sits a quarter of the impact radius above the ground at 0.85 of
                // that radius. A meteor asks for 64 strands and anything else for 22, before the
                // client effect setting scales the count.
                flames(buffers, poses, new Vector3f(0f, impact * 0.25f, 0f), cameraRelative, age, impact * 0.85f, alpha, meteor ? 64 : 22);

                if (meteor) {
                    MeteorVisuals.impact(buffers.target(poses.last()), cameraRelative, age, (float) window.radius(), window.getId());

                    // The extra fire dome is flattened to 65% height. Push and pop keep that scale
                    // off the pose used by later draws and by the final submit.
                    poses.pushPose();
                    poses.scale(1f, 0.65f, 1f);
                    OrbGeometry.sphere(buffers.getBuffer(GojoShaders.jogoFire()), poses.last(), 0f, impact * 0.20f, 0f, impact * 0.80f,
                            14, 32, cameraRelative, 0xFFBE39, alpha * 0.80f, age0 -> 0.30f + 0.60f * age0, age * 0.018f, 0f);
                    poses.popPose();
                }
            } else if (window.kind() == 1) {
                // Twin fire jets, drawn only while the owner is a loaded living entity.
                if (client.level.getEntity(window.ownerId()) instanceof LivingEntity) {
                    // Side -1 and 1 give the two jets, and side also serves as the jet seed and
                    // shifts the flame age by four units so the two sides do not move in step.
                    for (int side : new int[]{-1, 1}) {
                        ClientJogo.Jet jet = ClientJogo.jet(window, side, context.partialTick());
                        // Jet endpoints are in world space, so they are moved into the
                        // entity-local frame that the pose stack is in.
                        Vector3f start = jet.origin().subtract(origin).toVector3f();
                        Vector3f end = jet.end().subtract(origin).toVector3f();
                        // A jet longer than 18 blocks is skipped, and so is its flame, which keeps
                        // jet geometry inside the 18-block culling margin.
                        if (end.distance(start) > 18f) {
                            continue;
                        }
                        jet(buffers, poses, start, end, cameraRelative, age, alpha, side);
                        // The flame sits 0.18 blocks down the jet from its start; when start and
                        // end coincide the direction cannot be normalized, so the start itself is
                        // used.
                        flames(
                                buffers,
                                poses,
                                end.distance(start) < 0.01f ? new Vector3f(start) : new Vector3f(start).fma(0.18f, new Vector3f(end).sub(start).normalize()),
                                cameraRelative,
                                age + side * 4,
                                0.32f,
                                alpha,
                                6
                        );
                    }
                }
            } else if (window.kind() == 0) {
                // Three ember insects bobbing in a loose line, facing along the look direction.
                float heading = (float) Math.atan2(-window.look().x, -window.look().z);
                // Insects sit at x -0.45, 0 and 0.45, the middle one 0.35 ahead of the outer two.
                // Each bobs by up to 0.12 on its own sine phase and is shrunk to 60% while alpha
                // is zero.
                for (int segment = 0; segment < 3; ++segment) {
                    poses.pushPose();
                    poses.translate((segment - 1) * 0.45, Math.sin(age * 0.16 + segment * 2) * 0.12, segment == 1 ? 0.0 : 0.35);
                    poses.mulPose(Axis.YP.rotation(heading));
                    float segmentScale = 0.60f + 0.40f * alpha;
                    poses.scale(segmentScale, segmentScale, segmentScale);
                    // The small offset of 0.8 per segment keeps the mesh animation of the three
                    // insects out of sync.
                    JogoMesh.draw("ember_insect", buffers.getBuffer(HometownShaders.jogoMesh()), poses, age + segment * 0.8f, alpha);
                    poses.popPose();
                }
            } else {
                poses.pushPose();
                // Kind 3 is a rock scaled by the entity size; otherwise a meteor that grows over time.
                boolean rock = window.kind() == 3;
                // A rock's scale comes from the entity size (size 10 gives 1.5), while a meteor's
                // comes from ClientJogo.meteorScale at the current age; the meteor is also
                // stretched 6% upward.
                float meteorScale = rock ? 0.15f * window.size() : ClientJogo.meteorScale(window, age);
                poses.scale(meteorScale, rock ? meteorScale : meteorScale * 1.06f, meteorScale);
                // The body turns 0.012 radians per age unit. A non-rock in phase 1 starts 96 age
                // units further on, a 1.152-radian offset, and a fixed 0.12-radian tilt about Z
                // follows.
                poses.mulPose(Axis.YP.rotation((!rock && window.phase() == 1 ? 96f + age : age) * 0.012f));
                poses.mulPose(Axis.ZP.rotation(0.12f));
                JogoMesh.draw("jogo_meteor", buffers.getBuffer(HometownShaders.jogoMesh()), poses, age, alpha);
                // The pose is popped before the shell and flames, which multiply meteorScale into
                // their radii themselves and so would otherwise be scaled twice.
                poses.popPose();

                // Fire shell around the body.
                OrbGeometry.sphere(
                        buffers.getBuffer(GojoShaders.jogoFire()),
                        poses.last(),
                        0, 0, 0,
                        3.45f * meteorScale,
                        14,
                        32,
                        cameraRelative,
                        0xFFB42A,
                        alpha * 0.85f,
                        age0 -> 0.25f + 0.60f * age0,
                        age * 0.030f,
                        0.14f
                );

                // Flames surround the body at 4.2 times its scale, with 12 requested strands for a
                // rock and 52 for a meteor.
                flames(buffers, poses, new Vector3f(), cameraRelative, age, 4.2f * meteorScale, alpha, rock ? 12 : 52);

                // Meteor only: a corona plus a ring of arcing filaments.
                if (window.kind() == 2) {
                    // Adapts the local buffers to the corona helper's target type, always feeding
                    // it the current pose.
                    RedVisuals.Target redTarget = (type, consumer) -> consumer.accept(poses.last(), buffers.getBuffer(type));
                    float coronaScale = 3.9f * meteorScale;
                    WorldEnergyMesh.corona(
                            redTarget,
                            new Vector3f(),
                            coronaScale,
                            age,
                            window.getId(),
                            alpha * 0.67f,
                            0xFFD369,
                            7
                    );
                    // The strand count comes from the client effect setting on a base of 12, and
                    // each strand is turned a further fixed angle from the one before.
                    for (int strand = 0; strand < ClientConfig.effectCount(12); ++strand) {
                        float seed = strand * 2.399963f;
                        // Each filament starts on an ellipse of radius three times the scale, with
                        // a height that swings by up to twice the scale.
                        Vector3f ringPoint = new Vector3f(
                                (float) Math.cos(seed) * 3.0f * meteorScale,
                                (float) Math.sin(seed * 0.7) * 2.0f * meteorScale,
                                (float) Math.sin(seed) * 3.0f * meteorScale
                        );
                        Vector3f direction = new Vector3f((float) Math.cos(seed), 0.5f, (float) Math.sin(seed)).normalize();
                        // The arc length swings between 0.40 and 0.70 times the scale, each strand
                        // on its own phase.
                        float span = meteorScale
                                * (0.55f + 0.15f * (float) Math.sin(age * 0.09f + strand));
                        Vector3f[] points = WorldEnergyMesh.arc(
                                ringPoint,
                                direction,
                                span,
                                0f,
                                4.5f,
                                18
                        );
                        // The same arc is drawn twice, a wide dim outer tube under a narrow bright
                        // core.
                        WorldEnergyMesh.tube(
                                buffers.getBuffer(GojoShaders.filament()),
                                poses.last(),
                                points,
                                0.12f * meteorScale,
                                0xEE5418,
                                alpha * 0.37f
                        );
                        WorldEnergyMesh.tube(
                                buffers.getBuffer(GojoShaders.filament()),
                                poses.last(),
                                points,
                                0.052f * meteorScale,
                                0xFFBF5B,
                                alpha * 0.83f
                        );
                    }
                }
            }

            // Hands everything collected this frame to the buffer source; anything drawn after
            // this line would not be submitted.
            buffers.submit(context.multiBufferSource());
        }
    }

    // ---- primitives -----------------------------------------------------

    /** A six-sided tube around {@code points}, lying in the XZ plane, with per-point width and color. */
    public static void tube(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vector3f[] points,
            float[] widths,
            int[] colors
    ) {
        // Every segment between neighbouring points gets six side quads. Corners 0 and 1 lie on
        // point i and corners 2 and 3 on point i+1, while corners 1 and 2 take the next side
        // angle, so each quad closes its sixth of the ring. Fewer than two points draw nothing,
        // and widths and colors need at least as many entries as points.
        for (int i = 0; i < points.length - 1; i++) {
            for (int side = 0; side < 6; side++) {
                for (int corner = 0; corner < 4; corner++) {
                    int n = i + (corner >= 2 ? 1 : 0);
                    int s0 = side + (corner == 1 || corner == 2 ? 1 : 0);
                    // Steps one sixth of a full turn; the ring always lies flat in XZ around each
                    // point, so the normal has no Y part and u runs from 0 to 1 around it.
                    float angle = s0 * 6.2831855f / 6f;
                    float cx = (float) Math.cos(angle), cz = (float) Math.sin(angle);
                    Vector3f point = points[n];
                    // The ring radius is 0.42 of the point's width, so a width of 1 gives a tube
                    // 0.84 across.
                    float r = widths[n] * 0.42f;
                    OrbGeometry.vertex(vc, pose, point.x + cx * r, point.y, point.z + cz * r, s0 / 6f, n / (float) (points.length - 1), colors[n], cx, 0, cz);
                }
            }
        }
    }

    /**
     * Builds seven streaks from start to end in one filament buffer: a straight core and six
     * strands spiralling around it. They widen toward the end and taper to nothing at both tips.
     */
    public static void jet(
            GojoLayers.Buffers buffers,
            PoseStack poses,
            Vector3f start,
            Vector3f end,
            Vector3f cameraRelative,
            float age,
            float alpha,
            int seed
    ) {
        Vector3f delta = new Vector3f(end).sub(start);
        float length = delta.length();
        // A jet shorter than 0.01 is dropped, since its direction could not be normalized.
        if (length < 0.01f) {
            return;
        }

        Vector3f direction = new Vector3f(delta).normalize();
        // Perpendicular basis around the jet axis; falls back to X for a vertical jet.
        Vector3f across = new Vector3f(direction).cross(0f, 1f, 0f);
        if (across.lengthSquared() < 1e-3f) {
            across.set(1, 0, 0);
        }
        across.normalize();
        Vector3f up = new Vector3f(across).cross(direction).normalize();
        int pieces = 28;
        VertexConsumer conductor = buffers.getBuffer(GojoShaders.filament());

        // Strand 0 is the straight core; the others spiral around it, widening toward the end.
        for (int conductor_index = 0; conductor_index < 7; ++conductor_index) {
            Vector3f[] points = new Vector3f[pieces];
            float[] widths = new float[pieces];
            int[] colors = new int[pieces];
            for (int i = 0; i < pieces; ++i) {
                float t = i / (float) (pieces - 1);
                // The phase runs 17 radians along the jet and moves with age, so the spiral seems
                // to flow; each strand and each seed shifts it.
                float orbit = t * 17f - age * 0.55f + conductor_index * 1.8f + seed;
                // Strand 0 has zero drift and stays on the axis, while the others move from 0.06
                // out to 0.50 blocks off it between start and end.
                float drift = (0.06f + t * 0.44f) * (conductor_index == 0 ? 0 : 1);
                points[i] = new Vector3f(start)
                        .fma(t, delta)
                        .fma((float) Math.sin(orbit) * drift, across)
                        .fma((float) Math.cos(orbit * 0.86) * drift, up);
                // Width rises from 0.12 to 0.44, or 70% of that off the core, and is scaled by
                // alpha. It fades in over the first 5.5% of the length and out over the last 14%,
                // so both ends reach zero.
                widths[i] = (0.12f + t * 0.32f)
                        * (conductor_index == 0 ? 1.0f : 0.7f)
                        * alpha
                        * OrbMath.smoothstep(0f, 0.055f, t)
                        * (1f - OrbMath.smoothstep(0.86f, 1f, t));
                // The core is pale and nearly opaque, while the other strands alternate between
                // two oranges by index parity at 70% alpha.
                colors[i] = OrbMath.argb(
                        conductor_index == 0 ? 0xFFF1AF : conductor_index % 2 == 0 ? 0xFF992B : 0xF34D13,
                        conductor_index == 0 ? 0.95f * alpha : 0.70f * alpha
                );
            }
            OrbGeometry.streak(conductor, poses.last(), points, widths, colors, pieces, cameraRelative);
        }
    }

    public static void flames(
            GojoLayers.Buffers buffers,
            PoseStack poses,
            Vector3f center,
            Vector3f cameraRelative,
            float age,
            float radius,
            float alpha,
            int strands
    ) {
        VertexConsumer conductor = buffers.getBuffer(GojoShaders.filament());
        // Whatever the effect setting returns, at least six strands are drawn.
        strands = Math.max(6, ClientConfig.effectCount(strands));
        for (int strand = 0; strand < strands; ++strand) {
            Vector3f[] points = new Vector3f[9];
            float[] widths = new float[9];
            int[] colors = new int[9];
            // Each strand starts a fixed angle further round, and age turns the whole crown
            // slowly.
            float a = strand * 2.399963f;
            for (int i = 0; i < 9; ++i) {
                float t = i / 8f;
                // Each strand's reach sits between 0.30 and 1.00 of the radius and shrinks to 60%
                // of that at the tip, so the flames lean inward as they rise.
                float major = radius * (0.65f + 0.35f * (float) Math.sin(strand * 2.7)) * (1f - t * 0.4f);
                // Height runs from -0.56 to +1.04 times the radius along the strand, plus a 0.13
                // wobble; for radius 1, point 0 sits 0.56 below the centre and point 8 sits 1.04
                // above.
                points[i] = new Vector3f(center).add(
                        (float) Math.cos(a + t * 0.7 + age * 0.025) * major,
                        (t - 0.35f) * radius * 1.6f + (float) Math.sin(age * 0.2 + strand + t * 7f) * 0.13f,
                        (float) Math.sin(a + t * 0.7 + age * 0.025) * major);
                // sin(t·π) makes the width zero at both ends and largest halfway along.
                widths[i] = radius * 0.13f * (float) Math.sin(t * Math.PI) * alpha;
                // The first three points are a pale yellow core colour, and the rest alternate
                // between two oranges by strand parity.
                colors[i] = OrbMath.argb(i < 3 ? 0xFFF0A6 : strand % 2 == 0 ? 0xFFBC32 : 0xEF4610, alpha * 0.80f);
            }
            OrbGeometry.streak(conductor, poses.last(), points, widths, colors, 9, cameraRelative);
            // Only even strands also get a solid tube in the fire buffer, which halves the extra
            // geometry.
            if (strand % 2 == 0) {
                tube(
                        buffers.getBuffer(GojoShaders.jogoFire()),
                        poses.last(),
                        points,
                        widths,
                        colors
                );
            }
        }
    }
}
