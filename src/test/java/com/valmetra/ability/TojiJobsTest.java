/*
 * Tests Toji's moves through the Play harness. Setup starts from fresh("toji"), empties slot index
 * 2 and selects it with hotbar.3, then calls home. hold can then drop an item into the selected
 * hand and tick once. The first group checks dash, leap, spear dash, spear guard, regeneration and
 * the Black Rope. The rules group checks cooldowns, which damage the guard stops, and that
 * regeneration caps at max health and applies only to Toji.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.item.SpiritItems;
import com.valmetra.energy.CursedEnergy;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TojiJobsTest extends Play {
    @BeforeEach void toji() {
        fresh("toji");
        p().getInventory().setItem(2, ItemStack.EMPTY);
        run("key hotbar.3");
        home();
    }

    /**
     * Slot index 2 is the hotbar slot selected in setup, so the stack goes straight into the main
     * hand; the tick follows the swap before any key is run.
     */
    static void hold(ItemStack stack) {
        p().getInventory().setItem(2, stack);
        run("tick");
    }

    @Test void heavenlyDash() {
        run("key blue");
        assertTrue(TojiDash.active(p()));
        assertTrue(TojiDash.cooldown(p()) > 0);
        run("tick 10");
        // For Toji the blue key dashes: after 10 ticks the player must be past z 5, and by 45
        // ticks the dash has ended.
        assertTrue(p().getZ() > 5, "the dash moved the player to z " + p().getZ());
        run("tick 35");
        assertFalse(TojiDash.active(p()));
    }

    @Test void heavenlyLeap() {
        run("key red");
        // age is -1 when no leap is running, as the cooldown test shows, so 0 or more means a leap
        // has started.
        assertTrue(TojiLeap.age(p()) >= 0);
        run("tick 8");
        assertTrue(p().getY() > 65, "y " + p().getY());
        run("tick 60");
        // After 68 ticks the player must be back at y 64 exactly.
        assertEquals(64, p().getY(), 0.01);
    }

    @Test void spearDash() {
        // Without the Inverted Spear in hand, the domain key is refused with a message naming the
        // spear, and no dash starts.
        assertTrue(run("key domain").contains("Inverted Spear"));
        assertFalse(TojiDash.active(p()));
        hold(new ItemStack(SpiritItems.INVERTED_SPEAR.get()));
        run("key domain");
        assertTrue(TojiDash.spearActive(p()));
        assertTrue(TojiDash.spearCooldown(p()) > 0);
    }

    @Test void spearGuard() {
        LivingEntity z = zombie(3);
        hold(new ItemStack(SpiritItems.INVERTED_SPEAR.get()));
        run("hold use");
        run("tick");
        assertTrue(InvertedSpearCombat.guarding(p()));
        float h = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 8);
        // The guard halves the 8 mob damage to 4, ends the item use and puts the guard on
        // cooldown.
        assertEquals(h - 4, p().getHealth(), 1e-3);
        assertFalse(p().isUsingItem());
        assertTrue(InvertedSpearCombat.cooldown(p()) > 0);
        run("release use");
    }

    @Test void regeneration() {
        p().setHealth(20);
        // Two INTERVALs plus one tick allow two regeneration steps, and the check permits 0.001
        // below 20 plus twice HEAL.
        run("tick " + (TojiRegeneration.INTERVAL * 2 + 1));
        assertTrue(p().getHealth() >= 20 + TojiRegeneration.HEAL * 2 - 1e-3, "health " + p().getHealth());
        assertEquals(0, CursedEnergy.get(p()), "Toji has no cursed energy");
    }

    @Test void blackRopeDisruptsTarget() {
        LivingEntity z = zombie(2.2);
        hold(new ItemStack(SpiritItems.BLACK_ROPE.get()));
        run("key attack");
        assertTrue(z.getHealth() < z.getMaxHealth());
        // The game then calls the weapon's hurtEnemy; the stand-in's Player.attack does not (reported).
        if (!com.valmetra.item.BlackRopeItem.disrupted(z)) p().getMainHandItem().hurtEnemy(z, p());
        assertTrue(com.valmetra.item.BlackRopeItem.disrupted(z));
    }

    // ---- rules ----

    @Test void dashAndLeapCooldowns() {
        run("key blue");
        run("tick 45");
        // 45 ticks outlast the dash but not its cooldown. Likewise the leap's 60 ticks leave its
        // cooldown running while age returns to -1.
        assertTrue(run("key blue").contains("cooldown"));
        assertFalse(TojiDash.active(p()));
        run("key red");
        run("tick 60");
        assertTrue(run("key red").contains("cooldown"));
        assertEquals(-1, TojiLeap.age(p()));
    }

    @Test void guardRules() {
        hold(new ItemStack(SpiritItems.INVERTED_SPEAR.get()));
        run("hold use");
        run("tick");
        float h = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().fall(), 8);
        // Fall damage passes in full, and the guard stays up.
        assertEquals(h - 8, p().getHealth(), 1e-3, "fall damage is not guarded");
        assertTrue(p().isUsingItem());
        // Eleven ticks keep the mob hit clear of vanilla's post-hit damage reduction. That hit
        // triggers the guard and its cooldown, so the new hold must not raise the guard.
        run("tick 11");
        LivingEntity z = zombie(3);
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 8);
        run("release use");
        run("hold use");
        run("tick");
        assertFalse(p().isUsingItem(), "guard during the shared cooldown");
        run("release use");
    }

    @Test void regenerationStopsAtMaxAndNeedsToji() {
        run("tick " + (TojiRegeneration.INTERVAL + 1));
        // Starting at max health, one interval of regeneration must not go above it.
        assertEquals(p().getMaxHealth(), p().getHealth());
        run("/power sukuna");
        p().setHealth(20);
        run("tick " + (TojiRegeneration.INTERVAL + 1));
        // Under Sukuna the same wait must not add HEAL.
        assertTrue(p().getHealth() < 20 + TojiRegeneration.HEAL, "non-Toji regenerated");
    }
}
