/*
 * Drives each blood technique through key strings passed to run, then checks its effect on a
 * zombie, the energy it spent and the cooldown it left. The three attacks share artHits, which
 * spawns a 500-health zombie at a given z, presses the key, checks that the client shows a
 * gesture, ticks past the windup and then compares health, energy and cooldown. Each test starts
 * on a new "choso" ground. Each test ends by clearing BloodManipulation state and leaving the
 * ground, so no scale or cast carries into the next test.
 */
package com.valmetra.choso;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.BloodBeam;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.client.render.ChosoVisuals;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChosoBloodTest extends Play {
    @BeforeEach void choso() {
        newGround("choso");
    }

    @AfterEach void reset() {
        BloodManipulation.clear(p());
        leaveGround();
    }

    /**
     * z places the zombie inside the art's reach, for example 12.5 for the piercing line and 4.5
     * for the short slice ahead.
     */
    void artHits(String key, BloodArt art, double z) {
        Mob zombie = withHealth(zombieAt(z), 500);
        // Energy is read before the key so the drop can be compared with art.cost.
        float energy = CursedEnergy.get(p());
        String out = run(key);
        assertNotNull(ChosoVisuals.gesture(host.localPlayer(), 0), key); // windup shown on the client
        // Ten ticks past the windup give the hit time to land, and out collects every command's
        // output so a failed assertion prints it.
        out += run("tick " + (art.windup + 10));
        assertTrue(zombie.getHealth() < 500, key + out);
        assertEquals(energy - art.cost, CursedEnergy.get(p()), 5.0); // less a little regeneration
        assertTrue(BloodManipulation.cooldown(p(), art.technique) > 0);
    }

    @Test void piercingBloodHitsAlongLine() { artHits("key red", BloodArt.PIERCING, 12.5); }

    @Test void slicingExorcismCutsAhead() { artHits("key blue", BloodArt.SLICING, 4.5); }

    @Test void supernovaBurstsAroundFocus() { artHits("key purple", BloodArt.NOVA, 6.5); }

    @Test void flowingRedScaleBuffsForItsDuration() {
        double speed = p().getAttributeValue(Attributes.MOVEMENT_SPEED);
        run("key infinity");
        // Two ticks past the windup let the scale take hold before the buff is checked.
        run("tick " + (BloodArt.SCALE.windup + 2));
        assertTrue(BloodManipulation.scaled(p()));
        assertTrue(p().getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        // After SCALE_TICKS more, speed must equal the first reading within 1e-6, so the modifier
        // has to be removed, not left stacked.
        run("tick " + BloodManipulation.SCALE_TICKS);
        assertFalse(BloodManipulation.scaled(p()));
        assertEquals(speed, p().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
    }

    @Test void bloodBeamChannelsWhileDomainKeyHeld() {
        Mob zombie = withHealth(zombieAt(8.5), 500);
        run("hold domain");
        // Twenty ticks past COMPRESS_TICKS, so the beam is past compression and firing at the
        // zombie 8.5 ahead.
        run("tick " + (BloodBeam.COMPRESS_TICKS + 20));
        assertTrue(BloodBeam.active(p()));
        assertNotNull(BloodBeamEntity.CLIENT_BY_OWNER.get(host.localPlayer().getId())); // the client's copy of the beam
        run("release domain");
        // FADE_TICKS plus four after release let the fade finish before active is read.
        run("tick " + (BloodBeam.FADE_TICKS + 4));
        assertFalse(BloodBeam.active(p()));
        assertTrue(zombie.getHealth() < 500);
        assertTrue(BloodBeam.cooldown(p()) > 0);
    }

    @Test void bloodBeamEndsAfterItsLongestChannel() {
        run("hold domain");
        // The key stays held through MAX_CHANNEL_TICKS and the fade, so the beam has to end by
        // itself, and the release only restores the input.
        run("tick " + (BloodBeam.MAX_CHANNEL_TICKS + BloodBeam.FADE_TICKS + 20));
        assertFalse(BloodBeam.active(p()));
        assertTrue(BloodBeam.cooldown(p()) > 0);
        run("release domain");
    }

    /**
     * Checks three refusals in order: an item in slot 1, then the cooldown left by the successful
     * cast from slot 2, then a power without the technique.
     */
    @Test void castRulesHandCooldownAndCharacter() {
        run("key hotbar.1");
        run("key blue");
        assertFalse(BloodManipulation.casting(p())); // an item in hand
        run("key hotbar.2");
        run("key blue");
        assertTrue(BloodManipulation.casting(p()));
        run("tick 20");
        run("key blue");
        assertFalse(BloodManipulation.casting(p())); // cooldown
        // With cooldowns reset, nothing but the switch to "gojo" can refuse the direct cast below.
        run("/power resetcooldowns");
        run("/power gojo");
        BloodManipulation.cast(p(), Technique.SLICING_EXORCISM);
        assertFalse(BloodManipulation.casting(p())); // not Choso
    }
}
