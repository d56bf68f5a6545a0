/*
 * Three quality presets, each holding multipliers that scale effect workloads; count and segments
 * turn a baseline into a scaled integer, and the constant's lowercase name forms its translation
 * key.
 */
package com.valmetra.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.TranslatableEnum;

public enum EffectQuality implements TranslatableEnum {
    HIGH(1.00F, 1.00F, 1.00F),
    MEDIUM(0.55F, 0.65F, 0.70F),
    LOW(0.25F, 0.35F, 0.45F);

    /** Multiplier exposed to particle-heavy techniques. */
    public final float particles;
    /** Count multiplier for deliberately placed decorative effects. */
    public final float density;
    /** Tessellation multiplier; callers provide the hard minimum geometry. */
    public final float tessellation;

    EffectQuality(float particles, float density, float tessellation) {
        this.particles = particles;
        this.density = density;
        this.tessellation = tessellation;
    }

    /**
     * Non-positive baselines give 0; otherwise the result is at least 1, so with LOW a baseline of
     * 1 (1 × 0.35 rounds to 0) still yields 1.
     */
    public int count(int baseline) {
        if (baseline <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(baseline * density));
    }

    /**
     * The result is floored at minimum but capped at baseline; with MEDIUM, baseline 10 and
     * minimum 12, the scaled value 7 rises to 12 and is then capped at 10.
     */
    public int segments(int baseline, int minimum) {
        return Math.min(baseline, Math.max(minimum, Math.round(baseline * tessellation)));
    }

    @Override
    public Component getTranslatedName() {
        // MEDIUM, for example, produces the key "valmetra.configuration.quality.medium".
        return Component.translatable(
                "valmetra.configuration.quality." + name().toLowerCase(Locale.ROOT));
    }
}
