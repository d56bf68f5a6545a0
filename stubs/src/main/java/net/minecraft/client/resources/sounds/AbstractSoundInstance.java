// Stand-in for Minecraft's AbstractSoundInstance: plain, not the game.
package net.minecraft.client.resources.sounds;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F, pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected AbstractSoundInstance(Identifier id, SoundSource source, RandomSource random) { this.identifier = id; this.source = source; this.random = random; }
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { this(sound.location(), source, random); }
    @Override public Identifier getIdentifier() { return identifier; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public int getDelay() { return delay; }
    /**
     * Returns the field as set, while the game's version multiplies it by the resolved sound's own
     * volume, sampled with the random source, and getPitch does the same.
     */
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public SoundInstance.Attenuation getAttenuation() { return attenuation; }
    @Override public String toString() { return "SoundInstance[" + identifier + "]"; }
}
