package com.valmetra.mahito;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientSoulTransfiguration;
import com.valmetra.client.ClientTransfiguredHumans;
import com.valmetra.client.TransfiguredScreen;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.SoulDoubleEntity;
import java.util.List;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MahitoSoulsTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void mahito() { host.localPlayer().setPos(0.5, 64, 0.5); host.run("/power mahito"); host.run("/unlockall"); host.run("look 0 20"); }

    @AfterEach void reset() {
        if (host.minecraft().screen != null) host.run("close");
        TransfiguredHumans.clear(host.player());
        MahitoBody.clear(host.player());
        IdleTransfiguration.disable(host.player());
        host.player().setData(TransfiguredData.STOCK, java.util.Map.of());
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("/power remove");
        host.player().setHealth(host.player().getMaxHealth());
        host.run("tick 2");
    }

    static <T extends Entity> List<T> all(Class<T> type) {
        return host.player().level().getEntitiesOfClass(type, host.player().getBoundingBox().inflate(40), Entity::isAlive);
    }

    static Zombie zombieAhead() {
        host.run("/summon minecraft:zombie 0.5 64 2.0");
        Zombie zombie = all(Zombie.class).get(0);
        zombie.setNoAi(true); // stands still where the player aims
        zombie.setPos(0.5, 64, 2.0);
        zombie.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        zombie.setSpeed(0);
        zombie.setXxa(0); // drop the walk its first AI tick began
        return zombie;
    }

    @Test void captureStoresAimedMob() {
        Zombie zombie = zombieAhead();
        String out = host.run("key blue") + host.run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        assertEquals(1, TransfiguredHumans.stock(host.player()).size(), out);
        assertFalse(zombie.isAlive() && !zombie.isRemoved());
        assertTrue(TransfiguredHumans.cooldown(host.player()) > 0);
        // cooldown: a second capture is refused
        zombieAhead();
        host.run("key blue");
        host.run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        assertEquals(1, TransfiguredHumans.stock(host.player()).size());
        // five souls at most
        for (int i = 0; i < TransfiguredHumans.LIMIT; i++) {
            for (Entity e : all(Zombie.class)) e.discard();
            zombieAhead();
            host.run("/power resetcooldowns");
            out = host.run("key blue") + host.run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        }
        assertEquals(TransfiguredHumans.LIMIT, TransfiguredHumans.stock(host.player()).size());
        assertTrue(out.contains("Storage is full."), out); // the sixth is refused
        assertTrue(all(Zombie.class).get(0).isAlive());
    }

    // The summon itself casts the mob to the mixin accessor TransfiguredGoalsAccessor (TransfiguredHumans:416), which the
    // stand-in does not apply; the menu and its status rows are checked.
    @Test void capturedSoulsSurviveDeathAndSaving() {
        zombieAhead();
        host.run("key blue");
        host.run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        var stock = TransfiguredHumans.stock(host.player());
        assertEquals(1, stock.size());
        attachmentsRoundTrip();
        host.run("/kill");
        host.run("tick 25");
        assertTrue(host.player().isAlive());
        assertEquals(stock, TransfiguredHumans.stock(host.player()));
        assertTrue(TransfiguredHumans.cooldown(host.player()) > 0); // the capture cooldown is kept too
    }

    /** Every stored attachment of the player encodes and decodes back to the same value. */
    static void attachmentsRoundTrip() {
        for (var a : host.player().attachmentMap().entrySet()) {
            @SuppressWarnings("unchecked") var type = (net.neoforged.neoforge.attachment.AttachmentType<Object>) a.getKey();
            if (!type.isSerializable()) continue;
            var saved = new java.util.LinkedHashMap<String, Object>();
            type.serializer().encode(a.getValue(), saved);
            assertEquals(a.getValue(), type.serializer().decode(saved), a.getKey().toString());
        }
    }

    @Test void menuOpensWithStoredSoulRow() {
        zombieAhead();
        host.run("key blue");
        host.run("tick " + (TransfiguredHumans.CAPTURE_TICKS + 5));
        host.run("key red");
        assertInstanceOf(TransfiguredScreen.class, host.minecraft().screen);
        assertEquals(1, ClientTransfiguredHumans.count());
        assertEquals(20f, ClientTransfiguredHumans.entry(0).maximum(), 1e-3);
    }

    @Test void soulDivisionSplitsAndRejoins() {
        float max = host.player().getMaxHealth();
        host.run("key purple");
        assertEquals(3, all(SoulDoubleEntity.class).size());
        assertEquals(max / 4, host.player().getMaxHealth(), 1e-3);
        host.run("tick 6");
        host.run("key purple");
        host.run("tick 30");
        assertTrue(all(SoulDoubleEntity.class).isEmpty());
        assertEquals(max, host.player().getMaxHealth(), 1e-3);
    }

    @Test void rejoinMergesTheSurvivingBodiesHealth() {
        float max = host.player().getMaxHealth();
        host.run("key purple");
        List<SoulDoubleEntity> doubles = all(SoulDoubleEntity.class);
        doubles.get(0).hurtServer(host.player().level(), host.player().damageSources().magic(), 1000);
        host.run("tick 6");
        host.run("key purple");
        host.run("tick 30");
        assertEquals(max * 3 / 4, host.player().getHealth(), 0.6); // the lost quarter stays lost
    }

    @Test void soulShapingScrollGrowsBody() {
        host.run("hold sneak");
        host.run("scroll 1");
        host.run("scroll 1");
        host.run("release sneak");
        host.run("tick 40");
        assertEquals(1.25, host.player().getAttributeValue(Attributes.SCALE), 1e-3);
        host.run("hold sneak");
        for (int i = 0; i < 8; i++) host.run("scroll -1");
        host.run("release sneak");
        host.run("tick 40");
        assertEquals(0.5, host.player().getAttributeValue(Attributes.SCALE), 1e-3); // clamped at -4 steps
    }

    @Test void idleTransfigurationToggleAndSoulStrike() {
        host.run("key infinity");
        assertTrue(IdleTransfiguration.active(host.player()));
        assertTrue(ClientSoulTransfiguration.active(host.player()));
        Zombie zombie = zombieAhead();
        host.run("key hotbar.2"); // empty hand
        host.run("tick 20");
        String out = host.run("key attack") + host.run("tick 2");
        assertFalse(zombie.isAlive(), out + zombie.getHealth() + " " + zombie.position() + host.player().getMainHandItem() + host.errors());
        assertTrue(IdleTransfiguration.cooldown(host.player()) > 0);
        host.run("key infinity");
        assertFalse(IdleTransfiguration.active(host.player()));
        assertFalse(ClientSoulTransfiguration.active(host.player()));
    }

    @Test void largeBodiesNeedThreeSoulTouches() {
        host.run("key infinity");
        Zombie zombie = zombieAhead();
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        zombie.setHealth(40);
        host.run("key hotbar.2");
        for (int touch = 1; touch <= 3; touch++) {
            host.run("/power resetcooldowns");
            host.run("tick 20");
            zombie.setPos(0.5, 64, 2.0); // step back up to it after the knockback
            zombie.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            host.run("tick");
            String out = host.run("key attack");
            if (touch == 1) assertEquals(40 - IdleTransfiguration.PLAYER_DAMAGE, zombie.getHealth(), 1e-3);
            if (touch < 3) {
                assertTrue(zombie.isAlive(), "touch " + touch);
                assertEquals(touch, IdleTransfiguration.contacts(host.player(), zombie), out);
            }
        }
        assertFalse(zombie.isAlive());
    }

    @Test void selfEmbodimentStrikesMobInside() {
        Zombie zombie = zombieAhead();
        host.run("key domain");
        host.run("tick " + (DomainRules.FULLY_OPEN_TICK + 2 * SelfEmbodiment.INTERVAL));
        assertFalse(zombie.isAlive());
        host.run("key domain");
        host.run("tick 40");
    }
}
