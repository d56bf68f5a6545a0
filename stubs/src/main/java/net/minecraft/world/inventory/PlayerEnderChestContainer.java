// Stand-in for Minecraft's PlayerEnderChestContainer: plain, not the game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
