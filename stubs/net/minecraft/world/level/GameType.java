// Plain stand-in for Minecraft's net.minecraft.world.level.GameType: only what this project calls.
package net.minecraft.world.level;

public class GameType {
    public static class CREATIVE {}
    public static class SURVIVAL {}
}
