// Stand-in for Minecraft's EntityRendererProvider: plain, not the game.
package net.minecraft.client.renderer.entity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.world.entity.Entity;
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final EntityModelSet modelSet;
        private final Font font;
        private final BlockModelResolver blockModelResolver = new BlockModelResolver();
        private final EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer();
        public Context(EntityRenderDispatcher dispatcher, EntityModelSet modelSet, Font font) { this.dispatcher = dispatcher; this.modelSet = modelSet; this.font = font; }
        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }
        public EntityModelSet getModelSet() { return modelSet; }
        public ModelPart bakeLayer(ModelLayerLocation location) { return modelSet.bakeLayer(location); }
        public BlockModelResolver getBlockModelResolver() { return blockModelResolver; }
        public EquipmentLayerRenderer getEquipmentRenderer() { return equipmentRenderer; }
    }
}
