// Stand-in for Minecraft's DamageSources: plain, not the game.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
        // Registers any missing types at construction, while the game's constructor only looks the
        // registry up and reads the types from data.
        DamageTypes.bootstrap(damageTypes);
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.getOrThrow(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(damageTypes.getOrThrow(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(damageTypes.getOrThrow(key), direct, causing); }

    /**
     * Builds a new DamageSource on each call, while the game builds these plain sources once in
     * its constructor and returns the same instance every time.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
    public DamageSource sting(LivingEntity attacker) { return source(DamageTypes.STING, attacker); }
    public DamageSource mobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker); }
    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource thrown(Entity projectile, Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource thorns(Entity source) { return source(DamageTypes.THORNS, source); }
    public DamageSource explosion(Entity direct, Entity causing) {
        // Picks PLAYER_EXPLOSION only when causing is a Player, while the game picks it whenever
        // both direct and causing are non-null.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
