// Plain stand-in for Minecraft's net.minecraft.client.player.Input: only what this project calls.
package net.minecraft.client.player;

/** The movement keys held this tick and the impulses they give. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
