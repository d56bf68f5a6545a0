// Stand-in for Minecraft's GroundPathNavigation: plain, not the game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    /**
     * Unused here; the game uses it to end paths before sky-exposed nodes.
     */
    private boolean avoidSun;
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    @Override protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    public void setCanOpenDoors(boolean canOpen) { nodeEvaluator.setCanOpenDoors(canOpen); }
    public void setCanPassDoors(boolean canPass) { nodeEvaluator.setCanPassDoors(canPass); }
}
