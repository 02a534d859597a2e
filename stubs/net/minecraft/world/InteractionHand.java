// Plain stand-in for Minecraft's net.minecraft.world.InteractionHand: only what this project calls.
package net.minecraft.world;

public class InteractionHand {
    public static class MAIN_HAND {}
}
