/*
 * Keeps the latest server report of Six Eyes targets keyed by network entity id, replaced whole on
 * each payload, and draws health and energy labels above each target. target() is the gate used
 * here and by SixEyesAura: it returns a report only for the current level, at most 15 game ticks
 * old, for an entity currently seen, and with a matching UUID. State is also cleared on logout.
 */
package com.valmetra.client;

import com.valmetra.client.render.OrbMath;
import com.valmetra.energy.CursedAuraPalette;
import com.valmetra.network.SixEyesTargetsPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Live labels projected over Six Eyes targets, with energy colored by palette. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesIndicators {

    private static final Map<Integer, SixEyesTargetsPayload.Target> TARGETS = new HashMap<>();
    /**
     * Level the report came from, compared by identity; null after a clear, so target() returns
     * null until a payload is accepted.
     */
    private static Object level;
    /**
     * Game time when the report arrived, used for the staleness check.
     */
    private static long receivedAt;

    private SixEyesIndicators() {}

    public static void clear() {
        TARGETS.clear();
        level = null;
    }

    public static void handle(SixEyesTargetsPayload payload) {
        // Clears first, so a payload rejected below leaves no targets at all.
        clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !ClientSixEyes.perceptionEnabled()
                || !payload.dimension().equals(mc.level.dimension().toString())) return;
        level = mc.level;
        receivedAt = mc.level.getGameTime();
        for (SixEyesTargetsPayload.Target target : payload.targets()) {
            TARGETS.put(target.entityId(), target);
        }
    }

    public static SixEyesTargetsPayload.Target target(LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        // A report older than 15 ticks counts as gone, so labels and energy vanish if updates
        // stop.
        if (entity == null || mc.level != level || mc.level == null
                || mc.level.getGameTime() - receivedAt > 15L || !ClientSixEyes.sees(entity)) return null;
        SixEyesTargetsPayload.Target value = TARGETS.get(entity.getId());
        // The UUID check keeps a report from applying to a different entity that now has the same
        // numeric id.
        return value != null && value.uuid().equals(entity.getUUID()) ? value : null;
    }

    /**
     * Whole values print without a decimal and others with one, using Locale.ROOT: 3.0 gives "3",
     * 2.5 gives "2.5".
     */
    public static String number(float value) {
        return value == Math.floor(value) ? String.valueOf((int) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != level || mc.player == null
                || !ClientSixEyes.perceptionEnabled()
                || mc.gameRenderer.gameRenderState().guiRenderState.isHudHidden) return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack poses = event.getPoseStack();
        OrderedSubmitNodeCollector collector = event.getSubmitNodeCollector().order(32);
        for (SixEyesTargetsPayload.Target entry : TARGETS.values()) {
            if (!(mc.level.getEntity(entry.entityId()) instanceof LivingEntity entity)
                    || target(entity) == null) continue;
            // Distance over 8 clamped to 1..4 keeps far labels readable: at 20 blocks the scale is
            // 0.023 × 2.5 = 0.0575.
            float size = 0.023f * (float) Math.max(1, Math.min(4, entity.distanceTo(mc.player) / 8.0));
            // Raises the label 0.72 above the head plus 13 scaled units, matching the health
            // line's −13 offset.
            Vec3 point = entity.getPosition(partial).add(0, entity.getBbHeight() + 0.72
                    + 13f * size, 0).subtract(camera.pos);
            poses.pushPose();
            poses.translate(point.x, point.y, point.z);
            poses.mulPose(camera.orientation);
            // The negative y scale turns text upright, since text coordinates grow downward.
            poses.scale(size, -size, size);
            // Halved values show hearts: health 20 becomes "10".
            MutableComponent health = Component.translatable("label.valmetra.six_eyes.health",
                    number(entry.health() / 2f), number(entry.maxHealth() / 2f));
            if (entry.absorption() > 0f) health.append(Component.literal(" +" + number(entry.absorption() / 2f)));
            MutableComponent energy = Component.translatable("label.valmetra.six_eyes.energy",
                    number(entry.energy()));
            // Each line is centered by half its width; health sits one line above energy.
            collector.submitText(poses, -mc.font.width(health) / 2f, -13f,
                    health.getVisualOrderText(), true, Font.DisplayMode.SEE_THROUGH, 0xF000F0,
                    0xFFFFD5DF, 0xEE07101B, 0);
            collector.submitText(poses, -mc.font.width(energy) / 2f, 0f,
                    energy.getVisualOrderText(), true, Font.DisplayMode.SEE_THROUGH, 0xF000F0,
                    0xFF000000 | OrbMath.mixRgb(CursedAuraPalette.byId(entry.auraKind()).rgb, 0xFFFFFF, 0.58f),
                    0xEE07101B, 0);
            poses.popPose();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
