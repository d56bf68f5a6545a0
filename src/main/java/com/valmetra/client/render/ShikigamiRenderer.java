/*
 * Draws the summon creatures through one MobRenderer, with an integer kind (0 dog, 1 toad, 2 Nue,
 * 3 rabbit, 4 tiger, 5 elephant) that picks the baked model layer. Each frame, extractRenderState
 * copies entity data into a State. It first clears the per-effect fields, then fills them by
 * entity type. submit lets the base renderer run the Mesh layer, which draws the body. It then
 * adds water, tongue and bolt effects, and a shadow pool anchored at a floor point kept in a
 * static weak map. A client reload listener reruns ShikigamiModel::reload after the preparation
 * barrier, so the mesh geometry follows resource reloads.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.megumi.ShadowSummon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.WeakHashMap;
import java.util.concurrent.Executor;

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
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Renders the shadow summons as colored meshes. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ShikigamiRenderer extends MobRenderer<TamableAnimal, ShikigamiRenderer.State, ShikigamiModel> {
    /**
     * One layer per model, each on the "main" sub-layer; the constructor picks one of them by
     * kind.
     */
    public static final ModelLayerLocation DOG = new ModelLayerLocation(ValmeTra.id("divine_dog"), "main");
    public static final ModelLayerLocation TOAD = new ModelLayerLocation(ValmeTra.id("shadow_toad"), "main");
    public static final ModelLayerLocation NUE = new ModelLayerLocation(ValmeTra.id("nue"), "main");
    public static final ModelLayerLocation RABBIT = new ModelLayerLocation(ValmeTra.id("shadow_rabbit"), "main");
    public static final ModelLayerLocation TIGER = new ModelLayerLocation(ValmeTra.id("tiger_funeral"), "main");
    public static final ModelLayerLocation ELEPHANT = new ModelLayerLocation(ValmeTra.id("max_elephant"), "main");

    /**
     * Mutable per-frame snapshot. Booleans, floats and vectors are filled in extractRenderState
     * and read by submit, the Mesh layer and the effect helpers.
     */
    public static final class State extends LivingEntityRenderState {
        public boolean toad;
        public boolean white;
        public boolean airborne;
        public boolean tongueStrike;
        public boolean dead;
        public int kind;
        public int cast;
        public float waterAge;
        public float waterFade;
        public float waterPose;
        public float blink;
        public float pounce;
        public float landing;
        public float groundGap;
        public float recall;
        public float entityPhase;
        public float flash;
        public float sit;
        public float bite;
        public float tongue;
        public float tongueReach;
        public float tongueFade;
        public float victimWidth;
        public float victimHeight;
        public Vec3 target;
        public Vec3 bolt;
        public Vec3 waterFrom;
        public Vec3 waterEnd;
        /**
         * These two start at ZERO instead of null, so submit can translate by poolOffset without a
         * null check.
         */
        public Vec3 mouth = Vec3.ZERO;
        public Vec3 poolOffset = Vec3.ZERO;
    }

    /**
     * Any kind outside 1–5 falls back to the dog layer. The shadow radius is 0.2 for the rabbit
     * and 0.6 otherwise. getRenderType returns null, so the body is drawn only by the Mesh layer
     * added here.
     */
    public ShikigamiRenderer(EntityRendererProvider.Context context, int kind) {
        super(context, new ShikigamiModel(context.bakeLayer(switch (kind) {
            case 1 -> TOAD;
            case 2 -> NUE;
            case 3 -> RABBIT;
            case 4 -> TIGER;
            case 5 -> ELEPHANT;
            default -> DOG;
        }), kind), kind == 3 ? 0.2F : 0.6F);
        addLayer(new Mesh(this));
    }

    // Holds one support surface per summon or recall phase, so the pool stays put while the body moves.
    private static final WeakHashMap<TamableAnimal, Ground> GROUND = new WeakHashMap<>();
    /**
     * Captured floor point, plus whether it was taken during a recall; a change in that flag
     * forces a new capture.
     */
    private record Ground(Vec3 floor, boolean recalling) {}
    /**
     * Resets the offsets first, so an early return leaves the pool at the entity. Once the summon
     * is 46 or more ticks old and no recall is running, the cache entry is dropped.
     */
    private static void ground(TamableAnimal e, State s, float pt) {
        s.groundGap = 0;
        s.poolOffset = Vec3.ZERO;
        if (s.ageInTicks >= 46 && s.recall == 0) { GROUND.remove(e); return; }
        boolean recalling = s.recall > 0;
        Ground old = GROUND.get(e);
        // The floor is captured once per phase. Example: a Nue at y=70 gets floor 67.8, so
        // poolOffset.y is -2.2 and groundGap is 2.2.
        if (old == null || old.recalling() != recalling) {
            // The Nue's pool sits below its body; a recall raycasts down to the real floor.
            double floor = e.getY() - (e instanceof NueEntity ? 2.2 : 0);
            if (recalling) {
                // The ray starts 0.2 above the feet, ignores fluids, and searches at most 32
                // blocks down. On a miss the floor is the entity's own y.
                var hit = e.level().clip(new ClipContext(e.position().add(0, 0.2, 0),
                        e.position().add(0, -32, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                floor = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : e.getY();
            }
            old = new Ground(new Vec3(e.getX(), floor, e.getZ()), recalling);
            GROUND.put(e, old);
        }
        // Translating renderer space by this delta keeps the pool fixed while the model floats above.
        s.poolOffset = old.floor().subtract(e.getPosition(pt));
        // The gap is positive only when the floor is below the body. drawBody adds it to the
        // point-cloud height.
        s.groundGap = (float) Math.max(0, -s.poolOffset.y);
    }

    @Override public State createRenderState() { return new State(); }
    /**
     * Bodies are drawn as flat vertex colours on a white texture, so only the white texture is
     * needed.
     */
    @Override public Identifier getTextureLocation(State s) { return BlueSphereLayer.WHITE; }
    /**
     * Always true, so the Mesh layer runs even for invisible entities; it handles invisibility
     * itself.
     */
    @Override protected boolean shouldRenderLayers(State state) { return true; }
    @Override protected RenderType getRenderType(State s, boolean visible, boolean transparent, boolean glowing) { return null; }

    /**
     * Widens the culling box so that effects reaching past the body are not culled. A toad with a
     * living tongue target is boxed together with that target plus 1. A Nue with a bolt target
     * uses the same union plus 3. A firing elephant covers the trunk origin to the stream end plus
     * 2. Anything else is inflated by a fixed amount per type.
     */
    @Override
    protected AABB getBoundingBoxForCulling(TamableAnimal e) {
        if (e instanceof ShadowToadEntity toad && e.level().getEntity(toad.tongueTarget()) instanceof LivingEntity t) {
            return e.getBoundingBox().minmax(t.getBoundingBox()).inflate(1);
        }
        if (e instanceof NueEntity nue && e.level().getEntity(nue.boltTarget()) instanceof LivingEntity victim) {
            return e.getBoundingBox().minmax(victim.getBoundingBox()).inflate(3);
        }
        if (e instanceof com.valmetra.entity.MaxElephantEntity elephant && elephant.firing()) {
            AABB path = new AABB(elephant.trunkOrigin(1), elephant.trunkOrigin(1).add(elephant.streamDirection().scale(elephant.streamLength())));
            return e.getBoundingBox().minmax(path).inflate(2);
        }
        return e.getBoundingBox().inflate(e instanceof com.valmetra.entity.MaxElephantEntity ? 3 : e instanceof NueEntity ? 3
                : e instanceof com.valmetra.entity.TigerFuneralEntity ? 2 : 0.5);
    }

    @Override
    public void extractRenderState(TamableAnimal e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.toad = e instanceof ShadowToadEntity;
        // Order matters: the elephant and tiger checks come before the Nue, rabbit and toad cases,
        // and anything unmatched becomes 0.
        s.kind = e instanceof com.valmetra.entity.MaxElephantEntity ? 5
                : e instanceof com.valmetra.entity.TigerFuneralEntity ? 4
                : e instanceof NueEntity ? 2 : e instanceof ShadowRabbitEntity ? 3 : s.toad ? 1 : 0;
        // These are cleared every frame because only some entity types set them again below. The
        // -1 values are read as "no pounce or landing in progress".
        s.pounce = -1;
        s.landing = -1;
        s.waterEnd = null;
        s.waterFrom = null;
        s.waterPose = 0;
        s.waterFade = 0;
        s.target = null;
        s.tongue = 0;
        s.bolt = null;
        s.flash = 0;
        s.cast = 0;
        s.airborne = !e.onGround();
        // Per-entity phase offset; the entity id is recovered from it for the shadow surface.
        s.entityPhase = e.getId() * 0.7F;
        int recall = e instanceof ShadowSummon summon ? summon.recallTicks() : 0;
        // Recall progress runs over 58 ticks and is clamped to 0..1. Example: a visual age of 29
        // gives 0.5.
        s.recall = recall > 0 ? OrbMath.clamp01(SummonVisualClock.age(e, recall - 1, pt) / 58F) : 0;
        // Must run after recall is set, because ground reads s.recall to choose the phase.
        ground(e, s, pt);
        if (e instanceof com.valmetra.entity.MaxElephantEntity elephant) {
            s.waterPose = elephant.visualRaise(pt);
            s.waterAge = elephant.castAge(pt);
            // Cast is the whole number of cast ticks, never negative.
            s.cast = Math.max(0, (int) s.waterAge);
            s.waterFade = ElephantWaterVisuals.fade(s.waterAge);
            // Water endpoints are stored relative to the interpolated entity position, matching
            // the renderer's local space.
            s.waterFrom = elephant.trunkOrigin(pt).subtract(e.getPosition(pt));
            s.waterEnd = s.waterFrom.add(elephant.visualDirection(pt).scale(elephant.visualLength(pt)));
        }
        if (e instanceof com.valmetra.entity.TigerFuneralEntity tiger) {
            s.pounce = tiger.pounceAge(pt);
            s.landing = tiger.landingAge(pt);
        }
        s.dead = !e.isAlive();
        if (e instanceof NueEntity nue) {
            s.cast = nue.castTicks();
            // The flash counts down by the partial tick and never drops below 0.
            s.flash = Math.max(0, nue.flash() - pt);
            if (s.flash > 0 && e.level().getEntity(nue.boltTarget()) instanceof LivingEntity victim) {
                // Bolt target is the victim's mid-height, relative to the Nue.
                s.bolt = victim.getPosition(pt).subtract(e.getPosition(pt)).add(0, victim.getBbHeight() * 0.5, 0);
            }
        }
        // No blinking while dead or being recalled.
        s.blink = !s.dead && !(s.recall > 0) ? ShikigamiModel.blink(s.ageInTicks, e.getId()) : 0;
        if (e instanceof DivineDogEntity d) { s.white = d.white(); s.sit = d.sitPose(pt); s.bite = Math.max(0, d.biteTicks() - pt); }
        if (e instanceof ShadowToadEntity t) {
            s.tongue = t.tonguePose(pt);
            s.tongueFade = t.tongueFade(pt);
            s.tongueStrike = t.visualTongueStrike();
            // Reach is scaled by a smootherstep of twice the fade, capped at 1, so it is at full
            // strength once tongueFade reaches 0.5.
            s.tongueReach = tongueReach(s.tongue, s.tongueStrike) * OrbMath.smootherstep(Math.min(1, s.tongueFade * 2));
            if (s.tongueFade > 0
                    && e.level().getEntity(t.visualTongueTarget()) instanceof LivingEntity victim) {
                s.target = victim.getPosition(pt).subtract(e.getPosition(pt))
                        .add(0, victim.getBbHeight() * 0.5, 0);
                s.victimWidth = victim.getBbWidth();
                s.victimHeight = victim.getBbHeight();
                // The mouth points toward the target in the horizontal plane, 0.76 out and 0.55
                // up. Example: a target at (0, 0.55, 2) gives a reach of (0, 0, 1) and a mouth of
                // (0, 0.55, 0.76).
                Vec3 reach = s.target.subtract(0, 0.55, 0).normalize();
                s.mouth = new Vec3(reach.x * 0.76, 0.55, reach.z * 0.76);
            }
        }
    }

    /**
     * Delegates to ToadTongueVisuals so this class and the visuals share one reach curve.
     */
    public static float tongueReach(float age, boolean aiming) { return ToadTongueVisuals.reach(age, aiming); }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent e) {
        // The listener has nothing to prepare. It passes the barrier at once, then rebuilds the
        // model geometry on the apply executor.
        e.addListener(ValmeTra.id("ten_shadows_mesh"), (PreparableReloadListener.SharedState s, Executor prep, PreparableReloadListener.PreparationBarrier b, Executor apply) ->
                b.wait((Void) null).thenRunAsync(ShikigamiModel::reload, apply));
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector layers, CameraRenderState camera) {
        // The base call runs the Mesh layer. The effects below are drawn afterwards in the same
        // pose.
        super.submit(s, pose, layers, camera);
        if (s.kind == 5 && s.waterFrom != null) {
            ElephantWaterVisuals.draw(layers, pose, s.waterFrom, s.waterEnd, s.waterAge, s.waterFade);
        }
        if (s.toad) ToadTongueVisuals.draw(layers, pose, s);
        if (s.bolt != null && s.flash > 0) {
            // The flash is divided by 7, so a flash of 7 gives 1.0 and the strength drops as the
            // flash counts down.
            ShadowVisuals.bolt(layers, pose, s.bolt, s.ageInTicks, s.flash / 7.0F);
        }
        // A surface size of about zero means no pool during this part of the summon or recall.
        float surface = ShadowTransition.surfaceSize(s.ageInTicks, s.recall);
        // Invisible summons get no shadow pool.
        if (surface > 0.001F && !s.isInvisible) {
            float base = s.kind == 5 ? 3.0F : s.kind == 4 ? 1.85F : s.kind == 3 ? 0.68F
                    : s.kind == 2 ? 2.15F : s.toad ? 1.6F : 1.5F;
            // Radius is the per-kind base times the surface size. Example: a Nue at surface 0.5
            // gets 2.15 × 0.5 = 1.075.
            float radius = base * surface;
            // During a recall, the smootherstep input goes from 0 at recall 0.12 to 1 at recall
            // 0.87.
            float phase = s.recall > 0 ? OrbMath.smootherstep((s.recall - 0.12F) / 0.75F)
                    : ShadowTransition.progress(s.ageInTicks);
            // Turbulence is 0 at both ends of the phase and peaks at 1 when the phase is 0.5.
            float turbulence = (float) Math.sin(phase * Math.PI);
            // Push and pop keep the floor translation from leaking into later submissions.
            pose.pushPose();
            // Move the pool to the captured floor position.
            pose.translate(s.poolOffset.x, s.poolOffset.y, s.poolOffset.z);
            // Rabbits use the plain shadow surface instead of the summon surface.
            if (s.kind == 3) {
                ShadowSurface.draw(layers, pose, radius, 0.016F, s.ageInTicks, turbulence,
                        Math.round(s.entityPhase / 0.7F));
            } else {
                ShadowSurface.summon(layers, pose, radius, 0.016F, s.ageInTicks, turbulence,
                        Math.round(s.entityPhase / 0.7F));
            }
            pose.popPose();
        }
    }

    /** Mesh body rendering, plus the Nue's aura. */
    private static final class Mesh extends RenderLayer<State, ShikigamiModel> {
        /**
         * Only layer that draws the body, since the renderer's own render type is null.
         */
        Mesh(RenderLayerParent<State, ShikigamiModel> parent) { super(parent); }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector layers, int packedLight, State s, float yr, float xr) {
            // Invisible bodies are drawn only when glowing, as an outline.
            if (s.isInvisible && !s.appearsGlowing()) return;
            boolean sixEyes = SixEyesShaders.perceives(s);
            RenderType type = sixEyes ? SixEyesShaders.aura(BlueSphereLayer.WHITE)
                    : s.isInvisible ? RenderTypes.outline(BlueSphereLayer.WHITE) : RenderTypes.entityCutout(BlueSphereLayer.WHITE);
            ShikigamiModel model = getParentModel();
            // A white dog (kind 0) swaps to its own geometry key; every other kind uses the name
            // for its kind.
            String key = s.kind == 0 && s.white ? "divine_dog_white" : ShikigamiModel.name(s.kind);
            GojoLayers.submit(layers, pose, type, sixEyes ? 13 : 1,
                    (p, vc) -> drawBody(p, SixEyesShaders.tinted(vc, s), model, s, key, packedLight));
            // Wounds are drawn only within 48 blocks (2304 is 48 squared) and outside the aura
            // view.
            if (!sixEyes && s.distanceToCameraSq < 2304 && TechniqueWoundsLayer.hasSurface(s)) {
                var cuts = new CutMesh.Capture();
                // The body is drawn again with a fresh identity pose into a capture, collecting
                // cubes in model space for the wound surface.
                drawBody(new PoseStack().last(), cuts, model, s, key, packedLight);
                TechniqueWoundsLayer.surface(pose, layers, packedLight, s, cuts.cubes());
            }
            if (!sixEyes && s.kind == 2 && !s.isInvisible) {
                ShadowVisuals.aura(layers, pose, model, s);
            }
        }

        /**
         * setupAnim runs first, so each transform call reads this frame's pose of the parts.
         */
        private static void drawBody(PoseStack.Pose p, VertexConsumer vc, ShikigamiModel model, State s,
                String key, int light) {
            model.setupAnim(s);
            var pose = new PoseStack();
            pose.last().set(p);
            float transition = ShadowTransition.displacement(s);
            // Any displacement above the threshold switches every part to the point-cloud path for
            // this frame.
            boolean pointCloud = transition > 0.001F;
            for (var part : ShikigamiModel.geometry(key).parts().entrySet()) {
                if (pointCloud) {
                    // Each part gets its own fresh rig stack, passed apart from the base pose p.
                    // The continue then skips the solid-mesh path.
                    var rig = new PoseStack();
                    model.transform(part.getKey(), rig);
                    for (var face : part.getValue()) {
                        ShadowTransition.face(vc, p, rig.last(), face,
                                transition, 1.5F + s.groundGap, light,
                                LivingEntityRenderer.getOverlayCoords(s, 0));
                    }
                    continue;
                }
                pose.pushPose();
                model.transform(part.getKey(), pose);
                var t = pose.last();
                // Only the head part uses the blink value, for both its eye colour and its eye
                // height.
                float blink = part.getKey().equals("head") ? s.blink : 0;
                int overlay = LivingEntityRenderer.getOverlayCoords(s, 0);
                for (var face : part.getValue()) {
                    // Invisible bodies use the outline colour. OR-ing in 0xFF000000 forces full
                    // alpha either way.
                    int face_color = (s.isInvisible ? s.outlineColor : face.eyeColor(blink)) | 0xFF000000;
                    for (float[] v : face.vertices()) {
                        // The UV is fixed at the texture centre, since the texture is plain white
                        // and colour comes from the vertex.
                        vc.addVertex(t, v[0], face.eyeHeight(v[1], blink), v[2]).setColor(face_color)
                                .setUv(0.5F, 0.5F).setOverlay(overlay).setLight(light)
                                .setNormal(t, face.normal()[0], face.normal()[1], face.normal()[2]);
                    }
                }
                // Popping restores the base pose before the next part's transform.
                pose.popPose();
            }
        }
    }
}
