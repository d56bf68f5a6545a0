/*
 * Exercises the /power command family against Dev: choosing each character, granting and removing
 * power, resetting burnout and cooldowns, refilling energy, and forcing the next stance hit to be
 * a Black Flash or a knockout. Each test ends with /power remove, so the next one starts with no
 * character, no progression and zero energy.
 */
package com.valmetra.power;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.Knockout;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.guide.ModBooks;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.guide.StarterBooks;
import com.valmetra.progression.Progress;
import com.valmetra.progression.Progression;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandPowerTest extends Play {
    @AfterEach void reset() { run("/power remove"); }

    @Test void characterCommandSetsCharacterClearsOldStateAndFillsEnergy() {
        run("/power gojo");
        run("key combat");
        assertTrue(CombatMode.isActive(p()));
        p().getInventory().add(new ItemStack(ModBooks.CHARACTERS.get()));
        String out = run("/power sukuna");
        assertTrue(out.contains("Character selected: Ryomen Sukuna"), out);
        assertEquals(SorcererCharacter.SUKUNA, AbilityManager.character(p()));
        assertFalse(CombatMode.isActive(p()), "gojo's combat stance survived the switch");
        assertEquals(CursedEnergy.SUKUNA_MAX, CursedEnergy.get(p()));
        assertFalse(StarterBooks.has(p(), ModBooks.CHARACTERS.get()), "character book not consumed");
        // The character book must be taken from the inventory, and the value-2 bit of the
        // STARTER_BOOKS attachment must be set; the mask ignores every other bit.
        assertEquals(2, p().getData(ModAttachments.STARTER_BOOKS) & 2);
        // Each switch, issued with Dev as an explicit target, must set that character's id and
        // fill energy to that character's own maximum rather than to a shared constant.
        for (String id : new String[] { "dabura", "choso", "uraume", "geto", "jogo", "todo", "mahito", "megumi", "yuta", "toji", "yuji" }) {
            run("/power " + id + " Dev");
            assertEquals(id, AbilityManager.character(p()).id, "/power " + id);
            assertEquals(CursedEnergy.max(p()), CursedEnergy.get(p()), "/power " + id + " energy");
        }
    }

    @Test void gojoGrantsAndRemoveWipesProgression() {
        assertTrue(run("/power gojo").contains("Granted power to 1 player(s)"));
        assertTrue(AbilityManager.hasGojoPower(p()));
        assertEquals(CursedEnergy.MAX, CursedEnergy.get(p()));
        run("/unlockall");
        assertTrue(Progression.has(p(), com.valmetra.progression.Technique.RCT));
        assertTrue(run("/power remove").contains("Removed power from 1 player(s)"));
        assertFalse(AbilityManager.hasPower(p()));
        assertNull(AbilityManager.character(p()));
        assertEquals(Progress.EMPTY, Progression.get(p()));
        assertEquals(0f, CursedEnergy.get(p()));
        run("/power gojo");
        // Removal wiped RCT from progression, so a fresh grant starts again from empty progress
        // instead of restoring it.
        assertFalse(Progression.has(p(), com.valmetra.progression.Technique.RCT), "regranting must not restore wiped progress");
    }

    @Test void resetCommandsClearTimersBurnoutAndRefillEnergy() {
        run("/power gojo");
        // Ten thousand ticks past the current game time, so neither timer can run out on its own
        // during the test.
        long far = p().level().getGameTime() + 10_000;
        p().setData(ModAttachments.QUICK_STEP_READY_AT, far);
        p().setData(ModAttachments.TECHNIQUE_BURNOUT, far);
        CursedEnergy.set(p(), 10f);
        assertTrue(run("/power resetburnout").contains("Reset technique burnout for 1 player(s)"));
        assertEquals(0L, p().getData(ModAttachments.TECHNIQUE_BURNOUT));
        assertEquals(far, p().getData(ModAttachments.QUICK_STEP_READY_AT), "resetburnout must leave cooldowns");
        assertTrue(CursedEnergy.get(p()) < 100f, "resetburnout must not refill");
        run("/power resetcooldowns");
        assertEquals(0L, p().getData(ModAttachments.QUICK_STEP_READY_AT));
        assertEquals(CursedEnergy.MAX, CursedEnergy.get(p()));
        CursedEnergy.set(p(), 10f);
        assertTrue(run("/power energy refill @s").contains("Refilled cursed energy for 1 player(s)"));
        assertEquals(CursedEnergy.MAX, CursedEnergy.get(p()));
        run("/power remove");
        // After removal Dev has no power, so refill counts zero players and leaves energy at 0
        // instead of filling it.
        assertTrue(run("/power energy refill").contains("Refilled cursed energy for 0 player(s)"), "powerless players are not counted");
        assertEquals(0f, CursedEnergy.get(p()));
    }

    /**
     * Spawns a zombie with no AI 1.6 blocks along +Z from Dev. A "look 0 0" view faces +Z, so an
     * attack key press lands on the zombie, and it stays where it was put.
     */
    LivingEntity zombieInFront() {
        var z = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(z);
        return z;
    }

    @Test void blackflashAndKnockoutForceTheNextStanceHit() {
        run("/power gojo");
        run("key hotbar.5");
        run("key combat");
        run("look 0 0");
        LivingEntity z = zombieInFront();
        assertTrue(run("/power blackflash").contains("Your next hit will be a Black Flash."));
        run("tick 20");
        // The flash's own 2% knockout replaces its action bar line in the same tick.
        assertTrue(run("key attack").contains("Black Flash!") || Knockout.active(z));
        // Health must drop by at least 9.6, the 8 x 1.2 of the message, with 0.01 of slack for
        // float rounding. A 20-health zombie must therefore end at 10.41 or below.
        assertTrue(z.getHealth() <= z.getMaxHealth() - 9.6f + 0.01f, "black flash hit lands at least 8 x 1.2: " + z.getHealth());
        z.discard();
        LivingEntity z2 = zombieInFront();
        // A second zombie is needed because the first was discarded; the forced knockout applies
        // to the next stance hit, which lands on this one.
        run("/power knockout");
        run("tick 20");
        run("key attack");
        assertTrue(Knockout.active(z2), "forced knockout did not knock out the target");
        z2.discard();
    }
}
