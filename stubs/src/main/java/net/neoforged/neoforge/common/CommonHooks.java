// Stand-in for NeoForge's CommonHooks: plain, not the game.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.EventHooks;

public final class CommonHooks {
    private CommonHooks() {}

    /** An entity may destroy a block that is breakable at all; mobs also need the mobGriefing rule. */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        if (entity instanceof Player) return true;
        return !(level instanceof ServerLevel server) || EventHooks.canEntityGrief(server, entity);
    }
}
