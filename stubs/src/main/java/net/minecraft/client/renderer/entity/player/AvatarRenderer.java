// Stand-in for Minecraft's AvatarRenderer (players): plain, not the game.
package net.minecraft.client.renderer.entity.player;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
public class AvatarRenderer<A extends Avatar & ClientAvatarEntity> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // Only the item-in-hand layer is added, unlike the game's player renderer, which also adds
        // armour, cape and elytra layers.
        addLayer(new net.minecraft.client.renderer.entity.layers.ItemInHandLayer<>(this));
    }
    @Override public AvatarRenderState createRenderState() { return new AvatarRenderState(); }
    @Override public void extractRenderState(A entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick);
        state.skin = entity.getSkin();
        state.id = entity.getId();
        state.isSpectator = entity.isSpectator();
    }
    @Override public Identifier getTextureLocation(AvatarRenderState state) { return state.skin == null ? null : state.skin.body().texturePath(); }
}
