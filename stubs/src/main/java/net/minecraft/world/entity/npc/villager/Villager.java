// Stand-in for Minecraft's Villager: plain, not the game.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    /** A villager thinks with its brain. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override protected void customServerAiStep(ServerLevel level) { ((net.minecraft.world.entity.ai.Brain) getBrain()).tick(level, this); }
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
}
