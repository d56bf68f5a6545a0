// Stand-in for Minecraft's ExplosionDamageCalculator: plain, not the game.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState block, FluidState fluid) {
        // Any fluid counts as 100 here, while the game asks the fluid state for its own
        // resistance.
        return block.isAir() && fluid.isEmpty() ? Optional.empty()
                : Optional.of(Math.max(block.getBlock().getExplosionResistance(), fluid.isEmpty() ? 0f : 100f));
    }
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) { return true; }
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }
    /** Vanilla's falloff: impact = (1 - distance/diameter) * exposure; damage = (impact^2 + impact)/2 * 7 * diameter + 1. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
        float diameter = explosion.radius() * 2.0F;
        Vec3 center = explosion.center();
        double dist = Math.sqrt(entity.distanceToSqr(center)) / diameter;
        double impact = (1.0 - dist) * exposure;
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
