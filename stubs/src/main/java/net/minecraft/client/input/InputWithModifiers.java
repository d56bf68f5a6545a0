// Stand-in for Minecraft's InputWithModifiers: plain, not the game.
package net.minecraft.client.input;
public interface InputWithModifiers {
    InputWithModifiers NONE = () -> 0;
    int modifiers();
}
