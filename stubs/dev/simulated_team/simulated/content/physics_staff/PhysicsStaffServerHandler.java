// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/** Per level: which sub-levels players drag with the physics staff, and which are locked in place. */
public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();
    private static boolean listening;

    /**
     * One player dragging one sub-level: each physics step the body gets the velocities that bring
     * its anchor to the goal (relative to the player's eye) and its orientation to the target.
     */
    public static class DragSession {
        private final UUID player;
        private final ServerSubLevel subLevel;
        private final Vector3d localAnchor;
        private final Vector3d playerRelativeGoal;
        private final Quaterniond orientation;
        private boolean markedForRemoval;

        DragSession(UUID player, ServerSubLevel subLevel, Vector3d localAnchor, Vector3d playerRelativeGoal, Quaterniond orientation) {
            this.player = player; this.subLevel = subLevel; this.localAnchor = localAnchor; this.playerRelativeGoal = playerRelativeGoal; this.orientation = orientation;
        }

        /** One physics step of the drag; a session whose player or body is gone ends. */
        public void physicsTick(SubLevelPhysicsSystem physicsSystem) {
            Player holder = physicsSystem.getLevel().getPlayerByUUID(player);
            RigidBodyHandle body = RigidBodyHandle.of(subLevel);
            if (holder == null || body == null || !body.isValid()) { markForRemoval(); return; }
            Vec3 eye = holder.getEyePosition();
            Vector3d goal = new Vector3d(eye.x, eye.y, eye.z).add(playerRelativeGoal);
            Vector3d anchor = subLevel.logicalPose().transformPosition(new Vector3d(localAnchor));
            Vector3d linear = goal.sub(anchor).div(SubLevelPhysicsSystem.TIME_STEP);
            AxisAngle4d turn = new AxisAngle4d().set(new Quaterniond(orientation).mul(new Quaterniond(subLevel.logicalPose().orientation()).conjugate()));
            double angle = turn.angle > Math.PI ? turn.angle - 2 * Math.PI : turn.angle;
            Vector3d angular = new Vector3d(turn.x, turn.y, turn.z).mul(angle / SubLevelPhysicsSystem.TIME_STEP);
            body.addLinearAndAngularVelocity(linear.sub(body.getLinearVelocity(new Vector3d())), angular.sub(body.getAngularVelocity(new Vector3d())));
        }

        private void markForRemoval() { markedForRemoval = true; }

        /** The drag lets go; it holds no joint here, so the body keeps the velocities it has. */
        public void onRemoved() {}
    }

    private final ServerLevel level;
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();
    private final Set<UUID> locked = new HashSet<>();

    private PhysicsStaffServerHandler(ServerLevel level) { this.level = level; }

    /** The handler of a level; the first call starts stepping the drags of every level after its tick. */
    public static PhysicsStaffServerHandler get(ServerLevel level) {
        synchronized (HANDLERS) {
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LevelTickEvent.Post.class,
                        e -> { if (e.getLevel() instanceof ServerLevel server) get(server).physicsTick(SubLevelPhysicsSystem.require(server)); });
            }
            return HANDLERS.computeIfAbsent(level, PhysicsStaffServerHandler::new);
        }
    }

    /** The player starts dragging the sub-level with that id, if it is one of this level's. */
    public void drag(UUID player, UUID subLevel, Vector3d localAnchor, Vector3d target, Quaterniond orientation) {
        if (!(SubLevelContainer.getContainer(level).getSubLevel(subLevel) instanceof ServerSubLevel body)) return;
        stopDragging(player);
        draggingSessions.put(player, new DragSession(player, body, new Vector3d(localAnchor), new Vector3d(target), new Quaterniond(orientation)));
    }
    public void stopDragging(UUID player) { DragSession session = draggingSessions.remove(player); if (session != null) session.onRemoved(); }
    /** One physics step of each drag; the sessions that ended are dropped. */
    public void physicsTick(SubLevelPhysicsSystem physicsSystem) {
        for (DragSession session : List.copyOf(draggingSessions.values())) session.physicsTick(physicsSystem);
        draggingSessions.values().removeIf(session -> session.markedForRemoval);
    }
    public void toggleLock(UUID subLevel) { if (!locked.remove(subLevel)) locked.add(subLevel); }
    public boolean isLocked(SubLevel subLevel) { return locked.contains(subLevel.getUniqueId()); }
    public void removeLock(SubLevel subLevel) { locked.remove(subLevel.getUniqueId()); }
    protected void applyLockIfNeeded(SubLevel subLevel) {}
}
