/*
 * Exercises each light technique from its key on a new "dabura" ground: the held beam, the bind,
 * the darkness well and the held barrage, followed by the cast rules. Checks tick past the move's
 * windup plus a margin, then read the zombie's health and effects and the cooldowns from
 * DaburaTechniques or LightBarrage. After each test the barrage is stopped and the ground left, so
 * a channel still held at the end does not run into the next test.
 */
package com.valmetra.dabura;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.render.DaburaVisuals;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DaburaLightTest extends Play {
    @BeforeEach void dabura() {
        newGround("dabura");
    }

    @AfterEach void reset() {
        LightBarrage.stop(p());
        leaveGround();
    }

    @Test void heldLightBeamStreamsUntilReleased() {
        Mob zombie = withHealth(zombieAt(8.5), 500);
        // Twenty ticks past BEAM's windup, with both outputs joined into out for the failure
        // message.
        String out = run("hold red") + run("tick " + (LightMove.BEAM.windup + 20));
        // The message adds energy, main-hand item and position, which are the things that decide
        // whether a cast can start.
        assertTrue(DaburaTechniques.casting(p()), out + CursedEnergy.get(p()) + p().getMainHandItem() + p().position());
        assertNotNull(DaburaVisuals.pose(host.localPlayer(), 0));
        assertTrue(zombie.getHealth() < 500, zombie.position() + " " + p().position() + p().getXRot() + p().getYRot());
        run("release red");
        run("tick 3");
        assertFalse(DaburaTechniques.casting(p()));
        assertTrue(DaburaTechniques.cooldown(p(), Technique.LIGHT) > 0);
    }

    @Test void solidLightBindsTarget() {
        Mob zombie = withHealth(zombieAt(6.5), 500);
        float energy = CursedEnergy.get(p());
        String out = run("key blue") + run("tick " + (LightMove.BIND.windup + 3));
        assertTrue(zombie.hasEffect(MobEffects.SLOWNESS), out + zombie.getHealth() + zombie.getActiveEffects() + host.errors() + CursedEnergy.get(p()) + p().getMainHandItem() + p().position() + zombie.position());
        assertTrue(zombie.getHealth() < 500);
        // The energy spent must match BIND.energy within 5.
        assertEquals(energy - LightMove.BIND.energy, CursedEnergy.get(p()), 5.0);
        assertTrue(DaburaTechniques.cooldown(p(), Technique.SOLID_LIGHT) > 0);
    }

    @Test void darknessWellCollapses() {
        Mob zombie = withHealth(zombieAt(6.5), 500);
        run("key purple");
        // The windup plus WELL_TICKS plus 5 ticks, so the well has collapsed before health is
        // read.
        run("tick " + (LightMove.DARK.windup + DaburaTechniques.WELL_TICKS + 5));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(DaburaTechniques.cooldown(p(), Technique.DARKNESS) > 0);
    }

    @Test void lightBarrageChannelsWhileHeld() {
        Mob zombie = withHealth(zombieAt(8.5), 500);
        run("hold infinity");
        // After 40 ticks held the barrage must be active, and 20 ticks after release it must have
        // ended.
        run("tick 40");
        assertTrue(LightBarrage.active(p()));
        run("release infinity");
        run("tick 20");
        assertFalse(LightBarrage.active(p()));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(LightBarrage.cooldown(p()) > 0);
    }

    @Test void barrageStopsAfterItsChannelEvenWhileHeld() {
        run("hold infinity");
        // Held through CHANNEL_TICKS plus 20, so the barrage has to end by itself, and the release
        // afterwards only restores the input.
        run("tick " + (LightBarrage.CHANNEL_TICKS + 20));
        assertFalse(LightBarrage.active(p()));
        assertTrue(LightBarrage.cooldown(p()) > 0);
        run("release infinity");
    }

    @Test void castRulesHandAndCooldown() {
        Mob zombie = withHealth(zombieAt(6.5), 500);
        run("key hotbar.1");
        run("key blue");
        run("tick 20");
        // With an item in slot 1 the cast is refused, so health stays at 500 within 1e-3.
        assertEquals(500, zombie.getHealth(), 1e-3); // holding an item
        run("key hotbar.2");
        run("key blue");
        run("tick 20");
        // Health after the first successful cast is the reference, and a second press during the
        // cooldown must leave it unchanged.
        float health = zombie.getHealth();
        run("key blue");
        run("tick 20");
        assertEquals(health, zombie.getHealth(), 1e-3); // cooldown
    }
}
