/*
 * Declares each entity type of the mod as a static holder on one shared NeoForge entity register.
 * Loading the class runs the field initializers from top to bottom. Each one gives the register an
 * id, a constructor reference, a spawn category and a builder tweak. The register keeps these
 * until registry setup, when it builds the real EntityType objects. The builder lambdas set the
 * hitbox width and height, the eye height, and how far away and how often clients get updates.
 * They also set whether the world saves the entity and whether the summon command can create it.
 */
package com.valmetra.entity;

import com.valmetra.jogo.JogoEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All mod entity types, registered through DeferredRegister.Entities.
 */
public final class ModEntities {

    /**
     * Every id below is registered under the "valmetra" namespace, so "blue" becomes valmetra:blue.
     * The holders resolve only after this register has been attached to the mod event bus and
     * registration has run. Reading one earlier throws.
     */
    public static final DeferredRegister.Entities ENTITIES =
        DeferredRegister.createEntities("valmetra");

    /**
     * Only static holders live here, so the private constructor keeps anyone from making an
     * instance.
     */
    private ModEntities() {}

    /**
     * Java runs static initializers in source order, so ENTITIES above must stay declared before
     * every holder. If it moved below them, these calls would find a null register. A box of 0.6
     * by 1.8 with eyes at 1.62 matches the vanilla player. noSave keeps the entity out of chunk
     * saves, and noSummon stops the summon command from creating one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulDoubleEntity>> SOUL_DOUBLE =
        ENTITIES.registerEntityType("soul_double", SoulDoubleEntity::new, MobCategory.CREATURE,
            b -> b.sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    /**
     * clientTrackingRange counts chunks, so 12 sends this entity to clients within 12 × 16 = 192
     * blocks. updateInterval 1 syncs its position every tick, and fireImmune keeps fire damage off
     * it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JogoEntity>> JOGO_EFFECT =
        ENTITIES.registerEntityType("jogo_effect", JogoEntity::new, MobCategory.MISC,
            b -> b.sized(0.5F, 0.5F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * updateInterval 10 sends position updates every tenth tick. At 20 ticks per second, clients
     * see its position refreshed twice a second instead of every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DomainKatanaEntity>> DOMAIN_KATANA =
        ENTITIES.registerEntityType("domain_katana", DomainKatanaEntity::new, MobCategory.MISC,
            b -> b.sized(0.55F, 1.65F).clientTrackingRange(10).updateInterval(10).noSave().noSummon());

    /**
     * It has the same tracking range and save rules as the katana, but it syncs every tick and its
     * box is a 0.5 cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CopyEchoEntity>> COPY_ECHO =
        ENTITIES.registerEntityType("copy_echo", CopyEchoEntity::new, MobCategory.MISC,
            b -> b.sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    /**
     * Width sets both horizontal sides of the box, so 0.8 gives an 0.8 by 0.8 footprint. With a
     * height of 0.8 the box is a cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RikaBlockEntity>> RIKA_BLOCK =
        ENTITIES.registerEntityType("rika_block", RikaBlockEntity::new, MobCategory.MISC,
            b -> b.sized(0.8F, 0.8F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    /**
     * CREATURE puts it in the creature spawn group, unlike the MISC effect entities around it.
     * noSave and noSummon still keep it out of saves and away from the command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RikaEntity>> RIKA =
        ENTITIES.registerEntityType("rika", RikaEntity::new, MobCategory.CREATURE,
            b -> b.sized(1.25F, 3.1F).eyeHeight(2.7F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    /**
     * Eye height 2.9160001 is 0.9 of the 3.2400002 height. Changing only the height would move the
     * eyes off that ratio.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MahoragaEntity>> MAHORAGA =
        ENTITIES.registerEntityType("mahoraga", MahoragaEntity::new, MobCategory.CREATURE,
            b -> b.sized(1.1F, 3.2400002F).eyeHeight(2.9160001F).clientTrackingRange(10).updateInterval(1).noSave().noSummon());

    /**
     * This entry and the cursed types after it through CURSED_FLY have neither noSave nor
     * noSummon. So the world stores them with their chunks and the summon command can create them.
     * MONSTER files them under the hostile category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CursedSpiritEntity>> CURSED_SPIRIT =
        ENTITIES.registerEntityType("cursed_spirit", CursedSpiritEntity::new, MobCategory.MONSTER,
            b -> b.sized(0.85F, 1.95F).eyeHeight(1.5F).clientTrackingRange(8).updateInterval(1));

    /**
     * The id string differs from the field name. Only the string decides the registry key, which
     * here is valmetra:cursed_spirit_tier2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Tier2CursedSpiritEntity>> TIER2_CURSED_SPIRIT =
        ENTITIES.registerEntityType("cursed_spirit_tier2", Tier2CursedSpiritEntity::new, MobCategory.MONSTER,
            b -> b.sized(1.105F, 2.535F).eyeHeight(1.55F).clientTrackingRange(8).updateInterval(1));

    /**
     * The box is 1.25 by 2.7 with eyes at 2.2. Clients within 8 × 16 = 128 blocks receive it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Tier1CursedSpiritEntity>> TIER1_CURSED_SPIRIT =
        ENTITIES.registerEntityType("cursed_spirit_tier1", Tier1CursedSpiritEntity::new, MobCategory.MONSTER,
            b -> b.sized(1.25F, 2.7F).eyeHeight(2.2F).clientTrackingRange(8).updateInterval(1));

    /**
     * Equal width and height of 0.85 make a cube box, with the eyes at 0.6 inside it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlyingCursedSerpentEntity>> FLYING_CURSED_SERPENT =
        ENTITIES.registerEntityType("flying_cursed_serpent", FlyingCursedSerpentEntity::new, MobCategory.MONSTER,
            b -> b.sized(0.85F, 0.85F).eyeHeight(0.6F).clientTrackingRange(10).updateInterval(1));

    /**
     * The box is wider than it is tall, 2.4 by 2.3. A tracking range of 14 reaches 224 blocks, the
     * farthest of any MONSTER type here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RainbowDragonEntity>> RAINBOW_DRAGON =
        ENTITIES.registerEntityType("rainbow_dragon", RainbowDragonEntity::new, MobCategory.MONSTER,
            b -> b.sized(2.4F, 2.3F).eyeHeight(1.4F).clientTrackingRange(14).updateInterval(1));

    /**
     * At 3.1 wide, the box spans more than three blocks on both x and z.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CursedElephantEntity>> CURSED_ELEPHANT =
        ENTITIES.registerEntityType("cursed_elephant", CursedElephantEntity::new, MobCategory.MONSTER,
            b -> b.sized(3.1F, 2.9F).eyeHeight(2.2F).clientTrackingRange(12).updateInterval(1));

    // Same hitbox as the vanilla bee.
    public static final DeferredHolder<EntityType<?>, EntityType<CursedFlyEntity>> CURSED_FLY =
        ENTITIES.registerEntityType("cursed_fly", CursedFlyEntity::new, MobCategory.MONSTER,
            b -> b.sized(EntityTypes.BEE.getWidth(), EntityTypes.BEE.getHeight())
                  .eyeHeight(0.3F).clientTrackingRange(8).updateInterval(1));

    /**
     * It is a small 0.24 cube, the same size as FIST_BLUE, and like most MISC types here it is
     * neither saved nor summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CursedSpitEntity>> CURSED_SPIT =
        ENTITIES.registerEntityType("cursed_spit", CursedSpitEntity::new, MobCategory.MISC,
            b -> b.sized(0.24F, 0.24F).clientTrackingRange(8).updateInterval(1).noSave().noSummon());

    /**
     * It is the only MISC type in this register without noSave and noSummon. So it persists in
     * saved chunks and can be summoned, and fireImmune still applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PrisonRealmEntity>> PRISON_REALM =
        ENTITIES.registerEntityType("prison_realm", PrisonRealmEntity::new, MobCategory.MISC,
            b -> b.sized(0.8F, 0.8F).clientTrackingRange(12).updateInterval(1).fireImmune());

    // ── Blue ─────────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<BlueEntity>> BLUE =
        ENTITIES.registerEntityType("blue", BlueEntity::new, MobCategory.MISC,
            b -> b.sized(0.78F, 0.78F).clientTrackingRange(10).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Amplified Blue ───────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<AmplifiedBlueEntity>> AMPLIFIED_BLUE =
        ENTITIES.registerEntityType("amplified_blue", AmplifiedBlueEntity::new, MobCategory.MISC,
            b -> b.sized(1.3F, 1.3F).clientTrackingRange(10).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Infinity ripple ──────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<InfinityRippleEntity>> INFINITY_RIPPLE =
        ENTITIES.registerEntityType("infinity_ripple", InfinityRippleEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(6).updateInterval(20).fireImmune().noSave().noSummon());

    // ── Fist Blue ────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<FistBlueEntity>> FIST_BLUE =
        ENTITIES.registerEntityType("fist_blue", FistBlueEntity::new, MobCategory.MISC,
            b -> b.sized(0.24F, 0.24F).clientTrackingRange(8).updateInterval(10).fireImmune().noSave().noSummon());

    // ── Red ──────────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<RedEntity>> RED =
        ENTITIES.registerEntityType("red", RedEntity::new, MobCategory.MISC,
            b -> b.sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Red burst ────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<RedBurstEntity>> RED_BURST =
        ENTITIES.registerEntityType("red_burst", RedBurstEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(10).updateInterval(20).fireImmune().noSave().noSummon());

    // ── Purple ───────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<PurpleEntity>> PURPLE =
        ENTITIES.registerEntityType("purple", PurpleEntity::new, MobCategory.MISC,
            b -> b.sized(1.0F, 1.0F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Nuclear Purple ───────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<NuclearPurpleEntity>> NUCLEAR_PURPLE =
        ENTITIES.registerEntityType("nuclear_purple", NuclearPurpleEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(16).updateInterval(20).fireImmune().noSave().noSummon());

    // ── Unlimited Void ───────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<UnlimitedVoidEntity>> UNLIMITED_VOID =
        ENTITIES.registerEntityType("unlimited_void", UnlimitedVoidEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Rika Love Beam ───────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<RikaLoveBeamEntity>> RIKA_LOVE_BEAM =
        ENTITIES.registerEntityType("rika_love_beam", RikaLoveBeamEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    // ── Max Elephant ─────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<MaxElephantEntity>> MAX_ELEPHANT =
        ENTITIES.registerEntityType("max_elephant", MaxElephantEntity::new, MobCategory.CREATURE,
            b -> b.sized(2.2F, 2.6F).clientTrackingRange(14).updateInterval(2).noSave().noSummon());

    // ── Tiger Funeral ────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<TigerFuneralEntity>> TIGER_FUNERAL =
        ENTITIES.registerEntityType("tiger_funeral", TigerFuneralEntity::new, MobCategory.CREATURE,
            b -> b.sized(1.1F, 1.5F).clientTrackingRange(12).updateInterval(2).noSave().noSummon());

    // ── Divine Dog ───────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<DivineDogEntity>> DIVINE_DOG =
        ENTITIES.registerEntityType("divine_dog", DivineDogEntity::new, MobCategory.CREATURE,
            b -> b.sized(0.85F, 1.3F).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

    /**
     * The shadow creatures from here on sync every second tick or less often. This one has a low
     * box, 1.35 wide and 0.9 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowToadEntity>> SHADOW_TOAD =
        ENTITIES.registerEntityType("shadow_toad", ShadowToadEntity::new, MobCategory.CREATURE,
            b -> b.sized(1.35F, 0.9F).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

    /**
     * At 1.85 wide and 1.45 tall the box is wider than it is high. Range 12 reaches 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NueEntity>> NUE =
        ENTITIES.registerEntityType("nue", NueEntity::new, MobCategory.CREATURE,
            b -> b.sized(1.85F, 1.45F).clientTrackingRange(12).updateInterval(2).noSave().noSummon());

    /**
     * updateInterval 3 sends its position every third tick. Range 8 sends it to clients within 128
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowRabbitEntity>> SHADOW_RABBIT =
        ENTITIES.registerEntityType("shadow_rabbit", ShadowRabbitEntity::new, MobCategory.CREATURE,
            b -> b.sized(0.42F, 0.65F).clientTrackingRange(8).updateInterval(3).noSave().noSummon());

    /**
     * The box is flat, 2.6 by 2.6 across and only 0.15 tall. Clients get its position every tenth
     * tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowPoolEntity>> SHADOW_POOL =
        ENTITIES.registerEntityType("shadow_pool", ShadowPoolEntity::new, MobCategory.MISC,
            b -> b.sized(2.6F, 0.15F).clientTrackingRange(8).updateInterval(10).noSave().noSummon());

    // ── Transfigured body ────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<TransfiguredBodyEntity>> TRANSFIGURED_BODY =
        ENTITIES.registerEntityType("transfigured_body", TransfiguredBodyEntity::new, MobCategory.CREATURE,
            b -> b.sized(0.6F, 1.95F).clientTrackingRange(10).updateInterval(2).noSave().noSummon());

    /**
     * Like several other MISC types here, it has a 0.1 cube box. It syncs every tick, is fire
     * immune and reaches clients within 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodBeamEntity>> BLOOD_BEAM =
        ENTITIES.registerEntityType("blood_beam", BloodBeamEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * The registry id is valmetra:sukuna_slash, not slash. Renaming the field leaves the id alone,
     * but editing the string changes the id that every lookup by name must use.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlashEntity>> SLASH =
        ENTITIES.registerEntityType("sukuna_slash", SlashEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(10).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * It has the largest box in the register, 17 wide and 14 tall, so the hitbox spans 17 blocks
     * on both x and z.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShrineEntity>> SHRINE =
        ENTITIES.registerEntityType("malevolent_shrine", ShrineEntity::new, MobCategory.MISC,
            b -> b.sized(17.0F, 14.0F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * Its id is valmetra:sukuna_slash_grid. It has the same 0.1 box, tracking range and every-tick
     * sync as SLASH.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlashGridEntity>> SLASH_GRID =
        ENTITIES.registerEntityType("sukuna_slash_grid", SlashGridEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(10).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * Range 16 reaches 256 blocks, tied with NUCLEAR_PURPLE for the farthest in this register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FugaEntity>> FUGA =
        ENTITIES.registerEntityType("fuga", FugaEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(16).updateInterval(1).fireImmune().noSave().noSummon());

    /**
     * It syncs every tick to clients within 12 × 16 = 192 blocks. It is fire immune and neither
     * saved nor summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorldSlashEntity>> WORLD_SLASH =
        ENTITIES.registerEntityType("world_slash", WorldSlashEntity::new, MobCategory.MISC,
            b -> b.sized(0.1F, 0.1F).clientTrackingRange(12).updateInterval(1).fireImmune().noSave().noSummon());
}
