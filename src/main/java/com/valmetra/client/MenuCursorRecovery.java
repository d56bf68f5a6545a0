package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps ordinary vanilla and mod menus on a standard visible cursor when GLFW
 * is left in another cursor mode while the mouse is not grabbed.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MenuCursorRecovery {
    private MenuCursorRecovery() {
    }

    /**
     * Package prefix match, so vanilla screen subpackages and this mod's client screens count.
     * Other mods' screens are never touched.
     */
    private static boolean ordinaryMenu(Screen screen) {
        String name = screen.getClass().getPackageName();
        return name.startsWith("net.minecraft.client.gui.screens")
                || name.startsWith("com.valmetra.client");
    }

    /**
     * LOWEST priority runs after other handlers of this event, so it sees the cursor state they
     * leave behind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rendered(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The software menu cursor setting takes precedence.
        if (ClientConfig.softwareMenuCursor()) return;

        // Acts only on the current screen, with the window focused and the mouse not grabbed,
        // because a grabbed mouse needs the hidden mode.
        if (mc.gui.screen() != event.getScreen() || !ordinaryMenu(event.getScreen())
                || !mc.isWindowActive() || mc.mouseHandler.isMouseGrabbed()) return;
        Window window = mc.getWindow();
        // Only touch GLFW when the cursor is not already in normal mode.
        if (GLFW.glfwGetInputMode(window.handle(), GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_NORMAL) return;
        // The default cursor shape is reapplied after the mode change.
        GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        CursorType.DEFAULT.select(window);
        window.selectCursor(CursorType.DEFAULT);
    }
}
