// Stand-in for Minecraft's AgeableMob: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    /**
     * Age is never set here, so isBaby stays false, unlike the game.
     */
    private int age;
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);
    public boolean isBaby() { return age < 0; }
}
