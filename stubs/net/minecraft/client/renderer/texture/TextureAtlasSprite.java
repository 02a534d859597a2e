// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's place in its atlas, kept as uv bounds. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0, u1, v0, v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation; this.contents = contents; this.x = x; this.y = y;
        u0 = (float) x / atlasWidth; u1 = (float) (x + contents.width()) / atlasWidth;
        v0 = (float) y / atlasHeight; v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() { return contents; }
    public int getX() { return x; }
    public int getY() { return y; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
}
