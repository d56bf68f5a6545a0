// Stand-in for Minecraft's Display: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Display extends Entity {
    public Display(EntityType<? extends Display> type, Level level) { super(type, level); }
}
