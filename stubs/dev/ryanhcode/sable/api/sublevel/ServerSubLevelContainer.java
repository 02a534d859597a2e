// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** A force-load ticket: its type and the argument it was added with. */
    public record Ticket<T>(SubLevelLoadingTicketType<T> type, T argument) {}

    private final Map<ServerSubLevel, List<Ticket<?>>> tickets = new LinkedHashMap<>();
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap(this);
    private final SubLevelTrackingSystem trackingSystem;

    /** The container starts its level's physics system, whose steps run the tracking. */
    public ServerSubLevelContainer(ServerLevel level) { super(level, 8); trackingSystem = new SubLevelTrackingSystem(level); SubLevelPhysicsSystem.require(level); }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
    @SuppressWarnings("unchecked")
    @Override public List<ServerSubLevel> getAllSubLevels() { return (List<ServerSubLevel>) super.getAllSubLevels(); }
    @Override public ServerSubLevel getSubLevel(UUID id) { return (ServerSubLevel) super.getSubLevel(id); }
    @Override public ServerSubLevel getSubLevel(int x, int z) { return (ServerSubLevel) super.getSubLevel(x, z); }

    /** Makes a new empty sub-level in the first free plot. */
    public ServerSubLevel allocateNewSubLevel(Pose3d pose) { return allocateNewSubLevel(UUID.randomUUID(), pose); }
    /** Makes a new empty sub-level with the given id, as loading a saved one does. */
    public ServerSubLevel allocateNewSubLevel(UUID id, Pose3d pose) {
        int[] slot = freeSlot();
        LevelPlot plot = new LevelPlot(this, slot[0], slot[1]);
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), id, pose, plot);
        add(subLevel, plot);
        return subLevel;
    }
    @Override public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        tickets.remove(subLevel);
        super.removeSubLevel(subLevel, reason);
    }

    /** The plot chunk at a level chunk position, or null. */
    public PlotChunkHolder getChunkHolder(ChunkPos pos) {
        LevelPlot plot = getPlot(pos);
        return plot == null ? null : plot.getChunkHolder(plot.toLocal(pos));
    }

    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T argument) {
        List<Ticket<?>> list = tickets.computeIfAbsent(subLevel, s -> new ArrayList<>());
        Ticket<T> ticket = new Ticket<>(type, argument);
        if (!list.contains(ticket)) list.add(ticket);
    }
    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T argument) {
        List<Ticket<?>> list = tickets.get(subLevel);
        if (list != null && list.remove(new Ticket<>(type, argument)) && list.isEmpty()) tickets.remove(subLevel);
    }
    public Map<ServerSubLevel, List<Ticket<?>>> collectForceLoadTickets() { return tickets; }
    public Set<ServerSubLevel> collectForceLoadedSubLevels() { return new LinkedHashSet<>(tickets.keySet()); }

    public SubLevelHoldingChunkMap getHoldingChunkMap() { return holdingChunkMap; }
    public SubLevelTrackingSystem trackingSystem() { return trackingSystem; }
    public SubLevelPhysicsSystem physicsSystem() { return SubLevelPhysicsSystem.require(getLevel()); }
}
