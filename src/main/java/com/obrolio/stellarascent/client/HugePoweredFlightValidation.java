/*
 * Flies the player as a real input source over the local surface and measures the motion. tick,
 * called each client tick, steps through stages 0 to 6: it sets render distance, creative flight
 * and spaceflight speed through server commands, then holds W at yaw -90 and sums the X step in
 * body space each tick. After 240 ticks it demands no backward ticks, at least 1600 blocks
 * travelled and at most 10 stalled ticks. It then waits for the server's position to match within
 * 2 blocks after a frame change, checks that the stopped player stays still with assist off, and
 * finally runs the server's flight entry check. Server results come back through volatile fields
 * written on the server thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.joml.Vector3d;

/**
 * Acts as the actual keyboard/look writer: forward yaw -90 is +X on Aster.
 */
final class HugePoweredFlightValidation {
    private int stage;
    private int ticks;
    private int samples;
    /**
     * Steady-state ticks whose X step fell below -0.25 blocks.
     */
    private int backwards;
    /**
     * Steady-state ticks whose X step was smaller than 0.01 blocks in either direction.
     */
    private int stalled;
    private double ground;
    /**
     * Smallest steady-state dx; it starts at 0 and stays 0 unless a negative step occurs.
     */
    private double worst;
    /**
     * Sum of all dx in stage 3, including the first second of acceleration.
     */
    private double travel;
    private Vector3d last;
    private Vector3d stopped;
    /**
     * Session id when steady flight starts; stage 4 needs the active session to differ from it.
     */
    private UUID initialFrame;
    /**
     * Written on the server thread every 10 ticks from stage 3 on; volatile so the client thread
     * sees the latest value.
     */
    private volatile Vector3d serverPoint;
    private volatile boolean entryChecked;
    private volatile Throwable entryFailure;

    /** @return true after the server-side flight entry check has passed. */
    boolean tick(Minecraft mc) {
        // A failure raised inside the stage 5 server task surfaces here on a later client tick.
        if (entryFailure != null) throw new IllegalStateException("Flight entry fixture", entryFailure);
        if (entryChecked) return true;
        // Entering only blocks the first two stages; && binds tighter than ||, so this reads as
        // (stage < 2 && entering).
        if (mc.player == null || !ClientHugeWorld.local() || stage < 2 && ClientUniverse.entering()) return false;
        // ticks is reset at every stage change, so this caps each stage at 1800 ticks.
        if (++ticks > 1800)
            throw new IllegalStateException("Powered flight timed out stage=" + stage);
        // The player position is converted from scene to body coordinates through the current
        // frame, so values taken under different frames can be compared.
        Vector3d now = ClientHugeWorld.frame(1f).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        if (stage >= 3 && ticks % 10 == 0) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> serverPoint = HugeWorldRuntime
                    .poweredValidationPosition(mc.getSingleplayerServer().getPlayerList().getPlayer(id)));
        }
        if (stage == 0) {
            mc.options.renderDistance().set(32);
            mc.options.broadcastOptions();
            ground = ClientHugeWorld.altitude(mc.player.position(), 1f);
            command(mc, "gamemode creative");
            command(mc, "spaceflight disable");
            UUID id = mc.player.getUUID();
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                // Flying and a speed of 0.3 are set on the server player, and onUpdateAbilities
                // sends them to the client.
                player.getAbilities().flying = true;
                player.getAbilities().setFlyingSpeed(.3F);
                player.onUpdateAbilities();
            });
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            if (ticks < 30) return false;
            // After 30 ticks, holds jump until 50 blocks above the altitude recorded in stage 0.
            mc.options.keyJump.setDown(true);
            if (ClientHugeWorld.altitude(mc.player.position(), 1f) < ground + 50) return false;
            mc.options.keyJump.setDown(false);
            command(mc, "spaceflight 200");
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Waits 40 ticks and for spaceflight to be enabled on the client before aiming.
            if (ticks < 40 || !ClientSpaceState.flight().enabled()) return false;
            FreeFlightCamera.aim(-90f, 0f);
            mc.player.setYRot(-90f);
            mc.player.setXRot(0f);
            stage = 3;
            ticks = 0;
            // Stage 2 falls through into stage 3 on the same tick, and last equals now, so the
            // first dx is 0.
            last = now;
            initialFrame = ClientHugeWorld.active().session();
            StellarAscent.LOGGER.info("HUGE POWERED FLIGHT: 200 blocks/s, 50 above spawn, render distance 32");
        }
        if (stage == 3) {
            mc.options.keyUp.setDown(true);
            double dx = now.x - last.x;
            last = now;
            travel += dx;
            samples++;
            // Skip the first second of acceleration when judging steady-state motion.
            if (ticks > 20) {
                if (dx < -.25) backwards++;
                worst = Math.min(worst, dx);
                if (Math.abs(dx) < .01) stalled++;
            }
            if (ticks % 40 == 0) StellarAscent.LOGGER.info(
                    "HUGE POWERED FLIGHT: travelled={} dx={} backwardTicks={} worst={} stoppedTicks={} frame={}",
                    travel, dx, backwards, worst, stalled, ClientHugeWorld.active().session());
            if (ticks < 240) return false;
            mc.options.keyUp.setDown(false);
            // At 200 blocks/s, 240 ticks are 12 seconds, or about 2400 blocks; less than 1600
            // throws.
            if (backwards > 0 || travel < 1600 || stalled > 10)
                throw new IllegalStateException("Flight corrections: backwards=" + backwards
                        + " worst=" + worst + " stopped=" + stalled + " distance=" + travel);
            StellarAscent.LOGGER.info("HUGE POWERED FLIGHT: distance={} samples={} worst={} stops={}; checking server position and terrain catch-up",
                    travel, samples, worst, stalled);
            stopped = now;
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            // While terrain catches up, the stopped player may move at most 25 blocks in body
            // space.
            if (now.distance(stopped) > 25)
                throw new IllegalStateException("Terrain handover moved stopped player " + now.distance(stopped));
            if (ticks % 40 == 0) StellarAscent.LOGGER.info(
                    "HUGE POWERED CATCHUP: serverDistance={} moved={} frameChanged={}",
                    serverPoint == null ? -1 : now.distance(serverPoint), now.distance(stopped),
                    !initialFrame.equals(ClientHugeWorld.active().session()));
            // Passes after 30 ticks once the server position is within 2 blocks, the frame session
            // has changed since stage 3 began, and the client is not entering.
            if (ticks > 30 && serverPoint != null && now.distance(serverPoint) < 2
                    && !initialFrame.equals(ClientHugeWorld.active().session()) && !ClientUniverse.entering()) {
                StellarAscent.LOGGER.info(
                        "HUGE POWERED FLIGHT PASSED: distance={} worst={} stops={} final server error={} catchup ticks={}",
                        travel, worst, stalled, now.distance(serverPoint), ticks);
                command(mc, "spaceflight assist off");
                stopped = now;
                stage = 5;
                ticks = 0;
                return false;
            }
            // Times out after 1000 ticks, below the 1800-tick cap per stage.
            if (ticks > 1000)
                throw new IllegalStateException("Terrain did not catch up: server=" + serverPoint + " client=" + now);
        }
        if (stage == 5) {
            // Assist was turned off at the end of stage 4; after 25 ticks, vertical drift in body
            // space must stay within 0.5 blocks.
            if (ticks < 25) return false;
            double drop = stopped.y - now.y;
            if (Math.abs(drop) > .5)
                throw new IllegalStateException("Released spaceflight drifted with assist off: " + drop);
            command(mc, "spaceflight assist on");
            StellarAscent.LOGGER.info(
                    "HUGE POWERED STOP PASSED: no W, displacement={} blocks in {} ticks", drop, ticks);
            UUID id = mc.player.getUUID();
            // The outcome returns through entryChecked or entryFailure; stage 6 has no branch, so
            // later ticks only read those fields at the top.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    HugeWorldRuntime.validateFlightEntry(
                            mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                    entryChecked = true;
                } catch (Throwable failure) {
                    entryFailure = failure;
                }
            });
            stage = 6;
        }
        return false;
    }

    /**
     * Posts the command to run later on the server thread, as the player at permission level 4; it
     * has not run when this method returns.
     */
    private void command(Minecraft mc, String command) {
        UUID id = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.getPlayerList().getPlayer(id).createCommandSourceStack().withPermission(4), command));
    }
}
