package com.valmetra.choso;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.ability.BloodBeam;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.client.render.ChosoVisuals;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChosoBloodTest {
    static Host host;
    static double x = 0.5; // each test gets fresh ground: blasts may leave craters

    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void choso() {
        x += 40;
        host.localPlayer().setPos(x, 64, 0.5);
        host.run("/power choso");
        host.run("/unlockall");
        host.run("key hotbar.2"); // blood arts need a free hand
        host.run("look 0 5");
    }

    @AfterEach void reset() {
        BloodManipulation.clear(host.player());
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("key hotbar.1");
        host.run("/power remove");
        host.run("tick 2");
    }

    static Mob zombieAt(double z) {
        host.run("/summon minecraft:zombie " + x + " 64 " + z);
        Mob mob = host.player().level().getEntitiesOfClass(Mob.class, host.player().getBoundingBox().inflate(30), Entity::isAlive).get(0);
        mob.setNoAi(true);
        mob.setPos(x, 64, z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setSpeed(0);
        mob.setXxa(0); // drop the walk its first AI tick began
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        mob.setHealth(500);
        return mob;
    }

    void artHits(String key, BloodArt art, double z) {
        Mob zombie = zombieAt(z);
        float energy = CursedEnergy.get(host.player());
        String out = host.run(key);
        assertNotNull(ChosoVisuals.gesture(host.localPlayer(), 0), key); // windup shown on the client
        out += host.run("tick " + (art.windup + 10));
        assertTrue(zombie.getHealth() < 500, key + out);
        assertEquals(energy - art.cost, CursedEnergy.get(host.player()), 5.0); // less a little regeneration
        assertTrue(BloodManipulation.cooldown(host.player(), art.technique) > 0);
    }

    @Test void piercingBloodHitsAlongLine() { artHits("key red", BloodArt.PIERCING, 12.5); }

    @Test void slicingExorcismCutsAhead() { artHits("key blue", BloodArt.SLICING, 4.5); }

    @Test void supernovaBurstsAroundFocus() { artHits("key purple", BloodArt.NOVA, 6.5); }

    @Test void flowingRedScaleBuffsForItsDuration() {
        double speed = host.player().getAttributeValue(Attributes.MOVEMENT_SPEED);
        host.run("key infinity");
        host.run("tick " + (BloodArt.SCALE.windup + 2));
        assertTrue(BloodManipulation.scaled(host.player()));
        assertTrue(host.player().getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        host.run("tick " + BloodManipulation.SCALE_TICKS);
        assertFalse(BloodManipulation.scaled(host.player()));
        assertEquals(speed, host.player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
    }

    @Test void bloodBeamChannelsWhileDomainKeyHeld() {
        Mob zombie = zombieAt(8.5);
        host.run("hold domain");
        host.run("tick " + (BloodBeam.COMPRESS_TICKS + 20));
        assertTrue(BloodBeam.active(host.player()));
        assertNotNull(BloodBeamEntity.CLIENT_BY_OWNER.get(host.localPlayer().getId())); // the client's copy of the beam
        host.run("release domain");
        host.run("tick " + (BloodBeam.FADE_TICKS + 4));
        assertFalse(BloodBeam.active(host.player()));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(BloodBeam.cooldown(host.player()) > 0);
    }

    @Test void bloodBeamEndsAfterItsLongestChannel() {
        host.run("hold domain");
        host.run("tick " + (BloodBeam.MAX_CHANNEL_TICKS + BloodBeam.FADE_TICKS + 20));
        assertFalse(BloodBeam.active(host.player()));
        assertTrue(BloodBeam.cooldown(host.player()) > 0);
        host.run("release domain");
    }

    @Test void castRulesHandCooldownAndCharacter() {
        host.run("key hotbar.1");
        host.run("key blue");
        assertFalse(BloodManipulation.casting(host.player())); // an item in hand
        host.run("key hotbar.2");
        host.run("key blue");
        assertTrue(BloodManipulation.casting(host.player()));
        host.run("tick 20");
        host.run("key blue");
        assertFalse(BloodManipulation.casting(host.player())); // cooldown
        host.run("/power resetcooldowns");
        host.run("/power gojo");
        BloodManipulation.cast(host.player(), Technique.SLICING_EXORCISM);
        assertFalse(BloodManipulation.casting(host.player())); // not Choso
    }
}
