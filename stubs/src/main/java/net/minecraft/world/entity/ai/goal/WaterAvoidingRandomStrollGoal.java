// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: plain, not the game.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float probability;
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 0.001F); }
    /**
     * Strolls exactly as its parent; the game's version picks land positions through
     * LandRandomPos, using this probability.
     */
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float probability) { super(mob, speed); this.probability = probability; }
}
