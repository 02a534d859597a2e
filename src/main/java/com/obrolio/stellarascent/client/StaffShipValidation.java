/*
 * Runs a live check of a physics-staff lock on a craft in space, driven by the client tick and
 * returning true once it passes. Each call posts one task to the integrated server, and the task
 * does the real work on the server thread. The first task builds a one-block craft high above the
 * player. Later tasks act on a count of runs (serverTicks): push, drag and lock the craft, carry
 * it through the frame gateway, check that it holds still, then unlock it and check that it moves.
 * The static fields are shared between both threads, and the server reports its result through
 * done and failure.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Live client transcript for locking, moving, reactivating, and frame-transferring Simulated crafts. */
final class StaffShipValidation {
    private static int ticks;
    private static boolean started;
    private static volatile boolean done;
    private static volatile Throwable failure;
    private static ServerSubLevel ship;
    private static Vector3d anchor;
    private static int serverTicks;

    static boolean tick(Minecraft mc) {
        // When this system property is set, the surface check in StartupShipValidation runs
        // instead and none of the code below executes.
        if (Boolean.getBoolean("stellarascent.hugeClientStaffSurface")) return StartupShipValidation.tick(mc);
        // A throwable stored by a server task is rethrown here on the client thread, wrapped, so
        // the failure is not lost.
        if (failure != null) throw new IllegalStateException("Staff lock fixture", failure);
        if (done) return true;
        if (++ticks > 1500) throw new IllegalStateException("Staff lock timeout");
        // Keeps polling without queueing any server work until a player exists and
        // ClientHugeWorld.local() reports true.
        if (mc.player == null || !ClientHugeWorld.local()) return false;

        UUID id = mc.player.getUUID();
        // One task is queued for every client tick until done, so the server-side step counter
        // advances with tasks run, not with server ticks.
        mc.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                ServerLevel level = p.serverLevel();
                // Only the first task to run allocates the craft; later tasks reuse the static
                // ship.
                if (!started) {
                    started = true;
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                            new Vector3d(p.getX() + 10, p.getY() + 20000, p.getZ()), new Quaterniond(),
                            new Vector3d(), new Vector3d(1)));
                    // Gives the plot an empty centre chunk and sets one iron block at offset (3,
                    // 10, 3) in it; flag 2 sends the change to clients.
                    ChunkPos chunk = ship.getPlot().getCenterChunk();
                    ship.getPlot().newEmptyChunk(chunk);
                    BlockPos pos = new BlockPos(chunk.getMinBlockX() + 3, 10, chunk.getMinBlockZ() + 3);
                    level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 2);
                    // The bounding box must be refreshed after the block is placed so that it
                    // covers the block.
                    ship.getPlot().updateBoundingBox();
                    // Centres the rotation point in the block: a block at (x, 10, z) gives (x+.5,
                    // 10.5, z+.5).
                    ship.logicalPose().rotationPoint().set(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
                    CompoundTag tag = new CompoundTag();
                    tag.putUUID("StellarHugeShipWindow", HugeWorldRuntime.frameId(p));
                    ship.setUserDataTag(tag);
                }
                RigidBodyHandle h = RigidBodyHandle.of(ship);
                // Returns before counting while the body has no valid physics handle, so the
                // schedule below starts only once physics exists.
                if (!h.isValid()) return;
                serverTicks++;
                PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
                if (serverTicks == 20) {
                    h.addLinearAndAngularVelocity(new Vector3d(40, 12, 7), new Vector3d(.2, .3, .1));
                    // Adds velocity and a drag 100 blocks along X, then locks straight away; the
                    // lock must cancel both motions.
                    staff.drag(p.getUUID(), ship.getUniqueId(), new Vector3d(ship.logicalPose().position())
                            .add(100, 0, 0), new Vector3d(ship.logicalPose().rotationPoint()), new Quaterniond());
                    staff.toggleLock(ship.getUniqueId());
                    anchor = new Vector3d(ship.logicalPose().position());
                }
                if (serverTicks == 60) {
                    // The craft is sent through the player's gateway window with a 100-block X
                    // offset, and the anchor is reset to where it lands.
                    if (!HugeShipPhysics.throughGateway(ship, HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p)),
                            new Quaterniond(), new Vector3d(100, 0, 0))) throw new IllegalStateException("Frame transfer failed");
                    anchor.set(ship.logicalPose().position());
                    // After the transfer, linear and angular speed must both be at most 1e-6, or
                    // the lock kept momentum.
                    if (h.getLinearVelocity(new Vector3d()).length() > 1.0e-6
                            || h.getAngularVelocity(new Vector3d()).length() > 1.0e-6) {
                        throw new IllegalStateException("Relock retained momentum");
                    }
                }
                if (serverTicks == 120) {
                    double drift = anchor.distance(ship.logicalPose().position());
                    StellarAscent.LOGGER.info(
                            "STAFF SHIP MEASURE: drift={} velocity={} locked={}",
                            drift,
                            h.getLinearVelocity(new Vector3d()),
                            staff.isLocked(ship));
                    // Sixty runs later, the locked craft may have drifted at most 0.05 blocks from
                    // the anchor.
                    if (drift > .05) throw new IllegalStateException("Locked craft drifted " + drift);
                    staff.toggleLock(ship.getUniqueId());
                    // Unlocks and pushes at 10 along X, with the anchor reset, so the final step
                    // can test for free motion.
                    h.addLinearAndAngularVelocity(new Vector3d(10, 0, 0), new Vector3d());
                    anchor.set(ship.logicalPose().position());
                }
                if (serverTicks == 150) {
                    // Thirty runs after the unlock, the craft must be at least 1 block from the
                    // anchor.
                    if (anchor.distance(ship.logicalPose().position()) < 1) {
                        throw new IllegalStateException("Unlocked craft cannot move");
                    }
                    done = true;
                    StellarAscent.LOGGER.info(
                            "STAFF SHIP PASSED: space lock stops moving craft and active drag, survives frame transfer; unlock restores motion");
                }
            } catch (Throwable t) {
                // Any throwable is kept for the client thread, which rethrows it on its next tick.
                failure = t;
            }
        });
        // Keeps returning false; success is only seen on a later tick through done.
        return false;
    }
}
