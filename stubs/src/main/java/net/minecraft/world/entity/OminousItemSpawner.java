// Stand-in for Minecraft's OminousItemSpawner: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class OminousItemSpawner extends Entity {
    public OminousItemSpawner(EntityType<? extends OminousItemSpawner> type, Level level) { super(type, level); }
}
