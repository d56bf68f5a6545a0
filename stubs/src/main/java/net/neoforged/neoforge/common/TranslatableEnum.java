// Stand-in for NeoForge's TranslatableEnum: plain, not the game.
package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
