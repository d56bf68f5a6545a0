// Stand-in for NeoForge's KeyModifier: plain, not the game.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

}
