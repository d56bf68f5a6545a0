/*
 * Draws trim geometry over the player's body when the chest slot holds one of five sorcerer robes,
 * using the robe to select a variant of the "robe_trims" Blockbench model. The first robe that
 * matches wins; any other chest item, or an invisible player, draws nothing. The pose is moved to
 * the model's root and body so the trims follow the body's animation.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SorcererEquipment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Draws the trims of a worn sorcerer robe on the player's body; the robe in
 * the chest slot picks which trim variant of the "robe_trims" model is drawn.
 */
public final class RobeTrimLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
  public RobeTrimLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

  @Override
  public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                     AvatarRenderState state, float yaw, float pitch) {
    if (state.isInvisible) return;
    var chest = state.chestEquipment;
    String slot;
    if (chest.is(SorcererEquipment.MAHITO_ROBE.get())) slot = "mahito";
    else if (chest.is(SorcererEquipment.URAUME_ROBE.get())) slot = "uraume";
    else if (chest.is(SorcererEquipment.GETO_ROBE.get())) slot = "geto";
    else if (chest.is(SorcererEquipment.DABURA_ROBE.get())) slot = "dabura";
    else if (chest.is(SorcererEquipment.CHOSO_ROBE.get())) slot = "choso";
    else return;
    // Pushed so the root and body transforms do not leak into later layers; popped after
    // submission.
    poses.pushPose();
    getParentModel().root().translateAndRotate(poses);
    getParentModel().body.translateAndRotate(poses);
    GojoLayers.submit(collector, poses,
        RenderTypes.entityCutout(ValmeTra.id("textures/entity/robe_weave.png")),
        (out, buffer) -> BlockbenchModel.emit("robe_trims", slot, out, buffer, light, 1f));
    poses.popPose();
  }
}
