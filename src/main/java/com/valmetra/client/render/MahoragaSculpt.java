/*
 * Converts a baked model part tree into a new tree whose rounded parts, head fins and forearm
 * blade are rebuilt as generated polygon meshes, leaving every other part's cubes as they were.
 * refine groups the source's cubes by their slash-separated part path into Node objects, links
 * each node under its parent, then hands the root to bake. bake recurses over the nodes, chooses a
 * mesh generator from each part's name and path, and copies the source part's initial pose onto
 * the new part. Every generator emits quads through polygon, which fixes their winding, and pack,
 * which stores the quads in cube face slots.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** Rebuilds Mahoraga's part tree, replacing the box cubes of rounded parts with
 *  ellipsoid shells, the head fins with tapered wings and the forearm blade with
 *  a generated blade. Initial poses are copied from the source model. */
public final class MahoragaSculpt {

    /**
     * Texture atlas size in pixels; every UV is divided by it, and pack also passes it as the
     * cubes' texture width and height.
     */
    private static final int ATLAS = 256;

    public static ModelPart refine(final ModelPart source) { return refine(source, ""); }
    /**
     * The prefix is only prepended for name matching in bake, so the same refinement rules can
     * apply to a subtree passed in on its own; pose lookups still use paths relative to source.
     */
    public static ModelPart refine(final ModelPart source, final String prefix) {
        final Map<String, Node> map = new LinkedHashMap<>();
        map.put("", new Node(""));
        // The visitor reports each cube with its owning part's path, so nodes exist only for paths
        // it reports plus the ancestors added below.
        source.visit(new PoseStack(), (pose, path, index, cube) -> {
            path = path.startsWith("/") ? path.substring(1) : path;
            map.computeIfAbsent(path, Node::new).cubes.add(cube);
        });
        // Iterates over a copy because computeIfAbsent adds parent keys while looping. Example:
        // "head/fin/tip" links tip into "head/fin", then fin into "head", then head into the root
        // "".
        for (final String path : new ArrayList<>(map.keySet())) {
            for (String remaining = path; !remaining.isEmpty(); ) {
                final int slash = remaining.lastIndexOf('/');
                final String parent = slash < 0 ? "" : remaining.substring(0, slash);
                final String name = slash < 0 ? remaining : remaining.substring(slash + 1);
                // map.get(remaining) is never null here: remaining is either the original key or a
                // parent created on the previous step.
                map.computeIfAbsent(parent, Node::new).children.put(name, map.get(remaining));
                remaining = parent;
            }
        }
        return bake(map.get(""), source, prefix);
    }

    /**
     * One part of the rebuilt tree: its path relative to the source root, its own cubes in visit
     * order and its children by name in insertion order.
     */
    private static final class Node {
        final String path; final List<ModelPart.Cube> cubes = new ArrayList<>(); final Map<String, Node> children = new LinkedHashMap<>();
        Node(final String path) { this.path = path; }
    }

    /**
     * Walks getChild once per path segment; the empty path is the root itself.
     */
    private static ModelPart original(ModelPart root, final String path) {
        if (path.isEmpty()) return root;
        for (final String part : path.split("/")) root = root.getChild(part);
        return root;
    }

    /**
     * Picks one of three replacements: a generated blade, a tapered wing for head fins, or an
     * ellipsoid for parts accepted by rounded; any other part keeps a copy of its cubes.
     */
    private static ModelPart bake(final Node node, final ModelPart source, final String prefix) {
        // Example: prefix "body" with node path "head/fin" gives "body/head/fin", and name becomes
        // "fin".
        final String full = prefix.isEmpty() ? node.path : node.path.isEmpty() ? prefix : prefix + "/" + node.path;
        final String name = full.substring(full.lastIndexOf('/') + 1);
        final boolean wheel = full.equals("wheel") || full.startsWith("wheel/");
        List<ModelPart.Cube> cubes = new ArrayList<>(node.cubes);
        final Map<String, ModelPart> children = new LinkedHashMap<>();
        if (full.endsWith("right_arm/forearm/blade")) {
            cubes = blade();
        } else if (!cubes.isEmpty() && ("/" + full).contains("/head/fin") && (name.startsWith("fin") || name.equals("tip"))) {
            cubes = facialWing(bounds(cubes));
        } else if (!cubes.isEmpty() && rounded(name, full, wheel)) {
            Bounds b = bounds(cubes);
            // Shrinks a knob to a ball centred on its old vertical middle. Example: y=0, h=6, w=2,
            // d=3 gives r=1, new y=2 and h=2.
            if (wheel && name.equals("knob")) { final float r = Math.min(b.w, b.d) * .5F; b = new Bounds(b.x, b.y + b.h * .5F - r, b.z, b.w, r * 2, b.d); }
            // Texture region and squareness per body region.
            int u = 0, v = 0;
            // Defaults for parts no branch below matches: a 64x40 pixel region at the atlas
            // origin.
            float uw = 64, vh = 40, power = .78F;
            if (wheel || name.startsWith("bead")) { u = 76; v = 0; uw = 68; vh = 44; power = 1; }
            else if (name.equals("head") || name.equals("crown")) { u = 0; v = 96; uw = 48; vh = 26; power = .62F; }
            else if (name.equals("forehead")) { u = 0; v = 200; uw = 32; vh = 22; power = .58F; }
            else if (name.startsWith("cheek") || name.startsWith("jaw") || name.equals("chin")) { u = 48; v = 96; uw = 28; vh = 25; power = .70F; }
            else if (name.startsWith("chest") || name.startsWith("deltoid")) { u = 0; v = 48; uw = 64; vh = 40; power = .90F; }
            else if (name.startsWith("abs")) power = .62F;
            else if (name.startsWith("biceps") || name.startsWith("calf")) power = .85F;
            else if (name.startsWith("finger") || name.startsWith("thumb") || name.startsWith("toe") || name.startsWith("knuckle")) power = .72F;
            final boolean tiny = name.startsWith("finger") || name.startsWith("knuckle") || name.startsWith("toe") || name.startsWith("bead");
            final boolean membrane = (name.startsWith("fin") && !name.startsWith("finger")) || name.equals("tip");
            final boolean metal = wheel || name.startsWith("bead");
            // Non-metal parts end with exponent 0.24, or 0.32 for fin membranes; for example a
            // head's 0.62 becomes 0.24. Metal keeps its exponent, 1 giving a true ellipsoid.
            if (!metal) power = Math.min(power, membrane ? .32F : .24F);
            // Grid sizes: metal uses 16x10, or 8x4 when tiny; other parts use 8 slices and 6
            // stacks, or 4 stacks when tiny or membrane.
            cubes = ellipsoid(b, u, v, uw, vh, power, metal ? (tiny ? 8 : 16) : 8,
                metal ? (tiny ? 4 : 10) : (tiny || membrane ? 4 : 6));
        }
        for (final Map.Entry<String, Node> child : node.children.entrySet()) {
            if (full.endsWith("right_arm/forearm/blade")) continue; // the generated blade replaces its children
            children.put(child.getKey(), bake(child.getValue(), source, prefix));
        }
        final ModelPart result = new ModelPart(cubes, children);
        // node.path never carries the prefix and always comes from a path source reported, so this
        // lookup stays relative to source.
        final PartPose initial = original(source, node.path).getInitialPose();
        result.setInitialPose(initial);
        // Loading the pose right after setting it makes the current pose start equal to the
        // initial one.
        result.loadPose(initial);
        return result;
    }

    /**
     * Within the wheel subtree only the wheel and its knob are rounded. Elsewhere the exclusion
     * list is checked first, so a name such as "forearm" stays a box even though the inclusion
     * list accepts names ending in "arm".
     */
    private static boolean rounded(final String name, final String path, final boolean wheel) {
        if (wheel) return name.equals("wheel") || name.equals("knob");
        return !(name.endsWith("arm") || name.equals("joint") || name.equals("smile") || name.startsWith("smile_corner")
            || name.contains("tooth") || name.equals("bracelet") || name.equals("anklet") || name.startsWith("blade")
            || name.equals("sword_mount") || name.startsWith("pleat") || name.equals("belt") || path.contains("sash"))
            && (name.equals("body") || name.equals("head") || name.equals("crown") || name.equals("forehead") || name.equals("neck") || name.equals("nose")
                || name.endsWith("arm") || name.equals("shin") || name.equals("fist") || name.equals("foot")
                || name.startsWith("chest") || name.startsWith("clavicle") || name.startsWith("trap") || name.startsWith("back") || name.startsWith("lat") || name.startsWith("abs") || name.startsWith("oblique") || name.equals("spine") || name.startsWith("deltoid") || name.startsWith("biceps") || name.startsWith("triceps") || name.startsWith("elbow") || name.startsWith("muscle") || name.startsWith("knee") || name.startsWith("calf") || name.startsWith("cheek") || name.startsWith("jaw") || name.equals("chin")
                || name.startsWith("fin") || (name.equals("tip") && path.contains("fin")) || name.startsWith("bead")
                || name.startsWith("knuckle") || name.startsWith("finger") || name.startsWith("thumb") || name.startsWith("toe"));
    }

    private record Bounds(float x, float y, float z, float w, float h, float d) {}
    /**
     * Axis-aligned box enclosing all given cubes; an empty list would give infinite extents, which
     * bake avoids by checking for cubes first.
     */
    private static Bounds bounds(final List<ModelPart.Cube> cubes) {
        float x0 = Float.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = -Float.POSITIVE_INFINITY, y1 = x1, z1 = x1;
        for (final ModelPart.Cube c : cubes) { x0 = Math.min(x0, c.minX); y0 = Math.min(y0, c.minY); z0 = Math.min(z0, c.minZ); x1 = Math.max(x1, c.maxX); y1 = Math.max(y1, c.maxY); z1 = Math.max(z1, c.maxZ); }
        return new Bounds(x0, y0, z0, x1 - x0, y1 - y0, z1 - z0);
    }

    /**
     * Raises the magnitude to p but keeps the sign. An exponent below 1 pushes values toward plus
     * or minus 1 and squares off the shape: signed(0.5F, 0.24F) is about 0.847.
     */
    private static float signed(final float v, final float p) { return Math.copySign((float) Math.pow(Math.abs(v), p), v); }
    private static ModelPart.Vertex sphere(final Bounds b, final int j, final int i, final int slices, final int stacks,
                                           final float squareness, final float u, final float v, final float uw, final float vh) {
        // Pole rings sit 0.0015 rad off the exact poles, so their radius is small but not zero;
        // i=0 lands on the box's minimum y.
        final double phi = i == 0 ? 0.0015D : (i == stacks ? Math.PI - 0.0015D : Math.PI * i / stacks);
        final double theta = Math.PI * 2D * j / slices;
        final float ring = signed((float)Math.sin(phi), squareness);
        final float x = b.x + b.w * .5F + b.w * .5F * ring * signed((float)Math.cos(theta), squareness);
        final float y = b.y + b.h * .5F - b.h * .5F * signed((float)Math.cos(phi), squareness);
        final float z = b.z + b.d * .5F + b.d * .5F * ring * signed((float)Math.sin(theta), squareness);
        // UVs spread across uw pixels around the slices and vh pixels down the stacks, starting
        // from pixel (u, v).
        return new ModelPart.Vertex(x, y, z, (u + uw * j / slices) / ATLAS, (v + vh * i / stacks) / ATLAS);
    }

    /**
     * Emits one quad per stack and slice cell; j+1 reaching slices closes the ring at theta 2π
     * with u at the far edge of the texture region.
     */
    private static ArrayList<ModelPart.Cube> ellipsoid(final Bounds b, final int u, final int v, final float uw, final float vh, final float squareness, final int slices, final int stacks) {
        final ArrayList<ModelPart.Polygon> polygons = new ArrayList<>();
        final Vector3f center = new Vector3f(b.x + b.w * .5F, b.y + b.h * .5F, b.z + b.d * .5F);
        for (int i = 0; i < stacks; i++) for (int j = 0; j < slices; j++) {
            final ModelPart.Vertex[] vertices = {
                sphere(b, j, i, slices, stacks, squareness, u, v, uw, vh), sphere(b, j, i + 1, slices, stacks, squareness, u, v, uw, vh),
                sphere(b, j + 1, i + 1, slices, stacks, squareness, u, v, uw, vh), sphere(b, j + 1, i, slices, stacks, squareness, u, v, uw, vh)
            };
            final Vector3f mid = new Vector3f(); for (final ModelPart.Vertex p : vertices) mid.add(p.x(), p.y(), p.z()); mid.mul(.25F).sub(center);
            // Dividing the centroid offset by squared extents follows the gradient of an ellipsoid
            // surface; the 0.001 floor keeps a flat axis from dividing by zero.
            final Vector3f n = new Vector3f(mid.x / Math.max(.001F, b.w * b.w), mid.y / Math.max(.001F, b.h * b.h), mid.z / Math.max(.001F, b.d * b.d)).normalize();
            polygons.add(polygon(vertices, n));
        }
        return pack(polygons);
    }

    /**
     * Builds a wing along x as 6 length segments by 8 cross-section sides, giving 48 quads that
     * pack stores in 8 cubes.
     */
    private static ArrayList<ModelPart.Cube> facialWing(final Bounds b) {
        final ArrayList<ModelPart.Polygon> polygons = new ArrayList<>();
        final float[] stations = {0F, .16F, .38F, .58F, .76F, .89F, 1F};
        // Cross-section scale at each station: it swells to full size near 0.38 of the length and
        // narrows to almost a point at the tip.
        final float[] radius = {.55F, .94F, 1F, .86F, .64F, .35F, .015F};
        for (int s = 0; s < stations.length - 1; s++) for (int j = 0; j < 8; j++) {
            final ModelPart.Vertex[] v = {wingVertex(b, stations[s], radius[s], j), wingVertex(b, stations[s + 1], radius[s + 1], j), wingVertex(b, stations[s + 1], radius[s + 1], (j + 1) % 8), wingVertex(b, stations[s], radius[s], (j + 1) % 8)};
            final float a = (j + .5F) * 3.1415927F / 4F;
            // Each quad's normal points out at its mid-angle around the section, tilted slightly
            // along +x.
            polygons.add(polygon(v, new Vector3f(.12F, (float)Math.cos(a), (float)Math.sin(a)).normalize()));
        }
        return pack(polygons);
    }
    private static ModelPart.Vertex wingVertex(final Bounds b, final float t, final float r, final int j) {
        final float a = j * 3.1415927F / 4F;
        final float x = b.x + b.w * t;
        // The centre line drops by 0.35·h·t², so at the tip (t=1) it sits at b.y + 0.15·h.
        final float y = b.y + b.h * .5F - b.h * .35F * t * t + b.h * .5F * r * signed((float)Math.cos(a), .55F);
        final float z = b.z + b.d * .5F + b.d * .5F * r * signed((float)Math.sin(a), .70F);
        // U runs along the wing length, V around its cross-section.
        return new ModelPart.Vertex(x, y, z, (4F + t * 56F) / ATLAS, (4F + j * 4F) / ATLAS);
    }

    /**
     * Builds a fixed blade from y=2 to y=20 centred on x=-3.7, ignoring the original cubes. It is
     * made of 16 beveled face quads and 8 edge flats, 24 quads stored in 4 cubes.
     */
    private static ArrayList<ModelPart.Cube> blade() {
        final ArrayList<ModelPart.Polygon> polygons = new ArrayList<>();
        final float[] y = {2F, 4F, 12F, 17F, 20F};
        final float[] width = {1.50F, 1.90F, 1.65F, 1.10F, 0.02F};
        // Each segment gets four faces, one for each combination of upper or lower face and left
        // or right side, each joining the ridge at x=-3.7 to the edge at that segment's width.
        for (int i = 0; i < y.length - 1; i++) for (final int topFace : new int[]{-1, 1}) for (final int side : new int[]{-1, 1}) {
            final float z = .32F * topFace;
            final float tip = .83F * topFace;
            final ModelPart.Vertex root = bladeVertex(-3.7F, y[i], tip, 0, y[i]);
            final ModelPart.Vertex outer0 = bladeVertex(-3.7F + side * width[i], y[i], z, side, y[i]);
            final ModelPart.Vertex outer1 = bladeVertex(-3.7F + side * width[i + 1], y[i + 1], z, side, y[i + 1]);
            final ModelPart.Vertex rootTop = bladeVertex(-3.7F, y[i + 1], tip, 0, y[i + 1]);
            polygons.add(polygon(new ModelPart.Vertex[]{root, outer0, outer1, rootTop}, new Vector3f(.18F * side, 0, topFace).normalize()));
        }
        // Flat strips close the blade edges between z=-0.32 and z=0.32.
        for (int i = 0; i < y.length - 1; i++) for (final int side : new int[]{-1, 1}) {
            final ModelPart.Vertex a = bladeVertex(-3.7F + side * width[i], y[i], -.32F, side, y[i]);
            final ModelPart.Vertex b = bladeVertex(-3.7F + side * width[i], y[i], .32F, side, y[i]);
            final ModelPart.Vertex c = bladeVertex(-3.7F + side * width[i + 1], y[i + 1], .32F, side, y[i + 1]);
            final ModelPart.Vertex d = bladeVertex(-3.7F + side * width[i + 1], y[i + 1], -.32F, side, y[i + 1]);
            polygons.add(polygon(new ModelPart.Vertex[]{a, b, c, d}, new Vector3f(side, 0, 0)));
        }
        return pack(polygons);
    }
    private static ModelPart.Vertex bladeVertex(final float x, final float y, final float z, final float side, final float py) {
        // u is 160, 185 or 210 pixels for side -1, 0 or 1; v runs 2.65 pixels per unit of height,
        // so y=2..20 maps to about 9.3..57.
        return new ModelPart.Vertex(x, y, z, (160F + (side + 1F) * 25F) / ATLAS, (4F + py * 2.65F) / ATLAS);
    }
    /**
     * Compares the first triangle's cross product with the intended normal. When they point apart
     * it swaps vertices 1 and 3, reversing the quad's winding while keeping vertex 0; this changes
     * the caller's array in place.
     */
    private static ModelPart.Polygon polygon(final ModelPart.Vertex[] vertices, final Vector3f normal) {
        final ModelPart.Vertex a = vertices[0], b = vertices[1], c = vertices[2];
        final Vector3f cross = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z()).cross(c.x() - a.x(), c.y() - a.y(), c.z() - a.z());
        if (cross.dot(normal) < 0F) { final ModelPart.Vertex swap = vertices[1]; vertices[1] = vertices[3]; vertices[3] = swap; }
        return new ModelPart.Polygon(vertices, normal);
    }

    static ArrayList<ModelPart.Cube> pack(final List<ModelPart.Polygon> polygons) {
        // Stores up to six polygons per cube by overwriting its face slots.
        final ArrayList<ModelPart.Cube> result = new ArrayList<>();
        // The first count directions are marked visible, so each cube gets count face slots.
        final Direction[] order = Direction.values();
        // Example: 48 polygons make 8 full cubes; 50 would add a ninth holding 2.
        for (int start = 0; start < polygons.size(); start += 6) {
            final int count = Math.min(6, polygons.size() - start);
            final EnumSet<Direction> visible = EnumSet.noneOf(Direction.class);
            for (int j = 0; j < count; j++) visible.add(order[j]);
            float x0 = Float.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = -Float.POSITIVE_INFINITY, y1 = x1, z1 = x1;
            // Cube bounds enclose the stored polygons, so later bounds calls measure the generated
            // geometry rather than the zero-size placeholder.
            for (int j = 0; j < count; j++) for (final ModelPart.Vertex p : polygons.get(start + j).vertices()) { x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y()); z0 = Math.min(z0, p.z()); x1 = Math.max(x1, p.x()); y1 = Math.max(y1, p.y()); z1 = Math.max(z1, p.z()); }
            final ModelPart.Cube cube = new ModelPart.Cube(0, 0, x0, y0, z0, x1 - x0, y1 - y0, z1 - z0, 0F, 0F, 0F, false, ATLAS, ATLAS, visible);
            for (int j = 0; j < count; j++) cube.polygons[j] = polygons.get(start + j);
            result.add(cube);
        }
        return result;
    }
    private MahoragaSculpt() {}
}
