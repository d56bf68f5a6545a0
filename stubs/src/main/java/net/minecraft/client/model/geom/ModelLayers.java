// Stand-in for Minecraft's ModelLayers: plain, not the game.
package net.minecraft.client.model.geom;
import net.minecraft.resources.Identifier;
/**
 * Only these few layers exist here, while the game's class defines a layer location for each of
 * its models.
 */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation(Identifier.withDefaultNamespace("player_slim"), "main");
    public static final net.minecraft.client.renderer.entity.ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new net.minecraft.client.renderer.entity.ArmorModelSet<>(
            new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "helmet"), new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "chestplate"),
            new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "leggings"), new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "boots"));
    public static final ModelLayerLocation ZOMBIE = new ModelLayerLocation(Identifier.withDefaultNamespace("zombie"), "main");
    private ModelLayers() {}
}
