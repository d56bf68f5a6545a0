// Stand-in for Minecraft's PlayerModelType: plain, not the game.
package net.minecraft.world.entity.player;

public enum PlayerModelType { WIDE, SLIM }
