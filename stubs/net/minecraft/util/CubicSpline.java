// Plain stand-in for Minecraft's net.minecraft.util.CubicSpline: only what this project calls.
package net.minecraft.util;

public class CubicSpline<T, U> {
    public static @interface Constant {}
    public static class Multipoint<T, U> {}
}
