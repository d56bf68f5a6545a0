package com.valmetra.megumi;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientTenShadows;
import com.valmetra.client.ShadowStorageScreen;
import com.valmetra.client.TenShadowsScreen;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.item.SpiritItems;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ShadowPoolEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.network.ProgressionActionPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MegumiShadowsTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @BeforeEach void megumi() { host.localPlayer().setPos(0.5, 64, 0.5); host.run("look 0 0"); host.run("/power megumi"); }

    @AfterEach void reset() {
        if (host.minecraft().screen != null) host.run("close");
        TenShadows.clear(host.player());
        host.run("/power resetcooldowns");
        for (Entity e : host.player().level().getAllEntities()) if (e != host.player()) e.discard();
        host.run("/power remove");
        host.run("tick 2");
    }

    static <T extends Entity> List<T> all(Class<T> type) {
        return host.player().level().getEntitiesOfClass(type, host.player().getBoundingBox().inflate(40), Entity::isAlive);
    }

    @Test void wheelOpensAndSummonsThenRecalls() {
        host.run("/unlockall");
        host.run("key red");
        assertInstanceOf(TenShadowsScreen.class, host.minecraft().screen);
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        host.run("close");
        assertEquals(1, all(DivineDogEntity.class).size());
        assertTrue(ClientTenShadows.active(Shikigami.BLACK_DOG));
        host.run("tick 5");
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        host.run("tick " + (TenShadows.RECALL_TICKS + 5));
        assertTrue(all(DivineDogEntity.class).isEmpty());
        assertFalse(ClientTenShadows.active(Shikigami.BLACK_DOG));
    }

    @Test void wheelCallsShadowMahoraga() {
        host.run("/unlockall");
        ClientTenShadows.select(Shikigami.MAHORAGA);
        String out = host.run("tick 40");
        List<MahoragaEntity> mahoraga = all(MahoragaEntity.class);
        assertEquals(1, mahoraga.size(), out);
        assertTrue(mahoraga.get(0).shadowSummon());
        assertTrue(ShadowMahoraga.active(host.player()));
        assertTrue(ClientTenShadows.active(Shikigami.MAHORAGA));
    }

    @Test void summonRulesLimitCooldownAndCharacter() {
        host.run("/unlockall");
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        host.run("tick 5");
        ClientTenShadows.select(Shikigami.NUE);
        host.run("tick 5");
        ClientTenShadows.select(Shikigami.TOAD);
        String out = host.run("tick 5");
        assertTrue(TenShadows.current(host.player(), Shikigami.TOAD).isEmpty(), out);
        assertEquals(2, Integer.bitCount(TenShadows.activeMask(host.player())));
        // a killed shikigami locks its kind for two minutes
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        dog.hurtServer(host.player().level(), host.player().damageSources().magic(), 1000);
        out = host.run("tick 3");
        assertTrue(TenShadows.cooldown(host.player(), Shikigami.BLACK_DOG) > TenShadows.RECALL_COOLDOWN, out + dog.isAlive() + dog.getHealth() + host.errors());
        // its power passes to one other learned shikigami (+20% health)
        int gifts = 0;
        for (Shikigami k : Shikigami.values()) gifts += ShikigamiInheritance.stacks(host.player(), k);
        assertEquals(1, gifts);
        // cooldowns, gifts and defeats are saved with the player and kept through death
        var ready = host.player().getData(TenShadowsData.READY);
        for (var a : host.player().attachmentMap().entrySet()) {
            @SuppressWarnings("unchecked") var type = (net.neoforged.neoforge.attachment.AttachmentType<Object>) a.getKey();
            if (!type.isSerializable()) continue;
            var saved = new java.util.LinkedHashMap<String, Object>();
            type.serializer().encode(a.getValue(), saved);
            assertEquals(a.getValue(), type.serializer().decode(saved), a.getKey().toString());
        }
        host.run("/kill");
        host.run("tick 25");
        assertEquals(ready, host.player().getData(TenShadowsData.READY));
        host.run("/power megumi");
        // a non-Megumi cannot summon
        TenShadows.clear(host.player());
        host.run("/power gojo");
        ClientTenShadows.select(Shikigami.WHITE_DOG);
        host.run("tick 5");
        assertTrue(all(DivineDogEntity.class).isEmpty());
    }

    @Test void shadowStorageOpensMenu() {
        host.run("/unlockall");
        host.player().getInventory().clearContent();
        host.run("/give valmetra:rika_ring");
        host.run("key blue");
        List<ShadowPoolEntity> pools = all(ShadowPoolEntity.class);
        assertEquals(1, pools.size());
        assertTrue(ShadowStorage.active(host.player()));
        host.run("look 0 90");
        host.run("key use"); // right-click the pool at the feet
        host.run("tick 2");
        assertInstanceOf(ShadowStorageMenu.class, host.player().containerMenu);
        assertInstanceOf(ShadowStorageScreen.class, host.minecraft().screen);
        // shift-click a ring from the hotbar (slot i = menu slot 32 + i) into the shadows
        int slot = host.player().getInventory().findSlotMatchingItem(SpiritItems.RIKA_RING.toStack());
        host.player().containerMenu.clicked(32 + slot, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, host.player());
        host.run("close");
        assertEquals(-1, host.player().getInventory().findSlotMatchingItem(SpiritItems.RIKA_RING.toStack()));
        assertTrue(host.player().getData(TenShadowsData.STORAGE).allItemsCopyStream().anyMatch(s -> s.is(SpiritItems.RIKA_RING.get()))); // kept in the STORAGE attachment
        host.run("key blue");
        assertFalse(ShadowStorage.active(host.player()));
    }

    @Test void chimeraShadowGardenLiftsLimit() {
        host.run("/unlockall");
        String out = host.run("key domain") + host.run("tick " + DomainRules.FULLY_OPEN_TICK);
        assertNotNull(DomainManager.shadowGarden(host.player()), out);
        assertEquals(Shikigami.values().length, TenShadows.limit(host.player()));
        ClientTenShadows.summonAll(); // the wheel's "summon all", only inside the garden
        String summoned = host.run("tick 40");
        assertEquals((1 << Shikigami.values().length) - 1, TenShadows.activeMask(host.player()), summoned);
        assertTrue(ClientTenShadows.garden());
        // the barrier (DomainCollisionMixin's DomainBarriers.clip)
        host.run("/summon minecraft:zombie 0.5 64 12.5");
        Zombie zombie = all(Zombie.class).get(0);
        host.run("tick 5");
        assertFalse(DomainManager.shadowGarden(host.player()).contains(zombie.getBoundingBox().getCenter())); // a newcomer is put outside
        assertTrue(DomainBarriers.clip(zombie, new Vec3(0, 0, -20)).z > -20); // and cannot walk back in
        assertEquals(0.5, DomainBarriers.clip(zombie, new Vec3(0, 0, 0.5)).z, 1e-6);
        host.run("key domain");
        host.run("tick 40");
    }

    @Test void toadBindsNearbyMonster() {
        host.run("/unlockall");
        host.run("/summon minecraft:zombie 0.5 64 2.5");
        Zombie zombie = all(Zombie.class).get(0);
        zombie.setNoAi(true);
        zombie.setPos(0.5, 64, 2.5);
        zombie.setDeltaMovement(Vec3.ZERO);
        zombie.setSpeed(0);
        zombie.setXxa(0); // drop the walk its first AI tick began
        ClientTenShadows.select(Shikigami.TOAD);
        host.run("tick 30");
        String out = host.run("key attack");
        boolean held = false;
        for (int i = 0; i < 100 && !held; i++) { host.run("tick"); held = ToadBinding.bound(zombie); }
        assertTrue(held, out + zombie.getHealth() + zombie.position());
        host.run("tick");
        assertTrue(ClientTenShadows.bound(zombie.getId())); // ToadBindPayload reached the client (ToadClientMotionMixin's check)
        assertEquals(2, all(ShadowToadEntity.class).size());
    }

    @Test void rabbitSwarmSlowsMonster() {
        host.run("/unlockall");
        host.run("/summon minecraft:zombie 0.5 64 4.5");
        Zombie zombie = all(Zombie.class).get(0);
        ClientTenShadows.select(Shikigami.RABBIT_ESCAPE);
        boolean slowed = false;
        for (int i = 0; i < 200 && !slowed; i++) { host.run("tick"); slowed = zombie.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(RabbitSwarm.ID); }
        assertTrue(slowed);
    }

    @Test void recalledShikigamiReturnsWithTheHealthItLeftWith() {
        host.run("/unlockall");
        ClientTenShadows.select(Shikigami.WHITE_DOG);
        host.run("tick 5");
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        dog.setHealth(dog.getMaxHealth() / 2);
        ClientTenShadows.select(Shikigami.WHITE_DOG);
        host.run("tick " + (TenShadows.RECALL_TICKS + 5));
        assertTrue(dog.isRemoved());
        host.run("/power resetcooldowns");
        ClientTenShadows.select(Shikigami.WHITE_DOG);
        host.run("tick 5");
        DivineDogEntity again = all(DivineDogEntity.class).get(0);
        assertNotSame(dog, again);
        assertEquals(again.getMaxHealth() / 2, again.getHealth(), 1e-3);
    }

    @Test void purchaseBuysThenUpgradesSummonedShikigami() {
        ServerPlayer p = host.player();
        p.setData(ModAttachments.PROGRESSION, Progression.get(p).withExperience(10_000));
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        host.run("tick 5");
        assertTrue(all(DivineDogEntity.class).isEmpty()); // not learned yet
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(Technique.DIVINE_DOG_BLACK.id));
        host.run("tick 2");
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        host.run("tick 5");
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        float before = dog.getMaxHealth();
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(Progression.UPGRADE_TECHNIQUE + Technique.DIVINE_DOG_BLACK.id));
        host.run("tick 2");
        assertEquals(1, ShikigamiUpgrades.rank(p, Shikigami.BLACK_DOG));
        assertEquals(before * ProgressionRules.shikigamiHealthMultiplier(1, Technique.DIVINE_DOG_BLACK), dog.getMaxHealth(), 1e-3);
        assertTrue(dog.getMaxHealth() > before);
    }
}
