// Stand-in for Minecraft's Position: plain, not the game.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
