// Stand-in for FML's IConfigSpec: plain, not the game.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Marks the spec loaded so its values can be read. */
    void load();

    boolean isLoaded();
}
