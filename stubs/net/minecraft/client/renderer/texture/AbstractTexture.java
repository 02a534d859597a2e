// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture name handed out from a counter, as the driver would; no GPU texture exists. */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() { if (id == -1) id = NEXT_ID.getAndIncrement(); return id; }
    /**
     * Only forgets the id; Minecraft also deletes the texture.
     */
    public void releaseId() { id = -1; }
    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }
    public void bind() {}
    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() {}
}
