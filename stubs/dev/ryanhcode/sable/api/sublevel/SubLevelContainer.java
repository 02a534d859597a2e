// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.SubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The sub-levels of one level. Their plots lie on a grid of (1 << getLogSideLength()) squares a side that
 * starts at chunk (ORIGIN_CHUNK, ORIGIN_CHUNK); each plot is (1 << PLOT_LOG) chunks a side.
 */
public abstract class SubLevelContainer {
    public static final int ORIGIN_CHUNK = 1 << 20;
    public static final int PLOT_LOG = 6;
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Level level;
    private final int logSideLength;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    protected final LevelPlot[] plots;

    protected SubLevelContainer(Level level, int logSideLength) {
        this.level = level; this.logSideLength = logSideLength; this.plots = new LevelPlot[1 << (2 * logSideLength)];
    }

    /**
     * The container of a server or client level (other levels have none); one is made the first time
     * a level is asked for, and then ForgeSableSubLevelContainerReadyEvent is posted on the game bus.
     */
    public static SubLevelContainer getContainer(Level level) {
        if (level == null) return null;
        SubLevelContainer container;
        synchronized (CONTAINERS) {
            container = CONTAINERS.get(level);
            if (container != null) return container;
            if (level instanceof ClientLevel c) container = new ClientSubLevelContainer(c);
            else if (level instanceof ServerLevel server) container = new ServerSubLevelContainer(server);
            else return null;
            CONTAINERS.put(level, container);
        }
        NeoForge.EVENT_BUS.post(new ForgeSableSubLevelContainerReadyEvent(level, container));
        return container;
    }
    public static ServerSubLevelContainer getContainer(ServerLevel level) { return (ServerSubLevelContainer) getContainer((Level) level); }
    public static ClientSubLevelContainer getContainer(ClientLevel level) { return (ClientSubLevelContainer) getContainer((Level) level); }

    public Level getLevel() { return level; }
    public int getLogSideLength() { return logSideLength; }
    public int plotChunkX(int plotX) { return ORIGIN_CHUNK + (plotX << PLOT_LOG); }
    public int plotChunkZ(int plotZ) { return ORIGIN_CHUNK + (plotZ << PLOT_LOG); }

    public List<? extends SubLevel> getAllSubLevels() { return new ArrayList<>(subLevels.values()); }
    public SubLevel getSubLevel(UUID id) { return subLevels.get(id); }
    /** The sub-level in the plot at grid position (x, z), or null. */
    public SubLevel getSubLevel(int x, int z) { LevelPlot p = plotAt(x, z); return p == null ? null : subLevels.get(p.getSubLevel().getUniqueId()); }

    public boolean inBounds(int chunkX, int chunkZ) {
        int side = 1 << (logSideLength + PLOT_LOG);
        return chunkX >= ORIGIN_CHUNK && chunkZ >= ORIGIN_CHUNK && chunkX < ORIGIN_CHUNK + side && chunkZ < ORIGIN_CHUNK + side;
    }
    public boolean inBounds(ChunkPos pos) { return inBounds(pos.x, pos.z); }
    public boolean inBounds(BlockPos pos) { return inBounds(new ChunkPos(pos)); }

    /** The plot holding the given chunk, or null. */
    public LevelPlot getPlot(int chunkX, int chunkZ) {
        return inBounds(chunkX, chunkZ) ? plotAt((chunkX - ORIGIN_CHUNK) >> PLOT_LOG, (chunkZ - ORIGIN_CHUNK) >> PLOT_LOG) : null;
    }
    public LevelPlot getPlot(ChunkPos pos) { return getPlot(pos.x, pos.z); }

    protected LevelPlot plotAt(int x, int z) {
        return x < 0 || z < 0 || x >= 1 << logSideLength || z >= 1 << logSideLength ? null : plots[x << logSideLength | z];
    }
    /** The first free grid slot, as {x, z}. */
    protected int[] freeSlot() {
        for (int i = 0; i < plots.length; i++) if (plots[i] == null) return new int[] {i >> logSideLength, i & ((1 << logSideLength) - 1)};
        throw new IllegalStateException("no free sub-level plot");
    }
    protected void add(SubLevel subLevel, LevelPlot plot) {
        plots[plot.getPlotX() << logSideLength | plot.getPlotZ()] = plot;
        plot.setSubLevel(subLevel);
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    /** Takes a loaded sub-level out of the list, keeping its plot; false if it was not loaded. */
    public boolean detach(SubLevel subLevel) { return subLevels.remove(subLevel.getUniqueId(), subLevel); }
    public void attach(SubLevel subLevel) { if (!subLevel.isRemoved()) subLevels.put(subLevel.getUniqueId(), subLevel); }

    /** Removes the sub-level in the plot at grid position (x, z). */
    public void removeSubLevel(int x, int z, SubLevelRemovalReason reason) {
        LevelPlot p = plotAt(x, z);
        if (p != null) removeSubLevel(p.getSubLevel(), reason);
    }
    /** The plot chunk at a level chunk position, or null. */
    public LevelChunk getChunk(ChunkPos pos) {
        LevelPlot plot = getPlot(pos);
        return plot == null ? null : plot.getChunk(plot.toLocal(pos));
    }

    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) return;
        LevelPlot plot = subLevel.getPlot();
        plots[plot.getPlotX() << logSideLength | plot.getPlotZ()] = null;
        // The plot's chunks unload with it: their block entities are removed.
        for (PlotChunkHolder holder : plot.getLoadedChunks()) for (BlockEntity be : List.copyOf(holder.getChunk().getBlockEntities().values())) be.setRemoved();
        subLevel.markRemoved();
    }
}
