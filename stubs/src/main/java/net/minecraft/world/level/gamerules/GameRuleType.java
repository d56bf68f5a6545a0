// Stand-in for Minecraft's GameRuleType: plain, not the game.
package net.minecraft.world.level.gamerules;

public enum GameRuleType { INT, BOOL }
