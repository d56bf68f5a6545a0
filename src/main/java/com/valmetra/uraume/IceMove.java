/*
 * Defines three ice techniques as constants that hold their cost, cooldown, windup, range, speed,
 * spread, damage and frozen stats, and resolves a Technique to its constant through of(), which
 * gives null for null or any other technique. origin() computes where a cast starts from the
 * caster's eyes and view. width() widens a cast linearly with distance.
 */
package com.valmetra.uraume;

import com.valmetra.progression.Technique;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public enum IceMove {
    /**
     * Arguments follow the constructor order, so speed and spread come before damage and frozen,
     * unlike the field order below; CALM gets speed 1.65, spread 0.14, damage 7.2 and frozen 45.
     */
    CALM(Technique.FROST_CALM, 40, 140, 7, 16, 1.650, 0.140, 7.2f, 45),
    FALL(
            Technique.ICEFALL,
            65,
            200,
            12,
            20,
            1.800,
            0.070,
            14.4f,
            16
    ),
    MAXIMUM(Technique.MAXIMUM_FROST_CALM, 140, 400, 23, 24, 2.000, 0.290, 16.8f, 80);

    public final Technique technique;
    public final int cost;
    public final int cooldown;
    public final int windup;
    public final int range;
    public final int frozen;
    public final float damage;
    public final double speed;
    public final double spread;

    IceMove(Technique technique, int cost, int cooldown, int windup, int range,
            double speed, double spread, float damage, int frozen) {
        this.technique = technique;
        this.cost = cost;
        this.cooldown = cooldown;
        this.windup = windup;
        this.range = range;
        this.speed = speed;
        this.spread = spread;
        this.damage = damage;
        this.frozen = frozen;
    }

    public static IceMove of(Technique technique) {
        if (technique == null) return null;
        return switch (technique) {
            case FROST_CALM -> CALM;
            case ICEFALL -> FALL;
            case MAXIMUM_FROST_CALM -> MAXIMUM;
            default -> null;
        };
    }

    /** Casts start just below and ahead of the eyes; Icefall leads from the main hand. */
    public Vec3 origin(Entity caster, float partial) {
        Vec3 eye = caster.getEyePosition(partial);
        Vec3 look = caster.getViewVector(partial);
        if (this != FALL) return eye.add(0.0, -0.130, 0.0).add(look.scale(0.42));
        // Crossing the look vector with world up gives a horizontal vector to the caster's right,
        // e.g. (-1, 0, 0) when looking along +z; a left main arm flips it to the left side.
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        int hand = caster instanceof LivingEntity living
                      && living.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
        return eye.add(look.scale(0.5)).add(side.scale(0.28 * hand)).add(0.0, -0.48, 0.0);
    }

    /**
     * Starts at 0.4 and grows by spread per unit of distance, e.g. MAXIMUM at its range of 24
     * reaches 0.4 + 0.29 × 24 = 7.36.
     */
    public double width(double distance) {
        return 0.4 + this.spread * distance;
    }
}
