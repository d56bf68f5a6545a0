/*
 * Holds one partial tick; the getter ignores its flag.
 */
package com.valmetra.client.compat;

public record FrameTime(float partial) {
    public float getGameTimeDeltaPartialTick(@SuppressWarnings("unused") boolean ignored) {
        return partial;
    }
}
