package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** The blindfold's knot and its two trailing strips behind the head: flat ribbons built segment by
 * segment, swaying with time and lifting further the faster the player walks. */
public final class BlindfoldTails {
    private static final Identifier TEXTURE = ValmeTra.id("textures/entity/equipment/blindfold_tail.png");
    // head-local knot point (model px), on the back of the head (+Z)
    private static final float KNOT_Y = -4.3f, KNOT_Z = 5.05f;
    private static final int SEGMENTS = 9;

    private BlindfoldTails() {
    }

    /** Submits the knot and both tails attached to the head; walkSpeed is clamped to [0, 1]. */
    static void submit(PoseStack poses, SubmitNodeCollector collector, int light, float time, float walkSpeed,
                       ModelPart root, ModelPart head) {
        // A hidden head hides the knot and tails too.
        if (!head.visible) return;
        float speed = Math.clamp(walkSpeed, 0f, 1f);
        // Pitch is read before the pose is changed, so the strips can counter-rotate it.
        float pitch = head.xRot;

        // The push/pop keeps the root and head transforms off the caller's stack.
        poses.pushPose();
        root.translateAndRotate(poses);
        head.translateAndRotate(poses);
        GojoLayers.submit(collector, poses, RenderTypes.entityCutout(TEXTURE), 1,
                (pose, vc) -> draw(vc, pose, light, time, speed, pitch));
        poses.popPose();
    }

    static void draw(VertexConsumer vc, PoseStack.Pose pose, int light, float time, float speed, float pitch) {
        // layer geometry (16 px = 1 block) -> head-local, via a scratch matrix so the given pose stays untouched
        PoseStack px = new PoseStack();
        px.last().set(pose);
        // 1/16: model pixels to blocks.
        px.scale(0.0625f, 0.0625f, 0.0625f);
        PoseStack.Pose p = px.last();

        // the band knot itself
        box(vc, p, light, -1.1f, -5.25f, 4.9500003f, 1.1f, -3.3500001f, 5.7000003f, 0.0f, 0.12f);
        box(vc, p, light, -0.6f, -5.50f, 5.4500003f, 0.6f, -3.1000001f, 6.00f, 0.30f, 0.20f);

        // the strips: slightly asymmetric so they never move in lockstep
        tail(vc, p, light, time, speed, pitch, /*side*/ -1, /*length*/ 7.4f, 0.0f);
        tail(vc, p, light, time, speed, pitch, /*side*/ +1, /*length*/ 6.1f, 1.9f);
    }

    private static void tail(VertexConsumer vc, PoseStack.Pose pose, int light, float time, float speed, float pitch,
                             int side, float length, float phase) {
        // For example, 7.4 / 9 ≈ 0.82 px per segment.
        float segLen = length / SEGMENTS;
        // start just below the knot, the two strips a touch apart
        Vector3f origin = new Vector3f(side * 0.5f, KNOT_Y + 0.7f, KNOT_Z + 0.7f);
        // SEGMENTS + 1 edge points bound SEGMENTS quads.
        Vector3f[] leftEdge = new Vector3f[SEGMENTS + 1];
        Vector3f[] rightEdge = new Vector3f[SEGMENTS + 1];

        // how much of the head's pitch the strips keep instead of counter-rotating it
        float follow = pitch < 0 ? 0.12f : 0.20f;
        for (int s = 0; s <= SEGMENTS; s++) {
            float a = s / (float) SEGMENTS; // 0 at the knot -> 1 at the tip
            // wave travels root->tip as time advances; speed raises its frequency and amplitude
            float wave = Mth.sin(time * (0.13f + 0.55f * speed) - a * 3.4f + phase);

            // At rest the root lifts 0.10 rad. At full speed the tip reaches about 1.25 rad, ±0.25
            // from the wave.
            float lift = 0.10f + speed * (0.70f + 0.45f * a) + (0.05f + 0.20f * speed) * wave * a;
            float verticalRotation = lift - pitch * (1f - follow);
            // keep strips that are still high up from folding back into the head
            if (origin.y < 0.8f) verticalRotation = Math.max(verticalRotation, 0.07f);
            // yaw: each strip's lean off the spine, widening down its length, plus a slow sway
            float yaw = side * (0.16f + 0.10f * a)
                    + (0.05f + 0.06f * speed) * Mth.sin(time * 0.09f + phase * 1.7f + a * 2.3f) * a;

            // spatial direction from (yaw, vertical rotation)
            float cosYaw = Mth.cos(yaw);
            // Unit length for any yaw and rotation, so each step advances exactly segLen.
            Vector3f segDir = new Vector3f(Mth.sin(yaw), cosYaw * Mth.cos(verticalRotation), cosYaw * Mth.sin(verticalRotation));

            // widthwise axis of the strip, twisted by the wave (sign tied to `side`: mirrored on purpose)
            Vector3f sideAxis = new Vector3f(segDir.y, -segDir.x, 0).normalize();
            float twistPhase = (0.08f + 0.30f * speed) * wave * a * side;
            Vector3f normal = new Vector3f(sideAxis).cross(segDir).normalize();
            // Rotates the width axis about segDir by twistPhase. The orthonormal basis keeps it
            // unit length.
            sideAxis.mul(Mth.cos(twistPhase)).add(normal.mul(Mth.sin(twistPhase)));

            // 1.6 px wide at the root, 12% narrower at the tip.
            float halfWidth = 0.80f * (1.0f - 0.12f * a);
            leftEdge[s] = new Vector3f(sideAxis).mul(-halfWidth).add(origin);
            rightEdge[s] = new Vector3f(sideAxis).mul(halfWidth).add(origin);

            // Origin advances only after both edges are placed, so segment s starts where s-1
            // ended.
            origin.add(segDir.mul(segLen));
        }

        // sew the edges into quads
        for (int s = 0; s < SEGMENTS; s++) {
            float v0 = s / (float) SEGMENTS, v1 = (s + 1) / (float) SEGMENTS;
            // Flat normal per quad, from the width edge crossed with the length edge.
            Vector3f n = new Vector3f(rightEdge[s]).sub(leftEdge[s])
                    .cross(new Vector3f(leftEdge[s + 1]).sub(leftEdge[s])).normalize();
            // u runs 0 on the left edge to 1 on the right. v runs from the knot to the tip.
            vertex(vc, pose, leftEdge[s], 0, v0, n, light);
            vertex(vc, pose, rightEdge[s], 1, v0, n, light);
            vertex(vc, pose, rightEdge[s + 1], 1, v1, n, light);
            vertex(vc, pose, leftEdge[s + 1], 0, v1, n, light);
        }
    }

    private static void box(VertexConsumer vc, PoseStack.Pose pose, int light, float x0, float y0, float z0,
                            float x1, float y1, float z1, float v0, float dv) {
        float v1 = v0 + dv;
        // Every face uses the full u range and the given v band.
        quad(vc, pose, light, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, v0, v1);   // +z
        quad(vc, pose, light, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, v0, v1);  // -z
        quad(vc, pose, light, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, v0, v1);  // -y
        quad(vc, pose, light, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, v0, v1);   // +y
        quad(vc, pose, light, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, v0, v1);  // -x
        quad(vc, pose, light, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, v0, v1);   // +x
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float v0, float v1) {
        Vector3f n = new Vector3f(nx, ny, nz);
        vertex(vc, pose, new Vector3f(ax, ay, az), 0, v0, n, light);
        vertex(vc, pose, new Vector3f(bx, by, bz), 1, v0, n, light);
        vertex(vc, pose, new Vector3f(cx, cy, cz), 1, v1, n, light);
        vertex(vc, pose, new Vector3f(dx, dy, dz), 0, v1, n, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v,
                               Vector3f n, int light) {
        // -1 is opaque white, so the texture is not tinted.
        vc.addVertex(pose, p.x, p.y, p.z).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, n.x, n.y, n.z);
    }

}
