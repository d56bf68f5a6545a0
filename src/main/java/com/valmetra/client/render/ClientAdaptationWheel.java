/*
 * Draws the worn Adaptation wheel above nearby players each frame and eases its turn angle
 * separately for each player. render runs on every custom-geometry submission and skips players
 * who should not show a wheel. For the rest it places the model above the head, or along the
 * knockout drop toward the landing spot. Its yaw comes from angle, which smooths it across frames
 * through the shared ANGLES map, and logout clears that map so angles do not carry into another
 * session.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.ability.WheelMemory;
import com.valmetra.client.ClientKnockout;
import com.valmetra.item.SorcererEquipment;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Renders the Adaptation wheel hovering above players who wear it, dropping
 * toward its landing spot when the player is knocked out.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientAdaptationWheel {
    /**
     * Easing state per player: the shown angle, the time of the last update and the count last
     * eased toward.
     */
    private static final class Turn {
        float angle;
        float time;
        int count;

        Turn(int count, float now) {
            this.count = count;
            time = now;
            // A new entry starts already at its target, an eighth turn (π/4) per count.
            angle = count * 3.1415927F / 4.0F;
        }
    }

    private static final Map<UUID, Turn> ANGLES = new HashMap<>();
    /**
     * One model part serves all players, so its pose is reset before each draw.
     */
    private static final ModelPart MODEL = AdaptationWheelModel.standalone();

    /**
     * Eases the wheel toward an eighth turn per count instead of snapping to
     * the counter; a lower count resets it at once.
     */
    public static float angle(UUID id, int count, float now) {
        var turn = ANGLES.computeIfAbsent(id, k -> new Turn(count, now));
        // Elapsed time is clamped to 0..2, so a long gap cannot jump the wheel and a backward
        // clock leaves it still.
        float dt = Math.clamp(now - turn.time, 0.0F, 2.0F);
        turn.time = now;
        if (count < turn.count) turn.angle = count * 3.1415927F / 4.0F;
        turn.count = count;
        float target = count * 3.1415927F / 4.0F;
        // Exponential ease: with dt = 1 the wheel closes 1 - e^-0.4 ≈ 33% of the remaining gap.
        turn.angle += (target - turn.angle) * (1.0F - (float) Math.exp(-dt * 0.4));
        return turn.angle;
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent e) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = e.getLevelRenderState().cameraRenderState;
        for (AbstractClientPlayer player : mc.level.players()) {
            float drop = ClientKnockout.wheelDrop(player.getId(), pt);
            // Skips players without the wheel, invisible players, those beyond 64 blocks, and the
            // local player in first person unless the wheel has started dropping.
            if (!SorcererEquipment.wheel(player) || player.isInvisible()
                    || player.distanceToSqr(mc.player) > 64.0 * 64.0
                    || (drop < 0.01F && player == mc.player && mc.options.getCameraType() == CameraType.FIRST_PERSON)) continue;
            ItemStack wheel = player.getItemBySlot(EquipmentSlot.HEAD);
            if (WheelMemory.summoned(wheel)) continue;
            // The hover point is 0.28 above the bounding box; drop blends it toward the landing
            // spot when one is known, and the result is made camera-relative.
            Vec3 head = player.getPosition(pt).add(0.0, player.getBbHeight() + 0.28, 0.0);
            Vec3 landing = ClientKnockout.wheelLanding(player.getId());
            Vec3 at = (landing == null ? head : head.lerp(landing, drop)).subtract(camera.pos);
            // Game time plus partial tick lets the easing advance between ticks.
            float yaw = angle(player.getUUID(), WheelMemory.turns(wheel),
                    mc.level.getGameTime() + pt);
            PoseStack poses = e.getPoseStack();
            poses.pushPose();
            poses.translate(at.x, at.y, at.z);
            // Tilts up to 0.2 radians as the wheel drops, then scales to 0.65 with y flipped.
            poses.mulPose(Axis.ZP.rotation(0.2F * drop));
            poses.scale(0.65F, -0.65F, 0.65F);
            GojoLayers.submit(e.getSubmitNodeCollector(), poses,
                    RenderTypes.entityCutout(ValmeTra.id("textures/entity/mahoraga.png")),
                    2, (pose, vc) -> {
                        // The callback receives its own pose, so a fresh PoseStack is built on it,
                        // and the shared MODEL is reset before this player's yaw is applied.
                        var draw = new PoseStack();
                        draw.last().set(pose);
                        MODEL.resetPose();
                        MODEL.getChild("wheel").yRot = yaw;
                        // full-bright light
                        MahoragaMesh.draw(MODEL, draw, vc, 0xF000F0,
                                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                    });
            poses.popPose();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        ANGLES.clear();
    }

    private ClientAdaptationWheel() {
    }
}
