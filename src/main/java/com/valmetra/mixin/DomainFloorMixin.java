/*
 * Extends the block collision shapes a level reports for a box. Vanilla's shapes go first through
 * DomainBarriers.floors, and that result then goes through ShrineCollision.shapes, and the final
 * iterable replaces the original.
 */
package com.valmetra.mixin;

import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.ShrineCollision;

import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CollisionGetter.class)
interface DomainFloorMixin {
    /** Adds domain floors and shrine shapes to a level's block collisions. */
    @Inject(method = "getBlockCollisionsFromContext", at = @At("RETURN"), cancellable = true)
    private void valmetra$floor(CollisionContext context, AABB box, CallbackInfoReturnable<Iterable<VoxelShape>> result) {
        // Collision getters that are not a Level keep vanilla's shapes.
        if (this instanceof Level level) {
            // The colliding entity is passed only when the context is entity-based; otherwise
            // DomainBarriers.floors receives null.
            result.setReturnValue(ShrineCollision.shapes(level, box,
                    DomainBarriers.floors(level, box, result.getReturnValue(),
                    context instanceof EntityCollisionContext entityContext ? entityContext.getEntity() : null)));
        }
    }
}
