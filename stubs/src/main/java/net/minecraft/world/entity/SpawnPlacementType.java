// Stand-in for Minecraft's SpawnPlacementType: plain, not the game.
package net.minecraft.world.entity;

public interface SpawnPlacementType {}
