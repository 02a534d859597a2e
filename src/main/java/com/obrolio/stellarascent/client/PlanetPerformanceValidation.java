/*
 * Runs a client benchmark and validation pass as a stage machine held in static fields. Each call
 * to tick advances the stages and returns true once the run is over. The RenderFrameEvent handler
 * records frame intervals only while stage is 2. Stage 0 sets options and the window. Stage 1
 * moves the player through the integrated server and waits for warmup and terrain checks. Stage 2
 * measures for 45 seconds, and later stages chain render settling and validators. Server tasks
 * report through the volatile fields, and tick rethrows any stored failure on the client.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.LootrNativeValidation;
import com.obrolio.stellarascent.world.huge.NativeFishValidation;
import com.obrolio.stellarascent.world.huge.NativePatchScene;
import com.obrolio.stellarascent.world.oxygen.VacuumPlants;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the client side only, so frame receives RenderFrameEvent.Post after each rendered
 * frame.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PlanetPerformanceValidation {
    /**
     * Planet index used both as the portal target and in the dimension key
     * "huge_source/v1/<planet>/top"; defaults to 0 when the property is absent.
     */
    private static final int PLANET = Integer.getInteger("stellarascent.hugeClientPerformancePlanet", 0);
    /**
     * Every character other than a letter, digit, underscore or hyphen becomes an underscore, so
     * "my run/1" becomes "my_run_1". This keeps the label usable inside the output file names.
     */
    private static final String LABEL = System.getProperty("stellarascent.hugeClientPerformanceLabel", "starting-planet").replaceAll("[^A-Za-z0-9_-]", "_");
    /**
     * Recomputed on each call because phase changes between the two dual-mode runs. With dual and
     * isolate-sky-second, phase 0 adds "-fullquality" and phase 1 adds "-isolated". With dual
     * alone, they add "-loading" and "-settled". Without dual, the label is returned unchanged.
     */
    private static String runLabel() {
        return LABEL + (Boolean.getBoolean("stellarascent.hugeClientPerformanceDual")
            ? Boolean.getBoolean("stellarascent.hugeClientPerformanceIsolateSkySecond")
                ? phase == 0 ? "-fullquality" : "-isolated"
                : phase == 0 ? "-loading" : "-settled"
            : "");
    }
    /**
     * Frame intervals in milliseconds, appended only during stage 2 and cleared before a second
     * dual phase. Its toString form is written verbatim as the frames JSON file.
     */
    private static final List<Double> frames = new ArrayList<>();
    private static int ticks;
    /**
     * Stage 0 is setup, 1 warmup, 2 measurement and 3 render validation. 4, 5 and 6 run optional
     * validators, 7 awaits the post-timing GPU checks and 8 awaits render settling.
     */
    private static int stage;
    /**
     * 0 for the first measured run; set to 1 only in dual mode, for the second run.
     */
    private static int phase;
    /**
     * Volatile because the server thread sets it from the portal arrival callback while the client
     * thread reads it in tick.
     */
    private static volatile boolean ready;
    /**
     * Set on the server thread once the terrain source passes validation; measurement cannot start
     * until it is true.
     */
    private static volatile boolean terrainValidated;
    /**
     * Ensures the server-side terrain validation is queued only once, including across the dual
     * second phase.
     */
    private static boolean validationRequested;
    /**
     * nanoTime at which focus was requested; 0 means focus has not been requested yet.
     */
    private static long focusedAt;
    /**
     * Both counters are zeroed when stage 2 starts. Any nonzero value at the end makes the run
     * throw instead of reporting results.
     */
    private static int unfocusedMeasuredFrames;
    private static int invalidDisplayFrames;
    private static final boolean FULLSCREEN = Boolean.getBoolean(
        "stellarascent.hugeClientPerformanceFullscreen");
    private static final boolean CHECKS_ONLY = Boolean.getBoolean(
        "stellarascent.hugeClientPerformanceChecksOnly");
    /**
     * Holds an error raised in a server task so the next tick can rethrow it on the client thread.
     */
    private static volatile Throwable failure;
    /**
     * nanoTime of the previous measured frame. 0 means no previous frame, so the first frame after
     * a start or reset yields no sample.
     */
    private static long last;
    private static long started;
    /**
     * Start of the current warmup, set when ready is first seen and reset for the second dual
     * phase. It also drives yaw outside stage 2.
     */
    private static long warming;
    /**
     * Created by queueGpuChecks and polled on every stage 8 tick until terrain coverage is
     * confirmed or its 90 second window applies.
     */
    private static PostTimingRenderSettle postTimingSettle;

    /**
     * Times wall-clock intervals between consecutive render frames, and counts frames measured
     * without focus or without a valid fullscreen display.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPerformance") || stage != 2) {
            return;
        }
        // Checked only in focused mode; each frame during which the window lacks GLFW focus is
        // counted against the run.
        if (Boolean.getBoolean("stellarascent.hugeClientPerformanceFocused")
            && GLFW.glfwGetWindowAttrib(
                Minecraft.getInstance().getWindow().getWindow(),
                GLFW.GLFW_FOCUSED) == GLFW.GLFW_FALSE) {
            unfocusedMeasuredFrames++;
        }
        if (FULLSCREEN && !displayReady(Minecraft.getInstance())) {
            invalidDisplayFrames++;
        }
        long now = System.nanoTime();
        // Converts nanoseconds to milliseconds, so a 16,666,667 ns gap becomes 16.67 ms. It stays
        // 0 for the first frame, which has no predecessor.
        double delta = last == 0L ? 0.0 : (now - last) / 1_000_000.0;
        if (last != 0L) {
            frames.add(delta);
        }
        // The trace receives every frame with a flag telling it whether the delta is a real
        // interval.
        FrameCostTrace.postFrame(delta, last != 0L);
        last = now;
    }

    /**
     * Returns true when the whole run, including any enabled validators, has finished. It returns
     * false while waiting, and throws on any recorded or detected failure.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Planet benchmark", failure);
        // Set again on each call so losing focus never pauses the game and stalls the timers
        // below.
        mc.options.pauseOnLostFocus = false;
        // Waits without counting ticks while there is no player, while the huge world is not local
        // before stage 4, or while entering a universe outside stage 8.
        if (mc.player == null || stage < 4 && !ClientHugeWorld.local()
            || stage != 8 && ClientUniverse.entering()) return false;
        ticks++;
        mc.options.pauseOnLostFocus = false;
        // Stage 8 only polls render settling; nothing else in this method runs during it.
        if (stage == 8) { tryQueueGpuChecks(mc); return false; }
        // One-time setup on the first counted tick: starts recordings, disables vsync and frame
        // limits, and sets the 2560x1440 fullscreen mode.
        if (stage == 0 && ticks == 1) {
            WindowsCpuSetExperiment.start();
            EarlyPerformanceRecording.start();
            // Checks-only runs never measure performance, so asking for fullscreen or focus is
            // treated as a configuration error.
            if (CHECKS_ONLY
                && (FULLSCREEN || Boolean.getBoolean("stellarascent.hugeClientPerformanceFocused"))) {
                throw new IllegalStateException(
                    "Background checks must not request fullscreen or focus");
            }
            mc.options.enableVsync().set(false);
            // 260 is the slider value for an unlimited frame rate
            mc.options.framerateLimit().set(260);
            Window window = mc.getWindow();
            window.setPreferredFullscreenVideoMode(
                Optional.of(new VideoMode(2560, 1440, 8, 8, 8, 60)));
            // Fullscreen is entered unless the background property is set without the fullscreen
            // property.
            if (FULLSCREEN || !Boolean.getBoolean(
                "stellarascent.hugeClientPerformanceBackground")) {
                if (!window.isFullscreen()) window.toggleFullScreen();
            }
            // Clamped to 2..32, so a property of 40 gives 32 and 1 gives 2; the default is 15.
            // Simulation distance is set to the same value.
            int distance = Math.clamp(Integer.getInteger(
                "stellarascent.hugeClientPerformanceDistance", 15), 2, 32);
            mc.options.renderDistance().set(distance);
            mc.options.simulationDistance().set(distance);
        }
        if (stage == 0 && ticks == 60) {
            SodiumSyncProbe.assertWeaving();
        }
        // After 80 counted setup ticks, moves to warmup and queues the teleport on the server. The
        // teleport signals completion through ready.
        if (stage == 0 && ticks > 80) {
            stage = 1;
            ticks = 0;
            run(mc, player -> {
                player.setGameMode(GameType.CREATIVE);
                SpaceData data = SpaceData.load(player);
                data.spaceFlyEnabled = false;
                data.save(player);
                HugeWorldRuntime.portalSite(
                    player, PLANET, CubeSurface.Face.TOP, 0L, 0L, false
                ).thenAccept(position -> player.server.execute(() -> {
                    try {
                        // Raises arrival height by 48 blocks in moving mode and by 3 otherwise.
                        position.y += Boolean.getBoolean(
                            "stellarascent.hugeClientPerformanceMoving") ? 48.0 : 3.0;
                        HugeWorldRuntime.portalArrival(
                            player, PLANET, position, transition -> {
                                player.getAbilities().flying = true;
                                player.onUpdateAbilities();
                                ready = true;
                            });
                    } catch (Throwable error) {
                        failure = error;
                    }
                })).exceptionally(error -> { failure = error; return null; });
            });
        }
        // During stages 1 to 3 the player keeps flying at a fixed pitch and turns at 8 degrees of
        // yaw per second. After 45 measured seconds that is 360 degrees. Forward movement is held
        // only in stage 2 of moving mode.
        if (stage > 0 && stage < 4 && ready) {
            if (warming == 0L) warming = System.nanoTime();
            mc.player.getAbilities().flying = true;
            boolean moving = stage == 2 && Boolean.getBoolean(
                "stellarascent.hugeClientPerformanceMoving");
            mc.options.keyUp.setDown(moving);
            if (!moving) {
                mc.player.setDeltaMovement(Vec3.ZERO);
            }
            mc.player.setXRot(8.0F);
            // Stage 2 measures the yaw from started, so each measured run begins from the same
            // heading; other stages measure it from warming.
            mc.player.setYRot((float) ((System.nanoTime()
                - (stage == 2 ? started : warming)) / 1_000_000_000.0 * 8.0));
        }
        // Twenty seconds after warmup begins, queues a one-time server check of the terrain
        // source. Its exception is caught by run and rethrown by the next tick.
        if (stage == 1 && ready && !validationRequested
            && System.nanoTime() - warming > 20_000_000_000L) {
            validationRequested = true;
            run(mc, player -> {
                ResourceKey<Level> key = ResourceKey.create(
                    Registries.DIMENSION, ResourceLocation.parse(
                        "stellarascent:huge_source/v1/" + PLANET + "/top"));
                ServerLevel level = player.server.getLevel(key);
                if (level == null || !SurfaceTerrainHorizon.validateSource(level)) {
                    throw new IllegalStateException("Benchmark terrain source is not ready");
                }
                if (Boolean.getBoolean(
                    "stellarascent.hugeClientPerformanceExtendedValidation")) {
                    VacuumPlants.validatePaletteFacts(level);
                    NativePatchScene.validateSectionReuse(level);
                    if (Boolean.getBoolean("stellarascent.hugeClientLootrValidation")) {
                        LootrNativeValidation.run(player.serverLevel());
                    }
                }
                terrainValidated = true;
            });
        }
        // Measurement starts once terrain is validated, recording is ready and warmup has lasted
        // long enough. That is the warmup property in seconds (default 30) in phase 0, and 45
        // seconds in phase 1.
        if (stage == 1 && ready && terrainValidated && EarlyPerformanceRecording.ready()
            && System.nanoTime() - warming > (phase == 0
                                           ? Long.getLong("stellarascent.hugeClientPerformanceWarmup", 30L)
                                           : 45L) * 1_000_000_000L) {
            // Checks-only mode skips measurement entirely and goes straight to render settling.
            if (CHECKS_ONLY) {
                StellarAscent.LOGGER.info(
                    "BACKGROUND RENDER CHECKS: unlimited FPS; no focus/fullscreen request; no performance measurement or target claim");
                queueGpuChecks(mc);
                return false;
            }
            // First pass requests focus and returns. Later passes wait 5 seconds, then fail if the
            // window still lacks focus.
            if (Boolean.getBoolean("stellarascent.hugeClientPerformanceFocused")) {
                if (focusedAt == 0L) {
                    long handle = mc.getWindow().getWindow();
                    GLFW.glfwRestoreWindow(handle);
                    GLFW.glfwShowWindow(handle);
                    GLFW.glfwFocusWindow(handle);
                    if (FULLSCREEN) mc.mouseHandler.grabMouse();
                    focusedAt = System.nanoTime();
                    StellarAscent.LOGGER.info(
                        "PLANET BENCHMARK FOCUS REQUESTED: test window only; fullscreen={} mouseCapture={}",
                        FULLSCREEN, mc.mouseHandler.isMouseGrabbed());
                    return false;
                }
                if (System.nanoTime() - focusedAt < 5_000_000_000L) return false;
                if (GLFW.glfwGetWindowAttrib(
                    mc.getWindow().getWindow(), GLFW.GLFW_FOCUSED) == GLFW.GLFW_FALSE) {
                    throw new IllegalStateException(
                        "Authorized benchmark window did not receive focus");
                }
            }
            // Counters and recorders are reset and started just before stage 2, so they cover only
            // the measured frames.
            SodiumSyncProbe.assertWeaving();
            RenderWorkMeter.reset();
            FrameCostTrace.reset();
            nativeCounters(true, 0);
            SodiumSyncProbe.reset();
            PerformanceIsolation.phase(phase);
            GpuFrameTimings.start(runLabel());
            EarlyPerformanceRecording.markStart(runLabel());
            PerformanceIsolation.describe();
            stage = 2;
            ticks = 0;
            started = System.nanoTime();
            unfocusedMeasuredFrames = 0;
            invalidDisplayFrames = 0;
            // Verified after entering stage 2 so the display and frame-limit settings are
            // confirmed for the measured run; a mismatch aborts it.
            if (FULLSCREEN && !displayReady(mc)) {
                throw new IllegalStateException(
                    "Benchmark requires actual fullscreen at 2560x1440 with no minimized window");
            }
            if (mc.options.framerateLimit().get() != 260 || mc.options.enableVsync().get()) {
                throw new IllegalStateException("Planet benchmark is frame limited");
            }
            StellarAscent.LOGGER.info(
                "PLANET BENCHMARK START: label={} planet={} name={} resolution={}x{} view={} simulation={} fpsLimit={} vsync={}",
                runLabel(), PLANET, UniverseRegistry.entry(PLANET).spec().name(),
                mc.getWindow().getWidth(), mc.getWindow().getHeight(),
                mc.options.renderDistance().get(), mc.options.simulationDistance().get(),
                mc.options.framerateLimit().get(), mc.options.enableVsync().get());
            StellarAscent.LOGGER.info(
                "PLANET BENCHMARK DISPLAY: fullscreen={} attachedMonitor={} framebuffer={}x{}",
                mc.getWindow().isFullscreen(),
                GLFW.glfwGetWindowMonitor(mc.getWindow().getWindow()) != 0L,
                mc.getMainRenderTarget().width, mc.getMainRenderTarget().height);
        }
        // After 45 seconds of measurement, stops recording and writes the JFR, frame and cost
        // files. The paths are relative to the process working directory.
        if (stage == 2 && System.nanoTime() - started > 45_000_000_000L) {
            stage = 3;
            EarlyPerformanceRecording.markEnd();
            GpuFrameTimings.finish();
            try {
                EarlyPerformanceRecording.finish(Path.of("../../work/performance-"
                    + runLabel() + ".jfr"));
                Files.writeString(Path.of("../../work/performance-"
                    + runLabel() + "-frames.json"), frames.toString());
                FrameCostTrace.finish(Path.of("../../work/performance-"
                    + runLabel() + "-costs.json"));
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot save performance recording", exception);
            }
            RenderWorkMeter.report(frames.size());
            nativeCounters(false, frames.size());
            SodiumSyncProbe.report(frames.size());
            // Percentiles index the sorted array. With 1000 frames, p50 is index 500, p95 index
            // 950, p99 index 990, p99.5 index 995 and max index 999. Average FPS is 1000 / mean
            // ms, so an 8 ms mean reports 125 FPS. If no frame was recorded, orElseThrow throws.
            double[] sorted = frames.stream()
                .mapToDouble(Double::doubleValue).sorted().toArray();
            double average = frames.stream()
                .mapToDouble(Double::doubleValue).average().orElseThrow();
            // Results are reported only when every measured frame kept focus and a valid display;
            // otherwise the run fails below.
            if (unfocusedMeasuredFrames == 0 && invalidDisplayFrames == 0) {
                if (FULLSCREEN) StellarAscent.LOGGER.info(
                    "PLANET BENCHMARK FULLSCREEN PASSED: all {} measured frames fullscreen, focused, not minimized, framebuffer=2560x1440",
                    sorted.length);
                StellarAscent.LOGGER.info(
                    "PLANET BENCHMARK RESULT: label={} frames={} averageFPS={} p50ms={} p95ms={} p99ms={} p995ms={} maxms={}",
                    runLabel(), sorted.length, 1000.0 / average, sorted[sorted.length / 2],
                    sorted[(int) (sorted.length * 0.95)],
                    sorted[(int) (sorted.length * 0.99)],
                    sorted[(int) (sorted.length * 0.995)],
                    sorted[sorted.length - 1]);
                if (Boolean.getBoolean("stellarascent.hugeClientPerformanceFocused")) {
                    StellarAscent.LOGGER.info(
                        "PLANET BENCHMARK FOCUS: {} of {} measured frames retained actual window focus",
                        sorted.length - unfocusedMeasuredFrames, sorted.length);
                }
                Screenshot.grab(mc.gameDirectory,
                    "performance-" + runLabel() + ".png", mc.getMainRenderTarget(), message -> {});
                // In dual mode the first phase is followed by a second warmup and measurement.
                // terrainValidated stays true, so stage 1 only waits 45 seconds before measuring
                // again.
                if (phase == 0 && Boolean.getBoolean(
                    "stellarascent.hugeClientPerformanceDual")) {
                    if (Boolean.getBoolean(
                        "stellarascent.hugeClientPerformanceBatchComparison")) {
                        // Batch comparison runs the second phase with native terrain batches off;
                        // queueGpuChecks turns them back on afterwards.
                        NativeTerrainBatches.enabled = false;
                    }
                    phase = 1;
                    stage = 1;
                    warming = System.nanoTime();
                    frames.clear();
                    // Cleared so the first frame of the next measurement does not span the warmup
                    // gap.
                    last = 0L;
                    return false;
                }
                WindowsCpuSetExperiment.restore();
                RenderCoreCpuSets.restoreForFixture();
                // Reference runs end here, without render settling or GPU validation.
                if (Boolean.getBoolean("stellarascent.hugeClientPerformanceReference")) {
                    mc.options.keyUp.setDown(false);
                    return true;
                }
                // queueGpuChecks immediately replaces this with stage 8.
                stage = 9;
                queueGpuChecks(mc);
                return false;
            }
            throw new IllegalStateException(
                "Benchmark display changed during measurement: unfocused="
                    + unfocusedMeasuredFrames
                    + " invalidFullscreen=" + invalidDisplayFrames);
        }
        // Waits for the near-pass callback and live glare validation to finish, then resumes at
        // stage 3.
        if (stage == 7) {
            if (UniverseRenderer.hugeNearPassValidated()
                && SolarGlareLiveValidation.completed(mc)) {
                stage = 3;
            }
            return false;
        }
        // After render validation passes, continues with distance validation (stage 6), then fish
        // validation (stage 5), then detailed terrain (stage 4), each if enabled. Otherwise the
        // run ends.
        if (stage == 3) {
            if (!PerformanceRenderValidation.tick(mc)) return false;
            if (Boolean.getBoolean(
                "stellarascent.hugeClientDistanceValidation")) {
                stage = 6;
                return false;
            }
            if (Boolean.getBoolean(
                "stellarascent.hugeClientFishValidation")) {
                stage = 5;
                NativeFishValidation.start();
                return false;
            }
            if (!Boolean.getBoolean(
                "stellarascent.hugeClientDetailedTerrain")) return true;
            stage = 4;
        }
        // The distance validator alone decides when the run ends.
        if (stage == 6) {
            return NativeDistanceValidation.tick(mc);
        }
        if (stage == 5) {
            if (!NativeFishValidation.finished()) return false;
            if (!Boolean.getBoolean(
                "stellarascent.hugeClientDetailedTerrain")) return true;
            stage = 4;
        }
        // Only stage 4 reaches the detailed terrain validator; its checked exceptions are wrapped
        // so tick declares none.
        if (stage != 4) return false;
        try {
            return DetailedTerrainValidation.tick(mc);
        } catch (Exception exception) {
            throw new IllegalStateException("Detailed terrain", exception);
        }
    }

    /**
     * Refuses to run while measuring, so settling never adds samples. It then stops all movement
     * and opens a 90 second settle window, moving to stage 8.
     */
    private static void queueGpuChecks(Minecraft mc) {
        if (stage == 2 || GpuFrameTimings.measuring()) {
            throw new IllegalStateException(
                "Render settling cannot run during performance measurement");
        }
        NativeTerrainBatches.enabled = true;
        mc.options.keyUp.setDown(false);
        mc.player.setDeltaMovement(Vec3.ZERO);
        postTimingSettle = new PostTimingRenderSettle(System.nanoTime(), 90_000_000_000L);
        stage = 8;
        StellarAscent.LOGGER.info(
            "POST-TIMING RENDER SETTLE: fixture movement stopped at its final view; waiting up to 90 seconds for a real observed batch covered by received/native GPU terrain; no performance samples collected");
    }

    /**
     * Keeps the player still on every stage 8 tick and asks the settle window whether the observed
     * terrain mask is covered on enough rendered frames. Once it is, registers the GPU validators
     * as the near-pass callback and moves to stage 7 to await them.
     */
    private static void tryQueueGpuChecks(Minecraft mc) {
        mc.options.keyUp.setDown(false);
        mc.player.setDeltaMovement(Vec3.ZERO);
        ObservedTerrainHorizon.MaskReadiness readiness =
            ObservedTerrainHorizon.validationMaskReadiness();
        long now = System.nanoTime();
        if (!postTimingSettle.ready(
            now, readiness.renderedFrame(), readiness.covered())) {
            return;
        }
        StellarAscent.LOGGER.info(
            "POST-TIMING RENDER SETTLE READY: real observed/native-GPU batch coverage present on 3 distinct rendered frames after {} seconds; original positive-case GPU assertions remain enabled",
            postTimingSettle.seconds(now));
        UniverseRenderer.validateHugeNearPass(PlanetPerformanceValidation::validatePostTimingGpu);
        stage = 7;
    }

    /**
     * Runs as the near-pass callback; each validator throws to fail the run. When the biome-winner
     * prototype flag is set, jobs are frozen before the other checks and verified after them.
     */
    private static void validatePostTimingGpu() {
        if (Boolean.getBoolean("stellarascent.nativeBiomeWinnerPrototype")) {
            NativeBiomeWinnerValidation.freezeActualJobs();
        }
        NativeVertexUploadReuse.validate();
        ClientAsteroidBelt.validateEndpoints();
        if (!CollisionSkyRenderer.validateFilter()) {
            throw new IllegalStateException("No coherent rock filter validation view");
        }
        NativeOcclusionValidation.validate();
        DistantLightRenderer.validate();
        PlanetAtmosphere.validate();
        SurfaceTerrainHorizon.validateBatches();
        HugeSurfaceRenderer.validate();
        ObservedTerrainHorizon.validateMask();
        NativeColumnGeometry.validate();
        NativeWaterOrderValidation.validate();
        BlackHoleRenderer.validateInstances();
        ModelAoScratch.validate();
        DynamicLights.validateEmptySampling();
        NativeTerrainLighting.validateRefreshQueues();
        WakesTerrainCompatibility.validate();
        NativeArenaResizeValidation.validate();
        NativeBiomeDistanceReplay.validate();
        if (Boolean.getBoolean("stellarascent.nativeBiomeWinnerPrototype")) {
            NativeBiomeWinnerValidation.verify();
        }
        if (Boolean.getBoolean("stellarascent.veilOwnedObjectNames")) {
            VeilOwnedObjectNamesValidation.verify();
        }
        if (Boolean.getBoolean("stellarascent.hugeSurfaceShaderBindingPrototype")) {
            HugeSurfaceShaderBindingValidation.verify();
        }
        if (Boolean.getBoolean("stellarascent.nativeFaceKeyBenchmark")) {
            NativeActualRebuildValidation.benchmarkFaceKeys();
        }
        ImpactShakeValidation.validate();
        SolarGlareValidation.validate();
    }

    /**
     * True only when the window is fullscreen on a monitor, not iconified, and both window and
     * framebuffer measure 2560x1440.
     */
    private static boolean displayReady(Minecraft mc) {
        Window window = mc.getWindow();
        long handle = window.getWindow();
        return window.isFullscreen()
            && GLFW.glfwGetWindowMonitor(handle) != 0L
            && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_FALSE
            && window.getWidth() == 2560 && window.getHeight() == 1440
            && mc.getMainRenderTarget().width == 2560
            && mc.getMainRenderTarget().height == 1440;
    }

    /**
     * Uses reflection to call resetCounters() at start or reportCounters(int) with the frame count
     * at the end. If the method is absent, it logs and continues; any other reflective failure is
     * thrown.
     */
    private static void nativeCounters(boolean start, int frames) {
        try {
            Method method = NativeTerrainBatches.class.getDeclaredMethod(
                start ? "resetCounters" : "reportCounters", start ? new Class<?>[0] : new Class<?>[]{int.class});
            method.setAccessible(true);
            if (start) method.invoke(null);
            else method.invoke(null, frames);
        } catch (NoSuchMethodException unsupported) {
            StellarAscent.LOGGER.info("NATIVE SUBMISSION COUNTERS unavailable in reference build");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Native submission counters", exception);
        }
    }

    /**
     * Runs the action on the integrated server thread with the server-side player, looked up by
     * the client player's UUID. Any throwable is stored in failure for tick to rethrow.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable error) {
                failure = error;
            }
        });
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private PlanetPerformanceValidation() {}
}
