/*
 * Registers a sprite-set factory for each of the mod's particle types during client
 * particle-provider registration. Every type maps either to a BlueMoteParticle with a chosen
 * palette, white flag and scales, or to an EnergyParticle of a fixed Kind. Each factory is wrapped
 * by reduced(), so ClientConfig.allowParticle is asked once per spawn request before any particle
 * object is built. Mote types read the spawn call's three velocity arguments as a homing target,
 * while energy types pass them through as real velocity.
 */
package com.valmetra.client.particle;

import com.valmetra.config.ClientConfig;
import com.valmetra.particle.ModParticles;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Wires the mod's particles to their sprite factories, on the client only.
 *
 * <p>Every provider goes through {@link ClientConfig#allowParticle}, which may drop the
 * particle so the particle count can be dialled down.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ModParticleProviders {

    /**
     * Holds only static members.
     */
    private ModParticleProviders() {
    }

    /**
     * A provider that returns null adds no particle for that request, so a refused spawn costs
     * only the allowParticle check. The same random source then goes on to the inner factory.
     */
    private static ParticleProvider<SimpleParticleType> reduced(
            ParticleProvider<SimpleParticleType> inner) {
        return (options, level, x, y, z, vx, vy, vz, random) ->
                ClientConfig.allowParticle(random)
                        ? inner.createParticle(options, level, x, y, z, vx, vy, vz, random)
                        : null;
    }

    /**
     * Called through the event bus during client particle-provider registration. Each
     * registerSpriteSet call gives its factory the sprite set loaded for that type.
     */
    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        // The velocity slots arrive as tx, ty and tz and become the target. A target within 0.05
        // blocks of the spawn point gives a stationary mote.
        event.registerSpriteSet(ModParticles.BLUE_MOTE.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, false, random)));
        // The white flag switches to the near-white colour, a smaller size and a shorter life.
        event.registerSpriteSet(ModParticles.WHITE_SPARK.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, true, random)));
        // A tinted homing mote rolled at 10 to 18 ticks lives 6 to 11 ticks here. Its size range
        // drops to about 0.03 to 0.07, and its peak alpha falls from 0.85 to about 0.6.
        event.registerSpriteSet(ModParticles.FIST_MOTE.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, false, random,
                                BlueMoteParticle.BLUE_TINTS, BlueMoteParticle.BLUE_WHITE,
                                0.45F, 0.6F, 0.7F))); // smaller, shorter-lived and fainter
        event.registerSpriteSet(ModParticles.PURPLE_MOTE.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, false, random,
                                BlueMoteParticle.PURPLE_TINTS, BlueMoteParticle.PURPLE_WHITE)));
        // Purple and red pairs differ from each other only in palette and white colour; within a
        // pair, the white flag is what separates mote from spark.
        event.registerSpriteSet(ModParticles.PURPLE_SPARK.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, true, random,
                                BlueMoteParticle.PURPLE_TINTS, BlueMoteParticle.PURPLE_WHITE)));
        registerEnergy(event, ModParticles.PURPLE_TRAIL.get(), EnergyParticle.Kind.PURPLE_TRAIL);
        registerEnergy(event, ModParticles.PURPLE_DUST.get(), EnergyParticle.Kind.PURPLE_DUST);
        event.registerSpriteSet(ModParticles.RED_MOTE.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, false, random,
                                BlueMoteParticle.RED_TINTS, BlueMoteParticle.RED_WHITE)));
        event.registerSpriteSet(ModParticles.RED_SPARK.get(), sprites -> reduced(
                (options, level, x, y, z, tx, ty, tz, random) ->
                        new BlueMoteParticle(level, x, y, z, tx, ty, tz, sprites, true, random,
                                BlueMoteParticle.RED_TINTS, BlueMoteParticle.RED_WHITE)));
        registerEnergy(event, ModParticles.RED_EMBER.get(), EnergyParticle.Kind.EMBER);
        registerEnergy(event, ModParticles.RED_DUST.get(), EnergyParticle.Kind.DUST);
        registerEnergy(event, ModParticles.RED_BLAST.get(), EnergyParticle.Kind.BLAST);
        registerEnergy(event, ModParticles.RED_TRAIL.get(), EnergyParticle.Kind.TRAIL);
        registerEnergy(event, ModParticles.RED_HELIX.get(), EnergyParticle.Kind.HELIX);
        // Maps to the CRIMSON kind, which sinks under gravity and has physics enabled.
        registerEnergy(event, ModParticles.BLACK_FLASH_SPARK.get(), EnergyParticle.Kind.CRIMSON);
        // Flame and smoke, frame-stepped over the flame sheet.
        registerEnergy(event, ModParticles.RCT_FLAME.get(), EnergyParticle.Kind.FLAME_WHITE);
        // FLAME_BLACK has no case of its own in the EnergyParticle constructor, so it takes the
        // default branch's dark-smoke settings.
        registerEnergy(event, ModParticles.RCT_SMOKE.get(), EnergyParticle.Kind.FLAME_BLACK);
    }

    /**
     * The lambda captures kind, so this one method serves all ten energy registrations.
     */
    private static void registerEnergy(RegisterParticleProvidersEvent event,
                                       SimpleParticleType type, EnergyParticle.Kind kind) {
        // Unlike the mote factories, vx, vy and vz become the particle's starting velocity.
        event.registerSpriteSet(type, sprites -> reduced(
                (options, level, x, y, z, vx, vy, vz, random) ->
                        new EnergyParticle(level, x, y, z, vx, vy, vz, sprites, kind, random)));
    }
}
