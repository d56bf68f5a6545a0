/*
 * Draws the Rika entity from a JSON quad mesh rather than the baked model's cubes, and moves it
 * through a rift plane when it is summoned and when it vanishes. extractRenderState copies the
 * entity's timers into State each frame. The Mesh layer reads that State, poses each mesh part
 * with RikaModel.transform and slides the whole body along z with transition. While the body is
 * crossing the rift, it clips every face against a depth that moves with age or with vanish
 * progress. The parsed mesh is cached in a static field, which a client reload listener clears so
 * the next draw parses it again.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.RikaEntity;
import com.valmetra.yuta.PureLovePose;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class RikaRenderer extends MobRenderer<RikaEntity, RikaRenderer.State, RikaModel> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ValmeTra.id("rika"), "main");
    /**
     * Maps part names to their faces and is filled lazily by geometry(); null means the mesh is
     * not loaded yet or was dropped by the last resource reload.
     */
    private static Map<String, List<Face>> mesh;
    static final float RIFT_Z = 0.64f;

    public RikaRenderer(EntityRendererProvider.Context c) {
        // 0.7 is the shadow radius handed to MobRenderer.
        super(c, new RikaModel(c.bakeLayer(LAYER)), 0.7f);
        addLayer(new RikaRiftLayer(this));
        addLayer(new Mesh(this));
        addLayer(new RikaShadowLayer(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State s) {
        // Every draw binds the same white texture, and all colour comes from per-vertex values.
        return BlueSphereLayer.WHITE;
    }

    @Override
    public void extractRenderState(RikaEntity e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.mouth = MouthMotion.pose(e, pt);
        s.age = SummonVisualClock.age(e, e.age(), pt);
        // Beam progress falls back to the entity's own beam ticks plus the partial tick; a live
        // visualLoveBeam replaces it below with its own age and fade.
        s.beam = e.beaming() ? e.beamAge() + pt : 0f;
        s.beamFade = 1f;
        var beam = e.visualLoveBeam;
        if (beam != null && !beam.isRemoved()) {
            s.beam = beam.visualAge(pt);
            s.beamFade = beam.fade(pt);
            var direction = beam.visualDirection(pt);
            // While the beam is not closing, the body turns to face it: yaw and pitch of the
            // direction come in radians and are multiplied by 57.295776 (180/π) to get degrees,
            // and head yaw is zeroed so the head follows the body.
            if (!beam.closing()) {
                s.bodyRot = PureLovePose.yaw(direction) * 57.295776f;
                s.yRot = 0f;
                s.xRot = PureLovePose.pitch(direction) * 57.295776f;
            }
        }
        // Vanish progress is the clamped sum divided by 30, so a sum of 15 gives 0.5.
        s.vanish = e.vanishing() ? OrbMath.clamp01((e.vanish(0f) * 32f + s.age - e.age()) / 30f) : 0f;
        // Attack counts down from 14 ticks: with 14 left and pt 0 the progress is 0, and with 1
        // left and pt 0.5 it is 13.5/14 ≈ 0.96. Throwing works the same way over 32 ticks.
        s.attack = e.attackTicks() > 0 ? (14 - e.attackTicks() + pt) / 14f : 0f;
        s.throwing = e.throwTicks() > 0 ? (32 - e.throwTicks() + pt) / 32f : 0f;
        s.left = e.leftAttack();
        s.guard = e.guardPose(pt);
        RikaShadowLayer.capture(e, s, pt);
    }

    @Override
    protected AABB getBoundingBoxForCulling(RikaEntity e) {
        // Grows the hitbox by 2.7 blocks sideways and 1.2 up and down, so geometry drawn outside
        // it, such as the transition offset and the rift, is not culled while the hitbox itself is
        // off screen.
        return e.getBoundingBox().inflate(2.7d, 1.2d, 2.7d);
    }

    @Override
    protected boolean shouldRenderLayers(State s) {
        // Layers always run; the rift and mesh layers check invisibility themselves.
        return true;
    }

    @Override
    protected RenderType getRenderType(
        State s, boolean visible, boolean transparent,
        boolean glowing
    ) {
        // With no render type, the base model pass submits nothing, so the body comes only from
        // the Mesh layer.
        return null;
    }

    /**
     * The listener does no preparation work. Once every listener has passed the barrier, it clears
     * the mesh cache on the apply executor, so the next geometry() call parses the JSON again from
     * the reloaded resources.
     */
    @SubscribeEvent public static void reload(AddClientReloadListenersEvent e) {
        e.addListener(ValmeTra.id("rika_mesh"),
            (shared, prep, barrier, apply) -> barrier.wait(
                (Void) null).thenRunAsync(() -> mesh = null, apply));}

    /**
     * Returns the cached mesh or parses meshes/rika.json. Each entry of "parts" becomes a list of
     * faces, each with four corners in "v", a normal in "n" and a colour in "c". A read or parse
     * failure is rethrown as IllegalStateException with the cache still null, so the next call
     * tries again.
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader r = Minecraft.getInstance()
            .getResourceManager()
            .openAsReader(ValmeTra.id("meshes/rika.json"))) {
            var out = new LinkedHashMap<String, List<Face>>();
            for (var e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject(
                "parts").entrySet()) {
                var faces = new ArrayList<Face>();
                for (var f : e.getValue().getAsJsonArray()) {
                    var o = f.getAsJsonObject();
                    var v = new float[4][3];
                    var n = new float[3];
                    for (int i = 0; i < 4; i++) for (int j = 0; j < 3; ++j) v[i][j] = o.getAsJsonArray(
                        "v").get(i).getAsJsonArray().get(j).getAsFloat() / 16f;
                    for (int j = 0; j < 3; ++j) n[j] = o.getAsJsonArray("n").get(

                        j).getAsFloat();
                    // The "c" value is read as 0xRRGGBB; drawBody ORs alpha into the top byte.
                    faces.add(new Face(v, n, o.get("c").getAsInt()));
                }
                out.put(e.getKey(), List.copyOf(faces));
            }
            return mesh = Map.copyOf(out);
        } catch (Exception x) {
            throw new IllegalStateException("Cannot load Rika mesh", x);
        }
    }

    /**
     * Offsets the pose for the summon and vanish motion. The enter input is 0 at age 6 and 1 at
     * age 31: the body starts 3.65 back along z, comes forward to 0, and lifts by up to 0.14 on
     * the way, since sin(enter·π) peaks at enter 0.5. The leave input is 0 at vanish 0.18 and 1 at
     * 0.92, and it pushes the body 3.65 back and 0.17 up.
     */
    static void transition(State s, PoseStack p) {
        float enter = OrbMath.smootherstep((s.age - 6f) / 25f), leave =
            OrbMath.smootherstep((s.vanish - 0.18f) / 0.74f);
        float lift = (float) Math.sin(enter * Math.PI) * 0.14f;
        p.translate(0, -lift + 0.17f * leave, (1 - enter) * 3.65f + leave * 3.65f);

    }

    /**
     * Gives the model-space z beyond which faces are cut away; 0.64 is the same z as the rift
     * plane drawn by RikaRiftLayer. On entry the depth stays at 0.64 until age 19 and widens to
     * 4.49 by age 31. On vanish it starts at 4.49 and shrinks back to 0.64 by vanish 0.29.
     */
    private static float clipDepth(State s) {
        if (s.vanish > 0f) return 0.64f + 3.85f * (1f - OrbMath.smoothstep(0f, 0.29f, s.vanish));
        return 0.64f + 3.85f * OrbMath.smoothstep(19f, 31f, s.age);
    }

    /**
     * Holds the per-frame snapshot that extractRenderState fills and the layers read; values are
     * ticks or 0–1 progress fractions as set there.
     */
    public static final class State extends LivingEntityRenderState {
        public MouthMotion.Pose mouth = MouthMotion.CLOSED;
        public float age;
        public float vanish, attack, guard, throwing, beam;
        public float beamFade = 1f;
        public boolean left;
        public int shadowSeed;
        public List<RikaShadowLayer.Sample> shadowTrail = List.of();

    }

    /**
     * One mesh quad: four corners in block units, a face normal and a colour without alpha.
     */
    private record Face(float[][] v, float[] n, int color) {
    }

    private static final class Mesh extends RenderLayer<State, RikaModel> {
        Mesh(RenderLayerParent<State, RikaModel> p) {
            super(p);
        }

        @Override public void submit(
            PoseStack poses, SubmitNodeCollector collector, int light,
            State s, float yaw, float pitch
        ) {
            // An invisible Rika is still drawn when it glows, as an outline.
            if (s.isInvisible && !s.appearsGlowing()) return;
            var appear = OrbMath.smoothstep(0f, 4f, s.age);
            // The body fades in over the first 4 ticks of age and fades out over the last 16% of
            // vanish.
            var alpha = appear * (1f - OrbMath.smoothstep(0.84f, 1f, s.vanish));
            if (alpha <= 0.001f) return;
            boolean perceived = SixEyesShaders.perceives(s);
            // The perceive shader takes priority, then an outline for invisible glowing bodies,
            // then translucent while alpha is below 0.999, and otherwise cutout.
            var type = perceived ? SixEyesShaders.aura(BlueSphereLayer.WHITE) : s.appearsGlowing() && s.isInvisible ?
                RenderTypes.outline(
                BlueSphereLayer.WHITE) : alpha < 0.999d ? RenderTypes.entityTranslucent(
                BlueSphereLayer.WHITE) : RenderTypes.entityCutout(BlueSphereLayer.WHITE);
            var model = getParentModel();
            GojoLayers.submit(collector, poses, type, perceived ? 13 : 1,
                (pose, out) -> drawBody(
                pose, SixEyesShaders.tinted(out, s),
                model, s, light, alpha));
            // Within 48 blocks (2304 is 48²), the body is drawn a second time into a capture with
            // an identity pose, so the wounds layer gets geometry in model space rather than
            // camera space.
            if (!perceived && s.distanceToCameraSq < 2304d && TechniqueWoundsLayer.hasSurface(
                s)) {
                var capture = new CutMesh.Capture();
                drawBody(
                    new PoseStack().last(), capture, model, s, light, alpha);
                TechniqueWoundsLayer.surface(
                    poses, collector, light, s,
                    capture.cubes());
            }
        }

        /**
         * Poses the model and then walks each mesh part. p holds the caller's pose plus the
         * transition and is used for unclipped drawing. local starts from identity with the same
         * transition, so clipping compares the model's own positions against clipDepth.
         */
        private static void drawBody(
            PoseStack.Pose pose, VertexConsumer vc, RikaModel m,
            State s, int light,
            float alpha
        ) {
            m.setupAnim(s);
            var p = new PoseStack();
            p.last().set(pose);
            transition(s, p);
            var local = new PoseStack();
            transition(s, local);
            // Clipping is only needed while entering (age below 31) or vanishing; otherwise faces
            // go straight out through p.
            boolean crossing = s.vanish > 0f || s.age < 31f;
            float depth = clipDepth(s);
            for (var part : geometry().entrySet()) {
                p.pushPose();
                m.transform(part.getKey(), p);
                local.pushPose();
                if (crossing) m.transform(part.getKey(), local);
                for (var f : part.getValue()) {
                    // Invisible glowing bodies use the opaque outline colour. Otherwise alpha sets
                    // the top byte, so alpha 0.5 gives 127 over the face colour.
                    int color = s.isInvisible ? s.outlineColor | 0xff000000 : (int) (alpha * 255f) << 24 | f.color;
                    int overlay = LivingEntityRenderer.getOverlayCoords(
                        s, 0f);
                    // Clipped positions already carry the part and transition transforms from
                    // local, so only the caller's pose is applied when they are emitted.
                    if (crossing) drawClipped(
                        vc, pose, local.last(), f, depth,
                        color, light, overlay);
                    else
                        for (var v : f.v)
                            vc.addVertex(p.last(), v[0], v[1], v[2]).setColor(
                            color).
                                setUv(0.5f, 0.5f).setOverlay(overlay).setLight(
                                light).setNormal(
                                p.last(), f.n[0], f.n[1], f.n[2]);
                }
                local.popPose();
                p.popPose();
            }
        }

        // Cuts the face at the rift depth and emits the kept part as a fan of quads with a repeated last vertex.
        private static void drawClipped(
            VertexConsumer vc, PoseStack.Pose pose, PoseStack.Pose model,
            Face face, float depth, int color, int light, int overlay
        ) {
            // Clips against the single plane z = depth and keeps the points on the near side; one
            // plane cuts a quad into at most 5 points, hence the capacity.
            var polygon = new ArrayList<Vector3f>(5);
            // Starting with the last corner as previous lets the first step handle the closing
            // edge from corner 3 to corner 0.
            var previous = model.pose().transformPosition(new Vector3f(face.v[3]));
            for (var v : face.v) {
                var current = model.pose().transformPosition(new Vector3f(v));
                boolean outside = current.z > depth;
                // When an edge crosses the plane, the crossing point is added: with previous z 0,
                // current z 1 and depth 0.64, the fraction is 0.64.
                if (outside != previous.z > depth) polygon.add(
                    new Vector3f(previous).lerp(current,
                    (depth - previous.z) / (current.z - previous.z)));
                if (!outside) polygon.add(current);
                previous = current;
            }
            var normal = model.normal().transform(new Vector3f(face.n)).normalize();
            // Fewer than 3 kept points emit nothing; 3, 4 or 5 points give 1, 2 or 3 quads.
            for (int i = 1; i < polygon.size() - 1; ++i) {
                vertex(vc, pose, polygon.getFirst(), normal, color, light, overlay);
                vertex(vc, pose, polygon.get(i), normal, color, light, overlay);
                vertex(vc, pose, polygon.get(i + 1), normal, color, light, overlay);
                vertex(vc, pose, polygon.get(i + 1), normal, color, light, overlay);

            }
        }

        /**
         * The UV is fixed at the centre of the white texture because colour is per vertex.
         */
        private static void vertex(
            VertexConsumer vc, PoseStack.Pose pose, Vector3f v,
            Vector3f n, int color, int light, int overlay
        ) {
            vc.addVertex(pose, v.x, v.y, v.z).setColor(color).setUv(0.5f, 0.5f).setOverlay(overlay).setLight(
                light).setNormal(pose, n.x, n.y, n.z);
        }
    }
}
