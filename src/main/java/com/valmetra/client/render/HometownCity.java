package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import com.valmetra.domain.HometownGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * The miniature snowy Hometown diorama. The mesh is built once at class init
 * from {@link HometownGeometry} and flattened to primitive arrays, so drawing
 * only streams the stored quads. Coordinates are local to the diorama origin.
 */
public final class HometownCity {

    // Material ids, packed into the overlay: 0 snow 1 siding 2 concrete 3 asphalt
    // 4 lit glass 5 metal 6 sign 7 glass 8 tin 9 bulb 10 vending 11 ice
    // 12 wood 13 pine 14 paint 15 lettering.
    static final int SNOW = 0, SIDING = 1, CONCRETE = 2, ASPHALT = 3, LIT = 4;
    static final int METAL = 5, SIGN = 6, GLASS = 7, TIN = 8, BULB = 9;
    static final int VENDING = 10, ICE = 11, WOOD = 12, PINE = 13, PAINT = 14;
    /**
     * Materials share the overlay's low 4 bits with the seed packed above them, so ids must stay
     * within 0..15.
     */
    static final int LETTER = 15;

    /** Light sources: x, y, z, intensity, r, g, b (channels 0..1). */
    public static final float[][] LIGHTS;

    /** Chimney tops: x, y, z and a weight. */
    public static final List<float[]> FLUES = new ArrayList<>();
    /** Roof ridges: center x, y, z, length and the roof's yaw. */
    public static final List<float[]> RIDGES = new ArrayList<>();

    /** Reserved seeds for the shop and station hall interior panes. */
    static final int SHOP_INTERIOR = 2001, HALL_INTERIOR = 2002;

    /** One mesh quad: corner positions (12 floats), body color, material, seed and
     *  detail flag. */
    private record Quad(float[] p, int color, int material, int seed, boolean detail) {}

    /**
     * Set once in the static block after build(); draw reads only the flattened arrays below.
     */
    private static final List<Quad> MESH;
    /**
     * The mesh flattened at class init: 12 corner floats per quad, RGB color, the
     * packed material and seed, and the detail flag.
     */
    private static float[] positions;
    private static int[] colors;
    private static int[] overlays;
    private static boolean[] details;
    private static final List<float[]> lights = new ArrayList<>();

    /**
     * Scratch space for authoring: every quad() call appends here during build(), and the static
     * block empties it.
     */
    private static final List<Quad> out = new ArrayList<>();
    /** Seed stamped onto every new quad (packed next to the material). */
    private static int seed;
    /** While set, new quads are marked as detail and skipped on LOW quality. */
    private static boolean detail;

    // Palette (0xRRGGBB).
    private static final int SNOW_WHITE = 0xE9F0F5, SNOW_SHADE = 0xD5DFE8;
    private static final int ALU = 0xA8AFB5, DARK_METAL = 0x2D333A, SOFFIT = 0x5E5248;
    private static final int CONCRETE_GREY = 0x8A8D8E, WARM = 0xFFB35C, WARM2 = 0xF7CB86;
    // Window glass is picked per pane by hash: mostly warm, some cool, some dark.
    private static final int COOL = 0xBCD7F2, DARK_GLASS = 0x2B3849;

    private HometownCity() {}

    /**
     * Counts four vertices for every quad, including detail quads that draw skips on LOW.
     */
    public static int vertices() {
        return MESH.size() * 4;
    }

    /**
     * Emits every quad; detail quads are skipped on LOW quality. The progress rides
     * in the overlay's high bits, the fade in the color alpha, and the height and
     * corner id in the light value.
     */
    public static void draw(VertexConsumer vc, PoseStack.Pose pose, float progress, float fade, Vector3f invasion) {
        // Progress 0..1 becomes 0..10000 in the overlay's upper 16 bits, clear of the packed
        // material and seed below. Since 10000 < 65536, a progress of 1.0 gives 655360000 and
        // never reaches the sign bit.
        int takeover = Math.round(OrbMath.clamp01(progress) * 10_000f) << 16;
        // Fade maps to an alpha of 0..255 in the top byte. 255 << 24 is a negative int, but only
        // the bit pattern matters. A fade under about 0.002 rounds to 0, and then nothing is
        // drawn.
        int alpha = Math.round(OrbMath.clamp01(fade) * 255f) << 24;
        if (alpha == 0) {
            return;
        }
        // Quality is read once per call, so a change applies from the next draw.
        boolean low = ClientConfig.quality() == EffectQuality.LOW;
        int n = colors.length;
        for (int q = 0; q < n; q++) {
            if (low && details[q]) {
                continue; // detail quads are dropped on LOW
            }
            // This OR only works because the stored colors carry a zero alpha byte, masked off in
            // the static block.
            int color = colors[q] | alpha;
            int overlay = overlays[q] | takeover;
            for (int i = 0; i < 4; i++) {
                int k = q * 12 + i * 3;
                float x = positions[k], y = positions[k + 1], z = positions[k + 2];
                // UV is the world x and z. The normal slot carries the invasion vector for every
                // vertex, not the face normal.
                vc.addVertex(pose, x, y, z)
                        .setColor(color).setUv(x, z).setOverlay(overlay)
                        .setLight(Math.round(Math.max(0, y) * 1000f) & 0xFFFF | (CORNERS[i] << 16))
                        .setNormal(pose, invasion.x, invasion.y, invasion.z);
            }
        }
    }

    /** Corner id per emitted vertex, packed into the light value's upper half. */
    private static final int[] CORNERS = {0, 1, 3, 2};

    // A yaw frame for the authoring below: local (x, z) rotated and offset into
    // diorama space.
    private record Frame(float ox, float oz, float angle, float cos, float sin) {
        /**
         * Caches cos and sin once so wx and wz don't recompute them per corner.
         */
        static Frame of(float ox, float oz, float angle) {
            return new Frame(ox, oz, angle, (float) Math.cos(angle), (float) Math.sin(angle));
        }

        /**
         * Turns local (x, z) by the angle around the vertical axis and adds the origin. At angle
         * pi/2, local (1, 0) lands at (ox, oz - 1) and local (0, 1) at (ox + 1, oz).
         */
        float wx(float lx, float lz) { return ox + lx * cos + lz * sin; }

        float wz(float lx, float lz) { return oz - lx * sin + lz * cos; }

        /**
         * Adding angles is enough because rotations about one axis commute. The child's origin is
         * the parent's local point in world space.
         */
        Frame child(float lx, float lz, float turn) {
            return of(wx(lx, lz), wz(lx, lz), angle + turn);
        }

        float[] world(float lx, float ly, float lz) { return new float[] {wx(lx, lz), ly, wz(lx, lz)}; }
    }

    private static final Frame WORLD = Frame.of(0, 0, 0);

    /**
     * Seeds wrap into 0..1999 so they fit the 12 seed bits of the overlay. Building 10's seed, 97
     * + 10 * 211 = 2207, becomes 207, and window key 420 gives 420 * 37 + 5 = 15545, stored as
     * 1545. A seed of exactly 2000 lands on 0.
     */
    private static void quad(int color, int material, float... p) {
        // The reserved interior seeds pass through; all others wrap into 0..1999.
        out.add(new Quad(p, color, material,
                seed == SHOP_INTERIOR || seed == HALL_INTERIOR
                        ? seed : Math.floorMod(seed, 2000), detail));
    }

    /**
     * Only x and z go through the frame; heights are copied as given.
     */
    private static void quad(Frame f, int color, int material,
                             float[] a, float[] b, float[] c, float[] d) {
        float[] p = new float[12];
        float[][] pts = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            p[i * 3] = f.wx(pts[i][0], pts[i][2]);
            p[i * 3 + 1] = pts[i][1];
            p[i * 3 + 2] = f.wz(pts[i][0], pts[i][2]);
        }
        quad(color, material, p);
    }

    /** Axis-aligned pane on the local vertical plane at depth z. */
    private static void pane(Frame f, float u0, float y0, float u1, float y1, float z,
                             int color, int material) {
        quad(f, color, material, new float[] {u0, y0, z}, new float[] {u1, y0, z},
                new float[] {u1, y1, z}, new float[] {u0, y1, z});
    }

    /** Axis-aligned local-space box. */
    private static void box(Frame f, float x0, float y0, float z0, float x1, float y1, float z1,
                            int color, int material) {
        float[] a = {x0, y0, z0}, b = {x1, y0, z0}, c = {x1, y0, z1}, d = {x0, y0, z1};
        float[] e = {x0, y1, z0}, g = {x1, y1, z0}, h = {x1, y1, z1}, k = {x0, y1, z1};
        quad(f, color, material, d, c, h, k); // front (z1)
        if (Math.abs(z0) > 1e-4f) { // back face skipped when flush with the wall plane
            quad(f, color, material, b, a, e, g);
        }
        quad(f, color, material, c, b, g, h); // +x side
        quad(f, color, material, a, d, k, e); // -x side
        quad(f, color, material, k, h, g, e); // top
        if (y0 > 0.07f) { // underside only for raised boxes
            quad(f, color, material, a, b, c, d);
        }
    }

    /** An open box: only the front and the two side faces. */
    private static void bar(Frame f, float x0, float y0, float z0, float x1, float y1, float z1,
                            int color, int material) {
        float[] a = {x0, y0, z0}, b = {x1, y0, z0}, c = {x1, y0, z1}, d = {x0, y0, z1};
        float[] e = {x0, y1, z0}, g = {x1, y1, z0}, h = {x1, y1, z1}, k = {x0, y1, z1};
        quad(f, color, material, d, c, h, k);
        quad(f, color, material, c, b, g, h);
        quad(f, color, material, a, d, k, e);
    }

    private static void box(float x0, float y0, float z0, float x1, float y1, float z1,
                            int color, int material) {
        box(WORLD, x0, y0, z0, x1, y1, z1, color, material);
    }

    /** Snow cap on a ledge: a front lip, a sloped face, the top slab and shaded
     * ends; the back is skipped when flush with the wall. */
    private static void snowCap(Frame f, float x0, float z0, float x1, float z1, float y, float thick) {
        // The cap overhangs the ledge by 0.03 on every side.
        float a = x0 - 0.03f, b = x1 + 0.03f, c = z0 - 0.03f, d = z1 + 0.03f;
        float t = y + thick, m = y + thick * 0.55f;
        // The top slab sets back 0.05 from the lip, or a quarter of the padded depth on shallow
        // ledges; a 0.08 lintel becomes 0.14 deep and gets 0.035.
        float in = Math.min(0.05f, (d - c) * 0.25f);
        quad(f, SNOW_WHITE, SNOW, new float[] {a, y, d}, new float[] {b, y, d},
                new float[] {b, m, d}, new float[] {a, m, d});    // front lip
        quad(f, SNOW_WHITE, SNOW, new float[] {a, m, d}, new float[] {b, m, d},
                new float[] {b, t, d - in}, new float[] {a, t, d - in}); // sloped face
        quad(f, SNOW_WHITE, SNOW, new float[] {a, t, d - in}, new float[] {b, t, d - in},
                new float[] {b, t, c}, new float[] {a, t, c}); // top slab
        quad(f, SNOW_SHADE, SNOW, new float[] {b, y, d}, new float[] {b, y, c},
                new float[] {b, t, c}, new float[] {b, t, d - in}); // +x end
        quad(f, SNOW_SHADE, SNOW, new float[] {a, y, c}, new float[] {a, y, d},
                new float[] {a, t, d - in}, new float[] {a, t, c});  // -x end
        // Uses the same flush test as box(): no back face when z0 is on the wall plane.
        if (Math.abs(z0) > 1e-4f) {
            quad(f, SNOW_SHADE, SNOW, new float[] {b, y, c}, new float[] {a, y, c},
                    new float[] {a, t, c}, new float[] {b, t, c});
        }
    }

    /** A snow drift along local x: half-round sections whose profile tapers at
     * both ends and wobbles by hash. */
    private static void mound(Frame f, float x0, float x1, float zc, float half, float height, int salt) {
        int n = 5; // segments across the half-round section
        float len = x1 - x0;
        // The ends shrink over 30% of the length or 1.2 half-widths, whichever is shorter.
        float taper = Math.min(len * 0.3f, half * 1.2f);
        float[][] prev = null;
        // A 4.0-long drift gets 5 steps, 6 sections and 25 quads.
        int steps = Math.max(2, Math.round(len / 0.8f)); // a section about every 0.8 along
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            float x = x0 + len * t;
            float edge = Math.min(x - x0, x1 - x) / Math.max(taper, 0.01f);
            // The profile scale ramps as a square root from 0 at each end to 1 past the taper,
            // times a hash wobble of 0.85..1.0. At an end k = 0, so the section collapses to a
            // flat strip 0.35 * half wide at y = 0.03.
            float k = (float) Math.sqrt(Math.min(1f, Math.max(0f, edge)))
                    * (0.85f + 0.15f * OrbMath.hash01(salt * 31 + i));
            float[][] ring = new float[n + 1][];
            for (int j = 0; j <= n; j++) {
                float a = (float) (Math.PI * j / n);
                // j runs the half circle from +z at j = 0, over the top, to -z at j = n.
                ring[j] = new float[] {x, 0.03f + height * k * (float) Math.sin(a),
                        zc + half * (0.35f + 0.65f * k) * (float) Math.cos(a)};
            }
            if (prev != null) {
                for (int j = 0; j < n; j++) {
                    quad(f, SNOW_WHITE, SNOW, prev[j], ring[j], ring[j + 1], prev[j + 1]);
                }
            }
            prev = ring;
        }
    }

    /** Faceted round post between two heights, tapering from r0 to r1; thin posts
     * get 6 sides instead of 8. */
    private static void post(float x, float z, float y0, float y1, float r0, float r1,
                             int color, int material) {
        int n = Math.max(r0, r1) < 0.06f ? 6 : 8;
        boolean cap = r1 > 0.03f; // pointed tops get no cap
        for (int i = 0; i < n; i++) {
            float a = (float) (2 * Math.PI * i / n), b = (float) (2 * Math.PI * (i + 1) / n);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float cb = (float) Math.cos(b), sb = (float) Math.sin(b);
            quad(color, material, x + r0 * ca, y0, z + r0 * sa, x + r0 * cb, y0, z + r0 * sb,
                    x + r1 * cb, y1, z + r1 * sb, x + r1 * ca, y1, z + r1 * sa);
            if (cap) {
                // The cap wedge is a degenerate quad; the repeated center makes it a triangle.
                quad(color, material, x, y1, z, x, y1, z, x + r1 * cb, y1, z + r1 * sb, x + r1 * ca, y1, z + r1 * sa);
            }
        }
    }

    /** A four-sided segment between two points. */
    private static void beam(float[] a, float[] b, float half, int color, int material) {
        beam(a, b, half, color, material, 4);
    }

    /** A faceted segment between two points with the given number of sides. */
    private static void beam(float[] a, float[] b, float half, int color, int material, int sides) {
        Vector3f dir = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        // Segments shorter than 1e-4 are dropped, since normalizing them would give NaN.
        if (dir.lengthSquared() < 1.0e-8f) {
            return;
        }
        dir.normalize();
        // A near-vertical segment cannot be crossed with world up, so the x axis serves as the
        // side vector.
        Vector3f side = Math.abs(dir.y) > 0.9f
                ? new Vector3f(1, 0, 0)
                : new Vector3f(0, 1, 0).cross(dir).normalize();
        Vector3f up = new Vector3f(dir).cross(side).normalize();
        float[][] o = new float[sides][];
        for (int i = 0; i < sides; i++) {
            float ang = (float) (2 * Math.PI * (i + 0.5) / sides);
            // Corners sit at half-step angles and are scaled by 1.41, about sqrt 2, so a
            // four-sided beam is a square about 2 * half across with edges on side and up. cos 45
            // deg * 1.41 = 0.997.
            float s = (float) Math.cos(ang) * half * 1.41f, t = (float) Math.sin(ang) * half * 1.41f;
            o[i] = new float[] {side.x * s + up.x * t, side.y * s + up.y * t, side.z * s + up.z * t};
        }
        for (int i = 0; i < sides; i++) {
            float[] p = o[i], q = o[(i + 1) % sides];
            quad(color, material, a[0] + p[0], a[1] + p[1], a[2] + p[2], b[0] + p[0], b[1] + p[1], b[2] + p[2],
                    b[0] + q[0], b[1] + q[1], b[2] + q[2], a[0] + q[0], a[1] + q[1], a[2] + q[2]);
        }
    }

    /** A sagging cable between two points: ten chained three-sided beams on a
     * parabolic sag. */
    private static void cable(float[] a, float[] b, float sag, float half) {
        int n = 10;
        float[] prev = a;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            // Parabolic drop of 4t(1 - t) * sag: zero at both ends and the full sag at midspan, t
            // = 0.5.
            float[] p = {a[0] + (b[0] - a[0]) * t,
                    a[1] + (b[1] - a[1]) * t - sag * 4 * t * (1 - t), a[2] + (b[2] - a[2]) * t};
            // A three-sided beam; material 5 is METAL.
            beam(prev, p, half, 0x1E242A, 5, 3);
            prev = p;
        }
    }

    // ── Snow icicles along an eave line ─────────────────────────────────────────

    /** Icicles hanging along local x at height y and depth z: hash-spaced crossed
     * ice triangles, about a quarter skipped, lengths biased short. */
    private static void icicles(Frame f, float x0, float x1, float y, float z, int salt) {
        float every = 0.24f;
        // The caller's detail flag is saved and restored, so icicles are always detail without
        // changing what the caller emits next.
        boolean was = detail;
        detail = true;
        // Spacing runs 0.24..0.54 and is hashed from the position, so the same eave always grows
        // the same icicles.
        for (float x = x0 + 0.1f; x < x1 - 0.06f; x += every + OrbMath.hash01(salt + (int) (x * 97)) * 0.3f) {
            int h = salt * 131 + (int) (x * 1000);
            if (OrbMath.hash01(h + 2) < 0.25f) {
                continue;
            }
            // Power 2.6 biases lengths short within 0.06..0.36. A hash of 0.5 gives 0.06 + 0.30 *
            // 0.165, about 0.11.
            float len = 0.06f + 0.30f * (float) Math.pow(OrbMath.hash01(h), 2.6);
            float w = 0.016f + 0.014f * OrbMath.hash01(h + 1);
            float[] tip = {x, y - len, z};
            // Two crossed triangles, tip repeated, so the icicle shows from the front and from the
            // side.
            quad(f, 0xB7D3E3, ICE,
                    new float[] {x - w, y, z}, new float[] {x + w, y, z}, tip, tip);
            quad(f, 0xB7D3E3, ICE,
                    new float[] {x, y, z - w}, new float[] {x, y, z + w}, tip, tip);
        }
        detail = was;
    }

    private static void light(float x, float y, float z, float intensity, int rgb) {
        // Channels are unpacked from 0xRRGGBB to 0..1 to match LIGHTS; 0xFFC27A gives 1.0, 0.76
        // and 0.48.
        lights.add(new float[] {x, y, z, intensity, ((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f});
    }

    // ── Authoring ───────────────────────────────────────────────────────────────

    private static void build() {
        streets();
        List<HometownGeometry.Building> buildings = HometownGeometry.BUILDINGS;
        for (int i = 0; i < buildings.size(); i++) {
            HometownGeometry.Building b = buildings.get(i);
            // Per-building base seed. The house's sub-seeds for windows and doors are set and
            // restored inside.
            seed = 97 + i * 211;
            if (b.style() == 0) {
                station(Frame.of(b.x(), b.z(), 0), b.width(), b.depth(), b.height());
            } else {
                float w = b.width(), d = b.depth();
                float angle;
                // Width and depth are swapped together with the quarter turn so the world
                // footprint stays the one HometownGeometry gives.
                if (Math.abs(b.z()) > 9) { // far rows turn sideways, swapping width and depth
                    // The quarter turn points local +Z toward x = 0. At -pi/2, local (0, 1) maps
                    // to a world offset of (-1, 0).
                    angle = b.x() > 0 ? -((float) Math.PI / 2) : (float) Math.PI / 2;
                    w = b.depth();
                    d = b.width();
                } else {
                    // Nearer rows face local +Z toward z = 0: no turn for z < 0, a half turn
                    // otherwise.
                    angle = b.z() < 0 ? 0 : (float) Math.PI;
                }
                house(Frame.of(b.x(), b.z(), angle), w, d, b.height(), b.style(), i);
            }
        }
        streetFurniture();
        railway();
        for (int side : new int[] {-1, 1}) {
            // Two pines, at x = -14 and 14, with salts 6 and 8.
            pine(side * 14f, 0, 7 + side);
        }
    }

    private static void streets() {
        // Ground quads sit at 0.046, 0.048 and 0.049, so the overlapping apron, main street and
        // cross street never share a plane.
        seed = 11;
        // Main street (along z).
        quad(0x2A323B, ASPHALT,
                -3.2f, 0.048f, -10.05f, 3.2f, 0.048f, -10.05f,
                3.2f, 0.048f, 19.0f, -3.2f, 0.048f, 19.0f);
        // Cross street (along x).
        quad(0x2A323B, ASPHALT,
                -12.6f, 0.049f, -1.0f, 12.6f, 0.049f, -1.0f,
                12.6f, 0.049f, 2.0f, -12.6f, 0.049f, 2.0f);
        // Concrete apron at the south end.
        quad(0x7E8486, CONCRETE,
                -6.4f, 0.046f, -10.05f, 6.4f, 0.046f, -10.05f,
                6.4f, 0.046f, -7.9f, -6.4f, 0.046f, -7.9f);
        // Lane dashes on both streets, skipping the intersection.
        for (float z = -5.6f; z < 18.0f; z += 3.2f) {
            // Dashes starting within -1.6..2.6 are skipped, so none crosses the intersection.
            if (z < -1.6f || z > 2.6f) {
                box(-0.05f, 0.05f, z, 0.05f, 0.055f, z + 1.35f, 0xE6DCB9, PAINT);
            }
        }
        for (float x = -11.5f; x < 12.0f; x += 3.2f) {
            // Only dashes beyond |x| = 4 are drawn, outside the main street's 3.2 half-width.
            if (Math.abs(x) > 4.0f) {
                box(x, 0.051f, 0.45f, x + 1.35f, 0.056f, 0.55f, 0xE6DCB9, PAINT);
            }
        }
        // Zebra crossing.
        for (int i = 0; i < 9; i++) {
            box(-2.75f + i * 0.66f, 0.053f, -9.5f, -2.36f + i * 0.66f, 0.058f, -8.3f,
                    0xDCE3E6, PAINT);
        }
        // Stop lines at the intersection.
        box(-3.0f, 0.053f, -1.75f, 0.0f, 0.058f, -1.55f, 0xDCE3E6, PAINT);
        box(0.0f, 0.053f, 2.55f, 3.0f, 0.058f, 2.75f, 0xDCE3E6, PAINT);
        // Curbs, snowy verges and drift banks along the main street; curbs along
        // the cross street.
        for (int side : new int[] {-1, 1}) {
            float x = side * 3.2f;
            for (float[] run : new float[][] {{-7.9f, -1f}, {2f, 19f}}) {
                // min and max keep x0 < x1 on both sides, because side * 0.16 flips sign on the
                // left.
                box(Math.min(x, x + side * 0.16f), 0.03f, run[0],
                        Math.max(x, x + side * 0.16f), 0.11f, run[1], 0xA2A7AA, CONCRETE);
                box(Math.min(x + side * 0.16f, x + side * 1.5f), 0.03f, run[0],
                        Math.max(x + side * 0.16f, x + side * 1.5f), 0.08f, run[1],
                        0xC9D2D9, SNOW);
                // A quarter turn maps local x to world -z, hence the negated run passed to
                // mound().
                Frame bank = Frame.of(x + side * 0.45f, 0, (float) Math.PI / 2);
                // Each drift ends at least 0.3 past its start, because z stays below run[1] - 0.5
                // and end is capped at run[1] - 0.2, so the walk always advances.
                for (float z = run[0] + 0.3f; z < run[1] - 0.5f;) {
                    int h = (int) (z * 31) + side * 7;
                    float len = 1.6f + 2.2f * OrbMath.hash01(h + 1);
                    float end = Math.min(run[1] - 0.2f, z + len);
                    mound(bank, -end, -z, 0, 0.3f + 0.1f * OrbMath.hash01(h + 2),
                            0.22f + 0.2f * OrbMath.hash01(h), h);
                    // The gap to the next drift is 0.25..0.75.
                    z = end + 0.25f + 0.5f * OrbMath.hash01(h + 3);
                }
            }
            for (float[] run : new float[][] {{-12.6f, -4.7f}, {4.7f, 12.6f}}) {
                for (float z : new float[] {-1.0f, 2.0f}) {
                    // The curb goes away from the cross street: below z = -1 on the near edge and
                    // above z = 2 on the far one.
                    float zz = z + (z < 0 ? -0.16f : 0.16f);
                    box(run[0], 0.03f, Math.min(z, zz), run[1], 0.11f, Math.max(z, zz), 0xA2A7AA, CONCRETE);
                }
            }
        }
    }

    /** Wall and roof color per house style. */
    private static final int[][] HOUSE_COLORS = {
            {0x8D969A, 0x4A5560},
            {0x7C6A5C, 0x8C3A31},
            {0x8E9CA6, 0x33465F},
            {0xCBC2AE, 0x3D5B47}
    };

    /** A house: base course, walls with trim, an entry or shop front, windows on
     * every wall, a balcony on most styles, an air conditioner, corner posts, the
     * roof, a chimney, drifts along both long sides and a porch lamp. */
    private static void house(Frame f, float w, float d, float h, int style, int index) {
        // style indexes HOUSE_COLORS and must be within 0..3. Style 3 also switches to concrete
        // walls, a hipped roof and no balcony.
        int wall = HOUSE_COLORS[style][0], roof = HOUSE_COLORS[style][1];
        int siding = style == 3 ? CONCRETE : SIDING;
        // Building 2 is the corner shop.
        boolean shop = index == 2;
        // Base course.
        box(f, -w / 2 - 0.03f, 0.02f, -d / 2 - 0.03f, w / 2 + 0.03f, 0.38f, d / 2 + 0.03f,
                0x6F7476, CONCRETE);
        // Main volume.
        box(f, -w / 2, 0.38f, -d / 2, w / 2, h, d / 2, wall, siding);
        // Floor band, eave band and corner board on every wall.
        int trim = OrbMath.mixRgb(0x2A2A2A, wall, 0.72f);
        // The floor band sits at 2.62, pulled down to 1.7 below the eave on short houses; h = 4.0
        // gives 2.3.
        float band = Math.min(2.62f, h - 1.7f);
        for (int side = 0; side < 4; side++) {
            Frame wf = wallFrame(f, w, d, side);
            // Even sides, front and back, span the width; odd sides span the depth.
            float half = (side % 2 == 0 ? w : d) / 2;
            box(wf, -half - 0.02f, band, 0, half + 0.02f, band + 0.12f, 0.05f, trim, WOOD);
            box(wf, -half - 0.02f, h - 0.16f, 0, half + 0.02f, h, 0.04f, trim, WOOD);
            box(wf, half - 0.10f, 0.38f, 0, half + 0.02f, h, 0.04f, trim, WOOD);
        }
        // Front (local +Z): shop front, or door plus a latticed window.
        Frame front = wallFrame(f, w, d, 0);
        // The door alternates sides by index parity, 0.95 in from the corner; w = 7 puts it at
        // -2.55 or 2.55.
        float doorU = ((index % 2 == 0) ? -1 : 1) * (w / 2 - 0.95f);
        if (shop) {
            shopFront(front, w, doorU);
        } else {
            door(front, doorU, index);
            // The ground window sits on the opposite side, at 0.45 of the door's offset from
            // center.
            float u = -doorU * 0.45f;
            window(front, u, 0.95f, 1.50f, 1.05f, index * 10 + 1, true);
        }
        // Upper front: balcony with two windows, or a plain pair of windows.
        boolean balcony = style != 3 && !shop;
        // An upper storey needs more than 1.3 between the band and the eave.
        boolean upperFloor = h - band > 1.3f;
        // Upper windows are up to 0.9 tall, less on short walls; band 2.62 with h = 4.1 gives
        // 0.73.
        float upper = band + 0.55f, upperH = Math.min(0.9f, h - band - 0.75f);
        if (balcony && upperFloor) {
            float u0 = -w / 2 + 0.35f;
            float u1 = w / 2 - 0.35f;
            window(front, -w / 4 + 0.1f, band + 0.2f, 1.55f, Math.min(1.75f, h - band - 0.55f), index * 10 + 2, false);
            window(front, w / 4 - 0.05f, upper, 1.10f, upperH, index * 10 + 3, false);
            balcony(front, u0, u1, band + 0.14f, 0.80f, index);
        } else if (upperFloor) {
            // The shop keeps its upper windows above the sign.
            float y = shop ? Math.max(upper, 3.6f) : upper;
            // On the shop the upper windows also stop 0.25 below the eave.
            float hh = shop ? Math.min(upperH, h - y - 0.25f) : upperH;
            for (float u : new float[] {-w / 4, w / 4}) {
                window(front, u, y, 1.15f, hh, index * 10 + (u < 0 ? 2 : 3), false);
            }
        }
        // Side and back walls: evenly spaced windows.
        for (int side = 1; side < 4; side++) {
            Frame wf = wallFrame(f, w, d, side);
            float half = (side % 2 == 0 ? w : d) / 2;
            // About one window per 2.1 of wall, at least one; a 6.0 wall gets round(2.86) = 3.
            int n = Math.max(1, Math.round(half * 2 / 2.1f));
            for (int k = 0; k < n; k++) {
                float u = -half + half * 2 * (k + 0.5f) / n;
                // Back-wall ground windows get a lattice.
                window(wf, u, 1.00f, 0.95f, 1.00f, index * 10 + side * 3 + k + 20, side == 2);
                if (upperFloor) {
                    window(wf, u, upper, 0.90f, upperH, index * 10 + side * 3 + k + 40, false);
                }
            }
            // Air conditioner on one side wall, alternating by index.
            if (side == (index % 2 == 0 ? 1 : 3)) {
                // A lone window is centered, so the unit moves 0.6 * half aside. It hangs 0.62
                // below the floor band.
                airConditioner(wf, n == 1 ? half * 0.6f : 0, band - 0.62f);
            }
        }
        // Corner posts on the front.
        for (int s : new int[] {-1, 1}) {
            Frame corner = front.child(s * (w / 2 - 0.12f), 0, 0);
            box(corner, -0.045f, 0.4f, 0, 0.045f, h - 0.05f, 0.1f, 0x9AA0A4, METAL);
        }
        // Roof: style 3 gets a hipped roof, the rest a gable.
        float rise = style == 3 ? 1.35f : 1.55f;
        // A hip ridge half-length of w/2 - d/2 gives the hip ends the same run, and so the same
        // pitch, as the long slopes. It is clamped to 0, a pyramid, when the house is deeper than
        // wide; -1 requests a gable.
        roof(f, w, d, h, rise, 0.5f, style == 3 ? Math.max(0, w / 2 - d / 2) : -1, roof, wall, index);
        // Chimney: flue, hood, cap and snow.
        float[] flue = f.world(w * 0.22f, 0, -d * 0.2f);
        // This is the roof surface height above a flue at z = -0.2d. The slope falls rise per d/2,
        // so the drop is 0.4 * rise whatever d is. With rise 1.55 this gives h + 0.93, plus 0.10.
        float roofY = h + rise * (1 - 0.2f * d / (d / 2)) + 0.10f;
        post(flue[0], flue[2], roofY - 0.40f, roofY + 1.05f, 0.075f, 0.075f, 0x3A3F44, METAL);
        post(flue[0], flue[2], roofY + 1.05f, roofY + 1.12f, 0.16f, 0.16f, 0x3A3F44, METAL);
        post(flue[0], flue[2], roofY + 1.12f, roofY + 1.26f, 0.16f, 0.02f, 0x3A3F44, METAL);
        post(flue[0], flue[2], roofY + 1.20f, roofY + 1.30f, 0.13f, 0.02f, SNOW_WHITE, SNOW);
        // Recorded in world space near the hood, with weight 1.0.
        FLUES.add(new float[] {flue[0], roofY + 1.15f, flue[2], 1.0f});
        // Snow drifts along both long sides, below the eaves.
        detail = true;
        for (int s : new int[] {-1, 1}) {
            // One frame per long side, 0.5 beyond the wall. The half turn on -z keeps the mound's
            // local +Z outward.
            Frame drip = f.child(0, s * (d / 2 + 0.5f), s < 0 ? (float) Math.PI : 0);
            mound(drip, -w / 2 - 0.25f, w / 2 + 0.25f, 0, 0.42f,
                    0.32f + 0.12f * OrbMath.hash01(index * 7 + s), index * 13 + s);
        }
        // Resets to false rather than to a saved flag, so detail never stays on after house()
        // returns.
        detail = false;
        // Porch lamp beside the door; the shop lights itself.
        if (!shop) {
            float[] lamp = front.world(doorU + 0.72f, 2.05f, 0.20f);
            light(lamp[0], lamp[1], lamp[2], 0.42f, 0xFFC27A);
        }
    }

    /** Frame on one wall, local +Z pointing outward: 0 front (+Z), 1 +X,
     * 2 back (-Z), 3 -X. */
    private static Frame wallFrame(Frame f, float w, float d, int side) {
        return switch (side) {
            case 0 -> f.child(0, d / 2, 0);
            case 1 -> f.child(w / 2, 0, (float) (Math.PI / 2));
            case 2 -> f.child(0, -d / 2, (float) Math.PI);
            default -> f.child(-w / 2, 0, -(float) (Math.PI / 2));
        };
    }

    /** A window on a wall: hashed glass, alu frame and mullion, sill, snow on sill
     * and lintel, and an optional wooden lattice. */
    private static void window(Frame wf, float u, float y, float w, float h, int key, boolean lattice) {
        int was = seed;
        // Windows take their own seed from the key. It is restored at the end so later quads keep
        // the caller's seed.
        seed = key * 37 + 5;
        // Glass by hash: mostly warm, some cool, some dark.
        float r = OrbMath.hash01(key * 977 + 13);
        // The thresholds give about 52% WARM, 16% WARM2, 10% COOL and 22% DARK_GLASS.
        int glass = r < 0.52f ? WARM : r < 0.68f ? WARM2 : r < 0.78f ? COOL : DARK_GLASS;
        // Only dark panes use plain GLASS; all others are marked LIT.
        int material = glass == DARK_GLASS ? GLASS : LIT;
        float x0 = u - w / 2, x1 = u + w / 2;
        // The glass sits 0.012 out from the wall, behind the 0.05 mullion face and the 0.07 frame.
        pane(wf, x0, y, x1, y + h, 0.012f, glass, material);
        frame(wf, x0, y, x1, y + h, 0.06f, 0.07f, ALU);
        // Center mullion: front and both sides.
        float[] s0 = {u - 0.03f, y, 0.012f};
        float[] s1 = {u - 0.03f, y, 0.05f};
        float[] s2 = {u + 0.03f, y, 0.05f};
        float[] s3 = {u + 0.03f, y, 0.012f};
        quad(wf, ALU, METAL, s1, s2, new float[] {u + 0.03f, y + h, 0.05f}, new float[] {u - 0.03f, y + h, 0.05f});
        quad(wf, ALU, METAL, s0, s1, new float[] {u - 0.03f, y + h, 0.05f}, new float[] {u - 0.03f, y + h, 0.012f});
        quad(wf, ALU, METAL, s2, s3, new float[] {u + 0.03f, y + h, 0.012f}, new float[] {u + 0.03f, y + h, 0.05f});
        box(wf, x0 - 0.10f, y - 0.14f, 0, x1 + 0.10f, y - 0.06f, 0.14f, 0x8F9496, CONCRETE); // sill
        snowCap(wf, x0 - 0.08f, 0.00f, x1 + 0.08f, 0.15f, y - 0.06f, 0.07f); // snow on the sill
        // Snow on the lintel.
        snowCap(wf, x0 - 0.05f, 0.00f, x1 + 0.05f, 0.08f, y + h + 0.06f, 0.05f);
        if (lattice) { // wooden bars over the pane
            detail = true;
            for (float x = x0 + 0.07f; x < x1 - 0.02f; x += 0.12f) {
                bar(wf, x, y, 0.08f, x + 0.035f, y + h, 0.11f, 0x5A4636, WOOD);
            }
            box(wf, x0, y + h * 0.35f, 0.08f, x1, y + h * 0.35f + 0.04f, 0.11f, 0x5A4636, WOOD); // rail
            detail = false;
        }
        seed = was;
    }

    /** An entry: surround, door leaf with a lit glass strip, handle, step, canopy,
     * a wall lamp and a nameplate. */
    private static void door(Frame wf, float u, int index) {
        float w = 0.92f, h = 2.02f;
        // The surround is at depth 0.06, the leaf at 0.070 and the glass strip at 0.075, layered
        // so no two share a plane.
        box(wf, u - w / 2 - 0.08f, 0.38f, 0.0f, u + w / 2 + 0.08f, 0.38f + h + 0.08f, 0.06f, 0x3E3833, WOOD); // surround
        pane(wf, u - w / 2, 0.38f, u + w / 2, 0.38f + h, 0.070f, 0x6A5442, WOOD); // leaf
        int was = seed;
        // The glass strip gets its own seed; the rest of the door keeps the caller's.
        seed = index * 53 + 7;
        pane(wf, u - 0.12f, 0.38f + h * 0.35f, u + 0.12f, 0.38f + h * 0.90f, 0.075f, 0xF7CB86, LIT);
        seed = was;
        box(wf, u + w / 2 - 0.17f, 1.30f, 0.070f, u + w / 2 - 0.12f, 1.45f, 0.12f, 0xC8B27A, METAL); // handle
        box(wf, u - w / 2 - 0.30f, 0.02f, 0.0f, u + w / 2 + 0.30f, 0.20f, 0.55f, 0x9A9EA0, CONCRETE); // step
        canopy(wf, u - w / 2 - 0.45f, u + w / 2 + 0.45f, 0.38f + h + 0.30f, 0.78f, index * 3 + 1);
        box(wf, u + w / 2 + 0.17f, 1.86f, 0.0f, u + w / 2 + 0.33f, 2.15f, 0.16f, 0x2E3338, METAL);
        box(wf, u + w / 2 + 0.19f, 1.90f, 0.16f, u + w / 2 + 0.31f, 2.10f, 0.18f, 0xFFE2B0, BULB);
        box(wf, u - w / 2 - 0.40f, 1.45f, 0.0f, u - w / 2 - 0.14f, 1.62f, 0.04f, 0xD8D2C4, SIGN); // nameplate
    }

    /** A rectangular frame ring around an opening, standing out to the given depth. */
    private static void frame(Frame wf, float x0, float y0, float x1, float y1,
                              float border, float depth, int color) {
        // a..d are the outer edges, border beyond the opening on every side.
        float a = x0 - border, b = x1 + border, c = y0 - border, d = y1 + border;
        float z = depth;
        quad(wf, color, METAL, new float[] {a, c, z}, new float[] {b, c, z}, new float[] {b, y0, z}, new float[] {a, y0, z});
        quad(wf, color, METAL, new float[] {a, y1, z}, new float[] {b, y1, z}, new float[] {b, d, z}, new float[] {a, d, z});
        quad(wf, color, METAL, new float[] {a, y0, z}, new float[] {x0, y0, z}, new float[] {x0, y1, z}, new float[] {a, y1, z});
        quad(wf, color, METAL, new float[] {x1, y0, z}, new float[] {b, y0, z}, new float[] {b, y1, z}, new float[] {x1, y1, z});
        // The four reveals line the opening from 0.01 out to the frame depth. The outer edge faces
        // run back to the wall plane.
        quad(wf, color, METAL, new float[] {x0, y0, 0.01f}, new float[] {x1, y0, 0.01f}, new float[] {x1, y0, z}, new float[] {x0, y0, z});
        quad(wf, color, METAL, new float[] {x0, y1, z}, new float[] {x1, y1, z}, new float[] {x1, y1, 0.01f}, new float[] {x0, y1, 0.01f});
        quad(wf, color, METAL, new float[] {x0, y0, z}, new float[] {x0, y1, z}, new float[] {x0, y1, 0.01f}, new float[] {x0, y0, 0.01f});
        quad(wf, color, METAL, new float[] {x1, y0, 0.01f}, new float[] {x1, y1, 0.01f}, new float[] {x1, y1, z}, new float[] {x1, y0, z});
        quad(wf, color, METAL, new float[] {a, d, 0}, new float[] {b, d, 0}, new float[] {b, d, z}, new float[] {a, d, z});
        quad(wf, color, METAL, new float[] {a, c, z}, new float[] {b, c, z}, new float[] {b, c, 0}, new float[] {a, c, 0});
        quad(wf, color, METAL, new float[] {a, c, 0}, new float[] {a, c, z}, new float[] {a, d, z}, new float[] {a, d, 0});
        quad(wf, color, METAL, new float[] {b, c, z}, new float[] {b, c, 0}, new float[] {b, d, 0}, new float[] {b, d, z});
    }

    /** A door canopy: sloped top and underside, front edge, snow and icicles. */
    private static void canopy(Frame wf, float u0, float u1, float y, float depth, int salt) {
        // The top falls 0.12 from the wall to the front edge; the underside follows 0.05 lower.
        quad(wf, 0x40474E, METAL, new float[] {u0, y + 0.12f, 0}, new float[] {u1, y + 0.12f, 0},
                new float[] {u1, y, depth}, new float[] {u0, y, depth});
        quad(wf, 0x40474E, METAL, new float[] {u0, y - 0.05f, depth}, new float[] {u1, y - 0.05f, depth},
                new float[] {u1, y + 0.07f, 0}, new float[] {u0, y + 0.07f, 0});
        box(wf, u0, y - 0.05f, depth - 0.04f, u1, y, depth, 0x40474E, METAL); // front edge
        // Snow: sloped top, front face and shaded ends.
        quad(wf, SNOW_WHITE, SNOW, new float[] {u0 - 0.02f, y + 0.30f, 0}, new float[] {u1 + 0.02f, y + 0.30f, 0},
                new float[] {u1 + 0.02f, y + 0.14f, depth + 0.05f}, new float[] {u0 - 0.02f, y + 0.14f, depth + 0.05f});
        quad(wf, SNOW_WHITE, SNOW, new float[] {u0 - 0.02f, y + 0.14f, depth + 0.05f}, new float[] {u1 + 0.02f, y + 0.14f, depth + 0.05f},
                new float[] {u1 + 0.02f, y, depth + 0.05f}, new float[] {u0 - 0.02f, y, depth + 0.05f});
        for (int s : new int[] {-1, 1}) {
            float u = s < 0 ? u0 - 0.02f : u1 + 0.02f;
            quad(wf, SNOW_SHADE, SNOW, new float[] {u, y, depth + 0.05f}, new float[] {u, y + 0.14f, depth + 0.05f},
                    new float[] {u, y + 0.30f, 0}, new float[] {u, y + 0.08f, 0});
        }
        icicles(wf, u0, u1, y - 0.03f, depth + 0.02f, salt);
    }

    /** A balcony: slab, posts, rails, balusters, snow and icicles. */
    private static void balcony(Frame wf, float u0, float u1, float y, float depth, int index) {
        box(wf, u0, y - 0.14f, 0, u1, y, depth, 0x9EA3A5, CONCRETE); // slab
        snowCap(wf, u0 + 0.10f, depth - 0.32f, u1 - 0.10f, depth - 0.05f, y, 0.12f); // snow on the deck
        int rail = 0x3F464D;
        // The step is a sixth of the inner span, so posts run from u0 + 0.04 to u1 - 0.04, seven
        // in all.
        for (float u = u0 + 0.04f; u <= u1; u += ((u1 - u0 - 0.08f) / 6)) {
            box(wf, u - 0.03f, y, depth - 0.07f, u + 0.03f, y + 1.0f, depth - 0.01f, rail, METAL);
        }
        box(wf, u0, y + 0.95f, depth - 0.09f, u1, y + 1.02f, depth, rail, METAL); // top rail
        box(wf, u0, y + 0.45f, depth - 0.07f, u1, y + 0.49f, depth - 0.02f, rail, METAL); // mid rail
        for (int s : new int[] {-1, 1}) { // side rails back to the wall
            float u = s < 0 ? u0 : u1 - 0.05f;
            box(wf, u, y + 0.95f, 0.02f, u + 0.05f, y + 1.02f, depth, rail, METAL);
        }
        detail = true; // balusters
        for (float u = u0 + 0.12f; u < u1 - 0.06f; u += 0.13f) {
            bar(wf, u, y + 0.05f, depth - 0.055f, u + 0.025f, y + 0.95f, depth - 0.03f, rail, METAL);
        }
        detail = false;
        snowCap(wf, u0 - 0.02f, depth - 0.10f, u1 + 0.02f, depth + 0.01f, y + 1.02f, 0.07f);
        icicles(wf, u0, u1, y - 0.14f, depth + 0.01f, index * 7 + 3);
    }

    /** A wall air conditioner: case, grille, two brackets and a snow cap. */
    private static void airConditioner(Frame wf, float u, float y) {
        box(wf, u - 0.42f, y, 0, u + 0.42f, y + 0.58f, 0.36f, 0xCACDCB, METAL); // case
        pane(wf, u - 0.30f, y + 0.08f, u + 0.12f, y + 0.50f, 0.362f, 0x3B4248, METAL); // grille
        box(wf, u - 0.40f, y - 0.06f, 0, u - 0.34f, y, 0.38f, 0x5A6066, METAL); // brackets
        box(wf, u + 0.34f, y - 0.06f, 0, u + 0.40f, y, 0.38f, 0x5A6066, METAL);
        snowCap(wf, u - 0.42f, 0, u + 0.42f, 0.36f, y + 0.58f, 0.10f);
    }

    /** The shop front: lit glass between alu frame bars, kick board, striped
     * awning with snow and icicles, the "MART" sign and a light. */
    private static void shopFront(Frame wf, float w, float doorU) {
        float x0 = -w / 2 + 0.30f, x1 = w / 2 - 0.30f;
        // Shop glass with the reserved interior seed.
        int was = seed;
        // The shop glass is the only pane stamped with SHOP_INTERIOR.
        seed = SHOP_INTERIOR;
        pane(wf, x0, 0.55f, x1, 2.20f, 0.015f, 0xFFF0D8, LIT);
        seed = was;
        // Five bars at quarter steps; the 0.01 slack keeps float drift from dropping the last one
        // at x1.
        for (float x = x0; x <= x1 + 0.01f; x += (x1 - x0) / 4) { // frame bars
            box(wf, x - 0.04f, 0.50f, 0, x + 0.04f, 2.25f, 0.08f, ALU, METAL);
        }
        box(wf, x0 - 0.05f, 2.20f, 0, x1 + 0.05f, 2.28f, 0.08f, ALU, METAL);
        box(wf, x0 - 0.10f, 0.38f, 0, x1 + 0.10f, 0.55f, 0.10f, 0x8F9496, CONCRETE); // kick board
        // Striped awning: sloped top and a short valance per stripe.
        int stripes = 9;
        for (int i = 0; i < stripes; i++) {
            // Nine equal stripes span the glass plus 0.20 on each side; even ones are red, odd
            // ones cream.
            float a = x0 - 0.20f + (x1 - x0 + 0.40f) * i / stripes;
            float b = x0 - 0.20f + (x1 - x0 + 0.40f) * (i + 1) / stripes;
            int c = (i % 2 == 0) ? 0xA8343A : 0xE4DCCF;
            quad(wf, c, PAINT, new float[] {a, 2.62f, 0}, new float[] {b, 2.62f, 0},
                    new float[] {b, 2.32f, 0.95f}, new float[] {a, 2.32f, 0.95f});
            quad(wf, c, PAINT, new float[] {a, 2.32f, 0.95f}, new float[] {b, 2.32f, 0.95f},
                    new float[] {b, 2.12f, 0.96f}, new float[] {a, 2.12f, 0.96f});
        }
        // Snow on the awning and icicles along its edge.
        quad(wf, SNOW_WHITE, SNOW, new float[] {x0 - 0.20f, 2.78f, 0}, new float[] {x1 + 0.20f, 2.78f, 0},
                new float[] {x1 + 0.20f, 2.42f, 0.98f}, new float[] {x0 - 0.20f, 2.42f, 0.98f});
        icicles(wf, x0 - 0.20f, x1 + 0.20f, 2.12f, 0.97f, 77);
        // Sign board and face.
        int s = seed;
        // 1999 is the largest seed that passes quad()'s wrap unchanged, and it stays clear of both
        // reserved ids.
        seed = SHOP_INTERIOR - 2;
        box(wf, -w / 2 + 0.5f, 2.82f, 0.0f, w / 2 - 0.5f, 3.38f, 0.10f, 0x253447, METAL);
        pane(wf, -w / 2 + 0.58f, 2.88f, w / 2 - 0.58f, 3.32f, 0.102f, 0xF3EEDC, SIGN);
        seed = s;
        // Four letters span 4 * 6 - 1 = 23 pixels, or 1.265 at 0.055 each, so starting at -0.66
        // puts the word within 0.03 of the board's middle.
        word(wf, "MART", -0.66f, 2.96f, 0.105f, 0.055f, 0x8E2B2E);
        snowCap(wf, -w / 2 + 0.5f, 0, w / 2 - 0.5f, 0.10f, 3.38f, 0.08f);
        // Light in front of the shop.
        light(wf.wx(0, 1.20f), 2.0f, wf.wz(0, 1.20f), 0.50f, 0xFFE3BF);
    }

    /** Tin roof over a `w`x`d` footprint: a gable when `ridgeHalf` is negative,
     * otherwise a hip with the given ridge half-length. Adds soffit, slopes,
     * snow layers, fascia, icicles, gable ends and a snowy ridge, and records
     * the ridge in {@link #RIDGES}. */
    private static void roof(Frame f, float w, float d, float h, float rise, float over,
                             float ridgeHalf, int tin, int wall, int salt) {
        boolean gable = ridgeHalf < 0;
        // Gables overhang their ends by a fixed 0.32; hip ends and the long sides overhang by
        // over.
        float ex = w / 2 + (gable ? 0.32f : over), ez = d / 2 + over;
        // With d = 6 and rise 1.55, k = 0.517.
        float k = rise / (d / 2); // slope per unit of depth
        // The eaves continue the slope past the wall, so they sit k * over below h. With the
        // numbers above and over 0.5, that is 0.26 below.
        float eaveY = h - k * over, top = h + rise;
        // A gable ridge runs across the full overhang; a hip ridge stops at ridgeHalf.
        float rh = gable ? ex : ridgeHalf; // ridge half-length along x
        float snow = 0.26f; // snow thickness over the slopes
        float lip = 0.06f; // snow overhang past the eaves
        quad(f, SOFFIT, WOOD, // soffit under the eaves
                new float[] {-ex, eaveY - 0.02f, -ez}, new float[] {ex, eaveY - 0.02f, -ez},
                new float[] {ex, eaveY - 0.02f, ez}, new float[] {-ex, eaveY - 0.02f, ez});
        for (int s : new int[] {-1, 1}) { // the two long slopes
            float[] a = {-ex, eaveY, s * ez}, b = {ex, eaveY, s * ez};
            float[] c = {rh, top, 0}, e = {-rh, top, 0};
            // Vertex order flips on the -z side so both slopes wind outward. The same flip recurs
            // for every mirrored face below.
            if (s > 0) {
                quad(f, tin, TIN, a, b, c, e);
            } else {
                quad(f, tin, TIN, b, a, e, c);
            }
            float sx = ex + lip;
            float sz = ez + lip;
            // Snow on a gable ridge extends with the lip; on a hip it ends where the tin ridge
            // does.
            float srh = gable ? sx : rh;
            float[] sa = {-sx, eaveY + snow * 0.55f, s * sz};
            float[] sb = {sx, eaveY + snow * 0.55f, s * sz};
            float[] sc = {srh, top + snow, 0};
            float[] se = {-srh, top + snow, 0};
            if (s > 0) {
                quad(f, SNOW_WHITE, SNOW, sa, sb, sc, se);
            } else {
                quad(f, SNOW_WHITE, SNOW, sb, sa, se, sc);
            }
            // Fascia along the eave.
            float z = s * ez, zs = s * sz;
            float[] fa = {-ex, eaveY - 0.10f, z}, fb = {ex, eaveY - 0.10f, z};
            float[] fc = {ex, eaveY, z}, fd = {-ex, eaveY, z};
            if (s > 0) {
                quad(f, tin, TIN, fa, fb, fc, fd);
            } else {
                quad(f, tin, TIN, fb, fa, fd, fc);
            }
            // Front edge of the snow layer.
            float[] ca = {-sx, eaveY - 0.02f, zs}, cb = {sx, eaveY - 0.02f, zs};
            float[] cc = {sx, eaveY + snow * 0.55f, zs}, cd = {-sx, eaveY + snow * 0.55f, zs};
            if (s > 0) {
                quad(f, SNOW_WHITE, SNOW, ca, cb, cc, cd);
            } else {
                quad(f, SNOW_WHITE, SNOW, cb, ca, cd, cc);
            }
            quad(f, SNOW_SHADE, SNOW, // underside of the snow overhang
                    new float[] {-sx, eaveY - 0.02f, zs}, new float[] {sx, eaveY - 0.02f, zs},
                    new float[] {ex, eaveY, z}, new float[] {-ex, eaveY, z});
            // The half turn on -z points the eave frame's +Z outward, so icicles hang in front of
            // the fascia.
            Frame eave = f.child(0, z, s > 0 ? 0 : (float) Math.PI);
            icicles(eave, -ex, ex, eaveY - 0.08f, 0.03f, salt * 17 + s);
        }
        if (gable) { // triangular gable ends with barge boards, snow edge and soffit
            for (int s : new int[] {-1, 1}) {
                float x = s * w / 2;
                float[] g0 = {x, h, -d / 2}, g1 = {x, h, d / 2}, apex = {x, top, 0};
                if (s > 0) {
                    // The apex is repeated to close the gable triangle.
                    quad(f, wall, SIDING, g1, g0, apex, apex);
                } else {
                    quad(f, wall, SIDING, g0, g1, apex, apex);
                }
                float bx = s * ex, sx = s * (ex + lip);
                for (int t : new int[] {-1, 1}) { // barge board from eave to apex
                    float[] e0 = {bx, eaveY, t * ez}, e1 = {bx, top, 0};
                    float[] l0 = {bx, eaveY - 0.12f, t * ez}, l1 = {bx, top - 0.12f, 0};
                    // The sign of s * t picks the corner order so each of the four barge boards
                    // winds outward.
                    if (s * t > 0) {
                        quad(f, tin, TIN, l0, e0, e1, l1);
                    } else {
                        quad(f, tin, TIN, e0, l0, l1, e1);
                    }
                    float[] s0 = {sx, eaveY - 0.02f, t * (ez + lip)}, s1 = {sx, top + snow * 0.2f, 0};
                    float[] u0 = {sx, eaveY + snow * 0.55f, t * (ez + lip)}, u1 = {sx, top + snow, 0};
                    if (s * t > 0) {
                        quad(f, SNOW_SHADE, SNOW, s0, u0, u1, s1);
                    } else {
                        quad(f, SNOW_SHADE, SNOW, u0, s0, s1, u1);
                    }
                    // Soffit between the barge board and the gable wall.
                    quad(f, SOFFIT, WOOD,
                            new float[] {bx, eaveY - 0.02f, t * ez}, new float[] {s * w / 2, h, t * d / 2}, new float[] {s * w / 2, top - 0.02f, 0},
                            new float[] {bx, top - 0.12f, 0});
                }
            }
        } else { // hip ends
            for (int s : new int[] {-1, 1}) {
                float[] a = {s * ex, eaveY, -ez}, b = {s * ex, eaveY, ez};
                float[] c = {s * rh, top, 0};
                if (s > 0) {
                    quad(f, tin, TIN, b, a, c, c);
                } else {
                    quad(f, tin, TIN, a, b, c, c);
                }
                float sx = ex + lip;
                float sz = ez + lip;
                float[] sa = {s * sx, eaveY + snow * 0.55f, -sz};
                float[] sb = {s * sx, eaveY + snow * 0.55f, sz};
                float[] sc = {s * rh, top + snow, 0};
                if (s > 0) {
                    quad(f, SNOW_WHITE, SNOW, sb, sa, sc, sc);
                } else {
                    quad(f, SNOW_WHITE, SNOW, sa, sb, sc, sc);
                }
                // Fascia on the hip end.
                float x = s * ex, xs = s * sx;
                float[] fa = {x, eaveY - 0.1f, -ez}, fb = {x, eaveY - 0.1f, ez};
                float[] fc = {x, eaveY, ez}, fd = {x, eaveY, -ez};
                if (s > 0) {
                    quad(f, tin, TIN, fb, fa, fd, fc);
                } else {
                    quad(f, tin, TIN, fa, fb, fc, fd);
                }
                // Front edge of the snow layer.
                float[] ca = {xs, eaveY - 0.02f, -sz}, cb = {xs, eaveY - 0.02f, sz};
                float[] cc = {xs, eaveY + snow * 0.55f, sz}, cd = {xs, eaveY + snow * 0.55f, -sz};
                if (s > 0) {
                    quad(f, SNOW_WHITE, SNOW, cb, ca, cd, cc);
                } else {
                    quad(f, SNOW_WHITE, SNOW, ca, cb, cc, cd);
                }
                Frame eave = f.child(x, 0, s > 0 ? (float) (Math.PI / 2) : -(float) (Math.PI / 2));
                icicles(eave, -ez, ez, eaveY - 0.08f, 0.03f, salt * 23 + s);
            }
        }
        // Snow ridge along the crest.
        float rx = gable ? ex + lip : Math.max(0.2f, rh);
        box(f, -rx, top + snow - 0.05f, -0.16f,
                rx, top + snow + 0.10f, 0.16f, SNOW_WHITE, SNOW);
        // Record the ridge: center, length and the roof's yaw.
        float[] r0 = f.world(-rx, top + snow, 0);
        float[] r1 = f.world(rx, top + snow, 0);
        // Stores the world-space center 0.15 above the ridge snow, the full length, and the roof
        // frame's yaw.
        RIDGES.add(new float[] {(r0[0] + r1[0]) / 2, top + snow + 0.15f,
                (r0[2] + r1[2]) / 2, rx * 2, f.angle()});
    }

    /** The station: recessed hall front with lobby glass, windows, vending
     * machines, a notice board, a bench, the porch deck with lamps and the
     * name board, a hanging clock, the roof and parked bicycles. */
    private static void station(Frame f, float w, float d, float h) {
        float porch = 0.95f;
        // The hall front sits one porch depth back from the footprint edge. The hall roof is
        // centered at -porch / 2 with depth d - porch, so it spans exactly -d/2..front. Its ridge
        // half-length w/2 - (d - porch)/2 must stay non-negative, since a negative value makes
        // roof() build a gable.
        float front = d / 2 - porch; // local z of the recessed hall front
        float eave = 3.95f;
        int wall = 0xD6D0C2, trim = 0x5B4A3E;
        // Plinth.
        box(f, -w / 2 - 0.05f, 0.02f, -d / 2 - 0.05f, w / 2 + 0.05f, 0.3f, d / 2 + 0.05f, 0x7A7F82, CONCRETE);
        box(f, -w / 2, 0.30f, -d / 2, w / 2, eave, front, wall, CONCRETE); // hall
        box(f, -w / 2, 0.30f, front, -w / 2 + 0.35f, eave, d / 2, wall, CONCRETE); // side wall L
        box(f, w / 2 - 0.35f, 0.30f, front, w / 2, eave, d / 2, wall, CONCRETE); // side wall R
        // Wooden wainscot band around the hall.
        box(f, -w / 2 - 0.03f, 0.30f, -d / 2 - 0.03f, w / 2 + 0.03f, 0.90f, front + 0.03f,
                0x6B5B4E, WOOD);
        // Lobby glass with the reserved hall seed.
        Frame hall = f.child(0, front, 0);
        int was = seed;
        seed = HALL_INTERIOR;
        pane(hall, -1.25f, 0.30f, 1.25f, 2.55f, 0.012f, 0xFFEBCB, LIT); // lobby window
        seed = was;
        for (float u : new float[] {-1.25f, -0.02f, 1.21f}) {
            box(hall, u - 0.04f, 0.30f, 0, u + 0.08f, 2.60f, 0.08f, ALU, METAL);
        }
        box(hall, -1.30f, 2.55f, 0, 1.30f, 2.65f, 0.08f, ALU, METAL);
        window(hall, 3.45f, 1.05f, 1.5f, 1.3f, 902, false);
        for (int s : new int[] {-1, 1}) { // back wall windows
            window(wallFrame(f, w, d, 2), s * 2.6f, 1.10f, 1.5f, 1.2f, 903 + s, false);
        }
        // Vending machine and notice board on the hall front.
        seed = 907;
        box(hall, 1.75f, 0.30f, 0, 2.35f, 1.75f, 0.38f, 0x3D4C5C, METAL); // vending machine
        pane(hall, 1.82f, 0.95f, 2.28f, 1.60f, 0.385f, 0xDDEBFF, VENDING); // display
        box(hall, -2.55f, 1.25f, 0, -1.65f, 2.05f, 0.05f, 0x2C3138, METAL); // notice board frame
        pane(hall, -2.50f, 1.30f, -1.70f, 2.00f, 0.055f, 0xF4F1E6, SIGN); // notice
        seed = was;
        // Two more vending machines at the left end.
        for (int i = 0; i < 2; i++) {
            float u = -w / 2 + 0.75f + i * 0.98f;
            seed = 911 + i;
            box(hall, u - 0.45f, 0.30f, 0, u + 0.45f, 2.10f, 0.78f,
                    i == 0 ? 0xC7362F : 0x2F5DA8, METAL); // cabinet
            pane(hall, u - 0.37f, 0.95f, u + 0.37f, 1.95f, 0.782f, 0xEAF3FF, VENDING); // display
            box(hall, u - 0.30f, 0.50f, 0.78f, u + 0.30f, 0.72f, 0.83f, 0x1D2126, METAL); // dispenser slot
            snowCap(hall, u - 0.45f, 0, u + 0.45f, 0.78f, 2.10f, 0.05f);
            seed = was;
        }
        // Glow in front of the vending machines.
        light(hall.wx(-w / 2 + 1.25f, 1.6f), 1.25f, hall.wz(-w / 2 + 1.25f, 1.6f), 0.55f, 0xD6E8FF);
        // Bench.
        float bu = w / 2 - 1.6f;
        // Material 12 is WOOD.
        box(hall, bu - 0.9f, 0.62f, 0.20f, bu + 0.9f, 0.70f, 0.62f, 0x7B5E45, 12); // seat
        box(hall, bu - 0.9f, 0.70f, 0.05f, bu + 0.9f, 1.10f, 0.12f, 0x7B5E45, 12); // backrest
        for (int s : new int[] {-1, 1}) {
            box(hall, bu + s * 0.75f - 0.05f, 0.30f, 0.30f, bu + s * 0.75f + 0.05f, 0.62f, 0.55f,
                    0x2E3338, METAL); // legs
        }
        // Porch deck over the entrance, on posts, with snow and icicles.
        float py = 3.0f, pd = 1.85f + porch;
        Frame deck = f.child(0, front, 0);
        box(deck, -w / 2 - 0.25f, py, -0.05f, w / 2 + 0.25f, py + 0.16f, pd, 0x46505A, METAL); // deck
        snowCap(deck, -w / 2 - 0.25f, 0, w / 2 + 0.25f, pd, py + 0.16f, 0.20f);
        icicles(deck, -w / 2 - 0.25f, w / 2 + 0.25f, py - 0.02f, pd + 0.02f, 401);
        for (int s : new int[] {-1, 1}) { // posts
            for (float u : new float[] {w / 2 - 0.30f, 1.70f}) {
                // Four posts in pairs at +-(w/2 - 0.30) and +-1.70, each 0.20 in from the deck
                // edge.
                float[] p = deck.world(s * u, 0, pd - 0.20f);
                post(p[0], p[2], 0.02f, py, 0.09f, 0.09f, 0x39414A, METAL);
            }
        }
        for (float u : new float[] {-3.0f, 0.0f, 3.0f}) { // lamps under the deck
            box(deck, u - 0.22f, py - 0.05f, porch + 0.30f, u + 0.22f, py, porch + 0.70f, 0xFFF3DA, BULB);
            float[] p = deck.world(u, py - 0.30f, porch + 0.5f);
            light(p[0], p[1], p[2], 0.62f, 0xFFE6C4);
        }
        // Name board on the deck edge.
        Frame board = deck.child(0, pd - 0.12f, 0);
        seed = 433;
        box(board, -2.90f, py + 0.20f, -0.10f, 2.90f, py + 0.92f, 0.02f, 0x2A2F35, METAL);
        pane(board, -2.82f, py + 0.27f, 2.82f, py + 0.85f, 0.022f, 0xFAF6EC, SIGN);
        seed = was;
        word(board, "KITAKAMI", -1.88f, py + 0.34f, 0.025f, 0.07f, 0x1F2A36);
        box(board, -2.82f, py + 0.27f, 0.023f, 2.82f, py + 0.31f, 0.026f, 0x2F6FB0, PAINT); // stripe
        snowCap(board, -2.90f, -0.10f, 2.90f, 0.02f, py + 0.92f, 0.08f);
        // Clock hanging under the deck.
        Frame hanger = deck.child(0, porch + 1.35f, 0);
        box(hanger, -0.03f, 2.35f, -0.03f, 0.03f, py, 0.03f, 0x2A2F35, METAL); // rod
        clock(hanger, 0, 2.20f, 0.08f);
        // Hipped roof over the hall.
        roof(f.child(0, -porch / 2, 0), w, d - porch, eave, 1.45f, 0.55f,
                w / 2 - (d - porch) / 2, 0x4A5562, wall, 900);
        // Three bicycles along the +X wall.
        detail = true;
        Frame side = wallFrame(f, w, d, 1);
        for (int i = 0; i < 3; i++) {
            bicycle(side, -1.0f + i * 0.65f, i);
        }
        detail = false;
    }

    /** A clock: housing box, a round face, twelve hour marks and two hands. */
    private static void clock(Frame wf, float u, float y, float z) {
        // The face is a 20-segment fan of degenerate quads with the center repeated.
        int n = 20;
        float r = 0.30f;
        // The housing runs from -z to just behind the face at z.
        box(wf, u - 0.36f, y - 0.36f, -z, u + 0.36f, y + 0.36f, z - 0.01f, 0x2A2F35, METAL); // housing
        int face = 0xF5F1E4;
        int was = seed;
        // This seed applies only to the face fan; the hour marks and hands keep the caller's seed.
        seed = 1321;
        for (int i = 0; i < n; i++) {
            float a = (float) (2 * Math.PI * i / n), b = (float) (2 * Math.PI * (i + 1) / n);
            quad(wf, face, SIGN, new float[] {u, y, z},
                    new float[] {u + r * (float) Math.cos(b), y + r * (float) Math.sin(b), z},
                    new float[] {u + r * (float) Math.cos(a), y + r * (float) Math.sin(a), z},
                    new float[] {u, y, z});
        }
        seed = was;
        for (int i = 0; i < 12; i++) { // hour marks
            float a = (float) (2 * Math.PI * i / 12.0);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            box(wf, u + c * 0.25f - 0.012f, y + s * 0.25f - 0.012f, z,
                    u + c * 0.25f + 0.012f, y + s * 0.25f + 0.012f, z + 0.01f, 0x1E242B, PAINT);
        }
        box(wf, u - 0.012f, y, z + 0.005f, u + 0.012f, y + 0.22f, z + 0.02f, 0x1E242B, PAINT); // minute hand
        box(wf, u, y - 0.012f, z + 0.01f, u + 0.16f, y + 0.012f, z + 0.025f, 0x1E242B, PAINT);  // hour hand
    }

    /** A parked bicycle: two wheel rings and four frame tubes. */
    private static void bicycle(Frame wf, float u, int i) {
        float z = 0.45f, r = 0.30f;
        // Wheel centers are 1.0 apart along local z and 0.35 high; each wheel is a ring of radius
        // 0.30.
        float[] a = wf.world(u, 0.35f, z - 0.5f), b = wf.world(u, 0.35f, z + 0.5f);
        float[] c = wf.world(u, 0.75f, z), seat = wf.world(u, 0.95f, z - 0.15f);
        int color = (i == 1) ? 0x9A2F2F : 0x2F4F7A;
        for (float[] wheel : new float[][] {a, b}) {
            for (int k = 0; k < 10; k++) { // ring of ten beams
                float t0 = (float) (2 * Math.PI * k / 10), t1 = (float) (2 * Math.PI * (k + 1) / 10);
                float[] p0 = {wheel[0], wheel[1] + r * (float) Math.sin(t0), wheel[2]};
                float[] p1 = {wheel[0], wheel[1] + r * (float) Math.sin(t1), wheel[2]};
                // spread the ring along wf's local z axis
                float[] dz = wf.world(0, 0, 1);
                // dz minus the origin is the world direction of wf's local +Z, a unit vector, so
                // each wheel stands perpendicular to the wall.
                float dx = dz[0] - wf.ox();
                float dzz = dz[2] - wf.oz();
                p0[0] += dx * r * (float) Math.cos(t0);
                p0[2] += dzz * r * (float) Math.cos(t0);
                p1[0] += dx * r * (float) Math.cos(t1);
                p1[2] += dzz * r * (float) Math.cos(t1);
                beam(p0, p1, 0.018f, 0x1C1F22, METAL);
            }
        }
        beam(a, c, 0.025f, color, METAL); // frame tubes
        beam(b, c, 0.025f, color, METAL);
        beam(c, seat, 0.02f, color, METAL);
        beam(a, seat, 0.02f, color, METAL);
    }

    private static void streetFurniture() {
        seed = 23;
        // Street lamps on both sides of the main street.
        for (int side : new int[] {-1, 1}) {
            for (int z : new int[] {-6, 4}) {
                streetLamp(side * 4.3f, z, side, 4.95f);
            }
        }
        // Lamps along the cross street.
        for (int side : new int[] {-1, 1}) {
            crossLamp(side * 9.0f, 2.28f);
        }
        // Benches: wooden seat and backrest on metal legs.
        for (int side : new int[] {-1, 1}) {
            float x = side * 5.4f;
            box(x - 1.0f, 0.48f, 8.35f, x + 1.0f, 0.56f, 8.85f, 0x7B5E45, WOOD);
            box(x - 1.0f, 0.62f, 8.82f, x + 1.0f, 1.0f, 8.9f, 0x7B5E45, WOOD);
            for (int f : new int[] {-1, 1}) {
                box(x + f * 0.8f - 0.05f, 0.03f, 8.4f, x + f * 0.8f + 0.05f, 0.48f, 8.82f, DARK_METAL, METAL);
            }
            snowCap(WORLD, x - 1.0f, 8.35f, x + 1.0f, 8.85f, 0.56f, 0.10f);
        }
        // Utility poles on both sides, one with a transformer, wired together.
        float[] zs = {-7.6f, -1.65f, 6.6f, 14.2f};
        for (int side : new int[] {-1, 1}) {
            float x = side * 5.05f;
            for (int i = 0; i < zs.length; i++) {
                // Only the +x pole at z = 6.6 carries the transformer.
                utilityPole(x, zs[i], i == 2 && side > 0);
                if (i > 0) { // three wires on the upper arm
                    for (int k = 0; k < 3; k++) {
                        // Wire offsets of -0.5, 0 and 0.5 match the three insulators on the upper
                        // arm.
                        float ox = x + (k - 1) * 0.5f;
                        // Sag grows 0.04 per wire so the three spans never coincide.
                        cable(new float[] {ox, 7.25f, zs[i - 1]}, new float[] {ox, 7.25f, zs[i]},
                                0.5f + k * 0.04f, 0.014f);
                    }
                }
                // One thicker cable on the lower arm.
                if (i > 0) {
                    cable(new float[] {x, 6.6f, zs[i - 1]}, new float[] {x, 6.6f, zs[i]},
                            0.35f, 0.022f);
                }
            }
            // Service drops toward the houses.
            cable(new float[] {x, 6.6f, -1.65f}, new float[] {side * 7.5f, 4.2f, -2.0f}, 0.25f, 0.012f);
            cable(new float[] {x, 6.6f, 6.6f}, new float[] {side * 7.5f, 4.5f, 3.2f}, 0.30f, 0.012f);
        }
        // Wires across the main street.
        for (float z : new float[] {-1.65f, 14.2f}) {
            cable(new float[] {-5.05f, 7.25f, z}, new float[] {5.05f, 7.25f, z}, 0.55f, 0.014f);
        }
        postBox(-4.3f, -9.2f);
        mirror(3.95f, -1.75f, (float) Math.toRadians(225f)); // corner mirror
        stopSign(-3.95f, 2.35f);
        busStop(-3.95f, 7.4f);
    }

    /** Street lamp: base, pole, curved arm, head with a bulb, snow and its light. */
    private static void streetLamp(float x, float z, int side, float y) {
        post(x, z, 0.03f, y - 0.10f, 0.09f, 0.06f, 0x323A42, METAL); // pole
        box(x - 0.14f, 0.03f, z - 0.14f, x + 0.14f, 0.30f, z + 0.14f, 0x323A42, METAL); // base
        // Arm curving over the street.
        float[] prev = {x, y - 0.10f, z};
        for (int i = 1; i <= 8; i++) {
            float t = i / 8.0f;
            float[] p = {x - side * 0.75f * t,
                    y - 0.10f + 0.35f * (float) Math.sin(t * Math.PI * 0.5f) - 0.10f * t * t, z};
            beam(prev, p, 0.035f, 0x323A42, METAL);
            prev = p;
        }
        // The head moves toward x = 0, over the street; x = -4.3 puts it at -3.52.
        float hx = x - side * 0.78f;
        // Head and bulb.
        box(hx - 0.26f, y + 0.02f, z - 0.17f, hx + 0.26f, y + 0.18f, z + 0.17f, 0x2B3138, METAL);
        box(hx - 0.20f, y - 0.02f, z - 0.12f, hx + 0.20f, y + 0.02f, z + 0.12f, 0xFFF0D2, BULB);
        snowCap(WORLD, hx - 0.26f, z - 0.17f, hx + 0.26f, z + 0.17f, y + 0.18f, 0.08f);
        light(hx, y - 0.15f, z, 1.00f, 0xFFC27A);
    }

    /** Cross-street lamp: pole, arm curving toward -z, head with a bulb, snow and
     * its light. */
    private static void crossLamp(float x, float z) {
        float y = 4.45f;
        post(x, z, 0.03f, y, 0.07f, 0.05f, 0x323A42, METAL); // pole
        float[] prev = {x, y, z};
        for (int i = 1; i <= 6; i++) {
            float t = i / 6.0f;
            float[] p = {x, y + 0.25f * (float) Math.sin(t * Math.PI * 0.5f) - 0.08f * t * t,
                    z - 0.65f * t};
            beam(prev, p, 0.03f, 0x323A42, METAL);
            prev = p;
        }
        float hz = z - 0.68f;
        box(x - 0.15f, y + 0.05f, hz - 0.22f, x + 0.15f, y + 0.19f, hz + 0.22f, 0x2B3138, METAL);
        box(x - 0.10f, y + 0.01f, hz - 0.16f, x + 0.10f, y + 0.05f, hz + 0.16f, 0xFFF0D2, BULB); // bulb
        snowCap(WORLD, x - 0.15f, hz - 0.22f, x + 0.15f, hz + 0.22f, y + 0.19f, 0.07f);
        light(x, y - 0.12f, hz, 0.85f, 0xFFC27A);
    }

    /** Utility pole: concrete pole, two cross-arms, three insulators, climbing
     * rungs, snow, and optionally a transformer drum. */
    private static void utilityPole(float x, float z, boolean transformer) {
        post(x, z, 0.03f, 7.90f, 0.16f, 0.11f, 0x8F918D, CONCRETE);
        box(x - 0.85f, 7.15f, z - 0.06f, x + 0.85f, 7.27f, z + 0.06f, 0x6E7072, METAL); // upper arm
        box(x - 0.55f, 6.50f, z - 0.05f, x + 0.55f, 6.60f, z + 0.05f, 0x6E7072, METAL); // lower arm
        detail = true;
        for (int k = -1; k <= 1; k++) { // insulators
            box(x + k * 0.5f - 0.035f, 7.27f, z - 0.035f, x + k * 0.5f + 0.035f, 7.42f, z + 0.035f, 0xD9D4C8, CONCRETE);
        }
        for (float h = 1.8f; h < 6.0f; h += 0.6f) { // climbing rungs
            bar(WORLD, x - 0.20f, h, z - 0.015f, x + 0.20f, h + 0.03f, z + 0.015f, 0x5B5E60, METAL);
        }
        detail = false;
        snowCap(WORLD, x - 0.85f, z - 0.06f, x + 0.85f, z + 0.06f, 7.27f, 0.05f);
        if (transformer) {
            post(x + 0.38f, z, 5.30f, 6.15f, 0.22f, 0.22f, 0x8A9096, METAL);
            post(x + 0.38f, z, 6.15f, 6.28f, 0.22f, 0.05f, SNOW_WHITE, SNOW);
        }
    }

    /** A round post box with a slot and a snow cap. */
    private static void postBox(float x, float z) {
        post(x, z, 0.03f, 0.95f, 0.24f, 0.24f, 0xB8282C, PAINT);
        post(x, z, 0.95f, 1.15f, 0.26f, 0.20f, 0xB8282C, PAINT);
        box(x - 0.16f, 0.70f, z + 0.20f, x + 0.16f, 0.76f, z + 0.26f, 0x1A1A1A, METAL);
        post(x, z, 1.15f, 1.27f, 0.21f, 0.10f, SNOW_WHITE, SNOW);
    }

    /** A round traffic mirror on a post: painted rim, convex glass, snow on top. */
    private static void mirror(float x, float z, float yaw) {
        post(x, z, 0.03f, 2.70f, 0.045f, 0.045f, 0xE07A2A, PAINT);
        // Offset 0.12 along the mirror's facing, the same direction as its frame's local +Z.
        float cx = x + 0.12f * (float) Math.sin(yaw), cz = z + 0.12f * (float) Math.cos(yaw);
        Frame f = Frame.of(cx, cz, yaw);
        int n = 12;
        for (int i = 0; i < n; i++) {
            float a = (float) (2 * Math.PI * i / n), b = (float) (2 * Math.PI * (i + 1) / n);
            // outer rim, inner rim and the bulged center
            float[] o0 = {0.36f * (float) Math.cos(a), 2.85f + 0.36f * (float) Math.sin(a), 0.02f};
            float[] o1 = {0.36f * (float) Math.cos(b), 2.85f + 0.36f * (float) Math.sin(b), 0.02f};
            float[] i0 = {0.30f * (float) Math.cos(a), 2.85f + 0.30f * (float) Math.sin(a), 0.04f};
            float[] i1 = {0.30f * (float) Math.cos(b), 2.85f + 0.30f * (float) Math.sin(b), 0.04f};
            float[] c = {0, 2.85f, 0.10f};
            quad(f, 0xE07A2A, PAINT, o0, o1, i1, i0);
            quad(f, 0x9FB3C4, GLASS, i0, i1, c, c);
        }
        post(cx, cz, 3.20f, 3.28f, 0.30f, 0.05f, SNOW_WHITE, SNOW); // snow on top
    }

    /** Inverted-triangle stop sign on a post: back plate, white border, red face
     * and snow on top. */
    private static void stopSign(float x, float z) {
        post(x, z, 0.03f, 2.20f, 0.04f, 0.04f, 0x9AA0A6, METAL);
        Frame f = Frame.of(x, z + 0.05f, (float) Math.PI * 0.9f);
        int was = seed;
        seed = 1601;
        // Three stacked triangles at depths 0.02, 0.03 and 0.035, so the layers never share a
        // plane.
        quad(f, 0x8E9398, METAL,
                new float[] {-0.45f, 2.75f, 0.02f}, new float[] {0.45f, 2.75f, 0.02f},
                new float[] {0, 2.0f, 0.02f}, new float[] {0, 2.0f, 0.02f});
        quad(f, 0xFFFFFF, PAINT,
                new float[] {-0.45f, 2.75f, 0.03f}, new float[] {0.45f, 2.75f, 0.03f},
                new float[] {0, 2.0f, 0.03f}, new float[] {0, 2.0f, 0.03f});
        quad(f, 0xC22B2E, PAINT,
                new float[] {-0.37f, 2.70f, 0.035f}, new float[] {0.37f, 2.70f, 0.035f},
                new float[] {0, 2.1f, 0.035f}, new float[] {0, 2.1f, 0.035f});
        seed = was;
        box(f, -0.45f, 2.75f, 0, 0.45f, 2.80f, 0.04f, SNOW_WHITE, SNOW); // snow on the top edge
    }

    /** Bus stop: concrete base, post, round sign disc, timetable panel and snow. */
    private static void busStop(float x, float z) {
        box(x - 0.25f, 0.03f, z - 0.25f, x + 0.25f, 0.20f, z + 0.25f, 0x7C8084, CONCRETE); // base
        post(x, z, 0.20f, 2.35f, 0.04f, 0.04f, 0x9AA0A6, METAL);
        // Round sign disc.
        Frame globe = Frame.of(x + 0.05f, z, (float) Math.PI / 2);
        int n = 12;
        for (int i = 0; i < n; i++) {
            float a = (float) (2 * Math.PI * i / n), b = (float) (2 * Math.PI * (i + 1) / n);
            quad(globe, (i % 2 == 0) ? 0x2F6FB0 : 0x2F6FB0, PAINT,
                    new float[] {0, 2.5f, 0}, new float[] {0.30f * (float) Math.cos(a), 2.5f + 0.30f * (float) Math.sin(a), 0},
                    new float[] {0.30f * (float) Math.cos(b), 2.5f + 0.30f * (float) Math.sin(b), 0}, new float[] {0, 2.5f, 0});
        }
        box(globe, -0.18f, 1.25f, -0.020f, 0.18f, 1.75f, 0.020f, 0xF0EDE4, SIGN); // timetable
        post(x + 0.05f, z, 2.80f, 2.88f, 0.26f, 0.05f, SNOW_WHITE, SNOW); // snow on top
    }

    private static void railway() {
        seed = 3;
        float zc = -16.1f;
        // Track bed and the snow on it.
        box(-11.5f, 0.03f, zc - 1.35f, 11.5f, 0.12f, zc + 1.35f, 0x5E6064, CONCRETE);
        box(-11.5f, 0.12f, zc - 1.10f, 11.5f, 0.16f, zc + 1.10f, 0xC9D2D9, SNOW);
        // Sleepers.
        detail = true;
        // Sleepers are detail and vanish on LOW; the bed, rails and platform stay.
        for (float x = -11.2f; x < 11.4f; x += 0.6f) {
            box(x, 0.12f, zc - 0.85f, x + 0.2f, 0.19f, zc + 0.85f, 0x4A3E36, WOOD);
        }
        detail = false;
        // Rails.
        for (int s : new int[] {-1, 1}) {
            box(-11.5f, 0.19f, zc + s * 0.55f - 0.04f, 11.5f, 0.30f, zc + s * 0.55f + 0.04f, 0x8E9398, METAL);
        }
        // Platform and its edge strip.
        box(-5.2f, 0.03f, -14.35f, 5.2f, 0.32f, -14.0f, 0x9A9EA0, CONCRETE);
        box(-5.2f, 0.32f, -14.35f, 5.2f, 0.36f, -14.33f, 0xE7D35A, PAINT);
        // Fence posts and rail along the platform.
        for (float x = -5.1f; x <= 5.1f; x += 1.7f) {
            post(x, -14.2f, 0.32f, 1.30f, 0.03f, 0.03f, 0x6D7378, METAL);
        }
        box(-5.1f, 1.20f, -14.23f, 5.1f, 1.25f, -14.17f, 0x6D7378, METAL);
    }

    private static void pine(float x, float z, int salt) {
        post(x, z, 0.03f, 5.60f, 0.26f, 0.12f, 0x5D5148, 12);
        // Five tiers of cones, each with hash-picked snow patches.
        for (int level = 0; level < 5; level++) {
            float y = 1.00f + level * 0.92f, r = 2.10f - level * 0.38f;
            int n = 12;
            for (int i = 0; i < n; i++) {
                // Each tier is rotated half a segment from the one below so the edges stagger.
                float a = (float) (2 * Math.PI * (i + level * 0.5f) / n);
                float b = (float) (2 * Math.PI * (i + 1 + level * 0.5f) / n);
                // The rim droops 0.25..0.40 below the tier height.
                float droop = 0.25f + 0.15f * OrbMath.hash01(salt * 31 + level * 7 + i);
                float ax = x + r * (float) Math.cos(a), az = z + r * (float) Math.sin(a);
                float bx = x + r * (float) Math.cos(b), bz = z + r * (float) Math.sin(b);
                quad(0x2F4B45, PINE, ax, y - droop, az, bx, y - droop, bz, x, y + 1.5f, z, x, y + 1.5f, z);
                // About 78% of the segments get a snow patch.
                if (OrbMath.hash01(salt * 53 + level * 11 + i) > 0.22f) {
                    float r0 = 0.92f, r1 = 0.38f;
                    // A point at fraction r of the rim radius stands (1 - r) of the way up to the
                    // apex. r0 = 0.92 sits 0.08 * (1.5 + droop) above the rim, then 0.07 more.
                    float c0 = y - droop + (1 - r0) * (1.5f + droop) + 0.07f; // follow
                    float c1 = y - droop + (1 - r1) * (1.5f + droop) + 0.07f; // the cone's slope
                    quad(0xE9F0F5, SNOW, // snow patch
                            x + (ax - x) * r0, c0, z + (az - z) * r0,
                            x + (bx - x) * r0, c0, z + (bz - z) * r0,
                            x + (bx - x) * r1, c1, z + (bz - z) * r1,
                            x + (ax - x) * r1, c1, z + (az - z) * r1);
                }
                // The underside rises only 0.25 above the tier, a shallow cone inside the outer
                // one.
                quad(0x24403B, PINE,       // darker underside
                        ax, y - droop, az, x, y + 0.25f, z,
                        x, y + 0.25f, z, bx, y - droop, bz);
            }
        }
        post(x, z, 5.60f, 6.30f, 0.18f, 0.02f, 0xE9F0F5, SNOW); // snow on the tip
    }

    /** Pixel lettering: each glyph is a 5x7 bitmap drawn as small panes at depth z. */
    private static void word(Frame f, String text, float x, float y, float z, float pixel, int color) {
        Map<Character, String[]> glyph = Map.of(
                'K', new String[] {"10001", "10010", "10100", "11000", "10100", "10010", "10001"},
                'I', new String[] {"11111", "00100", "00100", "00100", "00100", "00100", "11111"},
                'T', new String[] {"11111", "00100", "00100", "00100", "00100", "00100", "00100"},
                'A', new String[] {"01110", "10001", "10001", "11111", "10001", "10001", "10001"},
                'M', new String[] {"10001", "11011", "10101", "10101", "10001", "10001", "10001"},
                'R', new String[] {"11110", "10001", "10001", "11110", "10100", "10010", "10001"});
        for (int letter = 0; letter < text.length(); letter++) {
            // Only K, I, T, A, M and R are defined. Any other character yields null, and the row
            // lookup then throws NullPointerException.
            String[] rows = glyph.get(text.charAt(letter));
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (rows[row].charAt(col) == '1') {
                        // Letters advance 6 pixels, 5 plus a gap. Row 0 is the top row, hence 6 -
                        // row.
                        float px = x + (letter * 6 + col) * pixel, py = y + (6 - row) * pixel;
                        pane(f, px, py, px + pixel, py + pixel, z, color, LETTER);
                    }
                }
            }
        }
    }

    static {
        // Must stay the last static member. Static initializers run in textual order, and build()
        // reads out, lights, FLUES, RIDGES, WORLD and HOUSE_COLORS, which would still be null if
        // this block moved above them.
        build();
        // An immutable snapshot; out serves only authoring and is emptied once copied.
        MESH = List.copyOf(out);
        out.clear();
        LIGHTS = lights.toArray(new float[0][]);
        int n = MESH.size(); // flatten once: draw reads only these arrays
        positions = new float[n * 12];
        colors = new int[n];
        overlays = new int[n];
        details = new boolean[n];
        for (int i = 0; i < n; i++) {
            Quad q = MESH.get(i);
            System.arraycopy(q.p, 0, positions, i * 12, 12);
            // Alpha is stripped here so draw can OR the fade into the top byte.
            colors[i] = q.color & 0xFFFFFF;
            // The low 4 bits hold the material (0..15) and the next 12 hold the seed. Seeds reach
            // at most 2002, and 2002 << 4 = 32032, so the mask drops nothing. For example, LIT
            // with SHOP_INTERIOR gives 4 | 32016 = 32020. draw ORs the progress into bits 16 and
            // up.
            overlays[i] = (q.material | (q.seed << 4)) & 0xFFFF;
            details[i] = q.detail;
        }
    }
}
