// Stand-in for NeoForge's RegisterClientExtensionsEvent: plain, not the game. Maps items to their
// client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Only items can be registered here, while NeoForge's event also takes blocks, fluids and mob
 * effects.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {}

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            Item i = item.asItem();
            if (this.items.containsKey(i)) throw new IllegalStateException("Duplicate client extensions for " + i);
            this.items.put(i, extensions);
        }
    }

    public IClientItemExtensions of(Item item) { return items.getOrDefault(item, IClientItemExtensions.DEFAULT); }

}
