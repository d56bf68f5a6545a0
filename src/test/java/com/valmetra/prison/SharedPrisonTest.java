package com.valmetra.prison;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.PrisonScreen;
import com.valmetra.client.PrisonSealTimerHud;
import com.valmetra.entity.PrisonRealmEntity;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedPrisonTest extends Play {
    @AfterEach void reset() {
        run("close");
        p().getInventory().clearContent();
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity) e.discard();
        run("look 0 0");
    }

    static void press(String label) {
        for (var c : host.minecraft().screen.children())
            if (c instanceof Button b && b.getMessage().getString().equals(label)) { b.press(); run("tick"); return; }
        throw new AssertionError("no button " + label);
    }

    @Test void chosenTargetIsSealedIntoThePrisonRealm() {
        ServerPlayer target = join("Alt", 3.5, 3.5);
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        run("key hotbar.1");
        run("key use");
        assertInstanceOf(PrisonScreen.class, host.minecraft().screen, "PrisonMenuPayload did not open the menu");
        press("Alt");
        press("Confirm");
        run("look 0 90");
        run("key use");
        PrisonRealmEntity vessel = null;
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity v) vessel = v;
        assertNotNull(vessel, "using the item on the ground places the vessel");
        assertTrue(p().getMainHandItem().isEmpty(), "placing consumes the item");
        run("look 0 60");
        run("key prison");
        assertEquals(1, vessel.phase(), "U on one's own vessel starts the capture");
        run("tick 5");
        assertTrue(PrisonSealTimerHud.reservedHeight() > 0, "seal timer not shown to the owner");
        run("tick 200");
        assertTrue(PrisonManager.imprisoned(target), "target was not sealed into " + PrisonManager.DIMENSION);
        assertFalse(PrisonManager.imprisoned(p()));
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
