// Stand-in for Minecraft's ClientLevel: plain, not the game (the client's copy of a level; particles and sounds go to the client).
package net.minecraft.client.multiplayer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
public class ClientLevel extends Level {
    private final CardinalLighting cardinalLighting = new CardinalLighting();
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) { super(dimension, true, registryAccess); }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    @Override public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
    public CardinalLighting cardinalLighting() { return cardinalLighting; }
    public LightEngine getLightEngine() { return lightEngine; }
    private final LightEngine lightEngine = new LightEngine(this);
    /** Light lookups of the client level: the stand-in keeps every block at full sky and block light. */
    public static final class LightEngine {
        private final ClientLevel level;
        LightEngine(ClientLevel level) { this.level = level; }
        public ClientLevel level() { return level; }
    }
    /**
     * Hands the particle straight to the particle engine; the game sends it through the level
     * renderer, which thins particles by the particle setting and by camera distance.
     */
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == this) mc.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
    /**
     * force and always are dropped in this stub, so this call behaves like the plain addParticle.
     */
    @Override public void addParticle(ParticleOptions particle, boolean force, boolean always, double x, double y, double z, double dx, double dy, double dz) { addParticle(particle, x, y, z, dx, dy, dz); }
    @Override public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { addParticle(particle, x, y, z, dx, dy, dz); }
    /**
     * distanceDelay is ignored: the game delays distant sounds by their distance, but here every
     * sound plays at once.
     */
    @Override public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == this) mc.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z, false));
    }
    /** Per-face shading of the level (the client's cardinal lighting). */
    public static final class CardinalLighting {
        public float down = 0.5F, up = 1.0F, north = 0.8F, south = 0.8F, west = 0.6F, east = 0.6F;
    }
}
