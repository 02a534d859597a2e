// Plain stand-in for Minecraft's net.minecraft.server.level.DistanceManager: only what this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk tickets and the level each gives: a region ticket of radius r at a chunk gives it level 33 - r, one more a chunk
 * farther out (a lower level loads the chunk further). The stand-in works the levels out when asked, so no update is pending.
 */
public class DistanceManager {
    private record Ticket(TicketType<?> type, int level, Object value) {}

    private final Map<Long, List<Ticket>> tickets = new HashMap<>();

    <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>()).add(new Ticket(type, 33 - radius, value));
    }

    <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        List<Ticket> at = tickets.get(pos.toLong());
        if (at == null) return;
        at.remove(new Ticket(type, 33 - radius, value));
        if (at.isEmpty()) tickets.remove(pos.toLong());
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
