/*
 * Grants Toji with everything unlocked, kills Dev and checks that progression and character
 * survive the respawn and that every stored attachment round-trips. It also checks that a stored
 * armor of 6, above any character's cap, fails to decode.
 */
package com.valmetra.progression;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.AbilityManager;
import com.valmetra.guide.SorcererCharacter;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProgressionPersistenceTest extends Play {
    @Test void progressSurvivesDeathAndEveryStoredAttachmentRoundTrips() {
        run("/power toji");
        run("/unlockall");
        Progress before = Progression.get(p());
        assertEquals(7, before.strength(), "Toji's strength cap");
        assertEquals(5, before.armor(), "Toji's armor cap");
        run("/kill");
        // 25 ticks give the respawn time to complete before the player is checked.
        run("tick 25");
        assertTrue(p().isAlive(), "player did not respawn");
        assertEquals(before, Progression.get(p()), "progression must be kept through death");
        assertEquals(SorcererCharacter.TOJI, AbilityManager.character(p()));
        attachmentsRoundTrip();
        assertThrows(RuntimeException.class, () -> Progress.CODEC.decode(Map.of("armor", 6)), "armor above every cap must not load");
    }
}
