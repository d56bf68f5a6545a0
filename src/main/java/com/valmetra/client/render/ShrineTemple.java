package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The shrine's temple model: drawing it, its culling box, and placing
 * model-space points the same way the model is placed.
 */
final class ShrineTemple {
    static final Identifier TEXTURE = ValmeTra.id("textures/entity/sukuna_shrine_201.png");

    /** Height of the temple model before scaling. */
    static final float HEIGHT = 14.3F;

    /** Glow spots in model space: x, y, z, size. */
    static final float[][] GLOWS = {{-1.95F, 3.4F, 3.7F, 0.20F}, {1.95F, 3.4F, 3.7F, 0.20F}};

    /** World-space culling box for the temple, wide enough for any yaw. */
    static AABB bounds(Vec3 world, Vector3f base, float yaw, float sink) {
        // The height allows for the 1.3 model scale. The box starts at the sunk base, and the
        // fixed 11-block half-width covers every yaw.
        double extent = ShrineTemple.HEIGHT * 1.3D;
        double radius = 11.0D;
        double x = world.x + base.x;
        double y = world.y + base.y - sink;
        double z = world.z + base.z;
        return new AABB(x - radius, y, z - radius,
                x + radius, y + extent, z + radius);
    }

    static void emit(VertexConsumer consumer, PoseStack.Pose base, Vector3f local,
                     float yaw, float sink, int light, float bloom) {
        // Same as the full form with no assembly origin.
        emit(consumer, base, local, yaw, sink, light, bloom, null);
    }

    static void emit(VertexConsumer consumer, PoseStack.Pose base, Vector3f local,
                     float yaw, float sink, int light, float bloom, Vector3f assemblyOrigin) {
        // Works on a copy of the pose, so the caller's stack is left unchanged.
        PoseStack work = new PoseStack();
        work.last().pose().set(base.pose());
        work.last().normal().set(base.normal());
        work.translate(local.x, local.y - sink, local.z);
        work.mulPose(Axis.YN.rotationDegrees(yaw));
        // The 1.3 scale must match point and the box height in bounds.
        float scale = 1.3F;
        work.scale(scale, scale, scale);

        // Floor the block-light half of the packed light so the temple never goes fully dark.
        BlockbenchModel.emit("sukuna_shrine_201", "root", work.last(), consumer,
                Math.max(light & 0xFFFF, 0x0080) | (light & 0xFFFF0000), 1.0F);
    }

    /** Where a model-space point lands under the temple's placement. */
    static Vector3f point(Vector3f base, float yaw, float sink,
                          float x, float y, float z) {
        // Uses the same 1.3 scale as emit.
        float scale = 1.3F;
        float rad = (float) Math.toRadians(yaw);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        return new Vector3f(
                base.x + scale * (x * cos - z * sin),
                base.y + scale * y - sink,
                base.z + scale * (x * sin + z * cos));
    }

    private ShrineTemple() {}
}
