// Stand-in for Minecraft's FlyingPathNavigation: plain, not the game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) { super(mob, level); }
    @Override protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new FlyNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    /**
     * Every position counts as a stable destination in this stub; the game's flying navigation
     * instead checks the block at that position.
     */
    @Override public boolean isStableDestination(BlockPos pos) { return true; }
    public void setCanOpenDoors(boolean canOpen) { nodeEvaluator.setCanOpenDoors(canOpen); }
    public void setCanPassDoors(boolean canPass) { nodeEvaluator.setCanPassDoors(canPass); }
}
