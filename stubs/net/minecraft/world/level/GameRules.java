// Plain stand-in for Minecraft's net.minecraft.world.level.GameRules: only what this project calls.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {}
    public static class IntegerValue {}
}
