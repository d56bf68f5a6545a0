package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reinforced Fist flame helpers: tint palettes and flame card / tuft geometry.
 * The fist body itself is drawn by {@link ReinforcedFistEnergy}.
 */
public final class ReinforcedFistFlames {

    /** Five-step gradient from the near-white core out to the dark ink band. */
    public record Palette(int core, int hot, int main, int deep, int ink) {}

    public static final Palette BLUE = new Palette(0xF0FFFF, 0x9FF1FF, 0x29C2FF, 0x1048E6, 0x020B1A);
    public static final Palette RED = new Palette(0xFFF0E6, 0xFF9C80, 0xFF2B27, 0x9C0414, 0x1B0203);
    private static final int GRID = 4;
    /**
     * 16 frames in a 4 by 4 grid fill each half of the 8 by 4 atlas.
     */
    private static final int FRAMES = 16;
    public static final float FRAME_RATE = 0.6f;
    private static final float FIST_V = -0.28f;
    public static boolean firstPerson;
    public static Matrix4f base;

    /** Fixed palettes for the Blue and Red tints; any other tint gets a palette
     *  mixed toward white for the core and toward black for the outer bands. */
    public static Palette palette(int tint) {
        // Only these exact tints map to the fixed palettes; any other value, even a close one,
        // gets a mixed palette.
        if (tint == 0x46B9FF) return BLUE;
        if (tint == 0xFF385C) return RED;
        return new Palette(OrbMath.mixRgb(tint, 0xFFFFFF, 0.5f), OrbMath.mixRgb(tint, 0xFFFFFF, 0.25f),
            tint, OrbMath.mixRgb(tint, 0x000000, 0.4f), OrbMath.mixRgb(tint, 0x000000, 0.85f));
    }

    public static void draw(SubmitNodeCollector collector, PoseStack stack, float age, float fade, int tint, int seed,
                            HumanoidArm arm, boolean slim, float bend) {
        ReinforcedFistEnergy.draw(collector, stack, age, fade, tint, seed, arm, slim, bend);
    }

    /** Small seeded sway angle that drifts with age. */
    static float sway(float age, int seed) {
        // Sway stays within about ±0.07 radians (roughly 4 degrees) and is used directly as an
        // angle in flameCard.
        return 0.07f * (float) Math.sin(age * 0.11f + seed * 1.7f);
    }

    /**
     * One camera-facing flame card, tilted by {@code sway} and drawn double-sided.
     * The atlas is 8 columns by 4 rows: the left half holds the back frames, the
     * right half the front frames.
     */
    public static void flameCard(VertexConsumer vc, PoseStack.Pose pose, Vector3f anchor, Vector3f camera, Vector3f up,
                                 float size, float depth, int frame, boolean front, boolean mirror, int argb, float sway) {
        // Fully transparent or near-zero cards are skipped before any normalisation.
        if (argb >>> 24 == 0 || size < 0.001f) return;
        Vector3f normal = new Vector3f(camera).sub(anchor);
        // With the camera on the anchor the direction is undefined, so the card faces +Z.
        if (normal.lengthSquared() < 1.0e-6f) normal.set(0f, 0f, 1f);
        normal.normalize();
        // Project up onto the card plane, falling back to a basis vector when degenerate.
        Vector3f cardUp = new Vector3f(up).sub(new Vector3f(normal).mul(up.dot(normal)));
        // When up is nearly parallel to the view direction, the projection is too short to use.
        if (cardUp.lengthSquared() < 1.0e-4f) cardUp.set(OrbGeometry.basis(normal)[1]);
        cardUp.normalize();
        Vector3f right = new Vector3f(cardUp).cross(normal).normalize();
        Vector3f tiltedUp = new Vector3f(cardUp).mul((float) Math.cos(sway))
            .add(new Vector3f(right).mul((float) Math.sin(sway)));
        // right is recomputed after tilting so that it stays perpendicular to the tilted up.
        right = new Vector3f(tiltedUp).cross(normal).normalize();
        float half = size * 0.5f;
        // The centre moves toward the camera by depth and rises 0.28 of the half size above the
        // anchor.
        Vector3f c = new Vector3f(anchor).add(new Vector3f(normal).mul(depth))
            .add(new Vector3f(tiltedUp).mul(0.28f * half));
        // floorMod keeps negative frames in 0..15, so -1 maps to 15.
        int index = Math.floorMod(frame, FRAMES);
        // Frame 6 gives column 2, row 1 for the back half and column 6 for the front half.
        int col = index % GRID + (front ? GRID : 0);
        int row = index / GRID;
        float u0 = col / 8f;
        float u1 = (col + 1) / 8f;
        float v0 = row / 4f;
        float v1 = (row + 1) / 4f;
        // Mirroring swaps only the horizontal texture coordinates.
        if (mirror) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        Vector3f r = new Vector3f(right).mul(half);
        Vector3f h = new Vector3f(tiltedUp).mul(half);
        Vector3f tl = new Vector3f(c).sub(r).add(h);
        Vector3f tr = new Vector3f(c).add(r).add(h);
        Vector3f br = new Vector3f(c).add(r).sub(h);
        Vector3f bl = new Vector3f(c).sub(r).sub(h);
        vertex(vc, pose, tl, u0, v0, argb, normal);
        vertex(vc, pose, bl, u0, v1, argb, normal);
        vertex(vc, pose, br, u1, v1, argb, normal);
        vertex(vc, pose, tr, u1, v0, argb, normal);
        // Reverse winding for the back face.
        vertex(vc, pose, tr, u1, v0, argb, normal);
        vertex(vc, pose, br, u1, v1, argb, normal);
        vertex(vc, pose, bl, u0, v1, argb, normal);
        vertex(vc, pose, tl, u0, v0, argb, normal);
    }

    /** One flame quad rooted at {@code root}, spanning {@code across} and {@code rise};
     *  the corner is walked around the quad in place. */
    static void tuft(VertexConsumer vc, PoseStack.Pose pose, Vector3f root, Vector3f across, Vector3f rise, float width,
                     float height, int frame, int color) {
        int index = Math.floorMod(frame, FRAMES);
        // There is no front offset here, so tufts always sample the left-half frames.
        float u = index % GRID / 8f;
        float v = index / GRID / 4f;
        float u1 = u + 0.125f;
        float v1 = v + 0.25f;
        Vector3f normal = new Vector3f(across).cross(rise).normalize();
        // The root sits centred horizontally and 20% of the height above the bottom edge.
        Vector3f corner = new Vector3f(root).fma(-0.5f * width, across).fma(-0.2f * height, rise);
        vertex(vc, pose, corner, u, v1, color, normal);
        // fma mutates corner in place, so each vertex steps from the previous one and the call
        // order must stay as it is.
        vertex(vc, pose, corner.fma(width, across), u1, v1, color, normal);
        vertex(vc, pose, corner.fma(height, rise), u1, v, color, normal);
        vertex(vc, pose, corner.fma(-width, across), u, v, color, normal);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v, int argb,
                               Vector3f n) {
        OrbGeometry.vertex(vc, pose, p.x, p.y, p.z, u, v, argb, n.x, n.y, n.z);
    }

    public static void clearTrails() {}

    private ReinforcedFistFlames() {}
}
