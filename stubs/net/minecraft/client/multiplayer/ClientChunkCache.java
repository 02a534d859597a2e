// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client level holds. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    private final int viewRange;

    public ClientChunkCache(ClientLevel level, int viewDistance) { this.level = level; this.viewRange = Math.max(2, viewDistance) + 3; }

    /**
     * load is ignored here; Minecraft gives null for an absent chunk when load is false.
     */
    @Override public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
    /**
     * Reads a chunk packet's sections into the level's chunk at the position. A chunk inside a
     * sub-level's plot joins that plot, as Sable's client does.
     */
    public LevelChunk replaceWithPacketData(int x, int z, net.minecraft.network.FriendlyByteBuf buffer, net.minecraft.nbt.CompoundTag tag,
            java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer) {
        LevelChunk chunk = level.getChunk(x, z);
        chunk.replaceWithPacketData(buffer, tag, consumer);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.getPlot(x, z) instanceof ClientLevelPlot plot && plot.getSubLevel() != null) plot.receivedChunk(new ChunkPos(x, z));
        return chunk;
    }
    @Override public int getLoadedChunksCount() { return level.loadedChunkCount(); }
}
