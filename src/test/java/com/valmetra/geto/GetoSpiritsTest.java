package com.valmetra.geto;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientTransfiguredHumans;
import com.valmetra.client.TransfiguredScreen;
import com.valmetra.entity.CursedSpiritEntity;
import java.util.List;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GetoSpiritsTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void geto() {
        host.localPlayer().setPos(0.5, 64, 0.5);
        host.run("/power geto");
        host.run("/unlockall");
        host.run("look 0 20");
    }

    @AfterEach void reset() {
        if (host.minecraft().screen != null) host.run("close");
        CursedSpiritManipulation.clear(host.player());
        host.player().setData(GetoData.STOCK, java.util.Map.of());
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("/power remove");
        host.run("tick 2");
    }

    static Mob ahead(String type) {
        host.run("/summon " + type + " 0.5 64 2.0");
        Mob mob = host.player().level().getEntitiesOfClass(Mob.class, host.player().getBoundingBox().inflate(10), Entity::isAlive).get(0);
        mob.setNoAi(true); // stands where the player aims
        mob.setPos(mob.getBlockX() + 0.5, 64, mob.getBlockZ() + 0.5);
        mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        mob.setSpeed(0);
        mob.setXxa(0); // drop the walk its first AI tick began
        return mob;
    }

    @Test void captureStoresAimedCursedSpiritThenMenuListsIt() {
        Mob spirit = ahead("valmetra:cursed_spirit");
        assertInstanceOf(CursedSpiritEntity.class, spirit);
        String out = host.run("key blue") + host.run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertEquals(1, CursedSpiritManipulation.stock(host.player()).size(), out);
        assertTrue(spirit.isRemoved() || !spirit.isAlive());
        host.run("key red");
        assertInstanceOf(TransfiguredScreen.class, host.minecraft().screen);
        assertEquals(1, ClientTransfiguredHumans.count());
        host.run("close");
        // the stock is saved with the player and kept through death
        var stock = CursedSpiritManipulation.stock(host.player());
        for (var a : host.player().attachmentMap().entrySet()) {
            @SuppressWarnings("unchecked") var type = (net.neoforged.neoforge.attachment.AttachmentType<Object>) a.getKey();
            if (!type.isSerializable()) continue;
            var saved = new java.util.LinkedHashMap<String, Object>();
            type.serializer().encode(a.getValue(), saved);
            assertEquals(a.getValue(), type.serializer().decode(saved), a.getKey().toString());
        }
        host.run("/kill");
        host.run("tick 25");
        assertEquals(stock, CursedSpiritManipulation.stock(host.player()));
    }

    @Test void captureRulesOnlySpiritsAndCooldown() {
        Mob zombie = ahead("minecraft:zombie");
        host.run("key blue");
        host.run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertTrue(CursedSpiritManipulation.stock(host.player()).isEmpty());
        assertTrue(zombie.isAlive());
        assertEquals(0, CursedSpiritManipulation.cooldown(host.player()));
        zombie.discard();
        ahead("valmetra:cursed_spirit");
        host.run("key blue");
        host.run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertTrue(CursedSpiritManipulation.cooldown(host.player()) > 0);
        ahead("valmetra:cursed_spirit");
        host.run("key blue");
        host.run("tick " + (CursedSpiritManipulation.CAPTURE_TICKS + CursedSpiritManipulation.CONSUME_TICKS + 5));
        assertEquals(1, CursedSpiritManipulation.stock(host.player()).size());
    }
}
