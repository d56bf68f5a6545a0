// Stand-in for Minecraft's TickableSoundInstance: plain, not the game.
package net.minecraft.client.resources.sounds;
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
