/*
 * Exercises Geto's cursed spirit manipulation. The blue key captures the aimed spirit into a stock
 * after CAPTURE_TICKS plus CONSUME_TICKS. The red key opens a ring menu that lists the stock on
 * the client. The stock must survive an attachment round trip and a death, and a row clicked in
 * the menu sends a captured spirit back out as a follower. The second test checks that only cursed
 * spirits can be captured and that a capture starts a cooldown which refuses the next one.
 */
package com.valmetra.geto;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientTransfiguredHumans;
import com.valmetra.client.TransfiguredScreen;
import com.valmetra.entity.CursedSpiritEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GetoSpiritsTest extends Play {
    @BeforeEach void geto() {
        // The player stands at 0.5, 64, 0.5 and looks along yaw 0 and pitch 20, so mobs placed by
        // still at x 0.5, z 2.5 lie in the aim.
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("/power geto");
        run("/unlockall");
        run("look 0 20");
    }

    @AfterEach void reset() {
        closeScreens();
        // Clears manipulation state and empties the STOCK map directly, so spirits never carry
        // over between tests.
        CursedSpiritManipulation.clear(p());
        p().setData(GetoData.STOCK, java.util.Map.of());
        run("/power resetcooldowns");
        discardOthers();
        run("/power remove");
        run("tick 2");
    }

    @Test void captureStoresAimedCursedSpiritThenMenuSummonsIt() {
        Mob spirit = still("valmetra:cursed_spirit", 0.5, 2.5);
        assertInstanceOf(CursedSpiritEntity.class, spirit);
        // Waits for capture and consume plus a 5-tick margin; the key and tick output are joined
        // to serve as the failure message.
        String out = run("key blue") + run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertEquals(1, CursedSpiritManipulation.stock(p()).size(), out);
        assertTrue(spirit.isRemoved() || !spirit.isAlive());
        run("key red");
        // The red key opens the TransfiguredScreen on the client, and the client-side count must
        // reflect the single stored spirit.
        assertInstanceOf(TransfiguredScreen.class, host.minecraft().screen);
        assertEquals(1, ClientTransfiguredHumans.count());
        run("close");
        // the stock is saved with the player and kept through death
        var stock = CursedSpiritManipulation.stock(p());
        // The stock must come through an attachment round trip, then /kill and 25 ticks,
        // unchanged.
        attachmentsRoundTrip();
        run("/kill");
        run("tick 25");
        assertEquals(stock, CursedSpiritManipulation.stock(p()));
        // the menu's row sends it out again, as a follower
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("key red");
        var ring = host.minecraft().screen;
        run("tick 5"); // the ring's own row request holds actions for 4 ticks
        run("click " + ring.width / 2 + " " + (ring.height / 2 - 63)); // the ring's top sector: the first row
        run("tick " + (CursedSpiritManipulation.EMERGE_TICKS + 2));
        // Slot 0 of current holds the first spirit sent out, which must be alive and have its AI
        // enabled.
        Mob sent = CursedSpiritManipulation.current(p(), 0);
        assertInstanceOf(CursedSpiritEntity.class, sent);
        assertTrue(sent.isAlive() && !sent.isNoAi());
        assertTrue(host.errors().isEmpty(), host.errors().toString());
        // Moving the player 8 blocks along x and then comparing distances after 40 ticks shows
        // that the spirit closes by more than 2 blocks, so it follows.
        host.localPlayer().setPos(8.5, 64, 0.5);
        run("tick 2");
        double away = sent.distanceTo(p());
        run("tick 40");
        assertTrue(sent.distanceTo(p()) < away - 2, sent.position() + " " + p().position());
    }

    @Test void captureRulesOnlySpiritsAndCooldown() {
        Mob zombie = still("minecraft:zombie", 0.5, 2.5);
        run("key blue");
        run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertTrue(CursedSpiritManipulation.stock(p()).isEmpty());
        assertTrue(zombie.isAlive());
        // A failed capture of a non-spirit leaves the cooldown at 0.
        assertEquals(0, CursedSpiritManipulation.cooldown(p()));
        zombie.discard();
        still("valmetra:cursed_spirit", 0.5, 2.5);
        run("key blue");
        run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertTrue(CursedSpiritManipulation.cooldown(p()) > 0);
        // The second spirit is tried while the cooldown from the first capture is still running,
        // so the stock must stay at one.
        still("valmetra:cursed_spirit", 0.5, 2.5);
        run("key blue");
        run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertEquals(1, CursedSpiritManipulation.stock(p()).size());
    }
}
