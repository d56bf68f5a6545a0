/*
 * Checks that a summoned zombie joins with the baseline cursed energy pool, and that a pool
 * already set on the mob is kept when the same entity is removed and added again.
 */
package com.valmetra.energy;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.power.ModAttachments;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class WorldMobEnergyTest extends Play {
    @Test void vanillaMobsJoinWithBaselineEnergyAndKeepASpentPool() {
        run("/summon minecraft:zombie 0.5 64 6.5");
        Zombie zombie = all(Zombie.class).get(0);
        assertEquals(VanillaMobEnergy.BASELINE, zombie.getData(ModAttachments.CURSED_ENERGY), 1e-6);
        // a spent pool is kept when the mob joins again (reload, dimension change)
        zombie.setData(ModAttachments.CURSED_ENERGY, 3f);
        // Removing and re-adding the same instance makes it join a second time, and the baseline
        // must not overwrite the 3 stored before.
        p().level().removeEntity(zombie);
        p().level().addFreshEntity(zombie);
        assertEquals(3f, zombie.getData(ModAttachments.CURSED_ENERGY), 1e-6);
    }
}
