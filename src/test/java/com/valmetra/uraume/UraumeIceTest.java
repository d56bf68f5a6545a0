package com.valmetra.uraume;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.render.IceFormationVisuals;
import com.valmetra.domain.ModEffects;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UraumeIceTest {
    static Host host;
    static double x = 0.5; // each test gets fresh ground: blasts may leave craters


    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void uraume() {
        x += 40;
        host.localPlayer().setPos(x, 64, 0.5);
        host.run("/power uraume");
        host.run("/unlockall");
        host.run("key hotbar.2"); // the wave needs an empty hand
        host.run("look 0 5");
    }

    @AfterEach void reset() {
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
        mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200);
        mob.setHealth(200);
        return mob;
    }

    void castHits(String key, IceMove move) {
        Mob zombie = zombieAt(6.5);
        float energy = CursedEnergy.get(host.player());
        host.run(key);
        assertNotNull(IceFormationVisuals.gesture(host.localPlayer(), 0)); // windup shown on the client
        host.run("tick " + (move.windup + 6));
        assertTrue(zombie.hasEffect(ModEffects.ICEBOUND), key);
        assertEquals(0, zombie.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED), 1e-9); // frozen in place
        assertTrue(zombie.getHealth() < 200);
        assertEquals(energy - move.cost, CursedEnergy.get(host.player()), 10.0); // (less a little regeneration)
        assertTrue(IceFormation.cooldown(host.player(), move.technique) > 0);
    }

    @Test void frostCalmAndMaximumWithShiftFreezeTarget() {
        castHits("key red", IceMove.CALM);
        x += 40; // fresh ground and a fresh target
        host.localPlayer().setPos(x, 64, 0.5);
        host.run("tick");
        castHits("key shift+red", IceMove.MAXIMUM);
    }

    @Test void icefallFreezesTargetUntilTheIceMelts() {
        castHits("key blue", IceMove.FALL);
        host.run("tick " + (IceMove.FALL.frozen + 5));
        Mob zombie = host.player().level().getEntitiesOfClass(Mob.class, host.player().getBoundingBox().inflate(30), Entity::isAlive).get(0);
        assertFalse(zombie.hasEffect(ModEffects.ICEBOUND));
        assertTrue(zombie.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test void castRulesHandAndCooldown() {
        Mob zombie = zombieAt(6.5);
        host.run("key hotbar.1");
        host.run("key red");
        host.run("tick 30");
        assertFalse(zombie.hasEffect(ModEffects.ICEBOUND)); // a held item blocks the cast
        host.run("key hotbar.2");
        host.run("key red");
        host.run("tick 30");
        float health = zombie.getHealth();
        host.run("key red");
        host.run("tick 30");
        assertEquals(health, zombie.getHealth(), 1e-3); // on cooldown
        assertTrue(IceFormation.cooldown(host.player(), Technique.FROST_CALM) > 0);
    }
}
