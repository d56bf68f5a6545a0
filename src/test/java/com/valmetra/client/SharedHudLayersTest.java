package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.Knockout;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Host;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedHudLayersTest {
    static Host host;
    static final Map<String, GuiLayer> LAYERS = new HashMap<>();

    @BeforeAll static void boot() {
        host = Host.boot();
        RegisterGuiLayersEvent event = new RegisterGuiLayersEvent();
        ModList.get().getModContainerById("valmetra").orElseThrow().getEventBus().post(event);
        event.getLayers().forEach(l -> LAYERS.put(l.id().getPath(), l.layer()));
    }

    static GuiGraphicsExtractor draw(String layer) {
        assertTrue(LAYERS.containsKey(layer), "layer " + layer + " not registered: " + LAYERS.keySet());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(host.minecraft());
        LAYERS.get(layer).render(g, host.minecraft().getDeltaTracker());
        return g;
    }

    @Test void sharedHudLayersDrawWhatTheServerSent() {
        host.player().getInventory().clearContent();
        assertEquals(0, draw("cursed_energy").elements(), "no power, no energy bar");
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("tick 5");
        assertTrue(draw("cursed_energy").elements() > 0, "energy bar missing");
        assertEquals(0, draw("simple_domain_durability").elements());
        host.run("key simple_domain");
        host.run("tick 5");
        assertTrue(draw("simple_domain_durability").elements() > 0, "simple domain bar missing");
        host.run("key hotbar.5");
        host.run("key quick_step");
        host.run("tick 5");
        assertTrue(draw("technique_cooldowns").elements() > 0, "cooldown row missing");
        assertTrue(draw("technique_activity").elements() > 0, "activity icon missing");
        BlackFlash.forceNext(host.player());
        host.run("key combat");
        var v = net.minecraft.world.entity.EntityTypes.VILLAGER.create(host.player().level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        v.setNoAi(true);
        v.setPos(host.player().getX(), host.player().getY(), host.player().getZ() + 1.6);
        host.player().level().addFreshEntity(v);
        host.run("look 0 0");
        host.run("tick 20");
        host.run("key attack");
        assertTrue(draw("black_flash").elements() > 0, "black flash overlay missing");
        Knockout.apply(host.player(), null);
        host.run("tick 3");
        assertTrue(draw("knockout").elements() > 0, "knockout overlay missing");
        v.discard();
    }
}
