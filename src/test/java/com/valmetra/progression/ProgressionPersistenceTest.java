package com.valmetra.progression;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.ability.AbilityManager;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.power.ModAttachments;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgressionPersistenceTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    static ServerPlayer p() { return host.player(); }

    @Test void progressSurvivesDeathAndEveryStoredAttachmentRoundTrips() {
        host.run("/power toji");
        host.run("/unlockall");
        Progress before = Progression.get(p());
        assertEquals(7, before.strength(), "Toji's strength cap");
        assertEquals(5, before.armor(), "Toji's armor cap");
        host.run("/kill");
        host.run("tick 25");
        assertTrue(p().isAlive(), "player did not respawn");
        assertEquals(before, Progression.get(p()), "progression must be kept through death");
        assertEquals(SorcererCharacter.TOJI, AbilityManager.character(p()));
        List<String> failures = new ArrayList<>();
        for (Map.Entry<AttachmentType<?>, Object> a : p().attachmentMap().entrySet()) {
            @SuppressWarnings("unchecked") AttachmentType<Object> type = (AttachmentType<Object>) a.getKey();
            if (!type.isSerializable()) continue;
            Map<String, Object> saved = new LinkedHashMap<>();
            try {
                type.serializer().encode(a.getValue(), saved);
                Object loaded = type.serializer().decode(saved);
                boolean same = a.getValue() instanceof ItemStack s ? ItemStack.matches(s, (ItemStack) loaded) : Objects.equals(a.getValue(), loaded);
                if (!same) failures.add(a.getKey() + ": " + a.getValue() + " -> " + loaded);
            } catch (RuntimeException e) {
                failures.add(a.getKey() + ": " + a.getValue() + " threw " + e);
            }
        }
        assertTrue(failures.isEmpty(), String.join("\n", failures));
        assertThrows(RuntimeException.class, () -> Progress.CODEC.decode(Map.of("armor", 6)), "armor above every cap must not load");
    }
}
