/*
 * Adds humanoid fields on top of the living-entity state: main arm, pose flags, attack and swim
 * progress, and the chest item. extract fills these after the superclass. The two arm poses and
 * scale are never written here, so they stay at their defaults unless a subclass or caller sets
 * them.
 */
package com.valmetra.client.compat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Shared humanoid fields extracted each frame. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm;
    /**
     * Both poses start at EMPTY. AvatarRenderState overwrites them only when a PlayerRenderer is
     * found.
     */
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public boolean isCrouching, isUsingItem, isFallFlying;
    public boolean isVisuallySwimming, isPassenger;
    public float attackTime, swimAmount, scale = 1.0F;
    public ItemStack chestEquipment;

    @Override
    public void extract(LivingEntity entity, float partialTick) {
        super.extract(entity, partialTick);
        mainArm = entity.m_5737_();
        isCrouching = entity.m_6047_();
        isUsingItem = entity.m_6117_();
        isFallFlying = entity.m_21255_();
        isVisuallySwimming = entity.m_6067_();
        isPassenger = entity.m_20159_();
        // Both progress values are interpolated with the partial tick, the same one the superclass
        // used for position.
        attackTime = entity.m_21324_(partialTick);
        swimAmount = entity.m_20998_(partialTick);
        chestEquipment = entity.m_6844_(EquipmentSlot.CHEST);
    }
}
