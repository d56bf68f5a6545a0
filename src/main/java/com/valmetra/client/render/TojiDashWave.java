package com.valmetra.client.render;

import com.valmetra.client.ClientTojiDash;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Ground wave under dashing players: for every visible, living player within 96 blocks
 * whose dash is not a light one, draws a {@link SpearWind#groundWave} from the
 * {@link ClientTojiDash} pose.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TojiDashWave {

    private TojiDashWave() {
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getLevelRenderState().cameraRenderState.pos;

        for (AbstractClientPlayer player : mc.level.players()) {
            if (player.isInvisible() || !player.isAlive()) {
                continue;
            }
            // With no local player there is no distance cull.
            if (mc.player != null && player.distanceToSqr(mc.player) > 96.0 * 96.0) {
                continue;
            }
            // Checked before pose so light dashes skip the pose computation.
            if (ClientTojiDash.light(player)) {
                continue; // light dashes get no wave
            }
            float[] s = ClientTojiDash.pose(player, pt);
            // A near-zero first value means no visible wave.
            if (s[0] < 0.005f) {
                continue;
            }
            // Interpolated position relative to the camera, just above the ground.
            Vec3 pos = player.getPosition(pt).subtract(camPos).add(0, 0.055, 0);
            Vector3f origin = new Vector3f((float) pos.x, (float) pos.y, (float) pos.z);
            SpearWind.groundWave(event.getSubmitNodeCollector(), event.getPoseStack(), origin, s[1], s[0]);
        }
    }
}
