// Plain stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) { super(useDepth); resize(width, height, clearError); }
}
