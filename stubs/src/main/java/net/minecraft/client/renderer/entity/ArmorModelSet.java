// Stand-in for Minecraft's ArmorModelSet: plain, not the game.
package net.minecraft.client.renderer.entity;
import java.util.function.Function;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> f) { return new ArmorModelSet<>(f.apply(head), f.apply(chest), f.apply(legs), f.apply(feet)); }
    public T get(EquipmentSlot slot) {
        return switch (slot) { case HEAD -> head; case CHEST -> chest; case LEGS -> legs; case FEET -> feet; default -> throw new IllegalArgumentException("No armour model for " + slot); };
    }
    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> locations, EntityModelSet models, Function<ModelPart, M> factory) {
        return locations.map(location -> factory.apply(models.bakeLayer(location)));
    }
}
