// Stand-in for Minecraft's LivingEntityRenderState: plain, not the game.
package net.minecraft.client.renderer.entity.state;
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, deathTime, walkAnimationPos, walkAnimationSpeed, wornHeadAnimationPos;
    public float scale = 1.0F, ageScale = 1.0F;
    public boolean isUpsideDown, isFullyFrozen, isBaby, isInWater, isAutoSpinAttack, hasRedOverlay, isInvisibleToPlayer;
    public net.minecraft.core.Direction bedOrientation;
    public net.minecraft.world.entity.Pose pose = net.minecraft.world.entity.Pose.STANDING;
    public boolean hasPose(net.minecraft.world.entity.Pose pose) { return this.pose == pose; }
}
