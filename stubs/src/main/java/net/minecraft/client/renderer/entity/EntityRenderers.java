// Stand-in for Minecraft's EntityRenderers: plain, not the game. The game's renderers for its living types come first
// (humanoid mobs a humanoid renderer with its item-in-hand layer, the others a plain living one: one box the size of the
// type); a mod's provider for a type, registered after, replaces the game's.
package net.minecraft.client.renderer.entity;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    static {
        register(EntityTypes.ZOMBIE, ZombieRenderer::new);
        register(EntityTypes.ENDER_DRAGON, EnderDragonRenderer::new);
        for (EntityType<? extends LivingEntity> type : List.of(EntityTypes.VILLAGER, EntityTypes.IRON_GOLEM, EntityTypes.SNOW_GOLEM,
                EntityTypes.WOLF, EntityTypes.CREEPER, EntityTypes.SLIME, EntityTypes.GHAST, EntityTypes.ARMOR_STAND))
            register(type, context -> new Plain(context, type));
    }
    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }
    /** Every type's provider, the game's first. */
    public static Map<EntityType<?>, EntityRendererProvider<?>> providers() { return PROVIDERS; }

    private static final class Plain extends LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
        private final Identifier texture;
        Plain(EntityRendererProvider.Context context, EntityType<?> type) {
            super(context, new EntityModel<>(body(type.getWidth() * 16, type.getHeight() * 16)) {}, type.getWidth() * 0.5F);
            texture = Identifier.withDefaultNamespace("textures/entity/" + type.key().identifier().getPath() + ".png");
        }
        private static net.minecraft.client.model.geom.ModelPart body(float w, float h) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().addBox(-w / 2, 24 - h, -w / 2, w, h, w), PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 64).bakeRoot();
        }
        @Override public LivingEntityRenderState createRenderState() { return new LivingEntityRenderState(); }
        @Override public Identifier getTextureLocation(LivingEntityRenderState state) { return texture; }
    }
}
