// Stand-in for NeoForge's CalculatePlayerTurnEvent: plain, not the game.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }
    public void setMouseSensitivity(double value) { this.mouseSensitivity = value; }
    /**
     * No getter for the cinematic flag exists in this stub, unlike NeoForge's event, which exposes
     * it.
     */
    public void setCinematicCameraEnabled(boolean value) { this.cinematicCameraEnabled = value; }
}
