/*
 * Computes the sink and rise of a summoned ShikigamiRenderer state through a shadow plane.
 * progress and displacement give how far below its resting height the model is drawn, and
 * surfaceSize gives how large the shadow surface is. face transforms one model face, shifts it
 * down, clips away the part above the plane and writes what is left as quads.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class ShadowTransition {
    public static float progress(float age) {
        // The summon begins moving three ticks in and finishes at age 30.
        return OrbMath.smootherstep((age - 3.0F) / 27.0F);
    }
    public static float displacement(ShikigamiRenderer.State state) {
        // Full offset at arrival, easing to zero as the summon progresses,
        // growing again as the recall advances.
        float height = state.kind == 5 ? 3.6F : state.kind == 2 ? 2.6F
                : state.kind == 3 ? 1.05F : state.toad ? 1.5F : 2.2F;
        float emerged = 1.0F - progress(state.ageInTicks);
        float submerged = OrbMath.smootherstep((state.recall - 0.12F) / 0.75F);
        // Recall only adds back the part already emerged: at arrival, emerged 1 gives the full
        // offset; once fully emerged, the offset follows submerged alone.
        return (height + state.groundGap) * (emerged + (1.0F - emerged) * submerged);
    }
    /** Size of the shadow surface during arrival and recall. */
    public static float surfaceSize(float summon, float recall) {
        // Arrival grows over the first 8 ticks and shrinks again between ticks 31 and 46.
        float arrival = OrbMath.smootherstep(summon / 8.0F)
                * (1.0F - OrbMath.smootherstep((summon - 31.0F) / 15.0F));
        // Withdrawal grows over the first 18 percent of the recall and shrinks over the last 17
        // percent. The larger of the two sizes is used.
        float withdrawal = OrbMath.smootherstep(recall / 0.18F)
                * (1.0F - OrbMath.smootherstep((recall - 0.83F) / 0.17F));
        return Math.max(arrival, withdrawal);
    }
    /** Emit the part of the face at or below the plane, clipped along it. */
    public static void face(VertexConsumer consumer, PoseStack.Pose output, PoseStack.Pose model,
            ShikigamiModel.Face face, float displacement, float plane, int light, int overlay) {
        ArrayList<Vector3f> points = new ArrayList<>(4);
        for (float[] vertex : face.vertices()) {
            Vector3f point = model.pose().transformPosition(new Vector3f(vertex));
            point.y += displacement;
            points.add(point);
        }
        ArrayList<Vector3f> result = new ArrayList<>(6);
        // Starting from the last point makes the closing edge back to the first point get clipped
        // too.
        Vector3f previous = points.getLast();
        boolean previousVisible = previous.y <= plane;
        for (Vector3f current : points) {
            boolean visible = current.y <= plane;
            if (visible != previousVisible) {
                // Where an edge crosses the plane, the crossing is interpolated linearly by
                // height: a previous y of 0, a current y of 2 and a plane at 0.5 give 0.25 of the
                // way along.
                float amount = (plane - previous.y) / (current.y - previous.y);
                result.add(new Vector3f(previous).lerp(current, amount));
            }
            if (visible) result.add(current);
            previous = current;
            previousVisible = visible;
        }
        // A face lying wholly above the plane, or with fewer than three points left, draws
        // nothing.
        if (result.size() < 3) return;
        Vector3f normal = model.normal().transform(new Vector3f(face.normal())).normalize();
        // The clipped polygon is fanned from its first point. Each triangle is written as a quad
        // with its last vertex repeated.
        for (int index = 1; index < result.size() - 1; index++) {
            for (Vector3f point : List.of(result.getFirst(), result.get(index),
                    result.get(index + 1), result.get(index + 1))) {
                consumer.addVertex(output, point.x, point.y, point.z).setColor(face.color() | 0xff000000)
                        .setUv(0.5F, 0.5F).setOverlay(overlay).setLight(light)
                        .setNormal(output, normal.x, normal.y, normal.z);
            }
        }
    }
    private ShadowTransition() {}
}
