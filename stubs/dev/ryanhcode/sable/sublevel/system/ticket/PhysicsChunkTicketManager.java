// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager: only what this project calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import net.minecraft.world.level.Level;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Keeps the chunks under physics objects loaded; an object is loaded once it has been added. */
public class PhysicsChunkTicketManager {
    private final Set<ArbitraryPhysicsObject> objects = Collections.newSetFromMap(new WeakHashMap<>());

    public void add(ArbitraryPhysicsObject object) { objects.add(object); }
    public boolean wouldBeLoaded(Level level, ArbitraryPhysicsObject object) { return objects.contains(object); }
}
