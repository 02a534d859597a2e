/*
 * Drives a client-side terrain and optics fixture as a state machine: each tick() call advances at
 * most one stage and returns false until every check has passed, then true. Stages run in the
 * order 0, 1, 2, 3, 4, 7, 8, 9, 5, 6. Server-side work is queued onto the integrated server with
 * execute(), and its results come back through the volatile ready and failure fields. Stages wait
 * on wall-clock time from System.nanoTime(), throw on timeouts or failed checks, and save
 * screenshots into the game directory as evidence.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetMoonlight;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class DetailedTerrainValidation {
    /**
     * Static fields hold the fixture's progress between ticks; they are never reset, so the
     * sequence runs once per class load.
     */
    private static boolean localGpuChecked;
    private static long nativeWait, nativeAttempt;
    private static long flareMark;
    private static boolean quickOne, quickThree;
    private static int zoomStep, retainedTiles;
    private static long zoomSince;
    private static int stage;
    private static int aimFrames;
    private static long since;
    /**
     * ready and failure are written from tasks on the server thread and read here on the client
     * thread, hence volatile.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) throws Exception {
        // A failure captured by a server task is rethrown on the next client tick, wrapped to name
        // this fixture.
        if (failure != null) {
            throw new IllegalStateException("Detailed terrain fixture", failure);
        }
        if (mc.player == null || !ClientUniverse.active()) {
            return false;
        }
        // Focus loss must not pause the game, and the GUI is hidden so screenshots show only the
        // world.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        if (stage == 0) {
            if (!ClientHugeWorld.local()) {
                return false;
            }
            // Stage 0 runs only once the huge world is local, and it moves to stage 1 before
            // queuing the server task so the task is queued a single time.
            mc.options.renderDistance().set(15);
            stage = 1;
            ready = false;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // The player is looked up again by UUID on the server thread instead of
                    // capturing the client entity.
                    ServerPlayer p = mc.getSingleplayerServer()
                            .getPlayerList().getPlayer(id);
                    HugeWorldRuntime.Habitat h =
                            HugeWorldRuntime.habitat(p);
                    if (h == null) {
                        throw new IllegalStateException("No native habitat");
                    }
                    ServerLevelAccessor spawnView =
                            new HabitatSpawnView(p.serverLevel(), h).view();
                    // The moon check compares the spawn view's moon brightness with the planet's
                    // satellite brightness at two different vanilla day times. Both must match
                    // exactly, and the original day time is put back in finally even if a check
                    // throws.
                    long calendar = p.serverLevel().getDayTime();
                    float lunar = PlanetMoonlight.brightness(
                            p.serverLevel(), h.planet());
                    try {
                        p.serverLevel().setDayTime(0L);
                        if (spawnView.getMoonBrightness() != lunar) {
                            throw new IllegalStateException(
                                    "Habitat phase differs from actual satellite");
                        }
                        p.serverLevel().setDayTime(96000L);
                        if (spawnView.getMoonBrightness() != lunar) {
                            throw new IllegalStateException(
                                    "Vanilla calendar changed astronomical phase");
                        }
                    } finally {
                        p.serverLevel().setDayTime(calendar);
                    }
                    StellarAscent.LOGGER.info(
                            "ASTRONOMICAL SLIME MOON PASSED: habitat spawn predicates use "
                                    + "actual satellite phase {}, independent of vanilla calendar",
                            lunar);
                    // The destination keeps the player's face and u, v position on the cube
                    // surface and raises height by 80, converting scene to body coordinates and
                    // back.
                    Vector3d at = h.frame().sceneToBody(new Vector3d(
                            p.getX(), p.getY(), p.getZ()));
                    CubeSurface.Point point =
                            h.frame().patch().surface().fromBody(at);
                    Vector3d destination = h.frame().bodyToScene(
                            h.frame().patch().surface().toBody(
                                    new CubeSurface.Point(point.face(),
                                            point.u(), point.v(),
                                            point.height() + 80.0)));
                    p.setGameMode(GameType.CREATIVE);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    TravelTeleport.move(p, destination.x, destination.y,
                            destination.z);
                    // Set last, so stage 1 starts only after the teleport and ability changes have
                    // been issued.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 1) {
            if (!ready) {
                return false;
            }
            // since is stamped on the first tick that sees ready, so the settle time counts from
            // arrival, not from stage 0.
            if (since == 0L) {
                since = System.nanoTime();
            }
            // Flight, zero velocity, a fixed pitch of 55 and a yaw of 45 are reapplied every tick
            // to hold the camera still for the captures.
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setXRot(55f);
            mc.player.setYRot(45f);
            // The settle wait is 12 seconds when the stellarascent.hugeClientDetailedTerrainOnly
            // system property is true, otherwise 40 seconds.
            if (System.nanoTime() - since < (Boolean.getBoolean(
                    "stellarascent.hugeClientDetailedTerrainOnly")
                    ? 12_000_000_000L : 40_000_000_000L)) {
                return false;
            }
            // The local optics fixture must finish and report its state restored before terrain
            // checks continue.
            if (!LocalOpticsValidation.tick(mc)) {
                return false;
            }
            if (!LocalOpticsValidation.restored(mc)) {
                return false;
            }
            // The distant-landscape capture and GPU validations run once, guarded by
            // localGpuChecked, and that tick also starts the 30-second window for native
            // occlusion.
            if (!localGpuChecked) {
                capture(mc, "lod025-distant-landscape.png");
                OpticalTransitionValidation.run();
                IceMipValidation.run();
                SurfaceTerrainHorizon.validateMorph();
                SurfaceTerrainHorizon.validateBatches();
                TerrainMaterialDetail.validate();
                localGpuChecked = true;
                nativeWait = System.nanoTime();
                return false;
            }
            // Native occlusion is retried at most once per second.
            if (System.nanoTime() - nativeAttempt < 1_000_000_000L) {
                return false;
            }
            nativeAttempt = System.nanoTime();
            try {
                NativeOcclusionValidation.validate();
            } catch (IllegalStateException ex) {
                // Only the no-visible-native-terrain failure is retried, and only within 30
                // seconds of nativeWait; any other message, or that one after the window,
                // propagates.
                if (!"No visible native terrain in parity camera"
                        .equals(ex.getMessage())
                        || System.nanoTime() - nativeWait > 30_000_000_000L) {
                    throw ex;
                }
                return false;
            }
            // Stage 2 starts its timer here and queues the orbital preview on the server.
            stage = 2;
            since = System.nanoTime();
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    HugeWorldRuntime.validationClientPreview(
                            mc.getSingleplayerServer().getPlayerList()
                                    .getPlayer(id), false, false);
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 2) {
            // Stage 2 fails after 240 seconds and never checks completion before 3 seconds have
            // passed.
            if (System.nanoTime() - since > 240_000_000_000L) {
                throw new IllegalStateException("Orbital terrain refinement timed out at "
                        + PlanetTerrainAtlas.detail(0));
            }
            if (System.nanoTime() - since < 3_000_000_000L) {
                return false;
            }
            // Completion needs transit mode, an available surface renderer and a complete atlas
            // for index 0; until then the stage keeps returning false.
            if (ClientUniverse.transit() && HugeSurfaceRenderer.available(0)
                    && PlanetTerrainAtlas.complete(0)) {
                capture(mc, "lod025-detailed-orbit.png");
                PlanetTerrainAtlas.validate(0);
                HugeSurfaceRenderer.validate();
                OrbitalAtmosphere.validate();
                StellarFlareRenderer.validate();
                stage = 3;
                since = System.nanoTime();
                UUID id = mc.player.getUUID();
                // The telescope is placed in the selected hotbar slot on the server, and
                // broadcastChanges() sends it to the client, which stage 3 waits to see in the
                // main hand.
                mc.getSingleplayerServer().execute(() -> {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList()
                            .getPlayer(id);
                    p.getInventory().setItem(p.getInventory().selected,
                            new ItemStack(ModItems.TELESCOPE.get()));
                    p.containerMenu.broadcastChanges();
                });
                return false;
            }
            return false;
        }
        if (stage == 3) {
            if (!mc.player.getMainHandItem().is(ModItems.TELESCOPE.get())) {
                return false;
            }
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Stage 3 waits four calls after the telescope appears before holding use and zooming
            // by 3.
            if (++aimFrames < 4) {
                return false;
            }
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            StellarTelescope.zoomBy(3.0);
            stage = 4;
            since = System.nanoTime();
            return false;
        }
        if (stage == 4) {
            double elapsed = (System.nanoTime() - since) * 1e-9;
            // The one- and three-second captures each happen once, flagged by quickOne and
            // quickThree, and log how many native tiles the telescope has ready.
            if (!quickOne && elapsed >= 1.0) {
                quickOne = true;
                capture(mc, "lod025-telescope-1s.png");
                StellarAscent.LOGGER.info(
                        "TELESCOPE ONE SECOND: {} native tiles ready",
                        HugeSurfaceRenderer.telescopeCoverage());
            }
            if (!quickThree && elapsed >= 3.0) {
                quickThree = true;
                capture(mc, "lod025-telescope-3s.png");
                StellarAscent.LOGGER.info(
                        "TELESCOPE THREE SECONDS: {} native tiles ready",
                        HugeSurfaceRenderer.telescopeCoverage());
            }
            // Checked before the readiness gate, so a 60-second stall saves a timeout screenshot
            // and throws with tile count, precision and target.
            if (System.nanoTime() - since > 60_000_000_000L) {
                capture(mc, "lod025-telescope-timeout.png");
                throw new IllegalStateException("Telescope terrain refinement timed out: "
                        + TelescopeTerrain.size()
                        + " precise=" + StellarTelescope.precise()
                        + " target=" + StellarTelescope.target());
            }
            // Stage 4 continues only after 12 or 25 seconds (same property as stage 1), with
            // precise telescope targeting, at least 8 telescope tiles and fine terrain ready.
            if (System.nanoTime() - since < (Boolean.getBoolean(
                    "stellarascent.hugeClientDetailedTerrainOnly")
                    ? 12_000_000_000L : 25_000_000_000L)
                    || !StellarTelescope.precise()
                    || TelescopeTerrain.size() < 8
                    || !HugeSurfaceRenderer.viewedFineReady()) {
                return false;
            }
            HugeSurfaceRenderer.validateTelescope();
            capture(mc, "lod025-telescope-surface.png");
            // Four zoom changes of +1, -1, +1, -1 return to the starting zoom. Each records the
            // tile count, waits 1.5 seconds and fails if the count dropped, unless 1024 or more
            // tiles were held beforehand.
            if (zoomStep < 4) {
                if (zoomSince == 0L) {
                    retainedTiles = TelescopeTerrain.size();
                    StellarTelescope.zoomBy(zoomStep % 2 == 0 ? 1.0 : -1.0);
                    zoomSince = System.nanoTime();
                } else if (System.nanoTime() - zoomSince >= 1_500_000_000L) {
                    if (TelescopeTerrain.size() < retainedTiles
                            && retainedTiles < 1024) {
                        throw new IllegalStateException(
                                "Zoom discarded sampled terrain");
                    }
                    HugeSurfaceRenderer.validateTelescope();
                    zoomStep++;
                    zoomSince = 0L;
                }
                return false;
            }
            StellarAscent.LOGGER.info(
                    "TELESCOPE ZOOM RETENTION PASSED: four zoom level changes "
                            + "retain sampled terrain and native material ages");
            // Use is released before the spyglass replaces the telescope in the same slot; stage 7
            // waits for it in the main hand.
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
            stage = 7;
            since = System.nanoTime();
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(id);
                p.getInventory().setItem(p.getInventory().selected,
                        new ItemStack(Items.SPYGLASS));
                p.containerMenu.broadcastChanges();
            });
            return false;
        }
        if (stage == 7) {
            if (!mc.player.getMainHandItem().is(Items.SPYGLASS)) {
                return false;
            }
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            stage = 8;
            since = System.nanoTime();
            return false;
        }
        if (stage == 8) {
            if (System.nanoTime() - since < 3_000_000_000L) {
                return false;
            }
            // After 3 seconds of spyglass use, magnification must be on at exactly 10 while the
            // telescope itself is inactive.
            if (!StellarTelescope.magnifying() || StellarTelescope.active()
                    || StellarTelescope.magnification() != 10.0) {
                throw new IllegalStateException(
                        "Vanilla spyglass missed terrain refinement");
            }
            capture(mc, "optics027-spyglass.png");
            StellarAscent.LOGGER.info(
                    "VANILLA SPYGLASS DETAIL PASSED: native item activates ten-fold "
                            + "viewed terrain refinement");
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
            stage = 9;
            since = System.nanoTime();
            return false;
        }
        if (stage == 9) {
            if (!MoonOpticsValidation.tick(mc)) {
                return false;
            }
            // flareMark records the world flare vertex count so stage 5 can require new vertices
            // drawn after this point.
            stage = 5;
            since = System.nanoTime();
            flareMark = StellarFlareRenderer.worldVertices;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // The second preview passes true as its first flag, unlike the stage 2 call.
                    HugeWorldRuntime.validationClientPreview(
                            mc.getSingleplayerServer().getPlayerList()
                                    .getPlayer(id), true, false);
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 5) {
            if (System.nanoTime() - since > 40_000_000_000L) {
                throw new IllegalStateException("In-world star flare capture timed out");
            }
            // Stage 5 waits for at least 6 seconds, an inactive telescope and a vertex count above
            // the mark, and fails after 40 seconds.
            if (System.nanoTime() - since < 6_000_000_000L
                    || StellarTelescope.active()
                    || StellarFlareRenderer.worldVertices <= flareMark) {
                return false;
            }
            capture(mc, "lod025-star-eruptions.png");
            StellarAscent.LOGGER.info(
                    "SOLAR FLARE WORLD PASSED: {} plasma vertices drawn by the real star renderer",
                    StellarFlareRenderer.worldVertices - flareMark);
            StellarAscent.LOGGER.info(
                    "DETAILED TERRAIN CLIENT PASSED: whole planet, {} telescope surface "
                            + "tiles, distant landscape, native height/biome survey, GPU sampling "
                            + "and cache persistence",
                    TelescopeTerrain.size());
            // Stage 6 is terminal: later calls return true without redoing any work.
            stage = 6;
            return true;
        }
        return stage == 6;
    }

    /**
     * Saves the main render target as an image under the game directory; the try block closes the
     * native image even if writing fails.
     */
    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            picture.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    private DetailedTerrainValidation() {}
}
