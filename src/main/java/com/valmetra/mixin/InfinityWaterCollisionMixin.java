/*
 * Gives water a solid top for players who have InfinityWaterWalking enabled. When such a player's
 * collision context asks a liquid block for its shape, the topmost water block returns a box as
 * tall as its fluid level, as long as the player is above that box.
 */
package com.valmetra.mixin;

import com.valmetra.ability.InfinityWaterWalking;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
abstract class InfinityWaterCollisionMixin {
    /** Makes the top water surface solid for a water-walking player standing above it. */
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void valmetra$waterSurface(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> result) {
        // Non-entity contexts, non-players and players without water walking fall through to
        // vanilla's liquid collision shape.
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof Player player)
                || !InfinityWaterWalking.enabled(player)) {
            return;
        }

        FluidState fluid = state.getFluidState();
        // Only the surface block counts: if water sits directly above pos, the block is submerged
        // and keeps vanilla's shape.
        if (fluid.is(FluidTags.WATER) && !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
            // The height follows the fluid level. For example, a source block with no water above
            // gives a box from 0 to about 0.89 rather than 1.
            VoxelShape shape = Shapes.box(0, 0, 0, 1, fluid.getHeight(level, pos), 1);
            // The box is returned only while the player is above its top; a player already below
            // the surface keeps vanilla's shape and is not pushed up.
            if (context.isAbove(shape, pos, false)) {
                result.setReturnValue(shape);
            }
        }
    }
}
