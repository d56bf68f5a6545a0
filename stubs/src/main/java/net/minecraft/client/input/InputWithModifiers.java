// Stand-in for Minecraft's InputWithModifiers: plain, not the game.
package net.minecraft.client.input;
public interface InputWithModifiers {
    InputWithModifiers NONE = () -> 0;
    int modifiers();
    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
    default boolean hasControlDown() { return (modifiers() & 2) != 0; }
    default boolean hasAltDown() { return (modifiers() & 4) != 0; }
}
