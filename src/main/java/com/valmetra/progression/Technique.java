/*
 * Defines the fixed set of techniques, each with an integer id, a cost and a color value, and
 * answers questions about them for a given SorcererCharacter. The id has two jobs: it is a bit
 * position split across two 64-bit masks through bit and extraBit, and it is the lookup value for
 * byId. availableFor decides which techniques a character may have by walking a chain of
 * per-character checks, while upgradeable and modeToggle flag fixed groups of constants.
 * Translation keys come from the constant name through key, and titleKey swaps in a different key
 * for two character-specific cases.
 */
package com.valmetra.progression;

import com.valmetra.guide.SorcererCharacter;

import java.util.Locale;

public enum Technique {
    /**
     * Ids run from 0 to 87 in declaration order without gaps. A new constant needs an unused id
     * below 128; otherwise both bit methods return 0 and the technique cannot appear in either
     * mask.
     */
    BLUE(0, 0, 0xFF48BFFF),
    AMPLIFIED_BLUE(1, 20, 0xFF4895FF),
    INFINITY(2, 0, 0xFFC5E9FF),
    AMPLIFIED_INFINITY(3, 15, 0xFF8AD7FF),
    BLUE_FISTS(4, 10, 0xFF42DBF5),
    RCT(5, -1, 0xFF79E7BD),
    RED(6, 20, 0xFFFF607C),
    AMPLIFIED_RED(7, 30, 0xFFFF4967),
    PURPLE(8, 50, 0xFFBB8AFF),
    AMPLIFIED_PURPLE(9, 70, 0xFFE695FF),
    NUCLEAR_PURPLE(10, -2, 0xFFD8AAFF),
    FLIGHT(11, 15, 0xFF7BCFFF),
    SIX_EYES(12, 30, 0xFF66E9FF),
    BLACK_FLASH(13, 0, 0xFFFF7386),
    DOMAIN(14, 90, 0xFFD1DBFF),
    TELEPORT(15, 20, 0xFF9DBEFF),
    DIVERGENT_FIST(16, 20, 0xFF74DFFF),
    DOMAIN_AMPLIFICATION(17, -2, 0xFF9E243F),
    SLASH_STORM(18, 20, 0xFFFF3D59),
    WORLD_SLASH(19, -3, 0xFFF4EEFF),
    DISMANTLE(20, 0, 0xFFE7EDF5),
    AMPLIFIED_DISMANTLE(21, 20, 0xFFFF4C61),
    BLOOD_BEAM(22, 0, 0xFFCE2546),
    SLASH_GRID(23, 20, 0xFFDCE6F2),
    AMPLIFIED_SLASH_GRID(24, 25, 0xFFFF3B55),
    MALEVOLENT_SHRINE(25, 90, 0xFFE0303F),
    SIMPLE_DOMAIN(26, 30, 0xFF7FF2E4),
    FUGA(27, 40, 0xFFFFAB45),
    AMPLIFIED_FUGA(28, 60, 0xFFFF7040),
    BODY_REINFORCEMENT(29, 20, 0xFFFF5267),
    AUTO_RCT(30, 40, 0xFF81EAC7),
    COMBAT_BLOCK(31, 0, 0xFFBCD9FF),
    HEAVENLY_DASH(32, 20, 0xFFB8C5D4),
    HEAVENLY_RESTRICTION(33, 0, 0xFFD2D7DE),
    PHYSICAL_REGENERATION(34, 20, 0xFFB9D7C6),
    HOMETOWN_DOMAIN(35, 90, 0xFFB6D5E7),
    PURPLE_200(36, 90, 0xFFEFB7FF),
    HEAVENLY_LEAP(37, 0, 0xFFCCE1EF),
    SPEAR_DASH(38, 20, 0xFFE4DCCB),
    YUTA_DASH(39, 20, 0xFFCCE7ED),
    RIKA(40, 0, 0xFFE2DCEB),
    COPY(41, 40, 0xFFBCA2F2),
    YUTA_REINFORCEMENT(42, 10, 0xFFD6CBF7),
    MUTUAL_LOVE(43, 90, 0xFFE5D7C9),
    PURE_LOVE(44, 40, 0xFFD995B5),
    DIVINE_DOG_BLACK(45, 30, 0xFF9DADBC),
    DIVINE_DOG_WHITE(46, 30, 0xFFF2F2EA),
    TOAD(47, 20, 0xFF90AC77),
    MEGUMI_REINFORCEMENT(48, 10, 0xFF7999D1),
    NUE(49, 20, 0xFFD99053),
    RABBIT_ESCAPE(50, 20, 0xFFEDE9EB),
    SHADOW_STORAGE(51, 0, 0xFF8A80A1),
    IDLE_TRANSFIGURATION(52, 40, 0xFFE195F3),
    SOUL_PROTECTION(53, 30, 0xFFBE8AE8),
    MAHITO_REINFORCEMENT(54, 10, 0xFFD2A5ED),
    SELF_EMBODIMENT(55, 90, 0xFFBA9AD9),
    TRANSFIGURED_HUMANS(56, 25, 0xFFCFA7D6),
    QUICK_STEP(57, 10, 0xFFDCE8F2),
    BOOGIE_WOOGIE(58, 0, 0xFFA7D9FF),
    TODO_REINFORCEMENT(59, 10, 0xFF9FADFF),
    EMBER_INSECTS(60, 20, 0xFFFFA14A),
    DISASTER_FLAMES(61, 25, 0xFFFF713B),
    MAXIMUM_METEOR(62, 50, 0xFFFFC05A),
    COFFIN_IRON_MOUNTAIN(63, 90, 0xFFFF7E37),
    CURSED_SPIRIT_MANIPULATION(64, 20, 0xFFB79AE3),
    GETO_REINFORCEMENT(65, 10, 0xFFC9B3ED),
    TIGER_FUNERAL(66, 35, 0xFFE4E4DC),
    MAX_ELEPHANT(67, 40, 0xFFDDA5B9),
    SHADOW_MAHORAGA(68, 60, 0xFFE5D7A8),
    CHIMERA_SHADOW_GARDEN(69, 90, 0xFF9D85C8),
    FROST_CALM(70, 20, 0xFFAFE5EF),
    ICEFALL(71, 30, 0xFF79C8EA),
    MAXIMUM_FROST_CALM(72, 50, 0xFFE3F9FF),
    ICE_REINFORCEMENT(73, 10, 0xFFBFE0EA),
    LIGHT(74, 0, 0xFFFFE8AD),
    SOLID_LIGHT(75, 25, 0xFFF5D59A),
    DARKNESS(76, 50, 0xFF987DB8),
    REVERSE_TRANSCENDENCE(77, 90, 0xFFE8D4F6),
    DABURA_REINFORCEMENT(78, 10, 0xFFF4D69D),
    PIERCING_BLOOD(79, 0, 0xFFD74357),
    SLICING_EXORCISM(80, 20, 0xFFCA364C),
    SUPERNOVA(81, 40, 0xFFA51F3D),
    FLOWING_RED_SCALE(82, 25, 0xFFF27988),
    BLOOD_REINFORCEMENT(83, 10, 0xFFC75160),
    SOUL_SHAPING(84, 20, 0xFFBB81D7),
    SOUL_DIVISION(85, 30, 0xFF9760C1),
    LIGHT_BARRAGE(86, 30, 0xFFFFD576),
    AMPLIFIED_LIGHT_BARRAGE(87, 30, 0xFFFFB64F);

    /**
     * Must be unique per constant. byId returns the first match, so a repeated id would hide the
     * later constant, and bit and extraBit use this value as a shift amount.
     */
    public final int id;
    /**
     * Passed through unchanged. Most entries are non-negative, but RCT, NUCLEAR_PURPLE,
     * DOMAIN_AMPLIFICATION and WORLD_SLASH carry negative values that this enum does not
     * interpret.
     */
    public final int cost;
    /**
     * Stored as written, and nothing in this enum reads it; every constant's value has 0xFF in its
     * top byte.
     */
    public final int color;

    Technique(int id, int cost, int color) {
        this.id = id;
        this.cost = cost;
        this.color = color;
    }

    /**
     * Covers the first mask: ids 0 to 63 give 1L << id, so BLUE (0) gives 1 and SHADOW_STORAGE
     * (51) gives 1L << 51. Any id from 64 up yields 0 here and must be read through extraBit.
     */
    public long bit() {
        return id < 64 ? 1L << id : 0L;
    }

    /**
     * Companion to bit for ids 64 to 127, shifted down by 64: CURSED_SPIRIT_MANIPULATION (64)
     * gives 1 and AMPLIFIED_LIGHT_BARRAGE (87) gives 1L << 23. For every current constant exactly
     * one of bit and extraBit is non-zero, so any set of techniques fits in a pair of longs.
     */
    public long extraBit() {
        return id >= 64 && id < 128 ? 1L << (id - 64) : 0L;
    }

    /**
     * True only for the listed constants, most of them the per-character reinforcement entries.
     * Every other constant, including any new one, falls to default and returns false.
     */
    public boolean modeToggle() {
        return switch (this) {
            case BLUE_FISTS, DOMAIN_AMPLIFICATION, BODY_REINFORCEMENT, YUTA_REINFORCEMENT,
                    MEGUMI_REINFORCEMENT, MAHITO_REINFORCEMENT, TODO_REINFORCEMENT,
                    GETO_REINFORCEMENT, ICE_REINFORCEMENT, DABURA_REINFORCEMENT,
                    BLOOD_REINFORCEMENT -> true;
            default -> false;
        };
    }

    /**
     * A fixed allow-list that ignores the character; the overload below narrows it further.
     * AMPLIFIED_LIGHT_BARRAGE is absent from the list, so it returns false even though
     * LIGHT_BARRAGE returns true.
     */
    public boolean upgradeable() {
        return switch (this) {
            case BLUE, AMPLIFIED_BLUE, RED, AMPLIFIED_RED, PURPLE, AMPLIFIED_PURPLE,
                    NUCLEAR_PURPLE, SLASH_STORM, DISMANTLE, AMPLIFIED_DISMANTLE, BLOOD_BEAM,
                    SLASH_GRID, AMPLIFIED_SLASH_GRID, RIKA, PURE_LOVE, DIVINE_DOG_BLACK,
                    DIVINE_DOG_WHITE, TOAD, NUE, RABBIT_ESCAPE, TIGER_FUNERAL, MAX_ELEPHANT,
                    SHADOW_MAHORAGA, FROST_CALM, ICEFALL, MAXIMUM_FROST_CALM, LIGHT,
                    SOLID_LIGHT, DARKNESS, PIERCING_BLOOD, SLICING_EXORCISM, SUPERNOVA,
                    FLOWING_RED_SCALE, LIGHT_BARRAGE-> true;
            default -> false;
        };
    }

    /**
     * Adds one character rule on top of the plain list: BLOOD_BEAM upgrades only for CHOSO. YUJI
     * can have BLOOD_BEAM through availableFor but gets false here, while every other technique
     * gives the same answer as upgradeable().
     */
    public boolean upgradeable(SorcererCharacter character) {
        return upgradeable() && (this != BLOOD_BEAM || character == SorcererCharacter.CHOSO);
    }

    /**
     * Checks run top to bottom, and the first return wins. After each character's block, that
     * character's own techniques are rejected for every character checked later, so moving a block
     * changes results. A character that none of the named blocks catches lands in the shared and
     * Sukuna rules at the end.
     */
    public boolean availableFor(SorcererCharacter character) {
        // A null character can have no technique.
        if (character == null) return false;
        // These three checks come before any character block, so they override the lists below.
        // CHOSO, for example, gets true for both DOMAIN_AMPLIFICATION and QUICK_STEP, although its
        // own list names neither.
        if (this == SOUL_SHAPING || this == SOUL_DIVISION) return character == SorcererCharacter.MAHITO;
        if (this == DOMAIN_AMPLIFICATION) return character != SorcererCharacter.GOJO && character != SorcererCharacter.TOJI;
        if (this == QUICK_STEP) return character != SorcererCharacter.TOJI;
        if (character == SorcererCharacter.CHOSO) {
            return switch (this) {
                case RCT, BLACK_FLASH, BLOOD_BEAM, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK,
                        PIERCING_BLOOD, SLICING_EXORCISM, SUPERNOVA, FLOWING_RED_SCALE,
                        BLOOD_REINFORCEMENT -> true;
                default -> false;
            };
        }
        // Blood techniques belong to CHOSO alone; from here on, no character can receive them.
        if (this == PIERCING_BLOOD || this == SLICING_EXORCISM || this == SUPERNOVA || this == FLOWING_RED_SCALE || this == BLOOD_REINFORCEMENT) return false;
        if (character == SorcererCharacter.DABURA) {
            return switch (this) {
                case RCT, FLIGHT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK,
                        LIGHT, SOLID_LIGHT, DARKNESS, DABURA_REINFORCEMENT, LIGHT_BARRAGE,
                        AMPLIFIED_LIGHT_BARRAGE -> true;
                default -> false;
            };
        }
        // Light techniques, REVERSE_TRANSCENDENCE and DABURA_REINFORCEMENT are closed to every
        // character past this point. REVERSE_TRANSCENDENCE is not in the DABURA list either, so
        // every character gets false for it.
        if (this == LIGHT || this == SOLID_LIGHT || this == DARKNESS || this == LIGHT_BARRAGE || this == AMPLIFIED_LIGHT_BARRAGE|| this == REVERSE_TRANSCENDENCE || this == DABURA_REINFORCEMENT) return false;
        if (character == SorcererCharacter.URAUME) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, FROST_CALM, ICEFALL, MAXIMUM_FROST_CALM, ICE_REINFORCEMENT -> true;
                default -> false;
            };
        }
        if (this == FROST_CALM || this == ICEFALL || this == MAXIMUM_FROST_CALM || this == ICE_REINFORCEMENT) return false;
        if (character == SorcererCharacter.GETO) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, CURSED_SPIRIT_MANIPULATION, GETO_REINFORCEMENT -> true;
                default -> false;
            };
        }
        if (this == CURSED_SPIRIT_MANIPULATION || this == GETO_REINFORCEMENT) return false;
        // JOGO's list includes MAHITO_REINFORCEMENT. This works only because the Mahito exclusion
        // comes later in the chain, and titleKey gives that entry a JOGO-specific title.
        if (character == SorcererCharacter.JOGO) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, COMBAT_BLOCK, MAHITO_REINFORCEMENT, EMBER_INSECTS, DISASTER_FLAMES, MAXIMUM_METEOR, COFFIN_IRON_MOUNTAIN -> true;
                default -> false;
            };
        }
        if (this == EMBER_INSECTS || this == DISASTER_FLAMES || this == MAXIMUM_METEOR || this == COFFIN_IRON_MOUNTAIN) return false;
        if (character == SorcererCharacter.TODO) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, BOOGIE_WOOGIE, TODO_REINFORCEMENT -> true;
                default -> false;
            };
        }
        if (this == BOOGIE_WOOGIE || this == TODO_REINFORCEMENT) return false;
        if (character == SorcererCharacter.MAHITO) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, IDLE_TRANSFIGURATION, SOUL_PROTECTION, MAHITO_REINFORCEMENT, SELF_EMBODIMENT, TRANSFIGURED_HUMANS -> true;
                default -> false;
            };
        }
        if (this == TRANSFIGURED_HUMANS || this == SELF_EMBODIMENT || this == IDLE_TRANSFIGURATION || this == SOUL_PROTECTION || this == MAHITO_REINFORCEMENT) return false;
        if (character == SorcererCharacter.MEGUMI) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, DIVINE_DOG_BLACK,
                     DIVINE_DOG_WHITE, TOAD, MEGUMI_REINFORCEMENT, NUE, RABBIT_ESCAPE,
                     SHADOW_STORAGE, TIGER_FUNERAL, MAX_ELEPHANT, SHADOW_MAHORAGA, CHIMERA_SHADOW_GARDEN
                        -> true;
                default -> false;
            };
        }
        if (this == CHIMERA_SHADOW_GARDEN || this == SHADOW_MAHORAGA || this == MAX_ELEPHANT
                || this == TIGER_FUNERAL || this == NUE || this == RABBIT_ESCAPE
                || this == SHADOW_STORAGE
                || this == DIVINE_DOG_BLACK || this == DIVINE_DOG_WHITE || this == TOAD
                || this == MEGUMI_REINFORCEMENT) return false;
        if (character == SorcererCharacter.YUTA) {
            return switch (this) {
                case RCT, BLACK_FLASH, SIMPLE_DOMAIN, AUTO_RCT, COMBAT_BLOCK, YUTA_DASH, RIKA, COPY, YUTA_REINFORCEMENT, MUTUAL_LOVE, PURE_LOVE -> true;
                default -> false;
            };
        }
        if (this == PURE_LOVE || this == MUTUAL_LOVE || this == YUTA_DASH || this == RIKA || this == COPY || this == YUTA_REINFORCEMENT) return false;
        // TOJI has already been refused QUICK_STEP and DOMAIN_AMPLIFICATION above, so the result
        // is exactly this expression.
        if (character == SorcererCharacter.TOJI) {
            return this == SPEAR_DASH || this == HEAVENLY_LEAP || this == HEAVENLY_DASH || this == HEAVENLY_RESTRICTION || this == PHYSICAL_REGENERATION || this == COMBAT_BLOCK;
        }
        if (this == SPEAR_DASH || this == HEAVENLY_LEAP || this == HEAVENLY_DASH || this == HEAVENLY_RESTRICTION || this == PHYSICAL_REGENERATION) return false;
        if (character == SorcererCharacter.YUJI) {
            return switch (this) {
                case RCT, BLACK_FLASH, DIVERGENT_FIST, DISMANTLE, AMPLIFIED_DISMANTLE,
                        BLOOD_BEAM, SLASH_GRID, SIMPLE_DOMAIN, BODY_REINFORCEMENT,
                        COMBAT_BLOCK, HOMETOWN_DOMAIN -> true;
                default -> false;
            };
        }
        if (this == DIVERGENT_FIST || this == BLOOD_BEAM || this == HOMETOWN_DOMAIN) return false;
        // Any character reaching this point gets these five shared techniques.
        if (this == RCT || this == BLACK_FLASH || this == SIMPLE_DOMAIN || this == AUTO_RCT || this == COMBAT_BLOCK) return true;
        // Splits the rest between SUKUNA and all remaining characters: SUKUNA gets only this
        // group, and the others get everything outside it. GOJO asking for BLUE passes every
        // earlier check, is not in the group, and gets true, while SUKUNA asking for BLUE gets
        // false.
        boolean sukunaOnly = this == DISMANTLE || this == AMPLIFIED_DISMANTLE || this == SLASH_GRID || this == AMPLIFIED_SLASH_GRID || this == MALEVOLENT_SHRINE || this == FUGA || this == AMPLIFIED_FUGA || this == BODY_REINFORCEMENT || this == DOMAIN_AMPLIFICATION || this == WORLD_SLASH || this == SLASH_STORM;
        return character == SorcererCharacter.SUKUNA ? sukunaOnly : !sukunaOnly;
    }

    /**
     * The key depends on the character being viewed. For example, MAHITO_REINFORCEMENT seen as
     * JOGO gives "technique.valmetra.mahito_reinforcement.jogo_title". The QUICK_STEP key for
     * DABURA is a fixed string and does not follow the name.
     */
    public String titleKey(SorcererCharacter viewed) {
        // Only these two technique and viewer pairs change the key. Any other pair, including a
        // null viewer, falls through to key().
        if (this == QUICK_STEP && viewed == SorcererCharacter.DABURA) return "technique.valmetra.light_step";
        if (this == MAHITO_REINFORCEMENT && viewed == SorcererCharacter.JOGO) return key() + ".jogo_title";
        return key();
    }
    /**
     * Locale.ROOT keeps lowercasing the same on every system locale, so AMPLIFIED_BLUE always
     * becomes "technique.valmetra.amplified_blue". Renaming a constant changes its key.
     */
    public String key() {return "technique.valmetra." + name().toLowerCase(Locale.ROOT);}
    /**
     * Linear scan over values(), which returns a fresh array on each call. An unknown id such as
     * 88 or -1 returns null, so callers must handle that result.
     */
    public static Technique byId(int id) {for (Technique technique : values()) if (technique.id == id) return technique;return null;}
}
