/*
 * Keeps a bounded, short-lived client list of slash cuts decoded from server payloads, and tracks
 * per owner entity id when a channel began and when it was last refreshed. handle parses the
 * payload's flat float array into cuts and spark bursts and refreshes the owner's channel. tick
 * expires cuts and channels after LIFE game ticks, and draw hands a snapshot of the cuts to
 * SlashStormVisuals each frame. handle and tick first call level, so a change of client level
 * discards every cached cut and channel.
 */
package com.valmetra.client;

import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.SlashStormVisuals;
import com.valmetra.network.SlashStormPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client cache of slash storm cuts and the per-owner channel state.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSlashStorm {
    /**
     * Lifetime in game ticks: cuts and channels are dropped once the game time minus born or seen
     * reaches 7. A payload arriving 7 or more ticks after the last one also starts a new channel.
     */
    public static final int LIFE = 7;
    /**
     * Upper bound on cached cuts; when it is reached, the oldest cut is evicted before a new one
     * is added.
     */
    private static final int MAX = 512;

    /**
     * The direction (dx, dy, dz) is stored as received and is not normalised; length is in (0,
     * 14]; born is the client game time of arrival; seed varies the visuals per cut.
     */
    public record Cut(float x, float y, float z, float dx, float dy, float dz, float length, long born, int seed) {}
    private static final List<Cut> CUTS = new ArrayList<>();
    /**
     * start is the game time of the first payload in an unbroken run, and seen is the game time of
     * the latest payload.
     */
    private record Channel(long start, long seen) {}
    private static final Map<Integer, Channel> CHANNELS = new HashMap<>();
    private static ClientLevel world;

    private static void level(ClientLevel next) {
        if (world != next) { CUTS.clear(); CHANNELS.clear(); world = next; }
    }

    /**
     * Returns 0 for owners in another level or without a channel. Otherwise it multiplies a
     * smoothstep rising over ticks 0 to 4 after start by one minus a smoothstep over ticks 2 to 7
     * after seen, so the pose fades out once payloads stop.
     */
    public static float channelPose(Entity owner, float partial) {
        Channel channel = owner.level() == world ? CHANNELS.get(owner.getId()) : null;
        if (channel == null) return 0f;
        long now = world.getGameTime();
        return OrbMath.smoothstep(0f, 4f, now - channel.start() + partial)
                * (1f - OrbMath.smoothstep(2f, 7f, now - channel.seen() + partial));
    }

    public static void handle(SlashStormPayload p) {
        ClientLevel current = Minecraft.getInstance().level;
        level(current);
        if (current == null) return;
        long now = current.getGameTime();
        float[] d = p.strokes();
        int sparks = 0;
        // seen is always set to now. start is kept unless the gap reaches LIFE: with last seen at
        // 100, a payload at 105 keeps the start, while one at 107 restarts it.
        CHANNELS.compute(p.ownerId(), (id, last) ->
                new Channel(last == null || now - last.seen() >= LIFE ? now : last.start(), now));
        // Each stroke is 7 floats: position, direction and length. A trailing group shorter than 7
        // floats is ignored.
        for (int i = 0; i + 7 <= d.length; i += 7) {
            boolean finite = true;
            for (int j = 0; j < 7; j++) finite &= Float.isFinite(d[i + j]);
            // Rejects strokes with a non-finite value, a length outside (0, 14], or a squared
            // direction length below 0.0001.
            if (!finite || d[i + 6] <= 0f || d[i + 6] > 14f
                    || d[i + 3] * d[i + 3] + d[i + 4] * d[i + 4]
                    + d[i + 5] * d[i + 5] < .0001f) continue;
            if (CUTS.size() >= MAX) CUTS.removeFirst();
            // The seed mixes the game time, the owner id and the stroke offset, so cuts from the
            // same tick still differ.
            CUTS.add(new Cut(d[i], d[i + 1], d[i + 2], d[i + 3], d[i + 4], d[i + 5],
                    d[i + 6], now, (int) now * 31 + p.ownerId() * 97 + i));
            // Only accepted strokes advance the counter, so each payload triggers at most 12
            // photon bursts.
            if (sparks++ < 12) {
                PhotonAnchors.burst(PhotonAnchors.SLASH_CUT, new Vec3(d[i], d[i + 1], d[i + 2]),
                        new Vector3f(d[i + 3], d[i + 4], d[i + 5]), (int) now * 31 + i, d[i + 6]);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        ClientLevel current = Minecraft.getInstance().level;
        level(current);
        if (current != null) {
            CUTS.removeIf(s -> current.getGameTime() - s.born >= LIFE);
            CHANNELS.values().removeIf(channel -> current.getGameTime() - channel.seen() >= LIFE);
        }
    }

    @SubscribeEvent public static void draw(SubmitCustomGeometryEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CUTS.isEmpty()) return;
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        // A copy of the list is passed, so the renderer works on a fixed snapshot.
        SlashStormVisuals.draw(buffers::getBuffer, new PoseStack().last(), List.copyOf(CUTS),
                e.getLevelRenderState().cameraRenderState.pos, mc.level.getGameTime(),
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        buffers.submit(e.getSubmitNodeCollector(), e.getPoseStack());
    }

    private ClientSlashStorm() {}
}
