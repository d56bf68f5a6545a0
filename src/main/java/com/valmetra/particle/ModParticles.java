/*
 * Declares the mod's particle types as entries in one deferred register, each a particle type with
 * no extra data, built later by its supplier. Other code reads the holder fields to spawn or bind
 * these particles, and the holders resolve only once the register has run. The boolean passed to
 * each type splits them into two groups that the client culls differently.
 */
package com.valmetra.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
  /**
   * The namespace must equal the mod id, because each entry becomes the id valmetra:<name>. The
   * client finds each particle's definition and provider by that id. Holders resolve only after
   * this register has run against the particle registry, so reading one earlier fails.
   */
  public static final DeferredRegister<ParticleType<?>> PARTICLES =
      DeferredRegister.create(Registries.PARTICLE_TYPE, "valmetra");

  /**
   * Each name becomes the path of the entry's id and must be unique within this register, since a
   * repeated name is rejected; the supplier runs at registration time, not when this class loads.
   */
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLUE_MOTE =
      PARTICLES.register("blue_mote", () -> new SimpleParticleType(false));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WHITE_SPARK =
      PARTICLES.register("white_spark", () -> new SimpleParticleType(false));

  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIST_MOTE =
      PARTICLES.register("fist_mote", () -> new SimpleParticleType(false));

  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_MOTE =
      PARTICLES.register("purple_mote", () -> new SimpleParticleType(false));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_SPARK =
      PARTICLES.register("purple_spark", () -> new SimpleParticleType(false));
  /**
   * Passing true sets the type's override-limiter flag, so the client spawns these trail, dust,
   * ember, helix and blast particles even beyond its normal distance cutoff or under a reduced
   * particle setting; the types given false stay subject to both.
   */
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_TRAIL =
      PARTICLES.register("purple_trail", () -> new SimpleParticleType(true));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_DUST =
      PARTICLES.register("purple_dust", () -> new SimpleParticleType(true));

  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_MOTE =
      PARTICLES.register("red_mote", () -> new SimpleParticleType(false));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_SPARK =
      PARTICLES.register("red_spark", () -> new SimpleParticleType(false));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_EMBER =
      PARTICLES.register("red_ember", () -> new SimpleParticleType(true));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_DUST =
      PARTICLES.register("red_dust", () -> new SimpleParticleType(true));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_TRAIL =
      PARTICLES.register("red_trail", () -> new SimpleParticleType(true));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_HELIX =
      PARTICLES.register("red_helix", () -> new SimpleParticleType(true));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_BLAST =
      PARTICLES.register("red_blast", () -> new SimpleParticleType(true));

  /**
   * These two keep the default limiter, so distance and the particle setting can drop them on the
   * client.
   */
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RCT_FLAME =
      PARTICLES.register("rct_flame", () -> new SimpleParticleType(false));
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RCT_SMOKE =
      PARTICLES.register("rct_smoke", () -> new SimpleParticleType(false));
  /**
   * Like the trail and blast types, this spark bypasses the limiter.
   */
  public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FLASH_SPARK =
      PARTICLES.register("black_flash_spark", () -> new SimpleParticleType(true));

  /**
   * The class holds only static registrations, so it is never instantiated.
   */
  private ModParticles() {}
}
