/*
 * Draws a growing and shrinking shadow circle at floor level, and dark spiral sheets rising from
 * it, while an owned, living, visible entity is being summoned or is vanishing. Summoning uses
 * summonAge in ticks, and vanishing scales vanish by 40 to reach the same tick scale. Each phase
 * opens over its first 12 or 10 ticks and closes after tick 47 or 31. A separate draw opacity
 * drives grounding, which fades the shadow in and out and gates the sheets.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The shadow circle and rising sheets drawn while Mahoraga is summoned or vanishing. */
public final class MahoragaEmergenceLayer extends RenderLayer<MahoragaRenderer.State, MahoragaModel> {
    // Offset from the model origin down to the floor.
    static final float FLOOR = 1.49F;

    public MahoragaEmergenceLayer(RenderLayerParent<MahoragaRenderer.State, MahoragaModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector queue, int light,
                       MahoragaRenderer.State state, float limbSwing, float limbSwingAmount) {
        if (!state.hasOwner || state.isDead || state.isInvisible) return;
        // Scaling vanish by 40 lets both phases share tick-based timings; for example, vanish 0.5
        // becomes age 20.
        float age = state.vanishing ? state.vanish * 40f : state.summonAge;
        float opening = OrbMath.smootherstep(age / (state.vanishing ? 10f : 12f));
        float closing = 1f - OrbMath.smootherstep(
                (age - (state.vanishing ? 31f : 47f)) / (state.vanishing ? 9f : 19f));
        // The radius peaks at 2.12 after opening completes and before closing begins, and the
        // layer skips drawing below 0.025.
        float radius = 2.12f * opening * closing;
        if (radius < 0.025f) return;

        float drawOpacity = state.vanishing
                ? OrbMath.smootherstep((state.vanish - 0.13f) / 0.76f)
                : OrbMath.smootherstep((state.summonAge - 7f) / 46f);
        // grounding is zero at both ends of the draw opacity and peaks at its midpoint, multiplied
        // by the closing fade.
        float grounding = (float) Math.sin(drawOpacity * Math.PI) * closing;
        // The push/pop keeps the floor offset and flip from leaking into later layers.
        pose.pushPose();
        pose.translate(0f, FLOOR, 0f);
        // Undo the model's vertical flip.
        pose.scale(1f, -1f, 1f);
        ShadowSurface.summon(queue, pose, radius, 0.012f, state.ageInTicks, grounding, state.seed);
        if (grounding > 0.02f) drawSheets(pose, queue, state, radius, grounding);
        pose.popPose();
    }

    private static void drawSheets(PoseStack pose, SubmitNodeCollector queue,
                                   MahoragaRenderer.State state, float radius, float grounding) {
        GojoLayers.submit(queue, pose, BlastImpulse.TYPE, 2, (at, sink) -> {
            // Inverting the submitted pose matrix gives the camera position in this local space,
            // which ribbon uses to orient the sheets.
            Vector3f camera = new Matrix4f(at.pose()).invert().transformPosition(new Vector3f());
            // The sheet count comes from the client config, starting from 9.
            int sheets = ClientConfig.effectCount(9);
            for (int sheet = 0; sheet < sheets; sheet++) {
                // Sheets are spaced by the golden angle of about 2.4 rad and slowly rotate with
                // ageInTicks.
                float spiral = sheet * 2.39996F + state.ageInTicks * 0.022F;
                float span = (0.85F + 0.55F * OrbMath.hash01(sheet * 71)) * grounding;
                Vector3f[] path = new Vector3f[12];
                float[] width = new float[path.length];
                int[] color = new int[path.length];
                for (int point = 0; point < path.length; point++) {
                    float t = point / (path.length - 1f);
                    // Each sheet spirals inward as it rises.
                    float turn = spiral + 0.85F * t + 0.19F * (float) Math.sin(
                            state.ageInTicks * 0.13F + t * 6f + sheet);
                    // Reach shrinks from 0.82 to 0.31 of the radius toward the top of each sheet.
                    float reach = radius * (0.82F - 0.51F * t);
                    path[point] = new Vector3f(
                            (float) Math.cos(turn) * reach,
                            t * span + 0.045F,
                            (float) Math.sin(turn) * reach);
                    // Width and alpha both taper to the top, and both scale with grounding.
                    width[point] = (0.26F - 0.24F * t) * grounding;
                    color[point] = OrbMath.argb(0x191622, grounding * (1F - t) * 0.77F);
                }
                OrbGeometry.ribbon(sink, at, path, width, color, path.length, camera, 1f, sheet, true);
            }
        });
    }
}
