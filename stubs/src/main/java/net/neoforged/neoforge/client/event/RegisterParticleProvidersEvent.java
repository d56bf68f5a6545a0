// Stand-in for NeoForge's RegisterParticleProvidersEvent: plain, not the game. Keeps the provider
// factories per particle type.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, SpriteParticleRegistration<?>> spriteSets = new LinkedHashMap<>();
    /**
     * Only sprite-set registrations are kept here and nothing fills providers; NeoForge's event
     * also offers registerSpecial and registerSprite.
     */
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();

    public RegisterParticleProvidersEvent() {}

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        spriteSets.put(type, registration);
    }


    public Map<ParticleType<?>, SpriteParticleRegistration<?>> getSpriteSets() { return spriteSets; }
    public Map<ParticleType<?>, ParticleProvider<?>> getProviders() { return providers; }
}
