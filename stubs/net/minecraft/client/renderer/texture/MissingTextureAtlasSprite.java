// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() { return MISSING_TEXTURE_LOCATION; }
}
