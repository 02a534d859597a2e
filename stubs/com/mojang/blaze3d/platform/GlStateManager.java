// Plain stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: only what this project calls.
package com.mojang.blaze3d.platform;

/** No GL context exists: state calls do nothing. */
public class GlStateManager {
    public static void _bindTexture(int texture) {}
    public static void _glBindBuffer(int target, int buffer) {}
    public static void _glBindVertexArray(int array) {}
    public static void _glUseProgram(int program) {}
    public static void _pixelStore(int name, int value) {}
}
