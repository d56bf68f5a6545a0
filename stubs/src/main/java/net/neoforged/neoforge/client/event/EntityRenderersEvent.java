// Stand-in for NeoForge's EntityRenderersEvent: plain, not the game. Collects layer definitions; renderer
// providers go to EntityRenderers, after the game's; AddLayers hands out the renderers a launcher built.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public RegisterLayerDefinitions() {}

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
            layers.put(location, supplier);
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() { return layers; }
    }

    /**
     * Only entity renderers can be registered in this stub; NeoForge's RegisterRenderers also
     * takes block entity renderers.
     */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {}

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            EntityRenderers.register(entityType, provider);
        }
    }

    /**
     * AddLayers here holds only the two renderer maps; NeoForge's also supplies the entity model
     * set and renderer context, which this stub lacks.
     */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers, Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers) {
            this.renderers = renderers;
            this.playerRenderers = playerRenderers;
        }

        public Set<EntityType<?>> getEntityTypes() { return renderers.keySet(); }

        public Set<PlayerModelType> getSkins() { return playerRenderers.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?, ?>> R getRenderer(EntityType<?> entityType) { return (R) renderers.get(entityType); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?, ?>> R getPlayerRenderer(PlayerModelType skinType) { return (R) playerRenderers.get(skinType); }
    }
}
