/*
 * Exercises Megumi's Ten Shadows through the real wheel screen: the shadow helper opens the wheel
 * if needed, clicks the sector of one shikigami by its position in the enum, and closes the wheel
 * if it is still open. Tests cover summoning and recalling, the active limit and death cooldowns,
 * inheritance, shadow storage, the Chimera Shadow Garden domain and its barrier, the toad and
 * rabbit techniques, the health a recalled shikigami keeps, and buying and upgrading through
 * progression payloads. Summoned and stored state is read back from the server side and from
 * ClientTenShadows to show that both sides agree.
 */
package com.valmetra.megumi;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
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
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.network.ProgressionActionPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MegumiShadowsTest extends Play {
    /**
     * Each test starts at the same spot, looking level, as Megumi; only some tests unlock every
     * technique.
     */
    @BeforeEach void megumi() { host.localPlayer().setPos(0.5, 64, 0.5); run("look 0 0"); run("/power megumi"); }

    /** The wheel's key (unless it is open), then a click on the shikigami's sector: sector 0 on top, clockwise, 55 px from the centre. */
    static void shadow(Shikigami k) {
        if (!(host.minecraft().screen instanceof TenShadowsScreen)) run("key red");
        var s = host.minecraft().screen;
        // Sectors are spaced evenly by enum order starting at the top: ordinal 0 gives a = 0, so
        // the click lands at (width/2, height/2 - 72), 55 px above a centre that sits 17 px above
        // the screen's middle.
        double a = k.ordinal() * Math.PI * 2 / Shikigami.values().length;
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, so the click
        // command can parse the numbers.
        run(String.format(java.util.Locale.ROOT, "click %.1f %.1f", s.width / 2.0 + 55 * Math.sin(a), s.height / 2 - 17 - 55 * Math.cos(a)));
        // Closing a wheel left open means each call starts by opening it afresh.
        if (host.minecraft().screen instanceof TenShadowsScreen) run("close");
    }

    /**
     * Clears the shikigami and cooldowns, removes other entities and the power, then ticks twice
     * before the next test.
     */
    @AfterEach void reset() {
        closeScreens();
        TenShadows.clear(p());
        run("/power resetcooldowns");
        discardOthers();
        run("/power remove");
        run("tick 2");
    }

    @Test void wheelOpensAndSummonsThenRecalls() {
        run("/unlockall");
        run("key red");
        assertInstanceOf(TenShadowsScreen.class, host.minecraft().screen);
        shadow(Shikigami.BLACK_DOG);
        run("close");
        assertEquals(1, all(DivineDogEntity.class).size());
        assertTrue(ClientTenShadows.active(Shikigami.BLACK_DOG));
        // A second click on an active kind recalls it; RECALL_TICKS plus 5 lets the recall
        // complete.
        run("tick 5");
        shadow(Shikigami.BLACK_DOG);
        run("tick " + (TenShadows.RECALL_TICKS + 5));
        assertTrue(all(DivineDogEntity.class).isEmpty());
        assertFalse(ClientTenShadows.active(Shikigami.BLACK_DOG));
    }

    @Test void wheelCallsShadowMahoraga() {
        run("/unlockall");
        shadow(Shikigami.MAHORAGA);
        String out = run("tick 40");
        List<MahoragaEntity> mahoraga = all(MahoragaEntity.class);
        assertEquals(1, mahoraga.size(), out);
        // A Mahoraga called from the wheel carries the shadowSummon flag, and both server and
        // client report it active.
        assertTrue(mahoraga.get(0).shadowSummon());
        assertTrue(ShadowMahoraga.active(p()));
        assertTrue(ClientTenShadows.active(Shikigami.MAHORAGA));
    }

    @Test void summonRulesLimitCooldownAndCharacter() {
        run("/unlockall");
        shadow(Shikigami.BLACK_DOG);
        run("tick 5");
        shadow(Shikigami.NUE);
        run("tick 5");
        // With two already out, the third summon is refused: no toad exists and the mask still has
        // exactly two bits set.
        shadow(Shikigami.TOAD);
        String out = run("tick 5");
        assertTrue(TenShadows.current(p(), Shikigami.TOAD).isEmpty(), out);
        assertEquals(2, Integer.bitCount(TenShadows.activeMask(p())));
        // a killed shikigami locks its kind for two minutes
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        dog.hurtServer(p().level(), p().damageSources().magic(), 1000);
        out = run("tick 3");
        // A cooldown above RECALL_COOLDOWN marks the longer lock a death causes, as opposed to the
        // one an ordinary recall sets.
        assertTrue(TenShadows.cooldown(p(), Shikigami.BLACK_DOG) > TenShadows.RECALL_COOLDOWN, out + dog.isAlive() + dog.getHealth() + host.errors());
        // its power passes to one other learned shikigami (+20% health)
        int gifts = 0;
        // Summing the stacks across every kind shows exactly one shikigami received the
        // inheritance.
        for (Shikigami k : Shikigami.values()) gifts += ShikigamiInheritance.stacks(p(), k);
        assertEquals(1, gifts);
        // cooldowns, gifts and defeats are saved with the player and kept through death
        var ready = p().getData(TenShadowsData.READY);
        attachmentsRoundTrip();
        run("/kill");
        run("tick 25");
        assertEquals(ready, p().getData(TenShadowsData.READY));
        run("/power megumi");
        // a non-Megumi cannot summon
        TenShadows.clear(p());
        run("/power gojo");
        ClientTenShadows.select(Shikigami.WHITE_DOG); // no line reaches a non-Megumi's wheel: what a modified client would send
        run("tick 5");
        assertTrue(all(DivineDogEntity.class).isEmpty());
    }

    @Test void shadowStorageOpensMenu() {
        run("/unlockall");
        // Emptying the inventory makes the given ring the only match the slot lookups can find.
        p().getInventory().clearContent();
        run("/give valmetra:rika_ring");
        run("key blue");
        List<ShadowPoolEntity> pools = all(ShadowPoolEntity.class);
        assertEquals(1, pools.size());
        assertTrue(ShadowStorage.active(p()));
        run("look 0 90");
        run("key use"); // right-click the pool at the feet
        run("tick 2");
        assertInstanceOf(ShadowStorageMenu.class, p().containerMenu);
        assertInstanceOf(ShadowStorageScreen.class, host.minecraft().screen);
        // shift-click a ring from the hotbar (slot i = menu slot 32 + i) into the shadows
        int slot = p().getInventory().findSlotMatchingItem(SpiritItems.RIKA_RING.toStack());
        p().containerMenu.clicked(32 + slot, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, p());
        run("close");
        // -1 means no inventory slot holds the ring any more after the quick move.
        assertEquals(-1, p().getInventory().findSlotMatchingItem(SpiritItems.RIKA_RING.toStack()));
        assertTrue(p().getData(TenShadowsData.STORAGE).allItemsCopyStream().anyMatch(s -> s.is(SpiritItems.RIKA_RING.get()))); // kept in the STORAGE attachment
        // Pressing the storage key a second time closes the pool.
        run("key blue");
        assertFalse(ShadowStorage.active(p()));
    }

    @Test void chimeraShadowGardenLiftsLimit() {
        run("/unlockall");
        // The ticks run up to FULLY_OPEN_TICK so the garden exists before it is queried.
        String out = run("key domain") + run("tick " + DomainRules.FULLY_OPEN_TICK);
        assertNotNull(DomainManager.shadowGarden(p()), out);
        // Inside the garden the active limit rises to the number of kinds.
        assertEquals(Shikigami.values().length, TenShadows.limit(p()));
        run("key red");
        run("click 213.5 110"); // the wheel's "summon all" button under its centre, only inside the garden
        String summoned = run("tick 40");
        // A mask with every bit set means every kind is out at once: with n kinds it is 2^n - 1,
        // for example 1023 for ten.
        assertEquals((1 << Shikigami.values().length) - 1, TenShadows.activeMask(p()), summoned);
        assertTrue(ClientTenShadows.garden());
        // the barrier (DomainCollisionMixin's DomainBarriers.clip)
        run("/summon minecraft:zombie 0.5 64 12.5");
        Zombie zombie = all(Zombie.class).get(0);
        run("tick 5");
        assertFalse(DomainManager.shadowGarden(p()).contains(zombie.getBoundingBox().getCenter())); // a newcomer is put outside
        // A 20-block move inward comes back shortened, while a 0.5-block move outward passes
        // unchanged.
        assertTrue(DomainBarriers.clip(zombie, new Vec3(0, 0, -20)).z > -20); // and cannot walk back in
        assertEquals(0.5, DomainBarriers.clip(zombie, new Vec3(0, 0, 0.5)).z, 1e-6);
        // Closes the domain and lets 40 ticks pass before the reset.
        run("key domain");
        run("tick 40");
    }

    @Test void toadBindsNearbyMonster() {
        run("/unlockall");
        run("/summon minecraft:zombie 0.5 64 2.5");
        Zombie zombie = all(Zombie.class).get(0);
        // Freezing the zombie keeps it at the spot the toad aims for while the summon and the
        // strike take place.
        zombie.setNoAi(true);
        zombie.setPos(0.5, 64, 2.5);
        zombie.setDeltaMovement(Vec3.ZERO);
        zombie.setSpeed(0);
        zombie.setXxa(0); // drop the walk its first AI tick began
        shadow(Shikigami.TOAD);
        run("tick 30");
        String out = run("key attack");
        boolean held = false;
        // Polls one tick at a time for up to 100 ticks and stops as soon as the binding holds.
        for (int i = 0; i < 100 && !held; i++) { run("tick"); held = ToadBinding.bound(zombie); }
        assertTrue(held, out + zombie.getHealth() + zombie.position());
        run("tick");
        assertTrue(ClientTenShadows.bound(zombie.getId())); // ToadBindPayload reached the client (ToadClientMotionMixin's check)
        // Two toad entities are present once the monster is bound.
        assertEquals(2, all(ShadowToadEntity.class).size());
    }

    @Test void rabbitSwarmSlowsMonster() {
        run("/unlockall");
        run("/summon minecraft:zombie 0.5 64 4.5");
        Zombie zombie = all(Zombie.class).get(0);
        shadow(Shikigami.RABBIT_ESCAPE);
        boolean slowed = false;
        // Polls for up to 200 ticks until the swarm's movement-speed modifier appears on the
        // zombie.
        for (int i = 0; i < 200 && !slowed; i++) { run("tick"); slowed = zombie.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(RabbitSwarm.ID); }
        assertTrue(slowed);
    }

    @Test void recalledShikigamiReturnsWithTheHealthItLeftWith() {
        run("/unlockall");
        shadow(Shikigami.WHITE_DOG);
        run("tick 5");
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        // Halving the dog's health before the recall lets the next summon show that the half is
        // carried over.
        dog.setHealth(dog.getMaxHealth() / 2);
        shadow(Shikigami.WHITE_DOG);
        run("tick " + (TenShadows.RECALL_TICKS + 5));
        assertTrue(dog.isRemoved());
        // The recall set a cooldown; clearing it lets the same kind be summoned again at once.
        run("/power resetcooldowns");
        shadow(Shikigami.WHITE_DOG);
        run("tick 5");
        DivineDogEntity again = all(DivineDogEntity.class).get(0);
        assertNotSame(dog, again);
        // A new entity, compared by identity, still starts at half its own max health.
        assertEquals(again.getMaxHealth() / 2, again.getHealth(), 1e-3);
    }

    @Test void purchaseBuysThenUpgradesSummonedShikigami() {
        ServerPlayer p = p();
        // Puts 10,000 experience on the player's progression before the purchase and the upgrade.
        p.setData(ModAttachments.PROGRESSION, Progression.get(p).withExperience(10_000));
        shadow(Shikigami.BLACK_DOG);
        run("tick 5");
        assertTrue(all(DivineDogEntity.class).isEmpty()); // not learned yet
        // Sends the purchase payload from the client with the technique's id; the upgrade below
        // uses the same id behind the UPGRADE_TECHNIQUE prefix.
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(Technique.DIVINE_DOG_BLACK.id));
        run("tick 2");
        shadow(Shikigami.BLACK_DOG);
        run("tick 5");
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        float before = dog.getMaxHealth();
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(Progression.UPGRADE_TECHNIQUE + Technique.DIVINE_DOG_BLACK.id));
        run("tick 2");
        assertEquals(1, ShikigamiUpgrades.rank(p, Shikigami.BLACK_DOG));
        // The upgrade changes the max health of the dog already out, scaled by the rank-1
        // multiplier for this technique.
        assertEquals(before * ProgressionRules.shikigamiHealthMultiplier(1, Technique.DIVINE_DOG_BLACK), dog.getMaxHealth(), 1e-3);
        assertTrue(dog.getMaxHealth() > before);
    }
}
