// Stand-in for Minecraft's ItemCooldowns: plain, not the game. Cooldowns per group (the item id), counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private record Instance(int start, int end) {}
    private final Map<Identifier, Instance> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * This stub always uses the item id; Minecraft takes the group from a use-cooldown component
     * on the stack when one is set.
     */
    public Identifier getCooldownGroup(ItemStack stack) { return stack.getItem().key(); }
    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Instance i = cooldowns.get(getCooldownGroup(stack));
        if (i == null) return 0.0F;
        float total = i.end - i.start, left = i.end - (tickCount + partialTick);
        return Math.clamp(left / total, 0.0F, 1.0F);
    }
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(i -> i.end <= tickCount);
    }
    public void addCooldown(ItemStack stack, int ticks) { addCooldown(getCooldownGroup(stack), ticks); }
    public void addCooldown(Identifier group, int ticks) { cooldowns.put(group, new Instance(tickCount, tickCount + ticks)); }
    public void removeCooldown(Identifier group) { cooldowns.remove(group); }
}
