// Stand-in for Minecraft's PathType: plain, not the game.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), WALKABLE_DOOR(0.0F), TRAPDOOR(0.0F), FENCE(-1.0F), LAVA(-1.0F), WATER(8.0F), DOOR_OPEN(0.0F), DOOR_WOOD_CLOSED(-1.0F);
    private final float malus;
    PathType(float malus) { this.malus = malus; }
}
