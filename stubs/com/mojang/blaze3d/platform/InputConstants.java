// Plain stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: only what this project calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type<T> {}
}
