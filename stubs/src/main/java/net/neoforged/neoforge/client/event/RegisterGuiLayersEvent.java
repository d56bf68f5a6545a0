// Stand-in for NeoForge's RegisterGuiLayersEvent: plain, not the game. Keeps the ordered HUD layer
// list (vanilla layers have no drawing here) the mod inserts its layers into.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Layer(Identifier id, GuiLayer layer) {}

    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (Identifier id : VanillaGuiLayers.ALL) layers.add(new Layer(id, (g, d) -> {}));
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) { insert(0, id, layer); }

    public void registerAboveAll(Identifier id, GuiLayer layer) { insert(layers.size(), id, layer); }


    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { insert(indexOf(other) + 1, id, layer); }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("Unknown GUI layer " + id);
    }

    private void insert(int index, Identifier id, GuiLayer layer) {
        for (Layer l : layers) if (l.id().equals(id)) throw new IllegalStateException("GUI layer registered twice: " + id);
        layers.add(index, new Layer(id, layer));
    }

    /** The layers bottom to top. */
    public List<Layer> getLayers() { return layers; }
}
