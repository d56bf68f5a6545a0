package com.valmetra.visual;

/**
 * Resumes a closing domain from the larger of its server position and a local clock. Retaining the
 * high-water mark keeps the timeline from running backwards when server updates arrive late.
 */
public final class DomainClosingTimeline {
    private final long clientStart;
    private final int serverStart;
    private final float initialElapsed;
    private float elapsed;

    public DomainClosingTimeline(int age, int closingAt, long clientTick) {
        this.clientStart = clientTick;
        this.serverStart = closingAt;
        // An age before closingAt clamps to zero elapsed rather than going negative.
        this.elapsed = this.initialElapsed = Math.max(0, age - closingAt);
    }

    public float sample(int serverAge, long clientTick, float partialTick, int duration) {
        // A client clock behind its start is ignored, and partial ticks are kept within one tick.
        float local = initialElapsed + Math.max(0L, clientTick - clientStart)
                + Math.clamp(partialTick, 0f, 1f);
        // Elapsed never decreases and stops at duration; with serverStart 100 and elapsed 5 the
        // result is 105.
        elapsed = Math.min(duration, Math.max(elapsed, Math.max(local, serverAge - serverStart)));
        return serverStart + elapsed;
    }
}
