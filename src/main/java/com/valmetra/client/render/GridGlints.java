package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Idle Slash Grid's star glints: pulsing motes on the lattice nodes and
 * twinkling motes along the grid lines, drawn as sprites on their own
 * render type.
 */
public final class GridGlints {
    public static final Identifier TEXTURE = ValmeTra.id("textures/effect/slash_grid_star.png");
    public static final RenderType TYPE = RenderType.create("valmetra_grid_glints",
            RenderSetup.builder(SpearWind.PIPELINE)
                    .withTexture("Sampler0", TEXTURE,
                            () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                    .sortOnUpload()
                    .createRenderSetup());

    private GridGlints() {}

    /** How far a grid line is drawn during a cast, later lines starting
     *  later; fully drawn outside a cast. */
    public static float drawn(int line, float cast, boolean casting) {
        return casting ? OrbMath.smootherstep(Math.clamp((cast * 1.3F - line * 0.13F) / 0.45F, 0.0F, 1.0F)) : 1.0F;
    }

    /** Each lattice mote breathes on its own phase so the frame shimmers
     *  instead of pulsing as one unit. */
    public static float pulse(float age, int seed) {
        // Brightness swings between 0.54 and 1.0, with a period of about 37 age units.
        return 0.77F + 0.23F * (float) Math.sin(age * 0.17F
                + OrbMath.hash01(seed) * Math.PI * 2.0);
    }

    /** Twinkle brightness: a sharp sin^4 peak per cycle, its phase offset by
     *  a hash of the seed. */
    public static float twinkle(float age, int seed) {
        // The period is about 29.4 age units. Even when the modulo goes negative, the fourth power
        // keeps the result in 0..1.
        float s = (float) Math.sin(((age * 0.034F + OrbMath.hash01(seed)) % 1.0F) * Math.PI);
        return s * s * s * s;
    }

    /** A lattice node's reveal during a cast: whichever of its two lines
     *  reaches it first, faded in with the cast start. Always 1 outside a
     *  cast. */
    public static float nodeReveal(int i, int j, float cast, boolean casting) {
        if (!casting) return 1.0F;
        // Index -1, 0, 1 maps to 1, 0.5, 0 along the line. The Math.max(0.1, ...) keeps the
        // smoothstep edges apart at index 1, where both would otherwise be 0.
        float fi = (1 - i) * 0.5F;
        float fj = (1 - j) * 0.5F;
        float rows = OrbMath.smoothstep(Math.max(0.0F, fi - 0.1F), Math.max(0.1F, fi),
                GridGlints.drawn(1 - j, cast, true));
        float cols = OrbMath.smoothstep(Math.max(0.0F, fj - 0.1F), Math.max(0.1F, fj),
                GridGlints.drawn(4 - i, cast, true));
        return Math.max(rows, cols) * OrbMath.smoothstep(0.0F, 0.12F, cast);
    }

    /**
     * Draws the node motes and the line motes; skipped when the grid is far
     * from the camera or nearly transparent.
     */
    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                            SlashGridRenderer.Frame f, Vector3f cam, Vector3f center, Vector3f right, Vector3f up,
                            float half, float alpha) {
        // Cull beyond 96 blocks.
        if (center.distanceSquared(cam) > 9216.0F || alpha < 0.003F) return;
        VertexConsumer vc = layers.apply(GridGlints.TYPE);
        // Amplified grids draw all motes 20% larger.
        float mode = f.amplified() ? 1.2F : 1.0F;

        // 3x3 pulsing motes on the lattice nodes.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int nodeSeed = f.seed() * 31 + i * 137 + j * 47;
                float shine = GridGlints.pulse(f.age(), nodeSeed);
                float nodeAlpha = GridGlints.nodeReveal(i, j, f.cast(), f.casting());
                Vector3f at = new Vector3f(right).mul(i * half).fma(j * half, up).add(center);
                // The base size is 0.19 to 0.26. It scales from 0.65x at half 0 up to 1.0x at half
                // 2.5 or more.
                float s = (0.19F + 0.07F * OrbMath.hash01(nodeSeed))
                        * (0.65F + 0.35F * Math.min(1.0F, half / 2.5F)) * mode;
                GridGlints.sprite(vc, pose, at, right, up,
                        s * (0.8F + 0.2F * shine), s * (1.35F + 0.35F * shine),
                        alpha * nodeAlpha * 0.98F);
            }
        }
        // Twinkling motes along the six grid lines; the count follows the
        // effect-count setting.
        int perLine = Math.clamp(ClientConfig.effectCount(f.amplified() ? 3 : 2), 0, 3);
        // perLine is clamped to 0..3, so at most 18 line motes are drawn, and 0 draws none.
        for (int e = 0; e < 6; e++) {
            for (int k = 0; k < perLine; k++) {
                int moteSeed = f.seed() * 73 + e * 157 + k * 61;
                // t stays in 0.12..0.88, so motes never sit on a line's ends.
                float t = 0.12F + 0.76F * OrbMath.hash01(moteSeed);
                float blink = GridGlints.twinkle(f.age(), moteSeed);
                float drawnFactor = GridGlints.drawn(e, f.cast(), f.casting());
                // A mote fades in as the drawn front passes its t, within plus or minus 0.06.
                float nodeAlpha = OrbMath.smoothstep(t - 0.06F, t + 0.06F, drawnFactor);
                // Nearly invisible motes are skipped before the line endpoints are computed.
                if (blink * nodeAlpha < 0.004F) continue;
                Vec3[] line = SlashGridStats.line(e, f.right(), f.up(), half);
                Vector3f at = line[0].lerp(line[1], t).toVector3f().add(center);
                float s = (0.095F + 0.065F * OrbMath.hash01(moteSeed + 9)) * mode * (0.65F + 0.35F * blink);
                GridGlints.sprite(vc, pose, at, right, up, s, s * (1.55F + 0.35F * OrbMath.hash01(moteSeed + 11)),
                        alpha * nodeAlpha * blink * 0.9F);
            }
        }
    }

    /** Star-glint sprite quad spanning the given half-extents along the
     *  right and up axes. */
    private static void sprite(VertexConsumer vc, PoseStack.Pose pose, Vector3f at,
                               Vector3f right, Vector3f up, float hw, float hh, float alpha) {
        if (alpha < 0.003F) return;
        int color = OrbMath.argb(0xFFFFFF, alpha);
        // The corners go clockwise from +right/+up, with UV (0,0) there and (1,1) at the opposite
        // corner.
        GridGlints.vertex(vc, pose, new Vector3f(at).fma(hw, right).fma(hh, up), 0.0F, 0.0F, color);
        GridGlints.vertex(vc, pose, new Vector3f(at).fma(-hw, right).fma(hh, up), 1.0F, 0.0F, color);
        GridGlints.vertex(vc, pose, new Vector3f(at).fma(-hw, right).fma(-hh, up), 1.0F, 1.0F, color);
        GridGlints.vertex(vc, pose, new Vector3f(at).fma(hw, right).fma(-hh, up), 0.0F, 1.0F, color);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v, int color) {
        vc.addVertex(pose, p.x, p.y, p.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(0)
                // Full brightness.
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
