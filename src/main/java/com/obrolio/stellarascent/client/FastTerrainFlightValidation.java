/*
 * Drives a tick-by-tick client test of fast flight in the huge-world habitat. tick returns true
 * once every stage has passed and throws IllegalStateException on any failed check or timeout.
 * Each stage either submits one CompletableFuture onto the integrated server's executor, or
 * presses the forward key and samples the player's position, and then advances stage. The next
 * call joins the finished task, so server-side exceptions surface on the client. The start point
 * and heading are snapshotted once in body coordinates and mapped back into scene space through
 * the current frame, so distances stay measured along one line while the frame moves.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Validates full-speed flight against a one-block wall and through a cold terrain corridor. */
final class FastTerrainFlightValidation {
    /**
     * Index of the current step in tick's state machine, 0 through 9; any other value makes tick
     * return false.
     */
    private static int stage;
    /**
     * Ticks since the last reset; stages 2, 4, 5, 6, 7 and 8 zero it on leaving, so the 3600 limit
     * and the per-stage waits count from the latest transition.
     */
    private static int ticks;
    /**
     * Stage 5 counters: samples taken, steps that moved backward, steps near 50, and ticks spent
     * resting at the wall.
     */
    private static int samples;
    private static int backwards;
    private static int fullSpeed;
    private static int wallSamples;
    /**
     * Pending server-thread job; while it is non-null most stages wait, and tick clears it only
     * after join, which rethrows any failure from the server thread.
     */
    private static CompletableFuture<?> task;
    /**
     * Result of the latest corridor warm-up, written from the server thread.
     */
    private static volatile boolean warmed;
    private static volatile Vec3 start;
    private static volatile Vec3 direction;
    /**
     * The server's own distance along the heading at the wall, carried in the x component.
     */
    private static volatile Vec3 serverPoint;
    /**
     * Floor block under the start point, chosen four blocks above the player's source position;
     * the corridor is built relative to it.
     */
    private static BlockPos floor;
    /**
     * Previous stage 5 distance, so each tick's step is the difference from it.
     */
    private static double last;
    private static double wallDistance;
    /**
     * Stage 9 counters: counted ticks, backward ticks, ticks under 49.5, the last body-frame point
     * and the summed body x travel.
     */
    private static int coldTicks;
    private static int coldBackwards;
    private static int coldStops;
    private static Vector3d coldLast;
    private static double coldTravel;
    /**
     * Start point and unit heading in body coordinates; once set, tick rederives start and
     * direction from them on every call.
     */
    private static volatile Vector3d bodyStart;
    private static volatile Vector3d bodyDirection;

    static boolean tick(Minecraft mc) {
        // Because ticks is reset between stages, this limit applies to each segment, not to the
        // whole run.
        if (++ticks > 3600) throw new IllegalStateException("Fast terrain flight timed out at " + stage);
        if (ticks % 100 == 0)
            StellarAscent.LOGGER.info("FAST TERRAIN FLIGHT WAIT: stage={} ticks={} warmed={} start={} player={}",
                    stage, ticks, warmed, start, mc.player == null ? null : mc.player.position());
        if (task != null && task.isDone()) {
            task.join();
            task = null;
        }
        // Sampling pauses while a screen is open or outside a local huge world, and before stage 4
        // also while entering the universe.
        if (mc.player == null || mc.screen != null || !ClientHugeWorld.local()
                || (stage < 4 && ClientUniverse.entering())) return false;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (bodyStart != null) {
            // Recompute scene position and heading from the fixed body-frame snapshot.
            start = origin(ClientHugeWorld.frame(1f));
            direction = heading(ClientHugeWorld.frame(1f));
        }
        if (stage == 0) {
            if (task != null) return false;
            // Runs on the server thread; start is 0.05 above the bottom centre of the block over
            // floor, and direction points toward the same spot one block east.
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                if (h == null) return;
                p.setGameMode(GameType.CREATIVE);
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack()
                        .withPermission(4), "spaceflight 1000");
                floor = h.plot(h.source(p.position()).above(4));
                start = h.scene().body().logicalPose().transformPosition(Vec3.atBottomCenterOf(floor.above())
                        .add(0, .05, 0));
                direction = h.scene().body().logicalPose().transformPosition(Vec3.atBottomCenterOf(
                        floor.above().east()).add(0, .05, 0)).subtract(start).normalize();
                // Converts start and start+direction into body coordinates, so bodyDirection is
                // the heading as a unit body-frame vector.
                bodyStart = h.frame().sceneToBody(ClientHugeWorld.vector(start));
                bodyDirection = h.frame().sceneToBody(ClientHugeWorld.vector(start.add(direction)))
                        .sub(bodyStart).normalize();
            }, server);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            if (start == null || task != null) return false;
            // Re-submitted each time the previous attempt finishes, until one returns true; warmed
            // is read before the new job runs, so it reflects an earlier attempt.
            task = CompletableFuture.runAsync(() -> warmed = warm(server.getPlayerList().getPlayer(id)), server);
            if (!warmed) return false;
            stage = 2;
            return false;
        }
        if (stage == 2) {
            if (task != null) return false;
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // Builds a corridor 403 by 5 blocks and six tall: stone at y 0, a full-height
                // stone wall at x 260, and air elsewhere; flag 3 also sends the changes to
                // clients.
                for (int x = -2; x <= 400; x++) for (int z = -2; z <= 2; z++)
                    for (int y = 0; y <= 5; y++) p.serverLevel().setBlock(floor.offset(x, y, z),
                            y == 0 || x == 260 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                h.scene().flushPackets(128);
                Vec3 at = origin(h.frame());
                TravelTeleport.move(p, at.x, at.y, at.z);
                p.setDeltaMovement(Vec3.ZERO);
                warmed = false;
            }, server);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            if (task != null || ticks < 30) return false;
            // Minecraft yaw 0 faces +z and yaw 90 faces -x, so a heading of (1, 0, 0) gives
            // atan2(-1, 0) = -90; positive pitch looks down, hence the minus on asin.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            float pitch = (float) Math.toDegrees(-Math.asin(direction.y));
            FreeFlightCamera.aim(yaw, pitch);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            stage = 4;
            return false;
        }
        if (stage == 4) {
            // Starts one more warm-up while flying; its result is not used.
            if (task == null) task = CompletableFuture.runAsync(() -> warm(server.getPlayerList().getPlayer(id)), server);
            last = distance(ClientHugeWorld.frame(1f), mc.player.position());
            mc.options.keyUp.setDown(true);
            stage = 5;
            ticks = 0;
            return false;
        }
        if (stage == 5) {
            double distance = distance(ClientHugeWorld.frame(1f), mc.player.position());
            // A positive step means progress along the heading; for example, distances 100.0 then
            // 150.0 give a step of 50.0, which counts as full speed.
            double step = distance - last;
            last = distance;
            samples++;
            if (step < -.1) backwards++;
            if (step > 49.9 && step < 50.1) fullSpeed++;
            // Checked on every sample, so any reading of 260 or more means the player got past the
            // wall.
            check(distance < 260, "Crossed a one-block native wall at /spaceflight 1000: " + distance);
            if (ticks % 5 == 0)
                StellarAscent.LOGGER.info("FAST TERRAIN FLIGHT: distance={} step={} fullSpeed={} backward={} stage={}",
                        distance, step, fullSpeed, backwards, stage);
            // Count samples resting just short of the wall at 260.
            if (distance > 258.5 && Math.abs(step) < .02) wallSamples++;
            // Finishes after six resting ticks, which need not be consecutive.
            if (wallSamples < 6) return false;
            mc.options.keyUp.setDown(false);
            wallDistance = distance;
            check(fullSpeed >= 3 && backwards == 0, "Choppy loaded flight: fullSpeed=" + fullSpeed
                    + " backwards=" + backwards);
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // Measured on the server before the teleport, so it records the server's own
                // contact point.
                serverPoint = new Vec3(distance(h.frame(), p.position()), 0, 0);
                Vec3 at = origin(h.frame());
                TravelTeleport.move(p, at.x, at.y, at.z);
                p.setDeltaMovement(Vec3.ZERO);
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                        "spaceflight 200000");
            }, server);
            stage = 6;
            ticks = 0;
            return false;
        }
        if (stage == 6) {
            if (task != null || ticks < 30) return false;
            // Both sides must agree: the client rested beyond 258.5, and the server reading must
            // lie strictly between 258 and 260.
            check(serverPoint.x > 258 && serverPoint.x < 260, "Server disagrees with wall contact: " + serverPoint);
            mc.options.keyUp.setDown(true);
            stage = 7;
            ticks = 0;
            return false;
        }
        if (stage == 7) {
            double distance = distance(ClientHugeWorld.frame(1f), mc.player.position());
            // Checked on every tick of the run, including those before the 15-tick wait ends.
            check(distance < 260, "Extreme drive crossed native wall: " + distance);
            if (ticks < 15) return false;
            mc.options.keyUp.setDown(false);
            check(distance > 258, "Extreme drive never reached wall: " + distance);
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // Teleports 300 units above the start along body y, clear of the built corridor,
                // and restores /spaceflight 1000.
                Vector3d at = h.frame().bodyToScene(new Vector3d(bodyStart).add(0, 300, 0));
                TravelTeleport.move(p, at.x, at.y, at.z);
                p.setDeltaMovement(Vec3.ZERO);
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 1000");
            }, server);
            stage = 8;
            ticks = 0;
            return false;
        }
        if (stage == 8) {
            if (task != null || ticks < 20) return false;
            // Yaw -90 faces +x; stage 9 measures travel along body x, not along the saved heading.
            FreeFlightCamera.aim(-90, 0);
            mc.player.setYRot(-90);
            mc.player.setXRot(0);
            coldLast = ClientHugeWorld.frame(1f).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
            mc.options.keyUp.setDown(true);
            stage = 9;
            ticks = 0;
            return false;
        }
        if (stage == 9) {
            Vector3d point = ClientHugeWorld.frame(1f).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
            // Only the body x change counts; at about 50 per tick, 40 counted ticks give 2000,
            // above the 1950 minimum.
            double travelled = point.x - coldLast.x;
            coldLast = point;
            coldTravel += travelled;
            // The first two ticks are left out of the slow and backward counts, but their travel
            // still adds to coldTravel.
            if (ticks > 2) {
                coldTicks++;
                if (travelled < -.1) coldBackwards++;
                if (travelled < 49.5) coldStops++;
            }
            if (ticks < 42) return false;
            mc.options.keyUp.setDown(false);
            check(coldBackwards == 0 && coldStops == 0 && coldTravel > 1950,
                    "Cold streaming flight slowed/corrected: travel=" + coldTravel
                            + " backward=" + coldBackwards + " slowTicks=" + coldStops);
            StellarAscent.LOGGER.info("FAST TERRAIN FLIGHT PASSED: actual W /spaceflight 1000 fullSpeedTicks={} backwards={} wallDistance={}; /spaceflight 200000 thin wall retained; cold unmeshed corridor distance={} fullSpeedTicks={} slowTicks={} backward={}; no chunk-receipt loading brake",
                    fullSpeed, backwards, wallDistance, coldTravel, coldTicks, coldStops, coldBackwards);
            return true;
        }
        return false;
    }

    private static Vec3 origin(HugeSurfaceFrame frame) {
        // Maps the saved body-frame start into scene space for the given frame.
        return ClientHugeWorld.vec(frame.bodyToScene(bodyStart));
    }

    private static Vec3 heading(HugeSurfaceFrame frame) {
        // Maps start plus the unit body heading and subtracts the mapped start, giving the current
        // scene heading.
        return ClientHugeWorld.vec(frame.bodyToScene(new Vector3d(bodyStart).add(bodyDirection)))
                .subtract(origin(frame)).normalize();
    }

    private static double distance(HugeSurfaceFrame frame, Vec3 point) {
        // Projects the point's body-frame offset from bodyStart onto bodyDirection; for example,
        // offset (3, 4, 0) on heading (1, 0, 0) gives 3.
        return frame.sceneToBody(ClientHugeWorld.vector(point)).sub(bodyStart).dot(bodyDirection);
    }

    private static boolean warm(ServerPlayer p) {
        // Returns false when the player has no habitat; otherwise it asks validateFastCorridor
        // about the 400-unit segment from the start along the heading.
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        return h != null && HugeWorldRuntime.validateFastCorridor(p, origin(h.frame()),
                heading(h.frame()).scale(400));
    }

    private static void check(boolean ok, String detail) {
        if (!ok) throw new IllegalStateException(detail);
    }

    private FastTerrainFlightValidation() {}
}
