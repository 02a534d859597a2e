// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only what this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** The textures registered by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unregistered location gives null here, while Minecraft loads that texture from resources
     * on demand.
     */
    public AbstractTexture getTexture(ResourceLocation location) { return byPath.get(location); }

    public void release(ResourceLocation location) { AbstractTexture texture = byPath.remove(location); if (texture != null) texture.close(); }
}
