/*
 * Checks feedback that only the client shows: camera shake from a black flash, light blocks around
 * the Blue orb, the cooldown HUD emptying on logout, and the FOV change during the blood beam. The
 * tests build NeoForge client events by hand, post them on the event bus and read back what the
 * handlers wrote into them. After each test other entities are discarded, the power is removed and
 * 20 ticks run, so no shake, orb or cooldown lingers.
 */
package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.entity.BlueEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientFeedbackTest extends Play {
    @AfterEach void reset() {
        discardOthers();
        run("/power remove");
        run("tick 20");
    }

    /**
     * Posts a camera-angles event whose yaw, pitch and roll all start at zero, so any yaw read
     * back was added by a handler.
     */
    static float shakenYaw() {
        var angles = new ViewportEvent.ComputeCameraAngles(host.minecraft().gameRenderer.getMainCamera(), 0, 0, 0, 0);
        NeoForge.EVENT_BUS.post(angles);
        return angles.getYaw();
    }

    @Test void blackFlashShakesTheCamera() {
        run("/power gojo");
        run("/unlockall");
        run("tick 30");
        // With no black flash yet, the yaw must stay exactly zero, which gives the later nonzero
        // check its meaning.
        assertEquals(0, shakenYaw(), 1e-6);
        p().getInventory().clearContent(); // bare fists
        run("/power blackflash");
        run("key combat");
        villagerInFront();
        run("look 0 0");
        run("tick 20");
        String out = run("key attack");
        assertNotEquals(0, shakenYaw(), 1e-6, out);
        run("key combat");
    }

    @Test void blueOrbLightsItsSurroundings() {
        run("/power gojo");
        run("/unlockall");
        run("look 0 0");
        run("key blue 10");
        BlueEntity blue = all(BlueEntity.class).get(0);
        boolean lit = false;
        // Scans the 7 by 7 by 7 cube centred on the orb's block in the client level, and a single
        // light block anywhere in it passes.
        for (BlockPos p : BlockPos.betweenClosed(blue.blockPosition().offset(-3, -3, -3), blue.blockPosition().offset(3, 3, 3)))
            lit |= host.clientLevel().getBlockState(p).is(Blocks.LIGHT);
        assertTrue(lit);
    }

    @Test void loggingOutClearsTheCooldownHud() {
        run("/power jogo");
        run("/unlockall");
        run("key hotbar.2");
        run("/summon minecraft:zombie 0.5 64 6.5");
        run("look 0 5");
        run("key blue"); // Ember Insects: 8 s cooldown
        run("tick 2");
        // Two ticks after the cast the cooldown is running, so rendering into a new extractor must
        // record at least one element.
        GuiGraphicsExtractor before = new GuiGraphicsExtractor(host.minecraft());
        TechniqueCooldownHud.render(before, host.minecraft().getDeltaTracker());
        assertTrue(before.elements() > 0);
        // The logout event is posted by hand, and the next render must then draw nothing at all.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(host.localPlayer()));
        GuiGraphicsExtractor after = new GuiGraphicsExtractor(host.minecraft());
        TechniqueCooldownHud.render(after, host.minecraft().getDeltaTracker());
        assertEquals(0, after.elements());
        run("key hotbar.1");
    }

    @Test void fovIgnoresTheBloodBeamSlow() {
        run("/power choso");
        run("/unlockall");
        p().getInventory().clearContent();
        run("hold domain");
        run("tick 10");
        var speed = net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED;
        // The attribute packet: the stand-in does not yet copy the server's speed modifiers to the client (reported).
        host.localPlayer().getAttribute(speed).replaceFrom(p().getAttribute(speed));
        // The copied modifiers must bring the client's speed under 0.1, so the slow is in place
        // when the FOV event fires.
        assertTrue(host.localPlayer().getAttributeValue(speed) < 0.1);
        // The event starts with 0.8 as the current modifier and 1.0 as the base, and the handler
        // is expected to raise it above 0.8 despite the slowed speed.
        var fov = new ComputeFovModifierEvent(host.localPlayer(), 0.8f, 1.0f);
        NeoForge.EVENT_BUS.post(fov);
        // The key is released before the assertion so it is never left held if the check fails.
        run("release domain");
        assertTrue(fov.getNewFovModifier() > 0.8f, "" + fov.getNewFovModifier());
    }
}
