// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;
import net.minecraft.server.level.ServerLevel;

import java.util.ArrayList;
import java.util.List;

import java.util.Map;
import java.util.WeakHashMap;

/** The physics of one server level. */
public class SubLevelPhysicsSystem {
    private static final Map<ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();
    private final ServerLevel level;
    private final PhysicsPipeline pipeline = new RapierPhysicsPipeline();
    private final PhysicsChunkTicketManager ticketManager = new PhysicsChunkTicketManager();
    private final List<ArbitraryPhysicsObject> objects = new ArrayList<>();

    private SubLevelPhysicsSystem(ServerLevel level) { this.level = level; }

    public static SubLevelPhysicsSystem require(ServerLevel level) {
        synchronized (SYSTEMS) { return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new); }
    }

    public ServerLevel getLevel() { return level; }
    public PhysicsPipeline getPipeline() { return pipeline; }
    public PhysicsChunkTicketManager getTicketManager() { return ticketManager; }
    /** Adds an object for the physics steps. */
    public void addObject(ArbitraryPhysicsObject object) { objects.add(object); ticketManager.add(object); object.onAddition(this); }
    public boolean removeObject(ArbitraryPhysicsObject object) { return objects.remove(object); }
}
