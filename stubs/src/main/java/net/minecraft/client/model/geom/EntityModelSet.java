// Stand-in for Minecraft's EntityModelSet: plain, not the game (layer definitions by location, baked on request).
package net.minecraft.client.model.geom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();
    public EntityModelSet() {
        layers.put(ModelLayers.PLAYER, () -> PlayerModel.createMesh(false));
        layers.put(ModelLayers.PLAYER_SLIM, () -> PlayerModel.createMesh(true));
        // Armor and zombie layers bake the plain, undeformed player mesh here; the game gives them
        // their own definitions, with the armor cubes inflated.
        for (ModelLayerLocation armor : java.util.List.of(ModelLayers.PLAYER_ARMOR.head(), ModelLayers.PLAYER_ARMOR.chest(), ModelLayers.PLAYER_ARMOR.legs(), ModelLayers.PLAYER_ARMOR.feet()))
            layers.put(armor, () -> PlayerModel.createMesh(false));
        layers.put(ModelLayers.ZOMBIE, () -> PlayerModel.createMesh(false));
    }
    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) { layers.put(location, definition); }
    public boolean has(ModelLayerLocation location) { return layers.containsKey(location); }
    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> def = layers.get(location);
        if (def == null) throw new IllegalArgumentException("No model for layer " + location);
        return def.get().bakeRoot();
    }
}
