// Stand-in for Minecraft's HumanoidMobRenderer: plain, not the game (its layers: the items in hand).
package net.minecraft.client.renderer.entity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>> extends MobRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        // Only the item-in-hand layer is added, unlike the game, which also adds head and wings
        // layers.
        addLayer(new net.minecraft.client.renderer.entity.layers.ItemInHandLayer<>(this));
    }
    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractHumanoidRenderState(entity, state, partialTick);
    }
    public static void extractHumanoidRenderState(net.minecraft.world.entity.LivingEntity entity, HumanoidRenderState state, float partialTick) {
        state.isCrouching = entity.isCrouching();
        state.isFallFlying = entity.isFallFlying();
        state.isPassenger = entity.isPassenger();
        state.isUsingItem = entity.isUsingItem();
        state.mainArm = entity.getMainArm();
        state.attackTime = entity.getAttackAnim(partialTick);
        state.rightHandItemStack = entity.getItemBySlot(state.mainArm == HumanoidArm.RIGHT ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        state.leftHandItemStack = entity.getItemBySlot(state.mainArm == HumanoidArm.RIGHT ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
        // Only EMPTY or ITEM is chosen, unlike the game, which also picks poses for item use such
        // as bows and crossbows.
        state.rightArmPose = state.rightHandItemStack.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = state.leftHandItemStack.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST);
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS);
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET);
    }
}
