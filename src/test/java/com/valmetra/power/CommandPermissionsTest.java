package com.valmetra.power;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.valmetra.ability.AbilityManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.progression.Progress;
import com.valmetra.progression.Progression;
import java.util.UUID;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandPermissionsTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @Test void nonOperatorsMayOnlyChangeThemselves() {
        ServerPlayer guest = new ServerPlayer(host.server(), host.player().level(), new GameProfile(UUID.randomUUID(), "Guest"));
        host.server().getPlayerList().addPlayer(guest);
        host.player().level().addFreshEntity(guest);
        var commands = host.server().getCommands();
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power sukuna") > 0, "own character needs no permission");
        assertTrue(AbilityManager.isSukuna(guest));
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power gojo Dev"));
        assertFalse(AbilityManager.hasPower(host.player()), "a guest must not grant power to others");
        CursedEnergy.set(guest, 1f);
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power energy refill"));
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power resetcooldowns"));
        assertEquals(1f, CursedEnergy.get(guest), 0.01f);
        assertEquals(0, commands.performPrefixedCommand(guest.createCommandSourceStack(), "/unlockall"));
        assertEquals(Progress.EMPTY, Progression.get(guest));
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/power blackflash") > 0);
        assertTrue(commands.performPrefixedCommand(guest.createCommandSourceStack(), "/gojoguide") > 0);
        assertTrue(commands.performPrefixedCommand(host.player().createCommandSourceStack(), "/power remove Guest") > 0, "operators may target others");
        assertFalse(AbilityManager.hasPower(guest));
        guest.discard();
        host.server().getPlayerList().removePlayer(guest);
    }
}
