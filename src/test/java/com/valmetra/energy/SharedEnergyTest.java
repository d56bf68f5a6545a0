/*
 * Covers cursed energy pools. It checks that the HUD layer is registered, that energy regenerates
 * at REGEN_PER_TICK, and that the client copy follows the server. It also checks that crouching
 * more than doubles the regeneration rate and that removing the power clears the client state. The
 * second test checks per-character pool sizes, clamping in set, refusal in tryConsume with a
 * visible message, and the baseline pool given to a vanilla mob.
 */
package com.valmetra.energy;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientCursedEnergy;
import com.valmetra.power.ModAttachments;
import java.util.Set;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedEnergyTest extends Play {
    @AfterEach void reset() { run("/power remove"); }

    @Test void energyRegeneratesAndReachesTheHud() {
        Set<String> ids = guiLayers().keySet();
        assertTrue(ids.contains("cursed_energy"), ids.toString());
        run("/power gojo");
        CursedEnergy.set(p(), 100f);
        run("tick 20");
        // Worked example: starting from 100, twenty ticks give 100 + 20 × REGEN_PER_TICK, checked
        // within 0.5.
        assertEquals(100f + 20 * CursedEnergy.REGEN_PER_TICK, CursedEnergy.get(p()), 0.5f);
        assertTrue(ClientCursedEnergy.hasPower());
        assertEquals(CursedEnergy.MAX, ClientCursedEnergy.max());
        // The client copy is compared with a looser tolerance of 2.5, unlike the exact maximum
        // check above.
        assertEquals(CursedEnergy.get(p()), ClientCursedEnergy.energy(), 2.5f);
        float before = CursedEnergy.get(p());
        run("key sneak 20");
        // Twenty crouched ticks must gain more than twice the standing 20-tick regeneration.
        assertTrue(CursedEnergy.get(p()) - before > 20 * CursedEnergy.REGEN_PER_TICK * 2, "crouching regenerates faster: " + (CursedEnergy.get(p()) - before));
        run("/power remove");
        assertFalse(ClientCursedEnergy.hasPower());
        assertEquals(0f, ClientCursedEnergy.energy());
    }

    @Test void energyPoolsFollowTheCharacter() {
        run("/power toji");
        run("tick 2");
        // Two ticks run first so the character's pool is applied; Toji's is 0.
        assertEquals(0f, CursedEnergy.get(p()), "Toji has no pool");
        run("/power yuta");
        assertEquals(3000f, CursedEnergy.get(p()));
        CursedEnergy.set(p(), 5000f);
        // Asking for 5000 in a 3000 pool stores 3000.
        assertEquals(3000f, CursedEnergy.get(p()), "set clamps to the pool");
        assertFalse(CursedEnergy.tryConsume(p(), 3001f));
        // The refusal message shows up in the output of the next tick, not at the tryConsume call.
        assertTrue(run("tick").contains("Not enough"), "refusal is shown");
        assertEquals(3000f, CursedEnergy.get(p()), 0.5f);
        // A zombie created by command and added to the level must join with the BASELINE pool in
        // its CURSED_ENERGY attachment.
        var zombie = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        p().level().addFreshEntity(zombie);
        assertEquals(VanillaMobEnergy.BASELINE, zombie.getData(ModAttachments.CURSED_ENERGY), "vanilla mobs get a baseline pool");
        zombie.discard();
    }
}
