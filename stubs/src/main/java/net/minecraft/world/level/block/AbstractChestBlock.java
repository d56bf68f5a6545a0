// Stand-in for Minecraft's AbstractChestBlock: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractChestBlock<E extends BlockEntity> extends Block {
    protected AbstractChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
