// Plain stand-in for Minecraft's net.minecraft.world.Difficulty: only what this project calls.
package net.minecraft.world;

public class Difficulty {
    public static class NORMAL {}
    public static class PEACEFUL {}
}
