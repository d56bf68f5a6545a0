/*
 * Gives each entity a repeating idle mouth motion derived only from a seed, usually the UUID hash,
 * so every client computes the same motion without any sync. Each cycle lasts 160 ticks plus a
 * seeded extra, and it starts at a seeded offset and a per-cycle delay. pose turns the phase into
 * open and side amounts for renderers. The client tick handler plays a click for at most one
 * nearby, idle, supported entity each tick, using PLAYED and the shared nextSound cooldown, both
 * reset when the level changes.
 */
package com.valmetra.client.render;

import com.valmetra.entity.CursedElephantEntity;
import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.Tier1CursedSpiritEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Periodic idle mouth motion with click sounds at phase 12 and, when a second open happens, 23. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MouthMotion {
    public record Pose(float open, float side) {}
    public static final Pose CLOSED = new Pose(0f, 0f);
    /**
     * Entity id mapped to the tickCount at which its last click played, so one tick never clicks
     * twice.
     */
    private static final Map<Integer, Integer> PLAYED = new HashMap<>();
    private static Object level; private static long nextSound;

    /**
     * 160 ticks plus a seeded share of 64.
     */
    public static int period(int seed) { return 160 + (int) (OrbMath.hash01(seed + 91) * 64f); }

    /**
     * A seeded start offset within one period so that entities open their mouths at different
     * times.
     */
    private static int offset(int seed) { return (int) (OrbMath.hash01(seed + 31) * period(seed)); }

    /**
     * Position in the current cycle minus a delay of 12 to 43 picked for each cycle, so negative
     * values mean the mouth has not opened yet. For example, with period 180, offset 0, age 200
     * and delay 15, t = 200, cycle 1 and phase = 20 − 15 = 5.
     */
    private static int phase(int age, int seed) {
        int t = age + offset(seed), cycle = Math.floorDiv(t, period(seed));
        return Math.floorMod(t, period(seed)) - (12 + (int) (OrbMath.hash01(seed + cycle * 733) * 32f));
    }

    private static boolean twice(int age, int seed) {
        // Decided once per cycle, since it hashes the cycle number, so every tick in a cycle
        // agrees.
        return OrbMath.hash01(seed + Math.floorDiv(age + offset(seed), period(seed)) * 733 + 17) > .35f;
    }

    public static Pose pose(float age, int seed) {
        // The fractional part of age is added back so the motion moves smoothly between ticks.
        int tick = (int) Math.floor(age); float p = phase(tick, seed) + (age - tick);
        // Outside phase 0 to 24 the mouth is closed.
        if (p < 0f || p > 24f) return CLOSED;
        // The first opening rises over phase 0 to 6 and closes over 9 to 12; the optional second
        // one rises over 14 to 18 and closes over 20 to 23.
        float first = OrbMath.smoothstep(0f, 6f, p) * (1f - OrbMath.smoothstep(9f, 12f, p));
        float second = twice(tick, seed) ? OrbMath.smoothstep(14f, 18f, p) * (1f - OrbMath.smoothstep(20f, 23f, p)) : 0f;
        // The sideways sway direction is fixed for each seed by a single hash.
        float side = (first * .045f * (float) Math.sin(p * .35f) + second * .025f * (float) Math.sin(p * .52f))
                * (OrbMath.hash01(seed + 44) > .5f ? 1 : -1);
        return new Pose(.72f * first + .5f * second, side);
    }

    public static Pose pose(LivingEntity entity, float partialTick) {
        // Dead or invisible entities keep the mouth closed.
        return !entity.isAlive() || entity.isInvisible() ? CLOSED : pose(entity.tickCount + partialTick, entity.getUUID().hashCode());
    }

    /**
     * Phase 12 ends the first opening and phase 23 ends the second, which only counts in cycles
     * where twice is true.
     */
    public static boolean click(int age, int seed) { int p = phase(age, seed); return p == 12 || (p == 23 && twice(age, seed)); }

    /** Idle mouth motion fades out around the middle of an attack swing. */
    public static float idleWeight(boolean attacking, float progress) {
        // With progress .5, sin(π/2) = 1 and the weight is 0; with .25 the squared swing is .5,
        // giving .5.
        if (!attacking) return 1f;
        float swing = (float) Math.sin(Math.PI * Math.clamp(progress, 0f, 1f));
        return 1f - swing * swing;
    }

    private static boolean supported(LivingEntity entity) {
        return entity instanceof CursedSpiritEntity || entity instanceof RikaEntity || entity instanceof MahoragaEntity;
    }

    private static boolean busy(LivingEntity entity) {
        // Rika stays busy for its first 32 ticks of age, and an owned Mahoraga for its first 54
        // ticks after summoning.
        if (entity instanceof RikaEntity rika) return rika.attackTicks() > 0 || rika.throwTicks() > 0 || rika.beaming() || rika.vanishing() || rika.age() < 32;
        if (entity instanceof MahoragaEntity mahoraga) return mahoraga.visuallyAttacking() || mahoraga.vanishing() || (mahoraga.ownerId() >= 0 && mahoraga.summonAge() < 54);
        if (entity instanceof FlyingCursedSerpentEntity serpent) return serpent.coilTicks() > 0;
        if (entity instanceof CursedElephantEntity elephant) return elephant.castTicks() > 0;
        if (entity instanceof CursedFlyEntity fly) return fly.attackTicks() > 0;
        return entity instanceof CursedSpiritEntity spirit && (spirit.attackTicks() > 0
                || (spirit instanceof Tier1CursedSpiritEntity tier1 && tier1.spitTicks() > 0));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Compares by identity, so joining any other level, or leaving one, clears the per-entity
        // state and the cooldown.
        if (level != minecraft.level) { PLAYED.clear(); nextSound = 0; level = minecraft.level; }
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()) return;
        long now = minecraft.level.getGameTime();
        // Every 40 game ticks, ids of entities no longer in the level are dropped.
        if (now % 40 == 0) PLAYED.keySet().removeIf(id -> minecraft.level.getEntity(id) == null);
        if (now < nextSound) return;
        for (Entity visible : minecraft.level.entitiesForRendering()) {
            if (!(visible instanceof LivingEntity entity) || !supported(entity) || !entity.isAlive() || entity.isInvisible() || entity.isSilent()) continue;
            // 144 is 12 blocks squared.
            if (entity.distanceToSqr(minecraft.player) >= 144 || busy(entity)
                    || !click(entity.tickCount, entity.getUUID().hashCode()) || PLAYED.getOrDefault(entity.getId(), -1) == entity.tickCount) continue;
            PLAYED.put(entity.getId(), entity.tickCount); nextSound = now + 8; // short cooldown shared by all creatures
            // Flies click quietest, Rika and Mahoraga loudest, and other spirits in between.
            float volume = entity instanceof CursedFlyEntity ? .035f : entity instanceof RikaEntity || entity instanceof MahoragaEntity ? .09f : .065f;
            minecraft.level.playLocalSound(entity.getX(), entity.getEyeY() - .12, entity.getZ(),
                    SoundEvents.SKELETON_STEP, entity instanceof RikaEntity || entity instanceof MahoragaEntity ? SoundSource.NEUTRAL : SoundSource.HOSTILE,
                    volume, 1.10f + .35f * OrbMath.hash01(entity.getUUID().hashCode()), false);
            // Stops after the first sound, so at most one click plays per client tick.
            break;
        }
    }

    private MouthMotion() {}
}
