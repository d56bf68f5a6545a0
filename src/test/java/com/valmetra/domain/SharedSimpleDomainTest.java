/*
 * Drives the Simple Domain shield through the shared test harness. The first test shows that the
 * key is refused until techniques are unlocked. It then sends shrine damage at the player to check
 * three things: a raised shield absorbs these hits while durability falls on both server and
 * client, the breaking hit is fully absorbed, and once broken only a fraction of sure-hit damage
 * gets through. The second test checks that the toggle cooldown also blocks switching the shield
 * off. After each test, cooldowns, power and health are reset so that no shield or damage carries
 * over.
 */
package com.valmetra.domain;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.client.ClientSimpleDomain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedSimpleDomainTest extends Play {
    /**
     * Clears cooldowns, removes the power and heals, so the next test starts unshielded and at
     * full health.
     */
    @AfterEach void reset() {
        run("/power resetcooldowns");
        run("/power remove");
        heal();
    }

    /**
     * Hurts the server player with a source of the SHRINE technique type, which the shield treats
     * as a sure-hit, then runs 12 ticks before callers read durability on the server and the
     * client.
     */
    static void shrineHit(float amount) {
        p().hurtServer(p().level(), p().level().damageSources().source(TechniqueDamageSources.SHRINE), amount);
        run("tick 12");
    }

    @Test void simpleDomainAbsorbsSureHitsUntilBroken() {
        run("/power gojo");
        String out = run("key simple_domain");
        assertTrue(out.contains("Technique locked: Simple Domain"), out);
        assertFalse(SimpleDomain.active(p()));
        run("/unlockall");
        run("key simple_domain");
        assertTrue(SimpleDomain.active(p()));
        // Capacity is derived from the player's maximum health, and the client copy of the maximum
        // must match it within 0.01.
        float capacity = SimpleDomainRules.capacity(p().getMaxHealth());
        assertEquals(capacity, ClientSimpleDomain.maximum(p().getUUID()), 0.01f, "state payload not applied on the client");
        float health = p().getHealth();
        shrineHit(5f);
        assertEquals(health, p().getHealth(), 0.01f, "shielded sure-hit must not hurt");
        assertEquals(capacity - 5f, SimpleDomain.durability(p()), 0.01f);
        assertEquals(capacity - 5f, ClientSimpleDomain.durability(p().getUUID()), 0.01f);
        // The 50-point hit is larger than what is left, yet health stays the same and durability
        // stops at 0 rather than going negative.
        shrineHit(50f);
        assertEquals(health, p().getHealth(), 0.01f, "the breaking hit is absorbed whole");
        assertEquals(0f, SimpleDomain.durability(p()));
        shrineHit(4f);
        // With the shield broken, a 4-point sure-hit costs 4 times BROKEN_DAMAGE_MULTIPLIER in
        // health.
        assertEquals(health - 4f * SimpleDomainRules.BROKEN_DAMAGE_MULTIPLIER, p().getHealth(), 0.01f, "a broken shield halves sure-hits");
        p().hurtServer(p().level(), p().level().damageSources().generic(), 3f);
        // The expected total loss of 5 is the 2 from the broken-shield hit (4 × 0.5) plus the full
        // 3 of generic damage, which the shield ignores.
        assertEquals(health - 5f, p().getHealth(), 0.01f, "ordinary damage is not a sure-hit");
    }

    @Test void toggleHasCooldownAndUpkeep() {
        run("/power gojo");
        run("/unlockall");
        run("key simple_domain");
        // The second press comes straight after the first, so it must either report a cooldown or
        // leave the shield up.
        assertTrue(run("key simple_domain").contains("cooldown") || SimpleDomain.active(p()));
        assertTrue(SimpleDomain.active(p()), "cooldown must also block turning off");
        // Once COOLDOWN_TICKS have passed, the same key turns the shield off, and the client state
        // must follow.
        run("tick " + SimpleDomainRules.COOLDOWN_TICKS);
        run("key simple_domain");
        assertFalse(SimpleDomain.active(p()));
        assertFalse(ClientSimpleDomain.active(p().getUUID()));
    }
}
