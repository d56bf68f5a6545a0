// Stand-in for Minecraft's Heightmap: plain, not the game.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()), WORLD_SURFACE(s -> !s.isAir()), OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion), MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * This stub counts leaves too, unlike the game, where this type skips them.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || !s.getFluidState().isEmpty());
        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
