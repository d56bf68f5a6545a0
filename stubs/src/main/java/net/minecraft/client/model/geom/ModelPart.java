// Stand-in for Minecraft's ModelPart: plain, not the game (a real part tree with poses; rendering walks it into a consumer).
package net.minecraft.client.model.geom;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true, skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;
    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }
    public PartPose storePose() { return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }
    public void loadPose(PartPose p) { x = p.x(); y = p.y(); z = p.z(); xRot = p.xRot(); yRot = p.yRot(); zRot = p.zRot(); xScale = p.xScale(); yScale = p.yScale(); zScale = p.zScale(); }
    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }
    public Map<String, ModelPart> children() { return children; }
    public List<Cube> cubes() { return cubes; }
    public boolean isEmpty() { return cubes.isEmpty(); }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float x, float y, float z) { xRot = x; yRot = y; zRot = z; }
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart c : children.values()) all.addAll(c.getAllParts());
        return all;
    }
    public void translateAndRotate(PoseStack poses) {
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) poses.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poses.scale(xScale, yScale, zScale);
    }
    public void render(PoseStack poses, VertexConsumer buffer, int light, int overlay) { render(poses, buffer, light, overlay, -1); }
    public void render(PoseStack poses, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poses.pushPose();
        translateAndRotate(poses);
        if (!skipDraw) compile(poses.last(), buffer, light, overlay, color);
        for (ModelPart c : children.values()) c.render(poses, buffer, light, overlay, color);
        poses.popPose();
    }
    private void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
        Matrix4f m = pose.pose();
        Vector3f scratch = new Vector3f();
        for (Cube cube : cubes) for (Polygon poly : cube.polygons) {
            if (poly == null) continue;
            Vector3f n = pose.transformNormal(poly.normal(), scratch);
            float nx = n.x, ny = n.y, nz = n.z;
            for (Vertex v : poly.vertices()) {
                Vector3f p = m.transformPosition(v.worldX(), v.worldY(), v.worldZ(), new Vector3f());
                buffer.addVertex(p.x, p.y, p.z, color, v.u(), v.v(), overlay, light, nx, ny, nz);
            }
        }
    }
    public void visit(PoseStack poses, Visitor visitor) { visit(poses, visitor, ""); }
    private void visit(PoseStack poses, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poses.pushPose();
        translateAndRotate(poses);
        PoseStack.Pose pose = poses.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(poses, visitor, prefix + name));
        poses.popPose();
    }

    @FunctionalInterface
    public interface Visitor { void visit(PoseStack.Pose pose, String path, int index, Cube cube); }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex(Vector3fc pos, float u, float v) { this(pos.x(), pos.y(), pos.z(), u, v); }
        public Vertex remap(float u, float v) { return new Vertex(x, y, z, u, v); }
        public float worldX() { return x / 16.0F; }
        public float worldY() { return y / 16.0F; }
        public float worldZ() { return z / 16.0F; }
    }

    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        /**
         * When mirror is set, only the X normal is flipped here; the game's Polygon also reverses
         * the vertex order, so a mirrored face keeps its winding.
         */
        public Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float texW, float texH, boolean mirror, Direction dir) {
            this(remapped(vertices, u1, v1, u2, v2, texW, texH), mirror && dir.getAxis() == Direction.Axis.X ? new Vector3f(-dir.getStepX(), dir.getStepY(), dir.getStepZ()) : new Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ()));
        }
        private static Vertex[] remapped(Vertex[] v, float u1, float v1, float u2, float v2, float w, float h) {
            v[0] = v[0].remap(u2 / w, v1 / h); v[1] = v[1].remap(u1 / w, v1 / h);
            v[2] = v[2].remap(u1 / w, v2 / h); v[3] = v[3].remap(u2 / w, v2 / h);
            return v;
        }
    }

    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float growX, float growY, float growZ, boolean mirror, float texW, float texH, Set<Direction> visibleFaces) {
            minX = x; minY = y; minZ = z; maxX = x + w; maxY = y + h; maxZ = z + d;
            polygons = new Polygon[visibleFaces.size()];
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ, x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8), c = new Vertex(x1, y1, z0, 8, 8), e = new Vertex(x0, y1, z0, 8, 0);
            Vertex f = new Vertex(x0, y0, z1, 0, 0), g = new Vertex(x1, y0, z1, 0, 8), hh = new Vertex(x1, y1, z1, 8, 8), k = new Vertex(x0, y1, z1, 8, 0);
            float u0 = texU, u1 = texU + d, u2 = texU + d + w, u3 = texU + d + w + w, u4 = texU + d + w + d, u5 = texU + d + w + d + w;
            float v0 = texV, v1 = texV + d, v2 = texV + d + h;
            int i = 0;
            if (visibleFaces.contains(Direction.DOWN)) polygons[i++] = new Polygon(new Vertex[]{g, f, a, b}, u1, v0, u2, v1, texW, texH, mirror, Direction.DOWN);
            if (visibleFaces.contains(Direction.UP)) polygons[i++] = new Polygon(new Vertex[]{c, e, k, hh}, u2, v1, u3, v0, texW, texH, mirror, Direction.UP);
            if (visibleFaces.contains(Direction.WEST)) polygons[i++] = new Polygon(new Vertex[]{a, f, k, e}, u0, v1, u1, v2, texW, texH, mirror, Direction.WEST);
            if (visibleFaces.contains(Direction.NORTH)) polygons[i++] = new Polygon(new Vertex[]{b, a, e, c}, u1, v1, u2, v2, texW, texH, mirror, Direction.NORTH);
            if (visibleFaces.contains(Direction.EAST)) polygons[i++] = new Polygon(new Vertex[]{g, b, c, hh}, u2, v1, u4, v2, texW, texH, mirror, Direction.EAST);
            if (visibleFaces.contains(Direction.SOUTH)) polygons[i] = new Polygon(new Vertex[]{f, g, hh, k}, u4, v1, u5, v2, texW, texH, mirror, Direction.SOUTH);
        }
    }
}
