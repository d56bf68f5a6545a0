package com.valmetra.client;

import com.valmetra.network.ShrineSlashPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client mirror of the shrine cut field: a decaying set of world-anchored
 * cut lines. Stroke packets append; strokes age out after {@link #LIFE} ticks.
 */
public final class ClientShrine {
    /**
     * A stroke born at t is kept through t+7 and removed once now - born exceeds 7.
     */
    public static final int LIFE = 7;
    /**
     * Once the list holds this many, further strokes in a packet are dropped.
     */
    private static final int MAX = 900;

    public record Stroke(int shrineId, float x, float y, float z,
                         float dx, float dy, float dz, float length,
                         long born, int seed) {}

    private static final List<Stroke> STROKES = new ArrayList<>();
    /**
     * MIN_VALUE never equals a game time, so the first strokes() call always prunes.
     */
    private static long pruned = Long.MIN_VALUE;

    private ClientShrine() {}

    public static void handle(ShrineSlashPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Pruning before appending means MAX counts only live strokes.
        STROKES.removeIf(s -> now - s.born() > LIFE); // prune as we write
        float[] d = payload.strokes();
        int sparks = 0; // at most 10 sparks per packet
        // Seven floats per stroke: position, direction, length. A trailing partial group is
        // ignored.
        for (int i = 0; i + 7 <= d.length && STROKES.size() < MAX; i += 7) {
            STROKES.add(new Stroke(payload.shrineId(), d[i], d[i + 1], d[i + 2],
                    d[i + 3], d[i + 4], d[i + 5], d[i + 6], now, (int) (now * 31L + i)));
            // Photon spark on every third stroke, clipped to the budget.
            float length = d[i + 6];
            float lengthSq = d[i + 3] * d[i + 3] + d[i + 4] * d[i + 4] + d[i + 5] * d[i + 5];
            if (sparks < 10 && length > 0.0f && Float.isFinite(length)
                    && lengthSq > 0.0001f && (i / 7) % 3 == 0) {
                Vec3 at = new Vec3(d[i], d[i + 1], d[i + 2]);
                // A spark is counted only when the budget grants it.
                if (ShrineCutBudget.take(at, length, true)) {
                    sparks++;
                    PhotonAnchors.burst(PhotonAnchors.SHRINE_CUT, at, new Vector3f(d[i + 3], d[i + 4], d[i + 5]),
                            (int) (now * 31L + i), length);
                }
            }
        }
    }

    /** Live strokes (born within LIFE ticks); prunes as it reads. */
    public static List<Stroke> strokes() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && pruned != level.getGameTime()) {
            pruned = level.getGameTime();
            long now = pruned;
            // Strokes born after the current game time (time went backwards)
            // are dropped too, so they cannot linger forever.
            STROKES.removeIf(s -> now - s.born() > LIFE || now < s.born());
        }
        // The backing list itself is returned, not a copy.
        return STROKES;
    }

    public static void reset() {
        STROKES.clear();
        // Without clearing this, the next read in the same tick would skip pruning.
        pruned = Long.MIN_VALUE;
    }
}
