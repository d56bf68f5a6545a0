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
        ServerPlayer guest = join("Guest", 0.5, 0.5);
        var commands = host.server().getCommands();
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power sukuna") > 0, "own character needs no permission");
        assertTrue(AbilityManager.isSukuna(guest));
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power gojo Dev"));
        assertFalse(AbilityManager.hasPower(p()), "a guest must not grant power to others");
        CursedEnergy.set(guest, 1f);
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power energy refill"));
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power resetcooldowns"));
        assertEquals(1f, CursedEnergy.get(guest), 0.01f);
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/unlockall"));
        assertEquals(Progress.EMPTY, Progression.get(guest));
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power blackflash") > 0);
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/gojoguide") > 0);
        assertTrue(commands.performPrefixedCommand(p().createCommandSourceStack(), "/power remove Guest") > 0, "operators may target others");
        assertFalse(AbilityManager.hasPower(guest));
        guest.discard();
        host.server().getPlayerList().removePlayer(guest);
    }
}
