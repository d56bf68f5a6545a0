package com.valmetra.energy;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.power.ModAttachments;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldMobEnergyTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @Test void vanillaMobsJoinWithBaselineEnergyAndKeepASpentPool() {
        host.run("/summon minecraft:zombie 0.5 64 6.5");
        Zombie zombie = host.player().level().getEntitiesOfClass(Zombie.class, host.player().getBoundingBox().inflate(20), Entity::isAlive).get(0);
        assertEquals(VanillaMobEnergy.BASELINE, zombie.getData(ModAttachments.CURSED_ENERGY), 1e-6);
        // a spent pool is kept when the mob joins again (reload, dimension change)
        zombie.setData(ModAttachments.CURSED_ENERGY, 3f);
        host.player().level().removeEntity(zombie);
        host.player().level().addFreshEntity(zombie);
        assertEquals(3f, zombie.getData(ModAttachments.CURSED_ENERGY), 1e-6);
    }
}
