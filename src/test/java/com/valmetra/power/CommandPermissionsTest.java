/*
 * Checks that power commands run by a player without operator rights affect only that player.
 * Guest, once deopped, may pick its own character but cannot grant Dev power, refill energy, reset
 * cooldowns or unlock techniques, although those commands still exist for it. Dev, an operator,
 * may then strip Guest's power.
 */
package com.valmetra.power;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.AbilityManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Progress;
import com.valmetra.progression.Progression;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CommandPermissionsTest extends Play {
    @Test void nonOperatorsMayOnlyChangeThemselves() {
        ServerPlayer dev = p(), guest = join("Guest", 0.5, 0.5);
        run("/deop Guest");
        run("as Guest");
        run("/power sukuna");
        assertTrue(AbilityManager.isSukuna(guest), "own character needs no permission");
        run("/power gojo Dev");
        assertFalse(AbilityManager.hasPower(dev), "a guest must not grant power to others");
        CursedEnergy.set(guest, 1f);
        run("/power energy refill");
        run("/power resetcooldowns");
        // Energy was set to 1, so staying below 10 shows that neither refill nor resetcooldowns
        // topped it up.
        assertTrue(CursedEnergy.get(guest) < 10f, "refilled by a guest");
        run("/unlockall");
        assertEquals(Progress.EMPTY, Progression.get(guest));
        assertFalse(run("/power blackflash").contains("Unknown"));
        assertFalse(run("/gojoguide").contains("Unknown"));
        run("as Dev");
        run("/power remove Guest");
        assertFalse(AbilityManager.hasPower(guest), "operators may target others");
    }
}
