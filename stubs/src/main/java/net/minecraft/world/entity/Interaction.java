// Stand-in for Minecraft's Interaction: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<? extends Interaction> type, Level level) { super(type, level); }
}
