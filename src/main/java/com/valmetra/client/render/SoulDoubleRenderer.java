/*
 * Draws the soul double as a player figure that copies its owner's skin, model shape and worn
 * armor each frame, with a robe trim layer and an armor layer added. extractRenderState looks up
 * the owner in the entity's level and, when it finds a client player, copies the skin and
 * equipment into the render state. submit then picks the slim or classic model from that skin
 * before the parent draws. The state's scale also eases in after spawning and out after the return
 * time.
 */
package com.valmetra.client.render;

import com.valmetra.entity.SoulDoubleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Renders the soul double with its owner's live skin, matching player model and armor.
 */
public final class SoulDoubleRenderer extends MobRenderer<SoulDoubleEntity, AvatarRenderState, PlayerModel> {
    /**
     * Both models are baked once, and the inherited model field is swapped to one of them on each
     * submit.
     */
    private final PlayerModel classic;
    private final PlayerModel slim;

    public SoulDoubleRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), .32f);
        addLayer(new RobeTrimLayer(this));
        // classic holds the model built in the super call.
        this.classic = model;
        this.slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), part -> new PlayerModel(part, false)),
                context.getEquipmentRenderer()));
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The shared model field is swapped before super.submit, which draws with whatever model
        // is set.
        model = state.skin.model() == PlayerModelType.SLIM ? slim : classic;
        super.submit(state, poseStack, collector, camera);
    }

    @Override public AvatarRenderState createRenderState() { return new AvatarRenderState(); }
    @Override public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(SoulDoubleEntity entity, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // When the owner is not a loaded client player, the state keeps the skin and equipment
        // from the parent extraction.
        if (entity.level().getEntity(entity.ownerId()) instanceof AbstractClientPlayer owner) {
            state.skin = owner.getSkin();
            state.headEquipment = owner.getItemBySlot(EquipmentSlot.HEAD);
            state.chestEquipment = owner.getItemBySlot(EquipmentSlot.CHEST);
            state.legsEquipment = owner.getItemBySlot(EquipmentSlot.LEGS);
            state.feetEquipment = owner.getItemBySlot(EquipmentSlot.FEET);
        }
        state.showRightSleeve = true;
        state.showLeftSleeve = true;
        state.showRightPants = true;
        state.showLeftPants = true;
        state.showJacket = true;
        state.showHat = true;
        // Grows in after spawning and shrinks away once returning.
        var spawn = Math.clamp((entity.tickCount + partialTicks) / 7f, 0f, 1f);
        state.scale *= .5f + .5f * spawn * spawn * (3f - 2f * spawn);
        // A negative returnAt means no return is scheduled; otherwise the scale falls to zero over
        // 8 ticks.
        if (entity.returnAt() >= 0) {
            var despawn = Math.clamp((entity.level().getGameTime() - entity.returnAt() + partialTicks) / 8f, 0f, 1f);
            state.scale *= 1f - despawn * despawn * (3f - 2f * despawn);
        }
    }
}
