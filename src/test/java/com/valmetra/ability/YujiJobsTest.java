/*
 * Tests Yuji's techniques and the Sukuna finger rules through the Play harness. Setup gives 20
 * fingers and selects the empty hotbar.3 slot. To eat a finger, the test holds use, ticks once,
 * calls finishUsingItem directly and releases; YujiVessel.fingers and CursedEnergy.max then
 * reflect the new count. findFinger locates a given finger so that it can be moved into slot index
 * 2, the selected slot.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.power.ModAttachments;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class YujiJobsTest extends Play {
    @BeforeEach void yuji() {
        fresh("yuji");
        p().setData(ModAttachments.SUKUNA_FINGERS, 20); // Yuji's techniques unlock by fingers eaten (fingers job below)
        run("key hotbar.3"); // an empty hand
        home();
    }

    @Test void dismantle() {
        LivingEntity z = zombie(6);
        run("key slash");
        // With 20 fingers the slash key fires Dismantle as a single sukuna_slash.
        assertEquals(1, all("sukuna_slash").size());
        run("tick 20");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test void bloodBeam() {
        LivingEntity z = zombie(6);
        // On Yuji the slash_grid key channels Blood Beam while held. The beam ends one tick after
        // release and leaves a cooldown.
        run("hold slash_grid");
        run("tick");
        assertTrue(BloodBeam.active(p()));
        run("tick 40");
        assertTrue(z.getHealth() < z.getMaxHealth());
        run("release slash_grid");
        run("tick");
        assertFalse(BloodBeam.active(p()));
        assertTrue(BloodBeam.cooldown(p()) > 0);
    }

    @Test void slashGrid() {
        LivingEntity z = zombie(5);
        // Yuji's Slash Grid is on yuji_grid and spawns the same sukuna_slash_grid entity as
        // Sukuna's.
        run("key yuji_grid");
        assertEquals(1, all("sukuna_slash_grid").size());
        run("tick 10");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test void hometown() {
        LivingEntity z = zombie(6);
        assertTrue(run("key domain").contains("Hometown"));
        run("tick 5");
        // Hometown spawns an unlimited_void entity and is tracked by DomainManager, not
        // ShrineManager.
        assertEquals(1, all("unlimited_void").size());
        assertTrue(DomainManager.active(p()) || DomainManager.casting(p()));
        run("tick 160");
        assertTrue(z.getHealth() < z.getMaxHealth(), "no cuts in Hometown");
    }

    @Test void divergentFist() {
        LivingEntity z = zombie(2.2);
        // 200 health keeps the zombie alive through both the first hit and the echo.
        z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200);
        z.setHealth(200);
        // six_eyes switches on reinforcement, which the rule test shows the echo requires.
        run("key six_eyes");
        float e = CursedEnergy.get(p());
        run("key attack");
        float first = z.getHealth();
        assertTrue(first < z.getMaxHealth());
        float paid = CursedEnergy.get(p());
        run("tick " + (DivergentFist.DELAY + 2));
        assertTrue(z.getHealth() < first, "no echo hit");
        // Energy is read right after the first hit, so ENERGY_COST must already be paid by then,
        // within 1.
        assertTrue(paid < e - DivergentFist.ENERGY_COST + 1, e + " -> " + paid);
    }

    @Test void eatFingers() {
        // Four fingers are below Dismantle's threshold; eating one makes 5, which unlocks it.
        p().setData(ModAttachments.SUKUNA_FINGERS, 4);
        assertTrue(run("key slash").contains("locked"));
        run("/give valmetra:sukuna_finger 1");
        // The given finger is moved from wherever /give placed it into slot index 2, the selected
        // slot.
        p().getInventory().setItem(2, p().getInventory().removeItemNoUpdate(findFinger()));
        run("hold use");
        run("tick");
        assertTrue(p().getUseItem().getItem() instanceof com.valmetra.item.SukunaFingerItem, "the finger is not being eaten");
        // The game finishes eating after the use duration; the stand-in's LivingEntity never does
        // (reported), so the finish step the game runs is run here.
        p().getUseItem().finishUsingItem(p().level(), p());
        run("release use");
        assertEquals(5, YujiVessel.fingers(p()));
        run("key slash");
        assertEquals(1, all("sukuna_slash").size());
    }

    static int findFinger() {
        for (int i = 0; i < p().getInventory().getContainerSize(); i++)
            if (p().getInventory().getItem(i).getItem() instanceof com.valmetra.item.SukunaFingerItem) return i;
        // -1 means no finger was found.
        return -1;
    }

    // ---- rules ----

    @Test void fingerThresholdsAndRefusedFingers() {
        p().setData(ModAttachments.SUKUNA_FINGERS, 14);
        assertTrue(run("key slash_grid").contains("locked"), "Blood Beam needs 15 fingers");
        assertTrue(run("key yuji_grid").contains("locked"), "Slash Grid needs 20 fingers");
        p().setData(ModAttachments.SUKUNA_FINGERS, 20);
        run("/give valmetra:sukuna_finger 1");
        p().getInventory().setItem(2, p().getInventory().removeItemNoUpdate(findFinger()));
        // At 20 fingers, 40 ticks of use are refused and the count stays at 20.
        assertTrue(run("key use 40").contains("cannot eat more"), "a 21st finger");
        assertEquals(20, YujiVessel.fingers(p()));
        run("/power sukuna");
        p().setData(ModAttachments.SUKUNA_FINGERS, 0);
        // Sukuna is refused as well, and the finger stays uneaten in slot index 2.
        assertTrue(run("key use 40").contains("Only Yuji"), "Sukuna ate a finger");
        assertEquals(1, p().getInventory().getItem(2).getCount());
        p().getInventory().setItem(2, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Test void divergentFistNeedsReinforcementAndBareHand() {
        LivingEntity z = zombie(2.2);
        float e = CursedEnergy.get(p());
        run("key attack");
        float first = z.getHealth();
        run("tick " + (DivergentFist.DELAY + 2));
        // Without reinforcement the first hit lands, but no echo follows and no energy is charged.
        assertEquals(first, z.getHealth(), "echo without reinforcement");
        assertTrue(CursedEnergy.get(p()) >= e, "paid without an echo");
        z.setHealth(z.getMaxHealth());
        run("key six_eyes");
        run("/give minecraft:stick 1");
        run("key hotbar.2");
        // The stick goes directly into slot index 1, which hotbar.2 selected, so this attack is
        // made with an item in hand.
        p().getInventory().setItem(1, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK));
        run("tick");
        run("key attack");
        first = z.getHealth();
        run("tick " + (DivergentFist.DELAY + 2));
        assertEquals(first, z.getHealth(), "echo with an item in hand");
        p().getInventory().setItem(1, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Test void bloodBeamEndsAtMaxChannel() {
        run("hold slash_grid");
        // Holding past MAX_CHANNEL_TICKS plus COMPRESS_TICKS must end the beam. A fresh hold
        // straight afterwards must not restart it during the cooldown.
        run("tick " + (BloodBeam.MAX_CHANNEL_TICKS + BloodBeam.COMPRESS_TICKS + 5));
        assertFalse(BloodBeam.active(p()));
        run("release slash_grid");
        run("hold slash_grid");
        run("tick");
        assertFalse(BloodBeam.active(p()), "restarted during cooldown");
        run("release slash_grid");
    }

    @Test void tenthFingerRaisesEnergyByTheNewHeadroom() {
        p().setData(ModAttachments.SUKUNA_FINGERS, 9);
        CursedEnergy.set(p(), 100);
        float max = CursedEnergy.max(p());
        run("/give valmetra:sukuna_finger 1");
        p().getInventory().setItem(2, p().getInventory().removeItemNoUpdate(findFinger()));
        run("hold use");
        run("tick");
        // Energy is read just before the finish step, so the check isolates the gain from the
        // tenth finger.
        float before = CursedEnergy.get(p());
        p().getUseItem().finishUsingItem(p().level(), p()); // the game's finish step (see eatFingers)
        run("release use");
        assertEquals(10, YujiVessel.fingers(p()));
        assertEquals(YujiRules.energy(10), CursedEnergy.max(p()), 1e-3);
        // The gain must equal the rise in max energy from 9 to 10 fingers, within 1: if the max
        // rises by 50, current energy rises by 50 too.
        assertEquals(before + CursedEnergy.max(p()) - max, CursedEnergy.get(p()), 1.0f);
    }
}
