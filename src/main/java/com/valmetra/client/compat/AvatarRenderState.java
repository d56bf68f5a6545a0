/*
 * Adds player-only render data to the humanoid state: skin texture, slim-arm flag, arm poses taken
 * from the player renderer's model, and one visibility flag per skin overlay part and per parrot
 * shoulder. Everything is refilled on each extract call, after the inherited fields.
 */
package com.valmetra.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;

/** Player-specific render data: skin, arm poses and visible model parts. */
public final class AvatarRenderState extends HumanoidRenderState {
    public ResourceLocation skinTexture;
    public boolean slim;
    public boolean showCape;
    public boolean showJacket;
    public boolean showLeftPants;
    public boolean showRightPants;
    public boolean showLeftSleeve;
    public boolean showRightSleeve;
    public boolean showLeftParrot;
    public boolean showRightParrot;

    @Override
    public void extract(LivingEntity entity, float partial) {
        // The superclass chain runs first, so the living and humanoid fields are already filled
        // when the player-specific fields are added.
        super.extract(entity, partial);
        AbstractClientPlayer player = (AbstractClientPlayer) entity;
        this.skinTexture = player.m_108560_();
        // Only the exact string "slim" sets the flag. Any other model name, including an empty
        // one, leaves it false.
        this.slim = player.m_108564_().equals("slim");
        EntityRenderer<? super AbstractClientPlayer> renderer =
                Minecraft.m_91087_().m_91290_().m_114382_(player);
        // Arm poses are copied only when the renderer is a PlayerRenderer. Otherwise leftArmPose
        // and rightArmPose keep their previous values, which are EMPTY on a new state or the last
        // frame's values on a reused one.
        if (renderer instanceof PlayerRenderer avatar) {
            // These values are read from the renderer's model as it currently stands. They are not
            // computed for this player here.
            leftArmPose = ((PlayerModel<?>) avatar.m_7200_()).f_102815_;
            rightArmPose = ((PlayerModel<?>) avatar.m_7200_()).f_102816_;
        }
        // Each overlay flag mirrors the player's own model-part setting, so a part hidden in the
        // skin customisation options comes out false.
        showCape = player.m_36170_(PlayerModelPart.CAPE);
        showJacket = player.m_36170_(PlayerModelPart.JACKET);
        showLeftPants = player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        showRightPants = player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        showLeftSleeve = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        showRightSleeve = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        showLeftParrot = !player.m_36331_().m_128456_();
        showRightParrot = !player.m_36332_().m_128456_();
    }
}
