// Stand-in for Minecraft's SpawnGroupData: plain, not the game.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
