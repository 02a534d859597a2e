// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** The ropes of a server level, by id; an added rope goes to the level's physics system. */
public class ServerLevelRopeManager {
    private static final Map<ServerLevel, ServerLevelRopeManager> MANAGERS = new WeakHashMap<>();
    private final ServerLevel level;
    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();
    private final ServerRopeTrackingSystem trackingSystem;
    private static boolean listening;

    private ServerLevelRopeManager(ServerLevel level) { this.level = level; this.trackingSystem = new ServerRopeTrackingSystem(level); }

    /** The ropes of a level; the first call starts ticking the rope tracking of every level that has ropes. */
    public static ServerLevelRopeManager getOrCreate(ServerLevel level) {
        synchronized (MANAGERS) {
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LevelTickEvent.Post.class,
                        e -> { if (e.getLevel() instanceof ServerLevel server) getOrCreate(server).getTrackingSystem().tick(); });
            }
            return MANAGERS.computeIfAbsent(level, ServerLevelRopeManager::new);
        }
    }

    public ServerRopeTrackingSystem getTrackingSystem() { return trackingSystem; }

    public Collection<ServerRopeStrand> getAllStrands() { return strands.values(); }
    public ServerRopeStrand getStrand(UUID id) { return strands.get(id); }
    public void addStrand(ServerRopeStrand strand) { strands.put(strand.getUUID(), strand); SubLevelPhysicsSystem.require(level).addObject(strand); }
    public void removeStrand(ServerRopeStrand strand) { strands.remove(strand.getUUID()); SubLevelPhysicsSystem.require(level).removeObject(strand); }
}
