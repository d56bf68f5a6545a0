// Stand-in for Minecraft's MemoryModuleType: plain, not the game.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    /**
     * The game's ANGRY_AT holds a UUID, not a Boolean.
     */
    public static final MemoryModuleType<Boolean> ANGRY_AT = new MemoryModuleType<>("angry_at");
    private final String name;
    public MemoryModuleType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
