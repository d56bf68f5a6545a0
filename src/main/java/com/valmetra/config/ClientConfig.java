/*
 * Builds a NeoForge client config spec in four sections (interface, graphics, shaders, six_eyes)
 * and exposes static accessors for its toggles and its effect quality tier. Every accessor catches
 * the IllegalStateException thrown before the config is loaded and falls back to a fixed value: on
 * for most visual toggles, off for the interface, menu cursor and Six Eyes world options, and HIGH
 * for quality. Distortion and dynamic lights are also switched off at LOW quality. The count,
 * segment, decorative and particle helpers all read the current tier, so they thin effects
 * whenever it is below HIGH.
 */
package com.valmetra.config;

import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-only settings. Quality tiers and toggles only change local visuals.
 */
public final class ClientConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue PLASMA;
    private static final ModConfigSpec.BooleanValue DISTORTION;
    private static final ModConfigSpec.BooleanValue DYNAMIC_LIGHTS;
    private static final ModConfigSpec.BooleanValue SIX_EYES_VIGNETTE;
    public static final ModConfigSpec.EnumValue<EffectQuality> EFFECT_QUALITY;
    public static final ModConfigSpec.BooleanValue REINFORCEMENT_VISUALS;
    private static final ModConfigSpec.BooleanValue OWN_REINFORCEMENT_VISUALS;
    private static final ModConfigSpec.BooleanValue OTHER_REINFORCEMENT_VISUALS;
    public static final ModConfigSpec.BooleanValue BLOOD_EFFECTS;
    public static final ModConfigSpec.BooleanValue PHOTON_EFFECTS;
    public static final ModConfigSpec.BooleanValue EXPERIMENTAL_SIX_EYES_WORLD;
    public static final ModConfigSpec.BooleanValue SOFTWARE_MENU_CURSOR;
    public static final ModConfigSpec.BooleanValue TECHNIQUE_HINTS;

    static {
        // Each push opens a section that holds the keys defined after it, and each push is paired
        // with a pop before the next one; a missing pop would nest the following section inside
        // the previous one and change every key path under it.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("interface");
        TECHNIQUE_HINTS = b.comment("Show compact technique key hints. Local client only; disabled by default.")
                .translation("valmetra.configuration.technique_hints")
                .define("technique_hints", false);
        b.pop();

        b.push("graphics");
        SOFTWARE_MENU_CURSOR = b.comment("Рисовать стрелку меню внутри игры, если системный курсор невидим. Только на этом клиенте.",
                        "Draw the menu pointer inside the game if the system cursor is invisible. Local client only.")
                .translation("valmetra.configuration.software_menu_cursor")
                .define("software_menu_cursor", false);
        // The default here is HIGH, and quality() also falls back to HIGH before loading, so an
        // unloaded config and a fresh config file scale effects the same way.
        EFFECT_QUALITY = b.comment("Качество эффектов: HIGH, MEDIUM, LOW. Влияет только на визуал.",
                        "Effect quality: HIGH, MEDIUM, LOW. Client visuals only; combat is unchanged.")
                .translation("valmetra.configuration.effect_quality")
                .defineEnum("effect_quality", EffectQuality.HIGH);
        REINFORCEMENT_VISUALS = b.comment("Master switch for cursed energy reinforcement effects. Client visuals only.")
                .translation("valmetra.configuration.reinforcement_visuals")
                .define("reinforcement_visuals", true);
        OWN_REINFORCEMENT_VISUALS = b.comment("Show your own reinforcement effects in first and third person.")
                .translation("valmetra.configuration.own_reinforcement_visuals")
                .define("own_reinforcement_visuals", true);
        OTHER_REINFORCEMENT_VISUALS = b.comment("Show reinforcement effects on other players.")
                .translation("valmetra.configuration.other_reinforcement_visuals")
                .define("other_reinforcement_visuals", true);
        BLOOD_EFFECTS = b.comment("Show blood sprays, stains, bloody wounds and screen splashes. Local visuals only; combat and technique visibility are unchanged.")
                .translation("valmetra.configuration.blood_effects")
                .define("blood_effects", true);
        PHOTON_EFFECTS = b.comment("Если установлен мод Photon: добавлять его частицы и свечение (bloom) Синему, Красному, Фиолетовому и Фуге. Только клиентский визуал.",
                        "If the Photon mod is installed: add its particles and bloom glow to Blue, Red, Purple and Fuga. Client visuals only.")
                .translation("valmetra.configuration.photon_effects")
                .define("photon_effects", true);
        b.pop();

        b.push("shaders");
        PLASMA = b.comment("Живая плазма на сферах и шлейфах (свой шейдер).",
                        "Living plasma on the orbs and trails (custom shader).")
                .translation("valmetra.configuration.plasma")
                .define("plasma", true);
        DISTORTION = b.comment("Искажение пространства вокруг Синего, Красного и Фиолетового (шейдер-преломление по копии кадра).",
                        "Space distortion around Blue, Red and Purple (refraction shader over a copy of the frame).")
                .translation("valmetra.configuration.distortion")
                .define("distortion", true);
        DYNAMIC_LIGHTS = b.comment("Динамический свет: техники освещают блоки вокруг. Если игра подтормаживает — выключи.",
                        "Dynamic light: techniques light up nearby blocks. Turn off if the game stutters.")
                .translation("valmetra.configuration.dynamic_lights")
                .define("dynamic_lights", true);
        b.pop();

        b.push("six_eyes");
        // The stored key is "experimental_world_vision" rather than the field name, and the file
        // is read by key, so renaming the string would reset a saved choice to its default.
        EXPERIMENTAL_SIX_EYES_WORLD = b.comment("Experimental energy-grid world view. Local only; auras and information work without it.")
                .translation("valmetra.configuration.experimental_six_eyes_world")
                .define("experimental_world_vision", false);
        // The full key path is six_eyes.vignette because this define sits inside the six_eyes
        // section.
        SIX_EYES_VIGNETTE = b.comment("Тёмно-синяя дымка с искрами по краям экрана, пока включены Шесть глаз.",
                        "Dark blue haze with sparkles at the screen edges while Six Eyes is on.")
                .translation("valmetra.configuration.six_eyes_vignette")
                .define("vignette", true);
        b.pop();

        // build() runs after every define, so every value above belongs to SPEC.
        SPEC = b.build();
    }

    /**
     * Static-only holder with no instances.
     */
    private ClientConfig() {
    }

    public static boolean plasma() {
        return get(PLASMA);
    }

    public static boolean distortion() {
        // Both conditions must hold: at MEDIUM with the toggle on this returns true, while at LOW
        // it returns false whatever the toggle says.
        return quality() != EffectQuality.LOW && get(DISTORTION);
    }

    public static boolean dynamicLights() {
        return quality() != EffectQuality.LOW && get(DYNAMIC_LIGHTS);
    }

    public static boolean experimentalSixEyesWorld() {
        // Unlike get(), a config that is not yet loaded yields false here, so the experimental
        // view stays off until the player's choice can be read.
        try {
            return EXPERIMENTAL_SIX_EYES_WORLD.getAsBoolean();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    public static boolean softwareMenuCursor() {
        try { return SOFTWARE_MENU_CURSOR.getAsBoolean(); } catch (IllegalStateException ignored) { return false; }
    }

    public static boolean techniqueHints() {
        try { return TECHNIQUE_HINTS.getAsBoolean(); } catch (IllegalStateException ignored) { return false; }
    }

    public static boolean sixEyesVignette() {
        return get(SIX_EYES_VIGNETTE);
    }

    /** Cosmetic blood is on by default; the player can turn it off. */
    public static boolean bloodEffects() {
        return get(BLOOD_EFFECTS);
    }

    /** Cosmetic reinforcement visuals are on by default; the player can turn them off. */
    public static boolean reinforcementVisuals() {
        return get(REINFORCEMENT_VISUALS);
    }

    public static boolean reinforcementVisuals(boolean ownPlayer) {
        // The master switch is checked first, and && short-circuits, so when the master is off the
        // per-viewer value is never read. For example, with the master on, ownPlayer=true and
        // "own" off, the result is false even if "other" is on.
        return reinforcementVisuals() && get(ownPlayer ? OWN_REINFORCEMENT_VISUALS : OTHER_REINFORCEMENT_VISUALS);
    }

    public static boolean photonEffects() {
        return get(PHOTON_EFFECTS);
    }

    public static EffectQuality quality() {
        try {
            return EFFECT_QUALITY.get();
        } catch (IllegalStateException notLoadedYet) {
            return EffectQuality.HIGH;
        }
    }

    /** Scales an effect count by the current quality tier. */
    public static int effectCount(int baseline) {
        // Goes through quality(), so before loading the HIGH scaling is applied.
        return quality().count(baseline);
    }

    /** Curve segment count for the current quality tier. */
    public static int segments(int baseline, int minimum) {
        return quality().segments(baseline, minimum);
    }

    /** Below HIGH, keeps a stable per-index share of decorative elements. */
    public static boolean decorative(int index) {
        EffectQuality q = quality();
        // Multiplying by 37, which shares no factor with 100, gives 100 consecutive indices 100
        // distinct residues from 0 to 99, so the kept share follows density. With density 0.5 the
        // threshold is 50: index 1 gives 37 (kept), index 2 gives 74 (dropped) and index 3 gives
        // 11 (kept). floorMod keeps the residue in 0..99 for negative products too. The same index
        // always gives the same answer, so kept elements don't flicker between frames.
        return q == EffectQuality.HIGH || Math.floorMod(index * 37, 100) < q.density * 100.0F;
    }

    /** HIGH always spawns particles; lower tiers keep a random share of them. */
    public static boolean allowParticle(RandomSource random) {
        EffectQuality q = quality();
        // A fresh random draw is made on each call, so the kept set changes from call to call. At
        // HIGH the || short-circuits and no value is drawn from the random source, which leaves
        // its sequence untouched.
        return q == EffectQuality.HIGH || random.nextFloat() < q.particles;
    }

    private static boolean get(ModConfigSpec.BooleanValue value) {
        // Before the spec is loaded, visual toggles default to on; the
        // interface and Six Eyes world options above default to off instead.
        try {
            return value.getAsBoolean();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }
}
