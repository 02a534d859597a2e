// Plain stand-in for Minecraft's net.minecraft.world.level.ClipContext: only what this project calls.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
        public static class OUTLINE {}
    }
    public static class Fluid {
        public static class NONE {}
    }
}
