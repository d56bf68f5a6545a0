/*
 * Exercises Jogo's techniques on a fresh ground. The blue key casts ember insects at the aimed
 * target, and holding red streams disaster flames. The purple key drops the maximum meteor, and
 * the domain key opens the Iron Mountain domain. Each test checks the JogoEntity effects alive
 * near the player by kind, the energy cost, the cooldown and damage to a zombie. The cast-rules
 * test shows that a cast needs an aimed target and a free hand, and that the cooldown blocks a
 * second cast.
 */
package com.valmetra.jogo;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.JogoEffects;
import com.valmetra.domain.DomainRules;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import java.util.List;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JogoFlamesTest extends Play {
    @BeforeEach void jogo() {
        newGround("jogo");
    }

    @AfterEach void reset() {
        JogoAbilities.clear(p());
        leaveGround();
        heal();
    }

    static List<JogoEntity> effects(int kind) {
        // Finds Jogo effects within 40 blocks of the player's box; as the tests use them, kind 0
        // is insects, 1 is flames and 2 is the meteor.
        return p().level().getEntitiesOfClass(JogoEntity.class, p().getBoundingBox().inflate(40), e -> e.kind() == kind);
    }

    @Test void emberInsectsHomeOnAimedTarget() {
        Mob zombie = zombieAt(6.5);
        float energy = CursedEnergy.get(p());
        run("key blue");
        assertEquals(1, effects(0).size());
        // The cost is checked within 1.0, since regeneration can add energy on the same tick.
        assertEquals(energy - JogoAbilities.INSECT_COST, CursedEnergy.get(p()), 1.0);
        assertTrue(JogoAbilities.cooldown(p(), Technique.EMBER_INSECTS) > 0);
        run("tick 80");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test void disasterFlamesStreamWhileHeld() {
        Mob zombie = zombieAt(5.5);
        run("hold red");
        run("tick 30");
        assertEquals(1, effects(1).size());
        run("release red");
        run("tick 40");
        // Releasing the key ends the stream, so 40 ticks later no flame effect remains and the
        // cooldown has started.
        assertTrue(effects(1).isEmpty());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(JogoAbilities.cooldown(p(), Technique.DISASTER_FLAMES) > 0);
    }

    @Test void flamesBurnOutAfterTheirDurationAndCostPerTick() {
        float energy = CursedEnergy.get(p());
        run("hold red");
        run("tick " + (JogoAbilities.FLAME_TICKS + 30));
        assertTrue(effects(1).isEmpty()); // ended although the key is still held
        assertTrue(JogoAbilities.cooldown(p(), Technique.DISASTER_FLAMES) > 0);
        float spent = energy - CursedEnergy.get(p());
        run("release red");
        // Requires more than half of the full FLAME_COST_PER_TICK × FLAME_TICKS, a loose lower
        // bound on a per-tick charge.
        assertTrue(spent > JogoAbilities.FLAME_COST_PER_TICK * JogoAbilities.FLAME_TICKS * 0.5f, "spent " + spent);
    }

    @Test void maximumMeteorFalls() {
        Mob zombie = zombieAt(8.5);
        float energy = CursedEnergy.get(p());
        run("key purple");
        assertEquals(1, effects(2).size());
        assertEquals(energy - JogoAbilities.METEOR_COST, CursedEnergy.get(p()), 1.0);
        // Waits for the METEOR_CAST delay plus 60 ticks, so the fall and impact have happened.
        run("tick " + (JogoAbilities.METEOR_CAST + 60));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive());
    }

    @Test void castRulesTargetHandsAndCooldown() {
        String out = run("key blue"); // nothing aimed at
        assertTrue(effects(0).isEmpty(), out);
        assertEquals(0, JogoAbilities.cooldown(p(), Technique.EMBER_INSECTS));
        zombieAt(6.5);
        run("key hotbar.1"); // holding the guide book
        out = run("key blue");
        assertTrue(effects(0).isEmpty(), out);
        run("key hotbar.2");
        run("key blue");
        run("tick 5");
        // Five ticks after a successful cast the cooldown is still running, so the second press
        // adds no second effect.
        out = run("key blue");
        assertEquals(1, effects(0).size(), out); // the second cast waits for the cooldown
    }

    @Test void coffinOfTheIronMountainScorchesInside() {
        Mob zombie = zombieAt(4.5);
        run("key domain");
        // Waits until the domain is fully open plus two damage intervals, then checks both the
        // damage and the client-side burning mark.
        run("tick " + (DomainRules.FULLY_OPEN_TICK + 2 * IronMountain.INTERVAL));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive());
        assertTrue(JogoEffects.burning(zombie.getId()) || !zombie.isAlive());
        // Presses the domain key again and runs 40 ticks, so the domain closes before the reset.
        run("key domain");
        run("tick 40");
    }
}
