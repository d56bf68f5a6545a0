/*
 * Builds and animates a humanoid entity model. createLayer assembles a part tree on a 256×256
 * texture from mirrored boxes, thin rotated bars for a chest harness, a five-link head tail and an
 * attached wheel. The constructor looks up the animated parts by the child names given there. Each
 * frame, setupAnim resets every part and then layers motion in a fixed order: summon rise, walk
 * cycle, breathing, air dash, melee swing, rush, kick, guard, summon crouch, wound regrowth, hit
 * wobble and vanishing sink. Later layers either add to or blend over earlier ones, so reordering
 * them changes the pose.
 */
package com.valmetra.client.render;

import com.valmetra.ability.MahoragaRecoveryRules;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import mod.azure.azurelib.animation.easing.AzEasingTypes;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class MahoragaModel extends EntityModel<MahoragaRenderer.State> {
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftShin;
    private final ModelPart rightShin;
    private final ModelPart wheel;
    private final ModelPart sash;
    private final ModelPart sashTail;
    /**
     * The five tail links form a chain in which each link is the child of the previous one, so
     * turning an early link carries every later link with it.
     */
    private final ModelPart[] headTail = new ModelPart[5];

    /**
     * Builds the part tree from MahoragaBlockbench.model() and hands it to the private
     * constructor, which resolves the named parts from that tree.
     */
    public MahoragaModel(ModelPart root) {
        this(MahoragaBlockbench.model(), true);
    }

    /**
     * Resolves parts by child name, so every name and nesting level here must match createLayer.
     * Legs, wheel and sash hang from root, while head and arms hang from body, and attach relies
     * on that split.
     */
    private MahoragaModel(ModelPart root, boolean sculpted) {
        super(root);
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("animated_jaw");
        this.leftArm = body.getChild("left_arm");
        this.rightArm = body.getChild("right_arm");
        this.leftForearm = leftArm.getChild("forearm");
        this.rightForearm = rightArm.getChild("forearm");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        // Walks down the tail: head_tail0 is a child of head, head_tail1 is a child of head_tail0,
        // and so on to head_tail4.
        ModelPart tailRoot = head;
        for (int k = 0; k < headTail.length; k++) {
            this.headTail[k] = tailRoot.getChild("head_tail" + k);
            tailRoot = headTail[k];
        }
        this.leftShin = leftLeg.getChild("shin");
        this.rightShin = rightLeg.getChild("shin");
        this.wheel = root.getChild("wheel");
        this.sash = root.getChild("sash");
        this.sashTail = sash.getChild("tail");
    }

    private static CubeListBuilder box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d);
    }

    private static CubeListBuilder rounded(int u, int v, float x, float y, float z, float w, float h, float d, float bevel) {
        return box(u, v, x, y, z, w, h, d);
    }

    /**
     * Adds one cuboid centred on its pivot at (x, y, z) and rolled by tilt around z. Mirrored
     * copies therefore only need x and tilt multiplied by the side sign. The bevel passed on is
     * the smaller of 0.45 and a fifth of min(h, d); for example, h 2 and d 2.8 give 0.4.
     */
    private static void detail(PartDefinition parent, String name, int u, int v, float x, float y, float z,
                               float w, float h, float d, float tilt) {
        parent.addOrReplaceChild(name, rounded(u, v, -w / 2f, -h / 2f, -d / 2f, w, h, d,
                        Math.min(0.45f, Math.min(h, d) * 0.2f)),
                PartPose.offsetAndRotation(x, y, z, 0f, 0f, tilt));
    }

    /**
     * Builds a bar between two points in the parent's xy plane. The box is as long as the distance
     * between them, centred on their midpoint and rolled around z by atan2(dy, dx). For (-1.55,
     * -13.28) to (1.55, -13.28) this gives length 3.1, centre (0, -13.28) and angle 0.
     */
    private static void harnessLink(PartDefinition parent, String name, float x0, float y0, float x1, float y1,
                                    float width) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        parent.addOrReplaceChild(name, box(128, 80, -length / 2f, -width / 2f, -0.19f, length, width, 0.38f),
                PartPose.offsetAndRotation((x0 + x1) / 2f, (y0 + y1) / 2f, 0f, 0f, 0f,
                        (float) Math.atan2(dy, dx)));
    }

    /**
     * Each side gets two stepped rails, two 12-sided rings with hanging tags, and brackets that
     * meet shared centre pieces. Everything hangs from an empty group at z -5.98. Names carry the
     * side value (for example rail-1_0), so one half never replaces the other through
     * addOrReplaceChild.
     */
    private static void chestHarness(PartDefinition body) {
        PartDefinition harness = body.addOrReplaceChild("chest_harness", CubeListBuilder.create(),
                PartPose.offset(0f, 0f, -5.98f));
        for (int side : new int[]{-1, 1}) {
            float outer = side * 6.10f, inner = side * 2.45f;
            // The second rail sits 0.58 lower at both ends (larger y is lower), so the two rails
            // stay parallel.
            for (int rail = 0; rail < 2; rail++) {
                harnessLink(harness, "rail" + side + "_" + rail, outer, -16.10f + rail * 0.58f,
                        inner, -14.95f + rail * 0.58f, 0.23f);
            }
            for (int node = 0; node < 2; node++) {
                float cx = node == 0 ? outer : inner;
                float cy = node == 0 ? -16.00f : -14.85f;
                PartDefinition ring = harness.addOrReplaceChild("ring" + side + "_" + node,
                        CubeListBuilder.create(), PartPose.offset(cx, cy, -0.18f));
                // Twelve bars of 30 degrees each on a 0.54 radius close the ring. Their
                // coordinates are relative to the ring group's own offset.
                for (int segment = 0; segment < 12; segment++) {
                    float a0 = segment * (float) Math.PI / 6f, a1 = (segment + 1) * (float) Math.PI / 6f;
                    harnessLink(ring, "edge" + segment, 0.54f * (float) Math.cos(a0), 0.54f * (float) Math.sin(a0),
                            0.54f * (float) Math.cos(a1), 0.54f * (float) Math.sin(a1), 0.25f);
                }
                harnessLink(harness, "tag" + side + "_" + node, cx, cy + 1.15f, cx, cy + 2.25f, 0.32f);
            }
            // These end points meet the centre pieces added after the loop: the side brackets end
            // on bracket_floor at ±1.55, the top brackets on bracket_bridge at ±0.95, and the tabs
            // start on tab_bridge at ±0.45, -12.05.
            harnessLink(harness, "bracket_side" + side, inner, -14.85f, side * 1.55f, -13.28f, 0.34f);
            harnessLink(harness, "bracket_top" + side, inner, -14.85f, side * 0.95f, -14.20f, 0.27f);
            harnessLink(harness, "center_tab" + side, side * 0.45f, -12.05f, side * 0.45f, -10.75f, 0.42f);
        }
        harnessLink(harness, "bracket_floor", -1.55f, -13.28f, 1.55f, -13.28f, 0.36f);
        harnessLink(harness, "bracket_bridge", -0.95f, -14.20f, 0.95f, -14.20f, 0.27f);
        harnessLink(harness, "stem", 0f, -13.28f, 0f, -12.05f, 0.28f);
        harnessLink(harness, "tab_bridge", -0.45f, -12.05f, 0.45f, -12.05f, 0.28f);
    }

    /**
     * The child names used here are the ones the constructor and setupAnim look up. Mirrored
     * pieces come from loops over side -1 and 1 that multiply x offsets and tilts by the side.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // y decreases upward; z decreases toward the front.
        PartDefinition body = root.addOrReplaceChild("body",
                rounded(0, 48, -7.1f, -18f, -3.8f, 14.2f, 9f, 8.3f, .8f)
                        .texOffs(0, 48).addBox(-5.2f, -9f, -3.1f, 10.4f, 9f, 6.5f),
                PartPose.offset(0f, 4f, 0f));
        for (int side : new int[]{-1, 1}) {
            // Chest, clavicle, trapezius, back and lat masses.
            detail(body, "chest" + side, 0, 0, side * 3.7f, -13.9f, -3.75f, 7.4f, 5.8f, 3.7f, side * -0.06f);
            detail(body, "clavicle" + side, 0, 0, side * 3.6f, -17.0f, -3.25f, 6.7f, 1.4f, 2f, side * .08f);
            detail(body, "trap" + side, 0, 0, side * 4f, -18f, 1f, 5.5f, 3f, 5.1f, side * .23f);
            detail(body, "back" + side, 0, 0, side * 3.7f, -13.7f, 3.7f, 6.1f, 7.5f, 2.3f, side * -.15f);
            detail(body, "lat" + side, 0, 0, side * 5.3f, -9.7f, 1.2f, 3.5f, 7f, 5.2f, side * -.16f);
            for (int k = 0; k < 3; k++) {
                detail(body, "abs" + side + "_" + k, 0, 0, side * 2.35f, -8.1f + k * 2.55f, -3.35f,
                        4.3f, 2.35f, 2.35f, 0f);
                detail(body, "oblique" + side + "_" + k, 0, 0, side * (5.6f - k * .4f), -8.8f + k * 2.4f,
                        -2.2f, 2f, 2f, 2.8f, side * -.3f);
            }
        }
        detail(body, "spine", 0, 0, 0f, -12.5f, 4.2f, 1.3f, 11f, 1.2f, 0f);
        body.addOrReplaceChild("neck", rounded(0, 0, -2.6f, -4.2f, -2.3f, 5.2f, 4.2f, 4.8f, .55f),
                PartPose.offset(0f, -18f, 0f));

        // Head with a segmented tail and two swept fins per side.
        PartDefinition head = body.addOrReplaceChild("head",
                rounded(0, 96, -4.05f, -7.3f, -3.8f, 8.1f, 6.3f, 7.8f, .7f),
                PartPose.offset(0f, -21.2f, -.15f));
        // Each new link becomes the parent of the next, building the nested chain the constructor
        // walks.
        PartDefinition tailRoot = head;
        for (int k = 0; k < 5; k++) {
            // Links narrow by 0.55 per step, from 3.4 down to 1.2. Each box runs from z -0.4 to
            // length + 0.1, while the next link sits 5.1 along its parent, so neighbouring links
            // overlap. Only the first link gets its own offset, pitch and yaw to leave the back of
            // the head.
            float width = 3.4f - k * .55f;
            float length = k == 4 ? 4.2f : 5.4f;
            tailRoot = tailRoot.addOrReplaceChild("head_tail" + k,
                    rounded(0, 0, -width / 2f, -width / 2f, -.4f, width, width, length + .5f, .2f),
                    PartPose.offsetAndRotation(0f, k == 0 ? -4.4f : 0f, k == 0 ? 3.65f : 5.1f,
                            k == 0 ? -.25f : -.18f, k == 0 ? .08f : 0f, 0f));
        }
        detail(head, "crown", 0, 96, 0f, -7.4f, .1f, 6.4f, 1.6f, 6.5f, 0f);
        detail(head, "forehead", 0, 200, 0f, -5.4f, -3.8f, 6.8f, 3.0f, 1.8f, 0f);
        // Nose and grin.
        head.addOrReplaceChild("nose", rounded(0, 0, -.7f, -4.6f, -5.6f, 1.4f, 2.8f, 2f, .3f), PartPose.ZERO);
        head.addOrReplaceChild("smile", box(128, 80, -3.35f, -2.75f, -4.85f, 6.7f, 1.85f, .8f), PartPose.ZERO);
        detail(head, "chin", 48, 96, 0f, -.45f, -3.7f, 6.1f, 1.4f, 3.4f, 0f);
        for (int side : new int[]{-1, 1}) {
            // Cheeks, jaw and the corners of the grin.
            detail(head, "cheek" + side, 48, 96, side * 3.0f, -3.1f, -3.5f,
                    2.3f, 2.2f, 3.5f, side * -.28f);
            detail(head, "jaw" + side, 48, 96, side * 3.1f, -1.2f, -3.4f,
                    1.7f, 2.2f, 3.3f, side * .36f);
            detail(head, "smile_corner" + side, 128, 80, side * 3.1f, -2.35f, -4.81f,
                    .62f, 1.25f, .4f, side * .35f);
            // Two staggered tooth rows, tilted per side.
            for (int k = 0; k < 4; k++) {
                // Each tooth further out moves 0.77 sideways and rises by 0.18 while shifting back
                // slightly, so the rows follow the grin. For example, k 3 sits at x ±2.73, raised
                // 0.54.
                float arc = k * .18f;
                head.addOrReplaceChild("upper_tooth" + side + "_" + k,
                        box(128, 128, -.34f, -.36f, -.20f, .68f, .72f, .40f),
                        PartPose.offsetAndRotation(side * (.42f + k * .77f),
                                -2.22f - arc, -5.10f + arc * .32f, 0f, 0f, side * -.12f));
                head.addOrReplaceChild("lower_tooth" + side + "_" + k,
                        box(128, 128, -.31f, -.25f, -.20f, .62f, .50f, .40f),
                        PartPose.offsetAndRotation(side * (.40f + k * .77f),
                                -1.15f - arc, -5.05f + arc * .32f, 0f, 0f, side * .10f));
            }
            for (int k = 0; k < 2; k++) {
                float length = k == 0 ? 10.6f : 10.0f;
                float yaw = k == 0 ? .08f : .24f;
                // The fin box extends along +x from its pivot. The side -1 fin is therefore yawed
                // by pi minus the yaw, which points it the other way and mirrors the side 1 fin.
                PartDefinition fin = head.addOrReplaceChild("fin" + side + "_" + k,
                        rounded(0, 0, -1f, -1f, -1.02f, length, 2f, 2.04f, .22f),
                        PartPose.offsetAndRotation(side * 2.95f, k == 0 ? -5.3f : -4.1f,
                                -3.7f, -.06f, side < 0 ? (float) Math.PI - yaw : yaw,
                                side * (k == 0 ? -.58f : .06f)));
                // The tip attaches at 78 percent of the fin length, for example 8.27 along a 10.6
                // fin.
                fin.addOrReplaceChild("tip",
                        rounded(0, 0, -.1f, -.45f, -.58f, k == 0 ? 3.4f : 3.2f,
                                .9f, 1.16f, .13f),
                        PartPose.offsetAndRotation(length * .78f, -.5f, .12f, 0f, .07f, -.08f));
            }
        }

        // Chest harness of rails and rings.
        chestHarness(body);

        // Arms are children of body and follow its sway and lean; legs are added to root and do
        // not.
        for (int side : new int[]{-1, 1}) {
            // side -1 builds the right arm and leg.
            PartDefinition arm = body.addOrReplaceChild(side < 0 ? "right_arm" : "left_arm",
                    rounded(0, 0, -2.7f, 0f, -2.8f, 5.4f, 8.3f, 5.7f, .45f),
                    PartPose.offsetAndRotation(side * 9.6f, -16.9f, 0f, 0f, 0f, side * .06f));
            detail(arm, "deltoid", 0, 0, 0f, 1f, -.05f, 7.2f, 5.6f, 7f, .04f * side);
            detail(arm, "biceps", 0, 0, 0f, 5.5f, -2.45f, 4.5f, 5.4f, 2.9f, side * -.07f);
            detail(arm, "triceps", 0, 0, 0f, 5f, 2.3f, 4.7f, 5.6f, 2.3f, 0f);
            // The forearm pivot, 7.65 below the shoulder, acts as the elbow.
            PartDefinition fore = arm.addOrReplaceChild("forearm",
                    rounded(0, 0, -2.55f, -.2f, -2.55f, 5.1f, 8.4f, 5.1f, .4f),
                    PartPose.offset(0f, 7.65f, 0f));
            fore.addOrReplaceChild("joint", box(0, 0, -1.7f, -.55f, -1.7f, 3.4f, 1.5f, 3.4f),
                    PartPose.ZERO);
            detail(fore, "elbow", 0, 0, 0f, .1f, 2f, 3.3f, 2.4f, 2.1f, 0f);
            detail(fore, "muscle", 0, 0, -side * .65f, 3f, -1.7f, 4f, 5.3f, 2.9f, side * .07f);
            fore.addOrReplaceChild("bracelet", box(128, 80, -2.65f, 7f, -2.65f, 5.3f, .9f, 5.3f), PartPose.ZERO);
            fore.addOrReplaceChild("fist", rounded(0, 0, -2.6f, 8.1f, -2.6f, 5.2f, 3.6f, 5.2f, .55f),
                    PartPose.ZERO);
            // Knuckles and fingers are spaced 1.2 apart from x -1.8 to 1.8. The names finger0 to
            // finger3 are the ones setupAnim curls.
            for (int k = 0; k < 4; k++) {
                detail(fore, "knuckle" + k, 0, 0, -1.8f + k * 1.2f, 9.2f, -2.65f,
                        1.05f, 1.2f, 1.05f, 0f);
                fore.addOrReplaceChild("finger" + k,
                        rounded(0, 0, -.48f, 0f, -.7f, .96f, 2.2f, 1.4f, .16f),
                        PartPose.offset(-1.8f + k * 1.2f, 10.5f, -2.25f));
            }
            detail(fore, "thumb", 0, 0, -side * 2.5f, 9.7f, -.5f, 1.5f, 2.8f, 1.8f, -side * .3f);
            // Only the side -1 (right) forearm carries the blade.
            if (side < 0) {
                fore.addOrReplaceChild("sword_mount", rounded(128, 80, -4.2f, 1f, -1.25f,
                        2.5f, 5.5f, 2.5f, .25f), PartPose.ZERO);
                PartDefinition blade = fore.addOrReplaceChild("blade", box(160, 0, -.65f, 4f, 3.8f,
                        1.3f, 13f, 2.8f), PartPose.rotation(0f, 0f, .035f));
                blade.addOrReplaceChild("edge", box(160, 0, -.85f, 5f, 4.9f, .35f, 11f, 1.3f), PartPose.ZERO);
                blade.addOrReplaceChild("tip", box(160, 0, -.45f, 17f, 4.05f, .9f, 3f, 2.2f), PartPose.ZERO);
            }

            // Leg pivots sit at y 4, the same height as the body pivot, 4.4 to either side of the
            // centre line.
            PartDefinition leg = root.addOrReplaceChild(side < 0 ? "right_leg" : "left_leg",
                    rounded(0, 144, -4.3f, 0f, -3.7f, 8.6f, 10.7f, 7.4f, .65f),
                    PartPose.offset(side * 4.4f, 4f, 0f));
            for (int k = 0; k < 3; k++) {
                detail(leg, "pleat" + k, 0, 144, -2.7f + k * 2.5f, 5.6f, -3.55f,
                        1.6f, 9.3f, 1.35f, (k - 1) * .045f);
            }
            PartDefinition shin = leg.addOrReplaceChild("shin",
                    rounded(0, 0, -2.35f, 0f, -2.35f, 4.7f, 7f, 4.7f, .6f),
                    PartPose.offset(0f, 11f, 0f));
            detail(shin, "knee", 0, 0, 0f, .9f, -2.1f, 3.7f, 2.8f, 1.5f, 0f);
            detail(shin, "calf", 0, 0, 0f, 2.9f, 1.8f, 3.8f, 4.4f, 2f, 0f);
            shin.addOrReplaceChild("anklet", box(128, 80, -2.5f, 5.9f, -2.5f, 5f, .9f, 5f), PartPose.ZERO);
            shin.addOrReplaceChild("foot", rounded(0, 0, -2.7f, 6.7f, -4.25f, 5.4f, 2.3f, 6.8f, .35f),
                    PartPose.ZERO);
            for (int k = 0; k < 4; k++) {
                detail(shin, "toe" + k, 0, 0, -1.9f + k * 1.25f, 8.2f, -4.45f, 1.1f, 1.4f, 2.7f, 0f);
            }
        }

        // Belt, sash and front buckle.
        root.addOrReplaceChild("belt", rounded(0, 144, -8.7f, -1.4f, -4.3f, 17.4f, 3f, 8.6f, .25f),
                PartPose.offset(0f, 4f, 0f));
        // The tail is attached 8 down, exactly at the sash's bottom edge, so bending the sash
        // swings the tail from there.
        PartDefinition sash = root.addOrReplaceChild("sash", box(72, 144, -1.75f, 0f, -.48f, 3.5f, 8f, .96f),
                PartPose.offsetAndRotation(.7f, 4.5f, -4.7f, 0f, 0f, -.03f));
        sash.addOrReplaceChild("tail", box(72, 144, -1.75f, 0f, -.45f, 3.5f, 10f, .9f),
                PartPose.offsetAndRotation(0f, 8f, 0f, .05f, 0f, .03f));
        detail(sash, "knot", 72, 144, 0f, 0f, -.3f, 4.6f, 2.7f, 2.2f, .16f);
        for (int side : new int[]{-1, 1}) {
            detail(sash, "tie" + side, 72, 144, side * 2.8f, .5f, .05f,
                    4.8f, 1.9f, 1.25f, side * .27f);
        }
        root.addOrReplaceChild("buckle", box(80, 0, -2f, -1.2f, -.35f, 4f, 2.4f, .70f),
                PartPose.offset(0f, 4f, -4.6f));

        // The adaptation wheel floats above the head; its spin is set in setupAnim.
        AdaptationWheelModel.add(root, "wheel", PartPose.offset(0f, -30f, 0f));
        return LayerDefinition.create(mesh, 256, 256);
    }

    private static final Double2DoubleFunction EASE =
            AzEasingTypes.EASE_IN_OUT_SINE.buildTransformer(null);

    /**
     * Turns a linear ramp into an eased weight from 0 to 1. Inputs at or below 0 give 0, at or
     * above 1 give 1, and 0.5 gives 0.5. Timers below pass (age - start) / duration, so the weight
     * rises over that window.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0f, 1f);
        return (float) EASE.get(x);
    }

    /**
     * Knee bend over the stride phase. The main term bends only while sin(phase + 0.15) is
     * positive, raised to the power 1.4 to sharpen the peak of 0.78. A load term adds
     * 0.13·sin²(2·offset) in the quarter cycle after phase passes pi, using IEEEremainder to fold
     * phase - pi into -pi..pi. At phase 5pi/4 the first term is 0 and the result is 0.13.
     */
    private static float knee(float phase) {
        float swing = Math.max(0f, (float) Math.sin(phase + .15f));
        float offset = (float) Math.IEEEremainder(phase - Math.PI, Math.PI * 2.0);
        float load = offset > 0f && offset < Math.PI / 2.0 ? (float) Math.sin(2f * offset) : 0f;
        return .78f * (float) Math.pow(swing, 1.4f) + .13f * load * load;
    }

    public ModelPart wheel() {
        return wheel;
    }

    /** Wound index: 0 left arm, 1 right arm, 2 left leg, 3 right leg, 4 head, anything else the body. */
    public ModelPart visualPart(int index) {
        // The wound loop in setupAnim walks indices 0 to 4, and attach uses the same mapping.
        return switch (index) {
            case 0 -> leftArm;
            case 1 -> rightArm;
            case 2 -> leftLeg;
            case 3 -> rightLeg;
            case 4 -> head;
            default -> body;
        };
    }

    /**
     * Applies to poses the transforms from root down to the chosen part. Arms (0, 1) and head (4)
     * are children of body, so body's transform goes in between. Legs skip it, and any other index
     * reaches body once, through visualPart.
     */
    public void attach(PoseStack poses, int index) {
        root.translateAndRotate(poses);
        if (index < 2 || index == 4) body.translateAndRotate(poses);
        visualPart(index).translateAndRotate(poses);
    }

    @Override
    public void setupAnim(MahoragaRenderer.State state) {
        super.setupAnim(state);
        // Many lines below use += or -=; without this reset those offsets would pile up from frame
        // to frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        // Rises from below the ground while being summoned.
        float emergence = smooth((state.summonAge - 7f) / 46f);
        // Emergence ramps over summonAge 7 to 53. Before 7 the model sits 64 lower (positive y is
        // down) and 3 back; at 30 the ramp is 0.5, so it is 32 lower.
        root.y += (1f - emergence) * 64f;
        root.z += (1f - emergence) * 3f;

        // gait reaches full weight once walkAnimationSpeed is about 0.69, since 0.69 × 1.45 ≈ 1.
        // run ramps from speed 0.35 to 0.9 and deepens strides, knees, bob and lean.
        float gait = smooth(Math.min(1f, state.walkAnimationSpeed * 1.45f));
        float phase = state.walkAnimationPos * .62f;
        float run = smooth((state.walkAnimationSpeed - .35f) / .55f);
        float right = (float) Math.cos(phase);
        float left = -right;
        float lift = (float) Math.sin(phase - .25f);

        // Leg pitch amplitude is 0.58 rad when walking and 0.80 at a full run. Scaling by gait
        // makes it vanish when standing.
        rightLeg.xRot = right * (.58f + .22f * run) * gait;
        leftLeg.xRot = left * (.58f + .22f * run) * gait;
        // Both shins share one knee curve half a cycle apart, and running deepens it by up to 45
        // percent.
        rightShin.xRot = knee(phase) * gait * (1f + .45f * run);
        leftShin.xRot = knee(phase + (float) Math.PI) * gait * (1f + .45f * run);
        // Each leg pivot drops by up to 0.65 during its own half of the stride: the right while
        // sin(phase) is positive, the left while it is negative.
        rightLeg.y += Math.max(0f, (float) Math.sin(phase)) * .65f * gait;
        leftLeg.y += Math.max(0f, -(float) Math.sin(phase)) * .65f * gait;
        // Squaring lift makes the root rise twice per stride, once per step, by up to 0.72 when
        // walking or 1.07 when running.
        root.y -= lift * lift * (.72f + .35f * run) * gait;

        float sway = (float) Math.sin(phase);
        body.zRot = sway * .035f * gait;
        body.x = sway * .28f * gait;
        body.yRot = -(float) Math.cos(phase - .15f) * .065f * gait;
        // Each arm swings against the leg on its own side, about 0.25 rad behind it.
        float armSwing = (float) Math.cos(phase - .25f);
        rightArm.xRot = -armSwing * (.43f + .20f * run) * gait;
        leftArm.xRot = armSwing * (.43f + .20f * run) * gait;
        rightArm.yRot += (float) Math.sin(phase - .2f) * .07f * gait;
        leftArm.yRot -= (float) Math.sin(phase - .2f) * .07f * gait;
        // Elbows stay bent, lagging behind the arm swing.
        float lagRight = .5f + .5f * (float) Math.cos(phase - .85f);
        float lagLeft = .5f + .5f * (float) Math.cos(phase + (float) Math.PI - .85f);
        rightForearm.xRot = -.07f - (.10f + .27f * lagRight + .28f * run) * gait;
        leftForearm.xRot = -.07f - (.10f + .27f * lagLeft + .28f * run) * gait;

        // Lean with the gait, plus a slow breathing pitch.
        body.xRot = .025f + (float) Math.sin(state.ageInTicks * .065f) * .012f
                + gait * (.075f + .12f * run + .018f * (float) Math.cos(2f * phase - .5f));
        // Look yaw is clamped to ±65 degrees and converted to radians. Subtracting the torso yaw
        // keeps the head aimed while the body twists; for example, yRot 90 becomes about 1.134 rad
        // before that subtraction.
        head.yRot = Math.clamp(state.yRot, -65f, 65f) * (float) Math.PI / 180f - body.yRot;
        // Pitch is clamped to ±35 degrees and cancels 60 percent of the torso lean beyond its
        // 0.025 base.
        head.xRot = Math.clamp(state.xRot, -35f, 35f) * (float) Math.PI / 180f - .6f * (body.xRot - .025f);
        // Idle mouth motion, weighted by the attack state.
        float mouthIdle = MouthMotion.idleWeight(state.attacking, state.attackProgress);
        // state.mouth sets the jaw, scaled by the MouthMotion.idleWeight result; the open amount
        // also gets a 0.45 rad factor.
        jaw.xRot = .45f * state.mouth.open() * mouthIdle;
        jaw.yRot = state.mouth.side() * mouthIdle;
        // Each later link lags the one before by 0.65 rad in the idle sway and 0.55 rad in the
        // stride sway. Idle amplitude grows from 0.055 to 0.103, so the wave travels down the tail
        // and widens toward its tip.
        for (int k = 0; k < headTail.length; k++) {
            headTail[k].yRot += (float) Math.sin(state.ageInTicks * .065f - k * .65f)
                    * (.055f + k * .012f);
            headTail[k].xRot += (float) Math.sin(phase - k * .55f) * gait * .09f;
        }
        // The sash trails the stride by 0.45 rad and its tail by 1 rad, plus a slow idle flutter.
        sash.xRot = (float) Math.sin(phase - .45f) * gait * .15f + (float) Math.sin(state.ageInTicks * .07f) * .025f;
        sashTail.xRot = (float) Math.sin(phase - 1f) * gait * .22f + (float) Math.sin(state.ageInTicks * .07f - .7f) * .035f;

        float breathing = (float) Math.sin(state.ageInTicks * .065f);
        leftArm.zRot += breathing * .018f;
        rightArm.zRot -= breathing * .018f;
        // Multiplying the roll by side makes the two sides flap as mirror images, and the k 1 fin
        // lags the k 0 fin by 0.65 rad.
        for (int side : new int[]{-1, 1}) {
            for (int k = 0; k < 2; k++) {
                head.getChild("fin" + side + "_" + k).zRot += side
                        * (float) Math.sin(state.ageInTicks * .05f - k * .65f) * .013f;
            }
        }
        wheel.yRot = state.wheelYaw;
        wheel.visible = !state.isDead;

        // The dash weight ramps in over airDashAge 0 to 4 and out over 16 to 24. At 10 it is 1;
        // outside 0..24 it is 0 and the block is skipped.
        float leap = smooth(state.airDashAge / 4f) * (1f - smooth((state.airDashAge - 16f) / 8f));
        if (leap > 0f) {
            body.xRot -= .19f * leap;
            rightArm.xRot -= .60f * leap;
            leftArm.xRot -= .42f * leap;
            rightForearm.xRot -= .40f * leap;
            leftForearm.xRot -= .50f * leap;
            rightLeg.xRot -= .48f * leap;
            leftLeg.xRot += .35f * leap;
            rightShin.xRot += .85f * leap;
            leftShin.xRot += .40f * leap;
        }

        // Wind-up, drive and recovery of the melee swing.
        if (state.attacking) {
            // Over progress p, wind-up ramps over 0 to 0.29, drive over 0.22 to 0.46 and recovery
            // over 0.49 to 1. coil peaks before the strike, power carries it, and over is a sin²
            // follow-through bump from 0.34 to 0.66.
            float p = state.attackProgress;
            float wind = smooth(p / .29f);
            float drive = smooth((p - .22f) / .24f);
            float recover = smooth((p - .49f) / .51f);
            float power = drive * (1f - recover);
            float coil = wind * (1f - drive);
            float over = (float) Math.sin(Math.PI * Math.clamp((p - .34f) / .32f, 0f, 1f));
            over *= over;
            ModelPart arm = state.leftAttack ? leftArm : rightArm;
            ModelPart fore = state.leftAttack ? leftForearm : rightForearm;
            // side is +1 for a left swing and -1 for a right one. It signs every yaw, roll and
            // twist below, so the two swings mirror each other.
            float side = state.leftAttack ? 1f : -1f;
            ModelPart otherArm = state.leftAttack ? rightArm : leftArm;
            ModelPart otherFore = state.leftAttack ? rightForearm : leftForearm;
            ModelPart front = state.leftAttack ? rightLeg : leftLeg;
            ModelPart back = state.leftAttack ? leftLeg : rightLeg;
            ModelPart frontShin = state.leftAttack ? rightShin : leftShin;
            ModelPart backShin = state.leftAttack ? leftShin : rightShin;
            // At p 0.4: wind 1, drive ≈ 0.854, recover 0. That gives power ≈ 0.854, coil ≈ 0.146
            // and over ≈ 0.309, so arm pitch changes by about 0.088 - 1.469 - 0.043 ≈ -1.42 rad.
            arm.xRot += .60f * coil - 1.72f * power - .14f * over;
            arm.yRot += side * (.30f * power + .08f * over - .12f * coil);
            arm.zRot -= side * .10f * power;
            float armWeight = wind * (1f - recover);
            // armWeight is 0 before wind-up and after recovery, so the forearm returns to its walk
            // pitch once the swing ends.
            fore.xRot = fore.xRot * (1f - armWeight) - .20f * armWeight - 1.1f * coil + .06f * power + .06f * over;
            // The torso turns into the swing while the head turns back by 75 percent of that,
            // keeping the gaze mostly forward.
            float twist = side * (.30f * power + .07f * over - .26f * coil);
            body.yRot += twist;
            head.yRot -= twist * .75f;
            body.xRot += -.06f * coil + .12f * power + .04f * over;
            body.zRot += side * .035f * power;
            // The model drops during coil and power, then moves toward the front (negative z)
            // during power and follow-through.
            root.y += .70f * coil + .95f * power;
            root.z -= 1.1f * power + .35f * over;
            front.xRot -= .30f * power;
            back.xRot += .24f * power;
            frontShin.xRot += .26f * power + .10f * coil;
            backShin.xRot += .10f * power;
            otherArm.xRot += .22f * power;
            otherFore.xRot -= .38f * wind * (1f - recover) + .20f * power;
            // Fingers are assigned here rather than added to, curling by up to 1.1 rad; guard then
            // subtracts further.
            for (int k = 0; k < 4; k++) {
                fore.getChild("finger" + k).xRot = -1.1f * wind * (1f - recover);
            }
        }
        // rush is nonzero only for rushAge 0 to 14: eased in over 0 to 2, held, then eased out
        // from 10 to 14.
        float rush = state.rushAge < 14f ? smooth(state.rushAge / 2f)
                * (1f - smooth((state.rushAge - 10f) / 4f)) : 0f;
        if (rush > 0f) {
            float drive = (float) Math.sin(state.rushAge * 1.04f);
            body.xRot += .37f * rush;
            head.xRot -= .25f * rush;
            rightArm.xRot += .82f * rush;
            leftArm.xRot += .70f * rush;
            rightLeg.xRot += .55f * drive * rush;
            leftLeg.xRot -= .55f * drive * rush;
            rightShin.xRot += .36f * rush;
            leftShin.xRot += .27f * rush;
        }
        // kick jumps straight to 0.74, reaches 1 at kickAge 1.5 and fades from 3 to 10. It is
        // above 0 for every kickAge below 10, negative ones included.
        float kick = (.74f + .26f * smooth(state.kickAge / 1.5f))
                * (1f - smooth((state.kickAge - 3f) / 7f));
        if (kick > 0f) {
            ModelPart leg = state.leftKick ? leftLeg : rightLeg;
            ModelPart shin = state.leftKick ? leftShin : rightShin;
            ModelPart support = state.leftKick ? rightLeg : leftLeg;
            // The kicking leg blends toward -1.42 rad and its shin straightens by the same weight.
            leg.xRot = leg.xRot * (1f - kick) - 1.42f * kick;
            shin.xRot *= (1f - kick);
            support.xRot += .50f * kick;
            body.xRot -= .24f * kick;
            body.yRot += (state.leftKick ? -.22f : .22f) * kick;
            rightArm.xRot -= .45f * kick;
            leftArm.xRot -= .50f * kick;
        }

        // Blend both arms into the raised guard pose.
        float guard = smooth(state.guard);
        // Guard blends over everything above. At guard 0 the arms keep their pose; at 1 they take
        // a fixed raised pose, with forearms at -1.5 rad, mirrored by side.
        for (int side : new int[]{-1, 1}) {
            ModelPart a = side < 0 ? rightArm : leftArm;
            ModelPart f = side < 0 ? rightForearm : leftForearm;
            a.xRot = a.xRot * (1f - guard) - .92f * guard;
            a.yRot = a.yRot * (1f - guard) - side * .34f * guard;
            a.zRot = a.zRot * (1f - guard) + side * .17f * guard;
            f.xRot = f.xRot * (1f - guard) - 1.5f * guard;
            for (int k = 0; k < 4; k++) {
                f.getChild("finger" + k).xRot -= guard * .9f;
            }
        }
        head.xRot += guard * .14f;
        body.xRot += guard * .06f;

        // The crouch applies only with an owner and while summonAge is below 60. Its weight
        // already reaches 0 at 60, so the cutoff causes no jump.
        if (state.hasOwner && state.summonAge < 60f) {
            // Crouched pose near the owner that unfolds as the summon finishes.
            float unfold = smooth((state.summonAge - 24f) / 36f);
            // weight stays 1 until summonAge 24 and fades to 0 by 60.
            float weight = 1f - unfold;
            // A single brace sweep over the summon.
            float brace = (float) Math.sin(Math.PI * smooth((state.summonAge - 11f) / 42f));
            body.xRot += .44f * weight;
            head.xRot -= .28f * weight;
            leftArm.xRot -= 1.25f * weight;
            rightArm.xRot -= 1.45f * weight;
            leftArm.zRot += .32f * weight;
            rightArm.zRot -= .32f * weight;
            leftForearm.xRot -= .65f * weight;
            rightForearm.xRot -= .82f * weight;
            leftLeg.xRot -= .55f * weight;
            rightLeg.xRot -= .70f * weight;
            leftShin.xRot += 1.10f * weight;
            rightShin.xRot += 1.30f * weight;
            head.yRot += .11f * weight * (float) Math.sin(state.summonAge * .06f);
            // brace is 0 up to summonAge 11, peaks at 1 around 32 and returns to 0 by 53, in one
            // smooth arc.
            rightForearm.xRot += .35f * brace;
            leftForearm.xRot += .29f * brace;
            body.yRot -= .19f * brace;
            wheel.xRot += .22f * weight;
        }

        // Wounded parts regrow with a swell and a final settling pulse.
        for (int i = 0; i < 5; i++) {
            // Only arms, legs and head are regrown here; the body's scale is set by the hurt
            // wobble below.
            ModelPart part = visualPart(i);
            float elapsed = state.wounds[i];
            float growth = MahoragaRecoveryRules.growth(elapsed);
            // A part whose growth is 0.01 or less is hidden.
            part.visible = growth > .01f;
            // The floor of 0.002 keeps length scale nonzero even at zero growth.
            float length = Math.max(.002f, growth);
            // The swell runs only for elapsed 0 to 88. It is a bump of up to 0.14 peaking at
            // growth 0.5, plus a flutter that fades as growth nears 1.
            float swell = elapsed >= 0f && elapsed < 88f
                    ? (float) Math.sin(growth * Math.PI) * .14f
                    + (float) Math.sin(elapsed * .32f) * (1f - growth) * .035f : 0f;
            // Between elapsed 72 and 88, a damped pulse whose amplitude shrinks linearly to 0
            // widens the part and shortens it by half as much.
            float settle = elapsed >= 72f && elapsed < 88f
                    ? (float) Math.sin((elapsed - 72f) * .48f) * (88f - elapsed) / 16f * .025f : 0f;
            part.yScale = length - settle * .5f;
            // Width is 0.85·growth + 0.15 plus swell and settle. At growth 1, with elapsed at 88
            // or more, both scales come out as 1.
            part.xScale = part.zScale = Math.max(.002f, growth * .85f + .15f + swell + settle);
        }

        // The wobble lasts until damageAge 20, a sine whose amplitude falls linearly to 0. It
        // widens the body while shortening it, and then the reverse.
        float hurt = state.damageAge >= 0f && state.damageAge < 20f
                ? (1f - state.damageAge / 20f) * (float) Math.sin(state.damageAge * .55f) : 0f;
        body.xScale = 1f + hurt * .025f;
        body.zScale = 1f + hurt * .035f;
        body.yScale = 1f - hurt * .02f;

        if (state.vanish > 0f) {
            // The sink ramps over vanish 0.13 to 0.89. It lowers the model by 64 and narrows it by
            // up to 18 percent while it slumps.
            float sink = smooth((state.vanish - .13f) / .76f);
            root.y += 64f * sink;
            root.xScale = root.zScale = 1f - sink * .18f;
            body.xRot += .40f * sink;
            head.xRot -= .18f * sink;
            leftArm.xRot -= .64f * sink;
            rightArm.xRot -= .83f * sink;
            leftShin.xRot += .53f * sink;
            rightShin.xRot += .76f * sink;
        }
    }
}
