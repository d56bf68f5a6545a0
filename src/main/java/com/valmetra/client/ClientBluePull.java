/*
 * Applies the Blue pull that the server sends for the local player. handle checks the payload:
 * matching player UUID, finite values and a live BlueEntity source. It then stores the pull under
 * the source id, with speed clamped to 6 and an expiry 4 ticks ahead, so payloads must keep
 * arriving to keep it alive; a non-positive speed removes it. pull() prunes expired or missing
 * sources and returns the nearest one. travel moves the player with BluePullMotion's velocity and
 * resets fall distance. Both handle and travel call ClientTojiDash.interruptForBlue, and sync
 * clears everything when the level or player object changes.
 */
package com.valmetra.client;

import com.valmetra.ability.BluePullMotion;
import com.valmetra.entity.BlueEntity;
import com.valmetra.network.BluePullPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ClientBluePull {
    private record Pull(Vec3 center, float speed, long until) {}
    /**
     * One pull per source entity id; a newer payload for the same source replaces the older one.
     */
    private static final Map<Integer, Pull> SOURCES = new HashMap<>();
    private static Level lastLevel;
    private static Player lastPlayer;

    // Drop all pulls when the level or local player changes.
    private static void sync() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != lastLevel || minecraft.player != lastPlayer) {
            reset();
            lastLevel = minecraft.level; lastPlayer = minecraft.player;
        }
    }

    public static void reset() {
        SOURCES.clear(); lastLevel = null; lastPlayer = null;
    }

    public static void handle(BluePullPayload payload) {
        sync();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || !minecraft.player.getUUID().equals(payload.player())) return;
        if (!Double.isFinite(payload.center().x) || !Double.isFinite(payload.center().y)
                || !Double.isFinite(payload.center().z) || !Float.isFinite(payload.speed())) return;
        // Removal is checked before the entity lookup, so it works even after the source entity is
        // gone.
        if (payload.speed() <= 0f) { SOURCES.remove(payload.sourceId()); return; }
        if (!(minecraft.level.getEntity(payload.sourceId()) instanceof BlueEntity source)
                || source.isRemoved()) return;
        // Example: received at game time 200, the pull expires at 204 and pull() drops it from
        // time 205 onward.
        SOURCES.put(payload.sourceId(), new Pull(payload.center(),
                Math.clamp(payload.speed(), 0f, 6f), minecraft.level.getGameTime() + 4L));
        ClientTojiDash.interruptForBlue();
    }

    private static Pull pull(Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player is ever pulled.
        if (player != minecraft.player) return null;
        sync();
        // A dead, spectating or riding player drops every pull, not just the current one.
        if (minecraft.level == null || !player.isAlive() || player.isSpectator() || player.isPassenger()) {
            SOURCES.clear(); return null;
        }
        long now = minecraft.level.getGameTime();
        SOURCES.entrySet().removeIf(entry -> entry.getValue().until < now
                || !(minecraft.level.getEntity(entry.getKey()) instanceof BlueEntity source) || source.isRemoved());
        // The nearest live source wins.
        Pull best = null; double distance = Double.MAX_VALUE;
        for (Pull source : SOURCES.values()) {
            // Squared distances to the bounding-box centre are compared; on a tie, the first
            // source iterated wins.
            double candidate = source.center.distanceToSqr(player.getBoundingBox().getCenter());
            if (candidate < distance) { distance = candidate; best = source; }
        }
        return best;
    }

    public static boolean active(Player player) { return pull(player) != null; }

    /**
     * Returns true after it has moved the player; when there is no pull, it returns false and
     * leaves the player untouched.
     */
    public static boolean travel(Player player) {
        Pull source = pull(player);
        if (source == null) return false;
        ClientTojiDash.interruptForBlue();
        var velocity = BluePullMotion.velocity(
                source.center.subtract(player.getBoundingBox().getCenter()), source.speed);
        player.setDeltaMovement(velocity);
        player.move(MoverType.SELF, velocity);
        player.resetFallDistance();
        return true;
    }

    private ClientBluePull() {}
}
