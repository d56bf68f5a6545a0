// Stand-in for Minecraft's Avatar (the humanoid base of players): plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
    @Override public HumanoidArm getMainArm() { return mainArm; }
    public net.minecraft.world.entity.player.PlayerSkin getSkin() { return net.minecraft.world.entity.player.PlayerSkin.defaultSkin(getUUID()); }
    public boolean isModelPartShown(net.minecraft.world.entity.player.PlayerModelPart part) { return true; }
}
