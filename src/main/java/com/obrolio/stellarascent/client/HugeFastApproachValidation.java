/*
 * Drives the client through a phased fast planetary approach. begin posts the server's
 * fast-approach setup; tick, called each client tick, then advances phases 0 to 6 by holding or
 * releasing the forward key and posting server commands. Phase 0 waits for transit, 1 checks the
 * high-speed entry altitude, 2 and 3 switch to 20 blocks/s and measure the descent, 4 measures the
 * fall with assist off, and 5 and 6 run a slower re-entry that the server confirms. Server work
 * goes through execute onto the server thread, and a result that must return travels back in a
 * CompletableFuture polled each tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

final class HugeFastApproachValidation {
    /**
     * Phase 3 has no branch of its own: it is the code after the phase 2 check.
     */
    private int phase;
    private int ticks;
    /**
     * Altitude reference: set at entry in phase 1, retaken in phase 2, then replaced by the
     * post-descent altitude for the gravity check.
     */
    private double arrivalHeight;
    private long approachStarted;
    /**
     * Completed on the server thread by validationPrewarmedEntry; null until phase 6 first sees
     * the player landed.
     */
    private CompletableFuture<Void> warmCheck;

    void begin(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a client fixture");
        UUID id = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        // The player is looked up by UUID inside the task, on the server thread.
        server.execute(() -> HugeWorldRuntime.validationClientFastApproach(
                server.getPlayerList().getPlayer(id)));
    }

    /** @return true once the prewarmed re-entry has been checked on the server. */
    boolean tick(Minecraft mc) {
        if (mc.player == null) return false;
        // Phases 5 and 6 come before the check further down that throws when the surface is not
        // local, so they can run away from the surface.
        if (phase == 5) {
            if (++ticks > 100) throw new IllegalStateException("Warm approach was not positioned in space");
            // Waits at least 4 ticks in transit before pressing forward, giving up after 100.
            if (ClientUniverse.transit() && ticks >= 4) {
                mc.options.keyUp.setDown(true);
                phase = 6;
                ticks = 0;
            }
            return false;
        }
        if (phase == 6) {
            if (++ticks > 300) throw new IllegalStateException("Slow prewarmed approach timed out");
            // Keeps W held until the client is on a local surface and no longer entering.
            if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
            mc.options.keyUp.setDown(false);
            // The first landed tick posts the server check and returns; later ticks poll the
            // future.
            if (warmCheck == null) {
                warmCheck = new CompletableFuture<>();
                UUID warmId = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> {
                    try {
                        HugeWorldRuntime.validationPrewarmedEntry(
                                mc.getSingleplayerServer().getPlayerList().getPlayer(warmId));
                        warmCheck.complete(null);
                    } catch (Exception e) {
                        warmCheck.completeExceptionally(e);
                    }
                });
                return false;
            }
            if (!warmCheck.isDone()) return false;
            // join rethrows a server-side failure on the client thread, wrapped in a
            // CompletionException.
            warmCheck.join();
            return true;
        }
        if (phase == 0) {
            if (!ClientUniverse.transit() || !ClientSpaceState.flight().enabled()) return false;
            if (++ticks < 4) return false;
            mc.options.keyUp.setDown(true);
            phase = 1;
            ticks = 0;
            // Start time for the entry duration logged in phase 1, converted from nanoseconds to
            // milliseconds.
            approachStarted = System.nanoTime();
            return false;
        }
        if (phase == 1) {
            if (++ticks > 200)
                throw new IllegalStateException("High-speed approach never entered the real surface");
            if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
            mc.options.keyUp.setDown(false);
            arrivalHeight = ClientHugeWorld.altitude(mc.player.position(), 1f);
            // Entry altitude must fall within 240 to 258; e.g. 250 passes, while 230 or 260
            // throws.
            if (arrivalHeight < 240 || arrivalHeight > 258)
                throw new IllegalStateException("High-speed entry skipped the safety boundary: " + arrivalHeight);
            StellarAscent.LOGGER.info(
                    "HUGE CLIENT FAST ENTRY: requested 250000 blocks/s; swept handover at altitude {} in {} ms",
                    arrivalHeight, (System.nanoTime() - approachStarted) / 1_000_000);
            UUID throttleId = mc.player.getUUID();
            IntegratedServer throttleServer = mc.getSingleplayerServer();
            throttleServer.execute(() -> {
                var player = throttleServer.getPlayerList().getPlayer(throttleId);
                // Permission level 4 lets the spaceflight command run as the player.
                throttleServer.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(4),
                        "spaceflight 20");
            });
            phase = 2;
            ticks = 0;
            return false;
        }
        // From phase 2 on, the player must be on the local surface every tick.
        if (!ClientHugeWorld.local()) throw new IllegalStateException("High-speed arrival immediately departed again");
        if (phase == 4) {
            if (++ticks < 20) return false;
            // After 20 ticks with assist off and no W, the lost altitude must be 3 to 150 blocks;
            // e.g. a reference of 200 and a current 190 give a fall of 10.
            double fall = arrivalHeight - ClientHugeWorld.altitude(mc.player.position(), 1f);
            if (fall < 3.0 || fall > 150.0)
                throw new IllegalStateException("Unassisted Moon gravity did not reach the actual client: " + fall);
            StellarAscent.LOGGER.info("HUGE CLIENT GRAVITY: releasing W with assist off fell {} blocks in one second on Luna", fall);
            UUID reentryId = mc.player.getUUID();
            IntegratedServer reentryServer = mc.getSingleplayerServer();
            reentryServer.execute(() -> {
                var player = reentryServer.getPlayerList().getPlayer(reentryId);
                reentryServer.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(4), "spaceflight assist on");
                // Turns assist back on, then starts a slower approach with argument 40 that phase
                // 5 waits for.
                HugeWorldRuntime.validationClientApproach(player, 40);
            });
            phase = 5;
            ticks = 0;
            return false;
        }
        if (phase == 2) {
            // Waits 20 ticks for the speed change before retaking the reference altitude and
            // pressing W.
            if (++ticks < 20) return false;
            arrivalHeight = ClientHugeWorld.altitude(mc.player.position(), 1f);
            mc.options.keyUp.setDown(true);
            phase = 3;
            ticks = 0;
            return false;
        }
        // Phase 3: after 40 ticks of W the descent must be 12 to 48 blocks; e.g. reference 250 and
        // now 220 give a descent of 30.
        if (++ticks < 40) return false;
        mc.options.keyUp.setDown(false);
        double current = ClientHugeWorld.altitude(mc.player.position(), 1f);
        double descent = arrivalHeight - current;
        if (descent < 12.0 || descent > 48.0)
            throw new IllegalStateException("Switching from fast approach to 20 blocks/s failed: descent=" + descent);
        StellarAscent.LOGGER.info(
                "HUGE CLIENT FAST ENTRY: speed change to 20 blocks/s descended {} blocks without losing the planet", descent);
        arrivalHeight = current;
        phase = 4;
        ticks = 0;
        UUID gravityId = mc.player.getUUID();
        IntegratedServer gravityServer = mc.getSingleplayerServer();
        gravityServer.execute(() -> {
            var player = gravityServer.getPlayerList().getPlayer(gravityId);
            // Assist off, so phase 4 measures unassisted gravity from the new reference.
            gravityServer.getCommands().performPrefixedCommand(
                    player.createCommandSourceStack().withPermission(4), "spaceflight assist off");
        });
        return false;
    }
}
