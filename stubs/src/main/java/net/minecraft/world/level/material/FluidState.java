// Stand-in for Minecraft's FluidState: plain, not the game.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid fluid, int amount, boolean source) { this.fluid = fluid; this.amount = amount; this.source = source; }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid.isEmpty(); }
    public boolean isSource() { return source && !isEmpty(); }
    public int getAmount() { return amount; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid other) { return fluid == other; }
    public float getOwnHeight() { return amount / 9.0F; }
    /** Full height when the same fluid lies above, otherwise amount/9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0f;
        return level.getFluidState(pos.above()).getType().isSame(fluid) ? 1.0F : getOwnHeight();
    }
    public BlockState createLegacyBlock() {
        // Gives the block's default state whatever the amount, unlike the game, which sets the
        // block's level from the amount and falling flag.
        return fluid == Fluids.WATER ? Blocks.WATER.defaultBlockState() : fluid == Fluids.LAVA ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    @Override public String toString() { return fluid + "[" + amount + (source ? ",source" : "") + "]"; }
}
