// Stand-in for Blaze3D's VertexConsumer: plain, not the game (implementations decide; the host's draw no-ops).
package com.mojang.blaze3d.vertex;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);
    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setColor(float r, float g, float b, float a) { return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)); }
    default VertexConsumer setLight(int packed) { return setUv2(packed & 65535, packed >> 16 & 65535); }
    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 65535, packed >> 16 & 65535); }
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z); setColor(color); setUv(u, v); setOverlay(overlay); setLight(light); setNormal(nx, ny, nz);
    }
    default VertexConsumer addVertex(Vector3fc p) { return addVertex(p.x(), p.y(), p.z()); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f p) { return addVertex(pose, p.x(), p.y(), p.z()); }
    default VertexConsumer addVertex(Matrix4fc m, float x, float y, float z) { Vector3f v = m.transformPosition(x, y, z, new Vector3f()); return addVertex(v.x, v.y, v.z); }
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc m, float x, float y) { org.joml.Vector2f v = m.transformPosition(x, y, new org.joml.Vector2f()); return addVertex(v.x, v.y, 0); }
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc m, float x, float y, float z) { org.joml.Vector2f v = m.transformPosition(x, y, new org.joml.Vector2f()); return addVertex(v.x, v.y, z); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { Vector3f n = pose.transformNormal(x, y, z, new Vector3f()); return setNormal(n.x, n.y, n.z); }
    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3f n) { return setNormal(pose, n.x(), n.y(), n.z()); }
}
