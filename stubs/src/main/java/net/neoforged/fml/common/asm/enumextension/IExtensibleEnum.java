// Stand-in for FML's IExtensibleEnum marker: plain, not the game.
package net.neoforged.fml.common.asm.enumextension;

public interface IExtensibleEnum {
}
