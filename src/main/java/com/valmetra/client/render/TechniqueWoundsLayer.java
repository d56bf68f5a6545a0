/*
 * Adds a render layer to every living-entity renderer and every player skin renderer, and uses it
 * to paint technique wounds onto the entity's model. A render-state modifier takes a snapshot each
 * frame, at partial-tick time, of the beam-wound marks and the cut, burn, face-burn and
 * fresh-blood levels. It stores them in the render state under two context keys, and submit reads
 * them back. When cuts, burns or beams are present, submit captures the parent model's cube faces
 * through CutMesh.Capture and hands them to surface. surface draws the beam visuals first, then
 * builds seeded decal quads and polygons on each face, groups them by colour and submits each
 * group as a translucent overlay. hasSurface and surface take only a render state and captured
 * cubes, so they do not depend on a layer instance.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.ability.BeamWounds;
import com.valmetra.ability.TechniqueWounds;
import com.valmetra.client.CombatImpacts;
import com.valmetra.config.ClientConfig;
import com.valmetra.power.ModAttachments;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TechniqueWoundsLayer<S extends LivingEntityRenderState, M extends EntityModel<S>>
        extends RenderLayer<S, M> {
    /**
     * The seed is the entity UUID's hash, so the layout of an entity's marks stays the same from
     * frame to frame while only the strengths change.
     */
    private record Marks(float cuts, float burns, float faceBurn, float freshBlood, int seed) {}

    /**
     * now is the game time plus the partial tick at the moment the snapshot was taken.
     */
    private record BeamMarks(List<BeamWounds.Mark> marks, double now) {}

    private static final ContextKey<BeamMarks> BEAMS =
            new ContextKey<>(ValmeTra.id("beam_wound_render"));

    private static final ContextKey<Marks> MARKS =
            new ContextKey<>(ValmeTra.id("technique_wounds"));

    public TechniqueWoundsLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void states(RegisterRenderStateModifiersEvent e) {
        // Registered for every LivingEntityRenderer; it runs during render-state extraction,
        // before submit reads the keys.
        e.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    double now = entity.level().getGameTime()
                            + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
                    // Writes null when there are no beam wounds, so submit and hasSurface treat
                    // beams as absent.
                    state.setRenderData(BEAMS, BeamWounds.present(entity)
                            ? new BeamMarks(BeamWounds.marks(entity), now)
                            : null);
                    if (!entity.hasData(ModAttachments.TECHNIQUE_WOUNDS)) {
                        state.setRenderData(MARKS, null);
                        return;
                    }
                    TechniqueWounds.State w = TechniqueWounds.state(entity);
                    float cuts = w.cuts(now);
                    // Fresh blood ramps with cut strength and saturates at cuts of 0.18; for
                    // example, cuts of 0.09 give 0.5 times shrineBlood.
                    float blood = Math.min(1.0F, cuts / 0.18F) * CombatImpacts.shrineBlood(entity);
                    state.setRenderData(MARKS, new Marks(cuts, w.burns(now), w.faceBurn(now), blood,
                            entity.getUUID().hashCode()));
                });
    }

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void layers(EntityRenderersEvent.AddLayers e) {
        // Entity renderers and player skin renderers are obtained separately, so players are
        // covered by the second loop.
        for (EntityType<?> type : e.getEntityTypes()) {
            if (e.getRenderer(type) instanceof LivingEntityRenderer r) {
                r.addLayer(new TechniqueWoundsLayer<>(r));
            }
        }
        for (var skin : e.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> r = e.getPlayerRenderer(skin);
            if (r != null) r.addLayer(new TechniqueWoundsLayer<>(r));
        }
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state,
            float limbRot, float limbAmount) {
        boolean blood = ClientConfig.bloodEffects();
        BeamMarks beams = state.getRenderData(BEAMS);
        Marks m = state.getRenderData(MARKS);
        // Since && binds tighter than ||, this returns when the entity is invisible or when both
        // snapshots are null.
        if (state.isInvisible || m == null && beams == null) return;
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Beyond 48 blocks (2304 squared) nothing is drawn, not even the face burn.
        if (camera.distanceToSqr(new Vec3(state.x, state.y, state.z)) > 48 * 48) return;
        // The face burn is tested by magnitude, so either sign draws it, and only when the parent
        // model is a PlayerModel.
        if (m != null && Math.abs(m.faceBurn()) > 0.004F
                && this.getParentModel() instanceof PlayerModel model) {
            FaceScorch.draw(nodes, pose, model, light, m.faceBurn(), m.seed());
        }
        // Cuts also require the blood-effects setting; burns do not.
        boolean cut = m != null && blood && m.cuts() > 0.004F;
        boolean burn = m != null && m.burns() > 0.004F;
        if (!cut && !burn && beams == null) return;

        CutMesh.Capture capture = new CutMesh.Capture();
        // Renders the root with a fresh identity PoseStack, so the captured faces are in model
        // space. The real pose is applied later, when surface submits the overlays.
        this.getParentModel().root().render(new PoseStack(), capture, light, 0, -1);
        surface(pose, nodes, light, state, capture.cubes());
    }

    /** Whether this state has any beam, cut or burn surface marks to draw. */
    static boolean hasSurface(LivingEntityRenderState state) {
        // Uses the same 0.004 thresholds as submit, but ignores the blood setting and the face
        // burn.
        Marks m = state.getRenderData(MARKS);
        return !state.isInvisible && (state.getRenderData(BEAMS) != null
                || m != null && (m.cuts() > 0.004F || m.burns() > 0.004F));
    }

    /** Draws beam, cut and burn overlays onto captured ModelPart geometry. */
    static void surface(PoseStack pose, SubmitNodeCollector nodes, int light, LivingEntityRenderState state,
                        List<List<CutMesh.Face>> capturedCubes) {
        if (capturedCubes.isEmpty()) return;
        boolean blood = ClientConfig.bloodEffects();
        BeamMarks beams = state.getRenderData(BEAMS);
        Marks m = state.getRenderData(MARKS);
        // Burn and cut marks are per-face overlays on the same cubes as the beam wounds.
        if (beams != null) BeamWoundVisuals.draw(pose, nodes, capturedCubes, light, state, beams.marks,
                beams.now, blood);
        // Beams were drawn before this check, so beam wounds still appear when there are no cuts
        // or burns.
        boolean cut = m != null && blood && m.cuts() > 0.004F;
        boolean burn = m != null && m.burns() > 0.004F;
        if (!cut && !burn) return;

        List<CutMesh.Face> cuts = new ArrayList<>(), burns = new ArrayList<>(), rim = new ArrayList<>();
        List<CutMesh.Face> blood0 = new ArrayList<>(), film = new ArrayList<>(), flecks = new ArrayList<>();
        // Counts faces in capture order, including faces skipped below, so the seeds depend on the
        // order of faces.
        int index = 0;
        // Each quad gets deterministic marks in its own face-local coordinates, offset slightly along the
        // captured normal (0.0029-0.0055) so the decals sit just above the surface.
        for (List<CutMesh.Face> cube : capturedCubes) for (CutMesh.Face face : cube) {
            // Caps the number of faces that receive marks.
            if (index > 180) break;
            // Seeds per face: with seed 5 and index 2 the seed is 5*31 + 2*7919 = 15993, and index
            // becomes 3 after the post-increment.
            Random rand = new Random((long) m.seed() * 31L + index++ * 7919L);
            List<CutMesh.V> q = face.vertices();
            // Faces must be quads. x is corner 0, u runs to vertex 1 and v to vertex 3, so
            // face-local (s, t) from 0 to 1 spans the face.
            if (q.size() != 4) continue;
            Vec3 x = q.get(0).p();
            Vec3 u = q.get(1).p().subtract(x);
            Vec3 v = q.get(3).p().subtract(x);
            Vec3 n = q.get(0).n().normalize();
            // Skips faces with an edge shorter than about 0.07 units.
            if (u.lengthSqr() < 0.005 || v.lengthSqr() < 0.005) continue;
            if (cut) {
                // Stronger cuts add more marks per face.
                int count = 1 + (int) (m.cuts() * 3f);
                for (int i = 0; i < count; i++) {
                    double cx = 0.18 + rand.nextDouble() * 0.52;
                    double cy = 0.16 + rand.nextDouble() * 0.6;
                    double span = 0.12 + rand.nextDouble() * 0.14;
                    double slope = (rand.nextDouble() - 0.5) * 0.23;
                    // The half-height in t is scaled by 1/|v|, so a slash stays about 0.004 units
                    // thick on any face; |v| is floored at 0.08.
                    double helper = 0.004 / Math.max(0.08, v.length());
                    quad(cuts, x, u, v, n, cx - span, cy - slope - helper, cx + span, cy + slope - helper,
                            cx + span, cy + slope + helper, cx - span, cy - slope + helper, 0.0035);
                    // index has already been incremented here. The bit test skips faces where
                    // (seed + index*17) is a multiple of 8, roughly one face in eight, and the
                    // choice is deterministic.
                    if (i == 0 && m.freshBlood() > 0.014F && ((m.seed() + index * 17) & 7) != 0) {
                        // Most first cuts get a blood stain, a wet film and a short runoff streak.
                        double scale = 0.6 + 0.46 * m.freshBlood();
                        double rx = span * 1.6 * scale;
                        double ry = 0.15 * scale;
                        // This fixed 8-point radius profile gives every stain the same irregular
                        // outline, scaled per cut.
                        double[] profile = {0.75, 1.01, 0.62, 0.72, 1.0, 0.83, 0.92, 0.71};
                        patch(blood0, x, u, v, n, cx, cy + 0.035, rx, ry, profile, 0.0029);
                        quad(film, x, u, v, n, cx - span * 0.9, cy - slope - helper * 1.8, cx + span * 0.9,
                                cy + slope - helper * 1.8, cx + span * 0.9, cy + slope + helper * 2.7,
                                cx - span * 0.9, cy - slope + helper * 2.1, 0.0044);
                        // The streak runs toward +t from the cut, with a length of 0.14 to 0.33 of
                        // the face height depending on fresh blood.
                        double runoff = 0.14 + 0.19 * m.freshBlood();
                        double sx = cx + span * 0.29, sy = cy + slope * 0.22;
                        quad(blood0, x, u, v, n, sx - 0.033, sy, sx + 0.042, sy, sx + 0.025,
                                sy + runoff, sx + 0.009, sy + runoff, 0.0032);
                    }
                }
            }
            // About 72% of faces get a burn. The random values come from the same sequence after
            // the cut draws, so a different cut count moves the burn layout.
            if (burn && rand.nextFloat() < 0.72f) {
                double cx = 0.35 + rand.nextDouble() * 0.3;
                double cy = 0.3 + rand.nextDouble() * 0.4;
                double rx = 0.18 + rand.nextDouble() * 0.14;
                double ry = 0.2 + rand.nextDouble() * 0.16;
                double[] shape = new double[12];
                for (int i = 0; i < 12; i++) shape[i] = 0.7 + rand.nextDouble() * 0.3;
                // The rim is 12% larger and sits slightly lower (0.004 against 0.005), so the dark
                // burn covers it and leaves a reddish border.
                patch(rim, x, u, v, n, cx, cy, rx * 1.12, ry * 1.12, shape, 0.004);
                patch(burns, x, u, v, n, cx, cy, rx, ry, shape, 0.005);
                // Small charred flecks around the burn, snapped to a 1/16 grid.
                for (int i = 0; i < 6; i++) {
                    // Snaps to a 1/16 grid: 0.40 becomes floor(6.4)/16 = 0.375. Each fleck is a
                    // square of side 0.06.
                    double fx = Math.floor((cx + (rand.nextDouble() - 0.5) * rx * 2.3) * 16.0) / 16.0;
                    double fy = Math.floor((cy + (rand.nextDouble() - 0.5) * ry * 2.3) * 16.0) / 16.0;
                    quad(flecks, x, u, v, n, fx, fy, fx + 0.06, fy, fx + 0.06, fy + 0.06, fx, fy + 0.06,
                            0.0055);
                }
            }
        }
        // Burn groups are submitted before the blood groups.
        draw(pose, nodes, rim, OrbMath.argb(0x8F2634, m.burns() * 0.88F), light);
        draw(pose, nodes, burns, OrbMath.argb(0x21151F, m.burns() * 0.93F), light);
        draw(pose, nodes, flecks, OrbMath.argb(0x683B34, m.burns() * 0.74F), light);
        draw(pose, nodes, blood0, OrbMath.argb(0x910821, m.freshBlood() * 0.87F), light);
        // Cut opacity doubles with strength and reaches its maximum at cuts of 0.5.
        draw(pose, nodes, cuts, OrbMath.argb(0x9B1327, Math.min(1f, m.cuts() * 2f) * 0.90F), light);
        draw(pose, nodes, film, OrbMath.argb(0xDE1A33, m.freshBlood() * 0.95F), light);
    }

    private static CutMesh.V point(Vec3 x, Vec3 u, Vec3 v, Vec3 n, double s, double t, double out) {
        // Clamping s and t to 0.035 to 0.965 keeps every decal vertex inside the face. The UV is
        // fixed at 0.5, 0.5 because the texture is plain white and the colour comes from draw.
        return new CutMesh.V(x.add(u.scale(Math.clamp(s, 0.035, 0.965))).add(v.scale(Math.clamp(t, 0.035, 0.965)))
                .add(n.scale(out)), 0.5f, 0.5f, n);
    }

    /**
     * The corners are emitted in argument order, so that order sets the winding.
     */
    static void quad(List<CutMesh.Face> out, Vec3 x, Vec3 u, Vec3 v, Vec3 n,
                     double s0, double t0, double s1, double t1, double s2, double t2,
                     double s3, double t3, double out2) {
        out.add(new CutMesh.Face(List.of(
                point(x, u, v, n, s0, t0, out2), point(x, u, v, n, s1, t1, out2),
                point(x, u, v, n, s2, t2, out2), point(x, u, v, n, s3, t3, out2)), false));
    }

    /**
     * Builds one polygon with shape.length vertices, evenly spaced by angle around (cx, cy). Each
     * radius is scaled by its shape entry.
     */
    static void patch(List<CutMesh.Face> out, Vec3 x, Vec3 u, Vec3 v, Vec3 n, double cx, double cy,
                      double rx, double ry, double[] shape, double out2) {
        List<CutMesh.V> p = new ArrayList<>();
        for (int i = 0; i < shape.length; i++) {
            double a = Math.PI * 2 * i / shape.length;
            p.add(point(x, u, v, n, cx + Math.cos(a) * rx * shape[i], cy + Math.sin(a) * ry * shape[i], out2));
        }
        out.add(new CutMesh.Face(List.copyOf(p), false));
    }

    /** Submits one overlay group in a single translucent colour. */
    static void draw(PoseStack pose, SubmitNodeCollector nodes, List<CutMesh.Face> faces, int color, int light) {
        if (faces.isEmpty()) return;
        // The texture is white, so the vertex colour passed to CutMesh.draw gives the group its
        // tint and translucency.
        RenderType type = RenderTypes.entityTranslucent(BlueSphereLayer.WHITE);
        GojoLayers.submit(nodes, pose, type, 1, (p, vc) -> CutMesh.draw(faces, false, vc, p, Vec3.ZERO, color, light));
    }
}
