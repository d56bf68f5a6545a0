package com.valmetra.prison;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.valmetra.client.PrisonScreen;
import com.valmetra.client.PrisonSealTimerHud;
import com.valmetra.entity.PrisonRealmEntity;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedPrisonTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() {
        host.run("close");
        p().getInventory().clearContent();
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity) e.discard();
        host.run("look 0 0");
    }

    static ServerPlayer p() { return host.player(); }

    static ServerPlayer join(String name, double x, double z) {
        ServerPlayer other = new ServerPlayer(host.server(), p().level(), new GameProfile(UUID.randomUUID(), name));
        other.setPos(x, p().getY(), z);
        host.server().getPlayerList().addPlayer(other);
        p().level().addFreshEntity(other);
        return other;
    }

    static void press(String label) {
        for (var c : host.minecraft().screen.children())
            if (c instanceof Button b && b.getMessage().getString().equals(label)) { b.press(); host.run("tick"); return; }
        throw new AssertionError("no button " + label);
    }

    @Test void chosenTargetIsSealedIntoThePrisonRealm() {
        ServerPlayer target = join("Alt", 3.5, 3.5);
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        host.run("key hotbar.1");
        host.run("key use");
        assertInstanceOf(PrisonScreen.class, host.minecraft().screen, "PrisonMenuPayload did not open the menu");
        press("Alt");
        press("Confirm");
        host.run("look 0 90");
        host.run("key use");
        PrisonRealmEntity vessel = null;
        for (var e : p().level().getAllEntities()) if (e instanceof PrisonRealmEntity v) vessel = v;
        assertNotNull(vessel, "using the item on the ground places the vessel");
        assertTrue(p().getMainHandItem().isEmpty(), "placing consumes the item");
        host.run("look 0 60");
        host.run("key prison");
        assertEquals(1, vessel.phase(), "U on one's own vessel starts the capture");
        host.run("tick 5");
        assertTrue(PrisonSealTimerHud.reservedHeight() > 0, "seal timer not shown to the owner");
        host.run("tick 200");
        assertTrue(PrisonManager.imprisoned(target), "target was not sealed into " + PrisonManager.DIMENSION);
        assertFalse(PrisonManager.imprisoned(p()));
    }

    @Test void prisonRefusesWithoutTargetOrVessel() {
        assertTrue(host.run("key prison").contains("Look at a target."));
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        host.run("key hotbar.1");
        host.run("look 0 90");
        assertTrue(host.run("key use").contains("Choose a target."), "placing needs a chosen target");
        assertEquals(1, p().getMainHandItem().getCount());
    }
}
