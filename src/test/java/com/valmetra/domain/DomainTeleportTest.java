/*
 * Checks that once a domain has fully opened, neither the trapped zombie nor the caster can leave
 * by /tp, and the zombie cannot be moved into the prison dimension. A /tp before the domain proves
 * the command works, so the later refusals come from the domain.
 */
package com.valmetra.domain;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.prison.PrisonManager;
import java.util.Set;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DomainTeleportTest extends Play {
    @AfterEach void reset() {
        run("/power remove");
        discardOthers();
        run("tick 2");
    }

    @Test void nothingLeavesASolidDomainByTeleportOrDimensionChange() {
        fresh("gojo");
        home();
        Zombie z = zombie(12);
        String id = z.getUUID().toString();
        assertTrue(run("/tp " + id + " 0.5 64 6").contains("Teleported"), "/tp outside a domain");
        assertEquals(6, z.getZ(), 0.01);
        run("key domain");
        // FULLY_OPEN_TICK plus 20 ticks leave time for the barrier to trap the zombie standing 6
        // ahead.
        run("tick " + (DomainRules.FULLY_OPEN_TICK + 20));
        assertTrue(DomainBarriers.trapped(z));
        assertTrue(run("/tp " + id + " 40 64 40").contains("Could not teleport"));
        assertEquals(6, z.getZ(), 0.01, "the zombie left the domain by /tp");
        assertTrue(run("/tp 40 64 40").contains("Could not teleport"));
        // The caster's x must stay under 20, well short of the target at 40.
        assertTrue(p().getX() < 20, "the caster left the domain by /tp");
        // the prison's own move into its dimension (PrisonManager.enter) is refused as well
        assertFalse(z.teleportTo(host.server().getLevel(PrisonManager.DIMENSION), 0.5, 66, 0.5, Set.of(), 0, 0, true));
        // The refused move must also leave the zombie in the overworld.
        assertEquals(Level.OVERWORLD, z.level().dimension());
    }
}
