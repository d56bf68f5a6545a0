// Stand-in for AzureLib's AzItemRendererRegistry: item to renderer, created on first lookup.
package mod.azure.azurelib.render.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class AzItemRendererRegistry {
    private static final Map<Item, Supplier<? extends AzItemRenderer>> SUPPLIERS = new HashMap<>();
    private static final Map<Item, AzItemRenderer> RENDERERS = new HashMap<>();

    private AzItemRendererRegistry() {}

    public static void register(Item item, Supplier<? extends AzItemRenderer> renderer) {
        SUPPLIERS.put(item, renderer);
        RENDERERS.remove(item);
    }

    public static AzItemRenderer getOrNull(Item item) {
        AzItemRenderer renderer = RENDERERS.get(item);
        if (renderer == null) {
            Supplier<? extends AzItemRenderer> supplier = SUPPLIERS.get(item);
            if (supplier == null) return null;
            renderer = supplier.get();
            RENDERERS.put(item, renderer);
        }
        return renderer;
    }
}
