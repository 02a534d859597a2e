/*
 * Places the client player inside a natural cave and checks the surrounding terrain view,
 * advancing one stage per qualifying client tick. Stage 0 waits 100 ticks, then queues a server
 * task that searches the native source level for the tallest air column near the player and sends
 * the player there. That task reports back only through the volatile ready and failure fields.
 * Stage 1 waits for that result and for enough terrain tiles. Stage 2 turns the camera through
 * four headings, saving screenshots, and then returns true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.joml.Vector3d;

final class CaveHorizonValidation {
    private static int ticks, stage;
    private static volatile boolean ready;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) {
        // Rethrows on the client thread any error captured by the server task.
        if (failure != null) throw new IllegalStateException("Cave fixture", failure);
        // These conditions return before ticks increments, so waiting time counts only playable
        // ticks.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            stage = 1;
            ticks = 0;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    var h = HugeWorldRuntime.habitat(p);
                    // The dimension path combines the planet number as unsigned hex with the
                    // lower-case face name; the loop below keeps the last level whose path
                    // matches.
                    String key = "huge_source/v1/" + Integer.toUnsignedString(h.planet(), 16)
                        + "/" + h.frame().patch().face().name().toLowerCase(Locale.ROOT);
                    ServerLevel source = null;
                    for (ServerLevel l : p.server.getAllLevels()) if (l.dimension().location().getPath().equals(key)) source = l;
                    if (source == null) throw new IllegalStateException("Missing native source " + key);
                    NoiseBasedChunkGenerator g = (NoiseBasedChunkGenerator) source.getChunkSource().getGenerator();
                    BlockPos at = h.source(p.position());
                    // Search a grid of columns around the player for the tallest uninterrupted run of air.
                    int best = 0, bx = 0, by = 0, bz = 0;
                    // A 13 by 13 grid stepping 16 blocks across ±96 gives 169 sampled columns.
                    for (int z = -96; z <= 96; z += 16) for (int x = -96; x <= 96; x += 16) {
                        NoiseColumn c = g.getBaseColumn(at.getX() + x, at.getZ() + z, source,
                            source.getChunkSource().randomState());
                        int run = 0;
                        // Runs close only when a solid block ends them, so air still open at y=49
                        // is not counted.
                        for (int y = -40; y < 50; y++) {
                            if (c.getBlock(y).isAir()) run++;
                            else {
                                // Only a strictly longer run replaces the best, so ties keep the
                                // earlier column. For air at 10..19 ending on a solid block at 20,
                                // run=10 and by=20-10+2=12, two blocks above the lowest air.
                                if (run > best) { best = run; bx = at.getX() + x; by = y - run + 2; bz = at.getZ() + z; }
                                run = 0;
                            }
                        }
                    }
                    // Fewer than 8 air blocks in a row counts as no cave.
                    if (best < 8) throw new IllegalStateException("No large natural cave in fixture");
                    Vector3d point = h.frame().patch().face().toBody(bx + .5, h.frame().patch().surface().halfExtent() + by - 64L, bz + .5);
                    p.setGameMode(GameType.CREATIVE);
                    // The callback enables flying after arrival, so the player hovers in the
                    // cavity instead of falling.
                    HugeWorldRuntime.portalArrival(p, h.planet(), point, x -> {
                        p.getAbilities().flying = true;
                        p.onUpdateAbilities();
                    });
                    StellarAscent.LOGGER.info("CAVE FIXTURE: native cavity {} blocks high at {},{},{}", best, bx, by, bz);
                    ready = true;
                } catch (Throwable t) { failure = t; }
            });
        }
        // ticks was reset when stage 1 began, so this waits 300 ticks and then at least 9 visible
        // tiles, failing after 1000.
        if (stage == 1 && ready && ticks > 300) {
            if (InteriorTerrainLod.visibleTiles() < 9) {
                if (ticks > 1000) throw new IllegalStateException("Cave coverage stalled: " + InteriorTerrainLod.visibleTiles());
                return false;
            }
            TerrainBackdrop.validate();
            stage = 2;
            ticks = 0;
        }
        if (stage == 2) {
            // Turn a quarter every second and take a screenshot halfway through each direction.
            mc.player.setXRot(0);
            // The previous-frame rotations are set too, so the frame shows the exact angle instead
            // of an interpolated one.
            mc.player.xRotO = 0;
            // Integer division holds each heading for 20 ticks: ticks 0–19 face 0°, 20–39 face
            // 90°, and so on. Screenshots at ticks 10, 30, 50 and 70 give indices 0 to 3.
            mc.player.setYRot(ticks / 20 * 90);
            mc.player.yRotO = mc.player.getYRot();
            if (ticks % 20 == 10) Screenshot.grab(mc.gameDirectory, "dev169-cave-horizon-" + ticks / 20 + ".png",
                mc.getMainRenderTarget(), a -> {});
            // Passing at tick 76 follows the fourth screenshot.
            if (ticks > 75) {
                StellarAscent.LOGGER.info("CAVE HORIZON PASSED: {} generated volume tiles", InteriorTerrainLod.visibleTiles());
                return true;
            }
        }
        return false;
    }

}
