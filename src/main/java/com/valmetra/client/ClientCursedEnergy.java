/*
 * Keeps a client-side copy of a power flag and energy and max values pushed in through update,
 * plus display state derived from them: a smoothed "shown" value, a trailing "ghost" value, and
 * short "-N" popups for drops. Each update records the new values and may spawn a popup and start
 * a ghost hold. Animate, called once per frame, eases shown toward energy, lets ghost fall toward
 * shown after the hold, and expires popups. All state is static and shared between these calls.
 */
package com.valmetra.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Util;

public final class ClientCursedEnergy {
    private ClientCursedEnergy() {}

    public record Popup(String text, long born) {}

    private static boolean power;
    private static float energy;
    private static float max = 1000f;
    private static float shown;
    private static float ghost;
    private static long ghostHoldUntil;
    private static long lastFrame;
    private static final List<Popup> POPUPS = new ArrayList<>();

    public static void update(boolean newPower, float newEnergy, float newMax) {
        long now = Util.getMillis();
        if (newPower && !power) {
            shown = 0f;
            ghost = 0f;
        } else if (newPower && newMax > 0f && newEnergy < energy - 0.9f) {
            int spent = Math.round(energy - newEnergy);
            if (spent >= 1) {
                POPUPS.add(new Popup("-" + spent, now));
                if (POPUPS.size() > 4) POPUPS.removeFirst();
            }
            ghost = Math.max(ghost, shown);
            ghostHoldUntil = now + 420;
        }
        power = newPower;
        energy = newEnergy;
        max = Math.max(0f, newMax);
        if (!power) POPUPS.clear();
    }

    public static void animate() {
        long now = Util.getMillis();
        // dt is zero on the first frame and capped at 0.25 s, so a stall cannot jump the bars. The
        // easing below is exponential and independent of frame rate, at a rate of 7 per second.
        float dt = lastFrame == 0 ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        shown += (energy - shown) * (1f - (float) Math.exp(-dt * 7f));
        // Snaps to the exact value once within 0.01, so the easing does not creep forever.
        if (Math.abs(energy - shown) < 0.01f) shown = energy;
        if (now >= ghostHoldUntil) ghost += (shown - ghost) * (1f - (float) Math.exp(-dt * 5f));
        // Ghost never sits below shown, so rising energy pulls it up at once.
        if (ghost < shown) ghost = shown;
        POPUPS.removeIf(p -> now - p.born() > 1100);
    }

    public static void reset() {
        power = false;
        energy = 0f;
        shown = 0f;
        ghost = 0f;
        POPUPS.clear();
    }

    public static boolean hasPower() { return power; }
    public static float energy() { return energy; }
    public static float max() { return max; }
    public static float shown() { return shown; }
    public static float ghost() { return ghost; }
    public static List<Popup> popups() { return POPUPS; }
}
