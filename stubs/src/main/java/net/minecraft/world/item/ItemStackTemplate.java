// Stand-in for Minecraft's ItemStackTemplate (an immutable item + count + components): plain, not the game.
package net.minecraft.world.item;

public final class ItemStackTemplate {
    private final ItemStack stack;
    public ItemStackTemplate(ItemStack stack) { this.stack = stack.copy(); }
    public static ItemStackTemplate of(ItemStack stack) { return new ItemStackTemplate(stack); }
    public Item item() { return stack.getItem(); }
    public int count() { return stack.getCount(); }
    public ItemStack create() { return stack.copy(); }
}
