package com.valmetra.client.render;

import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FistBlueEntity;

import net.minecraft.util.Mth;

/** Per-frame visual parameters of a Blue orb: size, alpha, collapse flash and charge gather. */
public record BlueVisuals(float age, float size, float alpha, float flash,
                          float juice, boolean amplified, float form,
                          float gather, float castTicks) {
    /** Height of the orb's centre above the entity origin, in model units. */
    public static final float CENTER_Y = 0.65F;

    public static BlueVisuals of(BlueEntity orb, float partialTick) {
        return sample(orb.tickCount + partialTick, orb.getCastTicks(), orb.getFormProgress(partialTick),
                orb.getCollapseProgress(partialTick), orb.getId(), orb.isAmplified(),
                orb instanceof FistBlueEntity);
    }

    /** Computes the visuals from raw inputs. A cast grows the orb over the cast plus eight ticks,
     *  otherwise it follows the form progress; collapse shrinks and fades it with a short flash. */
    public static BlueVisuals sample(float age, float castTicks, float form, float collapse,
                                     int seed, boolean amplified, boolean fist) {
        float gather;
        float alpha;
        float charge;
        if (castTicks > 0f) {
            // Growth spans castTicks + 8. With castTicks 20 it completes at age 28.
            float progress = OrbMath.clamp01(age / (castTicks + 8f));
            gather = OrbMath.smootherstep(progress);
            alpha = OrbMath.smoothstep(0f, 0.45f, progress);
            // Charge rises over the first 3 ticks and falls between castTicks − 1 and castTicks +
            // 8.
            charge = OrbMath.smoothstep(0f, 3f, age)
                    * (1f - OrbMath.smoothstep(castTicks - 1f, castTicks + 8f, age));
        } else {
            gather = OrbMath.easeOutBack(form, 1.2f);
            alpha = OrbMath.smoothstep(0f, 0.6f, form);
            charge = 0f;
        }

        float birth = alpha;
        float decay = 1f - OrbMath.easeInCubic(collapse);
        // Flash rises to a peak at collapse 0.225 and is back to zero at 0.45, staying zero after.
        float flash = collapse <= 0f
                ? 0f
                : Mth.sin(Math.min(1f, collapse / 0.45f) * Mth.PI);
        float radius = Math.max(0f, gather * decay * pulse(age, seed, amplified, fist)
                * (1f + 0.12f * flash));
        // Fading starts at collapse 0.55, after the flash has ended.
        float opacity = birth * (1f - OrbMath.smoothstep(0.55f, 1f, collapse))
                * (fist ? 0.62f : 1f);
        float energy = amplified ? 1f : fist ? 0.34f : 0.62f;
        return new BlueVisuals(age, radius, opacity, flash, energy,
                amplified, form, charge * (1f - collapse), castTicks);
    }

    static float pulse(float age, int seed, boolean amplified, boolean fist) {
        // Amplified orbs hold a steady size.
        if (amplified) return 1f;
        float breathing = 1f + 0.045f * Mth.sin(age * 0.40f) + 0.025f * Mth.sin(age * 1.7f);
        if (fist) return breathing;
        // Adds up to ±0.08. The seed offsets its phase per orb.
        float jitter = 0.08f * Mth.sin(age * 1.90f + seed) * Mth.sin(age * 0.73f + seed * 0.4f);
        return breathing + jitter;
    }
}
