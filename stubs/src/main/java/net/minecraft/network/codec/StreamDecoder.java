// Stand-in for Minecraft's StreamDecoder: plain, not the game.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
