/*
 * Renders the purple sphere entity through AzureLib, with every visual drawn procedurally by the
 * inner layer rather than by the model. Each frame the layer turns world positions into offsets
 * from the interpolated entity position, collects geometry in one buffer set, and submits it in a
 * finally block, so whatever was queued is still flushed if drawing throws. While the entity is
 * casting, it draws the blue and red orbs merging near the owner and publishes their anchors. Once
 * the sphere is fired, it draws the sphere, with size, alpha and flash taken from time since
 * firing and dissipation progress, plus the trail, shockwaves, afterglow and Black Flash aura.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientBlackFlash;
import com.valmetra.client.anim.CastAnimations;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.visual.EffectTiming;
import com.valmetra.visual.PurpleFade;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** AzureLib renderer for the purple sphere. The visuals are drawn procedurally by {@link PurpleLayer}
 *  through {@link PurpleVisuals}/{@link PurpleImpulseVisuals}, on top of {@link InfinityRippleRenderer#MODEL}. */
public class PurpleRenderer extends AzEntityRenderer<PurpleEntity> {

    public PurpleRenderer(EntityRendererProvider.Context context) {
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new PurpleLayer())
                // Procedural VFX only — no model shadow.
                .setShadowRadius(0f)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    /** Cull box inflated by the ability range so the far-reaching effects are not culled early. */
    @Override
    protected AABB getBoundingBoxForCulling(PurpleEntity purple) {
        // inflate grows every side by the same amount, so a range of 10 widens the box by 16
        // blocks in each direction.
        return purple.getBoundingBox().inflate(purple.stats().range() + 6.0D);
    }

    /** Draws the two-orb cast while casting, otherwise the fired sphere with its trail and shockwaves. */
    private static final class PurpleLayer implements AzRenderLayer<UUID, PurpleEntity> {
        /**
         * Per-bone hooks do nothing; all drawing happens in render.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, PurpleEntity> ctx) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, PurpleEntity> ctx, AzBone bone) {}

        @Override public void render(AzRendererPipelineContext<UUID, PurpleEntity> ctx) {
            PurpleEntity purple = ctx.animatable();
            float pt = ctx.partialTick();
            Minecraft mc = Minecraft.getInstance();
            Vec3 epv = purple.getPosition(pt);
            Camera cam = mc.gameRenderer.mainCamera();
            Vec3 cpv = cam.position();
            // The camera as an offset from the entity, which the visuals use for facing and
            // distance.
            Vector3f camRel = rel(cpv, epv);
            Vector3fc left = cam.leftVector();
            Vector3fc up = cam.upVector();
            PoseStack ps = ctx.poseStack();

            GojoLayers.Buffers b = new GojoLayers.Buffers();
            PoseStack.Pose pose = ps.last();
            RedVisuals.Target tgt = b.target(pose);
            try {
                drawPurpleEntity(ctx, purple, pt, mc, epv, cam, camRel, left, up, ps, b, tgt);
            } finally {
                // Submitting in finally flushes queued geometry even when a draw call throws.
                b.submit(ctx.multiBufferSource());
            }
        }

        private static void drawPurpleEntity(AzRendererPipelineContext<UUID, PurpleEntity> ctx,
                                             PurpleEntity purple, float pt, Minecraft mc, Vec3 epv,
                                             Camera cam, Vector3f camRel, Vector3fc left, Vector3fc up,
                                             PoseStack ps, GojoLayers.Buffers b, RedVisuals.Target tgt) {
            // Fractional age keeps animation smooth between ticks, and seeding from the entity id
            // keeps noise stable for each sphere across frames.
            float age = purple.tickCount + pt;
            int seed = purple.getId();
            float stat = purple.visualScale();
            float growth = PurpleView.growth(purple.variant());

            if (purple.isCasting()) {
                Player caster = purple.getOwnerPlayer();
                // With no owner player, a casting sphere draws nothing but still returns below.
                if (caster != null) {
                    // The owner's own first-person view gets no cast visuals from this renderer.
                    boolean selfInFirst = mc.player != null && purple.getOwnerEntityId() == mc.player.getId()
                            && mc.options.getCameraType().isFirstPerson();
                    if (!selfInFirst) {
                    float cTicks = purple.castAge(pt);
                    Vec3 blueWorld = PurpleCast.orbPoint(caster, true, cTicks, pt);
                    Vec3 redWorld = PurpleCast.orbPoint(caster, false, cTicks, pt);
                    Vec3 holdWorld = PurpleEntity.holdPoint(caster, pt);
                    Vector3f blue = rel(blueWorld, epv);
                    Vector3f red = rel(redWorld, epv);
                    Vector3f hold = rel(holdWorld, epv);
                    drawCast(tgt, blue, red, hold, left, up, camRel, cTicks, age, seed,
                            purple.isAmplified(), stat, purple.is200());
                    // Entity-to-camera translation for the published cast anchors.
                    Vec3 cpv = cam.position();
                    // Pure translation from entity to camera: an entity at (10,64,5) seen from
                    // (8,65,5) gives (2,-1,0).
                    Matrix4f mvInv = new Matrix4f().translation((float) (epv.x - cpv.x),
                            (float) (epv.y - cpv.y), (float) (epv.z - cpv.z));
                    CastAnimations.publishCastAnchors(mvInv, purple, blue, red, hold, cTicks,
                            PurpleCast.blueForm(cTicks), PurpleCast.redForm(cTicks), PurpleCast.merge(cTicks),
                            PurpleCast.form(cTicks), false);
                    // Black Flash cast-buff overlay: an aura biased to the sphere before launch.
                    if (ClientBlackFlash.isBuffed(purple.getOwnerEntityId())) {
                        float f = PurpleCast.form(cTicks);
                        // Past 30% formation the aura centres on the hold point; before that it
                        // sits at the midpoint of the two orbs.
                        Vector3f cen = f > 0.3f ? hold : new Vector3f(blue).add(red).mul(0.5f);
                        // The radius never drops below 0.35: with f=0.5, stat=1 and growth=1.1 the
                        // product is about 0.29, so 0.35 is used.
                        BlackFlashVisuals.drawAura(tgt, cen, Math.max(0.35f, 0.52919996f * f * stat * growth), camRel, age, seed, 1f);
                    }
                    } // !selfInFirst
                }
                // A casting sphere never reaches the fired-sphere drawing below.
                return;
            }

            // Clamped so negative values from sinceFired cannot shrink or flip the launch timing.
            float since = Math.max(0f, purple.sinceFired(pt));
            float diss = purple.dissipateProgress(pt);
            // Sphere centre in entity-local space.
            Vector3f modelPos = new Vector3f(0f, purple.getBbHeight() * 0.5F, 0f);

            boolean first = PurpleView.firstPerson(purple);
            // Base size 0.42, cut to 80% in first person, with launch growth delayed by one tick
            // after firing.
            float vs = EffectTiming.launchSize(0.42f * (first ? 0.8f : 1f), Math.max(0f, since - 1f));
            // Amplified spheres use the fade curve's core size; others swell linearly to 1.7 times
            // as dissipation goes from 0 to 1.
            vs *= (purple.isAmplified() ? PurpleFade.coreSize(diss) : (1f + 0.7f * diss)) * stat;
            // Adds up to 30% more size as (since-2)/10 runs from 0 to 1, that is over ticks 2 to
            // 12 after firing.
            vs *= 1f + 0.3f * EffectTiming.smooth((since - 2f) / 10f);
            if (first) {
                // Soft cap on the size so the sphere does not fill the first-person view.
                float cap = Math.max(0.1f, camRel.distance(modelPos) * 0.5F / (0.42F * 3.0F));
                // Quartic soft cap: a size equal to the cap comes out at about 0.84 of it, and
                // much larger sizes approach the cap without passing it.
                vs /= (float) Math.pow(1.0D + Math.pow(vs / cap, 4.0D), 0.25D);
            }
            float a = purple.isAmplified() ? PurpleFade.coreAlpha(diss)
                    : (float) Math.pow(1.0f - diss, 1.3f);
            // Takes the larger of a launch flash that falls from 1 to 0 over six ticks and a
            // dissipation pulse that peaks at 0.8 when diss is 0.5.
            float flash = Math.max(Math.max(0f, 1f - since / 6f), Mth01.sinPi(diss) * 0.8f);

            Vector3fc motion = null;
            Vector3fc fv = purple.getFireVelocity();
            // Motion stays null while dissipating or when velocity is near zero, which avoids
            // normalizing a zero vector.
            if (!purple.isDissipating() && fv.lengthSquared() > 1.0e-6f) motion = new Vector3f(fv).normalize();

            List<Vec3> trail = purple.getTrail();
            // At most the 16 newest trail points are used; with 20 stored, start is 4 and points 4
            // to 19 are drawn.
            int segs = Math.min(trail.size(), 16);
            float linger = purple.trailLinger(pt);
            float ta = purple.isAmplified() ? PurpleFade.trailAlpha(linger)
                    : (float) Math.pow(1.0f - linger, 1.4f);
            // Trails with one or more points but alpha at or below 0.003 are skipped as invisible.
            if (segs >= 1 && ta > 0.003f) {
                Vector3f[] pts = new Vector3f[segs + 1];
                int start = trail.size() - segs;
                pts[segs] = new Vector3f(modelPos); // sphere at the head — no gap to the core
                for (int i = 0; i < segs; i++) pts[i] = rel(trail.get(start + i), epv);
                if (first) PurpleVisuals.drawClearTrail(tgt, pts, segs + 1, camRel, age, ta, stat * growth, linger);
                else PurpleVisuals.drawTrail(tgt, pts, segs + 1, camRel, age, ta, seed, linger, purple.variant());
            }
            // Launch shockwave is drawn in third person only.
            if (!first && since < 14f && !trail.isEmpty()) {
                // The oldest stored trail point is the launch spot; the ring expands over 14 ticks
                // since firing.
                Vector3f launchPt = rel(trail.get(0), epv);
                PurpleVisuals.drawShockwave(tgt, launchPt, left, up, since / 14f, 1.2f * stat, age, growth);
            }
            if (diss > 0f) {
                // A second, larger ring at the sphere centre follows dissipation progress.
                PurpleVisuals.drawShockwave(tgt, modelPos, left, up, diss, 2.0f * stat, age, growth);
            }

            // The fifth State argument is 1.7 for is200 spheres and 1 otherwise.
            PurpleVisuals.drawPurple(tgt, modelPos, left, up, camRel, new PurpleVisuals.State(
                    age, vs, a, flash, purple.is200() ? 1.7f : 1f, seed, motion, purple.isAmplified())
                    .withGrowth(growth));
            if (purple.isAmplified() && purple.isDissipating()) {
                // Afterglow alpha follows dissipation age normalized by the entity's fade scale.
                PurpleVisuals.drawAfterglow(tgt, modelPos, camRel, age, seed, 1.26F * stat * growth * 1.3F,
                        PurpleFade.lightningAlpha(purple.dissipateAge(pt) / purple.fadeScale()));
            }
            // Projectile streaks reuse the trail alpha, cut to a quarter in first person.
            PurpleImpulseVisuals.drawProjectile(tgt, modelPos, left, up, camRel, since, ta * (first ? 0.25f : 1f),
                    purple.variant());
            // Black Flash launch buff: layer the aura over the in-flight sphere.
            if (ClientBlackFlash.isBuffed(purple.getOwnerEntityId())) {
                // The aura tracks the current sphere size and fades with the sphere's alpha.
                BlackFlashVisuals.drawAura(tgt, modelPos, 1.26f * vs * growth, camRel, age, seed, a);
            }
        }

        private static void drawCast(RedVisuals.Target tgt, Vector3f blue, Vector3f red, Vector3f hold,
                                     Vector3fc left, Vector3fc up, Vector3f camRel,
                                     float ticks, float age, int seed, boolean amplified,
                                     float stat, boolean exy) {
            // The four cast curves all come from cast ticks; holdA falls to 0 as the sphere
            // finishes forming.
            float sb = PurpleCast.blueForm(ticks);
            float sr = PurpleCast.redForm(ticks);
            float m = PurpleCast.merge(ticks);
            float charge = PurpleCast.form(ticks);
            float holdA = 1f - charge;
            // The shared orb scale is 0.34 for is200 casts and 0.61 otherwise.
            float service = stat * (exy ? 0.34f : 0.61f);
            PurpleVisuals.drawBlue(tgt, blue, left, up, camRel, age, 1.25f * service * sb * (1f - 0.6f * charge),
                    sb * holdA, seed, amplified);
            // The red orb is not drawn until its form rises above 0.001.
            if (sr > 0.001f) {
                RedVisuals.drawOrb(tgt, red, left, up, camRel, new RedVisuals.State(
                        age, sr, amplified, true, holdA, seed + 1, null, 0.56F * service));
            }
            PurpleVisuals.drawMerge(tgt, blue, red, left, up, camRel, age, m, holdA + 0.3F * charge, seed);
            // The birth point slides from the orb midpoint to the hold point as charge goes from 0
            // to 1; at charge 0.5 it is halfway.
            Vector3f birth = new Vector3f(blue).add(red).mul(0.5f).lerp(hold, charge);
            // The aura starts between the two orbs and moves to the hold point as the sphere forms.
            PurpleVisuals.drawCastAura(tgt, birth, camRel, age, seed,
                    0.52919996f * stat * PurpleView.growth(exy ? 2 : amplified ? 1 : 0),
                    sr, m, charge, PurpleCast.energy(ticks), amplified, 1f);
            // The forming sphere grows with charge, and its alpha saturates once charge reaches
            // 0.625.
            if (charge > 0.001F) {
                PurpleVisuals.drawPurple(tgt, hold, left, up, camRel, new PurpleVisuals.State(
                        age, 0.42f * charge * stat, Math.min(1f, charge * 1.6f),
                        PurpleCast.impact(ticks), PurpleCast.energy(ticks) * (exy ? 1.7f : 1f), seed, null, amplified)
                        .withGrowth(PurpleView.growth(exy ? 2 : amplified ? 1 : 0)));
            }
        }

        private static Vector3f rel(Vec3 p, Vec3 epv) {
            return new Vector3f((float) (p.x - epv.x), (float) (p.y - epv.y), (float) (p.z - epv.z));
        }
    }

    private static final class Mth01 {
        /**
         * Returns 0 outside the open interval (0,1) and peaks at 1 when t is 0.5.
         */
        static float sinPi(float t) { return t <= 0f || t >= 1f ? 0f : (float) Math.sin(t * Math.PI); }
    }
}
