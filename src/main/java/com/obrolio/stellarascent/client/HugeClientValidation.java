/*
 * Drives an automated in-game functional test from the client tick, active only when the
 * stellarascent.hugeClientValidation system property is true. Each tick, after directory, window,
 * screen and timeout checks, the first scenario whose boolean property is set polls its validator;
 * when that returns true the run is marked finished, a PASSED line with the run id is logged and
 * the client stops. With no scenario flag set, a numbered stage machine walks spawn, body
 * handoffs, streaming flight, an edge crossing and later steps, posting work to the integrated
 * server and polling a shared future. Static fields hold all state between ticks, and any
 * exception ends the run as FAILED.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.FreeLookAimPacket;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.AlienSpawnValidation;
import com.obrolio.stellarascent.world.huge.AquaticTerrainValidation;
import com.obrolio.stellarascent.world.huge.CheckpointInteractionValidation;
import com.obrolio.stellarascent.world.huge.CrawlGeodeValidation;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.DaylightSpawnValidation;
import com.obrolio.stellarascent.world.huge.HugeCabinValidation;
import com.obrolio.stellarascent.world.huge.HugeCrashValidation;
import com.obrolio.stellarascent.world.huge.HugeDeckValidation;
import com.obrolio.stellarascent.world.huge.HugeEcologyValidation;
import com.obrolio.stellarascent.world.huge.HugeLunarValidation;
import com.obrolio.stellarascent.world.huge.HugeOrbitGatewayValidation;
import com.obrolio.stellarascent.world.huge.HugePlanetCabinValidation;
import com.obrolio.stellarascent.world.huge.HugeRocketValidation;
import com.obrolio.stellarascent.world.huge.HugeShipValidation;
import com.obrolio.stellarascent.world.huge.HugeSpaceControlsValidation;
import com.obrolio.stellarascent.world.huge.HugeSpacewalkValidation;
import com.obrolio.stellarascent.world.huge.HugeSpinValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.MenuMiningValidation;
import com.obrolio.stellarascent.world.huge.NativeCorpseValidation;
import com.obrolio.stellarascent.world.huge.RestoredEncounterValidation;
import com.obrolio.stellarascent.world.huge.ShipRecoveryValidation;
import com.obrolio.stellarascent.world.huge.TransitCorpseValidation;
import com.obrolio.stellarascent.world.huge.VanillaFaunaValidation;
import com.obrolio.stellarascent.world.oxygen.VacuumLifeValidation;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import dev.ryanhcode.sable.Sable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the client distribution only, so the static tick handler receives every post-tick
 * event; the class has no instances and keeps everything in static fields.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "stellarascent")
public final class HugeClientValidation {
    /**
     * Read once when the class loads, so changing the property later has no effect. When false,
     * tick returns on its first line and none of the other fields are ever touched.
     */
    private static final boolean ENABLED = Boolean.getBoolean(
            "stellarascent.hugeClientValidation");
    /**
     * System.nanoTime of the first enabled tick, with 0 meaning not yet started. It is the base
     * for the 300 s or 900 s readiness timeout and for the elapsed milliseconds printed by some
     * PASSED lines.
     */
    private static long started;
    /**
     * Tick counter shared by several paths: the riding and ecology branches, the resume stage 11
     * and the default spawn stages. The default path resets it to 0 when stage 1 becomes 2 and
     * when stage 6 becomes 7, so the 100-tick ground check runs again after each replacement.
     */
    private static int settled;
    /**
     * Set when the End horizon check passes with the heading and autopilot flags both set; after
     * that the End horizon branch condition is false and ticks fall through to the later branches,
     * including the autopilot one.
     */
    private static boolean endUpgradePassed;
    /**
     * Once true, tick returns immediately, so a pass or failure is logged once and no scenario
     * code runs on any later tick event.
     */
    private static boolean finished;
    /**
     * Latch for the first Time Warper step: while false only TimeWarperClientValidation is polled,
     * afterwards only the Ponder check.
     */
    private static boolean timeWarperPassed;
    /**
     * Latch for the Starforge step; while false the Starforge branch polls only
     * StarforgeClientValidation and returns.
     */
    private static boolean starforgePassed;
    /**
     * Latch for the expedition launch step, used only when the expeditions flag is set; it must
     * pass before the portal step is polled.
     */
    private static boolean expeditionWarpPassed;
    /**
     * Latch for the expedition gateway step; Ponder is polled only after this and the launch latch
     * are both true.
     */
    private static boolean expeditionPortalPassed;
    /**
     * Altitude recorded on the first counted tick of a settle window; the check after 100 ticks
     * allows it to drift by at most 2 blocks.
     */
    private static double initialAltitude;
    /**
     * Simple class name of the last logged screen, or none; it starts null, so the first tick
     * always logs the current screen.
     */
    private static String lastScreen;
    /**
     * Unique id of the native body at the moment a handoff or retirement is requested; stages 1
     * and 6 wait until the client reports a body with a different id.
     */
    private static UUID originalBody;
    /**
     * Body-relative player position taken at stage 0; after each handover the position must be
     * within 0.05 blocks of it.
     */
    private static Vector3d originalPoint;
    /**
     * Look vector taken at stage 0; after each handover it must differ by no more than 1.0E-4.
     */
    private static Vec3 originalLook;
    /**
     * Default-path state. Values: 0 spawn, 1 waiting for a replacement window, 2 checks after it,
     * 6 waiting for a recreated body, 7 checks after it, 3 streaming flight, 4 edge setup, 5 edge
     * crossing, 8 surface interactions, 9 fast approach, 13 previews, 12 respawn, 14 return
     * flight, 10 final checkpoint, 11 post-restart resume, 15 flight-only finish. The run order is
     * 0,1,2,6,7,3,4,5,8,9,13,12,14,10, not numeric. The ship reconnect scenario also uses 0 and 1
     * to open its world once.
     */
    private static int stage;
    /**
     * Cursor through the three update078 checks: 0 restored encounters, 1 lighting arrival,
     * anything else fast terrain flight.
     */
    private static int update078Stage;
    /**
     * Set once the fullscreen, focus and frame-rate setup has been applied, so that setup runs a
     * single time.
     */
    private static boolean foregroundReady;
    /**
     * nanoTime of the foreground setup; window checks are skipped until one second has passed
     * since it.
     */
    private static long foregroundSince;
    /**
     * Makes the FUNCTIONAL DISPLAY READY line appear once, on the first tick that passes all
     * window checks.
     */
    private static boolean foregroundVerified;
    /**
     * Body-relative point where stage 3 flight started; the flight phase ends once the player is
     * 420 blocks from it.
     */
    private static Vector3d flightStart;
    /**
     * Previous tick's body-relative point during stages 3 and 5, used to detect position jumps. It
     * is cleared when stage 4 moves to 5 so the first edge tick is not compared with the end of
     * the streaming flight.
     */
    private static Vector3d lastFlightPoint;
    /**
     * Session of the active terrain window during stage 3; each change to a different session
     * counts as one handover.
     */
    private static UUID flightSession;
    /**
     * Number of window session changes seen in stage 3; at least 2 are required, and the count
     * appears in the final PASSED lines.
     */
    private static int flightHandovers;
    /**
     * Previous seated body-relative point in the ship-only branch, compared each seated tick to
     * detect frame jumps.
     */
    private static Vector3d lastShipPoint;
    /**
     * Seated ticks in the ship-only branch; jumps only fail the run once more than 20 have passed,
     * and every 200th tick logs the position.
     */
    private static int seatedTicks;
    /**
     * Ticks since the ship fixture passed; the departure screenshot is taken on the 21st.
     */
    private static int shipCaptureTicks;
    /**
     * Highest surface height seen while seated in the rocket branch, starting at 0. Used both for
     * the backward-snap check and for the 90% target in the pass condition.
     */
    private static double rocketPeak;
    /**
     * Seated ticks in the rocket branch; the first 80 are a grace period before frame, identity
     * and snap-back checks apply.
     */
    private static int rocketSeatedTicks;
    /**
     * Consecutive unseated ticks after the grace period; reset to 0 on any seated tick, and more
     * than 5 fails the run.
     */
    private static int rocketMissingTicks;
    /**
     * Zero until the thruster variant passes; then it counts ticks until the plume screenshot.
     */
    private static int plumeCaptureTicks;
    /**
     * Set after the cabin interior screenshot so it is taken once.
     */
    private static boolean cabinCaptured;
    /**
     * Set after the third-person cabin avatar screenshot so the camera switch and capture happen
     * once.
     */
    private static boolean cabinAvatarCaptured;
    /**
     * Seat entity UUID recorded once seated ticks exceed 80; every later tick must see the same
     * seat.
     */
    private static UUID rocketSeat;
    /**
     * Containing ship UUID recorded with the seat; a different ship after the grace period fails
     * the run.
     */
    private static UUID rocketShip;
    /**
     * nanoTime of the previous seated ship-only tick; 0 makes the first elapsed value 0.0 seconds.
     */
    private static long lastShipNanos;
    /**
     * Free-camera direction expressed in the cosmic frame, captured at stage 4; during stage 5 it
     * must stay within 1.0E-3 of this while frames hand over.
     */
    private static Vector3d edgeLook;
    /**
     * Ticks spent on the EAST face during stage 5; the edge phase ends after 40 of them.
     */
    private static int edgeSettled;
    /**
     * Multi-tick step objects for the default path; each is started with begin(mc) when its stage
     * is entered and then polled with tick(mc) until it returns true. As static finals they keep
     * their internal state for the whole client session. This one drives stage 8 and is begun when
     * the edge crossing finishes.
     */
    private static final HugeSurfaceInteractionValidation interactions =
            new HugeSurfaceInteractionValidation();
    /**
     * Stage 9, begun when the surface interactions pass.
     */
    private static final HugeFastApproachValidation fastApproach =
            new HugeFastApproachValidation();
    /**
     * Stage 12, begun when previews pass.
     */
    private static final HugeRespawnValidation respawn = new HugeRespawnValidation();
    /**
     * Stage 13, begun when the fast approach passes.
     */
    private static final HugePreviewValidation previews = new HugePreviewValidation();
    /**
     * Stage 14, begun either after respawn or directly from stage 0 when the return-only flag is
     * set.
     */
    private static final HugeReturnValidation returnFlight = new HugeReturnValidation();
    /**
     * Polled only by the air-only branch, with no begin call from this class.
     */
    private static final HugeAirFlightValidation airFlight = new HugeAirFlightValidation();
    /**
     * Polled only by the powered-only branch, with no begin call from this class.
     */
    private static final HugePoweredFlightValidation poweredFlight =
            new HugePoweredFlightValidation();
    /**
     * Polled only by the pilot branch.
     */
    private static final PilotValidation pilot = new PilotValidation();
    /**
     * Completion signal for server-side work posted from the client tick: the rejoin restore in
     * stage 11, the location checkpoint between stages 14 and 10, and the collision hold between
     * stages 3 and 15. It is completed on the server thread and only polled with isDone on the
     * client, so the client tick never blocks; join is called only after isDone, to rethrow a
     * server failure into the catch block.
     */
    private static CompletableFuture<Void> persistence;
    /**
     * Latch for the handle rope step in the rope reaction scenario; once passed, only
     * RopeReactionValidation is polled.
     */
    private static boolean stellarHandleRopePassed;

    /**
     * Runs after every client tick. Housekeeping comes first (directory guard, foreground display,
     * screen logging, dismissing the backup and onboarding screens, timeout), then at most one
     * scenario: branches are tested in source order and each returns, so when several flags are
     * set only the earliest runs. Most branches follow one pattern: poll a validator and, on true,
     * set finished, log PASSED with stellarascent.hugeValidationRun (default manual) and stop the
     * client.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Cheapest exit first: a disabled run does nothing and a finished run ignores all
        // remaining tick events.
        if (!ENABLED || finished) return;
        var mc = Minecraft.getInstance();
        // Initialized on the first enabled tick rather than at class load, so the timeout counts
        // from when ticks begin. The resume property jumps straight to stage 11, the post-restart
        // persistence check.
        if (started == 0L) {
            started = System.nanoTime();
            if (Boolean.getBoolean("stellarascent.hugeClientResume")) {
                stage = 11;
            }
        }
        // Every exception thrown below, including IOException from capture and fixture failures
        // wrapped in IllegalStateException, reaches the catch at the end, which ends the run.
        try {
            // Checked every tick: the game directory must end in run/huge-client, since scenarios
            // change options, toggle fullscreen and write screenshots there. A wrong directory
            // throws and stops the client before any scenario code runs.
            if (!mc.gameDirectory.toPath().toAbsolutePath().normalize()
                    .endsWith(Path.of("run", "huge-client"))) {
                throw new IllegalStateException(
                        "Client fixture must run in its disposable directory");
            }
            // Only when explicitly requested and once a world is loaded: force a focused 2560x1440
            // fullscreen window with vsync off and a 260 fps cap, then keep verifying it on every
            // tick.
            if (Boolean.getBoolean("stellarascent.hugeClientForeground")
                    && mc.player != null && mc.level != null) {
                Window window = mc.getWindow();
                var handle = window.getWindow();
                if (!foregroundReady) {
                    // Preferred mode is 2560x1440, 8 bits per colour channel, 60 Hz. Fullscreen is
                    // toggled only if not already active, and the GLFW restore, show and focus
                    // calls bring a minimized or background window forward.
                    window.setPreferredFullscreenVideoMode(Optional.of(
                            new VideoMode(2560, 1440, 8, 8, 8, 60)));
                    if (!window.isFullscreen()) window.toggleFullScreen();
                    GLFW.glfwRestoreWindow(handle);
                    GLFW.glfwShowWindow(handle);
                    GLFW.glfwFocusWindow(handle);
                    mc.options.enableVsync().set(false);
                    mc.options.framerateLimit().set(260);
                    foregroundReady = true;
                    foregroundSince = System.nanoTime();
                }
                // Give the fullscreen switch a second to settle before checking the window.
                if (System.nanoTime() - foregroundSince < 1_000_000_000L) return;
                // After the one-second grace, any tick where the window is not fullscreen, has no
                // monitor, lost focus, is minimized or has another size fails the run; for example
                // switching away so that GLFW_FOCUSED reads 0 throws here.
                if (!window.isFullscreen()
                        || GLFW.glfwGetWindowMonitor(handle) == 0L
                        || GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == 0
                        || GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0
                        || window.getWidth() != 2560 || window.getHeight() != 1440) {
                    throw new IllegalStateException("Foreground functional test requires "
                            + "focused fullscreen 2560x1440 throughout");
                }
                // The size, fps limit and vsync in this line are read back from the window and
                // options, so the log shows what was actually applied.
                if (!foregroundVerified) {
                    foregroundVerified = true;
                    StellarAscent.LOGGER.info("FUNCTIONAL DISPLAY READY: fullscreen=true focused=true "
                                    + "minimized=false resolution={}x{} fpsLimit={} vsync={}",
                            window.getWidth(), window.getHeight(), mc.options.framerateLimit().get(),
                            mc.options.enableVsync().get());
                }
                // Recapture the mouse whenever no screen is open.
                if (mc.screen == null && !mc.mouseHandler.isMouseGrabbed()) {
                    mc.mouseHandler.grabMouse();
                }
            }
            // Logs only when the screen class changes, so a screen that stays open is reported
            // once; none stands for no open screen.
            var screen = mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
            if (!screen.equals(lastScreen)) {
                lastScreen = screen;
                StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION: screen={}", screen);
            }
            // The backup prompt can appear when a world is opened; pressing the button with
            // translation key selectWorld.backupJoinSkipButton continues without making a backup.
            // Matching the key rather than the text keeps this language-independent. If no button
            // matches, the tick simply carries on.
            if (mc.screen instanceof BackupConfirmScreen backup) {
                for (var widget : backup.children()) {
                    if (widget instanceof Button button
                            && button.getMessage().getContents()
                            instanceof TranslatableContents text
                            && text.getKey().equals(
                            "selectWorld.backupJoinSkipButton")) {
                        button.onPress();
                        return;
                    }
                }
            }
            // Closing the onboarding screen lets the title screen appear without input; the tick
            // ends so the next one sees the new screen.
            if (mc.screen instanceof AccessibilityOnboardingScreen onboarding) {
                onboarding.onClose();
                return;
            }
            // Global readiness timeout measured from started: 900 s (900_000_000_000 ns) for the
            // listed heavier scenarios, 300 s (300_000_000_000 ns) otherwise. The message includes
            // the stage, which stays 0 (or 11 after resume) in scenarios that never change it.
            if (System.nanoTime() - started > (Boolean.getBoolean(
                    "stellarascent.hugeClientPerformance")
                    || Boolean.getBoolean("stellarascent.hugeClientStarforge")
                    || Boolean.getBoolean(
                    "stellarascent.hugeClientProgressiveHorizon")
                    || Boolean.getBoolean("stellarascent.hugeClientMobility")
                    || Boolean.getBoolean(
                    "stellarascent.hugeClientLayerNavigation")
                    || Boolean.getBoolean("stellarascent.hugeClientEnd")
                    || Boolean.getBoolean("stellarascent.hugeClientLighting")
                    || Boolean.getBoolean("stellarascent.hugeClientGateway")
                            ? 900_000_000_000L : 300_000_000_000L)) {
                throw new IllegalStateException("Client spawn/readiness timed out at stage "
                        + stage);
            }
            // Handled before the disconnected-screen check because this scenario leaves and
            // rejoins a world. From the title screen it opens the save named by
            // stellarascent.hugeClientWorld, with the stage change to 1 making sure the open is
            // requested once, then lets ShipReconnectValidation.client decide when the scenario
            // passed.
            if (Boolean.getBoolean("stellarascent.hugeClientShipReconnect")
                    || Boolean.getBoolean(
                    "stellarascent.hugeClientShipReconnectResume")) {
                if (stage == 0 && mc.screen instanceof TitleScreen) {
                    stage = 1;
                    mc.createWorldOpenFlows().openWorld(
                            System.getProperty("stellarascent.hugeClientWorld"), () -> { });
                }
                if (ShipReconnectValidation.client(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} ship passenger reconnect",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // For every scenario below, reaching the disconnected screen fails the run.
            if (mc.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Isolated test disconnected");
            }
            // With the ship bed flag, ShipBedValidation is polled only on ticks where the aquatic
            // check returns true, and both must be true on the same tick to finish.
            if (Boolean.getBoolean("stellarascent.hugeClientAquatic")) {
                if (AquaticTerrainValidation.client(mc)) {
                    if (!Boolean.getBoolean("stellarascent.hugeClientShipBed")
                            || ShipBedValidation.tick(mc)) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} native aquatic gravity",
                                System.getProperty(
                                        "stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOceanBoat")) {
                if (OceanBoatValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} natural ocean streaming",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOpticalPing")) {
                if (OpticalPingValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} optical pings and native particle scenes",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCrawlGeode")) {
                if (CrawlGeodeValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} crawl recovery and geode crystals",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBoatRejoin")) {
                if (BoatRejoinValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} boat save and rejoin",
                            System.getProperty("stellarascent.hugeValidationRun",
                                    "manual"));
                    mc.stop();
                }
                return;
            }
            // Two more flags choose a boat-travel variant, checkpoint interactions first and then
            // terrain continuity; with neither set, the moving-boat handoff check runs.
            if (Boolean.getBoolean("stellarascent.hugeClientBoatTravel")) {
                if (Boolean.getBoolean("stellarascent.hugeClientInteractionCheckpoint")) {
                    // Menu mining is required only when its flag is set; the && short-circuits, so
                    // MenuMiningValidation is not polled until the checkpoint check returns true.
                    if (CheckpointInteractionValidation.tick(mc)
                            && (!Boolean.getBoolean("stellarascent.hugeClientMenuMining")
                            || MenuMiningValidation.tick(mc))) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} checkpoint interactions and watchdog",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientTerrainContinuity")) {
                    if (TerrainRefreshValidation.tick(mc)) {
                        // Forward and sprint key states are released before stopping, so no held
                        // movement input remains when the client shuts down.
                        finished = true;
                        mc.options.keyUp.setDown(false);
                        mc.options.keySprint.setDown(false);
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} visible terrain continuity and native hunger",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (BoatTravelValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} moving boat handoffs",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBoats")) {
                if (BoatTerrainValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} boats and mob terrain",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientItemRejoin")) {
                if (ItemRejoinValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} item save and rejoin",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLadders")) {
                if (LadderShipValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} accelerated cabin ladders and Create model/wrench orientations",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAnimatedSurfaces")) {
                if (AnimatedSurfaceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} animated fire/fluids and survival alien drops",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPickSpin")) {
                if (SpinningInteractionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} fast spinning ship placement and destruction",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientTransitCorpse")) {
                if (TransitCorpseValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} persistent optional corpses and operator commands",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Ship recovery reuses the persistent-corpse PASSED text; the run is identified by the
            // run property rather than the description.
            if (Boolean.getBoolean("stellarascent.hugeClientShipRecovery")) {
                if (ShipRecoveryValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} persistent optional corpses and operator commands",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Either corpse flag selects the same validator; which case it checks is left to
            // NativeCorpseValidation.
            if (Boolean.getBoolean("stellarascent.hugeClientCorpse")
                    || Boolean.getBoolean("stellarascent.hugeClientCorpseAbsent")) {
                if (NativeCorpseValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} persistent optional corpses and operator commands",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Three validators run in sequence with update078Stage as the cursor. Each step
            // returns until it passes, and the tick on which one passes does not poll the next, so
            // the following step starts on the next tick.
            if (Boolean.getBoolean("stellarascent.hugeClientUpdate078")) {
                if (update078Stage == 0) {
                    if (RestoredEncounterValidation.tick(mc)) update078Stage = 1;
                    return;
                }
                if (update078Stage == 1) {
                    if (NativeLightingArrivalValidation.tick(mc)) update078Stage = 2;
                    return;
                }
                if (FastTerrainFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} automatic restored encounters, "
                                    + "delayed native identity lighting and unthrottled flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Runs the first update078 step on its own.
            if (Boolean.getBoolean("stellarascent.hugeClientRestoredEncounters")) {
                if (RestoredEncounterValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} restored pirate and trial tickers",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Runs the final update078 step on its own.
            if (Boolean.getBoolean("stellarascent.hugeClientFastTerrainFlight")) {
                if (FastTerrainFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} fast terrain flight collision and smooth prediction",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSmoothSpawn")) {
                if (SmoothSpawnValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} smooth initial spawn and death respawn",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPlanetFlightEncounter")) {
                if (PlanetFlightEncounterValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} planet creative movement and ship encounter",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCreativePlanet")) {
                if (CreativePlanetValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} planet creative flight yaw/pitch, all six gravity faces, jump/sneak and stop",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCreativeStop")) {
                if (CreativeFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} ordinary creative flight stops residual momentum",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHatches")) {
                if (HatchValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} hatch sealing",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLagReplay")) {
                if (LagReplayValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} saved world simulation replay",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRejoinPerformance")) {
                if (RejoinPerformanceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} rejoin simulation benchmark",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRingsOnly")) {
                if (RingAsteroidValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} ring asteroids",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAsteroidZoom")) {
                if (AsteroidZoomValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} asteroid zoom",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // BarrenBodyValidation is polled only on ticks where MoonOpticsValidation returns
            // true, and both must hold on the same tick.
            if (Boolean.getBoolean("stellarascent.hugeClientMoonOnly")) {
                if (MoonOpticsValidation.tick(mc)
                        && BarrenBodyValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} moon optical material and local terrain",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientStarTravelOnly")) {
                if (StarTravelValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} star variation commands and inspection arrivals",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAsteroidMining")) {
                if (AsteroidMiningValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} native asteroid "
                                    + "interior ores, ancient debris mining and low player gravity",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDeepSpace")) {
                if (DeepSpaceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} deep space paste "
                                    + "persistence and jetpack",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpawnVelocity")) {
                if (SpawnVelocityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} inherited spawn "
                                    + "velocity and thruster latency",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpaceForces")) {
                if (SpaceForceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} space forces",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBlackHoleSpawn")) {
                if (BlackHoleSpawnValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} black hole spawn "
                                    + "with flight off",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBlackHoleLaunch")) {
                if (BlackHoleLaunchValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} black hole slingshot",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBlackHoleFlight")) {
                if (BlackHoleFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} black hole flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBlackHoleVisibility")) {
                if (BlackHoleVisibilityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} distant black hole rendering",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientNebula")) {
                if (NebulaValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} nebula rendering",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOxygenSensorArt")) {
                if (OxygenSensorArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} oxygen sensor design, "
                                    + "state-driven displays and six-sided air detection",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Vacuum life is driven outside this class; this branch only reads its static result
            // fields. A recorded failure is rethrown wrapped, so the catch logs the original
            // cause.
            if (Boolean.getBoolean("stellarascent.hugeClientVacuumLife")) {
                if (VacuumLifeValidation.failure != null) {
                    throw new IllegalStateException("Vacuum life fixture",
                            VacuumLifeValidation.failure);
                }
                if (VacuumLifeValidation.passed) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} vacuum life",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSolarWind")) {
                if (SolarWindValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} solar and staff",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientGasVisual")) {
                if (GasVisualValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} Create air hardware",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Chain of latched steps: Starforge, then with the expeditions flag a launch warp and
            // a gateway portal, then Ponder. Each latch stores the validator's boolean, so a step
            // stops being polled once it passes; the tick on which a step passes returns without
            // starting the next.
            if (Boolean.getBoolean("stellarascent.hugeClientStarforge")) {
                if (!starforgePassed) {
                    starforgePassed = StarforgeClientValidation.tick(mc);
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientStarforgeExpeditions")) {
                    if (!expeditionWarpPassed) {
                        expeditionWarpPassed = ExpeditionLaunchValidation.tick(mc);
                        return;
                    }
                    if (!expeditionPortalPassed) {
                        expeditionPortalPassed = GatewayClientValidation.tick(mc);
                        return;
                    }
                }
                // Ponder is polled every tick only after all earlier steps in this chain have
                // latched.
                if (PonderClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} Starforge, dark matter "
                                    + "tanks, native thruster fuel, research and three Ponder guides",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Same latch pattern as Starforge: Time Warper first, then Ponder on later ticks.
            if (Boolean.getBoolean("stellarascent.hugeClientTimeWarper")) {
                if (!timeWarperPassed) {
                    timeWarperPassed = TimeWarperClientValidation.tick(mc);
                    return;
                }
                if (PonderClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} Time Warper and Ponder",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientResearch")) {
                if (ResearchClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} astral research, quests, "
                                    + "shared blueprints and native propulsion upgrades",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientJetpack")) {
                if (JetpackValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} jetpack six-axis manoeuvring",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDetailedTerrainOnly")) {
                if (DetailedTerrainValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} detailed terrain, telescope and atmosphere",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPerformance")) {
                if (PlanetPerformanceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} planet performance benchmark",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientShips")) {
                if (ShipPerformanceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} spacecraft performance",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientInstruments")) {
                // Two more flags pick an instruments variant, telescope pose first and then
                // scanner projection; otherwise the combined instrument check runs.
                if (Boolean.getBoolean("stellarascent.hugeClientTelescopePose")) {
                    if (TelescopePoseValidation.tick(mc)) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} telescope third-person poses",
                                System.getProperty(
                                        "stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientScannerProjection")) {
                    if (ScannerProjectionValidation.tick(mc)) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} shared scanner projection",
                                System.getProperty(
                                        "stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (InstrumentValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} scanner/telescope art, "
                                    + "actual scans and interrupted audio",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientModContent")) {
                if (VanillaScannerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} optional content and actual scanner use",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDragonDistance")) {
                if (DragonDistanceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} distant dragon rendering and animation",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // When the heading and autopilot flags are both set, a passing End horizon check does
            // not finish the run; it sets endUpgradePassed, which makes this condition false on
            // later ticks so control continues down to the autopilot branch.
            if (Boolean.getBoolean("stellarascent.hugeClientEndHorizon")
                    && !endUpgradePassed) {
                if (EndHorizonValidation.tick(mc)) {
                    if (Boolean.getBoolean("stellarascent.hugeClientHeading")
                            && Boolean.getBoolean(
                                    "stellarascent.hugeClientAutopilot")) {
                        endUpgradePassed = true;
                        StellarAscent.LOGGER.info("END UPGRADE CLIENT PASSED: four rendered "
                                + "views, deep layout, live compass range; continuing "
                                + "to wired Heading Hold");
                        return;
                    }
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} ground-level End "
                                    + "horizon and shared terrain depth",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCorePortal")) {
                if (CorePortalValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} core portal rendering and return",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCoreMovement")) {
                if (CoreMovementValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} core survival gravity and movement",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPortalDescent")) {
                if (PortalDescentValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} orbit descent and grounded core "
                                    + "projector crossing",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // pauseOnLostFocus is cleared every tick so an unfocused window keeps the game
            // running. The result comes from DaylightSpawnValidation's static failure and passed
            // fields rather than a tick call.
            if (Boolean.getBoolean("stellarascent.hugeClientDaylightSpawn")) {
                mc.options.pauseOnLostFocus = false;
                if (DaylightSpawnValidation.failure != null) {
                    throw new IllegalStateException("Daylight spawn fixture failed",
                            DaylightSpawnValidation.failure);
                }
                if (DaylightSpawnValidation.passed) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} daylight, streaming gaps, dark caves, night and hostile player distance",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBlockLighting")) {
                if (BlockEntityLightingValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} block entity lighting in darkness, torchlight and daylight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBiomePreview")) {
                if (BiomePreviewValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} observed biome preview",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBiomes")) {
                // The ship bed flag swaps the whole check: with it set only ShipBedValidation
                // runs, otherwise only the biome compatibility check.
                if (Boolean.getBoolean("stellarascent.hugeClientShipBed")
                        ? ShipBedValidation.tick(mc)
                        : BiomeCompatibilityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} optional biomes, scanner counts and bed exit",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientGateway")) {
                if (GatewayClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} configurable portals, "
                                    + "spacecraft transport and destination modes",
                            System.getProperty("stellarascent.hugeValidationRun",
                                    "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientMobility")) {
                if (MobilityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} bottom-edge portal, "
                                    + "stable zero-G corridor, inward core flight and no-animal survey",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCaves")) {
                if (CaveHorizonValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} cave horizon",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Runs the middle update078 step on its own.
            if (Boolean.getBoolean("stellarascent.hugeClientLightingArrival")) {
                if (NativeLightingArrivalValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} delayed terrain lighting arrival",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLighting")) {
                if (LightingFaceValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} rendered lighting and six gravity faces",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHorizon")) {
                if (HorizonValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} distant surface, ice and grounded spawns",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLayerNavigation")) {
                if (LayerNavigationValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} space navigation, Nether "
                                    + "volumes and structures, End staff handoffs",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPocketSpeed")) {
                if (PocketSpeedometerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} live pocket speedometer",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPocketPose")) {
                if (PocketSpeedometerPoseValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} compact pocket "
                                    + "speedometer compass grip",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // GuiFitValidation is polled only on ticks where the impact check returns true; both
            // must pass together.
            if (Boolean.getBoolean("stellarascent.hugeClientSurveyor")) {
                if (SurveyorImpactValidation.tick(mc)
                        && GuiFitValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} extreme impact detection "
                                    + "and fitted surveyor controls",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientWildsOnly")) {
                if (WildsExpansionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} wilds alien and "
                                    + "flora expansion",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHybridQuality")) {
                if (HybridQualityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} parent organ "
                                    + "inheritance, joined native skeletons, expanded "
                                    + "flora and fauna",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientUniversalGenetics")) {
                if (UniversalGeneticsValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} universal genetics",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientExpandedGenetics")) {
                if (ExpandedGeneticsValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} expanded genetics "
                                    + "and terrain mesh handoff",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientMicroscope")) {
                if (MicroscopeValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} interactive microscope study",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientGuiFit")) {
                if (GuiFitValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} all mod menus across "
                                    + "resolution and GUI-scale matrix",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientWetImpact")) {
                if (WetImpactValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} underwater crater "
                                    + "surface observations",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpeedometer")) {
                if (SpeedometerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} speedometer settings, "
                                    + "live wire power and model",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientWireVisuals")) {
                if (WireVisualValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} precise electrical "
                                    + "wire endpoints and preview",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDeviceInteractions")) {
                if (DeviceInteractionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} connector and wrench "
                                    + "interaction priority",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientWiredDevices")) {
                if (WiredDevicesValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} live-wired oxygen "
                                    + "sensor, PCR, thawing, cameras and monitors",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientWiredGravity")) {
                if (WiredGravityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} wired gravimeter "
                                    + "and portal, reversible rear-shaft gravity "
                                    + "controller",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientGravityManipulatorArt")) {
                if (GravityManipulatorArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} gravity manipulator "
                                    + "art, all 24 mounting frames, rear shaft alignment and "
                                    + "exposed faces",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLabArt")) {
                if (LabArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} six lab instruments "
                                    + "and synchronized machine mechanisms",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCutters")) {
                if (RopeCuttersArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} rope cutter scissor "
                                    + "geometry and shared cutting animation",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOxygenator")) {
                if (OxygenatorArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} oxygenator rear shaft, "
                                    + "reversible collection/dispersal and compressor design",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPortalAudio")) {
                if (PortalAudioValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} original portal sounds "
                                    + "and real core/projector lifecycle",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientShipPortalView")) {
                if (ShipPortalViewValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} moving framed portal "
                                    + "destination view",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPortalArt")) {
                if (PortalProjectorArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} portal projector art "
                                    + "and state-driven optical illumination",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOxygenTanks")) {
                if (OxygenTankArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} oxygen tank models, "
                                    + "stored-air indicators and unlimited creative supply",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRadioDevices")) {
                if (SatelliteRelayValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} satellite and survey "
                                    + "console",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPonder")) {
                if (PonderClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} registered Ponder "
                                    + "demonstrations, translations, display scales, playback and replay",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientEnd")) {
                if (EndTerrainValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} vanilla End terrain and horizon",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // The portal ignition flag changes only the description logged in the PASSED line; the
            // same InteriorValidation check runs either way.
            if (Boolean.getBoolean("stellarascent.hugeClientInterior")) {
                if (InteriorValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} {}",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"),
                            Boolean.getBoolean("stellarascent.hugeClientPortalIgnition")
                                    ? "portal ignition with unowned camera"
                                    : "layered interiors and portal return");
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBuildFlight")) {
                if (BuildFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} creative build "
                                    + "flight beside locked craft",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCommandFlight")) {
                if (CommandFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} command flight attitude",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCompass")) {
                if (CompassModelValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} dragon compass held models",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientEquipment")) {
                if (EquipmentFollowupValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} bomb mounting/animation, "
                                    + "player scans, advanced camera/monitor optics and "
                                    + "native thrust scale",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientTrailer")) {
                if (TrailerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} Trailer motion, "
                                    + "colour/styles, redstone, persistence, metallic "
                                    + "bomb, animation and beacon depth/end-on views",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // With the handle rope flag, HandleRopeValidation must pass first; the tick that
            // passes it goes on to poll the rope reaction check immediately.
            if (Boolean.getBoolean("stellarascent.hugeClientRopeReaction")) {
                if (Boolean.getBoolean(
                        "stellarascent.hugeClientHandleRope")
                        && !stellarHandleRopePassed) {
                    if (!HandleRopeValidation.tick(mc)) return;
                    stellarHandleRopePassed = true;
                }
                if (RopeReactionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} living rope reaction check",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLinkSlots")) {
                if (LinkSlotValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} moving link frequency slots",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBeaconMotion")) {
                if (BeaconMotionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} moving beacon identity, "
                                    + "beam/hull alignment, native handover, unlimited-range "
                                    + "hull and removal",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBeacons")) {
                if (BeaconValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} beacon menu, activation, "
                                    + "rename, selection and removal",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAntimatter")) {
                if (AntimatterValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} native asteroid collision, "
                                    + "TNT deflection, antimatter redstone/impact, grouped "
                                    + "yield, moon recoil and recipe",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientBombFollowup")) {
                if (BombFollowupValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} copied-save bomb follow-up",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // An unset or blank stellarascent.hugeClientLibraryAutopilot (default empty) selects
            // the typewriter autopilot check; any non-blank value selects the library check
            // instead.
            if (Boolean.getBoolean("stellarascent.hugeClientAutopilot")) {
                if (System.getProperty(
                        "stellarascent.hugeClientLibraryAutopilot", "")
                        .isBlank()
                        ? TypewriterAutopilotValidation.tick(mc)
                        : LibraryAutopilotValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} wired typewriter autopilot",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientFlightAssist")) {
                if (FlightAssistValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} flight assist hologram "
                                    + "render on a real contraption",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHardwareArt")) {
                if (HardwareArtValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} custom equipment atlas, all "
                                    + "orientations and full-block shapes",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHardware")) {
                if (HardwareClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} equipment models, "
                                    + "orientations, wrench and remover",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpawnMovement")) {
                if (SpawnMovementClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} new-player walking, jumping "
                                    + "and native floor collision",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientScannerTools")) {
                if (ScannerToolsValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} scanner feedback and "
                                    + "responsive contraption tools",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCelestialPortals")) {
                if (CelestialPortalValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} celestial portals",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientEscape")) {
                if (PlanetEscapeValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} planet escape",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRepairs")) {
                if (GameplayRepairsValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} portal crossing, spawner "
                                    + "and ropes",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientFastSeam")) {
                if (FastSeamDescentValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} fast Nether seam descent",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPortalCompatibility")) {
                if (PortalCompatibilityValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} portal compatibility",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // The screenshot is taken after the scanner check passes and before finished is set;
            // if writing it throws, the catch reports a failure instead of a pass.
            if (Boolean.getBoolean("stellarascent.hugeClientScannerOnly")) {
                if (VanillaScannerValidation.tick(mc)) {
                    capture(mc, "dev75-scanner.png");
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} scanner plant labels and temporary outlines",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRockScanner")) {
                if (RockScannerClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} asteroid names, origins and tracking",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSkyTravel")) {
                if (SkyTravelValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} sky and flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientMeteors")) {
                if (MeteorClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} natural meteors and "
                                    + "celestial classification",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientStaffHang")) {
                if (StaffHangValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} repeated copied-rocket "
                                    + "staff terrain cancellation and recovery",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRocketCutoff")) {
                // Within rocket cutoff, the crash recovery flag switches to a different validator
                // entirely.
                if (Boolean.getBoolean("stellarascent.hugeClientCrashRecovery")) {
                    if (CrashRecoveryValidation.tick(mc)) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} extreme crash "
                                        + "recovery and celestial object staff",
                                System.getProperty(
                                        "stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (RocketCutoffValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} copied rocket "
                                    + "low-altitude engine cutoff and free fall",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRocketDismount")) {
                if (RocketDismountValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} high-speed copied "
                                    + "rocket creative seat exit, unseated loading and "
                                    + "frame handoffs",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientStaffSurface")) {
                // The staff ship flag selects which staff validator runs; both report the same
                // PASSED text.
                if ((Boolean.getBoolean("stellarascent.hugeClientStaffShip")
                        ? StaffShipValidation.tick(mc)
                        : StaffSurfaceValidation.tick(mc))) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} staff from native surface",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientStaffImpact")) {
                if (StaffImpactValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} responsive creative staff "
                                    + "and lasting orbital destruction",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientImpact")) {
                if (ImpactClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} impact aftermath and "
                                    + "post-destruction flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientClouds")) {
                if (CloudMotionValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} cloud movement",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLivingEcology")) {
                if (EcologyClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} living ecology and "
                                    + "botanical reactions",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Waits until a player and level exist, the local huge world is active and no universe
            // entry is in progress. Then 100 counted ticks pass (the pre-increment returns while
            // settled is below 100) before RidingClientValidation is polled on each later tick.
            if (Boolean.getBoolean("stellarascent.hugeClientRiding")) {
                if (mc.player == null || mc.level == null || !ClientHugeWorld.local()
                        || ClientUniverse.entering()) {
                    return;
                }
                mc.options.pauseOnLostFocus = false;
                if (++settled < 100) return;
                if (RidingClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} native alien riding",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientSpeech")) {
                if (SpeechClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} rare alien speech",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDiscovery")) {
                if (DiscoveryClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} shared discoveries "
                                    + "and procedural foods",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLibrary")) {
                if (LibraryClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} cross-world "
                                    + "contraption library",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientFlora")) {
                if (FloraClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} procedural flora, "
                                    + "native survival effects and scanner",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAurora")) {
                if (AuroraValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} polar aurora",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientLife")) {
                if (LifeClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} survival life and scanner",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientDistantCreatures")) {
                if (DistantCreatureValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} distant seed inhabitants",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCreatures")) {
                if (CreatureValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} creature render exercise",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientCamera")) {
                if (RemoteCameraValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} remote planetary camera, "
                                    + "HUD, spam close and saved endpoint",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientScopeScanner")) {
                if (ScopeScannerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} optical scanner",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientAtmosphere")) {
                if (AtmosphereFlightValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} generated atmospheres, "
                                    + "native propellers and scanner",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientRecipeSlides")) {
                if (RecipeSlideClientValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} recipe slide item gallery",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientIntroduction")
                    || Boolean.getBoolean("stellarascent.hugeClientResearchMenu")) {
                if (JournalAndStaffValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} research menus and Time Warper",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientTelescope")) {
                if (TelescopeValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} telescope optics and remote surface detail",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOrbitFollow")) {
                if (OrbitFollowValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} idle orbit follow and restart",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPilot")) {
                if (pilot.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} responsive astronomical flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientMegafaunaScan")) {
                if (MegafaunaScannerValidation.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} megafauna scans, food "
                                    + "and quota-free debris",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Both the server-side fauna fixture and the client scanner check must pass on the
            // same tick. The scanner is polled only once the fixture reports passed.
            if (Boolean.getBoolean("stellarascent.hugeClientVanillaFauna")) {
                mc.options.pauseOnLostFocus = false;
                if (VanillaFaunaValidation.failure != null) {
                    throw new IllegalStateException("Vanilla fauna fixture failed",
                            VanillaFaunaValidation.failure);
                }
                if (VanillaFaunaValidation.passed && VanillaScannerValidation.tick(mc)) {
                    capture(mc, "dev64-native-fauna.png");
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} per-body mixed natural fauna",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Beyond the fixture's passed flag, the client must see the same entity id as a Mob
            // that has existed for at least 40 ticks and sits within 1.0 block of the fixture's
            // final position, which shows the client is tracking the spawned creature.
            if (Boolean.getBoolean("stellarascent.hugeClientAlienSpawns")) {
                mc.options.pauseOnLostFocus = false;
                if (AlienSpawnValidation.failure != null) {
                    throw new IllegalStateException("Alien spawn fixture",
                            AlienSpawnValidation.failure);
                }
                if (AlienSpawnValidation.passed
                        && mc.level.getEntity(AlienSpawnValidation.entityId)
                                instanceof Mob wildlife
                        && wildlife.tickCount >= 40
                        && wildlife.position().distanceTo(
                                AlienSpawnValidation.finalPosition) < 1.0) {
                    StellarAscent.LOGGER.info(
                            "ALIEN CLIENT TRACKING PASSED: age={} distance={}",
                            wildlife.tickCount,
                            wildlife.distanceTo(mc.player));
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} natural alien spawning",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // After the fixture passes, the view is pitched to -40 degrees and clouds set to
            // fancy, then 20 counted ticks (pre-increment from the shared settled counter) pass
            // before the weather screenshot so the new view and clouds have rendered.
            if (Boolean.getBoolean("stellarascent.hugeClientEcology")) {
                if (HugeEcologyValidation.failure != null) {
                    throw new IllegalStateException("Ecology fixture failed",
                            HugeEcologyValidation.failure);
                }
                if (HugeEcologyValidation.passed) {
                    mc.player.setXRot(-40.0F);
                    mc.options.cloudStatus().set(CloudStatus.FANCY);
                    if (++settled < 20) return;
                    capture(mc, "huge-ecology-weather.png");
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} native animals, hostile and aquatic mobs, persistence and regional weather",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Rocket-only fixtures. The orbit gateway, space controls, planet cabin and lunar
            // disembark variants are checked first; the remaining variants share particle gravity
            // ticking and, if none match, the plain thruster ascent at the end. Most variants
            // report failure through HugeRocketValidation.failure.
            if (Boolean.getBoolean("stellarascent.hugeClientRocketOnly")) {
                if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")) {
                    // The client-side driver for the orbit gateway runs every tick before the
                    // shared rocket result is read.
                    HugeOrbitGatewayValidation.client(mc);
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Orbit gateway fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} orbital spacecraft portal and scene isolation",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientSpaceControls")) {
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Space controls fixture failed",
                                HugeRocketValidation.failure);
                    }
                    // Unlike the other variants here, the pass flag comes from
                    // HugeSpaceControlsValidation while failures still come from
                    // HugeRocketValidation.
                    if (HugeSpaceControlsValidation.passed) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} native spacecraft controls only operate in vacuum",
                                System.getProperty(
                                        "stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientPlanetCabin")) {
                    HugePlanetCabinValidation.client(mc);
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Planet cabin fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugePlanetCabinValidation.passed) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} planetary cabin walking and landing",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientLunarDisembark")) {
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException(
                                "Lunar disembark fixture failed", HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} physical lunar touchdown and natural-gravity disembark",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                // Every rocket-only variant from here down also ticks ParticleGravityValidation
                // each tick; the four variants above return before reaching it.
                ParticleGravityValidation.tick(mc);
                if (Boolean.getBoolean("stellarascent.hugeClientCrash")) {
                    // The dismount flag adds the client-side crash driver; without it the crash
                    // variant only reads the shared result.
                    if (Boolean.getBoolean("stellarascent.hugeClientCrashDismount")) {
                        HugeCrashValidation.client(mc);
                    }
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Crash fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        capture(mc, "dev74-crash-landing.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} high speed crash landed on native terrain",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientCruise")) {
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Cruise fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        capture(mc, "dev74-cruise.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} sustained terrain/cloud cruise",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientDeck")) {
                    HugeDeckValidation.client(mc);
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Deck fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeDeckValidation.passed) {
                        capture(mc, "huge-deck.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} rotating deck and momentum release",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientLunar")) {
                    // Smooth lunar adds a rendering monitor, ticked every tick and finished on
                    // pass before the screenshot.
                    if (Boolean.getBoolean("stellarascent.hugeClientSmoothLunar")) {
                        LunarRenderingValidation.tick(mc);
                    }
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Lunar fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        // A server pass alone is not enough: the client must still be seated in a
                        // local frame whose planet is HugeLunarValidation.moon, otherwise the run
                        // fails.
                        if (mc.player == null || !mc.player.isPassenger() || !ClientHugeWorld.local()
                                || ClientHugeWorld.active().planet() != HugeLunarValidation.moon) {
                            throw new IllegalStateException("Client did not receive seated lunar frame");
                        }
                        if (Boolean.getBoolean("stellarascent.hugeClientSmoothLunar")) {
                            LunarRenderingValidation.finish();
                        }
                        capture(mc, "huge-lunar-landing.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} seated lunar landing and swept warp contact",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientCabin")) {
                    HugeCabinValidation.client(mc);
                    // Screenshot timing follows HugeCabinValidation.ticks: an interior shot once
                    // it exceeds 230, a third-person switch once past 280 and the avatar shot once
                    // past 290, leaving the gap between thresholds for the new view to render
                    // before first person is restored.
                    if (!cabinCaptured && HugeCabinValidation.ticks > 230) {
                        capture(mc, "huge-cabin-interior.png");
                        cabinCaptured = true;
                    }
                    if (!cabinAvatarCaptured && HugeCabinValidation.ticks > 280) {
                        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                        if (HugeCabinValidation.ticks > 290) {
                            capture(mc, "huge-cabin-avatar.png");
                            mc.options.setCameraType(CameraType.FIRST_PERSON);
                            cabinAvatarCaptured = true;
                        }
                    }
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Cabin fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeCabinValidation.passed) {
                        capture(mc, "huge-cabin.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} enclosed ship locomotion",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientSpin")) {
                    HugeSpinValidation.client(mc);
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Spin fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        capture(mc, "dev256-spin.png");
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} spin, gravimeter, sealed zero gravity and hull sweep",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                if (Boolean.getBoolean("stellarascent.hugeClientDamage")) {
                    if (ThrusterDamageClientValidation.tick(mc)) {
                        finished = true;
                        mc.stop();
                    }
                    return;
                }
                // Set to 1 when the thruster variant passes, with the GUI hidden and FOV at 110;
                // each later tick counts up and the shot is taken when the counter reaches 5, so
                // four ticks after that setup.
                if (plumeCaptureTicks > 0) {
                    if (++plumeCaptureTicks < 5) return;
                    capture(mc, "huge-attached-plume.png");
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} actual creative thruster ascent; client peak={} seated ticks={}",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"),
                            rocketPeak, rocketSeatedTicks);
                    mc.stop();
                    return;
                }
                // Spacewalk runs only after the fixture has set HugeSpacewalkValidation.started;
                // until then ticks fall through to the seated rocket logic below.
                if (Boolean.getBoolean("stellarascent.hugeClientSpacewalk")
                        && HugeSpacewalkValidation.started) {
                    // Logs the client state every 20 player ticks.
                    if (mc.player != null && mc.player.tickCount % 20 == 0) {
                        StellarAscent.LOGGER.info(
                                "SPACEWALK CLIENT STATE: active={} local={} seated={} alive={} position={}",
                                ClientSpacewalk.active(mc.player), ClientHugeWorld.local(),
                                mc.player.isPassenger(), mc.player.isAlive(),
                                mc.player.position());
                    }
                    // After a real contact with the spinning hull, flight direction is checked
                    // twice: once after aiming the free camera at 0,0 and again after a
                    // FreeFlightCamera.mouse step. Passing sets the fixture's flag on every tick
                    // these conditions hold.
                    if (HugeSpacewalkValidation.creativeContactCheck
                            && CreativeFlightControl.active(mc.player)) {
                        FreeFlightCamera.aim(0.0F, 0.0F);
                        CreativeFlightValidation.checkDirection(mc);
                        FreeFlightCamera.mouse(mc.player, 1_200.0, 0.0);
                        CreativeFlightValidation.checkDirection(mc);
                        HugeSpacewalkValidation.creativeContactPassed = true;
                        StellarAscent.LOGGER.info(
                                "CREATIVE POST-CONTACT DIRECTIONS PASSED: W/S match view after real spinning-hull collision");
                    }
                    if (mc.player != null && ClientSpacewalk.active(mc.player)) {
                        HugeSpacewalkValidation.clientTicks++;
                        var body = ClientSpacewalk.ship();
                        // With no client ship body, the separation reported by the server is
                        // copied and the body-relative point is passed to observeUnloaded; an
                        // occupied cabin losing its ship fails the run instead.
                        if (body == null || body.isRemoved()) {
                            // No client ship body: fall back to the server-side separation.
                            if (ClientSpacewalk.cabin(mc.player)) {
                                throw new IllegalStateException(
                                        "Occupied cabin ship disappeared");
                            }
                            HugeSpacewalkValidation.unloadedClientTicks++;
                            HugeSpacewalkValidation.clientSeparation =
                                    HugeSpacewalkValidation.serverSeparation;
                            HugeSpacewalkValidation.observeUnloaded(
                                    ClientHugeWorld.frame(1.0F).sceneToBody(
                                            ClientHugeWorld.vector(mc.player.position())));
                        } else {
                            // Player position is moved into the ship's local frame by the inverse
                            // logical pose; separation is the distance from the rotation point, X
                            // is measured from the rotation point's x, and Y is the raw local y.
                            var rel = body.logicalPose().transformPositionInverse(
                                    ClientHugeWorld.vector(mc.player.position()));
                            HugeSpacewalkValidation.clientSeparation =
                                    rel.distance(body.logicalPose().rotationPoint());
                            HugeSpacewalkValidation.clientX =
                                    rel.x - body.logicalPose().rotationPoint().x;
                            HugeSpacewalkValidation.clientY = rel.y;
                            if (mc.player.tickCount % 20 == 0) {
                                StellarAscent.LOGGER.info(
                                        "SPACEWALK CLIENT: velocity={} offset={} box={} height={}",
                                        ClientSpacewalk.velocity(),
                                        new Vector3d(rel).sub(
                                                body.logicalPose().rotationPoint()),
                                        body.getPlot().getBoundingBox(),
                                        ClientHugeWorld.altitude(
                                                mc.player.position(), 1.0F));
                            }
                        }
                    }
                    if (HugeRocketValidation.failure != null) {
                        throw new IllegalStateException("Spacewalk fixture failed",
                                HugeRocketValidation.failure);
                    }
                    if (HugeRocketValidation.passed) {
                        finished = true;
                        StellarAscent.LOGGER.info(
                                "HUGE CLIENT VALIDATION PASSED: run={} spacewalk retained momentum",
                                System.getProperty("stellarascent.hugeValidationRun", "manual"));
                        mc.stop();
                    }
                    return;
                }
                // After the 80-tick grace the client must keep its player and local flight frame
                // on every tick.
                if (rocketSeatedTicks > 80
                        && (mc.player == null || !ClientHugeWorld.local())) {
                    throw new IllegalStateException("Rocket client lost its local flight frame");
                }
                if (mc.player != null && ClientHugeWorld.local()) {
                    var seated = mc.player.isPassenger();
                    if (seated) {
                        // On the very first seated tick of the thruster variant the camera is set
                        // to third-person front with yaw 35 and pitch 5, framing the plume for the
                        // later screenshot.
                        if (rocketSeatedTicks == 0
                                && Boolean.getBoolean(
                                        "stellarascent.hugeClientThrusters")) {
                            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                            mc.player.setYRot(35F);
                            mc.player.setXRot(5F);
                        }
                        // These three checks are ticked every seated tick and finished together
                        // when the pass condition below holds.
                        HugeControlValidation.tick(mc);
                        ShipPlumeValidation.tick(mc);
                        ShipAvatarValidation.tick(mc);
                        rocketSeatedTicks++;
                        var seat = mc.player.getVehicle();
                        var ship = Sable.HELPER.getContaining(seat);
                        // After 80 seated ticks the seat must still belong to a live ship. The
                        // first such tick records seat and ship ids; every later one must match
                        // them.
                        if (rocketSeatedTicks > 80) {
                            if (ship == null || ship.isRemoved()) {
                                throw new IllegalStateException("Client seat lost its native ship");
                            }
                            if (rocketSeat != null && (!rocketSeat.equals(seat.getUUID())
                                    || !rocketShip.equals(ship.getUniqueId()))) {
                                throw new IllegalStateException(
                                        "Client ship/seat identity changed during flight");
                            }
                            rocketSeat = seat.getUUID();
                            rocketShip = ship.getUniqueId();
                        }
                        // Height is read from the active patch's surface at the player's
                        // body-relative point.
                        var point = ClientHugeWorld.frame(1.0F)
                                .sceneToBody(ClientHugeWorld.vector(mc.player.position()));
                        var height = ClientHugeWorld.active().patch().surface().fromBody(point).height();
                        if (rocketSeatedTicks % 20 == 0) {
                            StellarAscent.LOGGER.info(
                                    "HUGE ROCKET CLIENT: height={} peak={} frame={} seat={}",
                                    height, rocketPeak, ClientHugeWorld.active().session(),
                                    mc.player.getVehicle().getUUID());
                        }
                        // Outside the return phase, dropping more than 100 blocks below the peak
                        // fails the run: with a peak of 500, a height of 399 throws while 401 does
                        // not.
                        if (!HugeRocketValidation.returning && rocketSeatedTicks > 80
                                && height < rocketPeak - 100.0) {
                            throw new IllegalStateException("Client rocket snapped backward: height="
                                    + height + " peak=" + rocketPeak);
                        }
                        // Peak only grows, so one bad reading cannot lower the reference for the
                        // snap-back check.
                        rocketPeak = Math.max(rocketPeak, height);
                        rocketMissingTicks = 0;
                    } else if (rocketSeatedTicks > 80 && ++rocketMissingTicks > 5) {
                        throw new IllegalStateException("Client rocket lost its seat at height "
                                + rocketPeak);
                    }
                }
                if (HugeRocketValidation.failure != null) {
                    throw new IllegalStateException("Rocket fixture failed",
                            HugeRocketValidation.failure);
                }
                // Passing needs the fixture's pass, a client peak above 90% of the target (a
                // target of 1000 needs a peak over 900) and, with the return flag, an altitude
                // below 240.
                if (HugeRocketValidation.passed && rocketPeak > HugeRocketValidation.target() * 0.90
                        && (!Boolean.getBoolean("stellarascent.hugeClientRocketReturn")
                        || ClientHugeWorld.altitude(mc.player.position(), 1.0F) < 240.0)) {
                    HugeControlValidation.finish(mc);
                    ShipPlumeValidation.finish();
                    ShipAvatarValidation.finish();
                    // The thruster variant delays the finish to take a plume screenshot: screens
                    // are closed, the GUI hidden and FOV raised before plumeCaptureTicks starts
                    // counting.
                    if (Boolean.getBoolean("stellarascent.hugeClientThrusters")) {
                        mc.setScreen(null);
                        mc.options.hideGui = true;
                        mc.options.fov().set(110);
                        plumeCaptureTicks = 1;
                        return;
                    }
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} actual creative thruster ascent; client peak={} seated ticks={}",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"),
                            rocketPeak, rocketSeatedTicks);
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientPoweredOnly")) {
                if (poweredFlight.tick(mc)) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} powered low-altitude flight",
                            System.getProperty(
                                    "stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // finished is set before the screenshot, so a capture error is still reported by the
            // catch as a failure.
            if (Boolean.getBoolean("stellarascent.hugeClientAirOnly")) {
                if (airFlight.tick(mc)) {
                    finished = true;
                    capture(mc, "huge-air-flight.png");
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} ordinary creative atmosphere flight",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"));
                    mc.stop();
                }
                return;
            }
            // Ship-only run: while seated in a local frame, each tick compares the body-relative
            // seat position with the previous tick's.
            if (Boolean.getBoolean("stellarascent.hugeClientShipOnly")) {
                if (HugeShipValidation.failure != null) {
                    throw new IllegalStateException("Native ship fixture failed",
                            HugeShipValidation.failure);
                }
                if (mc.player != null && mc.player.isPassenger() && ClientHugeWorld.local()) {
                    var now = System.nanoTime();
                    // Wall-clock seconds between seated ticks, logged with large steps to tell
                    // slow ticks from real jumps; the first sample is 0.0.
                    var elapsed = lastShipNanos == 0L ? 0.0 : (now - lastShipNanos) / 1_000_000_000.0;
                    lastShipNanos = now;
                    var point = ClientHugeWorld.frame(1.0F)
                            .sceneToBody(ClientHugeWorld.vector(mc.player.position()));
                    if (seatedTicks % 200 == 0) {
                        StellarAscent.LOGGER.info("HUGE CLIENT SHIP POSITION: point={} frame={}",
                                point, ClientHugeWorld.active().session());
                    }
                    // Steps over 32 blocks are only logged; steps over 64 blocks fail the run once
                    // more than 20 seated ticks have passed. seatedTicks increments as part of
                    // that test on every seated tick.
                    if (lastShipPoint != null && point.distance(lastShipPoint) > 32.0) {
                        StellarAscent.LOGGER.info(
                                "HUGE SHIP CLIENT STEP: distance={} elapsed={} from={} to={} frame={}",
                                point.distance(lastShipPoint), elapsed, lastShipPoint, point,
                                ClientHugeWorld.active().session());
                    }
                    if (seatedTicks++ > 20 && lastShipPoint != null
                            && point.distance(lastShipPoint) > 64.0) {
                        throw new IllegalStateException(
                                "Client seat jumped across a terrain frame: "
                                        + point.distance(lastShipPoint)
                                        + " elapsed=" + elapsed
                                        + " from=" + lastShipPoint
                                        + " to=" + point
                                        + " session=" + ClientHugeWorld.active().session()
                                        + " scene=" + mc.player.position());
                    }
                    lastShipPoint = point;
                }
                if (HugeShipValidation.passed) {
                    // xRotO is set along with the pitch so render interpolation does not blend
                    // from the previous tick's pitch into the screenshot.
                    mc.player.setXRot(55.0F);
                    mc.player.xRotO = 55.0F;
                    if (shipCaptureTicks++ < 20) return;
                    capture(mc, "huge-ship-departure.png");
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} real seated spaceship departure and gravity; elapsed {} ms",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"),
                            (System.nanoTime() - started) / 1_000_000L);
                    mc.stop();
                }
                return;
            }
            // Post-restart check: waits for a local frame with no universe entry in progress, then
            // 40 counted ticks, then asks the server to validate the rejoin. Later ticks only poll
            // the future, and join rethrows a server error.
            if (stage == 11) {
                if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return;
                if (settled++ < 40) return;
                if (persistence == null) {
                    persistence = new CompletableFuture<>();
                    var id = mc.player.getUUID();
                    var server = mc.getSingleplayerServer();
                    // Runs on the server thread; both a failed returned future and an exception
                    // thrown before it exists complete persistence exceptionally.
                    server.execute(() -> {
                        try {
                            HugeWorldRuntime.validationRejoined(server.getPlayerList().getPlayer(id))
                                    .whenComplete((ignored, error) -> {
                                        if (error == null) persistence.complete(null);
                                        else persistence.completeExceptionally(error);
                                    });
                        } catch (Exception e) {
                            persistence.completeExceptionally(e);
                        }
                    });
                    return;
                }
                if (!persistence.isDone()) return;
                persistence.join();
                finished = true;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION PASSED: run={} real process restart restored body-relative position and all six durable mining edits; elapsed {} ms",
                        System.getProperty("stellarascent.hugeValidationRun", "manual"),
                        (System.nanoTime() - started) / 1_000_000L);
                mc.stop();
                return;
            }
            // Reached only from stage 3 with the flight-only flag, after persistence was created
            // there.
            if (stage == 15) {
                if (!persistence.isDone()) return;
                persistence.join();
                finished = true;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION PASSED: run={} movement remained active "
                                + "during terrain checkpoints, correct real collision receipts "
                                + "and continuous flight across {} handovers",
                        System.getProperty("stellarascent.hugeValidationRun", "manual"),
                        flightHandovers);
                mc.stop();
                return;
            }
            // Stages 8, 9, 13, 12 and 14 form a chain: when the current step's tick returns true,
            // the next step is begun on the same tick and polled from the next tick on.
            if (stage == 8) {
                if (!interactions.tick(mc)) return;
                stage = 9;
                fastApproach.begin(mc);
                return;
            }
            if (stage == 9) {
                if (!fastApproach.tick(mc)) return;
                stage = 13;
                previews.begin(mc);
                return;
            }
            if (stage == 13) {
                if (!previews.tick(mc)) return;
                stage = 12;
                respawn.begin(mc);
                return;
            }
            if (stage == 12) {
                if (!respawn.tick(mc)) return;
                stage = 14;
                returnFlight.begin(mc);
                return;
            }
            if (stage == 14) {
                if (!returnFlight.tick(mc)) return;
                // The return-only run ends here, skipping the server checkpoint and final renderer
                // validation.
                if (Boolean.getBoolean("stellarascent.hugeClientReturnOnly")) {
                    finished = true;
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT VALIDATION PASSED: run={} isolated real-input Aster departure/return; elapsed {} ms",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"),
                            (System.nanoTime() - started) / 1_000_000L);
                    mc.stop();
                    return;
                }
                // Checkpoint the player's location on the server before the final checks.
                persistence = new CompletableFuture<>();
                var id = mc.player.getUUID();
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    try {
                        HugeWorldRuntime.validationCheckpointLocation(
                                server.getPlayerList().getPlayer(id));
                        persistence.complete(null);
                    } catch (Exception e) {
                        persistence.completeExceptionally(e);
                    }
                });
                // Stage 10 waits for the checkpoint future before running the final checks.
                stage = 10;
                return;
            }
            // Final step of the full run: once the checkpoint completed, the surface renderer
            // validation runs and the PASSED line sums up every phase.
            if (stage == 10) {
                if (!persistence.isDone()) return;
                persistence.join();
                HugeSurfaceRenderer.validate();
                finished = true;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION PASSED: run={} actual palette acknowledgement, "
                                + "stable ground and view, {} automatic flight handovers, "
                                + "a continuous top/east edge crossing, ordinary walking/picking/"
                                + "mining on all six faces, swept high-speed entry followed by "
                                + "low-speed descent, real-scale Aster/Sol orbital and near-Sun "
                                + "GPU views, death/respawn onto dry Aster terrain, and "
                                + "real-input Aster departure/return with ground received before "
                                + "descent; elapsed {} ms",
                        System.getProperty("stellarascent.hugeValidationRun", "manual"),
                        flightHandovers,
                        (System.nanoTime() - started) / 1_000_000L);
                mc.stop();
                return;
            }
            // Edge setup waits until the local frame is ready with a non-zero active planet,
            // requires the TOP face, and aims the free camera at -90, 0. The direction is stored
            // in the cosmic frame so later frame changes do not alter the reference.
            if (stage == 4) {
                if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()
                        || ClientHugeWorld.active().planet() == 0) return;
                if (ClientHugeWorld.active().patch().face() != CubeSurface.Face.TOP) {
                    throw new IllegalStateException(
                            "Edge fixture did not start on the expected face");
                }
                FreeFlightCamera.aim(-90.0F, 0.0F);
                edgeLook = ClientUniverse.cosmicToScene(1.0F).conjugate().transform(
                        ClientHugeWorld.vector(FreeFlightCamera.direction()));
                stage = 5;
                lastFlightPoint = null;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: flying over the Moon's top/east edge");
                return;
            }
            // Edge crossing holds forward every tick. Body-relative steps over 4 blocks or any
            // camera drift over 1.0E-3 in the cosmic frame fail the run; once the EAST face is
            // active for 40 ticks, forward is released, a screenshot taken and the interactions
            // stage begun.
            if (stage == 5) {
                if (mc.player == null || !ClientHugeWorld.local()) {
                    throw new IllegalStateException("Edge crossing lost its surface frame");
                }
                mc.options.keyUp.setDown(true);
                var point = ClientHugeWorld.frame(1.0F).sceneToBody(
                        ClientHugeWorld.vector(mc.player.position()));
                if (lastFlightPoint != null && point.distance(lastFlightPoint) > 4.0) {
                    throw new IllegalStateException("Edge handover jumped "
                            + point.distance(lastFlightPoint) + " blocks");
                }
                lastFlightPoint = new Vector3d(point);
                if (mc.player.tickCount % 100 == 0) {
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT EDGE: face={} point={} velocity={} entering={}",
                            ClientHugeWorld.active().patch().face(), point,
                            mc.player.getDeltaMovement(),
                            ClientUniverse.entering());
                }
                var look = ClientUniverse.cosmicToScene(1.0F).conjugate().transform(
                        ClientHugeWorld.vector(FreeFlightCamera.direction()));
                if (look.distance(edgeLook) > 1.0E-3) {
                    throw new IllegalStateException(
                            "Edge handover turned the free camera: "
                                    + look.distance(edgeLook));
                }
                if (ClientHugeWorld.active().patch().face()
                        != CubeSurface.Face.EAST) return;
                if (++edgeSettled < 40) return;
                mc.options.keyUp.setDown(false);
                capture(mc, "huge-edge.png");
                stage = 8;
                interactions.begin(mc);
                return;
            }
            // Streaming flight holds forward once creative mode and space flight are active, as
            // requested from the server at the end of stage 7.
            if (stage == 3) {
                if (mc.player == null || !ClientHugeWorld.local()) {
                    throw new IllegalStateException(
                            "Local test flight unexpectedly lost its terrain frame");
                }
                if (!mc.player.isCreative() || !ClientSpaceState.flight().enabled()) return;
                mc.options.keyUp.setDown(true);
                var point = ClientHugeWorld.frame(1.0F).sceneToBody(
                        ClientHugeWorld.vector(mc.player.position()));
                if (flightStart == null) {
                    flightStart = new Vector3d(point);
                    flightSession = ClientHugeWorld.active().session();
                }
                // Any step over 12 blocks in body coordinates between ticks fails; the message
                // shows whether the window session changed and whether an entry was in progress.
                if (lastFlightPoint != null && point.distance(lastFlightPoint) > 12.0) {
                    throw new IllegalStateException(
                            "Streaming flight jumped in body coordinates: "
                                    + point.distance(lastFlightPoint)
                                    + " from=" + lastFlightPoint
                                    + " to=" + point
                                    + " changedFrame=" + !flightSession.equals(
                                    ClientHugeWorld.active().session())
                                    + " entering=" + ClientUniverse.entering()
                                    + " velocity=" + mc.player.getDeltaMovement());
                }
                lastFlightPoint = new Vector3d(point);
                if (!flightSession.equals(ClientHugeWorld.active().session())) {
                    flightSession = ClientHugeWorld.active().session();
                    flightHandovers++;
                }
                // Flight continues until 420 blocks from the start; at that point it needs at
                // least 2 window handovers and 3 collision receipts or the run fails.
                if (point.distance(flightStart) < 420.0) return;
                if (flightHandovers < 2) {
                    throw new IllegalStateException(
                            "Flight did not exercise enough native window replacements");
                }
                if (ClientHugeWorld.validationCollisionReceipts() < 3) {
                    throw new IllegalStateException(
                            "Flight did not acknowledge new active-window collision pages");
                }
                mc.options.keyUp.setDown(false);
                capture(mc, "huge-flight.png");
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: {} automatic flight handovers across {} unit blocks",
                        flightHandovers,
                        point.distance(flightStart));
                // Flight-only runs ask the server for a collision hold and finish in stage 15 when
                // that completes.
                if (Boolean.getBoolean("stellarascent.hugeClientFlightOnly")) {
                    stage = 15;
                    persistence = new CompletableFuture<>();
                    var id = mc.player.getUUID();
                    mc.getSingleplayerServer().execute(() -> {
                        try {
                            HugeWorldRuntime.validationClientCollisionHold(
                                    mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                            persistence.complete(null);
                        } catch (Throwable error) {
                            persistence.completeExceptionally(error);
                        }
                    });
                    return;
                }
                // The full run asks the server for a collision hold, space flight 20 and the edge
                // placement in one task, then waits in stage 4.
                stage = 4;
                var id = mc.player.getUUID();
                var server = mc.getSingleplayerServer();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayer(id);
                    HugeWorldRuntime.validationClientCollisionHold(p);
                    server.getCommands().performPrefixedCommand(
                            p.createCommandSourceStack().withPermission(4),
                            "spaceflight 20");
                    HugeWorldRuntime.validationClientEdge(p);
                });
                return;
            }
            // Stages 0, 1, 2, 6 and 7 need a player, level, local frame and body; until all exist
            // the tick just waits.
            if (mc.player == null || mc.level == null || !ClientHugeWorld.local()
                    || ClientHugeWorld.body() == null) return;
            // No return after the transition: the same tick continues into the altitude check with
            // settled reset to 0.
            if (stage == 6) {
                if (ClientHugeWorld.body().getUniqueId().equals(originalBody)) return;
                stage = 7;
                settled = 0;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: replacement for a retired native body acknowledged");
            }
            // Same pattern as stage 6, for the first window replacement requested at stage 0.
            if (stage == 1) {
                if (ClientHugeWorld.body().getUniqueId().equals(originalBody)) return;
                stage = 2;
                settled = 0;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: real client acknowledged replacement native window");
            }
            // Altitude must be finite and within 0 to 256 on every tick of these stages.
            var altitude = ClientHugeWorld.altitude(mc.player.position(), 1.0F);
            if (!Double.isFinite(altitude) || altitude < 0.0 || altitude > 256.0) {
                throw new IllegalStateException("Invalid client surface altitude " + altitude);
            }
            // The first counted tick of each settle window records the reference altitude.
            if (settled++ == 0) {
                initialAltitude = altitude;
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: actual chunk-palette acknowledgement committed at altitude {}",
                        altitude);
            }
            if (settled < 100) return;
            // Over 100 ticks the altitude may move by at most 2 blocks: from 64.0, a reading of
            // 61.5 fails.
            if (Math.abs(altitude - initialAltitude) > 2.0) {
                throw new IllegalStateException("Client fell through native terrain: "
                        + initialAltitude + " -> " + altitude);
            }
            if (!mc.player.onGround()) {
                throw new IllegalStateException("Client has no ground contact after native spawn");
            }
            // Return-only runs skip the handover tests and begin the return flight straight after
            // the spawn settle.
            if (stage == 0 && Boolean.getBoolean(
                    "stellarascent.hugeClientReturnOnly")) {
                stage = 14;
                returnFlight.begin(mc);
                return;
            }
            var point = ClientHugeWorld.frame(1.0F).sceneToBody(
                    ClientHugeWorld.vector(mc.player.position()));
            // Spawn step: raises render distance to 32, records body id, position and look, takes
            // a screenshot and asks the integrated server for a window handoff; a missing
            // integrated server fails the run.
            if (stage == 0) {
                mc.options.renderDistance().set(32);
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: exercising maximum vanilla render distance 32");
                originalBody = ClientHugeWorld.body().getUniqueId();
                originalPoint = point;
                originalLook = mc.player.getLookAngle();
                stage = 1;
                capture(mc, "huge-spawn.png");
                var id = mc.player.getUUID();
                var server = mc.getSingleplayerServer();
                if (server == null) {
                    throw new IllegalStateException(
                            "Client fixture requires its disposable integrated server");
                }
                server.execute(() -> HugeWorldRuntime.validationClientHandoff(
                        server.getPlayerList().getPlayer(id)));
                return;
            }
            // Reached after both the stage 2 and stage 7 settles; the same file name is written
            // each time, so the later shot replaces the earlier one.
            capture(mc, "huge-handoff.png");
            if (point.distance(originalPoint) > 0.05
                    || mc.player.getLookAngle().distanceTo(originalLook) > 1.0E-4) {
                throw new IllegalStateException("Handoff changed body-relative position or view: delta="
                        + point.distance(originalPoint) + "; look " + originalLook
                        + " -> " + mc.player.getLookAngle()
                        + "; native orientation=" + ClientHugeWorld.body().logicalPose().orientation());
            }
            // After the first handover passes, the server is asked to retire the native body and
            // stage 6 waits for its replacement.
            if (stage == 2) {
                StellarAscent.LOGGER.info(
                        "HUGE CLIENT VALIDATION: stationary handover preserved position and view; testing native body recreation");
                originalBody = ClientHugeWorld.body().getUniqueId();
                stage = 6;
                var id = mc.player.getUUID();
                var server = mc.getSingleplayerServer();
                server.execute(() -> HugeWorldRuntime.validationClientRetirement(
                        server.getPlayerList().getPlayer(id)));
                return;
            }
            // After the recreated body passes the same checks, collision receipts are delayed by
            // 2_500L and the server switches the player to creative, space flight 40, re-teleports
            // at the current coordinates with angles 0 and -15 and sends the aim packet before
            // stage 3 begins.
            StellarAscent.LOGGER.info(
                    "HUGE CLIENT VALIDATION: stationary handover preserved position and view; starting local flight through several windows");
            ClientHugeWorld.validationDelayCollisionReceipts(2_500L);
            stage = 3;
            var id = mc.player.getUUID();
            var server = mc.getSingleplayerServer();
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var commands = server.getCommands();
                commands.performPrefixedCommand(
                        p.createCommandSourceStack().withPermission(4), "gamemode creative");
                commands.performPrefixedCommand(
                        p.createCommandSourceStack().withPermission(4), "spaceflight 40");
                TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), 0.0F, -15.0F);
                FreeLookAimPacket.send(p);
            });
        } catch (Exception e) {
            finished = true;
            mc.options.keyUp.setDown(false);
            mc.options.keyJump.setDown(false);
            StellarAscent.LOGGER.error("HUGE CLIENT VALIDATION FAILED", e);
            mc.stop();
        }
    }

    /**
     * Writes a screenshot of the main render target into the game directory under the given name;
     * the image is closed by try-with-resources, and an IOException propagates to tick's catch and
     * fails the run.
     */
    private static void capture(Minecraft mc,
                                String name) throws IOException {
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private HugeClientValidation() {
    }
}
