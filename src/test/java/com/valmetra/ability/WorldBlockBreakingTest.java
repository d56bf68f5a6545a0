/*
 * Checks that Jogo's Maximum Meteor breaks ground only while the TECHNIQUE_DESTRUCTION game rule
 * is on. meteorCrater places the player, gives Jogo with every unlock and no cooldowns, and casts
 * while looking down 30 degrees. It then waits the cast time plus 100 ticks and counts the air
 * blocks in the floor box around the impact.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mob.JjkMobRules;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class WorldBlockBreakingTest extends Play {
    /** Casts Jogo's Maximum Meteor at the ground around x and counts the floor blocks gone. */
    static int meteorCrater(double x) {
        host.localPlayer().setPos(x, 64, 0.5);
        run("/power jogo");
        run("/unlockall");
        run("/power resetcooldowns");
        run("key hotbar.2");
        run("look 0 30");
        run("key purple");
        run("tick " + (JogoAbilities.METEOR_CAST + 100));
        ServerLevel level = p().level();
        int gone = 0;
        // The box spans 12 blocks either side in x, z from -6 to 24 and y from 58 to 63, so any
        // air found there is counted as crater.
        for (int dx = -12; dx <= 12; dx++) for (int dz = -6; dz <= 24; dz++) for (int y = 58; y <= 63; y++)
            if (level.getBlockState(BlockPos.containing(x + dx, y, dz)).isAir()) gone++;
        return gone;
    }

    @Test void meteorBreaksGroundOnlyWhileGameruleAllows() {
        assertTrue(meteorCrater(0.5) > 0);
        var rules = host.server().overworld().getGameRules();
        rules.set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), false);
        try {
            // At x 100.5 the second box, x 88 to 112, cannot overlap the first crater, so only the
            // rule can make this count zero.
            assertEquals(0, meteorCrater(100.5));
        } finally {
            // The finally block restores the rule even if the assertion fails, so later tests
            // still run with destruction on.
            rules.set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), true);
        }
    }
}
