// Plain stand-in for Minecraft's net.minecraft.client.renderer.Sheets: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    /**
     * Minecraft uses an item culling type; this uses entityTranslucent.
     */
    public static RenderType translucentCullBlockSheet() { return RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS); }
}
