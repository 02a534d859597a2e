/*
 * Runs a scripted client-side round trip: fly straight up out of the huge world until the client
 * reports transit, check that the departed body holds still for three seconds, then fly back at
 * high speed, re-enter and descend onto received terrain. begin resets the state, and tick is
 * called once per client tick, moving through phases 0, 1, 2, 6, 3, 4, 5 and zeroing the shared
 * tick counter at each step. Speed and game mode change through server commands queued on the
 * integrated server's thread. tick returns true only after the last check and screenshot succeed;
 * a failed check, or any phase lasting over 1000 ticks, throws.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.level.ChunkPos;

final class HugeReturnValidation {

 /**
  * Runs 0, 1, 2, 6, 3, 4, 5 in that order; 6 is a settling wait between 2 and 3.
  */
 private int phase;

    /**
     * Zeroed on every phase change, so the 1000-tick limit applies to each phase separately.
     */
    private int ticks;

    private double height;

    /**
     * Blocks from observer to the first registry body when transit began; the reference for the
     * drift check.
     */
    private double departureRadius;

    void begin(Minecraft mc) {
        speed(mc, 20);
        ticks = 0;
        phase = 0;
    }

    /**
     * Releases forward first. The commands run later on the server thread, which looks the player
     * up again by UUID, so phases 6 and 4 each wait 20 ticks after a speed change.
     */
    private void speed(Minecraft mc, int speed) {
        mc.options.keyUp.setDown(false);
        UUID id = mc.player.getUUID();
        var server = mc.getSingleplayerServer();
        server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "gamemode creative");
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight " + speed);
        });
    }

    boolean tick(Minecraft mc) {
        // Counted before the player check, so ticks without a player still approach the timeout.
        if (++ticks > 1000) {
            throw new IllegalStateException("Aster return timed out phase " + phase
                    + " local=" + ClientHugeWorld.local() + " entering=" + ClientUniverse.entering());
        }
        if (mc.player == null) return false;
        // With no return after setting phase 1, this falls into phase 1 in the same tick, where
        // ticks is 0 and the first trace logs at once.
        if (phase == 0) {
            if (ticks < 20) return false;
            FreeFlightCamera.aim(0, -90);
            phase = 1;
            ticks = 0;
        }
        if (phase == 1) {
            mc.options.keyUp.setDown(true);
            if (ticks % 100 == 0) {
                StellarAscent.LOGGER.info("HUGE CLIENT DEPARTURE TRACE: height={} position={} motion={} look={} flight={} entering={}",
                        ClientHugeWorld.altitude(mc.player.position(), 1), mc.player.position(), mc.player.getDeltaMovement(),
                        FreeFlightCamera.direction(), ClientSpaceState.flight(), ClientUniverse.entering());
                UUID id = mc.player.getUUID();
                var server = mc.getSingleplayerServer();
                server.execute(() -> HugeWorldRuntime
                        .validationTraceFlight(server.getPlayerList().getPlayer(id)));
            }
            // Departure is detected when the client enters transit.
            if (!ClientUniverse.transit()) return false;
            mc.options.keyUp.setDown(false);
            departureRadius = radius();
            phase = 2;
            ticks = 0;
            StellarAscent.LOGGER.info("HUGE CLIENT RETURN: flew out of Aster at 20 blocks/s; checking retained orbital motion at radius {}", departureRadius);
            return false;
        }
        if (phase == 2) {
            if (!ClientUniverse.transit()) {
                throw new IllegalStateException("Slow departure was immediately recaptured");
            }
            // Any tick here that leaves transit or drifts over 5 blocks fails; 60 ticks (three
            // seconds) within that pass.
            double drift = Math.abs(radius() - departureRadius);
            if (drift > 5.0) {
                throw new IllegalStateException("Aster ran away after W release: radius changed " + drift);
            }
            if (ticks < 60) return false;
            StellarAscent.LOGGER.info("HUGE CLIENT RETURN: three-second hover outside terrain, radius drift {} blocks", drift);
            speed(mc, 250_000);
            phase = 6;
            ticks = 0;
            return false;
        }
        // Waits 20 ticks for the new speed, then falls into phase 3 in the same tick.
        if (phase == 6) {
            if (ticks < 20) return false;
            phase = 3;
            ticks = 0;
        }
        if (phase == 3) {
            if (ClientUniverse.transit()) {
                // Aims each tick at the first registry body: the observer-to-body vector is
                // rotated into scene space and normalized, then yaw is atan2(-x, z) and pitch
                // -asin(y). For (0, 0, 1) that gives yaw 0, pitch 0; for (-1, 0, 0), yaw 90
                // degrees. y is clamped because rounding can push it just past 1, where asin
                // returns NaN.
                var e = UniverseRegistry.entry(0);
                var look = OrbitalField.unit(UniverseTravel.rotate(
                        ClientUniverse.cosmicToScene(1), ClientUniverse.body(e.body()).subtract(ClientUniverse.observer())));
                FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                        (float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1, 1))));
                if (ticks % 100 == 0) {
                    StellarAscent.LOGGER.info("HUGE CLIENT RETURN TRACE: distance={} speed={} look={} aimed={} system={}",
                            ClientUniverse.body(e.body()).distanceTo(ClientUniverse.observer()) * ClientUniverse.blocksPerAU(),
                            ClientUniverse.speedBlocksPerSecond(), look, FreeFlightCamera.direction(), ClientUniverse.system());
                    UUID id = mc.player.getUUID();
                    var server = mc.getSingleplayerServer();
                    server.execute(() -> {
                        var p = server.getPlayerList().getPlayer(id);
                        var saved = UniverseSavedData.get(p.serverLevel());
                        var s = saved.bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
                        StellarAscent.LOGGER.info("HUGE SERVER RETURN TRACE: distance={} velocity={} system={} frame={}",
                                UniverseTravel.observer(p).distanceTo(CollisionPhysics.position(s))
                                        * UniverseTravel.blocksPerAU(p),
                                UniverseTravel.velocity(p).scale(UniverseTravel.blocksPerAU(p)),
                                UniverseTravel.system(p), UniverseTravel.sceneToCosmic(p));
                    });
                }
                mc.options.keyUp.setDown(true);
                return false;
            } else {
                mc.options.keyUp.setDown(false);
                // Waits until the local huge world is present and entry has finished before
                // checking which body was reached.
                if (ClientHugeWorld.local() && !ClientUniverse.entering()) {
                    if (ClientHugeWorld.active().planet() != 0) {
                        throw new IllegalStateException("Return landed on wrong body");
                    }
                    speed(mc, 20);
                    phase = 4;
                    ticks = 0;
                }
                return false;
            }
        }
        if (phase == 4) {
            if (!ClientHugeWorld.local()) {
                throw new IllegalStateException("Aster vanished after re-entry");
            }
            // The descent starts only once the column under the player holds a loaded solid block.
            if (ticks < 20 || !groundReceived()) return false;
            height = ClientHugeWorld.altitude(mc.player.position(), 1);
            // Pitch 90 looks straight down, so holding forward descends.
            FreeFlightCamera.aim(0, 90);
            mc.options.keyUp.setDown(true);
            phase = 5;
            ticks = 0;
            return false;
        }
        if (phase == 5) {
            if (!ClientHugeWorld.local()) {
                throw new IllegalStateException("Aster lost during return descent");
            }
            if (ticks < 40) return false;
            mc.options.keyUp.setDown(false);
            double descent = height - ClientHugeWorld.altitude(mc.player.position(), 1);
            // 40 ticks at 20 blocks/s is nominally 40 blocks; 12 to 48 passes.
            if (descent < 12 || descent > 48) {
                throw new IllegalStateException("Return descent failed: " + descent);
            }
            try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(mc.gameDirectory.toPath().resolve("huge-aster-return.png"));
            } catch (IOException error) {
                throw new IllegalStateException("Cannot capture return evidence", error);
            }
            StellarAscent.LOGGER.info("HUGE CLIENT RETURN: Aster re-entered, real ground below received, descended {} blocks at 20 blocks/s", descent);
            return true;
        }
        return false;
    }

    /**
     * Observer-to-body distance converted from AU to blocks.
     */
    private double radius() {
        return ClientUniverse.body(UniverseRegistry
                .entry(0).body()).distanceTo(ClientUniverse.observer())
                * ClientUniverse.blocksPerAU();
    }

    /**
     * The player's scene position is mapped into the body's local frame and offset from the plot's
     * centre chunk to get block x and z.
     */
    private boolean groundReceived() {
        var body = ClientHugeWorld.body();
        if (body == null) {
            return false;
        }
        var patch = ClientHugeWorld.active().patch();
        var mc = Minecraft.getInstance();
        var local = ClientHugeWorld.frame(1).sceneToLocal(ClientHugeWorld.vector(mc.player.position()));
        int x = body.getPlot().getCenterChunk().getMinBlockX() + (int) Math.floor(local.x);
        int z = body.getPlot().getCenterChunk().getMinBlockZ() + (int) Math.floor(local.z);
        // x >> 4 is floor division by 16, so negative coordinates reach the right chunk, matching
        // the x & 15 offset below.
        var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(x >> 4, z >> 4)));
        if (chunk == null) {
            return false;
        }
        // Heights 255 down to -128 are shifted by the patch origin height into chunk coordinates;
        // heights outside the build range are skipped, and the first non-air block ends the scan.
        for (int height = 255; height >= -128; height--) {
            long y = height - patch.originHeight();
            if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) continue;
            var state = chunk.getSection(chunk.getSectionIndex((int) y))
                    .getBlockState(x & 15, (int) y & 15, z & 15);
            if (!state.isAir()) {
                return true;
            }
        }
        return false;
    }
}
