// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

/**
 * Only byte sizes are kept here; Minecraft's formats also list their elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
    public static final VertexFormat POSITION = new VertexFormat(12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(28);
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);
}
