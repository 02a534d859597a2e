// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep: only what this project calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public static class Carving {}
    public static class Decoration {
        public static class UNDERGROUND_STRUCTURES {}
    }
}
