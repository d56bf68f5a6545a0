package com.valmetra.client.guide;

import net.minecraft.client.Minecraft;

/** Opens the book the server asked for from OpenGuidePayload. */
public final class GuideScreens {
    private GuideScreens() {}

    /** The character book when {@code characters}, otherwise the handbook for the current character. */
    public static void open(boolean characters) {
        Minecraft.getInstance().gui.setScreen(characters ? new CharacterBookScreen() : new GuideBookScreen(null, null));
    }
}
