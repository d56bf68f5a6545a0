/*
 * Draws a copied shikigami as flat-colored translucent geometry. It fills a fresh
 * `ShikigamiRenderer.State` from the technique and age with fixed animation inputs. It then places
 * the body behind the echo, turns it along the direction, and emits every face of the named
 * geometry with one alpha derived from `fade`. The `kind` 2 body also gets a shadow aura.
 */
package com.valmetra.client.render;

import com.valmetra.progression.Technique;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/** Copied beast replay using the animated shikigami mesh. */
public final class CopySummonVisuals {
    public static void draw(ShikigamiModel model, Technique t, float age, int seed, Vec3 direction,
            float fade, PoseStack stack, SubmitNodeCollector collector) {
        ShikigamiRenderer.State state = new ShikigamiRenderer.State();
        // Any technique not listed maps to 0, the dog code.
        state.kind = t == Technique.MAX_ELEPHANT ? 5 : t == Technique.TIGER_FUNERAL ? 4
                : t == Technique.NUE ? 2 : t == Technique.TOAD ? 1 : 0;
        state.toad = state.kind == 1;
        state.white = t == Technique.DIVINE_DOG_WHITE;
        // Animation time runs 40 ticks ahead of the echo's age, and recall rises as `fade` drops.
        state.pounce = -1; state.landing = -1; state.ageInTicks = age + 40; state.entityPhase = seed;
        state.airborne = state.kind == 2; state.recall = 1 - fade;
        // Bite counts down from 14 at age 0 to 0 at age 14.
        state.bite = Math.max(0, 14 - age);
        state.tongueReach = state.toad ? ShikigamiRenderer.tongueReach(age, true) : 0;
        state.tongueStrike = true; state.waterPose = state.kind == 5 ? 1 : 0;
        state.waterAge = state.kind == 5 ? 20 : 0; state.cast = state.kind == 5 ? 20 : state.kind == 2 ? 1 : 0;
        state.lightCoords = 0xF000F0;
        String name = state.white ? "divine_dog_white" : ShikigamiModel.name(state.kind);
        stack.pushPose();
        // The body sits 5.7 blocks back for the elephant, 1.25 for the dog and tiger, and 2 for
        // the others. Kind 2 is raised 0.8, and the others are lowered 0.9.
        double offset = state.kind == 5 ? 5.7 : state.kind == 0 || state.kind == 4 ? 1.25 : 2;
        stack.translate(-direction.x * offset, state.kind == 2 ? 0.8 : -0.9, -direction.z * offset);
        // Yaw from the direction's horizontal components plus π.
        stack.mulPose(Axis.YP.rotation((float) (Math.PI + Math.atan2(direction.x, direction.z))));
        // Mirrors X and Y, then shifts by −1.501 in that flipped space.
        stack.scale(-1, -1, 1); stack.translate(0, -1.501, 0);
        // For example, a fade of 0.5 gives an alpha of 128.
        int alpha = Math.clamp(Math.round(fade * 255), 0, 255);
        GojoLayers.submit(collector, stack, RenderTypes.entityTranslucent(BlueSphereLayer.WHITE), 1, (pose, vc) -> {
            // The animation is set up inside the callback, and a local stack is seeded with the
            // pose the callback receives so each part's transform builds on it.
            model.setupAnim(state); PoseStack local = new PoseStack(); local.last().set(pose);
            for (Map.Entry<String, List<ShikigamiModel.Face>> part : ShikigamiModel.geometry(name).parts().entrySet()) {
                local.pushPose(); model.transform(part.getKey(), local); PoseStack.Pose tr = local.last();
                for (ShikigamiModel.Face f : part.getValue()) {
                    // Each vertex keeps its face's RGB with the shared alpha replacing the top
                    // byte. It samples a fixed UV at the centre and uses full-bright light.
                    for (float[] v : f.vertices()) vc.addVertex(tr, v[0], v[1], v[2])
                            .setColor((f.color() & 0xFFFFFF) | (alpha << 24)).setUv(0.5F, 0.5F)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                            .setNormal(tr, f.normal()[0], f.normal()[1], f.normal()[2]);
                }
                local.popPose();
            }
        });
        if (state.kind == 2) ShadowVisuals.aura(collector, stack, model, state);
        stack.popPose();
    }

    private CopySummonVisuals() {}
}
