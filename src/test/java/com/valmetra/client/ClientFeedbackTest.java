package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.entity.BlueEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientFeedbackTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() {
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("/power remove");
        host.run("tick 20");
    }

    static float shakenYaw() {
        var angles = new ViewportEvent.ComputeCameraAngles(host.minecraft().gameRenderer.getMainCamera(), 0, 0, 0, 0);
        NeoForge.EVENT_BUS.post(angles);
        return angles.getYaw();
    }

    @Test void blackFlashShakesTheCamera() {
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("tick 30");
        assertEquals(0, shakenYaw(), 1e-6);
        host.player().getInventory().clearContent(); // bare fists
        host.run("/power blackflash");
        host.run("key combat");
        var v = EntityTypes.VILLAGER.create(host.player().level(), EntitySpawnReason.COMMAND);
        v.setNoAi(true);
        v.setPos(host.player().getX(), host.player().getY(), host.player().getZ() + 1.6);
        host.player().level().addFreshEntity(v);
        host.run("look 0 0");
        host.run("tick 20");
        String out = host.run("key attack");
        assertNotEquals(0, shakenYaw(), 1e-6, out);
        host.run("key combat");
    }

    @Test void blueOrbLightsItsSurroundings() {
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("look 0 0");
        host.run("key blue 10");
        BlueEntity blue = host.player().level().getEntitiesOfClass(BlueEntity.class, host.player().getBoundingBox().inflate(30), Entity::isAlive).stream().findFirst().orElseThrow();
        boolean lit = false;
        for (BlockPos p : BlockPos.betweenClosed(blue.blockPosition().offset(-3, -3, -3), blue.blockPosition().offset(3, 3, 3)))
            lit |= host.clientLevel().getBlockState(p).is(Blocks.LIGHT);
        assertTrue(lit);
    }

    @Test void loggingOutClearsTheCooldownHud() {
        host.run("/power jogo");
        host.run("/unlockall");
        host.run("key hotbar.2");
        host.run("/summon minecraft:zombie 0.5 64 6.5");
        host.run("look 0 5");
        host.run("key blue"); // Ember Insects: 8 s cooldown
        host.run("tick 2");
        GuiGraphicsExtractor before = new GuiGraphicsExtractor(host.minecraft());
        TechniqueCooldownHud.render(before, host.minecraft().getDeltaTracker());
        assertTrue(before.elements() > 0);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(host.localPlayer()));
        GuiGraphicsExtractor after = new GuiGraphicsExtractor(host.minecraft());
        TechniqueCooldownHud.render(after, host.minecraft().getDeltaTracker());
        assertEquals(0, after.elements());
        host.run("key hotbar.1");
    }

    @Test void fovIgnoresTheBloodBeamSlow() {
        host.run("/power choso");
        host.run("/unlockall");
        host.player().getInventory().clearContent();
        host.run("hold domain");
        host.run("tick 10");
        var speed = net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED;
        // The attribute packet: the stand-in does not yet copy the server's speed modifiers to the client (reported).
        host.localPlayer().getAttribute(speed).replaceFrom(host.player().getAttribute(speed));
        assertTrue(host.localPlayer().getAttributeValue(speed) < 0.1);
        var fov = new ComputeFovModifierEvent(host.localPlayer(), 0.8f, 1.0f);
        NeoForge.EVENT_BUS.post(fov);
        host.run("release domain");
        assertTrue(fov.getNewFovModifier() > 0.8f, "" + fov.getNewFovModifier());
    }
}
