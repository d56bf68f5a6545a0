// Stand-in for NeoForge's EventHooks: plain, not the game.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

public final class EventHooks {
    private EventHooks() {}

    /** Whether the entity may change blocks: the mobGriefing game rule decides. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
