/*
 * Keeps a per-player client copy of simple-domain state from server packets, advances its own
 * pause-aware tick counter, and draws each player's dome through SimpleDomainVisuals during custom
 * geometry submission. handle records when the active flag flips, measured on that counter, and
 * clamps durability into 0..maximum. tick advances the counter and drops closed states after the
 * close animation, and render turns the same counter into a 0..1 open fraction. The lookup methods
 * serve other code, and the map is cleared on logout or when no level exists.
 */
package com.valmetra.client;

import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.client.render.SimpleDomainVisuals;
import com.valmetra.network.SimpleDomainStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client mirror of each player's simple domain state: the dome eases
 * open/closed over 7 ticks and carries its durability for shielding.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSimpleDomain {
    /**
     * changedAt is a value of the local ticks counter, not the level's game time.
     */
    private record State(boolean active, long changedAt, float durability, float maximum) {}

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static long ticks;

    private ClientSimpleDomain() {}

    public static void handle(SimpleDomainStatePayload payload) {
        State was = STATES.get(payload.playerId());
        if (was == null && !payload.active()) return;
        // The timestamp moves only when active flips, so a durability update mid-animation does
        // not restart the 7-tick ease.
        long changed = was == null || was.active() != payload.active() ? ticks : was.changedAt();
        float maximum = Math.max(0, payload.maximum());
        // Example: durability 12 with maximum 10 stores 10. A negative maximum becomes 0, which
        // forces durability to 0 and makes shields false.
        float durability = Math.clamp(payload.durability(), 0, maximum);
        STATES.put(payload.playerId(), new State(payload.active(), changed, durability, maximum));
    }

    public static boolean active(UUID id) {
        State state = STATES.get(id);
        return state != null && state.active();
    }

    public static float durability(UUID id) {
        State state = STATES.get(id);
        return state == null ? 0 : state.durability();
    }

    public static float maximum(UUID id) {
        State state = STATES.get(id);
        return state == null ? 0 : state.maximum();
    }

    /** The player's domain is standing AND still has durability left. */
    public static boolean shields(UUID id) {
        return active(id) && durability(id) > 0;
    }

    private static float open(State state, float pt) {
        // Example: a domain opened at tick 100 gives 0.5 at tick 103 with pt 0.5. While closing, 1
        // - t runs the same curve backwards.
        float t = Math.clamp((ticks - state.changedAt() + pt) / 7.0f, 0, 1);
        return state.active() ? t : 1 - t;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            STATES.clear();
            return;
        }
        // While the game is paused the counter stops, which freezes the open and close animations.
        if (mc.isPaused()) return;
        ticks++;
        // Closed states linger for 8 ticks, one past the 7-tick close, so the fade can finish
        // before removal.
        STATES.values().removeIf(state -> !state.active() && ticks - state.changedAt() > 8);
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    static void render(SubmitCustomGeometryEvent event) {
        // No domains standing: nothing to submit.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || STATES.isEmpty()) return;
        if (ShaderPackCompat.shadowPass()) return;

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float time = mc.level.getGameTime() + pt;

        RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(event.getSubmitNodeCollector(),
                event.getPoseStack(), type, drawer::accept);
        for (AbstractClientPlayer player : mc.level.players()) {
            State state = STATES.get(player.getUUID());
            // Spectators never draw. Dead players draw only while their domain is still active.
            if (state == null || player.isSpectator()
                    || !player.isAlive() && !state.active()) continue;
            float open = open(state, pt);
            if (open <= 0.003f) continue;
            // Anchored at the player's feet, camera-relative.
            Vector3f feet = player.getPosition(pt).subtract(camera).toVector3f();
            boolean firstPerson = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            // Ticks since the domain opened, or -1 while closing.
            float sinceOn = state.active() ? ticks - state.changedAt() + pt : -1f;
            // The integer argument is derived from the entity id, so it stays the same for a given
            // entity.
            SimpleDomainVisuals.draw(target, feet, time, open, sinceOn,
                    player.getId() * 7 + 3, firstPerson);
        }
    }
}
