// Stand-in for Minecraft's Brain: plain, not the game (memories; a tick forgets the entities that are gone).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    public Brain() {}
    public <U> void setMemory(MemoryModuleType<U> type, U value) { if (value == null) memories.remove(type); else memories.put(type, value); }
    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) { setMemory(type, (U) value.orElse(null)); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
    /** One tick of thinking: memories of entities that died or left are forgotten. */
    public void tick(ServerLevel level, E owner) {
        memories.values().removeIf(v -> v instanceof net.minecraft.world.entity.Entity e && (!e.isAlive() || e.level() != level));
    }
}
