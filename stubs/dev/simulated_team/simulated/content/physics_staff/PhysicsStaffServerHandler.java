// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/** Per level: which sub-levels players drag with the physics staff, and which are locked in place. */
public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    /** One player dragging one sub-level towards a target pose. */
    public static class DragSession {
        final UUID subLevel;
        final Vector3d localAnchor, target;
        final Quaterniond orientation;

        DragSession(UUID subLevel, Vector3d localAnchor, Vector3d target, Quaterniond orientation) {
            this.subLevel = subLevel; this.localAnchor = localAnchor; this.target = target; this.orientation = orientation;
        }
    }

    private final ServerLevel level;
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();
    private final Set<UUID> locked = new HashSet<>();

    private PhysicsStaffServerHandler(ServerLevel level) { this.level = level; }

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        synchronized (HANDLERS) { return HANDLERS.computeIfAbsent(level, PhysicsStaffServerHandler::new); }
    }

    public void drag(UUID player, UUID subLevel, Vector3d localAnchor, Vector3d target, Quaterniond orientation) {
        draggingSessions.put(player, new DragSession(subLevel, new Vector3d(localAnchor), new Vector3d(target), new Quaterniond(orientation)));
    }
    public void stopDragging(UUID player) { draggingSessions.remove(player); }
    public void toggleLock(UUID subLevel) { if (!locked.remove(subLevel)) locked.add(subLevel); }
    public boolean isLocked(SubLevel subLevel) { return locked.contains(subLevel.getUniqueId()); }
    public void removeLock(SubLevel subLevel) { locked.remove(subLevel.getUniqueId()); }
    protected void applyLockIfNeeded(SubLevel subLevel) {}
}
