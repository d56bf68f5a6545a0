/*
 * Drives Mahito's soul techniques through the test harness, with key presses and ticks, and checks
 * the server state that results. Each test starts from the same position and power with every
 * technique unlocked. The reset afterwards clears stored souls, body shaping, idle
 * transfiguration, cooldowns and other entities so tests do not leak into each other. Captured
 * souls are the one piece of state that several tests build on: capture first, then summon from
 * the menu or carry the stock through a save round trip and a death.
 */
package com.valmetra.mahito;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientSoulTransfiguration;
import com.valmetra.client.ClientTransfiguredHumans;
import com.valmetra.client.TransfiguredScreen;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.SoulDoubleEntity;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MahitoSoulsTest extends Play {
    /**
     * The fixed position and view angle are set again before every test, so each key action aims
     * where the mob spawned by zombie(2.0) stands.
     */
    @BeforeEach void mahito() { host.localPlayer().setPos(0.5, 64, 0.5); run("/power mahito"); run("/unlockall"); run("look 0 20"); }

    /**
     * Clears each kind of state a test can leave, including the STOCK attachment set to an empty
     * map, then runs two ticks so the next test starts after these changes are processed.
     */
    @AfterEach void reset() {
        closeScreens();
        TransfiguredHumans.clear(p());
        MahitoBody.clear(p());
        IdleTransfiguration.disable(p());
        p().setData(TransfiguredData.STOCK, java.util.Map.of());
        run("/power resetcooldowns");
        discardOthers();
        run("/power remove");
        heal();
        run("tick 2");
    }

    @Test void captureStoresAimedMob() {
        Zombie zombie = zombie(2.0);
        // Joining the key output with the tick output gives the assertion the whole log; waiting
        // CAPTURE_TICKS plus 5 lets the capture finish with a margin.
        String out = run("key blue") + run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        assertEquals(1, TransfiguredHumans.stock(p()).size(), out);
        // Passes when the zombie is either dead or removed from the world.
        assertFalse(zombie.isAlive() && !zombie.isRemoved());
        assertTrue(TransfiguredHumans.cooldown(p()) > 0);
        // cooldown: a second capture is refused
        zombie(2.0);
        run("key blue");
        run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        assertEquals(1, TransfiguredHumans.stock(p()).size());
        // five souls at most
        for (int i = 0; i < TransfiguredHumans.LIMIT; i++) {
            // Removing every zombie first means the fresh zombie is the only one the capture can
            // aim at.
            for (Entity e : all(Zombie.class)) e.discard();
            zombie(2.0);
            run("/power resetcooldowns");
            out = run("key blue") + run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        }
        assertEquals(TransfiguredHumans.LIMIT, TransfiguredHumans.stock(p()).size());
        assertTrue(out.contains("Storage is full."), out); // the sixth is refused
        assertTrue(all(Zombie.class).get(0).isAlive());
    }

    @Test void capturedSoulsSurviveDeathAndSaving() {
        zombie(2.0);
        run("key blue");
        run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        var stock = TransfiguredHumans.stock(p());
        assertEquals(1, stock.size());
        // The attachments are saved and loaded before the kill, so the stock is checked after both
        // a round trip and a death.
        attachmentsRoundTrip();
        run("/kill");
        run("tick 25");
        assertTrue(p().isAlive());
        // Compares the whole stock with the snapshot taken before the round trip, not just its
        // size.
        assertEquals(stock, TransfiguredHumans.stock(p()));
        assertTrue(TransfiguredHumans.cooldown(p()) > 0); // the capture cooldown is kept too
    }

    @Test void menuRowSummonsTheSoulAsFollower() {
        zombie(2.0);
        run("key blue");
        run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        run("key red");
        var ring = host.minecraft().screen;
        assertInstanceOf(TransfiguredScreen.class, ring);
        assertEquals(1, ClientTransfiguredHumans.count());
        assertEquals(20f, ClientTransfiguredHumans.entry(0).maximum(), 1e-3);
        run("tick 5"); // the ring's own row request holds actions for 4 ticks
        run("click " + ring.width / 2 + " " + (ring.height / 2 - 63)); // the ring's top sector: the first row
        // EMERGE_TICKS plus 2 gives the summoned soul time to finish emerging before slot 0 is
        // read.
        run("tick " + (TransfiguredHumans.EMERGE_TICKS + 2));
        Mob soul = TransfiguredHumans.current(p(), 0);
        assertInstanceOf(Zombie.class, soul);
        assertTrue(soul.isAlive() && !soul.isNoAi());
        assertTrue(host.errors().isEmpty(), host.errors().toString());
        // it follows its owner once more than 3 blocks away
        host.localPlayer().setPos(8.5, 64, 0.5);
        run("tick 2");
        double away = soul.distanceTo(p());
        run("tick 40");
        assertTrue(soul.distanceTo(p()) < away - 2, soul.position() + " " + p().position());
    }

    @Test void soulDivisionSplitsAndRejoins() {
        float max = p().getMaxHealth();
        run("key purple");
        // One press makes three doubles and leaves the player a quarter of the max health, for
        // example 20 becomes 5.
        assertEquals(3, all(SoulDoubleEntity.class).size());
        assertEquals(max / 4, p().getMaxHealth(), 1e-3);
        run("tick 6");
        // The second press comes 6 ticks after the first and rejoins the doubles; 30 ticks are
        // then allowed for them to vanish and for the max health to return.
        run("key purple");
        run("tick 30");
        assertTrue(all(SoulDoubleEntity.class).isEmpty());
        assertEquals(max, p().getMaxHealth(), 1e-3);
    }

    @Test void rejoinMergesTheSurvivingBodiesHealth() {
        float max = p().getMaxHealth();
        run("key purple");
        List<SoulDoubleEntity> doubles = all(SoulDoubleEntity.class);
        // The 1000 magic damage kills one double, so only three bodies rejoin: with a max of 20
        // the health ends near 15, within the 0.6 tolerance.
        doubles.get(0).hurtServer(p().level(), p().damageSources().magic(), 1000);
        run("tick 6");
        run("key purple");
        run("tick 30");
        assertEquals(max * 3 / 4, p().getHealth(), 0.6); // the lost quarter stays lost
    }

    @Test void soulShapingScrollGrowsBody() {
        run("hold sneak");
        run("scroll 1");
        run("scroll 1");
        run("release sneak");
        run("tick 40");
        // Two steps up give 1.25, so each step is 0.125; eight steps down from there would pass
        // the floor, which at -4 steps is 1 - 4 × 0.125 = 0.5.
        assertEquals(1.25, p().getAttributeValue(Attributes.SCALE), 1e-3);
        run("hold sneak");
        for (int i = 0; i < 8; i++) run("scroll -1");
        run("release sneak");
        run("tick 40");
        assertEquals(0.5, p().getAttributeValue(Attributes.SCALE), 1e-3); // clamped at -4 steps
    }

    @Test void idleTransfigurationToggleAndSoulStrike() {
        // The same key turns idle transfiguration on; the checks cover both the server state and
        // the client's copy.
        run("key infinity");
        assertTrue(IdleTransfiguration.active(p()));
        assertTrue(ClientSoulTransfiguration.active(p()));
        Zombie zombie = zombie(2.0);
        run("key hotbar.2"); // empty hand
        // The test waits 20 ticks before the strike.
        run("tick 20");
        String out = run("key attack") + run("tick 2");
        // The failure message gathers the key output, health, position, held item and host errors
        // to show why the strike did not kill.
        assertFalse(zombie.isAlive(), out + zombie.getHealth() + " " + zombie.position() + p().getMainHandItem() + host.errors());
        assertTrue(IdleTransfiguration.cooldown(p()) > 0);
        run("key infinity");
        assertFalse(IdleTransfiguration.active(p()));
        assertFalse(ClientSoulTransfiguration.active(p()));
    }

    @Test void largeBodiesNeedThreeSoulTouches() {
        run("key infinity");
        Zombie zombie = zombie(2.0);
        // Raising the zombie's max and current health to 40 makes it a large body, which needs
        // three touches instead of one.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        zombie.setHealth(40);
        run("key hotbar.2");
        // Each touch resets cooldowns, puts the zombie back 1.5 blocks ahead of the player with no
        // motion, ticks once and strikes; the first touch must take exactly PLAYER_DAMAGE, touches
        // 1 and 2 leave it alive with that many contacts counted, and the third kills it.
        for (int touch = 1; touch <= 3; touch++) {
            run("/power resetcooldowns");
            run("tick 20");
            zombie.setPos(0.5, 64, 2.0); // step back up to it after the knockback
            zombie.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            run("tick");
            String out = run("key attack");
            if (touch == 1) assertEquals(40 - IdleTransfiguration.PLAYER_DAMAGE, zombie.getHealth(), 1e-3);
            if (touch < 3) {
                assertTrue(zombie.isAlive(), "touch " + touch);
                assertEquals(touch, IdleTransfiguration.contacts(p(), zombie), out);
            }
        }
        assertFalse(zombie.isAlive());
    }

    @Test void selfEmbodimentStrikesMobInside() {
        Zombie zombie = zombie(2.0);
        run("key domain");
        // Waits until the domain is fully open, then two SelfEmbodiment intervals, for the strike
        // on the mob inside to land.
        run("tick " + (DomainRules.FULLY_OPEN_TICK + 2 * SelfEmbodiment.INTERVAL));
        assertFalse(zombie.isAlive());
        // The second domain press closes it, and 40 ticks let the closing finish before the reset.
        run("key domain");
        run("tick 40");
    }
}
