/*
 * Runs a crash scenario in a local singleplayer huge world, driven by client ticks. After a
 * warm-up it pastes an archived contraption above the player and seats the player on a Create seat
 * inside it. It then lifts the contraption much higher, hurls it downward at an extreme speed, and
 * watches until it comes to rest near the surface. Each client tick only queues work on the
 * integrated server thread: the volatile busy flag allows one queued task at a time, and failure
 * carries a server exception back to the client to be rethrown. The static stage, ship, start tick
 * and settle counter persist across those server calls.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class CrashRecoveryValidation {
    /**
     * Set on the client before a task is queued and cleared in that task's finally block, so no
     * second task is queued until the previous one has finished.
     */
    private static volatile boolean busy;
    private static volatile boolean done;

    /**
     * Written on the server thread and read on the client thread, which is why it is volatile.
     */
    private static volatile Throwable failure;
    /**
     * The ship, start tick and up vector are written in one stage and read in later ones, always
     * from server tasks.
     */
    private static ServerSubLevel ship;
    private static long start;
    private static int ticks;
    private static int stage;
    /**
     * Counts consecutive stage-2 samples that meet the rest condition; any sample that misses
     * resets it to zero.
     */
    private static int settled;
    private static Vector3d up;

    static boolean tick(Minecraft mc) {
        // Rethrows the server-side exception on the client, tagged with the stage that was
        // running.
        if (failure != null) {
            throw new IllegalStateException("Crash recovery stage " + stage, failure);
        }
        if (done) {
            // After a pass, further ticks hand over to the object staff validation.
            return ObjectStaffValidation.client(mc);
        }
        if (mc.player == null || !ClientHugeWorld.local()) {
            return false;
        }
        // Keeps the game running when the window loses focus, so the scenario is not paused.
        mc.options.pauseOnLostFocus = false;
        // Only ticks with a player in a local huge world count toward the 4,000-tick limit.
        if (++ticks > 4_000) {
            throw new IllegalStateException("Crash recovery timeout");
        }
        // The first 100 counted ticks are a warm-up before any server work is queued.
        if (ticks <= 100 || busy) {
            return false;
        }

        busy = true;
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                // The player is looked up by UUID on the server; if it is not found yet, owner
                // returns and the next tick tries again.
                owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable t) {
                failure = t;
            } finally {
                busy = false;
            }
        });
        return false;
    }

    /**
     * Advances the state machine by at most one stage per call. It returns without changing
     * anything when the player or its habitat is missing.
     */
    private static void owner(ServerPlayer p) throws Exception {
        if (p == null) {
            return;
        }
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) {
            return;
        }
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();

        if (stage == 0) {
            p.setGameMode(GameType.CREATIVE);
            // The blueprint path comes from a system property; a missing property or an unreadable
            // file throws, and that exception ends up in failure.
            byte[] bytes = Files.readAllBytes(Path.of(System.getProperty(
                    "stellarascent.hugeClientLibraryAutopilot")));
            CompoundTag blueprint = ContraptionBlueprint.decode(bytes);
            // The body's up axis expressed in scene coordinates, reused later for the lift and the
            // launch direction.
            up = h.frame().bodyToSceneRotation().transform(new Vector3d(0, 1, 0));
            Vector3d at = h.frame().bodyToScene(h.bodyPoint(h.source(p.position()).above(250)));
            // The paste orientation is the body rotation tilted 0.45 radians (about 26 degrees)
            // about its Z axis.
            Quaterniond q = h.frame().bodyToSceneRotation().rotateZ(0.45);
            ship = (ServerSubLevel) ContraptionCopies.paste(p, blueprint,
                    new ContraptionCopies.Placement(at, q)).getFirst();
            start = now;
            stage = 1;
        } else if (stage == 1 && now - start > 15) {
            BlockPos seat = null;
            BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
            // Scans every block in the ship's plot bounds in x, then y, then z order and stops at
            // the first SeatBlock.
            scan:
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        BlockPos at = new BlockPos(x, y, z);
                        if (level.getBlockState(at).getBlock() instanceof SeatBlock) {
                            seat = at;
                            break scan;
                        }
                    }
                }
            }
            require(seat != null, "archive seat missing");
            SeatBlock.sitDown(level, seat, p);
            require(HugeShipPhysics.ridden(p) == ship,
                    "actual Create seat did not mount");

            // The rigid body is teleported 1,750 blocks further along up, and the logical pose is
            // set to the same point before the last pose and the bounds are refreshed.
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            Vector3d at = new Vector3d(ship.logicalPose().position()).fma(1_750, up);
            handle.teleport(at, ship.logicalPose().orientation());
            ship.logicalPose().position().set(at);
            ship.updateLastPose();
            ship.updateBoundingBox();
            ship.forceUpdateGlobalBounds();
            // Subtracting the current velocities means the added delta leaves the linear velocity
            // at exactly -100,000,000 along up and the angular velocity at (0, 0, 2), whatever the
            // body had before.
            Vector3d velocity = new Vector3d(up).mul(-100_000_000);
            handle.addLinearAndAngularVelocity(
                    velocity.sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(0, 0, 2).sub(handle.getAngularVelocity(new Vector3d()))
            );
            start = now;
            stage = 2;
        } else if (stage == 2) {
            HugeSurfaceFrame frame = HugeWorldRuntime.habitat(p).frame();
            // Height is measured at the center of mass, converted from scene to body coordinates
            // and then to the surface patch.
            Vector3d at = ship.logicalPose().transformPosition(
                    new Vector3d(ship.getMassTracker().getCenterOfMass()));
            double height = frame.patch().surface().fromBody(
                    frame.sceneToBody(at)).height();
            Vector3d speed = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
            // Every sample requires the ship to still exist, the player to still be riding, and
            // the height to stay above -100.
            require(!ship.isRemoved() && p.isPassenger() && height > -100,
                    "crash crossed crust or lost ship/passenger: " + height);
            if ((now - start) % 40 == 0) {
                StellarAscent.LOGGER.info("CRASH RECOVERY SAMPLE: height={} velocity={}",
                        height, speed);
            }
            // More than 3 ticks after launch, the speed must already have dropped below 1,000.
            if (now - start > 3) {
                require(speed.length() < 1_000, "impact retained catastrophic momentum: " + speed);
            }
            // At rest means more than 80 ticks since launch, height under 300 and speed under 2;
            // 31 such samples in a row are needed to pass.
            if (now - start > 80 && height < 300 && speed.length() < 2) {
                settled++;
            } else {
                settled = 0;
            }
            if (settled > 30) {
                StellarAscent.LOGGER.info("""
                        CRASH RECOVERY PASSED: 100 million blocks/s, tilted archived spacecraft, \
                        actual seated rider, momentum arrested, terrain published and unassisted \
                        settling at height={}""", height);
                ObjectStaffValidation.verify(p);
                done = true;
            }
            // The stage fails if 1,800 ticks pass after launch.
            require(now - start < 1_800, "crash remained suspended: height="
                    + height + " velocity=" + speed);
        }
    }

    /**
     * Inside a server task, this exception is captured into failure and rethrown on the next
     * client tick.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }
}
