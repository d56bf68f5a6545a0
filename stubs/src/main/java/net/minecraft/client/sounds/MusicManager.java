// Stand-in for Minecraft's MusicManager: plain, not the game.
package net.minecraft.client.sounds;
public class MusicManager {
    private boolean playing;
    public void stopPlaying() { playing = false; }
}
