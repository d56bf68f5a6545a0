// Stand-in for Minecraft's BlockItem: plain, not the game. Used on a block, it places its block against the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    /** Places the block into the air next to the clicked face; on the server NeoForge's EntityPlaceEvent may refuse it (the block is taken back). */
    @Override public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos against = context.getClickedPos(), pos = against.relative(context.getClickedFace());
        BlockState old = level.getBlockState(pos), placed = block.defaultBlockState();
        if (!old.isAir() || !level.setBlock(pos, placed, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        if (!level.isClientSide() && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, level.getBlockState(against), context.getPlayer())).isCanceled()) {
            level.setBlock(pos, old, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
