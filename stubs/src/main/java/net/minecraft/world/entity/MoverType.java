// Stand-in for Minecraft's MoverType: plain, not the game.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
