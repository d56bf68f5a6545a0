// Stand-in for Minecraft's ParticleOptions: plain, not the game.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
