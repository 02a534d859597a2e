// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: only what this project calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Four vertices of eight ints each (x, y, z as float bits, colour, u, v as float bits, light, normal). */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices; this.tintIndex = tintIndex; this.direction = direction; this.sprite = sprite; this.shade = shade; this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    public int[] getVertices() { return vertices; }
    public boolean isTinted() { return tintIndex != -1; }
    public int getTintIndex() { return tintIndex; }
    public Direction getDirection() { return direction; }
    public TextureAtlasSprite getSprite() { return sprite; }
    public boolean isShade() { return shade; }
    public boolean hasAmbientOcclusion() { return hasAmbientOcclusion; }
}
