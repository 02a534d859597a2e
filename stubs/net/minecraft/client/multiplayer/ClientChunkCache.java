// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client level holds. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    private final int viewRange;

    public ClientChunkCache(ClientLevel level, int viewDistance) { this.level = level; this.viewRange = Math.max(2, viewDistance) + 3; }

    @Override public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
    /** No chunk packet arrives here: the level's own chunk stands for the one the packet would fill. */
    public LevelChunk replaceWithPacketData(int x, int z, net.minecraft.network.FriendlyByteBuf buffer, net.minecraft.nbt.CompoundTag tag,
            java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer) { return level.getChunk(x, z); }
    @Override public int getLoadedChunksCount() { return level.loadedChunkCount(); }
}
