/*
 * Runs the client-side screen and particle effects of each nuclear purple entity in the level,
 * driven purely by the entity's tick age. Every unpaused client tick finds those entities, caches
 * the ground height below each by entity id and runs one step of its timeline: screen shake, tints
 * and flashes scaled by viewer distance, plus particles during the merge and burst phases. The
 * height cache is cleared when the level changes or no such entity is present.
 */
package com.valmetra.client;

import com.valmetra.client.render.NuclearBurst;
import com.valmetra.client.render.OrbMath;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.NukeTimeline;
import com.valmetra.particle.ModParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientNuke {
    private static final Map<Integer, Double> GROUND = new HashMap<>();
    private static Level lastLevel;
    private ClientNuke() {}

    /**
     * The first call per id casts a ray 40 blocks down from the entity and stores the hit height,
     * or 20 below the entity on a miss; later calls return the stored value even if the entity
     * moved.
     */
    public static double ground(NuclearPurpleEntity nuke) {
        return GROUND.computeIfAbsent(nuke.getId(), id -> {
            Level level = nuke.level();
            Vec3 from = nuke.position();
            BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -40, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, nuke));
            return hit.getType() == HitResult.Type.MISS ? from.y - 20 : hit.getLocation().y;
        });
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != lastLevel) {
            GROUND.clear();
            lastLevel = level;
        }
        if (level == null || mc.player == null || mc.isPaused()) return;
        boolean any = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof NuclearPurpleEntity nuke)) continue;
            any = true;
            ground(nuke);
            tick(level, nuke, mc.gameRenderer.mainCamera().position());
        }
        // Once no such entity is present the cache is emptied, so stale ids do not build up.
        if (!any && !GROUND.isEmpty()) GROUND.clear();
    }

    private static void tick(Level level, NuclearPurpleEntity nuke, Vec3 viewer) {
        int age = nuke.tickCount;
        Vec3 center = nuke.position();
        double dist = viewer.distanceTo(center);
        // Full strength within 30 blocks, then a linear drop to a floor of 0.2 reached at 150
        // blocks (1 - 120/150 = 0.2).
        float att = (float) Math.max(0.2, 1.0 - Math.max(0.0, dist - 30.0) / 150.0);
        // Before tick 28 the shake and tint grow with the square of the merge progress.
        if (age < 28) {
            float m = NukeTimeline.mergeProgress(age);
            ClientShake.hold((0.3F + 1.7F * m * m) * att);
            ScreenFx.tint(0xe8d4ff, 0.08F * m * att);
        }
        // Tick 34 meets both the burst branch and the second flash, so both apply that tick.
        if (age == 28) {
            ScreenFx.flash(0xffffff, 0.48F * att, 4);
            ClientShake.pulse(6.2F * att, 30);
        }
        if (age > 30 && age <= 34) ScreenFx.tint(0x1a0834, 0.08F * att);
        if (age >= 34 && age < 74) {
            float fade = NuclearBurst.rays(age);
            float r = NuclearBurst.front(age) * nuke.rangeBoost();
            // Shake is weighted by the burst fade and by the front radius relative to 35.88, so
            // the radius term adds up to 0.4 more at that radius.
            ClientShake.hold(4.8F * att * fade * (0.6F + 0.4F * r / 35.88F));
            // The tint doubles while the viewer is inside the current blast front.
            float inside = dist < r ? 1 : 0;
            ScreenFx.tint(0xb868ff, (0.025F + 0.025F * inside) * att * fade);
        }
        if (age == 34) {
            ScreenFx.flash(0xffffff, 0.8F * att, 6);
            ClientShake.pulse(7.4F * att, 17);
        }
        RandomSource random = level.getRandom();
        if (age < 28) {
            // Six particles per tick, alternating two types, appear 3 to 7 blocks out; the centre
            // is passed as their speed arguments.
            for (int i = 0; i < 6; i++) {
                Vec3 d = randomUnit(random).scale(3 + random.nextDouble() * 4);
                level.addParticle(i % 2 == 0 ? ModParticles.BLUE_MOTE.get() : ModParticles.RED_SPARK.get(),
                        center.x + d.x, center.y + d.y, center.z + d.z, center.x, center.y, center.z);
            }
        } else if (age >= 34 && age < 74) {
            // At least 1 block, so particles are never spawned at the centre.
            double r = Math.max(1, NuclearBurst.front(age) * nuke.rangeBoost());
            // Dust fades out between 2 and 7 ticks after the burst, sparks between 8 and 19, so
            // the counts drop from 22 and 8 to zero.
            float emission = 1 - OrbMath.smoothstep(8, 19, age - 34);
            float dust = 1 - OrbMath.smoothstep(2, 7, age - 34);
            for (int i = 0; i < Math.round(22 * dust); i++) {
                Vec3 d = randomUnit(random);
                Vec3 p = center.add(d.scale(r * (0.9 + random.nextDouble() * 0.5)));
                Vec3 v = d.scale(0.05 + random.nextDouble() * 0.25);
                level.addParticle(ModParticles.PURPLE_DUST.get(), p.x, p.y, p.z, v.x, v.y, v.z);
            }
            for (int i = 0; i < Math.round(8 * emission); i++) {
                Vec3 d = randomUnit(random);
                Vec3 p = center.add(d.scale(r * (1.0 + random.nextDouble() * 0.8)));
                level.addParticle(ModParticles.PURPLE_SPARK.get(), p.x, p.y, p.z,
                        p.x + d.x * 3, p.y + d.y * 3, p.z + d.z * 3);
            }
        }
    }

    /**
     * Draws points in the cube until one falls inside the unit ball, skipping near-zero lengths,
     * then normalizes it; this gives a direction that is uniform over the sphere.
     */
    private static Vec3 randomUnit(RandomSource random) {
        double x;
        double y;
        double z;
        double lenSq;
        do {
            x = random.nextDouble() * 2 - 1;
            y = random.nextDouble() * 2 - 1;
            z = random.nextDouble() * 2 - 1;
            lenSq = x * x + y * y + z * z;
        } while (lenSq < 0.0001 || lenSq > 1);
        double len = Math.sqrt(lenSq);
        return new Vec3(x / len, y / len, z / len);
    }
}
