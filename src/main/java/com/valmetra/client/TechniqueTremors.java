/*
 * Each client tick scans rendered entities for Rika love beams and self-embodied Unlimited Void
 * domains, turning nearby ones into screen shake and flashes. RELEASED and CLAPPED record which
 * entity ids have already fired their one-time pulse. They are cut back each tick to ids that
 * still qualify and cleared when the level changes. Beams within 14 blocks also add a continuous
 * shake.
 */
package com.valmetra.client;

import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.UnlimitedVoidEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Turns nearby Rika beams and domain claps into local screen shake and flashes. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TechniqueTremors {
    /**
     * Beam effects fade linearly to nothing at this distance in blocks.
     */
    private static final double RANGE = 36;
    private static final Set<Integer> RELEASED = new HashSet<>();
    private static final Set<Integer> CLAPPED = new HashSet<>();
    /**
     * Compared by identity only.
     */
    private static Object lastLevel;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != lastLevel) {
            RELEASED.clear();
            CLAPPED.clear();
            lastLevel = mc.level;
        }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        Vec3 eye = mc.player.getEyePosition();

        var beams = new HashSet<Integer>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Beams count only after age 140 and while not closing.
            if (!(entity instanceof RikaLoveBeamEntity beam) || beam.closing() || beam.age() <= 140) continue;
            Vec3 start = beam.visualOrigin(1);
            Vec3 end = start.add(beam.visualDirection(1).scale(Math.max(.5, beam.visualLength(1))));
            double distance = Math.sqrt(segmentDistanceSqr(eye, start, end));
            if (distance > RANGE) continue;
            // near is 1 at the beam and 0 at RANGE; at 18 blocks it is 0.5, giving a pulse
            // strength of 0.7.
            float near = (float) (1 - distance / RANGE);
            beams.add(beam.getId());
            // The one-time pulse fires only at ages 141 to 144. A beam first seen later is
            // recorded but never pulses.
            if (RELEASED.add(beam.getId()) && beam.age() <= 144) {
                ClientShake.pulse(2.8f * near * near, 18);
                ScreenFx.softFlash(0xf6c8f0, .22f * near, 7);
            }
            // Surge falls from 2.4 at age 140 to 1 at age 160; at age 150 it is 1.7.
            float surge = 1 + 1.4f * (1 - Math.min(1, (beam.age() - 140) / 20f));
            float close = (float) Math.max(0, 1 - distance / 14);
            if (close > 0) ClientShake.hold(.42f * surge * close * close);
        }
        // Ids no longer in range or qualifying are forgotten.
        RELEASED.retainAll(beams);

        var domains = new HashSet<Integer>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof UnlimitedVoidEntity domain) || !domain.selfEmbodiment() || domain.closing()) continue;
            float age = ClientDomain.visualAge(domain, 0);
            // Domains past visual age 68 stop being tracked, so their ids leave CLAPPED.
            if (age > 68) continue;
            domains.add(domain.getId());
            // The clap fires once, at visual ages 48 to 51.
            if (age < 48 || age > 51 || !CLAPPED.add(domain.getId()))
                continue;
            double distance = eye.distanceTo(domain.position().add(0, 4.7, 2));
            float near = (float) Math.max(0, 1 - distance / 32.8);
            if (near <= 0) continue;
            ClientShake.pulse(2.4f * near, 14);
            ScreenFx.softFlash(0xeaddf7, .2f * near, 6);
        }
        CLAPPED.retainAll(domains);
    }

    /**
     * Projects p onto segment ab with t clamped to 0..1, falling back to a when the length is near
     * zero. For a=(0,0,0), b=(10,0,0) and p=(5,3,0), t is 0.5 and the result is 9.
     */
    private static double segmentDistanceSqr(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        double t = lengthSqr < 1.0E-9 ? 0 : Math.max(0, Math.min(1,
                p.subtract(a).dot(ab) / lengthSqr));
        return p.distanceToSqr(a.add(ab.scale(t)));
    }

    private TechniqueTremors() {}
}
