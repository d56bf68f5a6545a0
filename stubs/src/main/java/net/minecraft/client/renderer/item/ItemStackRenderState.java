// Stand-in for Minecraft's ItemStackRenderState: plain, not the game.
package net.minecraft.client.renderer.item;
public class ItemStackRenderState {
    private boolean empty = true;
    public boolean isEmpty() { return empty; }
    public void clear() { empty = true; }
}
