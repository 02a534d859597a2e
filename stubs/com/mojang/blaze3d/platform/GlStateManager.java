// Plain stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: only what this project calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * The GL calls that the client's code mixes with its own: buffer names, buffer and vertex array
 * bindings go to the window's (headless) context; textures, programs and pixel storage do nothing.
 */
public class GlStateManager {
    public static int _glGenBuffers() { return GL15.glGenBuffers(); }
    public static void _bindTexture(int texture) {}
    public static void _glBindBuffer(int target, int buffer) { GL15.glBindBuffer(target, buffer); }
    public static void _glBindVertexArray(int array) { GL30.glBindVertexArray(array); }
    public static void _glUseProgram(int program) {}
    public static void _pixelStore(int name, int value) {}
}
