/*
 * Declares the mod's sound events as lazy holders on one DeferredRegister keyed by a literal
 * "valmetra" namespace. Most entries go through the private register helper, which builds a
 * variable-range event whose ID path matches its registry name. A few call SOUNDS.register
 * directly so they can use a fixed hearing range instead. The holders resolve only after SOUNDS
 * has been attached to the mod event bus and the registry event has run, so callers should read
 * them with get() while the game is running, not while classes are loading.
 */
package com.valmetra.sound;

import com.valmetra.ValmeTra;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Must stay above every holder field: static fields initialise top to bottom and each holder
     * reads SOUNDS, so moving this lower would leave it null for earlier holders and class loading
     * would fail with a NullPointerException.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "valmetra");

    /**
     * A fixed-range event is heard out to the given distance, here 40 blocks, whatever volume it
     * is played at. A variable-range event's reach instead grows with volume above 1, at 16 blocks
     * per unit. For example, a variable event played at volume 2.5 would reach the same 40 blocks
     * this one always does.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAHITO_DOMAIN_VOICE =
            SOUNDS.register("mahito_domain_voice", () ->
                    SoundEvent.createFixedRangeEvent(ValmeTra.id("mahito_domain_voice"), 40.0f));

    /**
     * Same fixed 40-block range as the other domain voice, so both carry equally far.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JOGO_DOMAIN_VOICE =
            SOUNDS.register("jogo_domain_voice", () ->
                    SoundEvent.createFixedRangeEvent(ValmeTra.id("jogo_domain_voice"), 40.0f));

    /**
     * These four cover the charge, sustain, release and hit stages. They use the helper, so their
     * reach depends on the volume each caller passes when playing them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PURE_LOVE_CHARGE = register("pure_love_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURE_LOVE_LOOP = register("pure_love_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURE_LOVE_RELEASE = register("pure_love_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURE_LOVE_IMPACT = register("pure_love_impact");

    // Spear swing + hit cues.
    public static final DeferredHolder<SoundEvent, SoundEvent> SPEAR_SWING = register("spear_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPEAR_HIT = register("spear_hit");

    // Domain Expansion glass crack + shatter.
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_GLASS_CRACK = register("domain_glass_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_GLASS_SHATTER = register("domain_glass_shatter");

    /**
     * Base spirit cues. Each registry name must be unique within SOUNDS, because DeferredRegister
     * rejects a second registration under the same name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_GROWL = register("spirit_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_LAUGH = register("spirit_laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_HURT = register("spirit_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_DEATH = register("spirit_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_SWIPE = register("spirit_swipe");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_HISS = register("spirit_hiss");

    /**
     * Tier-two spirit set. Its attack cue is declared further down, but declaration order has no
     * effect on lookup, which goes by name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER2_SPIRIT_GROWL = register("tier2_spirit_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER2_SPIRIT_HURT = register("tier2_spirit_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER2_SPIRIT_DEATH = register("tier2_spirit_death");

    /**
     * Flying-spirit set, with the same growl, hurt, death and attack pattern as the other spirit
     * groups.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLY_SPIRIT_GROWL = register("fly_spirit_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLY_SPIRIT_HURT = register("fly_spirit_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLY_SPIRIT_DEATH = register("fly_spirit_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLY_SPIRIT_ATTACK = register("fly_spirit_attack");

    public static final DeferredHolder<SoundEvent, SoundEvent> TIER2_SPIRIT_ATTACK = register("tier2_spirit_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER1_SPIRIT_GROWL = register("tier1_spirit_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER1_SPIRIT_HURT = register("tier1_spirit_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER1_SPIRIT_DEATH = register("tier1_spirit_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIER1_SPIRIT_ATTACK = register("tier1_spirit_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_SPIRIT_GROWL = register("serpent_spirit_growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_SPIRIT_HURT = register("serpent_spirit_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_SPIRIT_DEATH = register("serpent_spirit_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERPENT_SPIRIT_ATTACK = register("serpent_spirit_attack");

    /**
     * Absorb, summon, recall and seal cues, all variable range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GETO_ABSORB = register("geto_absorb");
    public static final DeferredHolder<SoundEvent, SoundEvent> GETO_SUMMON = register("geto_summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> GETO_RECALL = register("geto_recall");
    public static final DeferredHolder<SoundEvent, SoundEvent> GETO_SEAL = register("geto_seal");

    /**
     * Fixed at 22 blocks, which is shorter than the 40-block voice lines, so this music cue fades
     * out closer to its source.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_FLASH_MUSIC =
            SOUNDS.register("black_flash_music", () ->
                    SoundEvent.createFixedRangeEvent(ValmeTra.id("black_flash_music"), 22.0f));
    /**
     * Fixed 40-block range, matching the domain voices above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHRINE_VOICE =
            SOUNDS.register("shrine_voice", () ->
                    SoundEvent.createFixedRangeEvent(ValmeTra.id("shrine_voice"), 40.0f));

    /**
     * Draw, voice, launch, beam, blast and theme stages, all registered through the helper.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_DRAW = register("fuga_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_VOICE = register("fuga_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_LAUNCH = register("fuga_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_BEAM = register("fuga_beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_BLAST = register("fuga_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUGA_THEME = register("fuga_theme");

    /**
     * Calls createVariableRangeEvent directly, which builds the same kind of event the helper
     * would build for this name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_FLASH_ZAP =
            SOUNDS.register("black_flash_zap", () ->
                    SoundEvent.createVariableRangeEvent(ValmeTra.id("black_flash_zap")));
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_FLASH_CRACKLE =
            SOUNDS.register("black_flash_crackle", () ->
                    SoundEvent.createVariableRangeEvent(ValmeTra.id("black_flash_crackle")));
    public static final DeferredHolder<SoundEvent, SoundEvent> INFINITY_HUM =
            SOUNDS.register("infinity_hum", () ->
                    SoundEvent.createVariableRangeEvent(ValmeTra.id("infinity_hum")));
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_FLASH_THUNDER = register("black_flash_thunder");

    /**
     * A SoundEvent carries no looping flag. Whether a "loop" entry actually repeats is decided by
     * the code that plays it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RCT_ACTIVATE = register("rct_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> RCT_FIRE_LOOP = register("rct_fire_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLUE_LOOP = register("blue_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLUE_AMPLIFIED_LOOP = register("blue_amplified_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLUE_FIST_PULL = register("blue_fist_pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLUE_FIST_LOOP = register("blue_fist_loop");
    // Red: sustain loop + amplified variant.
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_LOOP = register("red_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_AMPLIFIED_LOOP = register("red_amplified_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURPLE_CHARGE_LOOP = register("purple_charge_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURPLE_LAUNCH = register("purple_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURPLE_FLIGHT_LOOP = register("purple_flight_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> NUKE_BLAST = register("nuke_blast");
    /**
     * Theme and ambience tracks use variable range, so unlike the fixed-range music cue above,
     * their reach follows the volume they are played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NUCLEAR_PURPLE_THEME = register("nuclear_purple_theme");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPACE_HUM_LOOP = register("space_hum_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAHITO_DOMAIN_AMBIENCE = register("mahito_domain_ambience");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_THEME_INTRO = register("domain_theme_intro");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOMAIN_THEME_LOOP = register("domain_theme_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMPLIFIED_PURPLE_THEME = register("amplified_purple_theme");
    public static final DeferredHolder<SoundEvent, SoundEvent> PURPLE_THEME = register("purple_theme");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH = register("slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH_AMPLIFIED = register("slash_amplified");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH_GRID = register("slash_grid");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH_GRID_AMPLIFIED = register("slash_grid_amplified");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHRINE_OPEN = register("shrine_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHRINE_THEME = register("shrine_theme");
    /**
     * The click is variable range, while the wheel-turn cue below is pinned to 48 blocks, so the
     * two can be heard at different distances.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAHORAGA_WHEEL_CLICK = register("mahoraga_wheel_click");

    // Adaptation wheel turn, with a fixed 48-block range.
    public static final DeferredHolder<SoundEvent, SoundEvent> ADAPTATION_WHEEL_TURN =
            SOUNDS.register("adaptation_wheel_turn", () ->
                    SoundEvent.createFixedRangeEvent(ValmeTra.id("adaptation_wheel_turn"), 48.0f));

    /**
     * Impact and blood cues, plus two voice lines that, unlike the fixed 40-block voices, go
     * through the helper and so scale with volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PUNCH_IMPACT = register("punch_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_COMPRESS = register("blood_compress");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_FLOW_LOOP = register("blood_flow_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_IMPACT = register("blood_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLUE_FISTS_VOICE = register("blue_fists_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> YUJI_DOMAIN_VOICE = register("yuji_domain_voice");

    // Boogie Woogie technique sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> BOOGIE_CLAP = register("boogie_clap");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOOGIE_SWAP = register("boogie_swap");

    /**
     * The private constructor blocks instances. The class exists only for its static holders.
     */
    private ModSounds() {
    }

    // Dabura sounds, variable range.
    public static final DeferredHolder<SoundEvent, SoundEvent> DABURA_RAY =
            register("dabura_ray");
    /**
     * This field and the next are declared after the constructor. That placement is still valid,
     * because field order only matters relative to SOUNDS, which comes first.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DABURA_RAY_CONTACT =
            register("dabura_ray_contact");
    public static final DeferredHolder<SoundEvent, SoundEvent> DABURA_DARK_COLLAPSE =
            register("dabura_dark_collapse");

    /**
     * Uses one name for both the registry key and the event ID path via ValmeTra.id. The supplier
     * lambda captures name and runs later, during registration, not when the field is initialised.
     * For example, register("slash") returns a holder keyed "slash" whose event has ID
     * ValmeTra.id("slash") and a range that scales with volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(name, () ->
                SoundEvent.createVariableRangeEvent(ValmeTra.id(name)));
    }
}
