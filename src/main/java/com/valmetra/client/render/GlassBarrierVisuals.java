package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Vector3f;

/**
 * The domain-expansion barrier rendered as glass: a fixed spherical tessellation whose edges
 * crack in order and whose panes later shatter and fall.
 */
public final class GlassBarrierVisuals {
    /** Translucent, upload-sorted layer for the falling glass panes. */
    static final RenderType SHARDS = RenderType.create("valmetra_glass_shards",
            RenderSetup.builder(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE).pipeline())
                    .withTexture("Sampler0", BlueSphereLayer.WHITE).useLightmap().useOverlay().sortOnUpload()
                    .createRenderSetup());

    private GlassBarrierVisuals() {}

    /** Normalised cast time at which the sweep begins. */
    public static final float SWEEP_START = 0.05f;
    /** How long the sweep takes, in normalised cast time. */
    public static final float SWEEP_SPAN = 0.80f;
    /** Width of the reveal band, in normalised sweep space. */
    public static final float SWEEP_WIDTH = 0.35f;

    /** The sweep's position, in {@code [0,1]}, at normalised cast time {@code t}. */
    public static float sweep(float t) {
        // Maps cast time to the sweep's input: t=0.05 gives 0 and t=0.85 gives 1, and times
        // outside that are clamped. when() inverts the ease below, so change the two together.
        float u = OrbMath.clamp01((t - SWEEP_START) / SWEEP_SPAN);
        // quadratic ease
        return u * (0.55f + 0.45f * u);
    }

    /** {@code [0,1]} bind order for a {@code y}/R position: higher positions bind first. */
    public static float order(float yNorm) {
        // The crown (yNorm 1) maps to 0 and the equator to 0.85, which leaves 0.85..1 for
        // floorOrder. Positions below yNorm of about -0.18 clamp to 1.
        return OrbMath.clamp01((1f - yNorm) * 0.85f);
    }

    /** Bind order for the floor at normalised radius {@code rNorm}: the floor binds last, rim first. */
    public static float floorOrder(float rNorm) {
        // The rim (rNorm 1) gives 0.85 and the centre gives 1.0, carrying on from where order()
        // ends at the equator.
        return 0.85f + 0.15f * (1f - OrbMath.clamp01(rNorm));
    }

    /** Per-edge reveal in {@code [0,1]} for the given {@code sweep} and bind {@code order}, never below {@code base}. */
    public static float local(float sweep, float order, float base) {
        // An edge starts at sweep = order/1.35 and is fully shown 0.35/1.35 later, so order 1.0
        // finishes exactly at sweep 1. For example, order 0.85 starts at 0.63 and is full at about
        // 0.89.
        return Math.max(base, OrbMath.clamp01((sweep * 1.35f - order) / 0.35f));
    }

    /** Inverse of the sweep: the normalised cast time at which a bind position, widened by {@code fracture}, is reached. */
    public static float when(float order, float fracture) {
        // This is the sweep value at which local() reaches fracture for this order. The cap keeps
        // u at most 1.
        float p = Math.min(1f, (order + 0.35f * fracture) / 1.35f);
        // This solves 0.45u² + 0.55u = p. p=1 gives sqrt(2.1025) = 1.45, and so u = 1.
        float u = (-0.55f + (float) Math.sqrt(0.55f * 0.55f + 1.8f * p)) / 0.9f;
        // This undoes the linear time mapping of sweep(), so the result lies in [0.05, 0.85].
        return SWEEP_START + SWEEP_SPAN * u;
    }

    /**
     * edge() writes this radius again as the literal 22.8, and the two must match.
     */
    private static final float R = 22.8f;          // barrier radius (blocks)
    private static final float GRAVITY = 8.0f;     // shard fall acceleration
    /**
     * NODES holds ROWS+1 rings from the crown to the equator, so only the upper hemisphere is
     * stored.
     */
    private static final int ROWS = 9, COLS = 28;  // tessellation

    /** Cracks climb in ordered sequence across the sweeping front. */
    public static void cracks(java.util.function.Function<net.minecraft.client.renderer.rendertype.RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                              float fracture, float fade, Vector3f cam) {
        if (fade < 0.002f) return;
        // A fracture of about 0.36 already spreads the front fully. Mode 0 ignores elapsed.
        fractures(layers, pose, Math.clamp(fracture * 2.8f, 0f, 1f), fade, cam, 0, /*crack*/0);
    }

    /** Node sphere positions, built once. */
    private static final Vector3f[][] NODES = new Vector3f[ROWS + 1][COLS];
    static {
        for (int y = 0; y <= ROWS; y++) for (int x = 0; x < COLS; x++) {
            int h = y * 701 + x * 37; // deterministic per-vertex scatter
            // inner rings jitter in latitude (the crown and the equator stay fixed); every node
            // jitters in longitude, with odd rows staggered
            boolean weave = y != 0 && y != ROWS;
            // Ring 0 has latitude 0, so all its nodes meet at one crown point. Ring ROWS has
            // latitude pi/2, which puts the rim exactly in y=0.
            float latit = 1.5707964f * (y + (weave ? (OrbMath.hash01(h) - 0.5f) * 0.58f : 0f)) / ROWS
                , longit = 6.2831855f * (x + 0.38f * (y % 2) + (OrbMath.hash01(h + 1) - 0.5f) * 0.5f) / COLS;
            NODES[y][x] = new Vector3f((float) (Math.sin(latit) * Math.cos(longit)), (float) Math.cos(latit),
                    (float) (Math.sin(latit) * Math.sin(longit))).mul(R);
        }
    }

    private static void edge(java.util.function.Function<net.minecraft.client.renderer.rendertype.RenderType, VertexConsumer> layers,
                             PoseStack.Pose pose, Vector3f a, Vector3f b,
                             float growth, float alpha, Vector3f cam) {
        // Growth above 1 is clamped below.
        if (growth <= 0f || alpha < 0.012f) return;
        // lift the strokes off the shell toward the viewer's side so they do not z-fight it
        boolean inside = cam.lengthSquared() < R * R;
        float f = inside ? -0.095f : 0.095f, hull = 22.8f + f;
        Vector3f prev = new Vector3f(a).normalize(hull);
        for (int i = 1; i <= 3; i++) {
            // Each point is pushed back onto the sphere, so a stroke follows the curve instead of
            // cutting a chord.
            Vector3f p = new Vector3f(a).lerp(b, Math.min(1f, growth) * i / 3f).normalize(hull);
            SlashVisuals.line(layers, pose, prev, p, 0.031f, 0x475468, alpha, cam);
            SlashVisuals.line(layers, pose, prev, p, 0.011f, 0xDBEAFF, alpha * 0.94f, cam);
            prev = p;
        }
    }

    /** Tick at which the pane at {@code row}/{@code col} breaks. */
    private static float born(int row, int col) {
        // The fracture term varies per pane from 0.34 to 0.66. Multiplying by 40 turns cast time
        // into ticks, so panes break between tick 2 and tick 34.
        return when(order(NODES[row][col].y / R), 0.34f + 0.32f * OrbMath.hash01(row * 113 + col)) * 40f;
    }

    private static void fractures(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, float fraction,
                                  float fade, Vector3f cam, float elapsed, int mode) {
        // Rows stop at ROWS-1 because each pane reads ring row+1. next wraps the last column to
        // the first.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int next = (col + 1) % COLS;
                Vector3f a = NODES[row][col];
                Vector3f b = NODES[row][next];
                Vector3f c = NODES[row + 1][next];
                Vector3f d = NODES[row + 1][col];
                float t = elapsed - born(row, col);
                // mode 1 follows each pane's own break time; mode 0 follows the crack front
                float growth = mode == 1 ? (t + 8f) / 5f : (fraction - order(a.y / R) * 0.9f) * 5f;
                float alpha = fade * (mode == 1 ? 1f - OrbMath.smoothstep(-1f, 2f, t) : 1f);
                edge(layers, pose, a, d, growth, alpha, cam);
                // Row 0's ring edges would join coincident crown nodes.
                if (row > 0) {
                    edge(layers, pose, a, b, growth - 0.16f, alpha, cam);
                }
                if (row > 0 && (row + col) % 3 == 0) {
                    edge(layers, pose, b, d, growth - 0.48f, alpha * 0.82f, cam);
                }
                if (row == ROWS - 1) {
                    // The equator ring is drawn only from the last row.
                    edge(layers, pose, d, c, growth - 0.22f, alpha, cam);
                }
            }
        }
    }

    /** Dark panes of the closing shell, mirrored below the equator, fading out as each pane breaks. */
    public static void closingShrine(VertexConsumer vc, PoseStack.Pose pose, float elapsed, float opacity) {
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Each pane fades from 1 tick before born() to 2 ticks after.
                float local = opacity * (1f - OrbMath.smoothstep(-1f, 2f, elapsed - born(row, col)));
                if (local < 0.006f) continue;
                int next = (col + 1) % COLS;
                int color = OrbMath.argb(0x0C080D, local);
                Vector3f[] corners = {NODES[row][col], NODES[row][next], NODES[row + 1][next], NODES[row + 1][col]};
                // half -1 reflects the pane through y=0 to build the lower hemisphere. The rim
                // lying in y=0 keeps the two halves joined.
                for (int half : new int[]{-1, 1}) {
                    // both windings so the pane shows from either side
                    for (int j = 0; j < 8; j++) {
                        // j 0..3 emits the corners in order and j 4..7 emits them reversed, giving
                        // two quads of opposite winding.
                        Vector3f v = corners[j < 4 ? j : 7 - j];
                        OrbGeometry.vertex(vc, pose, v.x, v.y * half, v.z, 0.5f, 0.5f, color, v.x / R,
                                v.y * half / R, v.z / R);
                    }
                }
            }
        }
    }

    /** The shattering: edges burn out and each pane falls, spins, shrinks and fades. */
    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, float elapsed, float fade,
                            Vector3f cam, boolean inside) {
        if (fade < 0.002f) return;
        fractures(layers, pose, 1f, fade, cam, elapsed, 1);
        VertexConsumer glass = layers.apply(SHARDS);
        // The config can lower the pane count but never raise it.
        int count = Math.min(ROWS * COLS, ClientConfig.effectCount(ROWS * COLS));
        for (int i = 0; i < count; i++) {
            // scattered visiting order so a reduced count still spreads over the whole shell
            int index = i * 137 % (ROWS * COLS);
            int row = index / COLS;
            int col = index % COLS;
            int next = (col + 1) % COLS;
            // Seconds since the break, at 20 ticks per second.
            float t = (elapsed - born(row, col)) / 20f;
            if (t < 0f) continue;
            Vector3f[] corners = {NODES[row][col], NODES[row][next], NODES[row + 1][next], NODES[row + 1][col]};
            Vector3f center = new Vector3f();
            for (Vector3f v : corners) {
                center.add(v);
            }
            center.mul(0.25f);
            Vector3f normal = new Vector3f(center).normalize();
            // y is at least 0.24, so the axis never has zero length.
            Vector3f axis = new Vector3f(normal.z, 0.24f + OrbMath.hash01(index), -normal.x).normalize();
            // For example, one second after the break a pane has dropped 8 blocks.
            float drop = GRAVITY * t * t;
            float spin = t * (0.65f + OrbMath.hash01(index + 1) * 2.3f);
            Vector3f moved = new Vector3f(center).fma(t * (inside ? -1.3f : 1.7f), normal);
            moved.y -= drop;
            // Alpha is zero at y = -1.2 and full from y = 0.2, so panes vanish just under the
            // floor plane.
            float alpha = fade * (1f - OrbMath.smoothstep(0.35f, 1.35f, t))
                    * Math.clamp((moved.y + 1.2f) / 1.4f, 0f, 1f);
            if (alpha < 0.012f) continue;
            int tint = OrbMath.argb(OrbMath.mixRgb(inside ? 0x253041 : 0x7F8C9A, 0xD9EBEF,
                    (1f - OrbMath.smoothstep(0f, 0.25f, t)) * 0.56f), alpha * 0.64f);
            for (int j = 0; j < 4; j++) {
                // The corners are copied first so NODES is never changed. They are scaled and spun
                // about the pane centre, then moved, and shrink to 38% by 1.5 s.
                corners[j] = new Vector3f(corners[j]).sub(center)
                        .mul(1f - OrbMath.smoothstep(0.18f, 1.5f, t) * 0.62f)
                        .rotateAxis(spin, axis.x, axis.y, axis.z).add(moved);
            }
            // both windings so the pane shows from either side
            for (int k = 0; k < 8; k++) {
                Vector3f v = corners[k < 4 ? k : 7 - k];
                // This is the resting normal; it does not turn with the spin.
                OrbGeometry.vertex(glass, pose, v.x, v.y, v.z, 0.5f, 0.5f, tint, normal.x, normal.y, normal.z);
            }
            SlashVisuals.line(layers, pose, corners[0], corners[3], 0.019f, 0xD5E8FA, alpha * 0.78f, cam);
        }
    }
}
