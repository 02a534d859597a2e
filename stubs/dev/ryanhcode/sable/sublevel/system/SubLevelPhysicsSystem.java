// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import net.minecraft.server.level.ServerLevel;

import java.util.Map;
import java.util.WeakHashMap;

/** The physics of one server level. */
public class SubLevelPhysicsSystem {
    private static final Map<ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();
    private final ServerLevel level;
    private final PhysicsPipeline pipeline = new RapierPhysicsPipeline();

    private SubLevelPhysicsSystem(ServerLevel level) { this.level = level; }

    public static SubLevelPhysicsSystem require(ServerLevel level) {
        synchronized (SYSTEMS) { return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new); }
    }

    public ServerLevel getLevel() { return level; }
    public PhysicsPipeline getPipeline() { return pipeline; }
}
