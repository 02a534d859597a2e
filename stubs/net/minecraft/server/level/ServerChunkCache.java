// Plain stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what this project calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The chunks of a server level: a chunk is made through the level's generator (biomes, terrain, features) when it is asked for
 * with loading, or when its tickets reach the asked status, and stays made; the chunk map holds a holder for each made chunk.
 */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final DistanceManager distanceManager;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level; this.generator = generator; this.randomState = randomState; this.generatorState = generatorState; this.chunkMap = new ChunkMap(level);
        this.distanceManager = chunkMap.getDistanceManager();
        chunkMap.setServerViewDistance(level.getServer().getPlayerList().getViewDistance());
    }

    /** Makes the chunk: its biomes from the biome source, then the generator's terrain, then its features. */
    LevelChunk generate(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(level, pos);
        generator.createBiomes(randomState, Blender.empty(), level.structureManager(), chunk).join();
        generator.fillFromNoise(Blender.empty(), randomState, level.structureManager(), chunk).join();
        ChunkStatusTasks.generateFeatures(new WorldGenContext(level, generator), new ChunkStep(ChunkStatus.FEATURES), new StaticCache2D<>(), chunk).join();
        return chunk;
    }

    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return holder != null ? holder.getChunkIfPresentUnchecked(status) : load ? level.getChunk(x, z) : null;
    }

    /** The chunk at the status: made now when asked to create it or when its tickets reach the status; otherwise only a made one. */
    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
        runDistanceManagerUpdates();
        boolean reached = distanceManager.getChunkLevel(ChunkPos.asLong(x, z)) <= ChunkLevel.byStatus(status);
        ChunkAccess chunk = getChunk(x, z, status, create || reached);
        return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not there when requested") : ChunkResult.of(chunk));
    }
    @Override public int getLoadedChunksCount() { return level.loadedChunkCount(); }
    /** Lets the waiting ticket changes take effect; answers whether any did. */
    public boolean runDistanceManagerUpdates() { return distanceManager.runAllUpdates(chunkMap); }
    /** The level's chunk work each tick: the ticket changes take effect, the chunk map's unloads run, then its entity tracking. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) { runDistanceManagerUpdates(); chunkMap.tick(hasTimeLeft); chunkMap.tick(); }
    public void save(boolean flush) { runDistanceManagerUpdates(); chunkMap.saveAllChunks(flush); }
    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    /**
     * This is fixed at 0; Minecraft's counts the tasks waiting on its main-thread executor.
     */
    public int getPendingTasksCount() { return 0; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { distanceManager.addRegionTicket(type, pos, distance, value); }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { addRegionTicket(type, pos, distance, value); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { distanceManager.removeRegionTicket(type, pos, distance, value); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { removeRegionTicket(type, pos, distance, value); }

    /**
     * This sends nothing; Minecraft's sends the packet to the players tracking the entity.
     */
    public void broadcast(Entity entity, Packet<?> packet) {}
    public void addEntity(Entity entity) { chunkMap.addEntity(entity); }
    public void removeEntity(Entity entity) { chunkMap.removeEntity(entity); }
    public void move(ServerPlayer player) { chunkMap.move(player); }
    public void setViewDistance(int viewDistance) { chunkMap.setServerViewDistance(viewDistance); }
}
