/*
 * Emits each quad of MutualLoveLayout.MESH as four immediate-mode vertices that carry extra data
 * in their channels. Vertex alpha comes from arrival, the high overlay bits carry takeover with
 * the quad's material in the low bits, the light value packs height and a corner tag, and the UV
 * is the world x and z. The normal is the same for every vertex.
 */
package com.valmetra.client.render;

import com.valmetra.domain.MutualLoveLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/** Turns the layout's terrain mesh into immediate-mode quad vertices. */
public final class MutualLoveGeometry {
    public static void draw(VertexConsumer vc, PoseStack.Pose pose, float takeover, float arrival, Vector3f normal) {
        // arrival is clamped to 0–1 and stored as alpha; for example .5 rounds to 128 in the top
        // byte.
        int alpha = Math.round(Math.clamp(arrival, 0f, 1f) * 255f) << 24;
        // takeover is scaled by 10,000 into the upper 16 bits of the overlay, so .25 becomes 2500
        // << 16; it is not clamped.
        int invasion = Math.round(takeover * 10_000f) << 16;
        // Corners are emitted in the order a,b,d,c.
        int[] mapped = {0, 1, 3, 2};
        // For corner i, mapped[i] is the tag passed to the light packer, so the third and fourth
        // emitted corners are tagged 3 and 2.
        for (MutualLoveLayout.Quad quad : MutualLoveLayout.MESH) for (int i = 0; i < 4; i++) {
            Vector3f v = quad.v()[i];
            vc.addVertex(pose, v.x, v.y, v.z).setColor(alpha | quad.color()).setUv(v.x, v.z)
                    .setOverlay(invasion | quad.material())
                    .setLight(SceneryCoordinates.pack(v.y, mapped[i]))
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * Number of quads, so draw emits four times this many vertices.
     */
    public static int quads() { return MutualLoveLayout.MESH.size(); }
    private MutualLoveGeometry() {}
}
