/*
 * Checks the shared Black Flash and Knockout mechanics across powers. A flash is forced with
 * /power blackflash or a knockout with /power knockout, and the test then punches a villager or
 * zombie placed in front. It then checks the stance and bare-hand rules, the damage, energy refund
 * and buff, and the client copies of that state. @BeforeAll empties the inventory once. @AfterEach
 * removes the power, clears Black Flash state for the player's UUID, empties the inventory,
 * discards other entities and runs 45 ticks, so timed states can lapse before the next test.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientBlackFlash;
import com.valmetra.client.ClientKnockout;
import com.valmetra.energy.CursedEnergy;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedBlackFlashTest extends Play {
    @BeforeAll static void bareHands() { p().getInventory().clearContent(); }

    @AfterEach void reset() {
        run("/power remove");
        BlackFlash.clear(p().getUUID());
        p().getInventory().clearContent();
        discardOthers();
        run("tick 45");
    }

    /**
     * Waits 20 ticks so the attack cooldown can refill, then presses attack and returns the
     * command output, which tests search for "Black Flash!".
     */
    static String punch() {
        run("tick 20");
        return run("key attack");
    }

    @Test void forcedFlashWaitsForABareStanceHitThenBuffsAndRefunds() {
        p().getRandom().setSeed(22); // no random Black Flash or knockout roll in these punches
        run("/power gojo");
        run("look 0 0");
        // The forced flash is armed before two refused punches, one outside the combat stance and
        // one holding stone. The third punch shows that the flash was kept for it.
        run("/power blackflash");
        LivingEntity v = villagerInFront();
        assertFalse(punch().contains("Black Flash!"), "no flash outside the combat stance");
        v.discard();
        run("key combat");
        p().getInventory().setItem(0, new ItemStack(Items.STONE));
        v = villagerInFront();
        assertFalse(punch().contains("Black Flash!"), "no flash with an item in hand");
        v.discard();
        p().getInventory().setItem(0, ItemStack.EMPTY);
        v = villagerInFront();
        CursedEnergy.set(p(), 100f);
        float health = v.getHealth();
        String out = punch();
        assertTrue(out.contains("Black Flash!"), "the forced flash must survive refused strikes: " + out + " health " + v.getHealth() + "/" + health);
        // The health lost must equal BlackFlash.damage for a base of 1 plus the combat bonus,
        // within 0.05.
        assertEquals(BlackFlash.damage(1f + (float) CombatMode.bonus(p()), false), health - v.getHealth(), 0.05f);
        // The refund must bring energy to at least 100 plus MAX times ENERGY_RESTORE.
        assertTrue(CursedEnergy.get(p()) >= 100f + CursedEnergy.MAX * BlackFlash.ENERGY_RESTORE, "flash refunds 15% energy");
        assertTrue(BlackFlash.isBuffed(p()));
        assertEquals(BlackFlash.BUFF_MULTIPLIER, BlackFlash.multiplier(p()));
        assertTrue(ClientBlackFlash.isBuffed(p().getId()), "BlackFlashStatePayload not applied");
    }

    @Test void tojiNeverFlashes() {
        run("/power toji");
        run("look 0 0");
        run("key combat");
        run("/power blackflash");
        villagerInFront();
        assertFalse(punch().contains("Black Flash!"));
        // Toji gets no flash even when it is forced, and its flash chance is exactly 0.
        assertEquals(0f, BlackFlash.chance(p()));
    }

    @Test void knockoutHoldsAZombieInPlace() {
        run("/power gojo");
        run("look 0 0");
        run("key combat");
        LivingEntity z = zombie(2.1);
        run("/power knockout");
        punch();
        assertTrue(Knockout.active(z));
        ((net.minecraft.world.entity.Mob) z).setNoAi(false);
        run("tick 15");
        var held = z.position();
        run("tick 20");
        assertEquals(0, held.distanceTo(z.position()), 0.05, "a knocked-out zombie walked");
        run("tick 25");
        assertTrue(held.distanceTo(z.position()) > 0.3, "the zombie stays still after the knockout");
    }

    @Test void knockoutLocksTheVictimFor42Ticks() {
        run("/power gojo");
        run("look 0 0");
        LivingEntity v = villagerInFront();
        // The player knocks itself out, with null as the second argument. One tick later the
        // client must show the knockout.
        assertTrue(Knockout.apply(p(), null));
        run("tick");
        assertTrue(ClientKnockout.localActive(), "KnockoutPayload not applied on the client");
        float health = v.getHealth();
        punch();
        assertEquals(health, v.getHealth(), "a knocked-out player cannot attack");
        // After Knockout.TICKS ticks, both the server and the client must report the knockout as
        // over, and punches land again.
        run("tick " + Knockout.TICKS);
        assertFalse(Knockout.active(p()));
        assertFalse(ClientKnockout.localActive());
        punch();
        assertTrue(v.getHealth() < health, "attacking works again after the knockout");
    }
}
