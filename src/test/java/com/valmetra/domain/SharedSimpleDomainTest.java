package com.valmetra.domain;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.client.ClientSimpleDomain;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedSimpleDomainTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() {
        host.run("/power resetcooldowns");
        host.run("/power remove");
        p().setHealth(p().getMaxHealth());
    }

    static ServerPlayer p() { return host.player(); }

    static void shrineHit(float amount) {
        p().hurtServer(p().level(), p().level().damageSources().source(TechniqueDamageSources.SHRINE), amount);
        host.run("tick 12");
    }

    @Test void simpleDomainAbsorbsSureHitsUntilBroken() {
        host.run("/power gojo");
        String out = host.run("key simple_domain");
        assertTrue(out.contains("Technique locked: Simple Domain"), out);
        assertFalse(SimpleDomain.active(p()));
        host.run("/unlockall");
        host.run("key simple_domain");
        assertTrue(SimpleDomain.active(p()));
        float capacity = SimpleDomainRules.capacity(p().getMaxHealth());
        assertEquals(capacity, ClientSimpleDomain.maximum(p().getUUID()), 0.01f, "state payload not applied on the client");
        float health = p().getHealth();
        shrineHit(5f);
        assertEquals(health, p().getHealth(), 0.01f, "shielded sure-hit must not hurt");
        assertEquals(capacity - 5f, SimpleDomain.durability(p()), 0.01f);
        assertEquals(capacity - 5f, ClientSimpleDomain.durability(p().getUUID()), 0.01f);
        shrineHit(50f);
        assertEquals(health, p().getHealth(), 0.01f, "the breaking hit is absorbed whole");
        assertEquals(0f, SimpleDomain.durability(p()));
        shrineHit(4f);
        assertEquals(health - 4f * SimpleDomainRules.BROKEN_DAMAGE_MULTIPLIER, p().getHealth(), 0.01f, "a broken shield halves sure-hits");
        p().hurtServer(p().level(), p().level().damageSources().generic(), 3f);
        assertEquals(health - 5f, p().getHealth(), 0.01f, "ordinary damage is not a sure-hit");
    }

    @Test void toggleHasCooldownAndUpkeep() {
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("key simple_domain");
        assertTrue(host.run("key simple_domain").contains("cooldown") || SimpleDomain.active(p()));
        assertTrue(SimpleDomain.active(p()), "cooldown must also block turning off");
        host.run("tick " + SimpleDomainRules.COOLDOWN_TICKS);
        host.run("key simple_domain");
        assertFalse(SimpleDomain.active(p()));
        assertFalse(ClientSimpleDomain.active(p().getUUID()));
    }
}
