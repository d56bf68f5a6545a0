package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.entity.CursedElephantEntity;
import com.valmetra.entity.CursedSpitEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.SoulDoubleEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.mahito.TransfiguredHumans;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/** Named {@link DamageSource}s for the mod's sorcerer techniques, plus the checks that classify a
 *  hit as piercing or as a technique hit. */
public final class TechniqueDamageSources {

    /** Jogo's disaster-flames burn. */
    public static final ResourceKey<DamageType> JOGO = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("disaster_flames"));
    /**
     * The flame is the direct entity and the owner takes kill credit. getOrThrow throws if the
     * damage type is not present in the registry, as it does in every factory here.
     */
    public static DamageSource jogo(Entity flame, Entity owner) {
        return new DamageSource(flame.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(JOGO), flame, owner);
    }

    /** Coffin of the Iron Mountain's sure-hit burn; on {@link #piercing}. */
    public static final ResourceKey<DamageType> JOGO_SURE_HIT = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("iron_mountain"));

    /** {@link #jogo}'s sure-hit counterpart. */
    public static DamageSource jogoSureHit(Entity flame, Entity owner) {
        return new DamageSource(flame.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(JOGO_SURE_HIT), flame, owner);
    }

    /** Self-Embodiment domain damage; on {@link #piercing}. */
    public static final ResourceKey<DamageType> SOUL_DOMAIN = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("self_embodiment"));
    public static DamageSource soulDomain(Entity sweep, Entity caster) {
        // The type is looked up through the caster; the sweep serves only as the direct entity.
        return new DamageSource(caster.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SOUL_DOMAIN), sweep, caster);
    }

    /** Idle Transfiguration's soul damage; on {@link #piercing}. */
    public static final ResourceKey<DamageType> SOUL = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("idle_transfiguration"));
    public static DamageSource soul(Entity caster) {
        // The caster is both the direct and the causing entity, as in slashStorm, divergent and
        // lightBarrage.
        return new DamageSource(caster.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SOUL), caster, caster);
    }

    /** Slash storm damage, attributed to the caster. */
    public static final ResourceKey<DamageType> SLASH_STORM = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("slash_storm"));
    public static DamageSource slashStorm(Entity caster) {
        return new DamageSource(caster.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SLASH_STORM), caster, caster);
    }

    /** Divergent Fist's aftershock, attributed to the caster. */
    public static final ResourceKey<DamageType> DIVERGENT = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("divergent"));
    public static DamageSource divergent(Entity caster) {
        return new DamageSource(caster.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DIVERGENT), caster, caster);
    }

    /** Purple blast damage. */
    public static final ResourceKey<DamageType> PURPLE = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("purple"));

    /** Generic sorcerer-technique damage type. */
    public static final ResourceKey<DamageType> TECHNIQUE = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("technique"));
    /**
     * A null attacker leaves the hit without a causing entity, so no one gets kill credit.
     */
    public static DamageSource technique(Entity projectile, @Nullable Entity attacker) {
        return new DamageSource(projectile.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TECHNIQUE), projectile, attacker);
    }

    /** Pure Love damage; carries the caster for kill credit. */
    public static final ResourceKey<DamageType> PURE_LOVE = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("pure_love"));
    public static DamageSource pureLove(Entity direct, Entity caster) {
        return new DamageSource(direct.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PURE_LOVE), direct, caster);
    }

    /** Blood Manipulation damage. {@code owner} may be null. */
    public static final ResourceKey<DamageType> BLOOD_BEAM = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("blood_beam"));
    public static DamageSource bloodBeam(Entity blade, @Nullable Entity owner) {
        return new DamageSource(blade.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BLOOD_BEAM), blade, owner);
    }

    /** Shrine and World Slash damage; both on {@link #piercing}. */
    public static final ResourceKey<DamageType> SHRINE = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("shrine"));
    public static final ResourceKey<DamageType> WORLD_SLASH = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("world_slash"));
    /** A domain's sure-hit cut; the owner is both the direct and the causing entity. */
    public static DamageSource shrine(Entity owner) {
        return new DamageSource(owner.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SHRINE), owner, owner);
    }
    /** Damage to a bisected mob; on {@link #piercing}, with no attacker. */
    public static final ResourceKey<DamageType> BISECTED = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("bisected"));

    /** Yuta's sure-hit damage; on {@link #piercing}. */
    public static final ResourceKey<DamageType> YUTA_SURE_HIT = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("yuta_sure_hit"));
    public static DamageSource yutaSureHit(Entity direct, Entity owner) {
        return new DamageSource(direct.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(YUTA_SURE_HIT), direct, owner);
    }

    /** Damage to a bisected mob — no attacker, so no kill credit. */
    public static DamageSource bisected(Entity mob) {
        // The one-argument constructor sets no direct or causing entity; the mob only supplies
        // registry access.
        return new DamageSource(mob.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BISECTED));
    }
    /** World Slash's wave. {@code owner} may be null. */
    public static DamageSource worldSlash(Entity wave, @Nullable Entity owner) {
        return new DamageSource(wave.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(WORLD_SLASH), wave, owner);
    }

    /** Whether this damage source is one of the piercing types. */
    public static boolean piercing(DamageSource s) {
        // Membership is by exact damage type. PURPLE, TECHNIQUE, SLASH_STORM, DIVERGENT,
        // PURE_LOVE, BLOOD_BEAM, MAX_ELEPHANT, LIGHT_BARRAGE and the plain JOGO burn are not
        // listed. A type added to the technique_attack tag is not picked up here either.
        return s.is(LIGHT_RECOIL) || s.is(CursedToolInjuries.BLEED) || s.is(JOGO_SURE_HIT)
            || s.is(SOUL_DOMAIN) || s.is(SOUL) || s.is(YUTA_SURE_HIT)
            || s.is(SHRINE) || s.is(WORLD_SLASH) || s.is(BISECTED);
    }

    /** Self-inflicted light recoil — no attacker, on {@link #piercing}. */
    public static DamageSource lightRecoil(Entity player) {
        // As with bisected, the player only supplies registry access, and the recoil carries no
        // entity.
        return new DamageSource(player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(LIGHT_RECOIL));
    }
    /**
     * Declared below its first use in piercing. That use is inside a method that runs only after
     * static initialisation, so it reads the assigned key.
     */
    public static final ResourceKey<DamageType> LIGHT_RECOIL =
        ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("light_recoil"));

    /** Max Elephant's water damage. {@code owner} may be null. */
    public static final ResourceKey<DamageType> MAX_ELEPHANT = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("max_elephant_water"));
    public static DamageSource maxElephant(Entity direct, @Nullable Entity owner) {
        return new DamageSource(direct.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(MAX_ELEPHANT), direct, owner);
    }

    /** Light Barrage damage, attributed to the caster. */
    public static final ResourceKey<DamageType> LIGHT_BARRAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("light_barrage"));
    public static DamageSource lightBarrage(Entity owner) {
        return new DamageSource(owner.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(LIGHT_BARRAGE), owner, owner);
    }

    /** Purple damage from a projectile. {@code shooter} may be null. */
    public static DamageSource purple(Entity orb, @Nullable Entity shooter) {
        return new DamageSource(orb.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PURPLE), orb, shooter);
    }

    /** Damage types tagged as technique attacks (data/valmetra/tags/damage_type/technique_attack.json). */
    public static final TagKey<DamageType> TECHNIQUE_ATTACK = TagKey.create(Registries.DAMAGE_TYPE, ValmeTra.id("technique_attack"));

    /** Did this hit come from a technique? Tagged types, Red and cursed spit, the elephant's indirect
        magic, a pending Black Flash or Blue fist contact on a player attack, or a hit by a summoned
        attacker. {@code hit} = the struck entity. */
    public static boolean isTechniqueHit(LivingEntity hit, DamageSource source) {
        // The tag is checked first, so a tagged type counts no matter which entity dealt it.
        if (source.is(TECHNIQUE_ATTACK)) return true;
        Entity direct = source.getDirectEntity();
        if (direct instanceof RedEntity || direct instanceof CursedSpitEntity) return true; // Red's output
        // The cursed elephant counts only through indirect magic.
        if (direct instanceof CursedElephantEntity && source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)) return true;
        // Player melee returns here either way, so a PLAYER_ATTACK hit never reaches the
        // summoned-attacker check below.
        if (source.is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)) {
            // A plain melee hit counts only with a pending Black Flash or Blue fist contact.
            return BlackFlash.pending(hit, source) || BlueFists.blueContact(hit, source);
        }
        // Checks the direct entity, then the causing entity when it differs, so a projectile
        // launched by a summon still counts. A null entity fails every instanceof test and gives
        // false.
        return isSummonedAttacker(direct) || (direct != source.getEntity() && isSummonedAttacker(source.getEntity()));
    }
    // A summoned or controlled attacker: Ten Shadows summons, Mahoraga, Rika, soul doubles, and mobs
    // transformed by Cursed Spirit Manipulation or Idle Transfiguration.
    private static boolean isSummonedAttacker(Entity e) {
        if (e instanceof com.valmetra.megumi.ShadowSummon) return true;
        if (e instanceof MahoragaEntity) return true;
        if (e instanceof RikaEntity) return true;
        if (e instanceof SoulDoubleEntity) return true;
        // Only a Mob can count as transformed; for a Mob, either transformation check is enough.
        return e instanceof Mob m && (CursedSpiritManipulation.transformed(m) || TransfiguredHumans.transformed(m));
    }

    private TechniqueDamageSources() {}
}
