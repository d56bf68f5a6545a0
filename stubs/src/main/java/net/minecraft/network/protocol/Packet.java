// Stand-in for Minecraft's Packet: plain, not the game.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
