// Plain stand-in for Minecraft's net.minecraft.client.renderer.PostChain: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post effect chain: its passes and the screen size it was set to; nothing is drawn. */
public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.screenWidth = screenTarget.viewWidth;
        this.screenHeight = screenTarget.viewHeight;
    }

    public void resize(int width, int height) { screenWidth = width; screenHeight = height; }
    /** Nothing is drawn. */
    public void process(float partialTick) {}

    @Override
    public void close() { passes.clear(); }
}
