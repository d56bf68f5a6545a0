// Stand-in for NeoForge's ComputeFovModifierEvent: plain, not the game.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class ComputeFovModifierEvent extends Event {
    private final Player player;
    /**
     * The starting modifier is stored but has no getter in this stub, unlike NeoForge's
     * getFovModifier.
     */
    private final float fovModifier;
    private final float fovScale;
    private float newFovModifier;

    public ComputeFovModifierEvent(Player player, float fovModifier, float fovScale) {
        this.player = player;
        this.fovModifier = this.newFovModifier = fovModifier;
        this.fovScale = fovScale;
    }

    public Player getPlayer() { return player; }
    public float getFovScale() { return fovScale; }
    public float getNewFovModifier() { return newFovModifier; }
    public void setNewFovModifier(float value) { this.newFovModifier = value; }
}
