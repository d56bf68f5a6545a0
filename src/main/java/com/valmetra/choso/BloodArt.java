/*
 * Holds the fixed tuning of each blood art next to the progression technique it belongs to, and
 * maps a technique back to its art through of, which gives null for any technique without an art
 * and for null itself.
 */
package com.valmetra.choso;

import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Technique;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public enum BloodArt {
    PIERCING(Technique.PIERCING_BLOOD, 45, 100, 12, 27, 13.2f, ModAttachments.PIERCING_READY),
    SLICING(Technique.SLICING_EXORCISM, 40, 100, 6, 19, 9.9f, ModAttachments.SLICING_READY),
    NOVA(Technique.SUPERNOVA, 95, 240, 18, 16, 17.6f, ModAttachments.NOVA_READY),
    /**
     * SCALE has zero range and damage because its release buffs the caster instead of striking
     * anything.
     */
    SCALE(Technique.FLOWING_RED_SCALE, 65, 360, 5, 0, 0f, ModAttachments.SCALE_READY);

    public final Technique technique;
    public final int cost;
    /**
     * Cooldown and windup are counted in game ticks and added to overworld game time by
     * BloodManipulation.
     */
    public final int cooldown;
    public final int windup;
    public final int range;
    public final float damage;
    /**
     * Attachment holding the overworld game time at which this art's cooldown ends.
     */
    public final Supplier<AttachmentType<Long>> timer;

    BloodArt(Technique t, int cost, int cooldown, int windup, int range, float damage,
        Supplier<AttachmentType<Long>> timer) {
        this.technique = t;
        this.cost = cost;
        this.cooldown = cooldown;
        this.windup = windup;
        this.range = range;
        this.damage = damage;
        this.timer = timer;
    }

    public static BloodArt of(Technique t) {
        return switch (t) {
            case PIERCING_BLOOD -> PIERCING;
            case SLICING_EXORCISM -> SLICING;
            case SUPERNOVA -> NOVA;
            case FLOWING_RED_SCALE -> SCALE;
            case null, default -> null;
        };
    }
}
