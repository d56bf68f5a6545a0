package com.valmetra.client.render;

import com.valmetra.client.ClientBlackFlash;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.entity.RedEntity;
import com.valmetra.visual.EffectTiming;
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

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Red renderer: the orb, its Black Flash aura and the amplified trail are all
 *  drawn by {@link RedLayer}; the model itself only carries the layer. */
public class RedRenderer extends AzEntityRenderer<RedEntity> {
    public RedRenderer(EntityRendererProvider.Context context) {
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
            .addRenderLayer(new RedLayer())
            .setShadowRadius(0f)
            .withLodConfig(AzLodConfig.DISABLED)
            .build(), context);
    }

    /** The orb draws well outside the entity box, so cull on an inflated box
     *  (larger when amplified). */
    @Override
    protected AABB getBoundingBoxForCulling(RedEntity entity) {
        // The orb draws past the entity box, so the cull box grows by 3 blocks on every side, or 6
        // when amplified; a 0.5-wide box becomes 6.5 or 12.5 wide.
        return entity.getBoundingBox().inflate(entity.isAmplified() ? 6.0 : 3.0);
    }

    /** Draws the Red orb in entity-local coordinates: at the owner's hand while
     *  held, at the entity's centre otherwise. */
    private static final class RedLayer implements AzRenderLayer<UUID, RedEntity> {
        @Override public void preRender(AzRendererPipelineContext<UUID, RedEntity> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, RedEntity> context, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, RedEntity> context) {
            RedEntity red = context.animatable();
            float pt = context.partialTick();
            Minecraft mc = Minecraft.getInstance();
            // The interpolated entity position is the origin of every local coordinate below,
            // since the pose stack sits at the entity.
            Vec3 entity = red.getPosition(pt);
            Vec3 orb;
            if (red.isHeld()) {
                Player owner = red.getOwnerPlayer();
                // A held orb whose owner player cannot be resolved draws nothing and registers no
                // Photon anchor.
                if (owner == null) return;
                // The local owner in first person does not see the held orb here.
                if (mc.player != null && red.getOwnerEntityId() == mc.player.getId() && mc.options.getCameraType().isFirstPerson())
                    return;
                orb = RedEntity.holdPoint(owner, pt);
            } else {
                // A free orb is centred half its box height above the entity position.
                orb = entity.add(0, red.getBbHeight() * 0.5, 0);
            }
            Camera camera = mc.gameRenderer.mainCamera();
            Vec3 cam = camera.position();
            // Photon anchor for the held orb, keyed by entity id, camera-relative.
            if (red.isHeld()) {
                Vec3 a = orb;
                // The key includes the entity id so that each held orb gets its own anchor;
                // amplification is passed as 1 or 0.
                PhotonAnchors.anchor("red:" + red.getId(), PhotonAnchors.RED_HELD,
                    red.isAmplified() ? 1 : 0, red.getFormProgress(pt),
                    new Vector3f((float)(a.x - cam.x), (float)(a.y - cam.y), (float)(a.z - cam.z)),
                    false, red);
            }
            // Orb centre and camera in entity-local coordinates.
            Vector3f center = new Vector3f((float)(orb.x - entity.x), (float)(orb.y - entity.y), (float)(orb.z - entity.z));
            // The camera is taken relative to the same origin as the centre, because the geometry
            // calls compare the two directly.
            Vector3f cam2 = new Vector3f((float)(cam.x - entity.x), (float)(cam.y - entity.y), (float)(cam.z - entity.z));
            // Flight heading of a fired orb; null when there is no usable vector.
            Vector3fc bias = null;
            if (red.isFired()) {
                Vector3fc fv = red.getFireVelocity();
                // Below a squared length of 1e-6 (speed under 0.001) the vector is too short to
                // normalise reliably, so no heading is passed.
                if (fv.lengthSquared() > 1.0e-6f) bias = new Vector3f(fv).normalize();
            }
            PoseStack.Pose pose = context.poseStack().last();
            GojoLayers.Buffers buf = new GojoLayers.Buffers();
            RedVisuals.Target target = buf.target(pose);
            // The held first-person case has already returned, so this only affects a fired or
            // free orb.
            boolean firstPerson = mc.player != null && red.getOwnerEntityId() == mc.player.getId()
                    && mc.options.getCameraType().isFirstPerson();
            // Size of the fired orb over its flight, starting smaller for the
            // local first-person owner.
            float flyAge = red.isFired() ? Math.max(0f, red.ticksSinceFired() + pt - 1f) : 0f;
            // Scale stays 1 while the orb is not fired.
            float scale = red.isFired() ? EffectTiming.launchSize(firstPerson ? 0.30f : 1f, flyAge) : 1f;
            RedVisuals.State state = new RedVisuals.State(
                red.tickCount + pt, red.getFormProgress(pt), red.isAmplified(), red.isHeld(),
                1f, red.getId(), bias, scale, flyAge);
            RedVisuals.drawOrb(target, center, camera.leftVector(), camera.upVector(), cam2, state);
            // Black Flash aura while the owner is buffed.
            if (ClientBlackFlash.isBuffed(red.getOwnerEntityId())) {
                // The aura radius follows the smoothed form progress. With a smoothed value of 1
                // and scale 1 it is 0.75, or about 1.05 when amplified.
                float r = (red.isAmplified() ? 1.3949999f : 1.0f)
                    * OrbMath.smootherstep(state.form()) * 0.75f * scale;
                BlackFlashVisuals.drawAura(target, center, r, cam2, red.tickCount + pt, red.getId(), 1f);
            }
            // Only an amplified, fired orb leaves a trail.
            if (red.isAmplified() && red.isFired()) drawTrail(red, pose, buf, entity, cam2);
            // Everything drawn into buf, including the aura and trail, is submitted here, so any
            // new drawing must come before this call.
            buf.submit(context.multiBufferSource());
        }

        /** Ribbon trail along the recorded positions, ending at the orb centre:
         *  a wide glow under a thin line, plus a warp ribbon when distortion is on. */
        private static void drawTrail(RedEntity red, PoseStack.Pose pose, GojoLayers.Buffers buf, Vec3 entity, Vector3f cam2) {
            List<Vec3> trail = red.getTrail();
            // At least two points are required; this also keeps n - 1 above zero for the divisions
            // below.
            if (trail.size() < 2) return;
            int n = trail.size();
            Vector3f[] pts = new Vector3f[n];
            // The last recorded position is skipped because the head is replaced by the orb
            // centre.
            for (int i = 0; i < n - 1; i++) {
                Vec3 p = trail.get(i);
                pts[i] = new Vector3f((float) (p.x - entity.x), (float) (p.y - entity.y), (float) (p.z - entity.z));
            }
            // The head of the trail sits at the orb centre.
            pts[n - 1] = new Vector3f(0f, red.getBbHeight() * 0.5f, 0f);
            float[] widths = new float[n];
            int[] colors = new int[n];
            float[] glowWidths = new float[n];
            int[] glowColors = new int[n];
            for (int i = 0; i < n; i++) {
                // t runs from 0 at the oldest point to 1 at the head.
                float t = (float) i / (n - 1);
                // Line width grows quadratically, from 0.045 at the tail to about 0.42 at the
                // head.
                widths[i] = (0.05f + 0.42f * t * t) * 0.9f;
                colors[i] = OrbMath.argb(OrbMath.mixRgb(0xFF3020, 0xFF3026, t), 0.85f * t);
                // Glow width grows linearly, from 0.18 at the tail to 1.08 at the head; its alpha
                // rises from 0 to 0.25.
                glowWidths[i] = (0.2f + 1.0f * t) * 0.9f;
                glowColors[i] = OrbMath.argb(0xEE1016, 0.25f * t);
            }
            OrbGeometry.ribbon(buf.getBuffer(GojoShaders.ribbon(BlueSphereLayer.WHITE)), pose, pts, glowWidths,
                glowColors, n, cam2, 1f, red.getId() * 7.3f, true);
            OrbGeometry.ribbon(buf.getBuffer(GojoShaders.ribbon(BlueSphereLayer.LINE)), pose, pts, widths, colors,
                n, cam2, 1f, red.getId() * 7.3f, true);
            // Warp ribbon, widening toward the head; the glow arrays are reused.
            if (GojoShaders.distortion()) {
                // Overwrites the glow arrays, so this must stay after the glow ribbon call above
                // that reads them.
                for (int i = 0; i < n; i++) {
                    float head = i / (n - 1f);
                    // Warp width runs from 0.08 at the tail to 1.11 at the head.
                    glowWidths[i] = 0.08f + 1.03f * head;
                    glowColors[i] = GojoShaders.warp(0.56f, -0.28f, 0.39f, 0.57f * head * head);
                }
                OrbGeometry.ribbon(buf.getBuffer(GojoShaders.warpRibbon()), pose, pts, glowWidths, glowColors, n,
                    cam2, 1f, red.getId() * 7.3f, true);
            }
        }
    }
}
