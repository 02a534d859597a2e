// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The plot of a client sub-level: its chunks are the client level's chunks that the server sent for it. */
public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(SubLevelContainer container, int plotX, int plotZ) { super(container, plotX, plotZ); }

    /** A chunk packet for a chunk of this plot arrived: the chunk joins the plot, its sections are drawn again and the bounds follow. */
    public void receivedChunk(ChunkPos global) {
        if (getChunk(toLocal(global)) == null) newEmptyChunk(global);
        ClientSubLevel subLevel = (ClientSubLevel) getSubLevel();
        if (subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) {
            data.resize();
            LevelChunk chunk = getChunk(toLocal(global));
            for (int y = chunk.getMinSection(); y < chunk.getMaxSection(); y++) data.setDirty(global.x, y, global.z, false);
        }
        updateBoundingBox();
        subLevel.forceUpdateBounds();
    }
}
