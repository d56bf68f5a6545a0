// Stand-in for NeoForge's Dist: plain, not the game.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

}
