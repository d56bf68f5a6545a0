/*
 * Draws a pixel-grid burn mark on one half of a player model's face and on the same side of the
 * head. draw moves the pose into the head part's space, then emits 1/32-unit quads through
 * GojoLayers: a ragged patch up to 9 columns by 16 rows on the front and up to 7 by 16 on the
 * side. Hashes of seed and cell choose gaps, fringe and colour, so one seed always yields the same
 * pattern. facePixel and sidePixel build single quads, and vertex writes each corner.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Burn marks on one half of the player's face and the matching side of the head; the sign of burn picks the side. */
final class FaceScorch {
    static void draw(SubmitNodeCollector collector, PoseStack pose, PlayerModel model, int light,
                     float burn, int seed) {
        // A hidden head or a burn magnitude under 0.004 draws nothing.
        if (!model.head.visible || Math.abs(burn) < 0.004f) return;
        boolean left = burn < 0f;
        // The magnitude, capped at 1, scales every pixel's alpha.
        float fade = Math.min(1.0f, Math.abs(burn));
        pose.pushPose();
        // Root first, then head, so the head transform is applied relative to the model root.
        model.root().translateAndRotate(pose);
        model.head.translateAndRotate(pose);
        // A hair over 0.25, so the side quads sit just off a plane at 0.25 rather than on it.
        float inset = 0.2511f;
        GojoLayers.submit(collector, pose, RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), 1, (mx, vc) -> {
            // Front face: ragged, mottled char with a lighter fringe.
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 9; x++) {
                    float h = OrbMath.hash01(seed + y * 293 + x * 811);
                    // The boundary column swings between 5.5 and 8.7 down the rows; at y = 0 it is
                    // about 7.68, and the hash adds up to 1.5 more per cell.
                    float wob = 7.1f + (float) Math.sin(y * 0.56f + 0.37f) * 1.6f;
                    if (x > wob + h * 1.5f) continue; // ragged boundary
                    if (x < 1 && h > 0.95f) continue;  // occasional gap in the first column
                    // Cells within 1.2 columns of the boundary, and the top and bottom rows, get
                    // the lighter fringe colours.
                    boolean frayEdge = x > wob - 1.2f || y == 0 || y == 15;
                    int color = frayEdge
                            ? OrbMath.mixRgb(0x491e24, 0x96513f, h)  // ashen fringe
                            : OrbMath.mixRgb(0x16131a, 0x553039, h * h);
                    float a = fade * (frayEdge ? 0.83f : 0.94f);
                    // Mirrors the column so the patch grows from the -0.25 edge for a left burn
                    // and from the +0.25 edge otherwise; 16 cells of 1/32 span 0.5.
                    float u0 = (left ? x : 15 - x) / 32f - 0.25f;
                    float v0 = y / 32f - 0.5f;
                    facePixel(vc, mx, u0, v0, color, a, light);
                }
            }
            // Side of the head on the burned half.
            float cx = left ? -inset : inset;
            for (int y = 0; y < 16; y++) {
                // Columns run from z = -0.25 backward to -0.0625, starting at the front edge of
                // the side.
                for (int z = 0; z < 7; z++) {
                    float h = OrbMath.hash01(seed + y * 877 + z * 113);
                    if (z > 5.1f + 2.0f * h) continue; // ragged back edge
                    if (z > 3 && h < 0.18f) continue;  // scattered gaps toward the back
                    int color = OrbMath.mixRgb(0x292027, 0x78433a, h);
                    sidePixel(vc, mx, cx, y / 32f - 0.5f, z / 32f - 0.25f, color, fade * 0.88f, light);
                }
            }
        });
        pose.popPose();
    }

    private static void facePixel(VertexConsumer vc, PoseStack.Pose pose, float u0, float v0, int rgb,
                                  float a, int light) {
        // Sits just in front of the -0.25 face plane, with a -z normal pointing out of the face.
        float z = -0.2511f;
        float w = 1f / 32f;
        int color = OrbMath.argb(rgb, a);
        vertex(vc, pose, u0,     v0,     z, color, light, 0f, -1f);
        vertex(vc, pose, u0,     v0 + w, z, color, light, 0f, -1f);
        vertex(vc, pose, u0 + w, v0 + w, z, color, light, 0f, -1f);
        vertex(vc, pose, u0 + w, v0,     z, color, light, 0f, -1f);
    }

    private static void sidePixel(VertexConsumer vc, PoseStack.Pose pose, float x, float u, float v,
                                  int rgb, float a, int light) {
        float w = 1f / 32f;
        // Sign of x chooses the normal; swapping v0 and v1 on the negative side reverses the
        // winding so the quad faces outward on either side.
        float off = Math.signum(x);
        float v0 = off < 0 ? v + w : v;
        float v1 = off < 0 ? v : v + w;
        int color = OrbMath.argb(rgb, a);
        vertex(vc, pose, x, u,     v0, color, light, off, 0f);
        vertex(vc, pose, x, u + w, v0, color, light, off, 0f);
        vertex(vc, pose, x, u + w, v1, color, light, off, 0f);
        vertex(vc, pose, x, u,     v1, color, light, off, 0f);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               int color, int light, float nx, float nz) {
        // A fixed UV samples one texel of the white texture, so the vertex colour alone sets the
        // look.
        vc.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(0.5f, 0.5f)
                .setOverlay(0)
                .setLight(light)
                .setNormal(pose, nx, 0f, nz);
    }

    private FaceScorch() {
    }
}
