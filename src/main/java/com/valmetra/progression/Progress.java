/*
 * Holds a player's progression counters as an immutable record: experience, levels, armor and
 * strength tiers, and two pairs of long fields for unlocked-technique bits and technique ranks.
 * Every change builds a new instance through a with-method or unlock, so the compact constructor
 * runs on each change. The codec reads missing fields as zero and range-checks the int counters.
 */
package com.valmetra.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Core counter state owned by a player. Higher-level orchestration lives in
 *  {@link Progression}; rule math lives in {@link ProgressionRules}. */
public record Progress(int experience, int levels, long unlocked, int armor, int strength,
                       long techniqueRanks, long unlockedExtra, long extraTechniqueRanks) {
    /**
     * Only values from Integer.MIN_VALUE to -1 are masked to their low 32 bits, e.g. -1L becomes
     * 4294967295L; other negative longs, and unlockedExtra, pass through unchanged.
     */
    public Progress {
        // Strip sign extension from a mask that was widened from a negative int.
        if (unlocked < 0L && unlocked >= Integer.MIN_VALUE) unlocked &= 0xFFFFFFFFL;
    }

    /**
     * The five-argument constructor fills the three remaining long fields with 0L.
     */
    public static final Progress EMPTY = new Progress(0, 0, 0L, 0, 0);
    /**
     * Each key is optional and defaults to zero. Experience and levels must be non-negative, armor
     * must lie in 0..5 and strength in 0..7, which are the highest caps Progression allows. The
     * mask and rank fields accept any long.
     */
    public static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("experience", 0).forGetter(Progress::experience),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("levels", 0).forGetter(Progress::levels),
            Codec.LONG.optionalFieldOf("unlocked", 0L).forGetter(Progress::unlocked),
            Codec.intRange(0, 5).optionalFieldOf("armor", 0).forGetter(Progress::armor),
            Codec.intRange(0, 7).optionalFieldOf("strength", 0).forGetter(Progress::strength),
            Codec.LONG.optionalFieldOf("technique_ranks", 0L).forGetter(Progress::techniqueRanks),
            Codec.LONG.optionalFieldOf("unlocked_extra", 0L).forGetter(Progress::unlockedExtra),
            Codec.LONG.optionalFieldOf("extra_technique_ranks", 0L).forGetter(Progress::extraTechniqueRanks)
    ).apply(i, Progress::new));

    /**
     * The shorter constructors chain down to the canonical one, and each supplies 0L for the
     * trailing fields it omits.
     */
    public Progress(int experience, int levels, long unlocked,
                    int armor, int strength, long techniqueRanks, long unlockedExtra) {
        this(experience, levels, unlocked, armor, strength, techniqueRanks, unlockedExtra, 0L);
    }

    public Progress(int experience, int levels, long unlocked,
                    int armor, int strength, long techniqueRanks) {
        this(experience, levels, unlocked, armor, strength, techniqueRanks, 0L);
    }

    public Progress(int experience, int levels, long unlocked) {
        this(experience, levels, unlocked, 0, 0);
    }

    public Progress(int experience, int levels, long unlocked, int armor, int strength) {
        this(experience, levels, unlocked, armor, strength, 0L);
    }

    /**
     * Copies every other field and does no range check of its own; out-of-range values are only
     * rejected by the codec.
     */
    public Progress withExperience(int v) {
        return new Progress(v, levels, unlocked, armor, strength, techniqueRanks, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withLevels(int v) {
        return new Progress(experience, v, unlocked, armor, strength, techniqueRanks, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withUnlocked(long v) {
        return new Progress(experience, levels, v, armor, strength, techniqueRanks, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withArmor(int v) {
        return new Progress(experience, levels, unlocked, v, strength, techniqueRanks, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withStrength(int v) {
        return new Progress(experience, levels, unlocked, armor, v, techniqueRanks, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withTechniqueRanks(long v) {
        return new Progress(experience, levels, unlocked, armor, strength, v, unlockedExtra, extraTechniqueRanks);
    }

    public Progress withUnlockedExtra(long v) {
        return new Progress(experience, levels, unlocked, armor, strength, techniqueRanks, v, extraTechniqueRanks);
    }

    /**
     * Passes the same tier to both ProgressionRules helpers, which return the updated primary and
     * extra rank fields; the unlocked masks stay as they are.
     */
    public Progress withTechniqueTier(Technique technique, int tier) {
        return new Progress(experience, levels, unlocked, armor, strength,
                ProgressionRules.withTechniqueTier(techniqueRanks, technique, tier), unlockedExtra,
                ProgressionRules.withExtraTechniqueTier(extraTechniqueRanks, technique, tier));
    }

    /** Unlocks a technique in both the primary and the extra mask. */
    public Progress unlock(Technique technique) {
        // Both bits are set by OR, so unlocking an already-unlocked technique leaves the record
        // unchanged.
        return withUnlocked(unlocked | technique.bit()).withUnlockedExtra(unlockedExtra | technique.extraBit());
    }
}
