/*
 * Draws a charging sphere that fires a layered beam, all built on the client from interpolated
 * entity values. extractRenderState copies age, fade, length, direction and the visual origin's
 * offset from the entity position into a State. submit then moves the camera into origin-relative
 * space and has draw fill a fresh GojoLayers.Buffers under an identity pose. Only if draw returns
 * true are those buffers submitted, translated by the offset. draw handles the sphere, arcs and
 * beam, and hands the blocked-tip effects to contact.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class RikaLoveBeamRenderer extends EntityRenderer<RikaLoveBeamEntity, RikaLoveBeamRenderer.State> {

    public RikaLoveBeamRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public State createRenderState() { return new State(); }

    @Override protected AABB getBoundingBoxForCulling(RikaLoveBeamEntity entity) {
        // The box runs from the entity position to 28.08 units along direction, the same cap
        // freeLength uses, then grows by 6 on each side so wide rings and auras near either end
        // are not culled.
        return new AABB(entity.position(), entity.position().add(entity.direction().scale(28.080000000000002)))
                .inflate(6.0);
    }

    @Override public void extractRenderState(RikaLoveBeamEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.age = entity.visualAge(partial);
        state.fade = entity.fade(partial);
        state.length = entity.visualLength(partial);
        state.direction.set(entity.visualDirection(partial).toVector3f());
        Vec3 origin = entity.visualOrigin(partial);
        // The offset is stored relative to the interpolated render position (state.x/y/z), so all
        // geometry can be built around the beam origin and moved into place once in submit.
        state.offset.set((float) (origin.x - state.x), (float) (origin.y - state.y), (float) (origin.z - state.z));
    }

    private static float sin(float value) { return (float) Math.sin(value); }
    private static float cos(float value) { return (float) Math.cos(value); }

    /**
     * Returns dir*along plus a circle offset of the given radius in the plane of the two basis
     * vectors; with angle 0 and radius 0 the point lies on the beam axis at distance along.
     */
    private static Vector3f point(Vector3f dir, Vector3f[] basis, float along, float angle, float radius) {
        return new Vector3f(dir).mul(along)
                .add(new Vector3f(basis[0]).mul(cos(angle) * radius))
                .add(new Vector3f(basis[1]).mul(sin(angle) * radius));
    }

    /**
     * Length the beam could reach if unblocked: 0 up to age 140, then 4 units per tick, capped at
     * 28.08. At age 145 this is (145-140)*4 = 20; at age 150 the 40 is capped to 28.08.
     */
    public static float freeLength(float age) {
        return (float) Math.min(28.080000000000002, Math.max(0f, age - 140f) * 4.0);
    }

    @Override public void submit(State state, PoseStack poseStack, SubmitNodeCollector cmds, CameraRenderState camera) {
        // The camera is made relative to the beam origin, not the entity, so it matches the
        // identity-pose geometry draw builds; subtracting offset undoes the translate applied
        // later.
        Vector3f cam = new Vector3f((float) (camera.pos.x - state.x), (float) (camera.pos.y - state.y), (float) (camera.pos.z - state.z))
                .sub(state.offset);
        var buffers = new GojoLayers.Buffers();
        // Distortion is asked for only after age 140, when the beam can be firing, and only if
        // GojoShaders.distortion() allows it.
        if (!draw(buffers, new PoseStack().last(), state.age, state.fade, state.length, state.direction,
                cam, state.age > 140f && GojoShaders.distortion())) return;
        // The push/pop pair keeps the translate to this beam so the caller's poseStack is
        // unchanged afterwards.
        poseStack.pushPose();
        poseStack.translate(state.offset.x, state.offset.y, state.offset.z);
        buffers.submit(cmds, poseStack);
        poseStack.popPose();
    }

    /**
     * Returns false without touching buffers when intro is not positive, which tells submit to
     * skip the pose work. Otherwise it always draws the sphere and arcs, and the beam parts only
     * while firing.
     */
    public static boolean draw(GojoLayers.Buffers buffers, PoseStack.Pose pose, float age, float fade, float length,
                               Vector3f direction, Vector3f cam, boolean distort) {
        // intro multiplies the fade and age factors, so any zero in either stops all drawing.
        float intro = OrbMath.smootherstep(fade) * OrbMath.smoothstep(5f, 28f, age);
        if (intro <= 0f) return false;
        Vector3f dir = direction;
        Vector3f[] basis = OrbGeometry.basis(new Vector3f(dir));
        float age0 = age;
        float chargeT = OrbMath.smoothstep(0f, 140f, age0);
        // The sphere base size runs from 0.16 at chargeT 0 to 0.89 at chargeT 1, scaled by a small
        // pulse and intro.
        float chargeBase = 0.16f + 0.73f * chargeT;
        float heartPulse = 1f + 0.035f * sin(age0 * 0.27f);
        float sphereR = chargeBase * heartPulse * intro;
        VertexConsumer sphereC = buffers.getBuffer(GojoShaders.plasmaSphere(BlueSphereLayer.WHITE));
        VertexConsumer add = buffers.getBuffer(GojoShaders.filament());
        // Firing needs both age past 140 and a positive length, so a zero-length beam still shows
        // only the sphere; fireT is then 0, which makes fireExpand 1.
        boolean firing = age0 > 140f && length > 0f;
        float firedAge = Math.max(0f, age0 - 140f);
        float fireT = firing ? 1f - OrbMath.smoothstep(0f, 16f, firedAge) : 0f;
        float sizePulse = 1f + 0.05f * sin(age0 * 0.93f) + 0.035f * sin(age0 * 0.23f);
        float fireExpand = 1f + 0.38f * fireT;
        float expand = fireExpand * sizePulse;

        // Plasma sphere with a soft outer aura.
        OrbGeometry.sphere(sphereC, pose, 0f, 0f, 0f, sphereR * (firing ? 1.12f + 0.50f * fireT : 1f),
                14, 24, cam, 0xF3A1DA, intro, f -> 1f, age0 * 0.060f, 0.48f);
        // The second sphere is the aura: larger than the core and drawn at much lower alpha, about
        // 0.19 to 0.24 of intro.
        OrbGeometry.sphere(sphereC, pose, 0f, 0f, 0f, sphereR * (firing ? 1.55f + 0.90f * fireT : 1.30f),
                12, 20, cam, 0x9C56F4, intro * (firing ? 0.24f : 0.19f), f -> 1f, -age0 * 0.045f, 0.62f);

        // Colour arcs wrapping the charging sphere.
        int charges = Math.max(4, ClientConfig.effectCount(8));
        // Each arc's start angle is shifted by i*6.283/charges, so the arcs are spread evenly
        // round the axis; at least 4 are drawn whatever the config returns.
        for (int i = 0; i < charges; i++) {
            Vector3f[] points = new Vector3f[25];
            float[] widths = new float[25];
            int[] colours = new int[25];
            for (int j = 0; j < points.length; j++) {
                // fraction runs 0 to 1 over the 25 points (j/24), placing the arc from
                // -0.45*sphereR to +0.45*sphereR along the axis.
                float fraction = j / 24f;
                float angle = fraction * 5.6f + i * 6.283f / charges + age0 * 0.038f;
                float radius = (sphereR + 0.90f * (1f - fraction) * chargeT)
                        * (1f + 0.060f * sin(age0 * 0.17f + fraction * 17f + i));
                points[j] = point(dir, basis, (fraction - .5f) * sphereR * .9f, angle, radius);
                // sin(fraction*PI) is 0 at j=0 and j=24, so each arc tapers to nothing at both
                // ends.
                widths[j] = (0.018f + 0.018f * chargeT) * sin(fraction * (float) Math.PI) * intro;
                colours[j] = OrbMath.argb(i % 2 == 0 ? 0xFFE3F6 : 0xC477FF, intro * .75f);
            }
            OrbGeometry.streak(add, pose, points, widths, colours, points.length, cam);
        }

        if (firing) {
            int n = 41;
            // The lens ribbon is built at radius 0, so it sits on the axis; its width falls to 0.6
            // of full at the tip, since 1-0.40*1^10 = 0.6.
            if (distort) {
                Vector3f[] lens = new Vector3f[n];
                float[] lensW = new float[n];
                int[] lensC = new int[n];
                for (int i = 0; i < n; i++) {
                    float t = i / (float) (n - 1);
                    lens[i] = point(dir, basis, length * t, 0f, 0f);
                    lensW[i] = (4.2f * expand + 0.8f * fireT) * intro
                            * (1f - 0.40f * (float) Math.pow(t, 10));
                    lensC[i] = GojoShaders.warp(0.16f, 0.07f, 0.50f,
                            intro * (0.30f + 0.25f * fireT) * OrbMath.smoothstep(0f, 0.04f, t));
                }
                OrbGeometry.streak(buffers.getBuffer(GojoShaders.warpRibbon()), pose, lens, lensW, lensC, n, cam);
                // Ignition distortion ring pushed forward right after firing.
                if (fireT > 0.01f) {
                    float wake = 1f - fireT;
                    VertexConsumer ring = buffers.getBuffer(GojoShaders.ring());
                    OrbGeometry.card(ring, pose, new Vector3f(dir).mul(0.4f + 2.2f * wake),
                            basis[0], basis[1], 1.20f + 7.5f * wake,
                            GojoShaders.warp(1.0f, 0.12f, 0.55f, fireT * 0.85f));
                }
            }

            // Layered core bands followed by spiralling outer strands.
            int strands = Math.max(5, ClientConfig.effectCount(9));
            Vector3f[] points = new Vector3f[n];
            float[] width = new float[n];
            int[] colour = new int[n];
            // These three tables have exactly five entries, matching the five core passes where
            // band < 5 indexes them.
            float[] layerWidth = {5.00f, 3.40f, 2.00f, 1.00f, 0.48f};
            int[] layerColour = {0x7A3FD6, 0x9951EF, 0xF29DDE, 0xFFD6F4, 0xFFFFFF};
            float[] layerAlpha = {.10f, .28f, .80f, .90f, 1f};
            // The same points, width and colour arrays are refilled for each band after the
            // previous streak call, so a pass must be fully written before it is handed to streak.
            for (int band = 0; band < strands + 5; band++) {
                boolean core = band < 5;
                for (int i = 0; i < n; i++) {
                    float t = i / (float) (n - 1);
                    float angle = -age0 * .21f + t * 20f + band * 1.13f;
                    // Core bands stay on the axis at radius 0 and differ only in width, colour and
                    // alpha; outer strands wobble around radius 1.02 scaled by intro and expand.
                    float r = core ? 0f
                            : (1.02f + .14f * sin(age0 * .16f + t * 16f + band)
                                + .06f * sin(t * 75f - age0 * .31f)) * intro * expand;
                    points[i] = point(dir, basis, length * t, angle, r);
                    float wave = 1f + .08f * sin(age0 * .36f - t * 30f) + .05f * sin(age0 * 1.7f - t * 55f);
                    // At t=1 the tip taper is 1-0.35 = 0.65, narrowing every band slightly at the
                    // far end.
                    float tipTaper = 1f - .35f * (float) Math.pow(t, 12);
                    width[i] = (core ? layerWidth[band] * expand : .09f) * intro * wave * tipTaper;
                    colour[i] = OrbMath.argb(core ? layerColour[band] : (band % 2 == 0 ? 0xE7BEFF : 0xB36AF6),
                            intro * (core ? layerAlpha[band] : .55f));
                }
                OrbGeometry.streak(add, pose, points, width, colour, n, cam);
            }

            // Muzzle shockwaves and travelling pressure bands near the origin.
            for (int i = 0; i < 3; i++) {
                // The three shockwaves start 3 ticks apart and each lasts 16 ticks; at firedAge 5,
                // i=0 gives t=0.3125, i=1 gives 0.125, and i=2 gives -0.0625 and is skipped.
                float t = (firedAge - i * 3f) / 16f;
                if (t < 0f || t > 1f) continue;
                float radius = 1f + 6.5f * t;
                // Squaring 1-t fades each wave faster near the end of its life than a linear fade
                // would.
                float alpha = (1f - t) * (1f - t);
                OrbGeometry.ring(add, pose, new Vector3f(dir).mul(.30f + 1.6f * t), basis[0], basis[1],
                        radius, .22f * (1f - t) + .04f, 48,
                        OrbMath.argb(i == 0 ? 0xFFF2FC : 0xE8A4F2, intro * alpha * .85f), .12f * t,
                        7f, age0 * .20f + i);
            }
            for (int i = 0; i < 3; i++) {
                // The phases repeat every 12 ticks of firedAge and are offset by thirds; position
                // is capped at 0.35 of length, so these bands stay near the origin.
                float t = OrbMath.frac(firedAge / 12f + i / 3f);
                float pos = length * Math.min(.35f, .04f + .30f * t);
                float waveRadius = (1.5f + 1.6f * t) * expand;
                OrbGeometry.ring(add, pose, new Vector3f(dir).mul(pos), basis[0], basis[1],
                        waveRadius, .07f * (1f - t) + .02f, 40,
                        OrbMath.argb(0xD9A2FF, intro * .45f * (1f - t) * OrbMath.smoothstep(0f, .15f, t)),
                        .06f, 5f, age0 * .30f + i * 2f);
            }

            // Energy rings travel along the beam at constant speed.
            int rings = Math.max(3, ClientConfig.effectCount(7));
            for (int i = 0; i < rings; i++) {
                // Each ring cycles along the beam about every 23 ticks (1/0.043), with rings
                // spaced evenly in phase by i/rings.
                float departure = OrbMath.frac(age0 * .043f + (float) i / rings);
                float radius = (1.25f + .12f * sin(age0 * .13f + i)) * intro * expand;
                Vector3f[] ringPoints = new Vector3f[33];
                float[] ringWidth = new float[33];
                int[] ringColour = new int[33];
                for (int j = 0; j < ringPoints.length; j++) {
                    // With angle j*PI/16, j=32 reaches 2*PI, so the 33 points close the loop.
                    float angle = j * (float) Math.PI / 16f;
                    float warp = sin(angle * 3f + age0 * .15f) * .09f;
                    ringPoints[j] = point(dir, basis, length * departure + warp, angle, radius);
                    ringWidth[j] = .040f * intro;
                    ringColour[j] = OrbMath.argb(i % 2 == 0 ? 0xF4C7F5 : 0xBF83FF,
                            intro * .60f * sin(departure * (float) Math.PI));
                }
                OrbGeometry.streak(add, pose, ringPoints, ringWidth, ringColour, ringPoints.length, cam);
            }

            // Short sparkles moving along the beam.
            int sparkCount = Math.max(4, ClientConfig.effectCount(12));
            for (int i = 0; i < sparkCount; i++) {
                float departure = OrbMath.frac(age0 * .061f + i * .137f);
                float angle = i * 2.4f + age0 * .025f;
                Vector3f[] spark = new Vector3f[7];
                float[] sparkWidth = new float[7];
                int[] sparkColour = new int[7];
                for (int j = 0; j < spark.length; j++) {
                    float trail = j / 6f;
                    // The trail reaches up to 1.6 units behind the head but is clamped at 0, so it
                    // never extends behind the origin.
                    spark[j] = point(dir, basis, Math.max(0f, length * departure - trail * 1.6f),
                            angle + trail * .18f, 1.05f * intro * expand);
                    sparkWidth[j] = .05f * intro * (1f - trail);
                    sparkColour[j] = OrbMath.argb(0xFFE5FC, intro * .7f * sin(departure * (float) Math.PI));
                }
                OrbGeometry.streak(add, pose, spark, sparkWidth, sparkColour, spark.length, cam);
            }

            Vector3f tip = new Vector3f(dir).mul(length);
            // Contact means the beam is at least 1.5 shorter than its free length: at age 150 the
            // free length is 28.08, so a length of 20 (< 26.58) draws the impact, while 27 draws
            // the plain tip sphere.
            boolean contact = length < freeLength(age0) - 1.5f;
            if (contact) contact(buffers, sphereC, add, pose, tip, dir, basis, cam, age0, intro, expand);
            else OrbGeometry.sphere(sphereC, pose, tip.x, tip.y, tip.z, 1.10f * intro * expand,
                    10, 18, cam, 0xE89FD9, intro * .65f, f -> 1f, age0 * .080f, 0.40f);
        }
        return true;
    }

    private static void contact(GojoLayers.Buffers buffers, VertexConsumer sphereC, VertexConsumer add,
                                PoseStack.Pose pose, Vector3f tip, Vector3f dir, Vector3f[] basis,
                                Vector3f cam, float age0, float intro, float expand) {
        float heat = 1f + .12f * sin(age0 * .8f) + .06f * sin(age0 * 2.3f);
        VertexConsumer soft = buffers.getBuffer(GojoShaders.glow());
        // The discs sit 0.12 back along the beam from the tip, which places them just behind the
        // impact sphere.
        Vector3f wall = new Vector3f(tip).fma(-.12f, dir);
        OrbGeometry.sphere(sphereC, pose, tip.x, tip.y, tip.z, .95f * intro * expand * heat,
                12, 20, cam, 0xFBD2F0, intro * .90f, f -> 1f, age0 * .10f, 0.40f);
        OrbGeometry.disc(soft, pose, wall, basis[0], basis[1], 3.4f * intro * expand * heat, 32,
                OrbMath.argb(0xF6B4E8, intro * .62f));
        OrbGeometry.disc(soft, pose, wall, basis[0], basis[1], 6.0f * intro * expand, 32,
                OrbMath.argb(0x9C56F4, intro * .24f));

        // Impact shockwaves expanding from the contact point.
        for (int i = 0; i < 4; i++) {
            // Four waves, a quarter phase apart, repeat every 14 ticks of age.
            float t = OrbMath.frac(age0 / 14f + i * .25f);
            float alpha = (1f - t) * (1f - t);
            OrbGeometry.ring(add, pose, new Vector3f(tip).fma(-.15f, dir), basis[0], basis[1],
                    (1.30f + 5.2f * t) * expand, .16f * (1f - t) + .03f, 44,
                    OrbMath.argb(i % 2 == 0 ? 0xFFE8FA : 0xD58BF0, intro * alpha * .80f),
                    .18f * t, 6f, age0 * .25f + i * 1.7f);
        }

        Vector3f normal = new Vector3f(cam).sub(tip);
        // If the camera is almost exactly at the tip, -dir is used in place of a near-zero vector,
        // which could not be normalized.
        if (normal.lengthSquared() < 1.0e-6f) normal.set(dir).negate();
        normal.normalize();
        // The billboards are laid out in a basis built on the tip-to-camera normal, so they face
        // the viewer rather than lying across the beam like the discs.
        Vector3f[] faceBasis = OrbGeometry.basis(normal);
        OrbGeometry.billboard(soft, pose, tip, faceBasis[0], faceBasis[1], 3.4f * intro * heat,
                OrbMath.argb(0xFFD8F6, intro * .55f));
        OrbGeometry.billboard(soft, pose, tip, faceBasis[0], faceBasis[1], 6.2f * intro,
                OrbMath.argb(0xA45BF2, intro * .22f));

        int sparks = Math.max(6, ClientConfig.effectCount(16));
        for (int i = 0; i < sparks; i++) {
            float t = OrbMath.frac(age0 / 9f + i * .618f);
            // 2.39996 is near the golden angle, which spreads successive sparks round the tip
            // without clustering.
            float angle = i * 2.39996f + age0 * .05f;
            float spread = .55f + .60f * OrbMath.frac(i * .37f);
            // Each spark heads back against dir, tilted out by spread*1.6 in the basis plane, then
            // normalized.
            Vector3f out = new Vector3f(dir).mul(-1f)
                    .add(new Vector3f(basis[0]).mul(cos(angle) * spread * 1.6f))
                    .add(new Vector3f(basis[1]).mul(sin(angle) * spread * 1.6f)).normalize();
            Vector3f[] streak = new Vector3f[5];
            float[] streakW = new float[5];
            int[] streakC = new int[5];
            float reach = 1.2f + 5.5f * t;
            for (int j = 0; j < streak.length; j++) {
                float trail = j / 4f;
                // Trailing points sit behind the head by up to 1.1+1.4*(1-t), clamped at 0 so none
                // falls on the far side of the tip.
                streak[j] = new Vector3f(tip).fma(Math.max(0f, reach - trail * (1.1f + 1.4f * (1f - t))), out);
                streakW[j] = .055f * (1f - trail) * intro;
                streakC[j] = OrbMath.argb(j == 0 ? 0xFFFFFF : 0xF4B7EC, intro * (1f - t) * .9f);
            }
            OrbGeometry.streak(add, pose, streak, streakW, streakC, streak.length, cam);
        }
    }

    /**
     * Holds the per-frame values draw needs; offset is origin minus render position and is read by
     * submit for both the camera shift and the translate.
     */
    public static final class State extends EntityRenderState {
        public float age, fade, length;
        public Vector3f direction = new Vector3f();
        public Vector3f offset = new Vector3f();
    }
}
