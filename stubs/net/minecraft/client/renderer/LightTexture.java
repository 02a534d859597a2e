// Plain stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Packs block and sky light into one int; the lightmap's pixels are kept, never uploaded. */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    /** Column: block light, row: sky light. */
    private final NativeImage lightPixels = new NativeImage(16, 16, false);

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 15; }
    public static int sky(int packed) { return packed >>> 20 & 15; }

    /**
     * Binds nothing; Minecraft binds the lightmap as a shader texture here.
     */
    public void turnOnLightLayer() {}

    /** Each pixel grey at the brighter of its block light and its sky light dimmed by the level's sky brightness. */
    public void updateLightTexture(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float skyBrightness = level.getSkyDarken(partialTick);
        for (int sky = 0; sky < 16; sky++) for (int block = 0; block < 16; block++) {
            int grey = (int) (Math.max(block / 15.0F, sky / 15.0F * skyBrightness) * 255.0F);
            lightPixels.setPixelRGBA(block, sky, 0xFF000000 | grey << 16 | grey << 8 | grey);
        }
    }

    @Override
    public void close() {}
}
