// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.joml.Quaterniond;
import org.joml.Vector3d;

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

    private static boolean listening;

    /** The physics of a level; the first call starts stepping every server level after its tick. */
    public static SubLevelPhysicsSystem require(ServerLevel level) {
        synchronized (SYSTEMS) {
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LevelTickEvent.Post.class,
                        e -> { if (e.getLevel() instanceof ServerLevel server) require(server).tick(TIME_STEP); });
            }
            return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
        }
    }

    public static final double TIME_STEP = 0.05;

    /**
     * One step: the ticket manager tickets the chunks under the bodies; each body has its level tick (which may remove it), its pre-physics step and takes its queued forces, then moves by its velocities (no gravity or
     * contact forces are modelled) and tells its collision-callback blocks of the terrain they
     * moved into; then the other physics objects step, and the tracking system sends the new poses.
     */
    public void tick(double dt) {
        ticketManager.update(level);
        for (ServerSubLevel body : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (body.isRemoved()) continue;
            body.tick();
            if (body.isRemoved()) continue;
            body.updateLastPose();
            body.prePhysicsTick(this, RigidBodyHandle.of(body), dt);
            body.applyQueuedForces(this, RigidBodyHandle.of(body), dt);
            body.logicalPose().position().fma(dt, body.latestLinearVelocity);
            Vector3d w = body.latestAngularVelocity;
            if (w.lengthSquared() > 0) body.logicalPose().orientation().premul(new Quaterniond().integrate(dt, w.x, w.y, w.z)).normalize();
            body.updateBoundingBox();
            collide(body);
        }
        for (ArbitraryPhysicsObject object : List.copyOf(objects)) object.prePhysicsTick(this, level, dt);
        SubLevelContainer.getContainer(level).trackingSystem().tick(SubLevelContainer.getContainer(level));
    }

    /**
     * Each callback block of a moving body whose centre moved into another level block with a
     * collision shape this step hears of it, with the speed of that point (linear plus turning).
     */
    private void collide(ServerSubLevel body) {
        if (body.latestLinearVelocity.lengthSquared() + body.latestAngularVelocity.lengthSquared() == 0) return;
        body.getPlot().forEachSolidBlock((x, y, z) -> {
            BlockPos pos = new BlockPos(x, y, z);
            if (!(level.getBlockState(pos).getBlock() instanceof BlockSubLevelCollisionCallback block)) return;
            Vector3d local = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
            Vector3d point = body.logicalPose().transformPosition(local, new Vector3d());
            BlockPos hit = BlockPos.containing(point.x, point.y, point.z);
            Vector3d before = body.lastPose().transformPosition(local, new Vector3d());
            if (hit.equals(BlockPos.containing(before.x, before.y, before.z))
                    || level.getBlockState(hit).getCollisionShape(level, hit).isEmpty()) return;
            Vector3d speed = new Vector3d(body.latestAngularVelocity).cross(new Vector3d(point).sub(body.logicalPose().position()))
                    .add(body.latestLinearVelocity);
            block.sable$getCallback().sable$onCollision(pos, null, point, speed.length());
        });
    }

    /** A block of a body's plot changed: the body is weighed again (its mass and centre of mass). */
    public void updateMassDataFromBlockChange(SubLevel body, BlockPos pos, BlockState oldState, BlockState newState, boolean update) {
        // A body not weighed yet (still being built) is weighed when its builder asks.
        if (!(body instanceof ServerSubLevel server) || server.getSelfMassTracker().getMass() == 0) return;
        server.buildMassTracker();
        if (update) server.updateMergedMassData(1.0f);
    }

    public ServerLevel getLevel() { return level; }
    public PhysicsPipeline getPipeline() { return pipeline; }
    public PhysicsChunkTicketManager getTicketManager() { return ticketManager; }
    /** Adds an object for the physics steps. */
    public void addObject(ArbitraryPhysicsObject object) { objects.add(object); ticketManager.add(object); object.onAddition(this); }
    public boolean removeObject(ArbitraryPhysicsObject object) { return objects.remove(object); }
}
