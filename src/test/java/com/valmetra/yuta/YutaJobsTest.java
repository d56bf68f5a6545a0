/*
 * Tests Yuta's kit: summoning and recalling Rika, Pure Love, the katana dash and the Rika ring
 * slot. It also tests copying a technique that hits him while Rika is out, then casting, selecting
 * and deleting it in the copy library, and opening the Mutual Love domain. A second player, Foe,
 * joins once as Sukuna and is reused across tests. Each test starts from the yuta setup with the
 * ring worn, an empty library and selection, and an empty selected hotbar slot.
 */
package com.valmetra.yuta;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.TojiDash;
import com.valmetra.domain.DomainManager;
import com.valmetra.item.SpiritItems;
import com.valmetra.energy.CursedEnergy;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class YutaJobsTest extends Play {
    @BeforeEach void yuta() {
        closeScreens();
        p().closeContainer();
        Player foe = host.server().getPlayerList().getPlayerByName("Foe");
        // Parks Foe 40 blocks away so it stays out of the scene until sukunaFiresAtYuta moves it
        // back.
        if (foe != null) foe.setPos(0.5, 64, -40); // out of the way until a test calls it
        fresh("yuta");
        p().setData(YutaData.RING, new ItemStack(SpiritItems.RIKA_RING.get())); // worn (the ring slot job puts it there)
        p().setData(YutaData.COPY_LIBRARY, List.of());
        p().setData(YutaData.COPY_SELECTION, "");
        // Slot index 2 is the one "key hotbar.3" selects, so Yuta starts with an empty main hand.
        p().getInventory().setItem(2, ItemStack.EMPTY);
        run("key hotbar.3");
        home();
    }

    static void rika() {
        run("key mahoraga");
        assertNotNull(YutaRika.current(p()), "Rika not summoned");
    }

    /** A second player, Sukuna, fires one Dismantle at Yuta with his slash key. */
    static ServerPlayer sukunaFiresAtYuta() {
        ServerPlayer foe = host.server().getPlayerList().getPlayerByName("Foe");
        // Foe is created and given Sukuna with everything unlocked only on first use; later calls
        // reuse it.
        if (foe == null) {
            foe = join("Foe", 0.5, 6.5);
            run("/power sukuna Foe");
            run("/unlockall Foe");
        }
        // Cooldowns are reset on every call, so a second shot in the same test still fires.
        run("/power resetcooldowns Foe");
        foe.setPos(0.5, 64, 6.5);
        foe.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); // a push from an earlier test never reached its unplayed client
        run("as Foe");
        run("look 180 0");
        run("key slash");
        run("as Dev");
        // Back as Dev, 15 ticks let the slash travel and land before the caller checks.
        run("tick 15");
        return foe;
    }

    @Test void pureLove() {
        rika();
        run("tick 35"); // Rika settles for 32 ticks first
        LivingEntity z = zombie(12);
        float e = CursedEnergy.get(p());
        run("key red");
        assertTrue(PureLove.active(p()));
        // Pure Love must have started and taken at least ENERGY_COST, less 5 of allowance for
        // regeneration.
        assertTrue(CursedEnergy.get(p()) <= e - PureLove.ENERGY_COST + 5);
        run("tick " + (PureLove.CAST + 20));
        assertTrue(z.getHealth() < z.getMaxHealth() || z.isRemoved());
    }

    @Test void yutaDash() {
        // Without a katana the dash is refused with a message naming it. With one in slot index 2,
        // the selected slot, the dash starts and costs more than 15 energy.
        assertTrue(run("key blue").contains("katana"));
        p().getInventory().setItem(2, new ItemStack(SpiritItems.YUTA_KATANA.get()));
        float e = CursedEnergy.get(p());
        run("key blue");
        assertTrue(TojiDash.spearActive(p()));
        assertTrue(CursedEnergy.get(p()) < e - 15);
    }

    @Test void rikaSummonAndRecall() {
        rika();
        assertEquals(1, all("rika").size());
        run("key mahoraga");
        assertNull(YutaRika.current(p()));
        assertTrue(YutaRika.cooldown(p()) > 0);
    }

    @Test void rikaRingSlot() {
        p().setData(YutaData.RING, ItemStack.EMPTY);
        run("/give valmetra:rika_ring");
        int i = 0;
        while (!p().getInventory().getItem(i).is(SpiritItems.RIKA_RING.get())) i++;
        run("key techniques");
        run("click 8");
        assertTrue(host.minecraft().screen instanceof com.valmetra.client.RikaRingScreen);
        assertTrue(p().containerMenu instanceof RikaRingMenu);
        // Turns inventory index i into the menu slot to shift-click: index 3 (below 9) gives 28 +
        // 3 = 31, and index 12 gives 12 - 8 = 4.
        run("slot " + (i < 9 ? 28 + i : i - 8) + " shift"); // the ring into its slot
        run("close");
        assertTrue(YutaRika.equipped(p()));
        assertTrue(p().getInventory().getItem(i).isEmpty());
        closeScreens();
        rika();
    }

    @Test void copyAcquire() {
        rika();
        float h = p().getHealth();
        sukunaFiresAtYuta();
        assertTrue(p().getHealth() < h, "the slash missed");
        assertEquals(List.of(CopyEntry.techniqueKey(com.valmetra.progression.Technique.DISMANTLE)), YutaCopy.library(p()));
    }

    @Test void copyCast() {
        rika();
        sukunaFiresAtYuta();
        run("key copied_technique_auto");
        assertTrue(all("sukuna_slash").stream().anyMatch(s -> ((com.valmetra.entity.SlashEntity) s).ownerId() == p().getId()));
    }

    @Test void copyLibrary() {
        rika();
        sukunaFiresAtYuta();
        run("key shift+copied_technique_auto");
        assertTrue(host.minecraft().screen instanceof com.valmetra.client.YutaLibraryScreen);
        assertEquals(YutaCopy.library(p()), com.valmetra.client.ClientYuta.entries());
        // Cleared so the assertion below can only pass if the click itself selected the entry.
        p().setData(YutaData.COPY_SELECTION, ""); // a copy selects itself
        run("click 213 60"); // the ring's top row: the copied Dismantle
        assertEquals(CopyEntry.techniqueKey(com.valmetra.progression.Technique.DISMANTLE), p().getData(YutaData.COPY_SELECTION));
    }

    @Test void copyLibraryDelete() {
        rika();
        sukunaFiresAtYuta();
        run("key shift+copied_technique_auto");
        run("click 213 60 right"); // the ring's top row: the copied Dismantle, marked
        // One right click only marks the entry; a second right click on the marked entry removes
        // it.
        assertEquals(1, YutaCopy.library(p()).size(), "one right click deleted it");
        run("click 213 60 right");
        assertEquals(List.of(), YutaCopy.library(p()));
    }

    @Test void mutualLove() {
        rika();
        sukunaFiresAtYuta();
        assertTrue(run("key domain").contains("Mutual Love"));
        run("tick 100");
        assertTrue(DomainManager.active(p()));
        // With a copied technique in the library, the domain key opens Mutual Love, and 100 ticks
        // later MAX_SWORDS domain katanas exist.
        assertEquals(CopyEchoRules.MAX_SWORDS, all("domain_katana").size());
    }

    // ---- rules ----

    @Test void copyNeedsRikaAndChargesOncePerEntry() {
        sukunaFiresAtYuta();
        assertTrue(YutaCopy.library(p()).isEmpty(), "copied without Rika");
        rika();
        float e = CursedEnergy.get(p());
        sukunaFiresAtYuta();
        float paid = e - CursedEnergy.get(p());
        // The first copy costs YutaCopy.cost(DISMANTLE), allowing 5 energy of regeneration.
        assertTrue(paid >= YutaCopy.cost(com.valmetra.progression.Technique.DISMANTLE) - 5, "paid " + paid);
        run("tick 20");
        e = CursedEnergy.get(p());
        sukunaFiresAtYuta();
        assertEquals(1, YutaCopy.library(p()).size());
        // A second hit by a technique already in the library leaves a single entry and no net
        // energy loss.
        assertTrue(CursedEnergy.get(p()) >= e, "a known entry was charged again");
    }

    @Test void libraryDeleteMovesSelection() {
        String dismantle = CopyEntry.techniqueKey(com.valmetra.progression.Technique.DISMANTLE);
        String grid = CopyEntry.techniqueKey(com.valmetra.progression.Technique.SLASH_GRID);
        p().setData(YutaData.COPY_LIBRARY, List.of(dismantle, grid));
        p().setData(YutaData.COPY_SELECTION, grid);
        // Action 1 with a key absent from the library leaves the selection on grid.
        com.valmetra.client.ClientYuta.libraryAction(1, "valmetra:not_in_library");
        run("tick 2");
        assertEquals(grid, p().getData(YutaData.COPY_SELECTION));
        // Deleting the selected entry moves the selection to the entry that remains. Deleting the
        // last entry clears the selection to an empty string and empties the client's list too.
        com.valmetra.client.ClientYuta.libraryAction(2, grid);
        run("tick 2");
        assertEquals(List.of(dismantle), YutaCopy.library(p()));
        assertEquals(dismantle, p().getData(YutaData.COPY_SELECTION));
        com.valmetra.client.ClientYuta.libraryAction(2, dismantle);
        run("tick 2");
        assertEquals("", p().getData(YutaData.COPY_SELECTION));
        assertEquals(List.of(), com.valmetra.client.ClientYuta.entries());
    }

    @Test void rikaAndPureLoveRefusals() {
        assertTrue(run("key red").contains("Rika"), "Pure Love without Rika");
        p().setData(YutaData.RING, ItemStack.EMPTY);
        assertTrue(run("key mahoraga").contains("ring"));
        assertNull(YutaRika.current(p()));
        p().setData(YutaData.RING, new ItemStack(SpiritItems.RIKA_RING.get()));
        rika();
        run("key red");
        assertFalse(PureLove.active(p()), "Pure Love before Rika settled");
        // The first press recalls Rika. A second press straight after must either report the
        // cooldown or leave Rika unsummoned.
        run("key mahoraga");
        assertTrue(run("key mahoraga").contains("cooldown") || YutaRika.current(p()) == null);
        assertNull(YutaRika.current(p()));
    }

    @Test void ringSlotTakesOnlyTheRing() {
        p().setData(YutaData.RING, ItemStack.EMPTY);
        p().getInventory().setItem(3, new ItemStack(SpiritItems.YUTA_KATANA.get()));
        run("key techniques");
        run("click 8");
        // Menu slot 31 is inventory index 3 under the mapping in rikaRingSlot, where the katana
        // sits; the ring slot, menu slot 0, must refuse it.
        run("slot 31 shift");
        assertTrue(p().containerMenu.getSlot(0).getItem().isEmpty(), "a katana went into the ring slot");
        assertTrue(p().getInventory().getItem(3).is(SpiritItems.YUTA_KATANA.get()));
        run("close");
        assertFalse(YutaRika.equipped(p()));
        p().getInventory().setItem(3, ItemStack.EMPTY);
    }
}
