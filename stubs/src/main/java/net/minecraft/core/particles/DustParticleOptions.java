// Stand-in for Minecraft's DustParticleOptions: plain, not the game.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public static final float MIN_SCALE = 0.01F;
    public static final float MAX_SCALE = 4.0F;

    public DustParticleOptions {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    public float getScale() { return scale; }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
