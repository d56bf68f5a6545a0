// Stand-in for Minecraft's FogType: plain, not the game.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, ATMOSPHERIC, NONE }
