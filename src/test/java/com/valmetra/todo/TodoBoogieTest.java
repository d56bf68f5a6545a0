package com.valmetra.todo;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientBoogieWoogie;
import com.valmetra.energy.CursedEnergy;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TodoBoogieTest extends Play {
    @BeforeEach void todo() {
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("/power todo");
        run("/unlockall");
        run("key hotbar.2"); // empty hands: the clap needs both free
        run("look 0 3");
    }

    @AfterEach void reset() {
        leaveGround();
    }

    @Test void clapSwapsPlacesWithAimedTarget() {
        Mob zombie = zombie(10.5);
        float energy = CursedEnergy.get(p());
        String out = run("key boogie_woogie");
        assertTrue(ClientBoogieWoogie.blend(host.localPlayer(), 0) > 0, out); // clap pose started on the client
        out += run("tick " + (BoogieWoogie.CAST_TICKS + 2));
        // Dev started at z 0.5 and the zombie at 10.5; after the swap each holds the other's z, on
        // the server and on the client.
        assertEquals(10.5, p().getZ(), 1e-3, out);
        assertEquals(0.5, zombie.getZ(), 1e-3);
        assertEquals(10.5, host.localPlayer().getZ(), 1e-3);
        // The tolerance of 1.0 absorbs energy regained while the cast ran.
        assertEquals(energy - BoogieWoogie.COST, CursedEnergy.get(p()), 1.0);
        assertTrue(BoogieWoogie.cooldown(p()) > 0);
    }

    @Test void clapRefusedOnCooldownHeldItemOrOutOfRange() {
        Mob far = zombie(0.5 + BoogieWoogie.RANGE + 3);
        run("key boogie_woogie");
        run("tick 10");
        assertEquals(0.5, p().getZ(), 1e-3); // beyond 20 blocks
        far.discard();
        Mob zombie = zombie(6.5);
        run("key hotbar.1"); // guide book in hand
        run("key boogie_woogie");
        run("tick 10");
        assertEquals(6.5, zombie.getZ(), 1e-3);
        run("key hotbar.2");
        run("key boogie_woogie");
        run("tick 10");
        // With an empty hand the clap swaps: the zombie at 6.5 moves to Dev's 0.5.
        assertEquals(0.5, zombie.getZ(), 1e-3);
        run("key boogie_woogie");
        run("tick 10");
        assertEquals(0.5, zombie.getZ(), 1e-3); // still cooling down: no swap back
    }
}
