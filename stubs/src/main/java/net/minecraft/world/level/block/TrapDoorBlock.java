// Stand-in for Minecraft's TrapDoorBlock: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
