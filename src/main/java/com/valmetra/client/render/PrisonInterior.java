/*
 * Draws a fixed bone arena while the player is in the prison dimension: twelve curved rib tubes
 * rising from a ring, and twenty-eight small skulls, each with a short tube beside it. The arena
 * is anchored at height 65 to the 64-block grid point nearest the player, in coordinates relative
 * to the camera. All faces go into one cutout buffer as four-vertex quads built by the local
 * vertex helper. That helper uses a fixed texture coordinate so each face shows only its colour,
 * and the buffers are submitted once at the end of render.
 */
package com.valmetra.client.render;

import com.valmetra.prison.PrisonManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Draws the ribs and skulls inside the prison dimension. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PrisonInterior {
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || !mc.level.dimension().equals(PrisonManager.DIMENSION)) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Snaps to the nearest multiple of 64, with Math.rint rounding halves to even: x 100 gives
        // 128 and x 32 gives 0. The arena therefore jumps when the player crosses a cell midpoint.
        double baseX = Math.rint(mc.player.getX() / 64.0) * 64.0;
        double baseZ = Math.rint(mc.player.getZ() / 64.0) * 64.0;
        // Subtracting the camera position gives coordinates relative to the camera, which the
        // event's pose stack expects.
        Vector3f origin = new Vector3f(
                (float) (baseX - camera.x),
                (float) (65.0 - camera.y),
                (float) (baseZ - camera.z));
        var layers = new GojoLayers.Buffers();
        VertexConsumer triangles = layers.getBuffer(
                RenderTypes.entityCutout(BlueSphereLayer.WHITE));
        PoseStack.Pose pose = event.getPoseStack().last();
        // Twelve curved ribs rise inward from a ring around the origin.
        for (int rib = 0; rib < 12; rib++) {
            // Ribs are 30° apart.
            double angle = rib * Math.PI / 6.0;
            Vector3f[][] tube = new Vector3f[17][6];
            // side is horizontal and perpendicular to the rib's outward direction, and together
            // with normal it forms the ring frame for each row.
            Vector3f side = new Vector3f(-(float) Math.sin(angle), 0.0F,
                    (float) Math.cos(angle));
            for (int row = 0; row <= 16; row++) {
                float t = row / 16.0F;
                // The rib follows an elliptical arc with horizontal radius 7.7 and height 10.5
                // over 1.18 rad. Its base sits 7.7 out at y 0, and its top about 2.9 out at y 9.7.
                float vertical = t * 1.18F;
                float outward = 7.7F * (float) Math.cos(vertical);
                float y = 10.5F * (float) Math.sin(vertical);
                Vector3f centre = new Vector3f(origin)
                        .add((float) Math.cos(angle) * outward, y,
                                (float) Math.sin(angle) * outward);
                // tangent is the derivative of the centre point with respect to vertical.
                Vector3f tangent = new Vector3f(
                        -(float) Math.cos(angle) * 7.7F * (float) Math.sin(vertical),
                        10.5F * (float) Math.cos(vertical),
                        -(float) Math.sin(angle) * 7.7F * (float) Math.sin(vertical))
                        .normalize();
                Vector3f normal = new Vector3f(tangent).cross(side).normalize();
                // Thickness tapers from 0.33 at the base to 0.18 at the top.
                float ribRadius = 0.18F + (1.0F - t) * 0.15F;
                for (int edge = 0; edge < 6; edge++) {
                    double around = edge * Math.PI / 3.0;
                    tube[row][edge] = new Vector3f(centre)
                            .add(new Vector3f(side).mul((float) Math.cos(around)
                                    * ribRadius))
                            .add(new Vector3f(normal)
                                    .mul((float) Math.sin(around) * ribRadius));
                }
            }
            // Each quad joins two edges of one row to the same edges of the next row, and the
            // modulo closes the ring between edge 5 and edge 0.
            for (int row = 0; row < 16; row++) {
                for (int edge = 0; edge < 6; edge++) {
                    vertex(triangles, pose, tube[row][edge], 0xFF938B82);
                    vertex(triangles, pose, tube[row][(edge + 1) % 6], 0xFF938B82);
                    vertex(triangles, pose, tube[row + 1][(edge + 1) % 6],
                            0xFF938B82);
                    vertex(triangles, pose, tube[row + 1][edge], 0xFF938B82);
                }
            }
        }
        for (int skull = 0; skull < 28; skull++) {
            // Consecutive skulls are a golden angle apart. Radius cycles through four steps of
            // 0.42, and height and size cycle through three steps each.
            double angle = skull * 2.399963;
            float radius = 5.8F + (skull % 4) * 0.42F;
            float y = 0.13F + (skull % 3) * 0.22F;
            Vector3f at = new Vector3f(origin)
                    .add((float) Math.cos(angle) * radius, y,
                            (float) Math.sin(angle) * radius);
            skull(triangles, pose, at, 0.32F + (skull % 3) * 0.09F);
            // The tube runs from the skull point to this offset point.
            Vector3f candle = new Vector3f(at).add((float) Math.sin(angle)
                    * 0.9F, 0.08F, (float) Math.cos(angle) * 0.7F);
            tube(triangles, pose, at, candle, 0.10F, 0xFF9D958A);
        }
        layers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /**
     * Builds a skull from boxes: a head box 2×size wide, 1.7×size tall and 1.44×size deep, a lower
     * box reaching slightly below at, and two dark sockets only 0.01×size thick on the +z face.
     * Each box call is given one corner, the opposite corner and a colour.
     */
    private static void skull(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            Vector3f at,
            float size
    ) {
        PrisonRealmRenderer.box(buffer, pose, at.x - size, at.y,
                at.z - size * 0.72F, at.x + size, at.y + size * 1.7F,
                at.z + size * 0.72F, 0xFFBBB2A4);
        PrisonRealmRenderer.box(buffer, pose, at.x - size * 0.64F,
                at.y - size * 0.15F, at.z - size * 0.58F, at.x + size * 0.64F,
                at.y + size * 0.24F, at.z + size * 0.60F, 0xFFA49A8D);
        for (int side : new int[] {-1, 1}) {
            PrisonRealmRenderer.box(buffer, pose,
                    at.x + side * size * 0.45F - size * 0.21F,
                    at.y + size * 0.79F, at.z + size * 0.72F,
                    at.x + side * size * 0.45F + size * 0.21F,
                    at.y + size * 1.25F, at.z + size * 0.73F, 0xFF171417);
        }
    }

    /**
     * Builds a six-sided open prism between two points as six quads, with no end caps.
     */
    private static void tube(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            Vector3f from,
            Vector3f to,
            float radius,
            int color
    ) {
        Vector3f axis = new Vector3f(to).sub(from).normalize();
        // Crossing with X when the axis is near vertical avoids crossing two nearly parallel
        // vectors, which would give a near-zero side.
        Vector3f side = new Vector3f(axis).cross(Math.abs(axis.y) > 0.9F
                ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F))
                .normalize();
        // axis and side are unit length and perpendicular, so up needs no normalizing.
        Vector3f up = new Vector3f(axis).cross(side);
        for (int edge = 0; edge < 6; edge++) {
            double a = edge * Math.PI / 3.0;
            double b = (edge + 1) * Math.PI / 3.0;
            Vector3f start = new Vector3f(side).mul((float) Math.cos(a) * radius)
                    .add(new Vector3f(up).mul((float) Math.sin(a) * radius));
            Vector3f end = new Vector3f(side).mul((float) Math.cos(b) * radius)
                    .add(new Vector3f(up).mul((float) Math.sin(b) * radius));
            vertex(buffer, pose, new Vector3f(from).add(start), color);
            vertex(buffer, pose, new Vector3f(from).add(end), color);
            vertex(buffer, pose, new Vector3f(to).add(end), color);
            vertex(buffer, pose, new Vector3f(to).add(start), color);
        }
    }

    /**
     * Every vertex uses texture coordinate 0.5, 0.5 and the same upward normal, whatever the face
     * direction.
     */
    private static void vertex(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            Vector3f at,
            int color
    ) {
        OrbGeometry.vertex(buffer, pose, at.x, at.y, at.z, 0.5F, 0.5F,
                color, 0.0F, 1.0F, 0.0F);
    }

    private PrisonInterior() {
    }
}
