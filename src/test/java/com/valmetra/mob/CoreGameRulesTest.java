/*
 * Checks the mod's two game rules: both are registered under the mod's ids, the spawn rule is in
 * the mobs category, and both default to on. Turning technique destruction off makes
 * TechniqueBlockBreaking report disabled on the server level while client levels still allow it.
 * redCrater casts Amplified Red at the ground and counts air blocks below; the second test needs a
 * crater with the rule on and none with it off.
 */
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
        // Looking the rule up by id in the game rule registry must return the very object the mod
        // holds.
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

    /** Casts Amplified Red at the ground ahead and counts the floor blocks gone. */
    static int redCrater(double x) {
        host.localPlayer().setPos(x, 64, 0.5);
        run("/power gojo");
        run("/unlockall");
        run("/power resetcooldowns");
        run("look 0 40");
        run("key shift+red 30");
        run("tick 60");
        int gone = 0;
        // Counts air in a box 17 wide, 21 deep and 8 high, which is 2856 cells from y 56 to 63,
        // all below the player's feet at 64.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 12; dz++) for (int y = 56; y <= 63; y++)
            if (p().level().getBlockState(net.minecraft.core.BlockPos.containing(x + dx, y, dz)).isAir()) gone++;
        return gone;
    }

    @Test void gameruleLineKeepsTheGroundWholeUnderAmplifiedRed() {
        assertTrue(redCrater(0.5) > 0);
        assertTrue(run("/gamerule valmetra:technique_destruction false").contains("now set to: false"));
        try {
            // The second cast is made 60 blocks away from the first crater, so any air counted
            // there would come from this cast.
            assertEquals(0, redCrater(60.5));
        } finally {
            // Restores the rule through the command even when an assertion fails.
            run("/gamerule valmetra:technique_destruction true");
        }
    }
}
