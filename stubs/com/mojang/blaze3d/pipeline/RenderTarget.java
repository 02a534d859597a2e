// Plain stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

/** Sizes and clear colour kept as state; no framebuffer exists, so ids stay -1. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) { this.width = this.viewWidth = width; this.height = this.viewHeight = height; }
    public void destroyBuffers() {}
    public void setClearColor(float red, float green, float blue, float alpha) { clearChannels[0] = red; clearChannels[1] = green; clearChannels[2] = blue; clearChannels[3] = alpha; }
    public void clear(boolean clearError) {}
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
