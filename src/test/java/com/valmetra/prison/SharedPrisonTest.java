/*
 * Drives the Prison Realm vessel from Dev's side. startCapture walks the item through its menu
 * (open, choose target, confirm), places the vessel on the ground and starts the capture. The
 * tests then tick time forward and check that the target is sealed, that it cannot move while the
 * vessel closes, and that the prison keeps its health and hunger fixed.
 */
package com.valmetra.prison;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.PrisonScreen;
import com.valmetra.client.PrisonSealTimerHud;
import com.valmetra.entity.PrisonRealmEntity;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedPrisonTest extends Play {
    @AfterEach void reset() {
        run("close");
        p().getInventory().clearContent();
        // Removes leftover vessels so that startCapture's entity scan can only find the one it has
        // just placed.
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity) e.discard();
        run("look 0 0");
    }

    /**
     * Presses the first button on the open screen whose text equals label, then ticks once so the
     * press reaches the server. If no button matches, the test fails.
     */
    static void press(String label) {
        for (var c : host.minecraft().screen.children())
            if (c instanceof Button b && b.getMessage().getString().equals(label)) { b.press(); run("tick"); return; }
        throw new AssertionError("no button " + label);
    }

    /** Dev places the front vessel for the player and starts its capture (U on the vessel). */
    static PrisonRealmEntity startCapture(ServerPlayer target) {
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        run("key hotbar.1");
        run("key use");
        assertInstanceOf(PrisonScreen.class, host.minecraft().screen, "PrisonMenuPayload did not open the menu");
        press(target.getGameProfile().name());
        press("Confirm");
        // The menu leaves the item in hand; looking straight down and using it again is what puts
        // the vessel on the ground.
        run("look 0 90");
        run("key use");
        PrisonRealmEntity vessel = null;
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity v) vessel = v;
        assertNotNull(vessel, "using the item on the ground places the vessel");
        assertTrue(p().getMainHandItem().isEmpty(), "placing consumes the item");
        run("look 0 60");
        // Looking down at 60 degrees targets the placed vessel, and the prison key then moves it
        // to phase 1.
        run("key prison");
        assertEquals(1, vessel.phase(), "U on one's own vessel starts the capture");
        return vessel;
    }

    @Test void chosenTargetIsSealedIntoThePrisonRealm() {
        ServerPlayer target = join("Alt", 3.5, 3.5);
        startCapture(target);
        run("tick 5");
        assertTrue(PrisonSealTimerHud.reservedHeight() > 0, "seal timer not shown to the owner");
        run("tick 200");
        assertTrue(PrisonManager.imprisoned(target), "target was not sealed into " + PrisonManager.DIMENSION);
        assertFalse(PrisonManager.imprisoned(p()));
    }

    @Test void thePrisonHoldsFeedsAndProtectsItsPrisoner() {
        ServerPlayer target = join("Kai", 3.5, 3.5);
        target.setHealth(10);
        PrisonRealmEntity vessel = startCapture(target);
        // 120 ticks after the capture starts, the vessel has reached phase 2, the closing stage,
        // during which a move attempt must leave the target where it stood.
        run("tick 120");
        assertEquals(2, vessel.phase());
        Vec3 at = target.position();
        target.move(MoverType.PLAYER, new Vec3(2, 0, 0));
        assertEquals(at, target.position(), "the closing vessel let its target move");
        run("tick 100");
        assertTrue(PrisonManager.imprisoned(target));
        float health = target.getHealth(), saturation = target.getFoodData().getSaturationLevel();
        // Heavy exhaustion over 100 ticks would normally use up saturation or drive food healing.
        // Inside the prison both health and saturation stay as they were, and even setHealth(1)
        // cannot lower health.
        target.causeFoodExhaustion(40);
        run("tick 100");
        assertEquals(health, target.getHealth(), "food healed a prisoner");
        assertEquals(saturation, target.getFoodData().getSaturationLevel(), "a prisoner got hungry");
        target.setHealth(1);
        assertEquals(health, target.getHealth(), "a prisoner's health dropped");
    }

    @Test void prisonRefusesWithoutTargetOrVessel() {
        assertTrue(run("key prison").contains("Look at your Prison Realm."));
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        run("key hotbar.1");
        run("look 0 90");
        assertTrue(run("key use").contains("Choose a target."), "placing needs a chosen target");
        assertEquals(1, p().getMainHandItem().getCount());
    }
}
