// Plain stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what this project calls.
package net.minecraft.world.level.block;

public class Blocks {
    public static class AIR {}
    public static class BLUE_ICE {}
    public static class CHEST {}
    public static class END_STONE {}
    public static class GLOWSTONE {}
    public static class GRAVEL {}
    public static class IRON_BLOCK {}
    public static class IRON_DOOR {}
    public static class IRON_TRAPDOOR {}
    public static class MUD {}
    public static class NETHERRACK {}
    public static class OAK_PLANKS {}
    public static class OAK_TRAPDOOR {}
    public static class RED_CONCRETE {}
    public static class SNOW {}
    public static class STONE {}
    public static class WATER {}
}
