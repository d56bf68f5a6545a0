package com.valmetra.visual;

/** Client timeline that glides between authoritative cast ages. */
public final class SyncedCastTimeline {
    private float previous;
    private float current;

    public SyncedCastTimeline(int initialAge) { previous = current = initialAge; }

    public void tick(int authoritativeAge) {
        // Save the old value before advancing, so sample(0) gives last tick's age and sample(1)
        // gives the new one.
        previous = current;
        // Catch up by at most 2 ticks per tick and never move backwards.
        float gap = Math.max(0f, Math.min(2f, authoritativeAge - current));
        current += gap;
    }

    public float sample(float partial) {
        return previous + (current - previous) * Math.max(0f, Math.min(1f, partial));
    }
}
