// Stand-in for Minecraft's NeutralMob: plain, not the game.
package net.minecraft.world.entity;

public interface NeutralMob {}
