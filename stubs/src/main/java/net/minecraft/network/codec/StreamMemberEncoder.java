// Stand-in for Minecraft's StreamMemberEncoder: plain, not the game.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
