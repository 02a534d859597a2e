// Plain stand-in for Mojang's com.mojang.math.Axis: only what this project calls.
package com.mojang.math;

public class Axis {
    public static class XP {}
    public static class YP {}
}
