/*
 * Drives the client-side particles and camera shake for a purple sphere entity over its whole
 * life. castTick runs while the sphere is being cast, and onLaunch fires once when it is thrown.
 * flightTick runs each tick while the sphere flies or dissipates, and once dissipation is complete
 * it hands over to lingerTick. onDissipate adds a final burst. Every spawn goes through
 * particle(), so the first-person trail filter and the PurpleView visibility check apply
 * everywhere. Shake either holds a level each tick or pulses once, scaled by the sphere's
 * shakeScale and faded with the local player's distance.
 */
package com.valmetra.client;

import com.valmetra.client.render.PurpleCast;
import com.valmetra.client.render.PurpleView;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.particle.ModParticles;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Presentation-only Murasaki effects: cast markers, launch and dissipation bursts, and the thrown
 * sphere with its aura and trail.
 */
public final class PurpleClient {
    /**
     * Radius in blocks for the distance-faded shake, where the factor is 1 - d/28; for example, at
     * 14 blocks the factor is 0.5 and at 28 blocks it reaches 0.
     */
    private static final double SHAKE_RANGE = 28.0;

    /** Cast visuals: motes homing on the blue and red orbs, then on their merge point. */
    public static void castTick(PurpleEntity purple, @Nullable Player owner) {
        // With no owner there are no orb positions to aim at, so nothing is drawn.
        if (owner == null) return;
        Level level = purple.level();
        RandomSource random = purple.getRandom();
        float age = purple.castAge(0.0F);
        Vec3 bluePoint = PurpleCast.orbPoint(owner, true, age, 1.0F);
        Vec3 redPoint = PurpleCast.orbPoint(owner, false, age, 1.0F);
        float merge = PurpleCast.merge(age);
        float form = PurpleCast.form(age);
        // Separate blue and red motes appear only while the sphere is less than 60% formed; red
        // joins after age 20, so blue gathers on its own first.
        if (form < 0.6F) {
            for (int i = 0; i < 2; i++) {
                spawnHoming(purple, ModParticles.BLUE_MOTE.get(), bluePoint, 0.35 + random.nextDouble() * 0.5);
            }
            if (age > 20.0F) {
                for (int i = 0; i < 2; i++) {
                    spawnHoming(purple, i == 0 ? ModParticles.RED_MOTE.get() : ModParticles.RED_SPARK.get(), redPoint, 0.35 + random.nextDouble() * 0.5);
                }
            }
        }
        if (merge > 0.0F) {
            Vec3 midpoint = bluePoint.lerp(redPoint, 0.5);
            // The count grows with merge and form; for example, merge 0.5, form 0.4 and effect
            // scale 1 give 1 + (int)(1.5 + 2.0) = 4 particles, with i = 0 and i = 3 as sparks.
            int count = 1 + (int) ((3.0F * merge + 5.0F * form) * PurpleView.effectScale(purple.variant()));
            for (int i = 0; i < count; i++) {
                // The spawn radius widens as the sphere forms, from 0.6 up to 0.6 + 3.0 at full
                // form.
                spawnHoming(purple, i % 3 == 0 ? ModParticles.PURPLE_SPARK.get() : ModParticles.PURPLE_MOTE.get(), midpoint, 0.6 + random.nextDouble() * (1.0 + 2.0 * form));
            }
        }
        // Strength ramps from 0.07 to 0.15 over the first 40 of age, then adds merge and form on
        // top of 0.15; at merge 1 and form 1 it reaches 1.2.
        float strength = age < 40.0F ? 0.07F + 0.08F * age / 40.0F : 0.15F + 0.55F * merge + 0.5F * form;
        // The owner holds the full strength, while other players get 55% of it, faded to zero at
        // SHAKE_RANGE.
        shakeFrom(purple.getCenter(), owner, strength * purple.shakeScale(), 0.55F);
        // Once formation has begun, a nearly still trail puff marks the center on every fourth
        // game tick.
        if (level.getGameTime() % 4L == 0L && form > 0.0F) {
            Vec3 c = purple.getCenter();
            particle(purple, ModParticles.PURPLE_TRAIL.get(), c.x, c.y, c.z, 0.0, 0.004, 0.0);
        }
    }

    /** Launch flash at the formed sphere with a spray of sparks along the fire direction. */
    public static void onLaunch(PurpleEntity purple) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Vec3 center = purple.getCenter();
        if (player != null) {
            // The owner gets the strongest pulse regardless of distance, and a longer one when
            // amplified. Other players within 42 blocks get a weaker pulse that fades linearly;
            // for example, at 21 blocks it is 1.2 times shakeScale.
            if (player.getId() == purple.getOwnerEntityId()) {
                ClientShake.pulse(3.4F * purple.shakeScale(), purple.isAmplified() ? 22 : 18);
            } else {
                double d = player.position().distanceTo(center);
                if (d < 42.0) {
                    ClientShake.pulse((float) (2.4 * purple.shakeScale() * (1.0 - d / 42.0)), 16);
                }
            }
        }
        burst(purple, center, purple.isAmplified() ? 56 : 40, 0.35 * PurpleView.effectScale(purple.variant()));
        purple.level();
        RandomSource random = purple.getRandom();
        Vector3fc fv = purple.getFireVelocity();
        Vec3 fire = new Vec3(fv.x(), fv.y(), fv.z());
        // A near-zero fire velocity has no direction to normalize, so the directional spray is
        // skipped, but the burst above still plays.
        if (fire.lengthSqr() > 1.0E-6) {
            fire = fire.normalize();
            for (int i = 0; i < 24; i++) {
                // Each direction is the fire direction jittered by a random vector of length 0.7
                // and renormalized, which gives a cone. The last three particle arguments are the
                // end point rather than a velocity, the same convention spawnHoming uses.
                Vec3 dir = fire.add(purple.randomUnit().scale(0.7)).normalize();
                double dist = 1.5 + random.nextDouble() * 4.0;
                Vec3 from = center.add(purple.randomUnit().scale(0.4));
                Vec3 to = from.add(dir.scale(dist));
                particle(purple, i % 3 == 0 ? ModParticles.WHITE_SPARK.get() : ModParticles.PURPLE_SPARK.get(), from.x, from.y, from.z, to.x, to.y, to.z);
            }
        }
    }

    /**
     * Plays one shake pulse that fades to zero at SHAKE_RANGE, plus a burst larger and faster than
     * the launch burst: 60 or 84 particles at speed factor 0.5.
     */
    public static void onDissipate(PurpleEntity purple) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 center = purple.getCenter();
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(center);
            if (d < SHAKE_RANGE) {
                ClientShake.pulse((float) (2.0 * purple.shakeScale() * (1.0 - d / SHAKE_RANGE)), 14);
            }
        }
        burst(purple, center, purple.isAmplified() ? 84 : 60, 0.5 * PurpleView.effectScale(purple.variant()));
    }

    /**
     * Spawns count particles 0.6 blocks out from center along random unit directions, each moving
     * outward at 0.4 to 1.4 times speed; every fourth particle is a trail puff and the rest are
     * dust.
     */
    private static void burst(PurpleEntity purple, Vec3 center, int count, double speed) {
        purple.level();
        RandomSource random = purple.getRandom();
        for (int i = 0; i < count; i++) {
            Vec3 dir = purple.randomUnit();
            double v = speed * (0.4 + random.nextDouble());
            particle(purple, i % 4 == 0 ? ModParticles.PURPLE_TRAIL.get() : ModParticles.PURPLE_DUST.get(), center.x + dir.x * 0.6, center.y + dir.y * 0.6, center.z + dir.z * 0.6, dir.x * v, dir.y * v, dir.z * v);
        }
    }

    /** Per-tick trail, aura and camera shake while the sphere flies or dissipates. */
    public static void flightTick(PurpleEntity purple, Vec3 center, Vec3 velocity) {
        purple.level();
        RandomSource random = purple.getRandom();
        if (purple.isDissipating()) {
            // After dissipation has fully progressed, the ball's own effects stop and only the
            // lingering trail is animated.
            if (purple.dissipateProgress(0.0F) >= 1.0F) {
                lingerTick(purple);
                return;
            }
            // While dissipating, four dust particles per tick start on a shell 1 to 3 blocks from
            // the center and drift outward and slightly upward.
            for (int i = 0; i < 4; i++) {
                Vec3 dir = purple.randomUnit();
                Vec3 p = center.add(dir.scale(1.0 + random.nextDouble() * 2.0));
                particle(purple, ModParticles.PURPLE_DUST.get(), p.x, p.y, p.z, dir.x * 0.08, dir.y * 0.08 + 0.02, dir.z * 0.08);
            }
            return;
        }
        // Tracer between the last two trail points: a puff every ~0.25 m along the segment,
        // dust at the erase radius, and sparks homing on the ball.
        List<Vec3> trail = purple.getTrail();
        // With fewer than two trail points, the previous position is estimated as one velocity
        // step back from the center.
        Vec3 previous = trail.size() >= 2 ? trail.get(trail.size() - 2) : center.subtract(velocity);
        double length = center.distanceTo(previous);
        // One puff is spawned per started 0.25 blocks; for example, a 1.1-block segment gives
        // ceil(4.4) = 5 puffs, and a zero-length segment gives none.
        int puffs = (int) Math.ceil(length / 0.25);
        for (int i = 0; i < puffs; i++) {
            // Each puff lands in its own slot of the segment, pushed forward by up to half a slot.
            Vec3 p = previous.lerp(center, (i + random.nextDouble() * 0.5) / puffs);
            Vec3 j = purple.randomUnit().scale((0.3 + random.nextDouble() * 1.5) * PurpleView.effectScale(purple.variant()));
            Vec3 drift = purple.randomUnit().scale(0.01);
            particle(purple, ModParticles.PURPLE_TRAIL.get(), p.x + j.x, p.y + j.y, p.z + j.z, drift.x, drift.y + 0.004, drift.z);
        }
        for (int i = 0; i < 22; i++) {
            Vec3 dir = purple.randomUnit();
            // Dust sits at 55 to 100% of the erase radius around a random point on the segment and
            // moves inward and upward.
            double r = purple.stats().eraseRadius() * (0.55 + 0.45 * random.nextDouble());
            Vec3 p = previous.lerp(center, random.nextDouble()).add(dir.scale(r));
            particle(purple, ModParticles.PURPLE_DUST.get(), p.x, p.y, p.z, -dir.x * 0.06, -dir.y * 0.06 + 0.03, -dir.z * 0.06);
        }
        for (int i = 0; i < 8; i++) {
            Vec3 dir = purple.randomUnit();
            Vec3 p = center.add(dir.scale((1.6 + random.nextDouble() * 1.4) * PurpleView.effectScale(purple.variant())));
            particle(purple, ModParticles.PURPLE_SPARK.get(), p.x, p.y, p.z, center.x, center.y, center.z);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(center);
            if (d < SHAKE_RANGE) {
                // Flight shake is held every tick and ignores ownership; the falloff exponent of
                // 1.4 makes it steeper than linear, so at half range the factor is 0.5^1.4, about
                // 0.38.
                ClientShake.hold((float) (1.5 * purple.shakeScale() * Math.pow(1.0 - d / SHAKE_RANGE, 1.4)));
            }
        }
    }

    /** After disintegration, the erased trail keeps tearing itself apart. */
    private static void lingerTick(PurpleEntity purple) {
        List<Vec3> trail = purple.getTrail();
        // At least one segment is needed, because the segment index below is drawn from size - 1
        // choices.
        if (trail.size() < 2) {
            return;
        }
        purple.level();
        RandomSource random = purple.getRandom();
        float fade = 1.0F - purple.trailLinger(0.0F);
        // The count falls with the square of the remaining linger; for example, fade 0.5 gives
        // (int)1.5 = 1 particle, and the count drops to 0 once fade is below about 0.41.
        int count = (int) (6.0F * fade * fade);
        for (int i = 0; i < count; i++) {
            // Picks a random segment k to k + 1 and a random point along it, then scatters the
            // particle 0.3 to 1.5 blocks off the trail.
            int k = random.nextInt(trail.size() - 1);
            Vec3 p = trail.get(k).lerp(trail.get(k + 1), random.nextDouble());
            Vec3 j = purple.randomUnit().scale(0.3 + random.nextDouble() * 1.2);
            particle(purple, i % 3 == 0 ? ModParticles.PURPLE_TRAIL.get() : ModParticles.PURPLE_DUST.get(), p.x + j.x, p.y + j.y, p.z + j.z, j.x * 0.02, 0.015 + random.nextDouble() * 0.02, j.z * 0.02);
        }
    }

    private static void shakeFrom(Vec3 center, Player owner, float strength, float othersFactor) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The owner is found by identity and holds the unscaled strength; everyone else holds
        // strength times othersFactor, fading linearly to zero at SHAKE_RANGE.
        if (mc.player == owner) {
            ClientShake.hold(strength);
            return;
        }
        double d = mc.player.position().distanceTo(center);
        if (d < SHAKE_RANGE) {
            ClientShake.hold((float) (strength * othersFactor * (1.0 - d / SHAKE_RANGE)));
        }
    }

    private static void particle(PurpleEntity purple, SimpleParticleType type, double x, double y, double z, double vx, double vy, double vz) {
        if (PurpleView.firstPerson(purple) && type == ModParticles.PURPLE_TRAIL.get()) {
            return; // tracer wedges read as middle-of-screen flashes up close
        }
        // Positions that PurpleView rejects are dropped before they reach the level.
        if (!PurpleView.particleVisible(purple, x, y, z)) {
            return;
        }
        purple.level().addParticle(type, x, y, z, vx, vy, vz);
    }

    /**
     * Places the particle on a sphere of the given radius around target and passes target as the
     * last three arguments, so it can move inward to that point.
     */
    private static void spawnHoming(PurpleEntity purple, SimpleParticleType type, Vec3 target, double radius) {
        Vec3 dir = purple.randomUnit();
        particle(purple, type, target.x + dir.x * radius, target.y + dir.y * radius, target.z + dir.z * radius, target.x, target.y, target.z);
    }

    private PurpleClient() {
    }
}
