/*
 * Plays one looping hum at most through the shared current field while Infinity, Amplified
 * Infinity or Body Reinforcement is active. update starts a new instance when the hum is enabled
 * and nothing is playing, then waits through a 20-call cooldown. Each instance's own tick fades it
 * in and out and stops it. reset stops the hum and clears the cooldown.
 */
package com.valmetra.client;

import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/** Looping local hum while Infinity, Amplified Infinity or Body Reinforcement is active. */
public final class InfinityHumSound extends AbstractTickableSoundInstance {
    private static InfinityHumSound current;
    private static int retry;
    private final LocalPlayer owner;
    /**
     * The fade level runs from 0 to 1 and moves 0.085 per tick, so a full fade in or out takes
     * about 12 ticks.
     */
    private float envelope;

    private InfinityHumSound(LocalPlayer owner) {
        super(ModSounds.INFINITY_HUM.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.owner = owner;
        looping = true;
        relative = true;
        attenuation = Attenuation.NONE;
        delay = 0;
        volume = .001f;
    }

    private static boolean enabled() {
        return TechniqueActivityHud.active(Technique.INFINITY) || TechniqueActivityHud.active(Technique.AMPLIFIED_INFINITY)
                || TechniqueActivityHud.active(Technique.BODY_REINFORCEMENT);
    }

    /**
     * This lets the sound start while its volume is still near zero.
     */
    @Override public boolean canStartSilent() { return true; }

    @Override public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The hum stops at once if the player it was made for is no longer the client's player or
        // is dead.
        if (mc.player != owner || owner.isRemoved() || !owner.isAlive()) { stop(); return; }
        boolean on = enabled();
        envelope = Mth.clamp(envelope + (on ? .085f : -.085f), 0f, 1f);
        boolean body = TechniqueActivityHud.active(Technique.BODY_REINFORCEMENT);
        // A smoothstep curve shapes the fade: at an envelope of 0.5 the factor is 0.5, giving
        // volume 0.115, or 0.006 with Body Reinforcement, which also lowers the pitch to 0.8.
        volume = (body ? .012f : .23f) * envelope * envelope * (3f - 2f * envelope); pitch = body ? .8f : 1f;
        // It only stops after fading fully out, so turning off gives a fade rather than a cut.
        if (!on && envelope == 0f) stop();
    }

    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        if (retry > 0) retry--;
        if (!enabled() || mc.player == null || retry > 0
                || current != null && !current.isStopped() && mc.getSoundManager().isActive(current)) return;
        if (current != null) mc.getSoundManager().stop(current);
        current = new InfinityHumSound(mc.player);
        mc.getSoundManager().play(current);
        // Because retry is lowered before the check, the next 19 calls return early.
        retry = 20;
    }

    public static void reset() {
        if (current != null) { current.stop(); Minecraft.getInstance().getSoundManager().stop(current); current = null; }
        // Clearing retry lets the next update start a hum immediately.
        retry = 0;
    }
}
