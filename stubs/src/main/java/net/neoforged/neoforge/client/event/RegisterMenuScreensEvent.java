// Stand-in for NeoForge's RegisterMenuScreensEvent: plain, not the game. Maps menu types to screen factories.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {}

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType, ScreenConstructor<M, U> factory) {
        if (screens.containsKey(menuType)) throw new IllegalStateException("Duplicate screen for menu type " + menuType);
        screens.put(menuType, factory);
    }


    /** Builds the screen registered for the menu's type, or null when none is. */
    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> c = (ScreenConstructor<M, ?>) screens.get(type);
        return c == null ? null : c.create(menu, inventory, title);
    }
}
