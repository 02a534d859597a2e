// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The sprites stitched into one atlas; a missing name gets the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setPixelRGBA(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        // Its uvs span the whole 0 to 1 here; Minecraft stitches it among other sprites.
        missingSprite = new TextureAtlasSprite(location, new SpriteContents(MissingTextureAtlasSprite.getLocation(), image), 16, 16, 0, 0);
    }

    public ResourceLocation location() { return location; }
    /** Sprites are stitched by the host's reload; none are read here. */
    @Override public void load(ResourceManager resourceManager) {}
    public TextureAtlasSprite getSprite(ResourceLocation name) { return texturesByName.getOrDefault(name, missingSprite); }
    /** Moves animated sprites to their next frame; the stand-in uploads no frames. */
    public void cycleAnimationFrames() {}
}
