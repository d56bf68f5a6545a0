// Stand-in for Minecraft's CloudStatus: plain, not the game.
package net.minecraft.client;
public enum CloudStatus { OFF, FAST, FANCY }
