// Stand-in for NeoForge's render phase key (where a special submission is drawn): plain, not the game.
package net.neoforged.neoforge.client.submit;

public record RenderPhaseKey(String name) {
}
