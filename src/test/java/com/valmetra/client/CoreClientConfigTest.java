/*
 * Opens the config screen through run("config"), clicks two settings by their button labels, and
 * checks that ClientConfig returns the new values at once. One click on "Effect quality" sets it
 * to MEDIUM, where effectCount turns 100 into 65, and "Done" closes the screen.
 */
package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import org.junit.jupiter.api.Test;

class CoreClientConfigTest extends Play {
    @Test void configLineOpensTheScreenWhoseButtonsChangeWhatTheModReads() {
        String shown = run("config");
        assertInstanceOf(ConfigurationScreen.class, host.minecraft().screen);
        // The returned screen text must show hints OFF and blood effects ON before anything is
        // clicked.
        assertTrue(shown.contains("Technique hints: OFF") && shown.contains("Blood effects: ON"), shown);
        assertFalse(ClientConfig.techniqueHints(), "technique_hints defaults to off");
        clickLabel("Technique hints");
        clickLabel("Effect quality");
        assertTrue(ClientConfig.techniqueHints());
        assertEquals(EffectQuality.MEDIUM, ClientConfig.quality());
        assertEquals(65, ClientConfig.effectCount(100));
        clickLabel("Done");
        assertNull(host.minecraft().screen);
    }
}
