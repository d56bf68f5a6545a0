// Stand-in for NeoForge's KeyConflictContext: plain, not the game.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    GUI {
        @Override public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.gui != null && mc.gui.screen() != null;
        }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other || other == UNIVERSAL; }
    },
    IN_GAME {
        @Override public boolean isActive() { return !GUI.isActive(); }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other || other == UNIVERSAL; }
    }
}
