package com.valmetra.jogo;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.JogoEffects;
import com.valmetra.domain.DomainRules;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import java.util.List;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JogoFlamesTest {
    static Host host;
    static double x = 0.5; // each test gets fresh ground: blasts may leave craters


    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void jogo() {
        x += 40;
        host.localPlayer().setPos(x, 64, 0.5);
        host.run("/power jogo");
        host.run("/unlockall");
        host.run("key hotbar.2"); // Jogo casts with empty hands
        host.run("look 0 5");
    }

    @AfterEach void reset() {
        JogoAbilities.clear(host.player());
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("key hotbar.1");
        host.run("/power remove");
        host.player().setHealth(host.player().getMaxHealth());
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
        return mob;
    }

    static List<JogoEntity> effects(int kind) {
        return host.player().level().getEntitiesOfClass(JogoEntity.class, host.player().getBoundingBox().inflate(40), e -> e.kind() == kind);
    }

    @Test void emberInsectsHomeOnAimedTarget() {
        Mob zombie = zombieAt(6.5);
        float energy = CursedEnergy.get(host.player());
        host.run("key blue");
        assertEquals(1, effects(0).size());
        assertEquals(energy - JogoAbilities.INSECT_COST, CursedEnergy.get(host.player()), 1.0);
        assertTrue(JogoAbilities.cooldown(host.player(), Technique.EMBER_INSECTS) > 0);
        host.run("tick 80");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test void disasterFlamesStreamWhileHeld() {
        Mob zombie = zombieAt(5.5);
        host.run("hold red");
        host.run("tick 30");
        assertEquals(1, effects(1).size());
        host.run("release red");
        host.run("tick 40");
        assertTrue(effects(1).isEmpty());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(JogoAbilities.cooldown(host.player(), Technique.DISASTER_FLAMES) > 0);
    }

    @Test void flamesBurnOutAfterTheirDurationAndCostPerTick() {
        float energy = CursedEnergy.get(host.player());
        host.run("hold red");
        host.run("tick " + (JogoAbilities.FLAME_TICKS + 30));
        assertTrue(effects(1).isEmpty()); // ended although the key is still held
        assertTrue(JogoAbilities.cooldown(host.player(), Technique.DISASTER_FLAMES) > 0);
        float spent = energy - CursedEnergy.get(host.player());
        host.run("release red");
        assertTrue(spent > JogoAbilities.FLAME_COST_PER_TICK * JogoAbilities.FLAME_TICKS * 0.5f, "spent " + spent);
    }

    @Test void maximumMeteorFalls() {
        Mob zombie = zombieAt(8.5);
        float energy = CursedEnergy.get(host.player());
        host.run("key purple");
        assertEquals(1, effects(2).size());
        assertEquals(energy - JogoAbilities.METEOR_COST, CursedEnergy.get(host.player()), 1.0);
        host.run("tick " + (JogoAbilities.METEOR_CAST + 60));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive());
    }

    @Test void castRulesTargetHandsAndCooldown() {
        String out = host.run("key blue"); // nothing aimed at
        assertTrue(effects(0).isEmpty(), out);
        assertEquals(0, JogoAbilities.cooldown(host.player(), Technique.EMBER_INSECTS));
        zombieAt(6.5);
        host.run("key hotbar.1"); // holding the guide book
        out = host.run("key blue");
        assertTrue(effects(0).isEmpty(), out);
        host.run("key hotbar.2");
        host.run("key blue");
        host.run("tick 5");
        out = host.run("key blue");
        assertEquals(1, effects(0).size(), out); // the second cast waits for the cooldown
    }

    @Test void coffinOfTheIronMountainScorchesInside() {
        Mob zombie = zombieAt(4.5);
        host.run("key domain");
        host.run("tick " + (DomainRules.FULLY_OPEN_TICK + 2 * IronMountain.INTERVAL));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive());
        assertTrue(JogoEffects.burning(zombie.getId()) || !zombie.isAlive());
        host.run("key domain");
        host.run("tick 40");
    }
}
