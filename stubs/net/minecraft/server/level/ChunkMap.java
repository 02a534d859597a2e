// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    protected final ServerLevel level;
    private final DistanceManager distanceManager = new DistanceManager();

    private final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    /** Chunks that no ticket reaches any more, to be unloaded. */
    private final LongLinkedOpenHashSet toDrop = new LongLinkedOpenHashSet();
    /** The unloads of the holders in pendingUnloads, run in order. */
    private final Queue<Runnable> unloadQueue = new ArrayDeque<>();
    private int serverViewDistance;
    /** The ticket that each player holds: at its chunk, of the view distance it was made with. */
    private final Map<ServerPlayer, PlayerTicket> playerTickets = new HashMap<>();

    private record PlayerTicket(ChunkPos pos, int distance) {}

    /** Each entity of the level, by id, with the players it is sent to. */
    private final Map<Integer, TrackedEntity> entityMap = new HashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** A holder for each chunk that the level has loaded. */
    protected Iterable<ChunkHolder> getChunks() {
        List<ChunkHolder> out = new ArrayList<>();
        for (LevelChunk chunk : level.loadedChunks()) out.add(holders.computeIfAbsent(chunk.getPos().toLong(), k -> new ChunkHolder(chunk)));
        return out;
    }

    /**
     * Queues the unload of a holder waiting in pendingUnloads: the holder leaves the chunk system if it
     * still waits there then. The chunk's blocks stay with the level, which keeps every chunk it made.
     */
    private void scheduleUnload(long pos, ChunkHolder holder) { unloadQueue.add(() -> { if (pendingUnloads.remove(pos, holder)) holders.remove(pos, holder); }); }

    /** A chunk's ticket level changed: past the loading range it is to be dropped, else it stays. */
    void updateChunkScheduling(long pos, int newLevel) { if (newLevel > ChunkLevel.MAX_LEVEL) toDrop.add(pos); else toDrop.remove(pos); }

    protected void tick(BooleanSupplier hasMoreTime) { processUnloads(hasMoreTime); }

    /** While there is time, the dropped chunks' holders wait for unload; then the queued unloads run. */
    protected void processUnloads(BooleanSupplier hasMoreTime) {
        for (LongIterator it = toDrop.iterator(); it.hasNext() && hasMoreTime.getAsBoolean(); ) {
            long pos = it.nextLong();
            it.remove();
            ChunkHolder holder = holders.get(pos);
            if (holder != null) { pendingUnloads.put(pos, holder); scheduleUnload(pos, holder); }
        }
        Runnable unload;
        while ((unload = unloadQueue.poll()) != null) unload.run();
    }

    /** Chunks are not written to disk by this stand-in; a flushing save runs every waiting unload. */
    protected void saveAllChunks(boolean flush) { if (flush) processUnloads(() -> true); }

    protected ChunkHolder getVisibleChunkIfPresent(long pos) {
        LevelChunk chunk = level.loadedChunk(pos);
        return chunk == null ? null : holders.computeIfAbsent(pos, k -> new ChunkHolder(chunk));
    }

    public DistanceManager getDistanceManager() { return distanceManager; }

    protected void setServerViewDistance(int viewDistance) { serverViewDistance = viewDistance; }

    /** A spectator generates no chunks unless the game rule lets spectators do so. */
    protected boolean skipPlayer(ServerPlayer player) {
        return player.isSpectator() && !level.getGameRules().getBoolean(GameRules.RULE_SPECTATORSGENERATECHUNKS);
    }

    /** Moves the player's ticket to its chunk and the current view distance; a skipped or removed player holds none. */
    public void move(ServerPlayer player) {
        PlayerTicket held = playerTickets.get(player);
        PlayerTicket wanted = player.isRemoved() || player.level() != level || skipPlayer(player) ? null : new PlayerTicket(player.chunkPosition(), serverViewDistance);
        if (java.util.Objects.equals(held, wanted)) return;
        if (held != null) distanceManager.removeRegionTicket(TicketType.PLAYER, held.pos(), held.distance(), held.pos());
        if (wanted != null) distanceManager.addRegionTicket(TicketType.PLAYER, wanted.pos(), wanted.distance(), wanted.pos());
        if (wanted != null) playerTickets.put(player, wanted); else playerTickets.remove(player);
    }

    /** Starts tracking an entity that joined the level; the players in range are paired at once. */
    protected void addEntity(Entity entity) {
        // A second add is ignored here; Minecraft throws IllegalStateException for an entity that
        // is already tracked.
        if (entityMap.containsKey(entity.getId())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
    }

    /** Stops tracking an entity that left the level; the players that saw it are unpaired. */
    protected void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.getId());
        if (tracked != null) tracked.broadcastRemoved();
    }

    /** The entity tracking of one tick: each tracked entity checks which players see it. */
    protected void tick() { for (TrackedEntity tracked : List.copyOf(entityMap.values())) tracked.updatePlayers(level.players()); }

    /** One entity and the connections of the players it is paired with; it is seen within the view distance. */
    class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        final Set<ServerPlayerConnection> seenBy = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        TrackedEntity(Entity entity) { this.entity = entity; this.serverEntity = new ServerEntity(entity); }

        /** Pairs the player when it is in the entity's level within the view distance (horizontally), else unpairs it. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity || player.connection == null) return;
            // Every entity type uses the full view distance here; Minecraft also caps it by the
            // type's own tracking range.
            double range = serverViewDistance * 16, dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            if (player.level() == entity.level() && !player.isRemoved() && dx * dx + dz * dz <= range * range) {
                if (seenBy.add(player.connection)) serverEntity.addPairing(player);
            } else if (seenBy.remove(player.connection)) serverEntity.removePairing(player);
        }

        public void updatePlayers(List<ServerPlayer> players) { for (ServerPlayer player : List.copyOf(players)) updatePlayer(player); }

        public void broadcastRemoved() { for (ServerPlayerConnection connection : List.copyOf(seenBy)) serverEntity.removePairing(connection.getPlayer()); }
    }
}
