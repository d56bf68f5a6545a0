/*
 * Exercises Sukuna's techniques end to end through the Play harness. Each test starts from
 * fresh("sukuna") with SUKUNA_TRUE_UNTIL cleared to 0, so no True Form is carried in, and home()
 * runs before any keys or ticks. The first group checks that each technique spawns its entity,
 * counted with all by entity name, and hurts a target. The rules group checks shot caps, channel
 * limits, energy costs, cooldowns and unlock conditions. Server state is read from the ability
 * classes and managers; client state is read from FXRuntime, CutRemains and the open screen.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.CutRemains;
import com.valmetra.domain.ShrineManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.power.ModAttachments;
import com.lowdragmc.photon.client.fx.FXRuntime;
import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SukunaJobsTest extends Play {
    @BeforeEach void sukuna() {
        fresh("sukuna");
        p().setData(ModAttachments.SUKUNA_TRUE_UNTIL, 0L);
        home();
    }

    @Test void dismantleVolley() {
        LivingEntity z = zombie(6);
        run("key slash 10");
        // Holding the key for 10 ticks must leave at least two sukuna_slash entities alive at
        // once, and five more ticks let them reach the zombie.
        assertTrue(all("sukuna_slash").size() >= 2, "a held volley fires several slashes");
        run("tick 5");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test void killingSlashLeavesCutRemains() {
        // A cursed spirit with 1 health dies to one slash. CutRemains must then hold 2 entries for
        // its id.
        LivingEntity spirit = withHealth(still("valmetra:cursed_spirit", 0.5, 5), 1);
        run("key slash");
        run("tick 10");
        assertTrue(spirit.isDeadOrDying());
        assertEquals(2, CutRemains.countFor(spirit.getId()), "the killing cut sent no death-marked payload");
    }

    @Test void amplifiedDismantle() {
        run("key shift+slash");
        // Shift turns the slash into one amplified shot, so exactly one slash entity exists.
        assertEquals(1, all("sukuna_slash").size());
    }

    @Test void aSlashCutShortInFlightStopsItsEffects() {
        run("key shift+slash");
        run("tick 3");
        assertEquals(1, all("sukuna_slash").size());
        // A live effect must exist during flight; otherwise the empty list at the end would prove
        // nothing about cleanup.
        assertFalse(FXRuntime.live().isEmpty(), "the slash's flight effect");
        run("/power remove"); // the slash vanishes in flight
        // Forty ticks outlast the flight, so any FXRuntime entry still left belongs to the removed
        // slash.
        run("tick 40");
        assertEquals(List.of(), FXRuntime.live(), "effects left running where the slash vanished");
    }

    @Test void slashGrid() {
        LivingEntity z = zombie(5);
        run("key slash_grid");
        assertEquals(1, all("sukuna_slash_grid").size());
        run("tick 10");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test void fuga() {
        LivingEntity z = zombie(8);
        // Sukuna's purple key casts Fuga, which the command output names. The 140 ticks cover the
        // cast and its damage.
        assertTrue(run("key purple").contains("Fuga"));
        assertEquals(1, all("fuga").size());
        run("tick 140");
        assertTrue(z.isDeadOrDying() || z.isRemoved());
    }

    @Test void slashStorm() {
        LivingEntity z = zombie(3);
        // Slash Storm is channelled: it stays active while the key is held, ends one tick after
        // release, and then sets a cooldown.
        run("hold slash_storm");
        run("tick");
        assertTrue(SlashStorm.active(p()));
        run("tick 20");
        run("release slash_storm");
        run("tick");
        assertFalse(SlashStorm.active(p()));
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(SlashStorm.cooldown(p()) > 0);
    }

    @Test void worldSlash() {
        assertTrue(run("key world_slash").contains("locked"));
        // the Mahoraga of a worn wheel adapts to another player's Infinity nearby, which unlocks World Slash
        join("Bob", 0.5, -6.5);
        run("as Bob");
        run("/power gojo");
        run("/unlockall");
        run("key infinity");
        run("key six_eyes"); // keeps his brain strain low for the minute it takes
        run("as Dev");
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SorcererEquipment.WHEEL.get()));
        run("key mahoraga");
        // The wheel needs 1100 ticks near Bob's Infinity to adapt, and the unlock message must
        // appear in that run's output.
        assertTrue(run("tick 1100").contains("World Cutting Slash unlocked"));
        // Bob's power is removed after the unlock, so the cast happens with no Infinity nearby.
        run("/power remove Bob");
        LivingEntity z = zombie(10);
        run("key world_slash");
        assertEquals(1, all("world_slash").size());
        run("tick 80");
        assertTrue(z.isDeadOrDying() || z.isRemoved(), "60 damage kills a zombie");
    }

    @Test void shrine() {
        LivingEntity z = zombie(6);
        run("key domain");
        run("tick 5");
        // Five ticks in, the domain may still be casting, so either state passes. 120 more ticks
        // give the sure-hit slashes time to land.
        assertTrue(ShrineManager.active(p()) || ShrineManager.casting(p()));
        assertEquals(1, all("malevolent_shrine").size());
        run("tick 120");
        assertTrue(z.getHealth() < z.getMaxHealth(), "no sure-hit slashes");
    }

    @Test void trueForm() {
        // At full health True Form is refused with a message about health; it is then tried again
        // at 10 health with 1000 energy.
        assertTrue(run("key shift+simple_domain").contains("health"));
        assertFalse(SukunaTrueForm.active(p()));
        p().setHealth(10);
        CursedEnergy.set(p(), 1000);
        float max = p().getMaxHealth();
        run("key shift+simple_domain");
        assertTrue(SukunaTrueForm.active(p()));
        // Activation must heal more than a quarter of max health and add at least a fifth of max
        // energy, with 1 of slack on the energy. With 40 max health, for example, health must end
        // above 20.
        assertTrue(p().getHealth() > 10 + max * 0.25f);
        assertTrue(CursedEnergy.get(p()) >= 1000 + CursedEnergy.max(p()) * 0.2f - 1, "energy " + CursedEnergy.get(p()));
    }

    @Test void markings() {
        run("key techniques");
        // Click 8 opens SukunaAppearanceScreen, and there click 0 toggles the markings flag. Two
        // toggles with ticks between them must restore the original value.
        run("click 8");
        assertTrue(host.minecraft().screen instanceof com.valmetra.client.SukunaAppearanceScreen);
        boolean before = p().getData(ModAttachments.SUKUNA_MARKINGS_VISIBLE);
        run("click 0");
        assertEquals(!before, p().getData(ModAttachments.SUKUNA_MARKINGS_VISIBLE));
        run("tick 2");
        run("click 0");
        assertEquals(before, p().getData(ModAttachments.SUKUNA_MARKINGS_VISIBLE));
    }

    @Test void bodyReinforcement() {
        run("key six_eyes");
        assertTrue(BodyReinforcement.active(p()));
        float h = p().getHealth(), e = CursedEnergy.get(p());
        // Reinforcement halves the 10 generic damage to 5 and charges BodyReinforcement.COST for
        // the hit.
        p().hurtServer(p().level(), p().level().damageSources().generic(), 10);
        assertEquals(h - 5, p().getHealth(), 1e-3);
        assertEquals(e - BodyReinforcement.COST, CursedEnergy.get(p()), 1e-2);
        run("key six_eyes");
        assertFalse(BodyReinforcement.active(p()));
    }

    // ---- rules ----

    @Test void dismantleHoldCapsAtFiveShotsThenCooldown() {
        // Slash ids are gathered every tick because early slashes can leave the world before later
        // ones fire. The set then holds every distinct slash from the 60-tick hold.
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        run("hold slash");
        for (int i = 0; i < 60; i++) { run("tick"); all("sukuna_slash").forEach(e -> seen.add(e.getId())); }
        run("release slash");
        assertEquals(5, seen.size());
        // Once the cap is reached, the next press must be refused on cooldown.
        assertTrue(run("key slash").contains("cooldown"));
    }

    @Test void slashStormEndsAfterMaxTicksAndCostsEnergy() {
        float e = CursedEnergy.get(p());
        run("hold slash_storm");
        // Five ticks past MAX_TICKS, the channel must have ended by itself while the key is still
        // down.
        run("tick " + (SlashStorm.MAX_TICKS + 5));
        assertFalse(SlashStorm.active(p()), "channel longer than MAX_TICKS");
        run("release slash_storm");
        // The bound allows 0.2 of regeneration per MAX_TICKS tick, 20 for every 100 ticks, so
        // ending below it shows the channel cost energy.
        assertTrue(CursedEnergy.get(p()) < e + SlashStorm.MAX_TICKS * 0.2f);
        assertTrue(run("key slash_storm").contains("cooldown") || SlashStorm.cooldown(p()) > 0);
        assertFalse(SlashStorm.active(p()));
    }

    @Test void bodyReinforcementShutsOffWhenEnergyCannotPayNextHit() {
        run("key six_eyes");
        // From 15 energy one hit leaves 5, too little for another, so reinforcement switches off
        // after this hit.
        CursedEnergy.set(p(), 15);
        float h = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().generic(), 10);
        assertEquals(h - 5, p().getHealth(), 1e-3);
        assertFalse(BodyReinforcement.active(p()), "5 energy left cannot pay another hit");
        // Eleven ticks move past the window in which vanilla applies only damage above the
        // previous hit. The second hit then lands in full, 15 below the start.
        run("tick 11");
        p().hurtServer(p().level(), p().level().damageSources().generic(), 10);
        assertEquals(h - 15, p().getHealth(), 1e-3);
    }

    @Test void fugaAndTrueFormCharacterAndCooldownChecks() {
        run("key purple");
        run("tick 120");
        assertTrue(run("key purple").contains("cooldown"));
        run("/power yuji");
        run("/unlockall");
        // FugaAbility.cast must return false for Yuji even with everything unlocked.
        assertFalse(FugaAbility.cast(p(), false), "Yuji cast Fuga");
        run("/power sukuna");
        run("/unlockall");
        p().setHealth(10);
        run("key shift+simple_domain");
        // Zeroing SUKUNA_TRUE_UNTIL ends the form on the next tick. The cooldown it started must
        // remain, so a retry at 10 health is refused or leaves the form inactive.
        p().setData(ModAttachments.SUKUNA_TRUE_UNTIL, 0L);
        run("tick");
        assertFalse(SukunaTrueForm.active(p()));
        p().setHealth(10);
        assertTrue(run("key shift+simple_domain").contains("cooldown") || !SukunaTrueForm.active(p()));
        assertFalse(SukunaTrueForm.active(p()));
        assertTrue(SukunaTrueForm.cooldown(p()) > 0);
        run("/power resetcooldowns");
        assertEquals(0, SukunaTrueForm.cooldown(p()), "/power resetcooldowns kept True Form's cooldown");
    }

    @Test void worldSlashUnlockNeedsFullInfinityMemoryThenCostsAndCools() {
        ItemStack wheel = new ItemStack(SorcererEquipment.WHEEL.get());
        // One learnBy step of 0.05 leaves resistance below full, so checkUnlock must keep World
        // Slash locked.
        WheelMemory.learnBy(wheel, "gojo_infinity", 0.05f);
        p().setItemSlot(EquipmentSlot.HEAD, wheel);
        WorldSlash.checkUnlock(p());
        assertTrue(run("key world_slash").contains("locked"), "unlocked below full memory");
        // Learning repeats until resistance reaches 0.9999. The 2000-step cap ends the loop even
        // if that level is never reached.
        for (int i = 0; i < 2000 && WheelMemory.resistance(wheel, "gojo_infinity") < 0.9999f; i++) WheelMemory.learnBy(wheel, "gojo_infinity", 0.05f);
        WorldSlash.checkUnlock(p());
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        float e = CursedEnergy.get(p());
        run("key world_slash");
        // The cast must cost WorldSlash.ENERGY within 2. CAST_TICKS plus 10 lets it finish before
        // the cooldown check.
        assertEquals(e - WorldSlash.ENERGY, CursedEnergy.get(p()), 2f);
        run("tick " + (WorldSlash.CAST_TICKS + 10));
        assertTrue(run("key world_slash").contains("cooldown"));
    }
}
