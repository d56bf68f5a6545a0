// Stand-in for Minecraft's BlockDisplayContext: plain, not the game.
package net.minecraft.client.renderer.block.model;
public final class BlockDisplayContext {
    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
