// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager: only what this project calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the chunks under physics objects loaded: an object is loaded once it has been added, and
 * each live sub-level holds a ticket on the level chunk at its position.
 */
public class PhysicsChunkTicketManager {
    private static final TicketType<ChunkPos> PHYSICS = TicketType.create("sable_physics", Comparator.comparingLong(ChunkPos::toLong));
    private final Set<ArbitraryPhysicsObject> objects = Collections.newSetFromMap(new WeakHashMap<>());
    private Set<ChunkPos> ticketed = new HashSet<>();

    public void add(ArbitraryPhysicsObject object) { objects.add(object); }
    public boolean wouldBeLoaded(Level level, ArbitraryPhysicsObject object) { return objects.contains(object); }

    /** Tickets the chunk under each live sub-level of the level; chunks that no sub-level is over any more lose theirs. */
    public void update(ServerLevel level) {
        Set<ChunkPos> wanted = new HashSet<>();
        for (ServerSubLevel body : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (body.isRemoved()) continue;
            var p = body.logicalPose().position();
            wanted.add(new ChunkPos((int) Math.floor(p.x()) >> 4, (int) Math.floor(p.z()) >> 4));
        }
        for (ChunkPos pos : ticketed) if (!wanted.contains(pos)) level.getChunkSource().removeRegionTicket(PHYSICS, pos, 0, pos);
        for (ChunkPos pos : wanted) if (!ticketed.contains(pos)) level.getChunkSource().addRegionTicket(PHYSICS, pos, 0, pos);
        ticketed = wanted;
    }
}
