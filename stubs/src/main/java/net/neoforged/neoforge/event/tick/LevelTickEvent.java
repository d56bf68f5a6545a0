// Stand-in for NeoForge's LevelTickEvent: plain, not the game.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    /**
     * Unread here, unlike NeoForge's haveTime() method.
     */
    private final BooleanSupplier haveTime;
    private final Level level;

    protected LevelTickEvent(BooleanSupplier haveTime, Level level) {
        this.haveTime = haveTime;
        this.level = level;
    }

    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }
}
