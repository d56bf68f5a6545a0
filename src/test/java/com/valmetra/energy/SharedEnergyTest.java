package com.valmetra.energy;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientCursedEnergy;
import com.valmetra.power.ModAttachments;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedEnergyTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() { host.run("/power remove"); }

    static ServerPlayer p() { return host.player(); }

    @Test void energyRegeneratesAndReachesTheHud() {
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        ModList.get().getModContainerById("valmetra").orElseThrow().getEventBus().post(layers);
        Set<String> ids = new HashSet<>();
        layers.getLayers().forEach(l -> ids.add(l.id().toString()));
        assertTrue(ids.contains("valmetra:cursed_energy"), ids.toString());
        host.run("/power gojo");
        CursedEnergy.set(p(), 100f);
        host.run("tick 20");
        assertEquals(100f + 20 * CursedEnergy.REGEN_PER_TICK, CursedEnergy.get(p()), 0.5f);
        assertTrue(ClientCursedEnergy.hasPower());
        assertEquals(CursedEnergy.MAX, ClientCursedEnergy.max());
        assertEquals(CursedEnergy.get(p()), ClientCursedEnergy.energy(), 2.5f);
        float before = CursedEnergy.get(p());
        host.run("key sneak 20");
        assertTrue(CursedEnergy.get(p()) - before > 20 * CursedEnergy.REGEN_PER_TICK * 2, "crouching regenerates faster: " + (CursedEnergy.get(p()) - before));
        host.run("/power remove");
        assertFalse(ClientCursedEnergy.hasPower());
        assertEquals(0f, ClientCursedEnergy.energy());
    }

    @Test void energyPoolsFollowTheCharacter() {
        host.run("/power toji");
        host.run("tick 2");
        assertEquals(0f, CursedEnergy.get(p()), "Toji has no pool");
        host.run("/power yuta");
        assertEquals(3000f, CursedEnergy.get(p()));
        CursedEnergy.set(p(), 5000f);
        assertEquals(3000f, CursedEnergy.get(p()), "set clamps to the pool");
        assertFalse(CursedEnergy.tryConsume(p(), 3001f));
        assertTrue(host.run("tick").contains("Not enough"), "refusal is shown");
        assertEquals(3000f, CursedEnergy.get(p()), 0.5f);
        var zombie = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        p().level().addFreshEntity(zombie);
        assertEquals(VanillaMobEnergy.BASELINE, zombie.getData(ModAttachments.CURSED_ENERGY), "vanilla mobs get a baseline pool");
        zombie.discard();
    }
}
