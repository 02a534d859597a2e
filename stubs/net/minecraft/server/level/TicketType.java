// Plain stand-in for Minecraft's net.minecraft.server.level.TicketType: only what this project calls.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = create("portal", Comparator.<BlockPos>comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX), 300L);

    public static final TicketType<ChunkPos> PLAYER = create("player", Comparator.comparingLong(ChunkPos::toLong));

    private final String name;
    /**
     * The stored comparator and timeout are never read here, while Minecraft uses them to order
     * tickets and to expire them.
     */
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, long timeout) { return new TicketType<>(name, comparator, timeout); }

    @Override public String toString() { return name; }
}
