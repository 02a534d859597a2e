// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The mouse turns the player: sensitivity and cinematic smoothing may be changed. */
public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) { this.mouseSensitivity = mouseSensitivity; this.cinematicCameraEnabled = cinematicCameraEnabled; }

    public double getMouseSensitivity() { return mouseSensitivity; }

    public void setMouseSensitivity(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }

    public void setCinematicCameraEnabled(boolean cinematicCameraEnabled) { this.cinematicCameraEnabled = cinematicCameraEnabled; }
}
