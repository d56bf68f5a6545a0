/*
 * Draws registered HUD layers into a new extractor and counts elements, checking that each layer
 * draws only once the state it shows exists. LAYERS is filled once before all tests, and draw
 * fails when a layer name is not registered. A single test follows a fixed order: no power, then a
 * power, simple domain, a technique on cooldown, a forced black flash on a villager, and a
 * knockout.
 */
package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.Knockout;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedHudLayersTest extends Play {
    static Map<String, GuiLayer> LAYERS;

    @BeforeAll static void layers() { LAYERS = guiLayers(); }

    /**
     * Each call renders into its own extractor, so elements counts only what that one layer drew.
     */
    static GuiGraphicsExtractor draw(String layer) {
        assertTrue(LAYERS.containsKey(layer), "layer " + layer + " not registered: " + LAYERS.keySet());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(host.minecraft());
        LAYERS.get(layer).render(g, host.minecraft().getDeltaTracker());
        return g;
    }

    @Test void sharedHudLayersDrawWhatTheServerSent() {
        p().getInventory().clearContent();
        assertEquals(0, draw("cursed_energy").elements(), "no power, no energy bar");
        run("/power gojo");
        run("/unlockall");
        run("tick 5");
        assertTrue(draw("cursed_energy").elements() > 0, "energy bar missing");
        assertEquals(0, draw("simple_domain_durability").elements());
        run("key simple_domain");
        run("tick 5");
        assertTrue(draw("simple_domain_durability").elements() > 0, "simple domain bar missing");
        run("key hotbar.5");
        run("key quick_step");
        run("tick 5");
        assertTrue(draw("technique_cooldowns").elements() > 0, "cooldown row missing");
        assertTrue(draw("technique_activity").elements() > 0, "activity icon missing");
        // forceNext makes the coming hit a black flash, so the overlay check does not depend on
        // chance.
        BlackFlash.forceNext(p());
        run("key combat");
        var v = villagerInFront();
        run("look 0 0");
        run("tick 20");
        run("key attack");
        assertTrue(draw("black_flash").elements() > 0, "black flash overlay missing");
        Knockout.apply(p(), null);
        run("tick 3");
        assertTrue(draw("knockout").elements() > 0, "knockout overlay missing");
        v.discard();
    }
}
