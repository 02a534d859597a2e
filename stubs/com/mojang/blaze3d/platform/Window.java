// Plain stand-in for Mojang's com.mojang.blaze3d.platform.Window: only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.Optional;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

/**
 * The window's sizes and gui scale kept as plain state; no native window exists. As the host's
 * window does, it makes the OpenGL context current on the client's thread, so the GL calls of the
 * client's code have a context: here a headless one with no surface (Mesa's surfaceless EGL
 * platform, drawn by its software rasterizer), of which nothing is shown.
 */
public class Window {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;
    private boolean fullscreen;
    private Optional<VideoMode> preferredFullscreenVideoMode = Optional.empty();

    public Window() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, 0L, 0L, EGL.getFunctionProvider().getFunctionAddress("eglGetPlatformDisplay"));
            PointerBuffer config = stack.mallocPointer(1);
            if (display == 0L || !EGL10.eglInitialize(display, stack.mallocInt(1), stack.mallocInt(1)) || !EGL12.eglBindAPI(EGL14.EGL_OPENGL_API)
                    || !EGL10.eglChooseConfig(display, stack.ints(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_NONE), config, stack.mallocInt(1)))
                throw new IllegalStateException("No headless OpenGL display: EGL error " + Integer.toHexString(EGL10.eglGetError()));
            long context = EGL10.eglCreateContext(display, config.get(0), EGL10.EGL_NO_CONTEXT, stack.ints(EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 2,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL10.EGL_NONE));
            if (context == EGL10.EGL_NO_CONTEXT || !EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context))
                throw new IllegalStateException("No headless OpenGL context: EGL error " + Integer.toHexString(EGL10.eglGetError()));
            GL.createCapabilities();
        }
    }

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Equal to the framebuffer size here; Minecraft's window keeps the two apart.
     */
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    /** The largest scale up to the asked one (0 for no limit) that leaves at least 320 by 240 gui pixels. */
    public int calculateScale(int asked, boolean forceUnicode) {
        int scale = 1;
        while (scale != asked && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public boolean isFullscreen() { return fullscreen; }
    /**
     * Leaving fullscreen keeps the mode's size, where Minecraft's window goes back to its windowed
     * size.
     */
    public void toggleFullScreen() {
        fullscreen = !fullscreen;
        preferredFullscreenVideoMode.filter(mode -> fullscreen).ifPresent(mode -> { width = mode.getWidth(); height = mode.getHeight(); });
    }
    public void setWindowed(int width, int height) { this.width = width; this.height = height; fullscreen = false; }
    public void setPreferredFullscreenVideoMode(Optional<VideoMode> mode) { preferredFullscreenVideoMode = mode; }
}
