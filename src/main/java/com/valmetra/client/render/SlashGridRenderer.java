/*
 * Draws a grid-shaped cut whose six lines appear as a cast advances, then travel, fade apart or
 * throw sparks when blocked. The renderer adds one custom layer, GridLayer, to a model-less marker
 * entity. Each frame, the layer reads interpolated state from the entity into a Frame record,
 * draws everything into GojoLayers buffers through the static draw, then submits those buffers.
 * The public draw overload takes stats from the amplified flag, while the layer passes the
 * entity's own stats. All geometry is built from the center plus the direction, right and up
 * vectors, with right stretched by the width scale.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashGridStats;
import com.valmetra.entity.SlashGridEntity;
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
 * Renders the grid cut on the AzureLib path: a model-less marker carrying one custom layer that
 * draws the lines of the cross, their cast glints, echoes, fade wisps and block sparks.
 */
public final class SlashGridRenderer extends AzEntityRenderer<SlashGridEntity> {
    /**
     * Number of samples along each drawn line; the taper table, line points and wisp arrays are
     * all sized by it and indexed together.
     */
    private static final int COUNT = 25;
    private static final int ECHOES = 2;
    private static final int SPARKS = 16;

    /** Number of lines in the cross. */
    private static final int LINES = 6;

    /**
     * The model and texture of other renderers serve only as a carrier; all visible output comes
     * from GridLayer, with no shadow and with level-of-detail switching turned off.
     */
    public SlashGridRenderer(EntityRendererProvider.Context context) {
        super(
                AzEntityRendererConfig
                        .builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                        .addRenderLayer(new GridLayer())
                        .setShadowRadius(0.0f)
                        .withLodConfig(AzLodConfig.DISABLED)
                        .build(),
                context
        );
    }

    @Override
    protected AABB getBoundingBoxForCulling(SlashGridEntity entity) {
        // The cross reaches beyond the entity's hitbox, so the culling box is grown by the larger
        // of the cut's width and size plus a 3-block margin, which keeps the cut from vanishing at
        // screen edges.
        return entity.getBoundingBox().inflate(Math.max(entity.stats().width(), entity.stats().size()) + 3.0f);
    }

    /** Everything one frame of the grid needs. */
    public record Frame(Vector3f center, Vec3 direction, Vec3 right, Vec3 up, boolean amplified,
                        float age, float fade, float extent, float cast, boolean casting, float flight,
                        float flown, boolean blocked, int seed) {}

    /**
     * Entry point for callers without an entity, which derive stats from the amplified flag alone;
     * the layer uses the private overload so the entity's own stats apply.
     */
    public static void draw(Function<RenderType, VertexConsumer> layers,
                            PoseStack.Pose pose, Frame f, Vector3f cam, boolean distortion) {
        draw(layers, pose, f, cam, distortion, SlashGridStats.of(f.amplified()));
    }

    /** @param stats this cut's stats (width scale, size and thickness). */
    private static void draw(Function<RenderType, VertexConsumer> layers,
                             PoseStack.Pose pose, Frame f, Vector3f cam, boolean distortion,
                             SlashGridStats stats) {
        int seed = f.seed();
        float age = f.age();
        float fadeT = f.fade();
        // Fade-in over the first 1.5 ticks of age; from age 1.5 onward the clamp holds form at
        // full.
        float form = OrbMath.smootherstep(Math.clamp(age / 1.5f, 0.0f, 1.0f));
        Vector3f center = f.center();
        // Dimmed when the camera is very close to the grid.
        float near = OrbMath.smoothstep(0.5f, 2.4f, center.distance(cam));
        // The closeness factor scales alpha between 0.35 (near is 0) and 1.0 (near is 1), so even
        // a camera inside the grid still sees about a third of the brightness.
        float alpha = form * (1.0f - OrbMath.smootherstep(fadeT)) * (0.35f + 0.65f * near);
        // Nearly invisible frames are skipped whole, which avoids building every line, wisp and
        // spark for nothing.
        if (alpha < 0.002f) return;

        Vector3f dir = f.direction().toVector3f();
        // The width scale stretches the cross along its right axis only.
        Vector3f right = f.right().scale(stats.widthScale()).toVector3f();
        Vector3f up = f.up().toVector3f();
        // As the fade runs, the extent grows by up to 12 percent through easeOutCubic, so a fading
        // grid spreads slightly while its ribbons thin.
        float extent = f.extent() * (1.0f + 0.12f * OrbMath.easeOutCubic(fadeT));
        double h = stats.half() * extent;
        // Ribbon half-width comes from the thickness at the current extent and shrinks to half its
        // size at fadeT = 1.
        float half = SlashVisuals.ribbonHalf(stats.thicknessAt(f.extent())) * (1.0f - 0.5f * fadeT);
        float cast = f.cast();
        boolean casting = f.casting();
        float flight = f.flight();
        float flown = f.flown();

        // Taper: full width through the middle, narrowing sharply toward both ends.
        float[] tips = new float[COUNT];
        // A quartic taper keeps lines nearly full width until close to the ends: i = 12 gives v =
        // 0 and tips = 1, i = 18 gives v = 0.5 and sqrt(1 - 0.0625) ≈ 0.97, and i = 0 or 24 gives
        // 0.
        for (int i = 0; i < COUNT; i++) {
            float v = (i / (float) (COUNT - 1)) * 2f - 1f;
            tips[i] = (float) Math.pow(Math.max(0.0f, 1.0f - v * v * v * v), 0.5);
        }

        // The cross: each line is drawn from its start up to how far the cast has progressed.
        for (int l = 0; l < LINES; l++) {
            // The right vector is scaled by the width scale here as well as at the top, so line
            // endpoints and billboard orientation stretch the same way.
            Vec3[] ends = SlashGridStats.line(l, f.right().scale(stats.widthScale()), f.up(), h);
            Vector3f a = new Vector3f(center).add(ends[0].toVector3f());
            Vector3f b = new Vector3f(center).add(ends[1].toVector3f());
            float drawn = GridGlints.drawn(l, cast, casting);
            // A line with nothing drawn yet is skipped entirely, including its echoes and wisps.
            if (drawn <= 0.0f) continue;
            Vector3f tip = new Vector3f(a).lerp(b, drawn);
            Vector3f[] pts = new Vector3f[COUNT];
            // Samples run from the start to the current tip rather than to the far end, so the
            // taper applies to the part already drawn: a half-cast line is a complete, shorter
            // tapered stroke.
            for (int i = 0; i < COUNT; i++) {
                pts[i] = new Vector3f(a).lerp(tip, i / (float) (COUNT - 1));
            }
            // Lines use 0.82 of the ribbon half-width, and the amplified grid passes a larger last
            // scalar (0.16 instead of 0.13).
            SlashVisuals.blade(layers, pose, pts, tips, COUNT, cam, dir, half * 0.82f, false,
                    alpha, f.amplified() ? 0.16f : 0.13f, distortion);
            // A bright white point at the tip of the line still being drawn.
            if (casting && drawn < 1.0f) {
                OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, tip, right, up,
                        0.18f, OrbMath.argb(0xFFFFFF, alpha * 0.6f));
            }
            // Echo copies of the line trailing behind it once the grid is in flight.
            if (!casting && flown > 0.05f) {
                // With ECHOES = 2: k = 1 sits min(0.42, flown) behind with w ≈ 0.67, and k = 2
                // sits min(0.84, flown) behind with w ≈ 0.33, so each echo is thinner and fainter
                // the further back it is. Capping by flown keeps echoes from trailing past the
                // starting point.
                for (int k = 1; k <= ECHOES; k++) {
                    float back = Math.min(k * 0.42f, flown);
                    float w = 1.0f - k / (float) (ECHOES + 1);
                    SlashVisuals.line(layers, pose, new Vector3f(dir).mul(-back).add(a),
                            new Vector3f(dir).mul(-back).add(b), half * (0.25f + 0.35f * w),
                            0xF2F8FF, alpha * 0.14f * w, cam);
                }
            }
            // Fading: each line splits into two thin wisps drifting apart.
            if (fadeT > 0) {
                // Lines with index below 3 split along up and the rest split along right, each
                // wisp moving up to 0.3 to either side as the fade eases out.
                Vector3f across = new Vector3f(l < 3 ? up : right).mul(0.3f * OrbMath.easeOutCubic(fadeT));
                for (int side = -1; side <= 1; side += 2) {
                    Vector3f off = new Vector3f(across).mul(side);
                    Vector3f[] p = new Vector3f[COUNT];
                    float[] widths = new float[COUNT];
                    int[] colors = new int[COUNT];
                    for (int i = 0; i < COUNT; i++) {
                        p[i] = new Vector3f(pts[i]).add(off);
                        // Wisps are 0.3 of the ribbon half-width and reuse the taper for both
                        // width and alpha, so their ends vanish along with the line's ends.
                        widths[i] = half * 0.3f * tips[i];
                        colors[i] = OrbMath.argb(0xF2F8FF, (1.0f - fadeT) * 0.7f * tips[i]);
                    }
                    OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose,
                            p, widths, colors, COUNT, cam);
                }
            }
        }

        // Glints are drawn after all lines, with the same overall alpha and the half-length as a
        // float.
        GridGlints.draw(layers, pose, f, cam, center, right, up, (float) h, alpha);

        // For the first ticks of flight, a faint outline expands around the cross on all four sides.
        if (!casting && flight < 5.0f && fadeT <= 0.0f) {
            float t = flight / 5.0f;
            float wave = (float) (h * (1.0f + 0.7f * OrbMath.easeOutCubic(t)));
            int rgb = 0xA9CCFF;
            Vector3f back = new Vector3f(dir).mul(-Math.min(flown, 0.8f)).add(center);
            // e = 0 and 2 are horizontal strokes at +up and -up; e = 1 and 3 are vertical strokes
            // at +right and -right. Each is centred on the pulled-back center and spans 2 × wave.
            // Over the 5 ticks, wave grows from h to 1.7h while alpha falls linearly to 0.
            for (int e = 0; e < 4; e++) {
                float sx = e < 2 ? 1.0f : -1.0f;
                boolean horizontal = (e % 2 == 0);
                Vector3f mid = new Vector3f(horizontal ? up : right).mul(sx * wave).add(back);
                Vector3f along = new Vector3f(horizontal ? right : up).mul(wave);
                Vector3f[] p = { new Vector3f(mid).sub(along), new Vector3f(mid), new Vector3f(mid).add(along) };
                int c = OrbMath.argb(rgb, (1.0f - t) * 0.45f * alpha);
                OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose,
                        p, new float[]{ 0.02f, 0.06f, 0.02f },
                        new int[]{ c, c, c }, 3, cam);
            }
        }

        // Blocked: sparks fly off the lines of the cross.
        if (f.blocked() && fadeT > 0 && fadeT < 1) {
            float t = OrbMath.easeOutCubic(fadeT);
            for (int s = 0; s < SPARKS; s++) {
                // Each spark starts at a seeded point along its line. Its fly vector mixes a
                // backward push of 0.4 to 1.0 along the direction with seeded sideways spread of
                // up to ±0.7 along right and up.
                Vec3[] ends = SlashGridStats.line(s % LINES, f.right().scale(stats.widthScale()), f.up(), h);
                Vector3f ring = ends[0].toVector3f()
                        .lerp(ends[1].toVector3f(), OrbMath.hash01(seed * 13 + s));
                Vector3f base = new Vector3f(center).add(ring);
                Vector3f fly = new Vector3f(dir).mul(-0.4f - 0.6f * OrbMath.hash01(seed * 3 + s))
                        .add(new Vector3f(right).mul((OrbMath.hash01(seed * 5 + s) - 0.5f) * 1.4f))
                        .add(new Vector3f(up).mul((OrbMath.hash01(seed * 11 + s) - 0.5f) * 1.4f));
                Vector3f p1 = new Vector3f(fly).mul(t * 1.2f).add(base);
                // The tail lags the head by 0.3 and is clamped at the base, so each spark starts
                // as a point and grows into a streak of fixed length.
                Vector3f p2 = new Vector3f(fly).mul(Math.max(0.0f, t * 1.2f - 0.3f)).add(base);
                SlashVisuals.line(layers, pose, p1, p2, 0.024f, 0xF6FAFF, (1.0f - fadeT) * 0.9f, cam);
            }
        }
    }

    /**
     * The layer does no work before rendering or per bone, since the carrier model is not drawn;
     * all output comes from render.
     */
    private static final class GridLayer implements AzRenderLayer<UUID, SlashGridEntity> {
        @Override public void preRender(AzRendererPipelineContext<UUID, SlashGridEntity> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, SlashGridEntity> context, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, SlashGridEntity> context) {
            SlashGridEntity grid = context.animatable();
            float pt = context.partialTick();
            // A fully faded grid draws nothing, which skips building the frame and buffers.
            if (grid.fade(pt) >= 1.0f) return;
            Vec3 entityPos = grid.getPosition(pt);
            // center/camera relative to the entity position.
            Vector3f center = grid.renderCenter(pt).subtract(entityPos).toVector3f();
            Vector3f cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
                    .subtract(entityPos).toVector3f();
            // The entity id serves as the seed, so the seeded spark positions stay the same from
            // frame to frame for one grid.
            Frame frame = new Frame(center, grid.direction(), grid.right(), grid.up(),
                    grid.amplified(), grid.age(pt), grid.fade(pt), grid.extent(pt),
                    grid.castProgress(pt), grid.casting(), grid.flightAge(pt),
                    (float) grid.flown(pt), grid.blocked(), grid.getId());
            GojoLayers.Buffers layers = new GojoLayers.Buffers();
            draw(layers::getBuffer, context.poseStack().last(), frame, cam,
                    GojoShaders.distortion(), grid.stats());
            // Buffers are submitted only after draw has finished writing to them.
            layers.submit(context.multiBufferSource());
        }
    }
}
