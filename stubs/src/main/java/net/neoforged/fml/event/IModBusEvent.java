// Stand-in for FML's IModBusEvent marker (events posted on the mod bus): plain, not the game.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
