package com.valmetra.dabura;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.render.DaburaVisuals;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.client.main.Host;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DaburaLightTest {
    static Host host;
    static double x = 0.5; // each test gets fresh ground: blasts may leave craters


    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void dabura() {
        x += 40;
        host.localPlayer().setPos(x, 64, 0.5);
        host.run("/power dabura");
        host.run("/unlockall");
        host.run("key hotbar.2"); // light needs a free hand
        host.run("look 0 5");
    }

    @AfterEach void reset() {
        LightBarrage.stop(host.player());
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
        mob.setPos(mob.getBlockX() + 0.5, 64, mob.getBlockZ() + 0.5);
        mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        mob.setSpeed(0);
        mob.setXxa(0); // drop the walk its first AI tick began
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        mob.setHealth(500);
        return mob;
    }

    @Test void heldLightBeamStreamsUntilReleased() {
        Mob zombie = zombieAt(8.5);
        String out = host.run("hold red") + host.run("tick " + (LightMove.BEAM.windup + 20));
        assertTrue(DaburaTechniques.casting(host.player()), out + CursedEnergy.get(host.player()) + host.player().getMainHandItem() + host.player().position());
        assertNotNull(DaburaVisuals.pose(host.localPlayer(), 0));
        assertTrue(zombie.getHealth() < 500, zombie.position() + " " + host.player().position() + host.player().getXRot() + host.player().getYRot());
        host.run("release red");
        host.run("tick 3");
        assertFalse(DaburaTechniques.casting(host.player()));
        assertTrue(DaburaTechniques.cooldown(host.player(), Technique.LIGHT) > 0);
    }

    @Test void solidLightBindsTarget() {
        Mob zombie = zombieAt(6.5);
        float energy = CursedEnergy.get(host.player());
        String out = host.run("key blue") + host.run("tick " + (LightMove.BIND.windup + 3));
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS), out + zombie.getHealth() + zombie.getActiveEffects() + host.errors() + CursedEnergy.get(host.player()) + host.player().getMainHandItem() + host.player().position() + zombie.position());
        assertTrue(zombie.getHealth() < 500);
        assertEquals(energy - LightMove.BIND.energy, CursedEnergy.get(host.player()), 5.0);
        assertTrue(DaburaTechniques.cooldown(host.player(), Technique.SOLID_LIGHT) > 0);
    }

    @Test void darknessWellCollapses() {
        Mob zombie = zombieAt(6.5);
        host.run("key purple");
        host.run("tick " + (LightMove.DARK.windup + DaburaTechniques.WELL_TICKS + 5));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(DaburaTechniques.cooldown(host.player(), Technique.DARKNESS) > 0);
    }

    @Test void lightBarrageChannelsWhileHeld() {
        Mob zombie = zombieAt(8.5);
        host.run("hold infinity");
        host.run("tick 40");
        assertTrue(LightBarrage.active(host.player()));
        host.run("release infinity");
        host.run("tick 20");
        assertFalse(LightBarrage.active(host.player()));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(LightBarrage.cooldown(host.player()) > 0);
    }

    @Test void barrageStopsAfterItsChannelEvenWhileHeld() {
        host.run("hold infinity");
        host.run("tick " + (LightBarrage.CHANNEL_TICKS + 20));
        assertFalse(LightBarrage.active(host.player()));
        assertTrue(LightBarrage.cooldown(host.player()) > 0);
        host.run("release infinity");
    }

    @Test void castRulesHandAndCooldown() {
        Mob zombie = zombieAt(6.5);
        host.run("key hotbar.1");
        host.run("key blue");
        host.run("tick 20");
        assertEquals(500, zombie.getHealth(), 1e-3); // holding an item
        host.run("key hotbar.2");
        host.run("key blue");
        host.run("tick 20");
        float health = zombie.getHealth();
        host.run("key blue");
        host.run("tick 20");
        assertEquals(health, zombie.getHealth(), 1e-3); // cooldown
    }
}
