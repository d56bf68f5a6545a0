// Stand-in for Minecraft's HumanoidRenderState: plain, not the game.
package net.minecraft.client.renderer.entity.state;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
public class HumanoidRenderState extends ArmedEntityRenderState {
    public float swimAmount, speedValue = 1.0F, maxCrossbowChargeDuration, elytraRotX, elytraRotY, elytraRotZ;
    public int ticksUsingItem;
    public HumanoidArm attackArm = HumanoidArm.RIGHT;
    public boolean isCrouching, isFallFlying, isVisuallySwimming, isPassenger, isUsingItem;
    public ItemStack headEquipment = ItemStack.EMPTY, chestEquipment = ItemStack.EMPTY, legsEquipment = ItemStack.EMPTY, feetEquipment = ItemStack.EMPTY;
}
