/*
 * Runs a single-player test of piloted spaceflight as a stage machine that tick advances once per
 * client tick, returning true when a run passes. On the client thread it presses and releases the
 * forward key, aims the camera and measures render and observer positions. Setup, speed commands
 * and momentum checks are queued onto the integrated server thread with server.execute. A failure
 * caught there is stored in stopFailure and rethrown at the start of the next tick, so checks on
 * the other thread still fail the test. Each stage change resets ticks, and a stage lasting over
 * 600 ticks aborts the run.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.GalaxyCoordinates;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Test fixture for the player-piloted spaceflight controls. */
final class PilotValidation {
    private int stage;
    private int ticks;
    private Vec3 start;
    private double requested;
    /**
     * Written on the server thread and read on the client thread, hence volatile; holds the first
     * server position sampled in stage 12.
     */
    private volatile Vec3 stopPosition;
    private volatile Throwable stopFailure;

    /** @return true once the fixture has passed. */
    boolean tick(Minecraft mc) {
        if (stopFailure != null) throw new IllegalStateException("Spaceflight stop regression", stopFailure);
        if (mc.player == null || mc.level == null) return false;
        // The counter is reset on each stage change, so the 600-tick limit applies to each stage,
        // not to the whole run.
        if (++ticks > 600) throw new IllegalStateException("Pilot test timed out at " + stage);
        if (stage == 0) {
            if (!ClientUniverse.active() || ClientUniverse.entering()) return false;
            var server = mc.getSingleplayerServer();
            var id = mc.player.getUUID();
            // Setup runs on the server thread: creative mode, approach(player, 0), a start 10
            // units above the observer with a small drift, a state sync, then the speed command at
            // permission level 4.
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.CREATIVE);
                UniverseTravel.approach(player, 0);
                // Place the player just above the observer with a small three-axis drift.
                UniverseTravel.storeAsteroidPosition(
                        player, UniverseTravel.observer(player).add(0, 10, 0),
                        new Vec3(1e-6, 2e-6, -1e-6));
                UniverseService.send(player);
                server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(4), "spaceflight 250000");
            });
            requested = 250_000;
            stage = 1;
            ticks = 0;
            return false;
        }
        // Stages 1, 4 and 6 wait at least 30 ticks for the pilot view, run the instant-response
        // checks and press forward; stage++ moves them to 2, 5 and 7.
        if (stage == 1 || stage == 4 || stage == 6) {
            if (ticks < 30 || !ClientPilot.active() || ClientPilot.observer() == null) return false;
            // Wait until the client has received the requested speed.
            if (stage != 4 && ClientSpaceState.spaceFlySpeed() != requested) return false;
            // Stage 4 follows the galaxy command, which names no number, so it adopts whatever
            // speed the client received.
            if (stage == 4) requested = ClientSpaceState.spaceFlySpeed();
            if (stage == 1) {
                var server = mc.getSingleplayerServer();
                var id = mc.player.getUUID();
                server.execute(() -> {
                    try {
                        // Stage 1 only: the drift stored in stage 0 must be gone once the speed is
                        // set and no keys are held.
                        if (UniverseTravel.freeFallVelocity(server.getPlayerList().getPlayer(id))
                                .lengthSqr() != 0.0)
                            throw new IllegalStateException(
                                    "Retained three-axis momentum with no movement keys");
                    } catch (Throwable t) {
                        stopFailure = t;
                    }
                });
            }
            mc.setScreen(null);
            FreeFlightCamera.aim(-90, 0);
            immediate(mc);
            // Taken after immediate, which leaves forward released and the camera at -90, so the
            // measured distance starts here.
            start = ClientUniverse.observer();
            mc.options.keyUp.setDown(true);
            stage++;
            ticks = 0;
            return false;
        }
        if (stage == 2 || stage == 5 || stage == 7) {
            if (ticks < (stage == 5 ? 4 : 25)) return false;
            // With this property set, only the stop behaviour is checked.
            if (Boolean.getBoolean("stellarascent.hugeClientPilotStop")) {
                mc.options.keyUp.setDown(false);
                immediate(mc);
                stage = 12;
                ticks = 0;
                return false;
            }
            double moved = ClientUniverse.observer().distanceTo(start) * ClientUniverse.blocksPerAU();
            // immediate expects 0.05 of the speed per tick, so 25 ticks at 250000 give about
            // 312500 blocks, inside the 150000 to 500000 band; stage 5 runs only 4 ticks and gets
            // no band check.
            if (stage != 5 && (moved < requested * 0.6 || moved > requested * 2.0))
                throw new IllegalStateException("Drive did not run at selected speed: speed="
                        + requested + " moved=" + moved);
            mc.options.keyUp.setDown(false);
            immediate(mc);
            StellarAscent.LOGGER.info("PILOT FIXTURE: speed={} moved={} immediate start/stop/turn checked",
                    requested, moved);
            if (stage == 7) {
                // Switch to maximum speed and move the player far out before the long flight.
                command(mc, "spaceflight maxspeed");
                var server = mc.getSingleplayerServer();
                var id = mc.player.getUUID();
                server.execute(() -> {
                    var player = server.getPlayerList().getPlayer(id);
                    var entry = UniverseSavedData.get(player.serverLevel());
                    // The far point is absolute, so the current system centre is subtracted to
                    // store it relative to that system.
                    double far = 1.581026925E16;
                    var origin = entry.center(UniverseTravel.system(player));
                    UniverseTravel.storeAsteroidPosition(player, new Vec3(
                            far - origin.x(), far - origin.y(), -far - origin.z()), Vec3.ZERO);
                    UniverseService.send(player);
                });
                stage = 9;
                ticks = 0;
                return false;
            }
            if (stage == 2) {
                command(mc, "spaceflight galaxy");
                stage = 4;
            } else {
                requested = 200;
                command(mc, "spaceflight 200");
                stage = 6;
            }
            // No return here: the new stage reaches the checks below, but ticks is 0, so none of
            // them fire on this tick.
            ticks = 0;
        }
        if (stage == 12) {
            // Two server samples 30 ticks apart: the first records the position, the second must
            // match it exactly, and both must show zero free-fall velocity.
            if (ticks == 10 || ticks == 40) {
                var server = mc.getSingleplayerServer();
                var id = mc.player.getUUID();
                boolean first = ticks == 10;
                server.execute(() -> {
                    try {
                        var player = server.getPlayerList().getPlayer(id);
                        var pos = UniverseTravel.observer(player);
                        if (UniverseTravel.freeFallVelocity(player).lengthSqr() != 0.0)
                            throw new IllegalStateException("Momentum returned after release");
                        if (first) stopPosition = pos;
                        else if (stopPosition == null || pos.distanceToSqr(stopPosition) != 0.0)
                            throw new IllegalStateException(
                                    "Released player moved: " + pos + " vs " + stopPosition);
                    } catch (Throwable t) {
                        stopFailure = t;
                    }
                });
            }
            // A pass needs the first sample stored; a failure from either sample is thrown at the
            // start of the next tick instead.
            if (ticks >= 50 && stopPosition != null) {
                StellarAscent.LOGGER.info("SPACEFLIGHT STOP PASSED: three-axis inherited momentum cleared, "
                        + "immediate render stop, no server displacement after release");
                return true;
            }
        }
        if (stage == 9 && ticks >= 40) {
            // maxspeed must reach the client as exactly 1E22.
            if (ClientSpaceState.spaceFlySpeed() != 1E22)
                throw new IllegalStateException("Max speed not synchronized");
            mc.options.keyUp.setDown(true);
            stage = 10; ticks = 0;
        }
        // Forward is held for 30 ticks at maximum speed, then released and the speed lowered to
        // 20.
        if (stage == 10 && ticks >= 30) {
            mc.options.keyUp.setDown(false);
            command(mc, "spaceflight 20");
            stage = 11; ticks = 0;
        }
        if (stage == 11 && ticks >= 40) {
            int system = ClientUniverse.system();
            // The flight must have rebased into a system index of 16 or more whose galaxy is
            // mapped for the catalog seed.
            if (system < 16
                    || !GalaxyCoordinates.mapped(
                    ClientUniverse.catalog().seed(), ProceduralUniverse.galaxy(system)))
                throw new IllegalStateException("Flight did not rebase into an extended galaxy: "
                        + system);
            var cell = GalaxyCoordinates.cell(
                    ClientUniverse.catalog().seed(), ProceduralUniverse.galaxy(system));
            // The galaxy cell scaled by 2,500,000 gives the eye point of a sky view, which must
            // list at least 80 galaxies.
            var eye = new Vec3(cell.x(), cell.y(), cell.z()).scale(2_500_000);
            var view = new DistantSky().view(ClientUniverse.catalog(), eye);
            if (view.galaxies().size() < 80)
                throw new IllegalStateException("Extended galaxy sky missing: "
                        + view.galaxies().size());
            StellarAscent.LOGGER.info("INFINITE FLIGHT FIXTURE PASSED: max-speed input beyond legacy "
                    + "boundary; system={} galaxies={} stars={}",
                    system, view.galaxies().size(), view.stars().size());
            return true;
        }
        return false;
    }

    /**
     * Checks that render motion responds within the same frame: observerAt(0) and observerAt(1)
     * are sampled without waiting ticks, so the forward key, the look direction and the release
     * must each change the one-tick displacement at once. Expects the camera at -90 and leaves
     * forward released at -90.
     */
    private void immediate(Minecraft mc) {
        mc.options.keyUp.setDown(false);
        Vec3 base = ClientPilot.observerAt(0), idle = ClientPilot.observerAt(1).subtract(base);
        if (idle.lengthSqr() != 0.0)
            throw new IllegalStateException("Idle render retains momentum");
        if (Boolean.getBoolean("stellarascent.hugeClientPilotStop")) return;
        mc.options.keyUp.setDown(true);
        Vec3 forward = ClientPilot.observerAt(1).subtract(base).subtract(idle)
                .scale(ClientUniverse.blocksPerAU());
        double step = ClientSpaceState.spaceFlySpeed() * 0.05;
        // The tolerance is 0.5% of a step or four ulps of the largest observer coordinate in
        // blocks, whichever is larger, so lost precision far out does not fail the check; at speed
        // 250000 the step is 12500 blocks and the tolerance at least 62.5.
        double tolerance = Math.max(step * 0.005, 4 * Math.max(Math.ulp(base.x),
                Math.max(Math.ulp(base.y), Math.ulp(base.z))) * ClientUniverse.blocksPerAU());
        if (Math.abs(forward.length() - step) > tolerance)
            throw new IllegalStateException("W did not immediately change render velocity: "
                    + forward + " expected=" + step);
        FreeFlightCamera.aim(90, 0);
        // Turning to +90 must reverse the displacement, so forward plus reverse sums to about
        // zero.
        Vec3 reverse = ClientPilot.observerAt(1).subtract(base).subtract(idle)
                .scale(ClientUniverse.blocksPerAU());
        if (forward.add(reverse).length() > tolerance)
            throw new IllegalStateException("Render drive delayed look direction");
        mc.options.keyUp.setDown(false);
        // After release the displacement must fall back to idle within 0.5% of a step.
        if (ClientPilot.observerAt(1).subtract(base).distanceTo(idle)
                * ClientUniverse.blocksPerAU() > step * 0.005)
            throw new IllegalStateException("W release retained thrust");
        FreeFlightCamera.aim(-90, 0);
    }

    private void command(Minecraft mc, String command) {
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        server.execute(() -> {
            var player = server.getPlayerList().getPlayer(id);
            // For this command only, the stored velocity is zeroed at the current observer
            // position before the speed changes.
            if (command.equals("spaceflight 200"))
                UniverseTravel.storeAsteroidPosition(
                        player, UniverseTravel.observer(player), Vec3.ZERO);
            server.getCommands().performPrefixedCommand(
                    player.createCommandSourceStack().withPermission(4), command);
        });
    }
}
