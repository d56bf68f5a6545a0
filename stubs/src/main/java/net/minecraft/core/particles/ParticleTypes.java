// Stand-in for Minecraft's ParticleTypes: plain, not the game. Only the particles the mod names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * No particle type here carries a codec or stream codec, unlike the game, where every particle
     * type has both so its options can be read and sent.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<BlockParticleOption>(false) {});
    public static final SimpleParticleType BUBBLE_POP = register("bubble_pop", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(true));
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType(true));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SNOWFLAKE = register("snowflake", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<DustParticleOptions>(false) {});

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
