package com.valmetra.todo;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientBoogieWoogie;
import com.valmetra.energy.CursedEnergy;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TodoBoogieTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void todo() {
        host.localPlayer().setPos(0.5, 64, 0.5);
        host.run("/power todo");
        host.run("/unlockall");
        host.run("key hotbar.2"); // empty hands: the clap needs both free
        host.run("look 0 3");
    }

    @AfterEach void reset() {
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("key hotbar.1");
        host.run("/power remove");
        host.run("tick 2");
    }

    static Mob zombieAt(double z) {
        host.run("/summon minecraft:zombie 0.5 64 " + z);
        Mob mob = host.player().level().getEntitiesOfClass(Mob.class, host.player().getBoundingBox().inflate(30), Entity::isAlive).get(0);
        mob.setNoAi(true);
        mob.setPos(mob.getBlockX() + 0.5, 64, mob.getBlockZ() + 0.5);
        mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        mob.setSpeed(0);
        mob.setXxa(0); // drop the walk its first AI tick began
        return mob;
    }

    @Test void clapSwapsPlacesWithAimedTarget() {
        Mob zombie = zombieAt(10.5);
        float energy = CursedEnergy.get(host.player());
        String out = host.run("key boogie_woogie");
        assertTrue(ClientBoogieWoogie.blend(host.localPlayer(), 0) > 0, out); // clap pose started on the client
        out += host.run("tick " + (BoogieWoogie.CAST_TICKS + 2));
        assertEquals(10.5, host.player().getZ(), 1e-3, out);
        assertEquals(0.5, zombie.getZ(), 1e-3);
        assertEquals(10.5, host.localPlayer().getZ(), 1e-3);
        assertEquals(energy - BoogieWoogie.COST, CursedEnergy.get(host.player()), 1.0);
        assertTrue(BoogieWoogie.cooldown(host.player()) > 0);
    }

    @Test void clapRefusedOnCooldownHeldItemOrOutOfRange() {
        Mob far = zombieAt(0.5 + BoogieWoogie.RANGE + 3);
        host.run("key boogie_woogie");
        host.run("tick 10");
        assertEquals(0.5, host.player().getZ(), 1e-3); // beyond 20 blocks
        far.discard();
        Mob zombie = zombieAt(6.5);
        host.run("key hotbar.1"); // guide book in hand
        host.run("key boogie_woogie");
        host.run("tick 10");
        assertEquals(6.5, zombie.getZ(), 1e-3);
        host.run("key hotbar.2");
        host.run("key boogie_woogie");
        host.run("tick 10");
        assertEquals(0.5, zombie.getZ(), 1e-3);
        host.run("key boogie_woogie");
        host.run("tick 10");
        assertEquals(0.5, zombie.getZ(), 1e-3); // still cooling down: no swap back
    }
}
