// Stand-in for Minecraft's SoundManager: plain, not the game (no audio; it keeps the playing instances and ticks them).
package net.minecraft.client.sounds;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    public void play(SoundInstance sound) { if (sound != null && sound.canPlaySound() && !playing.contains(sound)) playing.add(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stop() { playing.clear(); }
    public boolean isActive(SoundInstance sound) { return sound != null && playing.contains(sound); }
    public List<SoundInstance> playing() { return List.copyOf(playing); }
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : List.copyOf(playing)) {
            // A plain non-looping sound ends on its first unpaused tick; in the game, it ends when
            // its audio finishes.
            if (s instanceof TickableSoundInstance t) { t.tick(); if (t.isStopped()) playing.remove(s); }
            else if (!s.isLooping()) playing.remove(s);
        }
    }
}
