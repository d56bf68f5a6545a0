// Stand-in for Minecraft's BellBlock: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) { super(properties); }
}
