package com.valmetra.client.render;

import com.valmetra.client.ClientBisect;
import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.client.anim.DaburaKickAnimations;
import com.valmetra.client.anim.TojiDashAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Motion effects on avatars, captured through {@link TojiMotionFx}:
 *
 * <ul>
 *   <li>Flight visuals while {@link ClientSpatialMovement#lightFlight} is active.</li>
 *   <li>A glow at the kicking foot during a {@link DaburaKickAnimations} kick,
 *       skipped while a bisection pose is shown.</li>
 *   <li>An after-image during a dash (spear form when the dash pose asks for it) or a
 *       leap from {@link TojiDashAnimations}.</li>
 *   <li>An after-image while a {@link QuickVoidTrail} boost is active and the player
 *       is actually moving.</li>
 * </ul>
 */
public final class TojiAfterimageLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public TojiAfterimageLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        // No effects are drawn in the shadow pass.
        if (state.isInvisible || ShaderPackCompat.shadowPass()) {
            return;
        }
        // -1 means the state carries no entity id, so no entity can be looked up.
        Integer entityId = state.getRenderDataOrDefault(ClientPunchImpact.ENTITY_ID, -1);
        if (entityId < 0) {
            return;
        }
        // Null while no level is loaded; the flight check then fails on the instanceof.
        Entity entity = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(entityId);

        if (entity instanceof Player flyer && ClientSpatialMovement.lightFlight(flyer)) {
            DaburaFlightVisuals.submit(pose, collector, getParentModel(), flyer);
        }

        // Kick glow, skipped while a bisection pose is shown.
        DaburaKickAnimations.Pose kick = state.getRenderData(DaburaKickAnimations.KICK);
        if (kick != null && state.getRenderData(ClientBisect.POSE) == null) {
            kickGlow(pose, collector, kick);
        }

        float[] dash = state.getRenderData(TojiDashAnimations.POSE);
        float[] leap = state.getRenderData(TojiDashAnimations.LEAP);
        boolean dashWake = dash != null && dash[0] > 0.3f;
        // The length check guards the dash[3] read for shorter pose arrays.
        boolean spear = dashWake && dash.length > 3 && dash[3] > 0.5f;
        boolean skyStep = leap != null && leap[0] > 0.5f && leap[1] < 7f && leap[2] > 0f;
        // Dash and leap effects take priority; returning here prevents a boost after-image on the
        // same frame.
        if (dashWake || skyStep) {
            TojiMotionFx.capture(entityId, getParentModel().root(), pose, spear, null);
            return;
        }
        // Quick-void boost: only while actually moving.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof Player player)
                || !QuickVoidTrail.boosted(player)) {
            return;
        }
        // No trail for the camera's own player in first person.
        if (!player.isAlive() || player.isPassenger() || player.isSpectator()
                || (player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson())) {
            return;
        }
        // Motion since the previous tick: the current position minus the position at partial tick
        // 0.
        Vec3 move = player.position().subtract(player.getPosition(0f));
        // At least about 0.055 blocks of horizontal motion, and under 4 blocks in total so that
        // teleports leave no trail.
        if (move.horizontalDistanceSqr() > 3e-3 && move.lengthSqr() < 16) {
            TojiMotionFx.capture(entityId, getParentModel().root(), pose, false, state);
        }
    }

    private void kickGlow(PoseStack pose, SubmitNodeCollector collector, DaburaKickAnimations.Pose kick) {
        PlayerModel model = getParentModel();
        // Paired with popPose below, so the leg transforms do not leak into later layers.
        pose.pushPose();
        model.root().translateAndRotate(pose);
        (kick.left() ? model.leftLeg : model.rightLeg).translateAndRotate(pose);
        // Move to the foot in the leg's frame.
        pose.translate(0.0, 0.67, -0.055);

        // Weight 1 gives 0.42 with no reach and 1.0 at full reach.
        float w = kick.weight() * (0.42f + 0.58f * kick.reach());
        GojoLayers.submit(collector, pose, GojoShaders.filament(), 3, (ps, buf) -> {
            Vector3f o = new Vector3f();
            Vector3f ux = new Vector3f(1f, 0f, 0f);
            Vector3f uy = new Vector3f(0f, 0.33f, 0.94f); // slightly tilted ring plane
            OrbGeometry.ring(buf, ps, o, ux, uy,
                    0.16f + 0.12f * kick.reach(), 0.025f, 20,
                    OrbMath.argb(0xFFCC6E, w), 0.018f, 3f, 2f * kick.reach());
            OrbGeometry.sphere(buf, ps, 0f, 0f, 0f, 0.095f + 0.035f * kick.reach(), 8, 12,
                    o, 0xFFF1B9, w * 0.8f, f -> 1f, 0f, 0f);
        });
        pose.popPose();
    }
}
