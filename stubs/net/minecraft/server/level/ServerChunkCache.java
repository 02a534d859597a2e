// Plain stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what this project calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunks of a server level: every chunk is made on demand by the level; tickets are counted, not acted on. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final Map<Long, Integer> tickets = new HashMap<>();
    private final DistanceManager distanceManager;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level; this.generator = generator; this.randomState = randomState; this.generatorState = generatorState; this.chunkMap = new ChunkMap(level);
        this.distanceManager = chunkMap.getDistanceManager();
    }

    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
    @Override public int getLoadedChunksCount() { return level.loadedChunkCount(); }
    /** The chunk, made now if asked and missing, as a finished future: the stand-in makes chunks on the spot. */
    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
        return CompletableFuture.completedFuture(ChunkResult.of(getChunk(x, z, status, create)));
    }
    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public int getPendingTasksCount() { return 0; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.merge(pos.toLong(), 1, Integer::sum); }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { addRegionTicket(type, pos, distance, value); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.computeIfPresent(pos.toLong(), (k, n) -> n > 1 ? n - 1 : null); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { removeRegionTicket(type, pos, distance, value); }

    public void broadcast(Entity entity, Packet<?> packet) {}
    public void move(ServerPlayer player) {}
}
