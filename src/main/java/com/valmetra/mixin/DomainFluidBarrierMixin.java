/*
 * Stops fluids from flowing into positions that DomainTerrain marks as fluid-blocking, by forcing
 * FlowingFluid's holdability check to false on the server before vanilla evaluates it.
 */
package com.valmetra.mixin;

import com.valmetra.domain.DomainTerrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FlowingFluid.class)
abstract class DomainFluidBarrierMixin {
    /** Keeps fluids out of positions that domain terrain blocks. */
    @Inject(method = "canHoldSpecificFluid", at = @At("HEAD"), cancellable = true)
    private static void valmetra$keepVoidDry(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid,
            CallbackInfoReturnable<Boolean> result) {
        // Only ServerLevel getters are checked, so on the client and in other BlockGetter views
        // vanilla decides.
        if (level instanceof ServerLevel server && DomainTerrain.blocksFluid(server, pos)) {
            // Setting the value at HEAD cancels the vanilla check, so the fluid cannot spread into
            // pos whatever block state is there.
            result.setReturnValue(false);
        }
    }
}
