// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.LevelPlot: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One square of plot chunks, (1 << PLOT_LOG) chunks a side, that holds the blocks of one sub-level. */
public class LevelPlot {
    private final SubLevelContainer container;
    private final int plotX, plotZ;
    /** This plot's place on the container's grid. */
    public final ChunkPos plotPos;
    private final Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();
    private final List<BlockSubLevelLiftProvider.LiftProviderContext> liftProviders = new ArrayList<>();
    private final List<Object> contraptions = new ArrayList<>();
    private BoundingBox3i boundingBox;
    private SubLevel subLevel;

    public LevelPlot(SubLevelContainer container, int plotX, int plotZ) {
        this.container = container; this.plotX = plotX; this.plotZ = plotZ; this.plotPos = new ChunkPos(plotX, plotZ);
        int cx = getCenterChunk().getMiddleBlockX(), cz = getCenterChunk().getMiddleBlockZ();
        this.boundingBox = new BoundingBox3i(cx, 0, cz, cx, 0, cz);
    }

    public void setSubLevel(SubLevel subLevel) { this.subLevel = subLevel; }
    public SubLevel getSubLevel() { return subLevel; }
    public int getPlotX() { return plotX; }
    public int getPlotZ() { return plotZ; }
    public int getMinChunkX() { return container.plotChunkX(plotX); }
    public int getMinChunkZ() { return container.plotChunkZ(plotZ); }

    public ChunkPos getCenterChunk() {
        int half = 1 << (SubLevelContainer.PLOT_LOG - 1);
        return new ChunkPos(getMinChunkX() + half, getMinChunkZ() + half);
    }
    /** Chunk position relative to this plot's first chunk. */
    public ChunkPos toLocal(ChunkPos global) { return new ChunkPos(global.x - getMinChunkX(), global.z - getMinChunkZ()); }
    public ChunkPos toGlobal(ChunkPos local) { return new ChunkPos(local.x + getMinChunkX(), local.z + getMinChunkZ()); }

    public PlotChunkHolder getChunkHolder(ChunkPos local) { return chunks.get(local); }
    public LevelChunk getChunk(ChunkPos local) { PlotChunkHolder h = chunks.get(local); return h == null ? null : h.getChunk(); }
    public Collection<PlotChunkHolder> getLoadedChunks() { return chunks.values(); }
    /** Adds an empty chunk at the given level chunk position. */
    public void newEmptyChunk(ChunkPos global) {
        chunks.put(toLocal(global), new PlotChunkHolder(this, global, container.getLevel().getChunk(global.x, global.z)));
    }

    /** Visits the level position of every block of the plot that is not air. */
    public void forEachSolidBlock(BlockVisitor visitor) {
        for (PlotChunkHolder holder : chunks.values()) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == null || sections[i].hasOnlyAir()) continue;
                int baseY = chunk.getMinBuildHeight() + (i << 4);
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                    if (!sections[i].getBlockState(x, y, z).isAir()) visitor.visit(holder.getPos().getMinBlockX() + x, baseY + y, holder.getPos().getMinBlockZ() + z);
            }
        }
    }
    /** Shrinks or grows the bounds to the blocks that are there; an empty plot keeps a one-block box at its centre. */
    public void updateBoundingBox() {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        forEachSolidBlock((x, y, z) -> {
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
        });
        if (b[0] <= b[3]) boundingBox = new BoundingBox3i(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
    /** Grows the bounds to hold the given block. */
    public void expandIfNecessary(BlockPos pos) {
        BoundingBox3i o = boundingBox;
        boundingBox = new BoundingBox3i(Math.min(o.minX, pos.getX()), Math.min(o.minY, pos.getY()), Math.min(o.minZ, pos.getZ()),
                Math.max(o.maxX, pos.getX()), Math.max(o.maxY, pos.getY()), Math.max(o.maxZ, pos.getZ()));
    }
    public BlockPos getCenterBlock() {
        ChunkPos c = getCenterChunk();
        return new BlockPos(c.getMinBlockX(), (boundingBox.minY + boundingBox.maxY) / 2, c.getMinBlockZ());
    }
    public LevelLightEngine getLightEngine() { return container.getLevel().getLightEngine(); }
    public interface BlockVisitor { void visit(int x, int y, int z); }

    public BoundingBox3ic getBoundingBox() { return boundingBox; }
    public void setBoundingBox(BoundingBox3ic box) { this.boundingBox = new BoundingBox3i(box); }

    public List<BlockSubLevelLiftProvider.LiftProviderContext> getLiftProviders() { return liftProviders; }
    public List<Object> getContraptions() { return contraptions; }
    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() { return new EmbeddedPlotLevelAccessor(this); }
    public SubLevelContainer getContainer() { return container; }
}
