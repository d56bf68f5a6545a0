// Stand-in for Blaze3D's PoseStack: plain, not the game (a real JOML matrix stack).
package com.mojang.blaze3d.vertex;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();
    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }
    public void translate(org.joml.Vector3fc v) { translate(v.x(), v.y(), v.z()); }
    public void scale(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) { if (x < 0) p.normal.scale(-1); return; }
        p.normal.scale(1 / x, 1 / y, 1 / z);
        float f = (float) Math.cbrt(Math.abs(p.normal.determinant()));
        if (f != 0) p.normal.scale(1 / f);
    }
    public void mulPose(Quaternionfc q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    public void mulPose(Matrix4fc m) { Pose p = stack.getLast(); p.pose.mul(m); p.normal.mul(new Matrix3f(m).invert().transpose()); }
    public void rotateAround(Quaternionfc q, float x, float y, float z) { Pose p = stack.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q); }
    public void pushPose() { stack.addLast(stack.getLast().copy()); }
    public void popPose() { stack.removeLast(); }
    public Pose last() { return stack.getLast(); }
    public boolean isEmpty() { return stack.size() == 1; }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        public Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
        public Vector3f transformNormal(org.joml.Vector3fc n, Vector3f out) { return normal.transform(n, out).normalize(); }
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) { return normal.transform(x, y, z, out).normalize(); }
        public void set(Pose other) { pose.set(other.pose); normal.set(other.normal); }
        public void translate(float x, float y, float z) { pose.translate(x, y, z); }
        public void rotate(Quaternionfc q) { pose.rotate(q); normal.rotate(q); }
        /**
         * Scales only the position matrix here, while the game's Pose.scale also corrects the
         * normal matrix.
         */
        public void scale(float x, float y, float z) { pose.scale(x, y, z); }
    }
}
