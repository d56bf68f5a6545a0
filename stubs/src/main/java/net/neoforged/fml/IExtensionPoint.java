// Stand-in for FML's IExtensionPoint marker: plain, not the game.
package net.neoforged.fml;

public interface IExtensionPoint {
}
