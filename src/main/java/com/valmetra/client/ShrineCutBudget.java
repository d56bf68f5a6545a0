/*
 * Rations shrine cut effects per client game tick. take() resets its counters whenever the tick or
 * level changes. It then admits a cut only under six per tick (with fewer than two block cuts),
 * within 48 blocks of the camera and inside the camera frustum.
 */
package com.valmetra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Per-tick admission for shrine cuts so only nearby, visible work enters the client world. */
public final class ShrineCutBudget {
    private static Object world;
    private static long tick = Long.MIN_VALUE;
    private static int used, terrain;

    public static boolean take(Vec3 at, float length, boolean block) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        long now = mc.level.getGameTime();
        // Level identity is included in the reset, so switching worlds within the same game time
        // still starts a fresh budget.
        if (world != mc.level || tick != now) { world = mc.level; tick = now; used = terrain = 0; }
        if (used >= 6 || (block && terrain >= 2)) return false;
        Vec3 c = mc.gameRenderer.mainCamera().position();
        if (at.distanceToSqr(c) > 48 * 48) return false;
        // The culling box has a half-size of at least 1 block; for example, length 4 gives 2.2.
        double r = Math.max(1, length * .55);
        if (!mc.gameRenderer.mainCamera().getCullFrustum().isVisible(new AABB(at, at).inflate(r))) return false;
        // Counters rise only after every check passes, so rejected cuts use no budget.
        used++; if (block) terrain++; return true;
    }
    private ShrineCutBudget() {}
}
