// Stand-in for Minecraft's EntityRenderDispatcher: plain, not the game (renderers by entity type, player renderers by skin model).
package net.minecraft.client.renderer.entity;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
    private final Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers = new HashMap<>();
    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }
    public void registerPlayer(PlayerModelType model, EntityRenderer<?, ?> renderer) { playerRenderers.put(model, renderer); }
    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() { return renderers; }
    public Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers() { return playerRenderers; }
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof ClientAvatarEntity avatar) {
            EntityRenderer<?, ?> r = playerRenderers.get(avatar.getSkin().model());
            if (r != null) return (EntityRenderer<? super T, ?>) r;
        }
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }
}
