// Stand-in for Minecraft's Enemy: plain, not the game.
package net.minecraft.world.entity.monster;

public interface Enemy {}
