/*
 * Draws procedural lightning for the shikigami: a jagged bolt from a point 1.5 units above the
 * pose origin to a target, and crackling arcs that crawl over model bones. Both methods first
 * build polylines of Vec3 points, then hand a callback to GojoLayers.submit with the ARC render
 * type, and that callback turns each pair of neighbouring points into geometry through segment.
 * aura also depends on ShikigamiModel: it poses the model from the render state and then maps each
 * arc through a bone's chain of transforms.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ShadowVisuals {
    private ShadowVisuals() {
    }

    public static void bolt(SubmitNodeCollector collector, PoseStack pose, Vec3 target, float age, float alpha) {
        List<Vec3> bolt = new ArrayList<>();
        Vec3 start = new Vec3(0, 1.5, 0);
        Vec3 path = target.subtract(start);
        Vec3 normal = path.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 tangent = path.normalize().cross(normal);
        // The seed is truncated to a whole number, so the jitter jumps to a new shape only when
        // age * 1.3 crosses an integer, which makes the bolt flicker in discrete steps instead of
        // sliding smoothly.
        long seed = (long) (age * 1.3);
        for (int i = 0; i <= 18; i++) {
            double t = i / 18.0;
            // The first and last of the 19 points get no offset, so the bolt starts and ends
            // exactly at start and target.
            double offset = i == 0 || i == 18 ? 0 : 0.16;
            bolt.add(start.lerp(target, t)
                    .add(normal.scale(Math.sin(seed * 9.1 + i * 19.7) * offset))
                    .add(tangent.scale(Math.cos(seed * 7.7 + i * 8.4) * offset)));
        }
        GojoLayers.submit(collector, pose, Types.ARC, 1, (matrix, vertices) -> {
            for (int layer = 0; layer < 3; layer++) {
                // Three passes over the same path, widest first, so the thinner, brighter cores
                // draw over the outer glow; with alpha 0.5 the radii are 0.08, 0.048 and 0.016,
                // and the 0.08 floor keeps a faint line when alpha is near zero.
                float radius = (0.16F - layer * 0.064F) * Math.max(0.08F, alpha);
                int color = layer == 2 ? 0xFFFFFFFF
                        : layer == 1 ? 0xC6BC98FF : 0x487B48FA;
                for (int i = 1; i < bolt.size(); i++) {
                    segment(vertices, matrix, bolt.get(i - 1), bolt.get(i), radius, color);
                }
            }
            // Six side branches at points 4, 6, 8, 10, 12 and 14; only point 8 passes i % 8 == 0,
            // so one branch leans toward +normal and five toward -normal, all dropping 0.22.
            for (int i = 4; i < 16; i += 2) {
                Vec3 point = bolt.get(i);
                Vec3 tip = point.add(normal.scale((i % 8 == 0 ? 1 : -1) * 0.4)).add(0, -0.22, 0);
                segment(vertices, matrix, point, tip, 0.035F * Math.max(0.05F, alpha), 0xFFBDA3FF);
            }
            // Two thin strands winding around the straight path from start to target.
            for (int ray = 0; ray < 2; ray++) {
                Vec3 last = start;
                for (int i = 1; i <= 22; i++) {
                    double t = i / 22.0;
                    // The sine envelope is 0 at both ends and 1 at the midpoint, so the strands
                    // leave start and reach target on the straight line and swing widest halfway.
                    double envelope = Math.sin(t * Math.PI);
                    Vec3 point = start.lerp(target, t)
                            .add(normal.scale(Math.sin(t * 31 + age * 0.7 + ray * 2.4) * 0.28 * envelope))
                            .add(tangent.scale(Math.cos(t * 23 - age * 0.6 + ray) * 0.21 * envelope));
                    segment(vertices, matrix, last, point, 0.022F * Math.max(0.05F, alpha), 0xB9CDBAFF);
                    last = point;
                }
            }
        });
    }

    public static void aura(SubmitNodeCollector collector, PoseStack pose, ShikigamiModel model,
                            ShikigamiRenderer.State state) {
        // Skipped beyond 64 blocks (compared as squared distance) or once the entity is dead.
        if (state.distanceToCameraSq > 64 * 64.0D || state.dead) {
            return;
        }
        // Fades in as age goes from 28 to 36 ticks and fades out as recall rises from 0 to 0.75.
        float alpha = OrbMath.smoothstep(28, 36, state.ageInTicks) * (1 - OrbMath.smoothstep(0, 0.75F, state.recall));
        if (alpha <= 0.005F) {
            return;
        }
        // 12 arcs within 24 blocks, 6 beyond, scaled by the client setting but never fewer than 4.
        int count = Math.max(4, ClientConfig.effectCount(state.distanceToCameraSq > 24 * 24.0D ? 6 : 12));
        GojoLayers.submit(collector, pose, Types.ARC, 2, (matrix, vertices) -> {
            // Poses the model from this state so the bone transforms read below match the current
            // animation.
            model.setupAnim(state);
            for (int i = 0; i < count; i++) {
                // The 0.173 step per arc offsets each pulse cycle, so arcs brighten at different
                // moments instead of all at once.
                float cycle = OrbMath.frac(state.ageInTicks * 0.12F + i * 0.173F);
                float pulse = (float) Math.sin(cycle * Math.PI);
                int faction = i % 6;
                String bone = faction < 2 ? faction == 0 ? "left_wing" : "right_wing"
                        : faction < 4 ? faction == 2 ? "left_wingtip" : "right_wingtip"
                        : faction == 4 ? "head" : "body";
                // Because 6 is even, i % 6 and i % 2 agree: left_wing and left_wingtip (factions 0
                // and 2) always get side 1 and the right bones side -1, so each arc runs outward
                // along its own wing.
                float side = i % 2 == 0 ? 1 : -1;
                Vec3 start = faction < 4 ? new Vec3(side * 0.05, -0.13, 0.05)
                        : new Vec3(-0.45, -0.28, -0.40);
                Vec3 end = faction < 4 ? new Vec3(side * (faction < 2 ? 0.98 : 0.75), -0.13, 0.65)
                        : new Vec3(0.45, 0.20, -0.50);
                // A fresh stack starts at identity, so after model.transform it holds only the
                // bone chain, mapping bone-local points into model space.
                PoseStack transformed = new PoseStack();
                model.transform(bone, transformed);
                Vec3 last = start;
                for (int j = 1; j <= 9; j++) {
                    double t = j / 9.0;
                    double arc = Math.sin(t * Math.PI);
                    double crawl = Math.sin(j * 13.7 + state.ageInTicks * 0.75 + i * 2.0) * 0.13 * arc;
                    Vec3 point = start.lerp(end, t).add(0, crawl,
                            Math.cos(j * 7.1 + state.ageInTicks * 0.6 + i) * 0.1 * arc);
                    Vector3f worldA = transformed.last().pose().transformPosition(last.toVector3f());
                    Vector3f worldB = transformed.last().pose().transformPosition(point.toVector3f());
                    Vec3 a = new Vec3(worldA.x, worldA.y, worldA.z);
                    Vec3 b = new Vec3(worldB.x, worldB.y, worldB.z);
                    // The pulse keeps at least 20% of alpha, so an arc dims between flashes but
                    // never fully disappears.
                    float localAlpha = alpha * (0.20F + 0.80F * pulse);
                    // Each piece is drawn twice: a wider halo at half strength, then a thin bright
                    // core along the same line.
                    segment(vertices, matrix, a, b, 0.035F, OrbMath.argb(0x9B70FF, localAlpha * 0.50F));
                    segment(vertices, matrix, a, b, 0.012F, OrbMath.argb(0xEBE3FF, localAlpha));
                    last = point;
                }
            }
        });
    }

    private static void segment(VertexConsumer vertices, PoseStack.Pose pose,
                                Vec3 from, Vec3 to, float width, int color) {
        Vec3 axis = to.subtract(from).normalize();
        // Picks a helper axis that is not nearly parallel to the segment, so the cross product
        // below does not collapse toward zero for vertical pieces.
        Vec3 up = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side = axis.cross(up).normalize().scale(width);
        // axis is a unit vector and side is perpendicular to it, so height has the same length,
        // width, and is perpendicular to both.
        Vec3 height = axis.cross(side);
        // Emits two quads crossed at right angles along the segment, so the line keeps visible
        // width from any viewing angle.
        for (Vec3 offset : List.of(side, height)) {
            for (Vec3 point : List.of(from.add(offset), to.add(offset), to.subtract(offset), from.subtract(offset))) {
                // Full-bright light and a fixed UV at the centre of the plain texture, so only the
                // vertex colour decides the look.
                vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                        .setColor(color).setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
            }
        }
    }

    /**
     * Holder class, so ARC is created when Types is first initialised rather than when
     * ShadowVisuals loads.
     */
    private static final class Types {
        static final RenderType ARC = RenderType.create("valmetra_nue_lightning",
                RenderSetup.builder(SpearWind.PIPELINE).withTexture("Sampler0", BlueSphereLayer.WHITE)
                        .createRenderSetup());

        private Types() {
        }
    }
}
