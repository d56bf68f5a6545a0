/*
 * Drives Reverse Cursed Technique through the Play harness. Each test issues commands and key
 * presses with run, advances ticks, then compares server state in AbilityManager, AutoRct and
 * CursedEnergy with the client mirrors ClientRct and ClientAutoRct. RCT_KEY is static, so the
 * AfterEach reset releases it, removes the power and heals. Without that, a key still held from
 * one test would keep RCT running into the next.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientAutoRct;
import com.valmetra.client.ClientRct;
import com.valmetra.client.ModKeyBindings;
import com.valmetra.energy.CursedEnergy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedRctTest extends Play {
    @AfterEach void reset() {
        ModKeyBindings.RCT_KEY.setDown(false);
        run("/power remove");
        heal();
    }

    @Test void holdingRctHealsForEnergyAndShowsOnTheClient() {
        run("/power gojo");
        run("/unlockall");
        p().setHealth(10f);
        float energy = CursedEnergy.get(p());
        ModKeyBindings.RCT_KEY.setDown(true);
        // From these 21 ticks the heal check expects 20 ticks' worth of RCT_HEAL_PER_TICK, with
        // 0.35 of slack.
        run("tick 21");
        assertTrue(AbilityManager.isUsingRct(p()));
        assertTrue(ClientRct.isActive(host.localPlayer()), "RctStatePayload not applied on the client");
        assertEquals(10f + 20 * AbilityManager.RCT_HEAL_PER_TICK, p().getHealth(), 0.35f);
        // Energy must drop by more than 10, so the healing cost must outweigh any regeneration
        // over the same ticks.
        assertTrue(CursedEnergy.get(p()) < energy - 10f, "RCT must cost energy while healing");
        ModKeyBindings.RCT_KEY.setDown(false);
        // Two ticks after release let the server stop RCT and the client receive the stop before
        // both are checked.
        run("tick 2");
        assertFalse(AbilityManager.isUsingRct(p()));
        assertFalse(ClientRct.isActive(host.localPlayer()));
    }

    @Test void rctNeedsTheTechniqueAndEnergyAndIsFreeAtFullHealth() {
        run("/power gojo");
        p().setHealth(10f);
        assertTrue(run("key rct 5").contains("Technique locked: Reverse Cursed Technique"));
        assertEquals(10f, p().getHealth(), 0.01f);
        run("/unlockall");
        heal();
        CursedEnergy.set(p(), 50f);
        // At full health there is nothing to heal, so ten ticks of RCT must leave the 50 energy
        // untouched.
        run("key rct 10");
        assertTrue(CursedEnergy.get(p()) >= 50f, "idle RCT at full health must not drain");
        p().setHealth(10f);
        // 0.5 energy cannot pay for healing, so within three ticks the server must report the
        // shortfall and turn RCT off.
        CursedEnergy.set(p(), 0.5f);
        ModKeyBindings.RCT_KEY.setDown(true);
        String out = run("tick 3");
        assertTrue(out.contains("Not enough cursed energy"), out);
        assertFalse(AbilityManager.isUsingRct(p()), "RCT must stop when energy runs out");
    }

    @Test void autoRctTogglesHealsAndAccelerates() {
        run("/power gojo");
        assertTrue(run("key auto_rct").contains("locked"), "Auto RCT must be learned first");
        run("/unlockall");
        run("key auto_rct");
        assertTrue(AutoRct.enabled(p()));
        p().setHealth(10f);
        run("tick 20");
        // Each tick should heal HEAL_PER_TICK scaled by 1.1, so 20 ticks add 22 times
        // HEAL_PER_TICK to the starting 10.
        assertEquals(10f + 20 * AutoRct.HEAL_PER_TICK * 1.1f, p().getHealth(), 0.3f);
        assertTrue(ClientAutoRct.healing(host.localPlayer()));
        run("key shift+auto_rct");
        assertTrue(AutoRct.accelerated(p()));
        float h = p().getHealth();
        run("tick 10");
        // Accelerated mode doubles the per-tick heal: 10 ticks add 22 times HEAL_PER_TICK.
        assertEquals(h + 10 * 2 * AutoRct.HEAL_PER_TICK * 1.1f, p().getHealth(), 0.3f);
        run("key auto_rct");
        // No tick runs between the toggle and these checks, so both the server and the client must
        // see it off at once.
        assertFalse(AutoRct.enabled(p()));
        assertFalse(ClientAutoRct.enabled(host.localPlayer()));
    }
}
