// Plain stand-in for Minecraft's net.minecraft.world.item.Items: only what this project calls.
package net.minecraft.world.item;

public class Items {
    public static class ARROW {}
    public static class COAL {}
    public static class SHEARS {}
    public static class WHEAT_SEEDS {}
    public static class WHITE_WOOL {}
}
