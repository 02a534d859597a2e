// Plain stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only what this project calls.
package net.minecraft.client.renderer;

/** Packs block and sky light into one int; no lightmap texture exists. */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 15; }
    public static int sky(int packed) { return packed >>> 20 & 15; }

    public void turnOnLightLayer() {}

    @Override
    public void close() {}
}
