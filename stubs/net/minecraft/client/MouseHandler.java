// Plain stand-in for Minecraft's net.minecraft.client.MouseHandler: only what this project calls.
package net.minecraft.client;

/** Grab state kept; no mouse moves, so accumulated movement is always zero. */
public class MouseHandler {
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove;

    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; ignoreFirstMove = true; }
    public void releaseMouse() { mouseGrabbed = false; }
    public void setIgnoreFirstMove() { ignoreFirstMove = true; }
    /**
     * Does nothing here; the game turns the player by the mouse movement at this point.
     */
    public void handleAccumulatedMovement() {}
}
