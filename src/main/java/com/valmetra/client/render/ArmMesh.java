/*
 * Builds box meshes for a player arm, or a leg, that can bend at the elbow, with coordinates given
 * in model pixels and scaled by PX into block units. Each box is cut into horizontal four-corner
 * rings made by ring, which tilts them about the elbow pivot at y 0.25; sides and caps then join
 * consecutive rings through quad, which maps texture coordinates and writes vertices. submit and
 * dashLeg wrap the mesh in a draw callback for a translucent skin render type, while garment,
 * growing and shortSleeve write straight into a VertexConsumer from the caller. point applies the
 * same forearm rotation, so callers can place things on the bent arm.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArmMesh {
    /**
     * Pixel height of the elbow pivot; 4 pixels times PX gives the 0.25 used as the pivot in
     * forearmLocal and ring.
     */
    public static final float ELBOW_Y = 4f;
    public static final float FIST_Y = 8.5f;
    public static final float TIP_Y = 10.5f;

    private static final float PX = 1f / 16f;

    private ArmMesh() {
    }

    /**
     * The right arm spans -3..1 when wide or -2..1 when slim, and the left arm spans -1..3 or
     * -1..2, so the two arms extend away from each other.
     */
    public static float minX(HumanoidArm arm, boolean slim) {
        if (arm == HumanoidArm.RIGHT) {
            return slim ? -2f : -3f;
        }
        return -1f;
    }

    public static float width(boolean slim) {
        return slim ? 3f : 4f;
    }

    /**
     * For example, a wide right arm is centred at -3 + 2 = -1, and a slim left arm at -1 + 1.5 =
     * 0.5.
     */
    public static float centerX(HumanoidArm arm, boolean slim) {
        return minX(arm, slim) + width(slim) * 0.5f;
    }

    /**
     * Rotating by -bend about x through y 0.25 gives the same result as bent with angle bend, so
     * this matches the hand ring of a full-length mesh, where growthBend(10, bend) equals bend.
     */
    public static Matrix4f forearmLocal(float bend) {
        return new Matrix4f().translate(0f, 0.25f, 0f).rotateX(-bend).translate(0f, -0.25f, 0f);
    }

    public static Vector3f point(Matrix4f upper, float bend, float xPx, float yPx, float zPx) {
        Vector3f p = new Vector3f(xPx * PX, yPx * PX, zPx * PX);
        // Points at or above the elbow stay in the upper-arm frame; deeper points are first swung
        // with the forearm, then everything goes through upper.
        if (yPx > ELBOW_Y) {
            forearmLocal(bend).transformPosition(p);
        }
        return upper.transformPosition(p);
    }

    public static void submit(SubmitNodeCollector collector, PoseStack poseStack,
            Identifier skin, HumanoidArm arm, boolean slim, boolean sleeve, float bend,
            int light, int overlay) {
        submit(collector, poseStack, skin, arm, slim, sleeve, bend, light, overlay, false);
    }

    public static void submit(SubmitNodeCollector collector, PoseStack poseStack,
            Identifier skin, HumanoidArm arm, boolean slim, boolean sleeve, float bend,
            int light, int overlay, boolean foreground) {
        RenderType type = RenderTypes.entityTranslucent(skin);
        float x0 = minX(arm, slim);
        float w = width(slim);
        boolean right = arm == HumanoidArm.RIGHT;
        // Texel origins of the arm and sleeve regions on the 64 by 64 player skin, which differ
        // between the right and left arm.
        int baseU = right ? 40 : 32, baseV = right ? 16 : 48;
        int sleeveU = right ? 40 : 48, sleeveV = right ? 32 : 48;
        SubmitNodeCollector.CustomGeometryRenderer draw = (pose, vc) -> {
            mesh(vc, pose, x0, w, bend, baseU, baseV, 0f, light, overlay);
            if (sleeve) {
                // The sleeve overlay is the same mesh inflated by 0.25 pixel on every side, drawn
                // after the base so it wraps it.
                mesh(vc, pose, x0, w, bend, sleeveU, sleeveV, 0.25f, light, overlay);
            }
        };
        if (foreground) {
            GojoLayers.submit(collector, poseStack, type, 1, draw);
        } else {
            collector.submitCustomGeometry(poseStack, type, draw);
        }
    }

    public static void garment(VertexConsumer vc, PoseStack.Pose pose, HumanoidArm arm, boolean slim,
            float bend, int style, boolean cuff, int light, int overlay) {
        garment(vc, pose, arm, slim, bend, style, cuff, light, overlay, Float.POSITIVE_INFINITY);
    }

    public static void garment(VertexConsumer vc, PoseStack.Pose pose, HumanoidArm arm, boolean slim,
            float bend, int style, boolean cuff, int light, int overlay, float limit) {
        // Style 2 is a thicker garment (1.10 pixel inflation) that ends slightly higher, at 7.5
        // instead of 8.0.
        float grow = style != 2 ? 0.55f : 1.10f;
        float end = style != 2 ? 8.0f : 7.5f;
        float w = width(slim);
        float x0 = minX(arm, slim);
        // A cuff is a thin band around the garment's end: for a style other than 2 it spans
        // 7.45..8.08 and is inflated by 0.66. Otherwise the garment starts at -2.45, just above
        // the arm top at -2.
        float y0 = cuff ? end - 0.55f : -2.45f;
        float y1 = cuff ? end + 0.08f : end;
        // Outside cuffs, styles other than 2 taper slightly, from 0.6 inflation at the top to 0.55
        // at the bottom.
        float g0 = cuff ? grow + 0.11f : style != 2 ? 0.6f : 1.1f;
        float g1 = cuff ? grow + 0.11f : grow;
        float originalEnd = y1;
        // limit clips only the bottom edge; if it falls at or above the top edge, nothing is
        // drawn.
        y1 = Math.min(y1, limit);
        if (y1 <= y0) {
            return;
        }
        float u = cuff ? 0.0f : style != 2 ? 16.0f : 80.0f;
        float v = cuff ? 32.0f : 16.0f;
        float tw = 128.0f;
        float th = 128.0f;
        // Only a cuff's top ring tilts, because a cuff sits on the forearm; a full garment's top
        // ring is at the shoulder and stays straight.
        Vector3f[] top = ring((x0 - g0) * PX, (x0 + w + g0) * PX, (-2f - g0) * PX, (2f + g0) * PX, y0 * PX, cuff ? bend : 0.0f);
        // An unclipped bottom uses the full bend, but a clipped one uses the proportional
        // growthBend: with bend 1 and limit 4 it tilts by 6/12 = 0.5, matching the elbow ring.
        Vector3f[] bottom = ring((x0 - g1) * PX, (x0 + w + g1) * PX, (-2f - g1) * PX, (2f + g1) * PX, y1 * PX, y1 == originalEnd ? bend : growthBend(y1, bend));
        quad(vc, pose, top[2], top[3], top[0], top[1], u + 4.0f, v, u + 8.0f, v + 4.0f, light, overlay, tw, th);
        quad(vc, pose, bottom[1], bottom[0], bottom[3], bottom[2], u + 8.0f, v + 4.0f, u + 12.0f, v, light, overlay, tw, th);
        // A garment that crosses the elbow is split at a half-bent elbow ring, so the joint folds;
        // the upper part always takes 6 texels of height.
        if (cuff || y1 <= ELBOW_Y) {
            garmentSides(vc, pose, top, bottom, u, v + 4.0f, v + 4.0f + (y1 - y0), light, overlay, tw, th);
        } else {
            Vector3f[] elbow = ring((x0 - grow) * PX, (x0 + w + grow) * PX, (-2f - grow) * PX, (2f + grow) * PX, 0.25f, bend * 0.5f);
            garmentSides(vc, pose, top, elbow, u, v + 4.0f, v + 10.0f, light, overlay, tw, th);
            garmentSides(vc, pose, elbow, bottom, u, v + 10.0f, v + 10.0f + (y1 - ELBOW_Y), light, overlay, tw, th);
        }
    }

    /**
     * Unlike sides, every face here is 4 texels wide whatever the arm width, on a texture of tw by
     * th.
     */
    private static void garmentSides(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] a, Vector3f[] b,
            float u, float v0, float v1, int light, int overlay, float tw, float th) {
        quad(vc, pose, a[0], a[3], b[3], b[0], u, v0, u + 4.0f, v1, light, overlay, tw, th);
        quad(vc, pose, a[1], a[0], b[0], b[1], u + 4.0f, v0, u + 8.0f, v1, light, overlay, tw, th);
        quad(vc, pose, a[2], a[1], b[1], b[2], u + 8.0f, v0, u + 12.0f, v1, light, overlay, tw, th);
        quad(vc, pose, a[3], a[2], b[2], b[3], u + 12.0f, v0, u + 16.0f, v1, light, overlay, tw, th);
    }

    private static void mesh(VertexConsumer vc, PoseStack.Pose pose, float x0, float w,
            float bend, int u0, int v0, float grow, int light, int overlay) {
        mesh(vc, pose, x0, w, bend, u0, v0, grow, light, overlay, 10f);
    }

    /**
     * Builds the box from three rings: the top at -2 - grow unbent, the elbow at 0.25 half bent,
     * and the hand at end + grow bent by growthBend. The U values follow the usual box unwrap:
     * side 4, front w, side 4, back w, with the caps above the front strips. With end 10 the sides
     * span 12 texels, vCap to v0 + 16.
     */
    private static void mesh(VertexConsumer vc, PoseStack.Pose pose, float x0, float w,
            float bend, int u0, int v0, float grow, int light, int overlay, float end) {
        float minX = (x0 - grow) * PX, maxX = (x0 + w + grow) * PX;
        float minZ = (-2f - grow) * PX, maxZ = (2f + grow) * PX;
        Vector3f[] top = ring(minX, maxX, minZ, maxZ, (-2f - grow) * PX, 0f);
        Vector3f[] elbow = ring(minX, maxX, minZ, maxZ, 0.25f, bend * 0.5f);
        Vector3f[] hand = ring(minX, maxX, minZ, maxZ, (end + grow) * PX, growthBend(end, bend));
        float d = ELBOW_Y;
        int uA = u0;
        float uB = u0 + 4f, uC = u0 + 4f + w, uD = u0 + 4f + w + w;
        float uE = u0 + 4f + w + 4f, uF = u0 + 4f + w + 4f + w;
        int vTop = v0;
        float vCap = v0 + 4f, vElbow = v0 + 4f + 6f, vEnd = v0 + 4f + end + 2f;

        quad(vc, pose, top[2], top[3], top[0], top[1], uB, vTop, uC, vCap, light, overlay);
        quad(vc, pose, hand[1], hand[0], hand[3], hand[2], uC, vCap, uD, vTop, light, overlay);

        // A mesh ending at or above the elbow skips the elbow ring, which would otherwise lie
        // below the hand ring.
        if (end <= d) {
            sides(vc, pose, top, hand, uA, uB, uC, uE, uF, vCap, vEnd, light, overlay);
        } else {
            sides(vc, pose, top, elbow, uA, uB, uC, uE, uF, vCap, vElbow, light, overlay);
            sides(vc, pose, elbow, hand, uA, uB, uC, uE, uF, vElbow, vEnd, light, overlay);
        }
    }

    public static void dashLeg(SubmitNodeCollector out, PoseStack stack, Identifier skin, boolean left,
            boolean outer, float knee, int light, int overlay) {
        GojoLayers.submit(out, stack, RenderTypes.entityTranslucent(skin), (pose, vc) -> {
            // Reuses the arm box as a 4 wide leg centred on x 0, with the bend reversed as -knee;
            // the UV origins are the player skin's leg regions.
            mesh(vc, pose, -2f, 4f, -knee, left ? 16 : 0, left ? 48 : 16, 0f, light, overlay);
            if (outer) {
                mesh(vc, pose, -2f, 4f, -knee, 0, left ? 48 : 32, 0.25f, light, overlay);
            }
        });
    }

    // Smoothstep from the shoulder (-2) down to the full arm length.
    public static float growthEnd(float progress) {
        // For example, progress 0 gives -2, progress 0.5 gives -2 + 12 * 0.5 = 4, exactly ELBOW_Y,
        // and progress 1 gives 10.
        float t = Math.clamp(progress, 0f, 1f);
        return -2f + 12f * t * t * (3f - 2f * t);
    }

    public static float growthBend(float y, float bend) {
        // Scales the bend by how far y lies along the 12-pixel arm: y -2 gives 0, y 4 gives half
        // the bend, and y 10 or below gives the full bend.
        return bend * Math.clamp((y + 2f) / 12f, 0f, 1f);
    }

    public static void growing(VertexConsumer vc, PoseStack.Pose pose, HumanoidArm arm, boolean slim,
            boolean sleeve, float bend, float progress, int light, int overlay) {
        // For a tiny progress, end is near -2, so the hand ring lies on the top ring; its side
        // quads then have zero area and quad drops them.
        if (progress <= 0f) {
            return;
        }
        boolean right = arm == HumanoidArm.RIGHT;
        float end = growthEnd(progress);
        mesh(vc, pose, minX(arm, slim), width(slim), bend, right ? 40 : 32,
                right ? 16 : 48, 0f, light, overlay, end);
        if (sleeve) {
            mesh(vc, pose, minX(arm, slim), width(slim), bend, right ? 40 : 48,
                    right ? 32 : 48, 0.25f, light, overlay, end);
        }
    }

    public static void shortSleeve(VertexConsumer vc, PoseStack.Pose pose, HumanoidArm arm, boolean slim,
            float end, int light, int overlay) {
        // The sleeve never reaches past 4.56 pixels; its top and its z faces sit at ±0.1475 blocks
        // (2.36 pixels), so an end at or above -2.36 leaves no height to draw.
        float y = Math.min(4.56f, end), x = minX(arm, slim), w = width(slim);
        if (y <= -2.36f) {
            return;
        }
        Vector3f[] a = ring((x - 0.36f) * PX, (x + w + 0.36f) * PX, -0.1475f, 0.1475f, -0.1475f, 0f);
        Vector3f[] b = ring((x - 0.36f) * PX, (x + w + 0.36f) * PX, -0.1475f, 0.1475f, y * PX, 0f);
        quad(vc, pose, a[2], a[3], a[0], a[1], 4f, 0f, 4f + w, 4f, light, overlay);
        quad(vc, pose, b[1], b[0], b[3], b[2], 4f + w, 4f, 4f + w + w, 0f, light, overlay);
        // The V span grows with the sleeve length, y + 2, clamped at zero.
        sides(vc, pose, a, b, 0f, 4f, 4f + w, 8f + w, 8f + w + w, 4f, 4f + Math.max(0f, y + 2f), light, overlay);
    }

    private static void sides(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] a, Vector3f[] b,
            float uA, float uB, float uC, float uE, float uF, float v0, float v1, int light, int overlay) {
        quad(vc, pose, a[0], a[3], b[3], b[0], uA, v0, uB, v1, light, overlay);
        quad(vc, pose, a[1], a[0], b[0], b[1], uB, v0, uC, v1, light, overlay);
        quad(vc, pose, a[2], a[1], b[1], b[2], uC, v0, uE, v1, light, overlay);
        quad(vc, pose, a[3], a[2], b[2], b[3], uE, v0, uF, v1, light, overlay);
    }

    // Four corners of a horizontal ring at height y, rotated about the elbow pivot (y = 0.25) by angle.
    private static Vector3f[] ring(float minX, float maxX, float minZ, float maxZ, float y, float angle) {
        // Corners are returned in the order minX/minZ, maxX/minZ, maxX/maxZ, minX/maxZ; sides,
        // garmentSides and the cap quads index them by that order.
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle), e = 0.25f, dy = y - e;
        return new Vector3f[]{bent(minX, dy, minZ, e, cos, sin), bent(maxX, dy, minZ, e, cos, sin),
                bent(maxX, dy, maxZ, e, cos, sin), bent(minX, dy, maxZ, e, cos, sin)};
    }

    private static Vector3f bent(float x, float dy, float z, float e, float cos, float sin) {
        return new Vector3f(x, e + dy * cos + z * sin, -dy * sin + z * cos);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vector3f a, Vector3f b,
            Vector3f c, Vector3f d, float u0, float v0, float u1, float v1, int light, int overlay) {
        quad(vc, pose, a, b, c, d, u0, v0, u1, v1, light, overlay, 64f, 64f);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vector3f a, Vector3f b,
            Vector3f c, Vector3f d, float u0, float v0, float u1, float v1, int light, int overlay,
            float textureWidth, float textureHeight) {
        // The normal is the cross product of the two diagonals; quads whose rings coincide give a
        // near-zero normal and are skipped instead of being normalised.
        Vector3f normal = new Vector3f(c).sub(a).cross(new Vector3f(d).sub(b));
        if (normal.lengthSquared() < 1.0E-12f) {
            return;
        }
        normal.normalize();
        // a gets (u1, v0), b (u0, v0), c (u0, v1) and d (u1, v1), so callers must pass corners in
        // this winding to get an upright texture.
        vertex(vc, pose, a, u1, v0, normal, light, overlay, textureWidth, textureHeight);
        vertex(vc, pose, b, u0, v0, normal, light, overlay, textureWidth, textureHeight);
        vertex(vc, pose, c, u0, v1, normal, light, overlay, textureWidth, textureHeight);
        vertex(vc, pose, d, u1, v1, normal, light, overlay, textureWidth, textureHeight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v,
            Vector3f n, int light, int overlay, float textureWidth, float textureHeight) {
        // Colour -1 sets every channel to full, leaving the texture untinted; UVs are divided by
        // the texture size, which is 64 by default and 128 for garments.
        vc.addVertex(pose, p.x, p.y, p.z).setColor(-1).setUv(u / textureWidth, v / textureHeight)
                .setOverlay(overlay).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }
}
