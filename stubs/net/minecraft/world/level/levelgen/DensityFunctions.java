// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions: only what this project calls.
package net.minecraft.world.level.levelgen;

public class DensityFunctions {
    public static class BeardifierMarker {}
    public static class BeardifierOrMarker {}
    public static class HolderHolder {}
    public static class MarkerOrMarked {}
    public static class Spline {
        public static class Coordinate {}
        public static class Point {}
    }
}
