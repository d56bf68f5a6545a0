/*
 * Draws a single flying blade, with phases for forming, launching, flying, fading and being
 * blocked. The BladeLayer on a model-less marker entity reads interpolated state into a Frame
 * record, then calls the static draw with GojoLayers buffers and submits them. Draw samples the
 * blade edge once into tapered points. Echoes, the main blade, fade wisps and sparks all reuse
 * those points or the edge helper, so every effect follows the same curve. Age is shifted so
 * launch always falls at age 4, and both the form ramp and the lift-off flash depend on that.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.entity.SlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.function.Function;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the slash on the AzureLib path: a model-less marker carrying one custom layer that draws
 * the blade in the shared {@link GojoLayers} buffers, with its echoes, speed lines, lift-off flash,
 * fade wisps and block sparks.
 */
public final class SlashRenderer extends AzEntityRenderer<SlashEntity> {
    /**
     * Samples along the blade; the echo loop reads this many points, so its sample count must not
     * exceed this.
     */
    private static final int COUNT = 65;
    private static final int ECHOES = 6;
    private static final int SPEED_LINES = 9;
    private static final int SPARKS = 12;

    public SlashRenderer(EntityRendererProvider.Context context) {
        super(
                AzEntityRendererConfig
                        .builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                        .addRenderLayer(new BladeLayer())
                        .setShadowRadius(0.0f)
                        .withLodConfig(AzLodConfig.DISABLED)
                        .build(),
                context
        );
    }

    @Override
    protected AABB getBoundingBoxForCulling(SlashEntity entity) {
        // A fixed 5-block margin around the hitbox keeps the long blade and its trailing echoes
        // from being culled early.
        return entity.getBoundingBox().inflate(5.0);
    }

    /** Everything one frame of the blade needs. */
    public record Frame(Vector3f center, Vec3 direction, Vec3 axis, boolean amplified,
                        float age, float fade, float flown, boolean fading, boolean blocked, int seed) {}

    public static void draw(Function<RenderType, VertexConsumer> layers,
                            PoseStack.Pose pose, Frame f, Vector3f cam, boolean distortion) {
        float age = f.age();
        float fadeT = f.fade();
        // The blade stays hidden for the first 1.5 ticks, then forms over the next 2.5.
        float form = OrbMath.smootherstep(Math.clamp((age - 1.5f) / 2.5f, 0.0f, 1.0f));
        // The form ramp reaches full exactly at age 4.0, the launch tick that the echo gate and
        // lift-off flash also use.
        float alpha = form * (1.0f - OrbMath.smootherstep(fadeT));
        if (alpha < 0.002) return;
        SlashStats stats = SlashStats.of(f.amplified());
        boolean red = f.amplified();
        int seed = f.seed();
        Vector3f center = f.center();
        Vector3f dir = f.direction().toVector3f();
        Vector3f axis = f.axis().toVector3f();
        // The cross product of axis and direction is perpendicular to both the blade and its
        // travel; wisps, the flash and speed-line offsets spread along it.
        Vector3f normal = new Vector3f(axis).cross(dir).normalize();
        // Ribbon half-width from the stats' thickness, narrowing to half as the fade completes.
        float half = SlashVisuals.ribbonHalf(stats.thickness()) * (1.0f - 0.5f * fadeT);

        float growth = SlashStats.growth(age);
        float flown = f.flown();
        Vector3f[] points = new Vector3f[COUNT];
        float[] tips = new float[COUNT];
        // The taper exponent 0.62 on 1 - u² gives fuller shoulders than a plain curve: u = 0.5
        // gives 0.75^0.62 ≈ 0.84, and u = ±1 gives 0.
        for (int i = 0; i < COUNT; i++) {
            float u = i / (float) (COUNT - 1) * 2f - 1f;  // -1 .. +1 along the blade
            // Taper to a sharp point at both ends.
            tips[i] = (float) Math.pow(Math.max(0.0f, 1.0f - u * u), 0.62);
            points[i] = new Vector3f(center).add(edge(f, stats, growth, u));
        }

        // Once launched: fading echoes of the blade trailing behind it, plus speed lines.
        if (age >= 4.0f && flown > 0.05f) {
            int rim = red ? 0xFF183D : 0xF2F8FF;
            // SAMPLES indexes points and tips directly, so it must stay at most COUNT.
            final int GENS = 6, SAMPLES = 65;
            // Generations are drawn from farthest (k = 6) to nearest (k = 1).
            for (int k = GENS; k >= 1; k--) {
                float back = Math.min(k * 0.3f, flown);
                // w runs from 6/7 ≈ 0.86 at k = 1 down to 1/7 ≈ 0.14 at k = 6, and alpha uses w²,
                // so the farthest echo is about 1/36 as bright as the nearest.
                float w = 1.0f - k / (float) (GENS + 1);
                Vector3f[] gp = new Vector3f[SAMPLES];
                float[] gw = new float[SAMPLES];
                int[] gc = new int[SAMPLES];
                for (int i = 0; i < SAMPLES; i++) {
                    gp[i] = new Vector3f(dir).mul(-back).add(points[i]);
                    gw[i] = half * (0.35f + 0.45f * w) * tips[i];
                    // The min(1, tips × 4) term keeps echoes fully opaque wherever the taper is at
                    // least 0.25, fading them only near the points.
                    gc[i] = OrbMath.argb(rim, alpha * 0.16f * w * w * Math.min(1f, tips[i] * 4f));
                }
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, gp, gw, gc, SAMPLES, cam);
            }
            // Short seeded strokes trailing back from the blade.
            for (int s = 0; s < SPEED_LINES; s++) {
                float u = (OrbMath.hash01(seed * 31 + s) * 2f - 1f) * 0.85f;
                // Stroke length is 1.1 to 2.7 from the seed, capped by the distance flown so
                // strokes never reach behind the launch point.
                float len = Math.min(flown, 1.1f + 1.6f * OrbMath.hash01(seed * 17 + s * 5));
                // Each stroke starts at a seeded spot within 85 percent of the blade's span and is
                // nudged along the normal by up to ±0.7 of the half-width.
                Vector3f from = new Vector3f(center).add(edge(f, stats, growth, u))
                        .add(new Vector3f(normal).mul((OrbMath.hash01(seed * 7 + s) - 0.5f) * half * 1.4f));
                Vector3f to = new Vector3f(dir).mul(-len).add(from);
                SlashVisuals.line(layers, pose, from, to,
                        0.011f + 0.01f * OrbMath.hash01(seed + s * 13),
                        red ? 0xFFC2C8 : 0xFFFFFF, alpha * 0.38f, cam);
            }
        }

        SlashVisuals.blade(layers, pose, points, tips, COUNT, cam, dir, half, red, alpha,
                red ? 0.30f : 0.20f, distortion);

        // Fading: the blade splits into two thin wisps drifting apart.
        if (fadeT > 0) {
            // The two wisps separate along the normal by up to 0.35 each way; their alpha uses
            // min(1, tips × 5), so only the last stretch toward each point fades.
            float split = 0.35f * OrbMath.easeOutCubic(fadeT);
            for (int side = -1; side <= 1; side += 2) {
                Vector3f[] p = new Vector3f[COUNT];
                float[] widths = new float[COUNT];
                int[] colors = new int[COUNT];
                for (int i = 0; i < COUNT; i++) {
                    p[i] = new Vector3f(normal).mul(side * split).add(points[i]);
                    widths[i] = half * 0.3f * tips[i];
                    colors[i] = OrbMath.argb(red ? 0xFF183D : 0xF2F8FF,
                            (1.0f - fadeT) * 0.75f * Math.min(1f, tips[i] * 5f));
                }
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, p, widths, colors, COUNT, cam);
            }
        }

        // Lift-off: a short flash along the blade around the launch tick.
        float sinceLaunch = age - 4.0f;
        if (sinceLaunch > -1.0f && sinceLaunch < 4.0f && !f.fading()) {
            // The flash rises from 0 at one tick before launch to 1 at launch, then falls linearly
            // to 0 four ticks after; for example, sinceLaunch = 2 gives 0.5. Its alpha is also
            // multiplied by form.
            float flash = sinceLaunch < 0.0f ? 1.0f + sinceLaunch : 1.0f - sinceLaunch / 4.0f;
            // Pulled back along the travel direction, but no further than 0.6.
            Vector3f at = new Vector3f(center).sub(new Vector3f(dir).mul(Math.min(flown, 0.6f)));
            // The flare spans three quarters of the blade length, and its width grows from 0.07 to
            // 0.12 with the flash.
            OrbGeometry.flareLine(layers.apply(GojoShaders.glow()), pose,
                    at, axis, normal, stats.length() * 0.75f,
                    0.07f + 0.05f * flash, OrbMath.argb(red ? 0xFFC2C8 : 0xFFFFFF, flash * 0.8f * form));
        }

        // Blocked: sparks fly back off the blade.
        if (f.blocked() && fadeT > 0 && fadeT < 1) {
            float t = OrbMath.easeOutCubic(fadeT);
            for (int s = 0; s < SPARKS; s++) {
                // Spark origins stay within 70 percent of the blade span, away from the thin tips.
                float u = (OrbMath.hash01(seed * 13 + s) * 2f - 1f) * 0.7f;
                Vector3f base = new Vector3f(center).add(edge(f, stats, growth, u));
                Vector3f fly = new Vector3f(dir).mul(-0.4f - 0.6f * OrbMath.hash01(seed * 3 + s))
                        .add(new Vector3f(normal).mul((OrbMath.hash01(seed * 5 + s) - 0.5f) * 1.6f))
                        .add(new Vector3f(axis).mul((OrbMath.hash01(seed * 11 + s) - 0.5f) * 1.2f));
                Vector3f p1 = new Vector3f(fly).mul(t * 1.1f).add(base);
                // The tail trails the head by 0.25 and stays at the base until the head has passed
                // that distance.
                Vector3f p2 = new Vector3f(fly).mul(Math.max(0.0f, t * 1.1f - 0.25f)).add(base);
                SlashVisuals.line(layers, pose, p1, p2, 0.022f,
                        red ? 0xFF6A55 : 0xFFF4D8, (1.0f - fadeT) * 0.9f, cam);
            }
        }
    }

    /**
     * Point on the blade edge, {@code u} along the blade in -1..+1, relative to the center.
     */
    private static Vector3f edge(Frame f, SlashStats stats, float growth, double u) {
        // The double u is passed straight to SlashStats.edge along with the axis, direction, stat
        // length and growth, so blade points and extra effects land on the same curve.
        return SlashStats.edge(f.axis(), f.direction(), stats.length(), growth, u).toVector3f();
    }

    /**
     * The model is only a carrier, so the pre-render and per-bone hooks do nothing.
     */
    private static final class BladeLayer implements AzRenderLayer<UUID, SlashEntity> {
        @Override public void preRender(AzRendererPipelineContext<UUID, SlashEntity> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, SlashEntity> context, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, SlashEntity> context) {
            SlashEntity slash = context.animatable();
            float pt = context.partialTick();
            if (slash.fade(pt) >= 1.0f) return;
            Vec3 entityPos = slash.getPosition(pt);
            // center/camera relative to the entity position.
            Vector3f center = slash.renderCenter(pt).subtract(entityPos).toVector3f();
            Vector3f cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
                    .subtract(entityPos).toVector3f();
            // Adding 4 − castTicks to age moves launch to age 4: with castTicks = 6, entity age 6
            // becomes frame age 4; with castTicks = 2, entity age 2 does.
            Frame frame = new Frame(center, slash.direction(), slash.bladeAxis(),
                    slash.amplified(), slash.age(pt) + (4.0f - slash.castTicks()),
                    slash.fade(pt), (float) slash.flown(pt), slash.fading(), slash.blocked(),
                    slash.getId());
            GojoLayers.Buffers layers = new GojoLayers.Buffers();
            draw(layers::getBuffer, context.poseStack().last(), frame, cam,
                    GojoShaders.distortion());
            // Submission happens only after draw has finished writing every buffer.
            layers.submit(context.multiBufferSource());
        }
    }
}
