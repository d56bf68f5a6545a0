package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Interior mist: a set of near clouds around the center and a set of larger
 * distant banks further out, drawn as camera-facing, slowly rotating and
 * breathing sheets in a pale blue-white tint.
 */
public final class VoidMistVisuals {
    public static final Identifier TEXTURE = ValmeTra.id("textures/effect/void_mist.png");

    /** Holder so the render type is only created on first use. */
    private static final class Types {
        /**
         * Sorting on upload lets the overlapping translucent sheets blend in a consistent order.
         */
        static final RenderType MIST = RenderType.create(
                "valmetra_void_mist",
                RenderSetup.builder(SpearWind.PIPELINE)
                        .withTexture("Sampler0", VoidMistVisuals.TEXTURE)
                        .sortOnUpload()
                        .createRenderSetup());
    }

    private static final int NEAR = 34; // clouds near the center
    private static final int FAR = 16;  // distant banks

    private VoidMistVisuals() {}

    public static void draw(GojoLayers.Buffers buffers, PoseStack.Pose pose, Vector3f camera,
                            float seconds, float fade, int seed) {
        // Ramps in between 0.3 and 2.6 seconds, scaled by the caller's fade.
        float grow = OrbMath.smoothstep(0.3f, 2.6f, seconds) * fade;
        if (grow <= 0.002f) return;
        VertexConsumer vc = buffers.getBuffer(Types.MIST);
        // Scales with the effect-count setting; each cloud is an independent orbit,
        // so a thinned bank stays spatially even.
        int near = ClientConfig.effectCount(NEAR);
        int far = ClientConfig.effectCount(FAR);

        for (int n = 0; n < near + far; n++) {
            boolean deep = n >= near; // distant bank
            // The offset for deep clouds keeps near cloud n and far cloud n from drawing the same
            // hash values.
            int h = seed * 131 + n * 977 + (deep ? 50021 : 0);
            // Each cloud circles the center at its own pace and direction.
            float spin = (OrbMath.hash01(h + 9) < 0.5f ? -1 : 1) * (0.012f + 0.012f * OrbMath.hash01(h + 10));
            float phi = OrbMath.hash01(h) * (float) Math.PI * 2f + seconds * spin;
            // Distant banks sit in an outer band; near clouds spread over the
            // inner area and stay low.
            float r = deep
                    ? 14.2f + 3.2f * OrbMath.hash01(h + 1)
                    : 2.5f + 12.0f * (float) Math.sqrt(OrbMath.hash01(h + 1));
            float y = deep
                    ? 1.2f + 11.0f * OrbMath.hash01(h + 2)
                    : 0.35f + (2.2f + 5.5f * OrbMath.hash01(h + 2)) * OrbMath.hash01(h + 3);
            float sway = 0.25f * (float) Math.sin(seconds * 0.21f + n * 1.7f); // gentle vertical breathing
            Vector3f pos = new Vector3f((float) Math.cos(phi) * r, y + sway, (float) Math.sin(phi) * r);
            // The same 1.2 zone scale as the floor splats.
            pos.mul(1.2f); // zone scale
            // Distant banks are held 4.2 inside this radius and near clouds 2.2 inside it. The
            // clamp is on full 3D distance.
            float edge = 22.199999f - (deep ? 4.2f : 2.2f);
            if (pos.length() > edge) pos.mul(edge / pos.length()); // keep inside the zone

            Vector3f toCam = new Vector3f(camera).sub(pos);
            float camDist = toCam.length();
            // A cloud sitting on the camera has no direction to face, and the division below needs
            // a nonzero length.
            if (camDist < 0.01f) continue;
            toCam.div(camDist); // unit vector toward the camera
            Vector3f[] axes = OrbGeometry.basis(toCam);

            float size = deep
                    ? 6.5f + 5.5f * OrbMath.hash01(h + 4)   // large distant banks
                    : 2.6f + 3.6f * OrbMath.hash01(h + 4);  // smaller near clouds
            // slow density breathing
            float breathing = 0.5f + 0.5f * (float) Math.sin(seconds * (0.11f + 0.07f * OrbMath.hash01(h + 5))
                    + OrbMath.hash01(h + 6) * 6.28f);
            float alpha = grow * (deep ? 0.085f + 0.05f * breathing : 0.07f + 0.075f * breathing);
            // Fade out as the camera gets close, so a cloud doesn't swallow the view.
            alpha *= OrbMath.smoothstep(size * 0.35f, size * 0.35f + 3.2f, camDist);
            if (alpha < 0.003f) continue; // invisible — skip the vertex work
            float spawnSwell = 0.92f + 0.12f * breathing; // gentle size breathing
            float roll = OrbMath.hash01(h + 7) * (float) Math.PI * 2f
                    + seconds * (OrbMath.hash01(h + 8) - 0.5f) * 0.08f;

            sheet(vc, pose, pos, axes[0], axes[1], size * spawnSwell, roll,
                    (n + seed) & 3, OrbMath.argb(0xD8E6FB, alpha)); // pale blue-white
        }
    }

    /** One camera-facing sheet with a 2x2 atlas cell and a per-sprite roll turn. */
    static void sheet(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f right, Vector3f up,
                            float half, float roll, int ai, int argb) {
        float cosR = (float) Math.cos(roll), sinR = (float) Math.sin(roll);
        // Rotates the pair of axes by the roll within the sheet plane and scales them to the
        // half-size.
        Vector3f rotRight = new Vector3f(right).mul(cosR).fma(sinR, up).mul(half);
        Vector3f rotUp = new Vector3f(up).mul(cosR).fma(-sinR, right).mul(half);

        // Bit 0 picks the atlas column and bit 1 the row; ai = 3 gives the cell at (0.5, 0.5).
        float u0 = (ai & 1) * 0.5f, v0 = (ai >> 1) * 0.5f;
        vertex(vc, pose, new Vector3f(center).sub(rotRight).sub(rotUp), u0, v0 + 0.5f, argb);
        vertex(vc, pose, new Vector3f(center).add(rotRight).sub(rotUp), u0 + 0.5f, v0 + 0.5f, argb);
        vertex(vc, pose, new Vector3f(center).add(rotRight).add(rotUp), u0 + 0.5f, v0, argb);
        vertex(vc, pose, new Vector3f(center).sub(rotRight).add(rotUp), u0, v0, argb);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v, int argb) {
        vc.addVertex(pose, p.x, p.y, p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880) // full bright
                .setNormal(pose, 0, 1, 0);
    }
}
