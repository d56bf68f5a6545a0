// Stand-in for Minecraft's DifficultyInstance: plain, not the game.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;
    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
        this.base = base;
        if (base == Difficulty.PEACEFUL) { effective = 0; return; }
        // Ignores inhabitedTime and moonBrightness, which the game adds to the scale.
        float scale = 0.75F + Math.clamp((dayTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
        effective = base.getId() * scale;
    }
}
