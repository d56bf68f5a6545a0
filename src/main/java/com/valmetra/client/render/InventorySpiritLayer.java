/*
 * Adds a player render layer that draws the inventory spirit mesh attached to the torso. The
 * render state modifier copies the entity's INVENTORY_SPIRIT_VISIBLE attachment into the state
 * under WORN each time the state is extracted. submit reads only that state value, never the
 * entity, to decide whether to draw.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.power.ModAttachments;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/** Draws the inventory spirit on the player's body while its visibility attachment is set. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InventorySpiritLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * This render-state key carries the visibility flag, and a missing value reads as false.
     */
    static final ContextKey<Boolean> WORN =
            new ContextKey<>(ValmeTra.id("inventory_spirit"));

    public InventorySpiritLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            AvatarRenderState state, float netYaw, float pitch) {
        // Invisible players and players without the flag get nothing drawn.
        if (state.isInvisible || !state.getRenderDataOrDefault(WORN, false)) return;
        pose.pushPose();
        // Root and then body transforms are applied so the mesh follows the torso's position and
        // rotation.
        getParentModel().root().translateAndRotate(pose);
        getParentModel().body.translateAndRotate(pose);
        float age = state.ageInTicks;
        GojoLayers.submit(collector, pose,
                RenderTypes.entityCutout(BlueSphereLayer.WHITE), 1,
                (submittedPose, consumer) ->
                        InventorySpiritModel.draw(consumer, new PoseStack() {{
                            last().set(submittedPose);
                        }}, light, age, true, 1));
        pose.popPose();
    }

    @SubscribeEvent
    public static void modifier(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(
                    T entity, AvatarRenderState state) {
                // Runs for every avatar each time its render state is extracted, so a change to
                // the attachment shows on the next extracted frame.
                state.setRenderData(WORN,
                        entity.getData(ModAttachments.INVENTORY_SPIRIT_VISIBLE));
            }
        });
    }
}
