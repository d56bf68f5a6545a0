// Stand-in for Minecraft's Creeper: plain, not the game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    private int swell;
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    public void setSwellDir(int dir) { swellDir = dir; }
    /**
     * It swells but never explodes here.
     */
    @Override public void tick() {
        swell = Math.max(0, Math.min(30, swell + swellDir));
        super.tick();
    }
}
