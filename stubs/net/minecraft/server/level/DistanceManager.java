// Plain stand-in for Minecraft's net.minecraft.server.level.DistanceManager: only what this project calls.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk tickets and the level each gives: a region ticket of radius r at a chunk gives it level 33 - r, one more a chunk
 * farther out (a lower level loads the chunk further). An added or removed ticket takes effect when the updates run.
 */
public class DistanceManager {
    /** Every chunk that the stand-in has loaded ticks the entities in it. */
    public boolean inEntityTickingRange(long chunk) { return true; }

    private record Ticket(TicketType<?> type, int level, Object value) {}

    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private final ChunkTicketTracker ticketTracker = new ChunkTicketTracker();
    private final Set<Long> chunksToUpdate = new HashSet<>();

    /** Ticket changes waiting to take effect, applied in order. */
    class ChunkTicketTracker {
        private final Queue<Runnable> waiting = new ArrayDeque<>();

        /** Applies at most max waiting changes and answers how much of max is left. */
        int runDistanceUpdates(int max) {
            int applied = 0;
            for (Runnable change; applied < max && (change = waiting.poll()) != null; applied++) change.run();
            return max - applied;
        }
    }

    <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long at = pos.toLong();
        // An equal ticket added twice is stored twice here, so it needs two removals; Minecraft
        // keeps one.
        ticketTracker.waiting.add(() -> { tickets.computeIfAbsent(at, k -> new ArrayList<>()).add(new Ticket(type, 33 - radius, value)); chunksToUpdate.add(at); });
    }

    <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long at = pos.toLong();
        ticketTracker.waiting.add(() -> {
            List<Ticket> here = tickets.get(at);
            if (here != null && here.remove(new Ticket(type, 33 - radius, value))) chunksToUpdate.add(at);
            if (here != null && here.isEmpty()) tickets.remove(at);
        });
    }

    /** Runs the waiting ticket changes; answers whether any chunk's tickets changed. */
    public boolean runAllUpdates(ChunkMap chunkMap) {
        ticketTracker.runDistanceUpdates(Integer.MAX_VALUE);
        if (chunksToUpdate.isEmpty()) return false;
        for (long chunk : chunksToUpdate) chunkMap.updateChunkScheduling(chunk, getChunkLevel(chunk));
        chunksToUpdate.clear();
        return true;
    }

    /** The lowest level any ticket gives the chunk, or past the loading range when none reaches it. */
    int getChunkLevel(long chunk) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk), best = ChunkLevel.MAX_LEVEL + 1;
        for (Map.Entry<Long, List<Ticket>> e : tickets.entrySet()) {
            int distance = Math.max(Math.abs(ChunkPos.getX(e.getKey()) - x), Math.abs(ChunkPos.getZ(e.getKey()) - z));
            for (Ticket t : e.getValue()) best = Math.min(best, t.level() + distance);
        }
        return best;
    }
}
