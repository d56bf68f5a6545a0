/*
 * Tests Uraume's ice moves. Each IceMove is cast at a zombie given 200 health. After its windup
 * the target must carry ICEBOUND, have zero movement speed and have lost health, the caster must
 * have paid about move.cost energy, and the move's technique must be on cooldown. Icefall's freeze
 * ends after move.frozen ticks, and a held item or an active cooldown blocks a cast.
 */
package com.valmetra.uraume;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.render.IceFormationVisuals;
import com.valmetra.domain.ModEffects;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Technique;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UraumeIceTest extends Play {
    @BeforeEach void uraume() {
        newGround("uraume");
    }

    @AfterEach void reset() {
        leaveGround();
    }

    void castHits(String key, IceMove move) {
        Mob zombie = withHealth(zombieAt(6.5), 200);
        float energy = CursedEnergy.get(p());
        run(key);
        assertNotNull(IceFormationVisuals.gesture(host.localPlayer(), 0)); // windup shown on the client
        // Six ticks past the windup, so the hit has landed before the checks.
        run("tick " + (move.windup + 6));
        assertTrue(zombie.hasEffect(ModEffects.ICEBOUND), key);
        assertEquals(0, zombie.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED), 1e-9); // frozen in place
        assertTrue(zombie.getHealth() < 200);
        assertEquals(energy - move.cost, CursedEnergy.get(p()), 10.0); // (less a little regeneration)
        assertTrue(IceFormation.cooldown(p(), move.technique) > 0);
    }

    @Test void frostCalmAndMaximumWithShiftFreezeTarget() {
        castHits("key red", IceMove.CALM);
        groundX += 40; // fresh ground and a fresh target
        host.localPlayer().setPos(groundX, 64, 0.5);
        run("tick");
        castHits("key shift+red", IceMove.MAXIMUM);
    }

    @Test void icefallFreezesTargetUntilTheIceMelts() {
        castHits("key blue", IceMove.FALL);
        // Another frozen+5 ticks after the hit the ice has melted: the effect is gone and speed is
        // back above 0.
        run("tick " + (IceMove.FALL.frozen + 5));
        Mob zombie = all(Mob.class).get(0);
        assertFalse(zombie.hasEffect(ModEffects.ICEBOUND));
        assertTrue(zombie.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test void castRulesHandAndCooldown() {
        Mob zombie = withHealth(zombieAt(6.5), 200);
        run("key hotbar.1");
        run("key red");
        run("tick 30");
        assertFalse(zombie.hasEffect(ModEffects.ICEBOUND)); // a held item blocks the cast
        run("key hotbar.2");
        run("key red");
        run("tick 30");
        // This cast succeeded and started the cooldown, so the health read here is the baseline
        // that the next, refused cast must not lower.
        float health = zombie.getHealth();
        run("key red");
        run("tick 30");
        assertEquals(health, zombie.getHealth(), 1e-3); // on cooldown
        assertTrue(IceFormation.cooldown(p(), Technique.FROST_CALM) > 0);
    }
}
