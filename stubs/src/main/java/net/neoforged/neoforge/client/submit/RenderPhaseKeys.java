// Stand-in for NeoForge's RenderPhaseKeys: plain, not the game.
package net.neoforged.neoforge.client.submit;

public final class RenderPhaseKeys {
    private RenderPhaseKeys() {}

    public static final RenderPhaseKey SOLID = new RenderPhaseKey("solid");
    public static final RenderPhaseKey AFTER_TERRAIN = new RenderPhaseKey("after_terrain");
    public static final RenderPhaseKey TRANSLUCENT = new RenderPhaseKey("translucent");
}
