// Plain stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: only what this project calls.
package com.mojang.blaze3d.platform;

/** No GL context exists: state calls do nothing; buffer names are handed out in turn. */
public class GlStateManager {
    private static int nextBuffer = 1;

    /** A buffer name not handed out before, as GL gives one. */
    public static synchronized int _glGenBuffers() { return nextBuffer++; }
    public static void _bindTexture(int texture) {}
    public static void _glBindBuffer(int target, int buffer) {}
    public static void _glBindVertexArray(int array) {}
    public static void _glUseProgram(int program) {}
    public static void _pixelStore(int name, int value) {}
}
