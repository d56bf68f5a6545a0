// Stand-in for Minecraft's ParticleEngine: plain, not the game (providers by type; particles tick and die).
package net.minecraft.client.particle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }
    public boolean hasProvider(ParticleType<?> type) { return providers.containsKey(type); }
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        // With no provider a Plain particle is made, where the game gives null for a type with no
        // provider.
        Particle p = provider == null ? new Plain(level, x, y, z, vx, vy, vz) : provider.createParticle(options, level, x, y, z, vx, vy, vz, random);
        if (p != null) add(p);
        return p;
    }
    /**
     * There is no limit on how many particles are kept, unlike the game.
     */
    public void add(Particle particle) { particles.add(particle); }
    public void tick() { for (Particle p : List.copyOf(particles)) { p.tick(); if (!p.isAlive()) particles.remove(p); } }
    public List<Particle> particles() { return particles; }
    /** The game's own particle kinds (smoke, poof, ...) that have no mod provider: a plain moving quad. */
    static final class Plain extends SingleQuadParticle {
        Plain(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double vx, double vy, double vz) { super(level, x, y, z, vx, vy, vz, null); }
        @Override protected Layer getLayer() { return Layer.OPAQUE; }
    }
}
