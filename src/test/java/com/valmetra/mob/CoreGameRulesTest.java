package com.valmetra.mob;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ValmeTra;
import com.valmetra.ability.TechniqueBlockBreaking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import org.junit.jupiter.api.Test;

class CoreGameRulesTest extends Play {
    @Test void modRulesDefaultOnAndGateTechniqueDestruction() {
        assertSame(JjkMobRules.SPAWN_CURSED_SPIRITS.get(), BuiltInRegistries.GAME_RULE.getValue(ValmeTra.id("spawn_cursed_spirits")));
        assertSame(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), BuiltInRegistries.GAME_RULE.getValue(ValmeTra.id("technique_destruction")));
        assertEquals(GameRuleCategory.MOBS, JjkMobRules.SPAWN_CURSED_SPIRITS.get().category());
        var level = host.server().overworld();
        var rules = level.getGameRules();
        assertTrue(rules.get(JjkMobRules.SPAWN_CURSED_SPIRITS.get()));
        assertTrue(TechniqueBlockBreaking.enabled(level));
        rules.set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), false);
        try {
            assertFalse(TechniqueBlockBreaking.enabled(level));
            assertTrue(TechniqueBlockBreaking.enabled(host.clientLevel()), "client levels always allow it");
        } finally {
            rules.set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), true);
        }
    }
}
