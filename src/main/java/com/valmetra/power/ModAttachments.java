/*
 * Registers the NeoForge data attachments that the mod keeps on players and other entities:
 * technique cooldown times, cursed energy, progression, character and Six Eyes choices, and wound,
 * bruise and limb state. Every field hands a supplier to the shared ATTACHMENTS register, so each
 * builder chain runs only when the register fires, and other code reads and writes values through
 * the returned holders. Each builder sets the default a holder reads before any value is set, then
 * opts into up to three behaviours: serialize saves the value with the entity, copyOnDeath carries
 * it to the respawned player, and sync sends it to clients. Entries with only sync, such as brain
 * bleed, water walking and spirit visibility, are not saved and start from their defaults on a
 * respawned player. Bounded codecs such as intRange(0, 20) make decoding fail for a stored value
 * outside the bounds, for example 21 Sukuna fingers.
 */
package com.valmetra.power;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Attachment types holding per-player and per-entity state: technique timers,
 * character selection, wounds and related flags.
 */
public final class ModAttachments {

    /**
     * Every attachment below is registered here under the valmetra namespace, so each key string
     * becomes an id such as valmetra:brain_strain. This field must stay above every register call,
     * because static fields are initialised in source order and a later declaration would still be
     * null when the first register call runs. Keys must be unique within this register, and a
     * duplicate fails at registration.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "valmetra");

    /** Brain strain amount (0-90000). */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> BRAIN_STRAIN =
            ATTACHMENTS.register("brain_strain", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.intRange(0, 90_000).fieldOf("strain"))
                    .build());

    /** Whether the brain is locked. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> BRAIN_LOCKED =
            ATTACHMENTS.register("brain_locked", () -> AttachmentType
                    .builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("locked"))
                    .build());

    /** Brain bleed value; synced to clients, not saved. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> BRAIN_BLEED =
            ATTACHMENTS.register("brain_bleed", () -> AttachmentType
                    .builder(() -> 0)
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /** Builds a saved technique timer attachment that is copied on death. */
    private static DeferredHolder<AttachmentType<?>, AttachmentType<Long>> techniqueTimer(String key) {
        // Each call registers a new saved timer under the given key and returns its holder, so two
        // calls with the same key fail at registration. A holder reads the default 0L until a
        // value is set. Every timer made here stores its long in a field named until. That name
        // only scopes the value inside its own attachment's data, so sharing it does not mix
        // timers. serialize has to come before copyOnDeath, because the NeoForge builder refuses
        // copy on death without a serializer.
        return ATTACHMENTS.register(key, () -> AttachmentType
                .builder(() -> 0L)
                .serialize(Codec.LONG.fieldOf("until"))
                .copyOnDeath()
                .build());
    }

    /**
     * The eleven timers from here down share one shape through techniqueTimer: each is saved, kept
     * through death and stored as a single long named until. The Java name FROST_READY and the key
     * frost_calm_ready differ. Only the key reaches saved data, so the field can be renamed
     * freely, but changing the key would leave values saved under the old id unread.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> FROST_READY = techniqueTimer("frost_calm_ready");
    /**
     * techniqueTimer adds no sync step, so NeoForge does not send changes of this timer to
     * clients; only serialize and copyOnDeath apply to it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> ICEFALL_READY = techniqueTimer("icefall_ready");
    /**
     * Its key, max_frost_calm_ready, is separate from frost_calm_ready, so this timer and
     * FROST_READY hold independent values, and setting one leaves the other unchanged.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> MAX_FROST_READY = techniqueTimer("max_frost_calm_ready");
    /**
     * Codec.LONG applies no bounds, so any long, negative values included, saves and loads back
     * unchanged. This differs from the intRange and floatRange attachments further down.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> PIERCING_READY = techniqueTimer("piercing_blood_ready");
    /**
     * The key slicing_exorcism_ready must differ from every other key in ATTACHMENTS, including
     * the inline registrations, since the register rejects a repeated name.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SLICING_READY = techniqueTimer("slicing_exorcism_ready");
    /**
     * Because copyOnDeath is set, a player who dies respawns with the same stored supernova_ready
     * value rather than the default 0L.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> NOVA_READY = techniqueTimer("supernova_ready");
    /**
     * The holder resolves to its AttachmentType only after the register has fired, so calling
     * get() on it earlier, for example during class loading, fails.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SCALE_READY = techniqueTimer("flowing_scale_ready");
    /**
     * light_ready, solid_light_ready and light_barrage_ready share a prefix but are three separate
     * keys, so each one keeps its own timer.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> LIGHT_READY = techniqueTimer("light_ready");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SOLID_LIGHT_READY = techniqueTimer("solid_light_ready");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> DARKNESS_READY = techniqueTimer("darkness_ready");
    /**
     * This is the last timer built by techniqueTimer. The inline timers after it repeat the
     * helper's chain by hand, with the key reused as the field name.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> LIGHT_BARRAGE_READY = techniqueTimer("light_barrage_ready");

    /**
     * Built inline with the same default, long codec and copyOnDeath as techniqueTimer, but the
     * long is stored in a field named jogo_insects_ready, not until. Routing it through
     * techniqueTimer would change that field name. Data saved under the old name would then lack
     * an until field, and decoding would fail.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> JOGO_INSECTS_READY =
            ATTACHMENTS.register("jogo_insects_ready", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("jogo_insects_ready"))
                    .copyOnDeath()
                    .build());

    /**
     * Follows the same inline pattern as JOGO_INSECTS_READY, with the key and the field name both
     * set to jogo_flames_ready. The entry saved under this id therefore holds a field of the same
     * name.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> JOGO_FLAMES_READY =
            ATTACHMENTS.register("jogo_flames_ready", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("jogo_flames_ready"))
                    .copyOnDeath()
                    .build());

    /**
     * This is the third Jogo timer. Each is an independent attachment, so writing one never
     * changes the others, even though their builders differ only in names.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> JOGO_METEOR_READY =
            ATTACHMENTS.register("jogo_meteor_ready", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("jogo_meteor_ready"))
                    .copyOnDeath()
                    .build());

    /**
     * The key and the field name are both boogie_ready_at. A holder that never had a value set
     * reads the builder default 0L.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> BOOGIE_READY_AT =
            ATTACHMENTS.register("boogie_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("boogie_ready_at"))
                    .copyOnDeath()
                    .build());

    /**
     * This timer is separate from TOJI_DASH_READY_AT and TOJI_LEAP_READY_AT further down. Each of
     * the three has its own key, so all three hold independent values.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> TOJI_SPEAR_DASH_READY_AT =
            ATTACHMENTS.register("toji_spear_dash_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("toji_spear_dash_ready_at"))
                    .copyOnDeath()
                    .build());

    /**
     * The key and field inverted_spear_ready_at keep this timer apart from
     * TOJI_SPEAR_DASH_READY_AT. Both spear timers are saved and copied on death, so neither
     * returns to 0L when the player dies.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> INVERTED_SPEAR_READY_AT =
            ATTACHMENTS.register("inverted_spear_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("inverted_spear_ready_at"))
                    .copyOnDeath()
                    .build());

    /**
     * Only sync is set. The flag is sent to clients with ByteBufCodecs.BOOL but never saved, so it
     * is false again after the entity is reloaded. A respawned player also starts from false,
     * because nothing copies it on death. copyOnDeath cannot simply be added, since the builder
     * requires a serializer for it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> INFINITY_WATER_WALKING =
            ATTACHMENTS.register("infinity_water_walking", () -> AttachmentType
                    .builder(() -> false)
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /**
     * A saved flag with default false that is copied to the respawned player. Unlike the flags
     * that use sync, its changes are not sent to clients through the attachment.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> GOJO_POWER =
            ATTACHMENTS.register("gojo_power", () -> AttachmentType
                    .builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("gojo_power"))
                    .copyOnDeath()
                    .build());

    /** The player's cursed energy. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> CURSED_ENERGY =
            ATTACHMENTS.register("cursed_energy", () -> AttachmentType
                    .builder(() -> 0f)
                    .serialize(Codec.FLOAT.fieldOf("cursed_energy"))
                    .copyOnDeath()
                    .build());

    /** Technique burnout timer. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> TECHNIQUE_BURNOUT =
            ATTACHMENTS.register("technique_burnout", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("technique_burnout"))
                    .copyOnDeath()
                    .build());

    /** Time at which the domain is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> DOMAIN_READY_AT =
            ATTACHMENTS.register("domain_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("domain_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Original AI state of an entity caught in a domain; -1 = none. Saved with the entity. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> DOMAIN_ORIGINAL_AI =
            ATTACHMENTS.register("domain_original_ai", () -> AttachmentType
                    .builder(() -> -1)
                    .serialize(Codec.INT.fieldOf("domain_original_ai"))
                    .build());

    /** Whether the player has the Six Eyes. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SIX_EYES =
            ATTACHMENTS.register("six_eyes", () -> AttachmentType
                    .builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("six_eyes"))
                    .copyOnDeath()
                    .build());

    /** Character progression. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.valmetra.progression.Progress>> PROGRESSION =
            ATTACHMENTS.register("progression", () -> AttachmentType
                    .builder(() -> com.valmetra.progression.Progress.EMPTY)
                    .serialize(com.valmetra.progression.Progress.CODEC.fieldOf("progression"))
                    .copyOnDeath()
                    .build());

    /** Time at which teleport is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> TELEPORT_READY_AT =
            ATTACHMENTS.register("teleport_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("teleport_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Whether the Six Eyes are visible. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SIX_EYES_VISIBLE =
            ATTACHMENTS.register("six_eyes_visible", () -> AttachmentType
                    .builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("six_eyes_visible"))
                    .copyOnDeath()
                    .build());

    /** Six Eyes height offset (-8 to 8). */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SIX_EYES_HEIGHT =
            ATTACHMENTS.register("six_eyes_height", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.intRange(-8, 8).fieldOf("six_eyes_height"))
                    .copyOnDeath()
                    .build());

    /** Number of Sukuna fingers (0-20). */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> SUKUNA_FINGERS =
            ATTACHMENTS.register("sukuna_fingers", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.intRange(0, 20).fieldOf("sukuna_fingers"))
                    .copyOnDeath()
                    .build());

    /** Time at which Toji's leap is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> TOJI_LEAP_READY_AT =
            ATTACHMENTS.register("toji_leap_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("toji_leap_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Beam wound marks; saved and synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<java.util.List<com.valmetra.ability.BeamWounds.Mark>>> BEAM_WOUNDS =
            ATTACHMENTS.register("beam_wounds", () -> AttachmentType
                    .builder(() -> java.util.List.<com.valmetra.ability.BeamWounds.Mark>of())
                    .serialize(com.valmetra.ability.BeamWounds.CODEC.fieldOf("marks"))
                    .sync(com.valmetra.ability.BeamWounds.STREAM)
                    .build());

    /** Technique wound state; saved and synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<com.valmetra.ability.TechniqueWounds.State>> TECHNIQUE_WOUNDS =
            ATTACHMENTS.register("technique_wounds", () -> AttachmentType
                    .builder(() -> com.valmetra.ability.TechniqueWounds.State.EMPTY)
                    .serialize(com.valmetra.ability.TechniqueWounds.State.CODEC.fieldOf("wounds"))
                    .sync(com.valmetra.ability.TechniqueWounds.State.STREAM_CODEC)
                    .build());

    /** Item held by the inventory spirit; empty if none. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<net.minecraft.world.item.ItemStack>> INVENTORY_SPIRIT =
            ATTACHMENTS.register("inventory_spirit", () -> AttachmentType
                    .builder(() -> net.minecraft.world.item.ItemStack.EMPTY)
                    .serialize(net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.fieldOf("spirit"))
                    .copyOnDeath()
                    .build());

    /** Whether the inventory spirit is visible; synced to clients, not saved. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> INVENTORY_SPIRIT_VISIBLE =
            ATTACHMENTS.register("inventory_spirit_visible", () -> AttachmentType
                    .builder(() -> false)
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /** Time until which the soul wound lasts. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SOUL_WOUND_UNTIL =
            ATTACHMENTS.register("soul_wound_until", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until"))
                    .build());

    /** Time until which the spear's RCT effect lasts. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SPEAR_RCT_UNTIL =
            ATTACHMENTS.register("spear_rct_until", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until"))
                    .build());

    /** Time at which the nuclear technique is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> NUCLEAR_READY_AT =
            ATTACHMENTS.register("nuclear_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until"))
                    .copyOnDeath()
                    .build());

    /**
     * Blocks instantiation, since the class holds only static members. Its place among the fields
     * has no effect on registration. All static field initialisers, before and after it, still run
     * in source order when the class loads, and each register call needs ATTACHMENTS to be set
     * already.
     */
    private ModAttachments() {}

    /** Selected character; saved and synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> CHARACTER =
            ATTACHMENTS.register("character", () -> AttachmentType
                    .builder(() -> "gojo")
                    .serialize(Codec.STRING.fieldOf("character"))
                    .copyOnDeath()
                    .sync(ByteBufCodecs.STRING_UTF8)
                    .build());

    /** Time at which the slash is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SLASH_READY_AT =
            ATTACHMENTS.register("slash_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("slash_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Quick Step is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> QUICK_STEP_READY_AT =
            ATTACHMENTS.register("quick_step_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("quick_step_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Toji's dash is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> TOJI_DASH_READY_AT =
            ATTACHMENTS.register("toji_dash_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("toji_dash_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time until which Sukuna's true form lasts; synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SUKUNA_TRUE_UNTIL =
            ATTACHMENTS.register("sukuna_true_until", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("sukuna_true_until"))
                    .copyOnDeath()
                    .sync(ByteBufCodecs.VAR_LONG)
                    .build());

    /** Time at which Sukuna's true form is ready again; synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SUKUNA_TRUE_READY =
            ATTACHMENTS.register("sukuna_true_ready", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("sukuna_true_ready"))
                    .copyOnDeath()
                    .sync(ByteBufCodecs.VAR_LONG)
                    .build());

    /** Whether Sukuna's markings are shown; on by default. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SUKUNA_MARKINGS_VISIBLE =
            ATTACHMENTS.register("sukuna_markings_visible", () -> AttachmentType
                    .builder(() -> true)
                    .serialize(Codec.BOOL.fieldOf("sukuna_markings_visible"))
                    .copyOnDeath()
                    .sync(ByteBufCodecs.BOOL)
                    .build());

    /** Time at which the grid technique is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> GRID_READY_AT =
            ATTACHMENTS.register("grid_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("grid_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Fuga is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> FUGA_READY_AT =
            ATTACHMENTS.register("fuga_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("fuga_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Domain Amplification is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> DOMAIN_AMPLIFICATION_READY_AT =
            ATTACHMENTS.register("domain_amplification_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("domain_amplification_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which the body technique is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> BODY_READY_AT =
            ATTACHMENTS.register("body_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("body_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Mahoraga can be summoned again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> MAHORAGA_READY_AT =
            ATTACHMENTS.register("mahoraga_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("mahoraga_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Mahoraga's death cooldown; kept across the player's death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> MAHORAGA_DEATH_READY_AT =
            ATTACHMENTS.register("mahoraga_death_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("mahoraga_death_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Whether the slash is vertical; false = horizontal. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SLASH_VERTICAL =
            ATTACHMENTS.register("slash_vertical", () -> AttachmentType
                    .builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("slash_vertical"))
                    .copyOnDeath()
                    .build());

    /** Time at which Simple Domain is ready again; separate from DOMAIN_READY_AT. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SIMPLE_DOMAIN_READY_AT =
            ATTACHMENTS.register("simple_domain_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("simple_domain_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Starter book count. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> STARTER_BOOKS =
            ATTACHMENTS.register("starter_books", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("starter_books"))
                    .copyOnDeath()
                    .build());

    /** Missing arm state (0-4). */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MISSING_ARM =
            ATTACHMENTS.register("missing_arm", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.intRange(0, 4).fieldOf("missing_arm"))
                    .build());

    /** Arm regrowth progress 0-1. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> ARM_REGROWTH =
            ATTACHMENTS.register("arm_regrowth", () -> AttachmentType
                    .builder(() -> 0f)
                    .serialize(Codec.floatRange(0f, 1f).fieldOf("progress"))
                    .build());

    /** Player wound level 0-1. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> PLAYER_WOUNDS =
            ATTACHMENTS.register("player_wounds", () -> AttachmentType
                    .builder(() -> 0f)
                    .serialize(Codec.floatRange(0f, 1f).fieldOf("player_wounds"))
                    .build());

    /** Minor bruise intensity 0-1. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> MINOR_BRUISES =
            ATTACHMENTS.register("minor_bruises", () -> AttachmentType
                    .builder(() -> 0f)
                    .serialize(Codec.floatRange(0f, 1f).fieldOf("minor_bruises"))
                    .build());

    /** Minor bruise tick counter. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MINOR_BRUISE_TICKS =
            ATTACHMENTS.register("minor_bruise_ticks", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.intRange(0, 1_000_000).fieldOf("minor_bruise_ticks"))
                    .build());

    /** Time at which World Slash is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> WORLD_SLASH_READY_AT =
            ATTACHMENTS.register("world_slash_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("world_slash_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Slash Storm is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> SLASH_STORM_READY_AT =
            ATTACHMENTS.register("slash_storm_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("slash_storm_ready_at"))
                    .copyOnDeath()
                    .build());

    /** Time at which Blood Beam is ready again. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> BLOOD_BEAM_READY_AT =
            ATTACHMENTS.register("blood_beam_ready_at", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("blood_beam_ready_at"))
                    .copyOnDeath()
                    .build());
}
