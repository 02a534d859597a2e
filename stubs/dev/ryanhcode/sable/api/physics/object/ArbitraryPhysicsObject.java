// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject: only what this project calls.
package dev.ryanhcode.sable.api.physics.object;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;

/** Something other than a sub-level that the physics system steps. */
public interface ArbitraryPhysicsObject {
    void onAddition(SubLevelPhysicsSystem system);
    void prePhysicsTick(SubLevelPhysicsSystem system, ServerLevel level, double timeStep);
}
