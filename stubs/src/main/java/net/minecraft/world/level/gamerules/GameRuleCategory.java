// Stand-in for Minecraft's GameRuleCategory: plain, not the game.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }
