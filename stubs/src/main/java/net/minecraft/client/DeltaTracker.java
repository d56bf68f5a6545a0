// Stand-in for Minecraft's DeltaTracker: plain, not the game (the partial tick is stored by the host).
package net.minecraft.client;
public interface DeltaTracker {
    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();
    DeltaTracker ZERO = new Timer();
    DeltaTracker ONE = new Timer() { { setPartialTick(1.0F); } };
    class Timer implements DeltaTracker {
        /**
         * Both delta-tick getters return this fixed 1.0; the game measures them from elapsed time.
         */
        private float partialTick, deltaTicks = 1.0F;
        private boolean paused;
        public void setPartialTick(float value) { partialTick = value; }
        public void setPaused(boolean value) { paused = value; }
        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return !runsNormally && paused ? 1.0F : partialTick; }
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
