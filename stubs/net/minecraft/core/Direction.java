// Plain stand-in for Minecraft's net.minecraft.core.Direction: only what this project calls.
package net.minecraft.core;

public class Direction {
    public static class Axis {
        public static class X {}
        public static class Z {}
    }
    public static class AxisDirection {}
    public static class DOWN {}
    public static class EAST {}
    public static class NORTH {}
    public static class Plane {}
    public static class SOUTH {}
    public static class UP {}
    public static class WEST {}
}
