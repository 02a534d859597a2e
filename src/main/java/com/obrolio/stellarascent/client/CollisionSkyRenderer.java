/*
 * Draws small sky bodies (belt shards, impact shards, meteors, ring asteroids and a
 * telescope-tracked rock) together with impact flares, heat glows and meteor or comet wakes, for
 * one render-stage event. renderMeasured keeps body occlusion data per OcclusionEpoch and builds a
 * filtered Rock list sorted by descending distance once per event, reusing it when an equal
 * RockView key recurs. It then splits that list into near (local-depth) and far rocks and draws
 * heads, glows and trails for one half-open distance window. All caches, probe counters and
 * validation captures are static fields, so calls are expected to come from one render thread.
 * With the validation properties set, validateFilter replays filtering and drawing into offscreen
 * targets and throws unless CPU results and RGBA pixels match bit for bit.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.network.ImpactScarsPacket;
import com.obrolio.stellarascent.universe.AsteroidAppearance;
import com.obrolio.stellarascent.universe.AsteroidShape;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.BlackHoleOcclusion;
import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.DebrisShape;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.ImpactVisuals;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.TrailOcclusion;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public final class CollisionSkyRenderer {
    /**
     * When true, filter runs the opaque-body test before the signal cull, and validation compares
     * preparedRocks against the reference list instead of the reordered one.
     */
    private static final boolean REFERENCE_FILTER =
            Boolean.getBoolean("stellarascent.referenceRockFilter");
    /**
     * When true, the draw loops and emptyLayer scan the whole near or far list instead of the
     * index window found by DescendingDistanceRange.
     */
    private static final boolean REFERENCE_RANGES =
            Boolean.getBoolean("stellarascent.referenceRockRanges");
    /**
     * When true, ring visibility and ring candidate appending use the per-shard scan instead of
     * the RingPopulationGroups fast path.
     */
    private static final boolean REFERENCE_RING_GROUPS =
            Boolean.getBoolean("stellarascent.referenceRingGroups");
    /**
     * Set only for the duration of a filterPixels call; it has the same effect as
     * REFERENCE_RANGES, so one validation render can compare full scans with bounded scans.
     */
    private static boolean validationFullRange;
    /**
     * Turns on capture of FilterFrame, candidates and ring state during preparation, and adds the
     * GPU shader matrices to each FilterFrame so validation can redraw with them.
     */
    private static final boolean FILTER_VALIDATION =
            Boolean.getBoolean("stellarascent.hugeClientValidation");
    /**
     * Needs both properties, so performance probing only happens inside a validation run.
     */
    private static final boolean INPUT_PROBE =
            FILTER_VALIDATION && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    /**
     * Probe counters add up across frames until resetPerformanceProbe. The ProbeFrame field
     * detects a new frame id, and FrameSkips keeps the highest skip count seen in that frame, so
     * repeated depth or remote passes in one frame count only the increase.
     */
    private static long sweptQueryFrames;
    private static long sweptReadyFrames;
    private static long sweptOrbitSkips;
    private static long sweptProbeFrame = Long.MIN_VALUE;
    private static int sweptFrameSkips;
    private static boolean sweptFrameReady;
    private static long signalQueryFrames;
    private static long signalReadyFrames;
    private static long signalOrbitSkips;
    private static long signalProbeFrame = Long.MIN_VALUE;
    private static int signalFrameSkips;
    private static boolean signalFrameReady;
    /**
     * Last FilterFrame built during a fresh preparation while validation is on; validateFilter
     * reads it and rejects it once ClientImpacts.time has moved on.
     */
    private static FilterFrame validationFrame;

    /**
     * Long.MIN_VALUE in the frame fields makes the next record call treat its frame as new, unless
     * StellarRenderClock.frameId itself returns that value.
     */
    static void resetPerformanceProbe() {
        sweptOrbitSkips = 0;
        sweptReadyFrames = 0;
        sweptQueryFrames = 0;
        sweptProbeFrame = Long.MIN_VALUE;
        sweptFrameSkips = 0;
        sweptFrameReady = false;
        signalOrbitSkips = 0;
        signalReadyFrames = 0;
        signalQueryFrames = 0;
        signalProbeFrame = Long.MIN_VALUE;
        signalFrameSkips = 0;
        signalFrameReady = false;
    }

    /**
     * Only logs under INPUT_PROBE. Both enable flags are read at report time, so they show the
     * current settings and not the ones in force while the frames were counted.
     */
    static void reportPerformanceProbe(int frames) {
        if (INPUT_PROBE) {
            StellarAscent.LOGGER.info(
                    "BELT SWEPT PRODUCTION: enabled={} frames={} queryFrames={} readyQueryFrames={} sweptOrbitSkips={}; actual skipped orbit/filter work, maximum once per frame across repeated depth/remote views",
                    Boolean.getBoolean("stellarascent.beltSweptOcclusion"), frames,
                    sweptQueryFrames, sweptReadyFrames, sweptOrbitSkips);
        }
        if (INPUT_PROBE) {
            StellarAscent.LOGGER.info(
                    "BELT SIGNAL PRODUCTION: enabled={} frames={} queryFrames={} readyQueryFrames={} signalOrbitSkips={}; original angular/reflected-signal threshold, actual skipped orbit/filter work, maximum once per frame across repeated depth/remote views",
                    ClientAsteroidBelt.signalBoundsEnabled(), frames, signalQueryFrames,
                    signalReadyFrames, signalOrbitSkips);
        }
    }

    /**
     * Counts a frame once, a ready mask once per frame, and only the growth of the skip count.
     * Example: in frame 10, calls with skipped 5 and then 8 add 5 and then 3 to sweptOrbitSkips; a
     * third call with 6 adds nothing.
     */
    private static void recordSweptProduction(boolean ready, int skipped) {
        if (!INPUT_PROBE) return;
        long frame = StellarRenderClock.frameId();
        if (frame != sweptProbeFrame) {
            sweptProbeFrame = frame;
            sweptQueryFrames++;
            sweptFrameSkips = 0;
            sweptFrameReady = false;
        }
        if (ready && !sweptFrameReady) {
            sweptFrameReady = true;
            sweptReadyFrames++;
        }
        if (skipped > sweptFrameSkips) {
            sweptOrbitSkips += skipped - sweptFrameSkips;
            sweptFrameSkips = skipped;
        }
    }

    /**
     * Same per-frame accounting as recordSweptProduction, applied to the signal-bounds counters.
     */
    private static void recordSignalProduction(boolean ready, int skipped) {
        if (!INPUT_PROBE) return;
        long frame = StellarRenderClock.frameId();
        if (frame != signalProbeFrame) {
            signalProbeFrame = frame;
            signalQueryFrames++;
            signalFrameSkips = 0;
            signalFrameReady = false;
        }
        if (ready && !signalFrameReady) {
            signalFrameReady = true;
            signalReadyFrames++;
        }
        if (skipped > signalFrameSkips) {
            signalOrbitSkips += skipped - signalFrameSkips;
            signalFrameSkips = skipped;
        }
    }

    /**
     * delta is the observer-relative offset rotated into view space, and distance is its length.
     * wake is null for rocks without a trail, and every trail pass skips those.
     */
    private record Rock(ImpactPacket.Shard shard, Vec3 position, Vec3 delta, double distance,
            CelestialProjection projection, RockTrails.Wake wake) {}
    /**
     * Frozen per-candidate inputs for validateFilter; locked candidates already carry the tracked
     * position in place of their computed orbit position.
     */
    private record Candidate(ImpactPacket.Shard shard, Vec3 position, Vec3 relative, boolean locked) {}
    /**
     * Tallies for the opaque and frustum tests in filter. It is only allocated when
     * RenderWorkMeter reports metering, so filter must accept a null instance.
     */
    private static final class FilterCounts {
        int opaqueTests;
        int opaqueRejected;
        int frustumTests;
        int frustumRejected;
    }
    /**
     * Snapshot of every input filter reads for one preparation, so validation can rerun filter and
     * draw calls with identical values. The three shader fields are null unless FILTER_VALIDATION
     * is set.
     */
    private record FilterFrame(RenderLevelStageEvent event, float partial, double time, Vec3 observer,
                               Quaterniond view, SkyBodyLighting lighting, double pixel, double scale,
                               double farPlane, boolean huge, double blockUnits, RockTrails environment,
                               SphereOcclusionIndex occluders, List<Shadow> shadows, MeteorOcclusion meteorOcclusion,
                               FrustumIntersection frustum, Matrix4d opticalView, TelescopeRocks.Target tracked,
                               Matrix4f shaderProjection, Matrix4f shaderModel, VertexSorting shaderSorting,
                               List<ImpactPacket.Shard> belt, Vec3 sweepOccluder, double sweepRadius,
                               ClientAsteroidBelt.SweepMask sweepMask, ClientAsteroidBelt.SweepMask viewMask,
                               ClientAsteroidBelt.SignalMask signalMask) {}
    /**
     * Candidate list in preparation order: belt, impact shards, meteors, then the visible ring
     * shards starting at RingValidation.candidateOffset, then the tracked rock if it was missing.
     */
    private static List<ImpactPacket.Shard> validationCandidates = List.of();
    private static RingValidation validationRings;
    private static ValidationDrawInputs validationDrawInputs;
    /**
     * Key of the last fresh preparation; an equal RockView on a later event reuses preparedRocks
     * without filtering again.
     */
    private static RockView preparedView;
    /**
     * Event whose near and far lists are current. A pass with the same event skips preparation
     * entirely, and emptyLayer trusts the lists only for this event.
     */
    private static RenderLevelStageEvent preparedEvent;

    /**
     * Captured inputs of the production ring selection. candidateOffset and count locate the ring
     * shards inside validationCandidates, and context holds the remote value so a check can tell
     * remote from local views.
     */
    private record RingValidation(
            RenderLevelStageEvent event, double time, UniverseCatalog.SystemSpec system,
            List<ImpactPacket.Shard> source, RingPopulationGroups<ImpactPacket.Shard> groups,
            SkyBodyLighting lighting, Vec3 observer, Quaterniond view, Vec3 forward, double halfFov,
            RockTrails environment, TelescopeRocks.Target tracked, int candidateOffset,
            int count, Object context) {}
    /**
     * Replaces the live belt, meteor, ring and tracked inputs during validation renders;
     * prepareOnly makes renderMeasured return right after preparation, without drawing.
     */
    private record ValidationDrawInputs(
            List<ImpactPacket.Shard> belt, List<ImpactPacket.Shard> meteors,
            List<ImpactPacket.Shard> rings, TelescopeRocks.Target tracked,
            boolean prepareOnly) {}

    /**
     * near is the observer distance minus 2.6 horizons, used as a lower bound for where the hole
     * can start blocking; shadows are kept sorted by it so blackHoleBlocked can stop early.
     */
    private record Shadow(Vec3 center, double horizon, double near) {}
    /**
     * Record equality compares every component. Reference types in these fields compare by their
     * own equals, and the quaternion and matrices are fresh copies, so later changes to the event
     * matrices do not alter a stored key.
     */
    private record RockView(Object system, Object context, double time, Vec3 observer,
                            Quaterniond rotation, double pixel, double scale, double farPlane,
                            Object belt, Object meteors, Object rings,
                            Object impacts, Object tracked,
                            Matrix4f model, Matrix4f projection) {}
    private static List<Rock> preparedRocks = List.of();
    /**
     * Flat array of four doubles per body; it starts empty so reads before the first preparation
     * see no occluders.
     */
    private static SphereOcclusionIndex preparedOccluders =
            new SphereOcclusionIndex(new double[0]);
    private static List<Shadow> preparedShadows = List.of();
    private static MeteorOcclusion preparedMeteorOcclusion;
    private static OcclusionEpoch occlusionEpoch;
    /**
     * Occlusion inputs change at most once per frame and observer, so occluders, shadows and
     * meteor occlusion are rebuilt only when this key changes.
     */
    private record OcclusionEpoch(long frame, Object context, Object lighting, Vec3 observer, double time) {}
    private static List<Rock> preparedNear = List.of();
    private static List<Rock> preparedFar = List.of();
    /**
     * Terrain seeds picked for voxel detail in the near and far lists. A rock needs one of these
     * seeds to enter the voxel branch.
     */
    private static Set<Long> preparedNearBlocks = Set.of();
    private static Set<Long> preparedFarBlocks = Set.of();
    /**
     * Counts drawn meteor or comet wakes across frames; validation saves and restores it around
     * its test renders.
     */
    private static long meteorDraws;

    public static long meteorDraws() { return meteorDraws; }
    static long trackedRockDraws;
    static long cometDraws;
    /**
     * Access-ordered LinkedHashMap, so removeEldestEntry evicts the least recently used facet list
     * once a 65th seed is added, holding the cache at 64 shapes.
     */
    private static final Map<Long, List<DebrisShape.Facet>> SHAPES =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, List<DebrisShape.Facet>> entry) {
                    return size() > 64;
                }
            };

    public static double envelope(double age) { return DebrisShape.flash(age); }

    /**
     * Full distance window 0 to infinity. The near or far choice comes from the event stage inside
     * renderMeasured.
     */
    public static void render(RenderLevelStageEvent event, float partial, Vec3 observer,
                              Quaterniond view, SkyBodyLighting lighting) {
        long started = RenderWorkMeter.start();
        try {
            renderMeasured(event, partial, observer, view, lighting, 0.0,
                    Double.POSITIVE_INFINITY);
        } finally {
            RenderWorkMeter.end("CollisionSkyRenderer", started);
        }
    }

    /**
     * Draws only rocks in [minimum, maximum) for the event's current stage; the work is metered
     * under its own label.
     */
    static void renderRange(RenderLevelStageEvent event, double minimum, double maximum) {
        long started = RenderWorkMeter.start();
        try {
            renderRangeMeasured(event, minimum, maximum);
        } finally {
            RenderWorkMeter.end("Rock depth layers", started);
        }
    }

    /**
     * Rebuilds observer, view and lighting from the camera for this event, then draws. The finally
     * leaves depth test, depth writes and culling off, which overrides the state renderMeasured
     * restores in its own finally.
     */
    private static void renderRangeMeasured(
            RenderLevelStageEvent event, double minimum, double maximum) {
        // An inverted or empty window, or a prepared layer holding no rock in the window, ends the
        // call before any inputs are computed.
        if (maximum <= minimum || emptyLayer(event, minimum, maximum)) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        UniverseCatalog.SystemSpec system =
                ClientUniverse.catalog().system(ClientUniverse.system());
        try {
            if (INPUT_PROBE) {
                RenderWorkMeter.count("Rock range input calls", 1);
                if (preparedEvent == event) {
                    RenderWorkMeter.count("Rock range input prepared-event repeats", 1);
                }
            }
            long inputsStarted = INPUT_PROBE ? RenderWorkMeter.start() : 0;
            Vec3 observer;
            Quaterniond view;
            SkyBodyLighting lighting;
            try {
                observer = ClientUniverse.renderObserver(
                        event.getCamera().getPosition(), partial);
                view = ClientUniverse.cosmicToScene(partial);
                lighting = ClientStellarLight.skyFrame(system);
            } finally {
                if (INPUT_PROBE) {
                    RenderWorkMeter.end("Rock range input preparation", inputsStarted);
                }
            }
            renderMeasured(event, partial, observer, view, lighting, minimum,
                    maximum);
        } finally {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
        }
    }

    /**
     * AFTER_SOLID_BLOCKS is the near pass; every other stage reads the far list.
     */
    private static boolean emptyLayer(RenderLevelStageEvent event,
                                      double minimum, double maximum) {
        return emptyLayer(event, minimum, maximum,
                event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
    }

    /**
     * Returns true only when this event's lists are already prepared and no flare is active, since
     * flares are drawn whatever the rock list holds. Otherwise it returns false and leaves the
     * decision to the full render.
     */
    private static boolean emptyLayer(RenderLevelStageEvent event,
                                      double minimum, double maximum, boolean near) {
        if (preparedEvent != event || !ClientImpacts.flares().isEmpty()) return false;
        List<Rock> rocks = near ? preparedNear : preparedFar;
        // The packed long holds a start and end index, read back with from and to; the full form
        // covers the whole list, so the scan below keeps its exact test either way.
        long bounds = REFERENCE_RANGES || validationFullRange
                ? DescendingDistanceRange.full(rocks.size())
                : DescendingDistanceRange.bounds(
                rocks, Rock::distance, minimum, maximum);
        int index = DescendingDistanceRange.from(bounds);
        int to = DescendingDistanceRange.to(bounds);
        for (; index < to; index++) {
            Rock rock = rocks.get(index);
            // The window is half-open: a rock exactly at maximum belongs to the next window, so
            // adjacent ranges never draw it twice.
            if (rock.distance >= minimum && rock.distance < maximum) return false;
        }
        return true;
    }

    private static void renderMeasured(RenderLevelStageEvent event, float partial, Vec3 observer,
                              Quaterniond view, SkyBodyLighting lighting,
                              double minimum, double maximum) {
        renderMeasured(event, partial, observer, view, lighting, minimum,
                maximum, event.getStage() == RenderLevelStageEvent.Stage
                        .AFTER_SOLID_BLOCKS);
    }

    /**
     * Draws one pass. near selects the depth-tested local list and writes depth; the far pass
     * draws sky-projected rocks without depth. Preparation runs at most once per event and is
     * shared by both passes.
     */
    private static void renderMeasured(RenderLevelStageEvent event, float partial, Vec3 observer,
                              Quaterniond view, SkyBodyLighting lighting,
                              double minimum, double maximum, boolean near) {
        if (emptyLayer(event, minimum, maximum, near)) {
            return;
        }
        if (INPUT_PROBE) {
            RenderWorkMeter.count("Rock repeated draw input calls", 1);
            if (preparedEvent == event) {
                RenderWorkMeter.count("Rock repeated draw input prepared-event repeats", 1);
            }
        }
        long drawInputsStarted = INPUT_PROBE ? RenderWorkMeter.start() : 0;
        // Validation inputs replace the live lists only when FILTER_VALIDATION is set, so in
        // normal play a stale validationDrawInputs has no effect.
        ValidationDrawInputs supplied = FILTER_VALIDATION ? validationDrawInputs : null;
        List<ImpactPacket.Shard> belt = supplied == null ? ClientAsteroidBelt.shards()
                : supplied.belt;
        List<ImpactPacket.Shard> meteors = supplied == null ? ClientMeteors.shards(observer)
                : supplied.meteors;
        List<ImpactPacket.Shard> ringRocks = supplied == null ? ClientRingAsteroids.shards(observer)
                : supplied.rings;
        // With no flares, shards, belt, meteors, rings or tracking there is nothing to draw, and
        // the call returns before any GL state changes.
        if (ClientImpacts.flares().isEmpty() && ClientImpacts.shards().isEmpty()
                && belt.isEmpty() && meteors.isEmpty() && ringRocks.isEmpty()
                && !StellarTelescope.trackingRock()) {
            if (INPUT_PROBE) RenderWorkMeter.end("Rock repeated draw inputs", drawInputsStarted);
            return;
        }
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(ClientUniverse.system());
        double time = ClientImpacts.time();
        // World size of one screen pixel on the radius-128 sky sphere: 2·128·tan(fov/2)/height,
        // with m11 = 1/tan(fov/2). Example: height 1080 and m11 1.732 give 256/1870.6 ≈ 0.137. The
        // clamps guard against a zero height and a tiny m11.
        double pixel = 256.0 / (Math.max(1, CameraMonitorClient.renderHeight())
                * Math.max(0.1, event.getProjectionMatrix().m11()));
        double farPlane = CelestialProjection.farPlane(event.getProjectionMatrix().m22(),
                event.getProjectionMatrix().m32());
        double scale = ClientUniverse.sceneScale();
        TelescopeRocks.Target tracked = supplied == null ? StellarTelescope.trackedRock()
                : supplied.tracked;
        if (INPUT_PROBE) RenderWorkMeter.end("Rock repeated draw inputs", drawInputsStarted);
        // Fog is pushed to Float.MAX_VALUE so sky rocks are never fogged, and the finally restores
        // the saved start and end.
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        RenderSystem.disableCull();
        // The near pass tests and writes depth so rocks sort against terrain; the far pass draws
        // in painter order, which is why the list is sorted far to near.
        if (near) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(near);
        RenderSystem.enableBlend();
        SkyBlend.alpha();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            long preparationStarted = RenderWorkMeter.start();
            // A nonzero start value is taken to mean the meter is active; the per-kind head counts
            // are only gathered then.
            boolean metering = preparationStarted != 0L;
            long basisStarted = INPUT_PROBE ? RenderWorkMeter.start() : 0L;
            Matrix4f matrix = event.getModelViewMatrix();
            Quaternionf rotation = event.getCamera().rotation();
            // Screen-plane axes taken from the camera rotation. Point heads, discs and ribbons are
            // built from right and up so they face the camera.
            Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(rotation));
            Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(rotation));
            Vec3 forward = StellarTelescope.forward(event);
            if (INPUT_PROBE) RenderWorkMeter.end("Rock repeated draw inputs", basisStarted);
            OcclusionEpoch occlusionKey = new OcclusionEpoch(StellarRenderClock.frameId(),
                    ClientUniverse.remote(), lighting, observer, time);
            // Occlusion data depends on frame, remote context, lighting, observer and time, so
            // repeated passes inside one frame reuse it.
            if (!occlusionKey.equals(occlusionEpoch)) {
                double[] occluders = new double[system.bodies().size() * 4];
                ArrayList<Shadow> shadows = new ArrayList<>();
                // Each black hole becomes a Shadow whose near bound sits 2.6 horizons in front of
                // its center, as seen from the observer.
                for (GalacticPacket.Hole hole : ClientGalactic.holes()) {
                    Vec3 center = ClientGalactic.position(hole);
                    double horizon = GalacticModel.horizon(hole.mass());
                    shadows.add(new Shadow(center, horizon, center.distanceTo(observer) - horizon * 2.6));
                }
                // Ascending near order lets blackHoleBlocked stop at the first hole whose bound is
                // past the target.
                shadows.sort(Comparator.comparingDouble(Shadow::near));
                MeteorOcclusion meteorOcclusion = new MeteorOcclusion(system, lighting, observer);
                for (int i = 0; i < system.bodies().size(); i++) {
                    Vec3 p = lighting.position(i);
                    int n = i * 4;
                    // Each occluder stores the body center relative to the observer plus its
                    // radius, so the opaque test works in observer-relative coordinates without
                    // further subtraction.
                    occluders[n] = p.x - observer.x; occluders[n + 1] = p.y - observer.y;
                    occluders[n + 2] = p.z - observer.z;
                    // The body radius from ImpactRuntime is divided by the same constant used for
                    // ring and sweep radii below, so all occluder radii share one unit.
                    occluders[n + 3] = ImpactRuntime.radius(system.id(), i,
                            system.bodies().get(i).radiusBlocks()) / 4.508364648312666E06;
                }
                preparedOccluders = new SphereOcclusionIndex(occluders);
                preparedShadows = shadows;
                preparedMeteorOcclusion = meteorOcclusion;
                occlusionEpoch = occlusionKey;
            }
            SphereOcclusionIndex occluders = preparedOccluders;
            List<Shadow> shadows = preparedShadows;
            MeteorOcclusion meteorOcclusion = preparedMeteorOcclusion;
            List<Rock> rocks;
            // A second pass on the same event skips the key build and the whole filter.
            if (preparedEvent == event) {
                rocks = preparedRocks;
            } else {
                // Fresh preparation is skipped when every input (system, context, time, observer,
                // view, scales, lists, tracked rock, matrices) equals the last key; the near and
                // far split below still runs for the new event.
                RockView key = new RockView(system, ClientUniverse.remote(), time, observer,
                        new Quaterniond(view), pixel, scale, farPlane,
                        belt, meteors, ringRocks, ClientImpacts.shards(), tracked,
                        new Matrix4f(event.getModelViewMatrix()),
                        new Matrix4f(event.getProjectionMatrix()));
                if (key.equals(preparedView)) {
                    rocks = preparedRocks;
                } else {
                    ArrayList<Rock> collected = new ArrayList<>();
            RockTrails environment = new RockTrails();
            Matrix4d opticalView = StellarTelescope.view(event);
            FrustumIntersection frustum = new FrustumIntersection(event.getProjectionMatrix());
                    // Order is belt, impacts, meteors, then rings and the tracked rock. Validation
                    // relies on this order when it locates the ring slice by offset.
                    ArrayList<ImpactPacket.Shard> candidates =
                            new ArrayList<>(belt.size() + ClientImpacts.shards().size());
                    candidates.addAll(belt);
                    candidates.addAll(ClientImpacts.shards());
                    candidates.addAll(meteors);
                    // Half-angle of the view diagonal, plus a pixel/8 margin. Example: m00 0.974
                    // and m11 1.732 give hypot(1.027, 0.577) ≈ 1.178, so atan ≈ 0.867 rad.
                    double halfFov = Math.atan(Math.hypot(1.0F / event.getProjectionMatrix().m00(),
                            1.0F / event.getProjectionMatrix().m11())) + pixel / 8.0;
                    RingPopulationGroups<ImpactPacket.Shard> ringGroups =
                            ClientRingAsteroids.groupsFor(ringRocks);
                    // Visibility is decided once per ring body, so shards of an unseen ring never
                    // get an orbit position computed.
                    BitSet visibleRings = ringVisibility(ringRocks, ringGroups, system, lighting,
                            observer, view, forward, halfFov, environment, tracked,
                            REFERENCE_RING_GROUPS);
                    // Ring shards start here, so candidateOffset plus ringCount gives their exact
                    // slice for validation.
                    int ringOffset = candidates.size();
                    int ringCount = appendRings(ringRocks, ringGroups, visibleRings,
                            candidates, REFERENCE_RING_GROUPS);
                    RenderWorkMeter.count("Offscreen ring orbit evaluations", ringRocks.size() - ringCount);
                    boolean hugeWorld = ClientHugeWorld.enabled();
                    double blockUnits = StellarSizes.blocksPerAU(hugeWorld);
                    // A tracked rock with no candidate of the same seed is added as a synthetic
                    // shard with zero velocity and a born time of -1e12, so it is still drawn.
                    if (tracked != null && candidates.stream().noneMatch(
                            s -> s.terrainSeed() == tracked.seed())) {
                        candidates.add(new ImpactPacket.Shard(tracked.id(), tracked.radius(),
                                tracked.position(), Vec3.ZERO, tracked.color(), false,
                                -1.0e12, tracked.seed()));
                    }
                    Vec3 sweepOccluder = Vec3.ZERO;
                    double sweepRadius = 0.0;
                    ClientAsteroidBelt.SweepMask sweepMask = null;
                    // The sweep occluder is the local planet only when not in transit and its body
                    // index is valid for this system; otherwise a zero vector with radius 0 is
                    // passed.
                    if (ClientAsteroidBelt.sweptOcclusionEnabled()) {
                        if (!ClientUniverse.transit()) {
                            UniverseRegistry.Entry local =
                                    UniverseRegistry.entry(ClientUniverse.planet());
                            int body = local.body();
                            if (local.system() == system.id() && body >= 0
                                    && body < system.bodies().size()) {
                                sweepOccluder = lighting.position(body).subtract(observer);
                                sweepRadius = ImpactRuntime.radius(system.id(), body,
                                        system.bodies().get(body).radiusBlocks())
                                        / 4.508364648312666E06;
                            }
                        }
                        long sweepStarted = RenderWorkMeter.start();
                        sweepMask = ClientAsteroidBelt.sweepMask(belt, time, observer,
                                sweepOccluder, sweepRadius, environment);
                        RenderWorkMeter.end("Belt swept occlusion query", sweepStarted);
                    }
                    // The conjugate view rotation turns the scene-space forward back into cosmic
                    // space, where belt orbits are evaluated.
                    Vec3 viewDirection = UniverseTravel.rotate(
                            new Quaterniond(view).conjugate(), forward);
                    // The view cone is widened by four pixels on the radius-128 sphere, so rocks
                    // at the frustum edge are not culled by the mask.
                    ClientAsteroidBelt.SweepMask viewMask = ClientAsteroidBelt.viewMask(belt, time, observer,
                            viewDirection, halfFov + pixel * 4.0 / 128.0, environment);
                    ClientAsteroidBelt.SignalMask signalMask = null;
                    // Signal bounds are skipped for validation-supplied inputs, since
                    // validateFilter builds its own signal mask and compares it.
                    if (ClientAsteroidBelt.signalBoundsEnabled() && supplied == null) {
                        long signalStarted = RenderWorkMeter.start();
                        signalMask = ClientAsteroidBelt.signalMask(belt, time, observer, pixel, blockUnits);
                        RenderWorkMeter.end("Belt signal bounds query", signalStarted);
                    }
                    FilterFrame filter = new FilterFrame(event, partial, time, observer,
                            new Quaterniond(view), lighting, pixel, scale, farPlane, hugeWorld,
                            blockUnits, environment, occluders, shadows,
                            meteorOcclusion, frustum, opticalView, tracked,
                            FILTER_VALIDATION ? new Matrix4f(RenderSystem.getProjectionMatrix()) : null,
                            FILTER_VALIDATION ? new Matrix4f(RenderSystem.getModelViewMatrix()) : null,
                            FILTER_VALIDATION ? RenderSystem.getVertexSorting() : null,
                            belt, sweepOccluder, sweepRadius, sweepMask, viewMask, signalMask);
                    FilterCounts counts = metering ? new FilterCounts() : null;
                    RenderWorkMeter.count("Rock candidates", candidates.size());
                    int sweptRejected = 0;
                    int signalRejected = 0;
                    // Filters each candidate in order; rejected ones are never positioned, which
                    // is the point of the masks.
                    for (ImpactPacket.Shard shard : candidates) {
                        if (ClientAsteroidScene.hides(system.id(), shard.id())) continue;
                        boolean locked = tracked != null && shard.terrainSeed() == tracked.seed();
                        // The signal mask is given locked and decides locked shards itself, while
                        // the sweep and view masks below never hide a locked shard.
                        if (signalMask != null && signalMask.hidden(shard, locked)) {
                            signalRejected++;
                            continue;
                        }
                        if (!locked && ((sweepMask != null && sweepMask.hidden(shard))
                                || (viewMask != null && viewMask.hidden(shard)))) {
                            sweptRejected++;
                            continue;
                        }
                        Vec3 position = rockPosition(shard, time, lighting);
                        Vec3 relative = position.subtract(observer);
                        // A locked rock is drawn at the telescope's stored position, not at its
                        // computed orbit position.
                        if (locked) {
                            position = tracked.position();
                            relative = position.subtract(observer);
                        }
                        Rock visible = filter(filter, shard, position, relative, locked,
                                REFERENCE_FILTER, counts);
                        if (visible != null) collected.add(visible);
                    }
                    RenderWorkMeter.count("Belt swept rejected orbit evaluations", sweptRejected);
                    RenderWorkMeter.count("Belt signal rejected orbit evaluations", signalRejected);
                    if (ClientAsteroidBelt.sweptOcclusionEnabled()) recordSweptProduction(sweepMask != null,
                            sweptRejected);
                    if (ClientAsteroidBelt.signalBoundsEnabled() && supplied == null) {
                        recordSignalProduction(signalMask != null, signalRejected);
                    }
                    // Descending distance gives painter order for the far pass and is the order
                    // DescendingDistanceRange assumes when finding windows.
                    collected.sort(Comparator.comparingDouble(Rock::distance).reversed());
                    if (counts != null) {
                        RenderWorkMeter.count("Rock opaque tests", counts.opaqueTests);
                        RenderWorkMeter.count("Rock opaque rejects", counts.opaqueRejected);
                        RenderWorkMeter.count("Rock frustum tests", counts.frustumTests);
                        RenderWorkMeter.count("Rock frustum rejects", counts.frustumRejected);
                    }
                    RenderWorkMeter.count("Rock visible", collected.size());
                    // Captures the exact inputs and candidate list of this preparation;
                    // validateFilter later checks that the capture matches the frame by event and
                    // time.
                    if (FILTER_VALIDATION) {
                        validationFrame = filter;
                        validationCandidates = candidates;
                        validationRings = new RingValidation(event, time, system, ringRocks,
                                ringGroups, lighting, observer, new Quaterniond(view),
                                forward, halfFov, environment, tracked, ringOffset, ringCount,
                                ClientUniverse.remote());
                    }
                    preparedView = key;
                    // An immutable copy, so the cached list cannot change after validation
                    // compares it by identity and content.
                    preparedRocks = List.copyOf(collected);
                    rocks = preparedRocks;
                }
                preparedEvent = event;
                // localDepth splits rocks drawn in depth-tested local space from those projected
                // onto the sky; the split and detail sets are rebuilt for every new event, even
                // when the key matched.
                preparedNear = rocks.stream()
                        .filter(rock -> rock.projection.localDepth()).toList();
                preparedFar = rocks.stream()
                        .filter(rock -> !rock.projection.localDepth()).toList();
                preparedNearBlocks = detailRocks(preparedNear, tracked);
                preparedFarBlocks = detailRocks(preparedFar, tracked);
            }
            RenderWorkMeter.end("Rock preparation", preparationStarted);
            // A prepare-only validation call returns here; the finally still restores blend, cull,
            // depth and fog state.
            if (supplied != null && supplied.prepareOnly) return;
            long headsStarted = RenderWorkMeter.start();
            rocks = near ? preparedNear : preparedFar;
            // Window indices into the descending list; a full range is forced by REFERENCE_RANGES
            // or by validation.
            long distanceRange = REFERENCE_RANGES || validationFullRange
                    ? DescendingDistanceRange.full(rocks.size())
                    : DescendingDistanceRange.bounds(
                    rocks, Rock::distance, minimum, maximum);
            int rangeFrom = DescendingDistanceRange.from(distanceRange);
            int rangeTo = DescendingDistanceRange.to(distanceRange);
            // Counts every rock of the list matching the tracked seed, whatever the distance
            // window, so several windowed passes can each add to it.
            if (tracked != null) {
                for (Rock r : rocks) {
                    if (r.shard.terrainSeed() == tracked.seed()) trackedRockDraws++;
                }
            }
            Set<Long> blockRocks = near ? preparedNearBlocks : preparedFarBlocks;
            BufferBuilder solid = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            int vertices = 0;
            int pointHeads = 0;
            int facetedHeads = 0;
            int voxelHeads = 0;
            for (int rockIndex = rangeFrom; rockIndex < rangeTo; rockIndex++) {
                Rock rock = rocks.get(rockIndex);
                // The index window may be wider than the interval, so the exact half-open test is
                // repeated per rock.
                if (rock.distance < minimum || rock.distance >= maximum) continue;
                // Skips rocks wholly behind the camera: the center's forward component plus the
                // radius must be positive.
                if (rock.delta.dot(forward) + rock.shard.radius() <= 0.0) continue;
                ImpactPacket.Shard f = rock.shard;
                double radius = rock.projection.radius(f.radius());
                // Angular size on the radius-128 sky sphere, compared with pixel to pick point,
                // voxel or faceted heads.
                double angularRadius = 128.0 * f.radius() / rock.distance;
                double bodyPixel = pixel * rock.projection.pixelScale(rock.distance);
                Vec3 center = rock.projection.center(rock.delta);
                // A zero terrain seed falls back to the system id shifted into the high 32 bits
                // XOR the shard id, so each shard still gets its own stable shape.
                long seed = f.terrainSeed() == 0 ? (((long) system.id()) << 32) ^ f.id() : f.terrainSeed();
                // Sun direction (body 0) from the rock, rotated into view space for shading.
                Vec3 light = OrbitalField.unit(UniverseTravel.rotate(view,
                        lighting.position(0).subtract(rock.position)));
                double illumination = lighting.sunlight(rock.position, -1);
                double heat = DebrisShape.heat(time - f.born());
                int alpha = (int) (255.0
                        * AsteroidAppearance.coverage(angularRadius, pixel));
                // Below 0.65 pixel the head is one camera-facing triangle, sized at least 0.55
                // body pixels. Example: pixel 0.137 means any rock under about 0.089 units of
                // angular radius becomes a point.
                if (angularRadius < pixel * 0.65) {
                    if (metering) pointHeads++;
                    // Phase is the cosine between the sun direction and the direction back to the
                    // viewer, so fully lit faces seen from the sun side are brightest.
                    double phase = light.dot(OrbitalField.unit(rock.delta.scale(-1.0)));
                    int color = AsteroidAppearance.color(f.color(),
                            AsteroidAppearance.pointLight(phase, illumination), heat);
                    double reflected = MeteorPresentation.reflectedSignal(
                            f.radius() * StellarSizes.blocksPerAU(ClientHugeWorld.enabled()),
                            rock.distance * StellarSizes.blocksPerAU(ClientHugeWorld.enabled()));
                    // Alpha is the larger of coverage and reflected signal, so small but bright
                    // rocks stay visible as points.
                    alpha = Math.max(alpha, (int) (255.0 * reflected));
                    double size = Math.max(radius, bodyPixel * 0.55);
                    for (Vec3 point : new Vec3[]{
                            center.add(right.scale(-size)).add(up.scale(-size)),
                            center.add(right.scale(size)).add(up.scale(-size)),
                            center.add(up.scale(size))}) {
                        UniverseRenderer.vertex(solid, matrix, point).setColor(
                                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
                    }
                    vertices += 3;
                    continue;
                }
                // Voxel detail is offered only above 8 pixels and only for seeds chosen by
                // detailRocks. If offer declines, the rock falls through to faceted drawing.
                if (angularRadius > pixel * 8.0 && blockRocks.contains(f.terrainSeed())) {
                    Matrix4f transform = new Matrix4f(StellarTelescope.view(event)
                            .translate(center.x, center.y, center.z)
                            .rotate(view).scale(radius));
                    Vec3 localLight = UniverseTravel.rotate(
                            new Quaterniond(view).conjugate(), light);
                    if (AsteroidVoxelRenderer.offer(system.id(), f.id(), seed, transform,
                            localLight, illumination, heat, alpha, near)) {
                        if (metering) voxelHeads++;
                        // Pending triangles are drawn before the voxel flush so the voxel rock
                        // draws after farther rocks, keeping painter order; a fresh buffer is then
                        // started.
                        if (vertices > 0) BufferUploader.drawWithShader(solid.buildOrThrow());
                        else solid.build();
                        AsteroidVoxelRenderer.flush(event.getProjectionMatrix(), near);
                        solid = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                                DefaultVertexFormat.POSITION_COLOR);
                        vertices = 0;
                        continue;
                    }
                }
                if (metering) facetedHeads++;
                // Facet lists are cached per seed; a miss builds the shape and counts the miss,
                // and any hit refreshes its place in the LRU order.
                List<DebrisShape.Facet> facets = SHAPES.computeIfAbsent(seed, key -> {
                    RenderWorkMeter.count("Rock shape cache misses", 1);
                    return AsteroidShape.create(key, 1);
                });
                Quaterniond spin = new Quaterniond(view);
                for (DebrisShape.Facet face : facets) {
                    Vec3 normal = UniverseTravel.rotate(spin, face.normal());
                    Vec3 facePoint = center.add(UniverseTravel.rotate(spin, face.a()).scale(radius));
                    // Back-face cull: a facet whose normal points away from the camera at the
                    // origin is skipped.
                    if (normal.dot(facePoint) >= 0.0) continue;
                    // Ambient floor 0.045 plus diffuse light scaled by illumination and tint.
                    // Example: normal·light 0.5, illumination 1 and tint 1 give 0.045 + 0.4775 =
                    // 0.5225.
                    double shade = (0.045 + 0.955 * Math.max(0, normal.dot(light))
                            * illumination) * face.tint();
                    int color = AsteroidAppearance.color(f.color(), shade, heat);
                    for (Vec3 point : new Vec3[]{face.a(), face.b(), face.c()}) {
                        Vec3 p = center.add(UniverseTravel.rotate(spin, point).scale(radius));
                        UniverseRenderer.vertex(solid, matrix, p).setColor(
                                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
                        vertices++;
                    }
                }
            }
            // build without drawing releases an empty buffer, since buildOrThrow fails when no
            // vertices were added.
            if (vertices > 0) BufferUploader.drawWithShader(solid.buildOrThrow());
            else solid.build();
            AsteroidVoxelRenderer.flush(event.getProjectionMatrix(), near);
            RenderWorkMeter.count("Rock point heads", pointHeads);
            RenderWorkMeter.count("Rock faceted heads", facetedHeads);
            RenderWorkMeter.count("Rock voxel heads", voxelHeads);
            RenderWorkMeter.end("Rock heads", headsStarted);

            long trailsStarted = RenderWorkMeter.start();
            // Glows and trails blend additively and write no depth, so overlapping glows brighten
            // instead of hiding each other.
            RenderSystem.depthMask(false);
            SkyBlend.additive();
            BufferBuilder glow = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            int quads = 0;
            int detailed = 0;
            // Flares are drawn only in the far pass, once per window, and only inside the window's
            // distance range.
            if (!near) for (ImpactPacket.Flare f : ClientImpacts.flares()) {
            double age = ClientImpacts.age(f);
            double fade = ImpactVisuals.envelope(age, f.catastrophic());
            if (fade < 0.002) continue;
            ImpactScarsPacket.Scar scar = ImpactAftermathClient.crater(f.id());
            Vec3 relative = ImpactAftermathClient.impactPosition(f).subtract(observer);
            // A known crater's radius, in blocks, is converted to the same units as the flare
            // radius.
            double blastRadius = scar == null ? f.radius()
                    : scar.shape().radius() / ClientUniverse.blocksPerAU();
            // A flare blocked by a black hole or an opaque body is skipped whole, with no partial
            // clipping.
            if (blackHoleBlocked(observer, relative.add(observer), blastRadius, shadows)
                    || occluders.occluded(relative.x, relative.y, relative.z, blastRadius)) continue;
            Vec3 delta = UniverseTravel.rotate(view, relative);
            double distance = delta.length();
            if (distance < minimum || distance >= maximum) continue;
            if (distance < 1.0e-15 || delta.dot(forward) <= 0.0) continue;
            // The flare center is projected onto the radius-128 sky sphere; its size is capped at
            // 32 units.
            Vec3 center = delta.scale(128.0 / distance);
            double size = Math.min(32.0, 128.0 * blastRadius / distance);
            double expansion = scar == null ? ImpactVisuals.expansion(age, f.catastrophic())
                    : Math.min(1.5, ImpactVisuals.expansion(age, false));
            double resolved = size * expansion;
            // Signal grows with the square root of resolved pixels, clamped to 1. Example:
            // resolved 0.25 pixel gives 0.5; below 0.025 the flare is dropped.
            double signal = Math.clamp(Math.sqrt(Math.max(0.0, resolved / pixel)), 0.0, 1.0);
            if (signal < 0.025) continue;
            int warmth = age < 8.0 ? 0xFFD5A1 : age < 40.0 ? 0xFF923A : 0xD05A32;
            // Small or surplus flares fall back to a single glow disc.
            if (resolved < pixel * 3.0 || detailed++ >= 8) {
                quads += disc(glow, matrix, center, right, up,
                        Math.max(pixel * 1.8, resolved * 0.75), warmth, (int) (220.0 * fade * signal));
                continue;
            }
            quads += disc(glow, matrix, center, right, up, resolved * 0.48,
                    0xC66532, (int) (100.0 * fade));
            quads += disc(glow, matrix, center, right, up, Math.max(pixel * 0.6, size * 0.55),
                    0xFFFFEC, (int) (255.0 * ImpactVisuals.core(age)));
            Vec3 normal = null;
            if (scar != null) {
                // The crater's surface normal is turned by the planet's current orientation and
                // then into view space.
                Vector3d n = scar.shape().face().toBody(0.0, 1.0, 0.0);
                HugeBodyRotations.orientation(scar.planet(),
                        ClientUniverse.renderTick()).transform(n);
                normal = UniverseTravel.rotate(view, new Vec3(n.x, n.y, n.z)).normalize();
            }
            // Flares under twelve pixels get 8 debris lobes; larger ones get 20.
            int lobes = resolved < pixel * 12.0 ? 8 : 20;
            for (int i = 0; i < lobes; i++) {
                // Lobe seeds depend only on flare id and lobe index, so the lobe pattern is stable
                // from frame to frame.
                long seed = f.id() * 7919 + i * 131;
                // A uniform y in [-1, 1] with a uniform azimuth gives directions spread evenly
                // over the sphere.
                double y = 2.0 * DebrisShape.random(seed) - 1.0;
                double a = DebrisShape.random(seed + 1) * Math.PI * 2.0;
                double h = Math.sqrt(1.0 - y * y);
                // Drive the blast in a hemisphere above the scarred planet, not into it.
                Vec3 ray = UniverseTravel.rotate(view, new Vec3(
                        h * Math.cos(a), y, h * Math.sin(a)));
                // Subtracting twice the normal component mirrors the ray across the surface plane.
                if (normal != null && ray.dot(normal) < 0.0) {
                    ray = ray.subtract(normal.scale(2.0 * ray.dot(normal)));
                }
                double reach = resolved * (0.35 + 0.7 * DebrisShape.random(seed + 2));
                Vec3 tip = center.add(ray.scale(reach));
                double puff = resolved * (0.18 + 0.12 * DebrisShape.random(seed + 3));
                quads += disc(glow, matrix, tip, right, up, puff, warmth,
                        (int) ((75 + 45 * DebrisShape.random(seed + 4)) * fade));
                quads += trail(glow, matrix, center.add(ray.scale(reach * 0.35)), tip, right, up,
                        puff * 0.15, 0xF37534, (int) (38.0 * fade));
                quads += disc(glow, matrix, center.add(ray.scale(reach * 0.6)), right, up,
                        puff * 1.15, 0xB75329, (int) (55.0 * fade));
                // Hot tips appear only while age is below 45, fading as exp(-age/30).
                if (age < 45.0) {
                    quads += disc(glow, matrix, tip, right, up, Math.max(pixel * 0.25, puff * 0.13),
                            0xFFE3AC, (int) (220.0 * fade * Math.exp(-age / 30.0)));
                }
            }
            double angle = DebrisShape.random(f.id() * 43L) * Math.PI * 2.0;
            Vec3 axis = normal != null ? normal : UniverseTravel.rotate(view, new Vec3(
                    Math.cos(angle), 0.35, Math.sin(angle)).normalize());
            // A squared length below 0.5 means the cross product did not normalize to a unit
            // vector, as when axis is parallel to the rotated up; the rotated x axis is used
            // instead.
            Vec3 tangent = axis.cross(UniverseTravel.rotate(view, new Vec3(0, 1, 0))).normalize();
            if (tangent.lengthSqr() < 0.5) {
                tangent = axis.cross(UniverseTravel.rotate(view, new Vec3(1, 0, 0))).normalize();
            }
            Vec3 bitangent = axis.cross(tangent).normalize();
            // Two shock rings in the plane of tangent and bitangent, with alpha driven by the
            // shock envelope.
            quads += ring(glow, matrix, center, tangent, bitangent, resolved * 1.35,
                    size * 0.08, 0xFFC990, (int) (170.0 * ImpactVisuals.shock(age, f.catastrophic())));
            quads += ring(glow, matrix, center, tangent, bitangent, resolved * 0.85,
                    size * 0.045, 0xE77E44, (int) (80.0 * ImpactVisuals.shock(age, f.catastrophic())));
        }
        // Heat glow: hot rocks (heat at least 0.03) that span at least 0.2 pixel get a disc 1.35
        // times their projected radius.
        for (int rockIndex = rangeFrom; rockIndex < rangeTo; rockIndex++) {
            Rock rock = rocks.get(rockIndex);
            if (rock.distance < minimum || rock.distance >= maximum) continue;
            if (rock.delta.dot(forward) + rock.shard.radius() <= 0.0) continue;
            ImpactPacket.Shard f = rock.shard;
            double heat = DebrisShape.heat(time - f.born());
            if (heat < 0.03 || 128.0 * f.radius() / rock.distance < pixel * 0.2) continue;
            double radius = rock.projection.radius(f.radius());
            quads += disc(glow, matrix, rock.projection.center(rock.delta),
                    right, up, radius * 1.35, 0xFF7527, (int) (45.0 * heat));
        }
        // Cloud and atmosphere samples exist only in the near pass; the far pass leaves
        // transmission with a null sample.
        PlanetWeatherRenderer.Sample cloudSample =
                near ? PlanetWeatherRenderer.sample(
                        event.getCamera().getPosition(), partial) : null;
        PlanetAtmosphere.Air atmosphere = cloudSample == null ? null
                : PlanetAtmosphere.sample(event.getCamera().getPosition(), partial);
        double cloudDay = atmosphere == null ? 0.0
                : AtmosphereModel.daylight(atmosphere.sunUp());
        for (int rockIndex = rangeFrom; rockIndex < rangeTo; rockIndex++) {
            Rock rock = rocks.get(rockIndex);
            if (rock.distance < minimum || rock.distance >= maximum) continue;
            ImpactPacket.Shard f = rock.shard;
            RockTrails.Wake wake = rock.wake;
            if (wake == null) continue;
            // Comets use the head distance in scene units, while meteors scale both radius and
            // distance to blocks.
            double signal = wake.comet()
                    ? MeteorPresentation.cometSignal(wake.intensity(),
                    f.radius() * ClientUniverse.blocksPerAU(), rock.distance)
                    : MeteorPresentation.signal(wake.intensity(),
                    f.radius() * ClientUniverse.blocksPerAU(),
                    rock.distance * ClientUniverse.blocksPerAU());
            // Faint wakes, and wakes whose head a body blocks, are dropped.
            if (signal < 0.02 || meteorOcclusion.blocked(rock.position)) continue;
            // If the wake passes behind a body, bisect to the last visible point
            // and clip the trail there instead of dropping it.
            Vec3 tail = wake.tail();
            if (meteorOcclusion.crosses(rock.position, tail)) {
                Vec3 hidden = tail;
                Vec3 visible = rock.position;
                // Twenty-four halvings shrink the uncertain part of the trail to 2^-24 of its
                // length, and tail keeps the last visible point.
                for (int i = 0; i < 24; i++) {
                    Vec3 midpoint = hidden.add(visible).scale(0.5);
                    if (meteorOcclusion.crosses(rock.position, midpoint)) hidden = midpoint;
                    else visible = midpoint;
                }
                tail = visible;
            }
            Vec3 head = rock.projection.center(rock.delta);
            Vec3 d = UniverseTravel.rotate(view, tail.subtract(observer));
            Vec3 wakeDirection = OrbitalField.unit(d.subtract(rock.delta));
            // The ribbon starts just outside the nucleus, 1.05 radii from the head toward the
            // tail.
            Vec3 wakeHead = rock.delta.add(wakeDirection.scale(f.radius() * 1.05));
            // 1.11 is a little above 1.05², so a tail still within about 1.054 radii of the head
            // draws nothing.
            if (d.distanceToSqr(rock.delta) <= f.radius() * f.radius() * 1.11) continue;
            Vec3 begin = rock.projection.localDepth() ? rock.projection.center(d)
                    : OrbitalField.unit(d).scale(128.0);
            double trailPixel = pixel * rock.projection.pixelScale(rock.distance);
            double nucleusRadius = rock.projection.radius(f.radius());
            // Length of the trail in the screen plane. A trail that does not reach 1.1 nucleus
            // radii is hidden behind the head.
            Vec3 projectedWake = begin.subtract(head);
            double projectedLength = Math.hypot(projectedWake.dot(right), projectedWake.dot(up));
            if (projectedLength <= nucleusRadius * 1.1) continue;
            // The point where the projected trail meets the rim of the nucleus, used as the
            // clipped endpoint.
            Vec3 visibleTip = begin.lerp(head, 1.0 - nucleusRadius * 1.1 / projectedLength);
            double width = Math.max(nucleusRadius * 1.05, trailPixel * 0.55);
            int color = wake.comet() ? 0xB9E5FF : 0xFFB35F;
            int opacity = (int) (180 * signal);
            double phase = MeteorWakeAnimation.phase(f.terrainSeed());
            double animation = StellarRenderClock.presentationTime();
            // With a cloud sample, keep at least 32 segments so the cloud
            // transmission is sampled densely along the trail.
            int wakeSegments = Math.max(cloudSample == null ? 1 : 32,
                    MeteorWakeAnimation.segments(projectedLength / trailPixel));
            // Block units per scene unit, so portal apertures are tested in block space; spans are
            // fractions along the d to wakeHead segment.
            double units = ClientUniverse.blocksPerAU()
                    / ClientUniverse.sceneScale();
            List<PortalTrailOcclusion.Span> spans = PortalTrailOcclusion.visible(
                    d.scale(units), wakeHead.scale(units),
                    PortalTrailOcclusion.apertures(event));
            for (PortalTrailOcclusion.Span span : spans) {
            for (int i = 0; i < wakeSegments; i++) {
                // Splits each visible span evenly into segments. Example: span 0.2 to 0.6 with 4
                // segments gives lo 0.3 and hi 0.4 for i = 1.
                double lo = span.from() + (span.to() - span.from()) * i / wakeSegments;
                double hi = span.from() + (span.to() - span.from()) * (i + 1) / wakeSegments;
                Vec3 first = d.lerp(wakeHead, lo);
                Vec3 last = d.lerp(wakeHead, hi);
                // Opacity is scaled by cloud transmission sampled at the segment midpoint, in
                // block coordinates.
                int transmitted = (int) (opacity * PlanetWeatherRenderer.transmission(
                        cloudSample, first.lerp(last, 0.5)
                                .scale(ClientUniverse.blocksPerAU()),
                        ClientUniverse.simulationTime(), cloudDay));
                Vec3 from = rock.projection.localDepth() ? rock.projection.center(first)
                        : OrbitalField.unit(first).scale(128.0);
                Vec3 to = rock.projection.localDepth() ? rock.projection.center(last)
                        : OrbitalField.unit(last).scale(128.0);
                Vec3 fromHead = from.subtract(head);
                Vec3 toHead = to.subtract(head);
                double rim = nucleusRadius * 1.1;
                // Segments starting inside the nucleus rim are skipped, so the trail never draws
                // over the head.
                if (Math.hypot(fromHead.dot(right), fromHead.dot(up)) <= rim) continue;
                // The last segment, or one ending inside the rim, is pinned to visibleTip so the
                // trail meets the head edge.
                if (hi == 1.0 || Math.hypot(toHead.dot(right), toHead.dot(up)) < rim) {
                    to = visibleTip;
                }
                double a = MeteorWakeAnimation.intensity(phase, animation, lo, wake.comet());
                double z = MeteorWakeAnimation.intensity(phase, animation, hi, wake.comet());
                double wa = width * MeteorWakeAnimation.width(
                        phase, animation, lo, wake.comet());
                double wz = width * MeteorWakeAnimation.width(
                        phase, animation, hi, wake.comet());
                int ca = MeteorWakeAnimation.color(lo, wake.comet());
                int cz = MeteorWakeAnimation.color(hi, wake.comet());
                // A faint outer ribbon three times wider at a quarter alpha, then the core ribbon,
                // give a soft edge.
                quads += wakeRibbon(glow, matrix, from, to, right, up,
                        wa * 3.0, wz * 3.0, ca, cz,
                        (int) (transmitted * a / 4.0), (int) (transmitted * z / 4.0));
                quads += wakeRibbon(glow, matrix, from, to, right, up, wa, wz,
                        ca, cz, (int) (transmitted * a),
                        (int) (transmitted * z));
                if (hi == 1.0 && wake.comet()) {
                    quads += disc(glow, matrix, head, right, up, width * 1.3,
                            0xB9E5FF, transmitted / 3);
                }
            }
            }
            // Counted for every wake that passes the signal and head-occlusion tests, even when no
            // segment ends up drawn.
            meteorDraws++;
            if (wake.comet()) cometDraws++;
        }
        // Same empty-buffer rule as the solid pass.
        if (quads > 0) BufferUploader.drawWithShader(glow.buildOrThrow());
        else glow.build();
        RenderWorkMeter.end("Rock trails and glows", trailsStarted);
        } finally {
            // Restores the default blend, culling, depth and fog for the next stage, also when
            // drawing throws.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
        }
    }

    /**
     * Returns a BitSet of visible ring bodies. Without owned groups, or in reference mode, it
     * scans shards and tests each body once; otherwise it tests each group's body.
     */
    private static BitSet ringVisibility(
            List<ImpactPacket.Shard> source,
            RingPopulationGroups<ImpactPacket.Shard> groups,
            UniverseCatalog.SystemSpec system, SkyBodyLighting lighting,
            Vec3 observer, Quaterniond view, Vec3 forward, double halfFov,
            RockTrails environment, TelescopeRocks.Target tracked,
            boolean reference) {
        BitSet visible = new BitSet();
        if (reference || groups == null || !groups.owns(source)) {
            BitSet seen = new BitSet();
            for (ImpactPacket.Shard shard : source) {
                int body = RingAsteroids.body(shard.id());
                if (seen.get(body)) continue;
                seen.set(body);
                if (ringVisible(body, system, lighting, observer, view, forward,
                        halfFov, environment, tracked)) {
                    visible.set(body);
                }
            }
            return visible;
        }
        for (RingPopulationGroups.Group group : groups.groups()) {
            if (ringVisible(group.body(), system, lighting, observer, view,
                    forward, halfFov, environment, tracked)) {
                visible.set(group.body());
            }
        }
        return visible;
    }

    /**
     * A body counts as visible when it has no ring spec, when the telescope locks one of its ring
     * rocks, when its annulus may enter the atmosphere, or when the ring cone meets the view cone.
     * The annulus is widened by 0.01 radii on each side.
     */
    private static boolean ringVisible(int body,
            UniverseCatalog.SystemSpec system, SkyBodyLighting lighting,
            Vec3 observer, Quaterniond view, Vec3 forward, double halfFov,
            RockTrails environment, TelescopeRocks.Target tracked) {
        UniverseCatalog.BodySpec spec = system.bodies().get(body);
        PlanetaryRings.Belt ring = PlanetaryRings.of(spec);
        double radius = ImpactRuntime.radius(system.id(), body,
                spec.radiusBlocks()) / 4.508364648312666E06;
        Vec3 center = lighting.position(body);
        Vec3 delta = UniverseTravel.rotate(view, center.subtract(observer));
        boolean locked = tracked != null && RingAsteroids.contains(tracked.id())
                && RingAsteroids.body(tracked.id()) == body;
        return ring == null || locked
                || environment.ringMayEnterAtmosphere(center, radius * (ring.inner() - 0.01),
                radius * (ring.outer() + 0.01))
                || TelescopeFrame.inCone(new Vector3d(delta.x, delta.y, delta.z),
        new Vector3d(forward.x, forward.y, forward.z), radius * (ring.outer() + 0.01),
                        halfFov);
    }

    /**
     * The group path returns a negative count when it cannot append, and the per-shard scan then
     * keeps source order; either way the return value is the number of shards added.
     */
    private static int appendRings(List<ImpactPacket.Shard> source,
            RingPopulationGroups<ImpactPacket.Shard> groups, BitSet visible,
            List<ImpactPacket.Shard> output, boolean reference) {
        if (!reference && groups != null) {
            int appended = groups.appendVisible(source, visible::get, output);
            if (appended >= 0) return appended;
        }
        int count = 0;
        for (ImpactPacket.Shard shard : source) {
            if (!visible.get(RingAsteroids.body(shard.id()))) continue;
            output.add(shard);
            count++;
        }
        return count;
    }

        /**
         * Dispatch order matters: ring ids are checked first, then meteors, then negative ids as
         * belt shards, and all others are impact shards.
         */
        private static Vec3 rockPosition(ImpactPacket.Shard shard, double time,
                                     SkyBodyLighting lighting) {
        return RingAsteroids.contains(shard.id())
                ? ClientRingAsteroids.position(shard, time, lighting)
                : MeteorField.meteor(shard.id())
                        ? ClientMeteors.position(shard, time)
                        : shard.id() < 0 ? ClientAsteroidBelt.position(shard, time)
                        : ClientImpacts.position(shard, time);
    }

    /**
     * Opaque-body test for the filter, tallying tests and rejects when counts is present.
     */
    private static boolean opaque(FilterFrame frame, Vec3 relative, double radius,
                                  FilterCounts counts) {
        if (counts != null) counts.opaqueTests++;
        boolean rejected = frame.occluders.occluded(
                relative.x, relative.y, relative.z, radius);
        if (rejected && counts != null) counts.opaqueRejected++;
        return rejected;
    }
    /**
     * Result of the ring proof: the re-filtered rocks, the number of selection cases checked, and
     * shard, group and atmosphere-case counts for the log.
     */
    private record RingProof(List<Rock> original, int cases, int shards, int groups,
                             int atmosphericCases) {}
    /**
     * Returns the ring capture only if it belongs to this frame's event and exact time bits.
     * positive also requires a nonempty source owned by its groups, with at least one accepted
     * shard.
     */
    private static RingValidation ringCapture(FilterFrame frame, boolean positive) {
        RingValidation r = validationRings;
        if (frame == null) {
            throw new IllegalStateException("Ring group proof lacks its production filter frame");
        }
        if (r == null) {
            throw new IllegalStateException("Ring group proof lacks its production render capture");
        }
        if (r.event != frame.event || Double.doubleToRawLongBits(r.time)
                != Double.doubleToRawLongBits(frame.time)) {
            throw new IllegalStateException("Ring group proof capture is incoherent: eventSame="
                            + (r.event == frame.event) + " capturedTime=" + r.time
                            + " frameTime=" + frame.time);
        }
        if (positive && (r.source.isEmpty() || r.count <= 0
                || r.groups == null || r.groups.groups().isEmpty()
                || !r.groups.owns(r.source))) {
            throw new IllegalStateException("Ring group proof needs an actual nonempty immutable render population: source="
                            + r.source.size() + " accepted=" + r.count + " groups="
                            + (r.groups == null ? -1 : r.groups.groups().size())
                            + " exactOwner="
                            + (r.groups != null && r.groups.owns(r.source))
                            + " system=" + r.system.id() + " observer=" + r.observer
                            + " remote=" + (r.context != null));
        }
        return r;
    }

    /**
     * The ring slice of validationCandidates must hold exactly the expected shards, by identity
     * and in order.
     */
    private static void validateRingCandidateRange(RingValidation r,
            List<ImpactPacket.Shard> original) {
        if (original.size() != r.count || r.candidateOffset + r.count
                > validationCandidates.size()) {
            throw new IllegalStateException("Production ring candidate range changed");
        }
        for (int i = 0; i < original.size(); i++) {
            if (original.get(i) != validationCandidates.get(r.candidateOffset + i)) {
                throw new IllegalStateException("Production ring candidate identity/order changed");
            }
        }
    }

    /**
     * Compares the group-based ring selection with the per-shard scan across varied cameras: the
     * captured view, a reversed forward with and without a lock, a moved and rotated observer, a
     * translated system, atmosphere placements, a stale equal copy, an empty population and a
     * ringless body. It then re-filters the complete candidate list and requires bit-identical
     * rocks.
     */
    private static RingProof validateRingGroups(FilterFrame frame) {
        RingValidation r = ringCapture(frame, true);
        List<ImpactPacket.Shard> original = compareRingSelection(r, r.source, r.groups,
                r.lighting, r.observer, r.view, r.forward, r.tracked);
        int cases = 1;
        validateRingCandidateRange(r, original);
        ImpactPacket.Shard first = r.source.getFirst();
        // Locks the telescope onto the first ring shard, so the reversed view still has to include
        // its body.
        TelescopeRocks.Target lock = new TelescopeRocks.Target(first.id(),
                first.terrainSeed(), first.radius(), rockPosition(first, frame.time, r.lighting),
                first.color());
        compareRingSelection(r, r.source, r.groups, r.lighting, r.observer, r.view,
                r.forward.scale(-1.0), null);
        cases++;
        compareRingSelection(r, r.source, r.groups, r.lighting, r.observer, r.view,
                r.forward.scale(-1.0), lock);
        cases++;
        compareRingSelection(r, r.source, r.groups, r.lighting,
                r.observer.add(0.37, -0.21, 0.43), new Quaterniond(r.view).rotateY(0.71),
                r.forward, null);
        cases++;
        // Shifts every body and the observer by the same offset, so relative geometry is unchanged
        // while absolute coordinates differ.
        Vec3[] positions = new Vec3[r.system.bodies().size()];
        double[] radii = new double[positions.length];
        Vec3 translation = new Vec3(-0.61, 0.29, 0.83);
        for (int body = 0; body < positions.length; body++) {
            positions[body] = r.lighting.position(body).add(translation);
            radii[body] = r.lighting.radius(body);
        }
        compareRingSelection(r, r.source, r.groups,
                new SkyBodyLighting(positions, radii), r.observer.add(translation),
                r.view, r.forward, r.tracked);
        cases++;
        int atmosphericCases = 0;
        for (RingPopulationGroups.Group group : r.groups.groups()) {
            int body = group.body();
            UniverseCatalog.BodySpec spec = r.system.bodies().get(body);
            PlanetaryRings.Belt ring = PlanetaryRings.of(spec);
            if (ring == null) continue;
            double radius = ImpactRuntime.radius(r.system.id(), body,
                    spec.radiusBlocks()) / 4.508364648312666E06;
            // Places the ring body beside each other body in turn, starting at index 1, and uses
            // the first placement whose annulus may enter the atmosphere, at most one case per
            // group.
            for (int airBody = 1; airBody < positions.length; airBody++) {
                Vec3 center = ClientUniverse.body(airBody).add(
                        radius * (ring.inner() + ring.outer()) * 0.5, 0.0, 0.0);
                if (!r.environment.ringMayEnterAtmosphere(center,
                        radius * (ring.inner() - 0.01),
                        radius * (ring.outer() + 0.01))) continue;
                Vec3[] placed = positions.clone();
                placed[body] = center;
                compareRingSelection(r, r.source, r.groups,
                        new SkyBodyLighting(placed, radii), center.add(10.0, 0.0, 0.0),
                        r.view, new Vec3(1.0, 0.0, 0.0), null);
                atmosphericCases++;
                cases++;
                break;
            }
        }
        // An equal-content copy must not count as owned, which forces the scan fallback for this
        // case.
        ArrayList<ImpactPacket.Shard> stale = new ArrayList<>(r.source);
        if (r.groups.owns(stale)) {
            throw new IllegalStateException("Equal-content population incorrectly owns live metadata");
        }
        compareRingSelection(r, stale, r.groups, r.lighting, r.observer, r.view,
                r.forward, r.tracked);
        cases++;
        List<ImpactPacket.Shard> empty = List.of();
        RingPopulationGroups<ImpactPacket.Shard> emptyGroups =
                RingPopulationGroups.capture(empty, List.of(),
                        s -> RingAsteroids.body(s.id()));
        compareRingSelection(r, empty, emptyGroups, r.lighting, r.observer, r.view,
                r.forward, null);
        cases++;
        // A synthetic shard on the first ringless body must still be selected, seen from behind,
        // because a null ring always counts as visible.
        for (int body = 0; body < positions.length; body++) {
            if (PlanetaryRings.of(r.system.bodies().get(body)) != null) continue;
            ImpactPacket.Shard shard = new ImpactPacket.Shard(
                    -1L - RingAsteroids.slot(body, 0), first.radius(), first.position(),
                    first.velocity(), first.color(), false, -1.0e12, first.terrainSeed());
            List<ImpactPacket.Shard> source = List.of(shard);
            RingPopulationGroups<ImpactPacket.Shard> groups = RingPopulationGroups.capture(
                    source, List.of(new RingPopulationGroups.Group(body, 0, 1)),
                    s -> RingAsteroids.body(s.id()));
            if (compareRingSelection(r, source, groups, r.lighting, r.observer,
                    r.view, r.forward.scale(-1.0), null).size() != 1) {
                throw new IllegalStateException("Null-ring original fallback changed");
            }
            cases++;
            break;
        }
        // Rebuilds the full candidate list with the ring slice replaced by the scan's selection,
        // then re-filters it with production settings.
        ArrayList<ImpactPacket.Shard> complete = new ArrayList<>(validationCandidates.size());
        complete.addAll(validationCandidates.subList(0, r.candidateOffset));
        complete.addAll(original);
        complete.addAll(validationCandidates.subList(r.candidateOffset + r.count,
                validationCandidates.size()));
        ArrayList<Rock> rocks = new ArrayList<>();
        for (ImpactPacket.Shard shard : complete) {
            if (ClientAsteroidScene.hides(r.system.id(), shard.id())) continue;
            Vec3 position = rockPosition(shard, frame.time, frame.lighting);
            Vec3 relative = position.subtract(frame.observer);
            boolean locked = frame.tracked != null
                    && shard.terrainSeed() == frame.tracked.seed();
            if (locked) {
                position = frame.tracked.position();
                relative = position.subtract(frame.observer);
            }
            Rock rock = filter(frame, shard, position, relative, locked,
                    REFERENCE_FILTER, null);
            if (rock != null) rocks.add(rock);
        }
        // Same descending order as production, so rocks can be compared index by index.
        rocks.sort(Comparator.comparingDouble(Rock::distance).reversed());
        if (rocks.size() != preparedRocks.size()) {
            throw new IllegalStateException("Ring grouping changed complete visible rock count");
        }
        for (int i = 0; i < rocks.size(); i++) {
            if (!sameRawRock(rocks.get(i), preparedRocks.get(i))) {
                throw new IllegalStateException("Ring grouping changed complete Rock raw bits/order at " + i);
            }
        }
        return new RingProof(List.copyOf(rocks), cases, r.source.size(), r.groups.groups().size(),
                atmosphericCases);
    }

    private static List<ImpactPacket.Shard> compareRingSelection(
            RingValidation r, List<ImpactPacket.Shard> source,
            RingPopulationGroups<ImpactPacket.Shard> groups,
            SkyBodyLighting lighting, Vec3 observer, Quaterniond view,
            Vec3 forward, TelescopeRocks.Target tracked) {
        BitSet old = ringVisibility(source, groups, r.system, lighting, observer, view,
                forward, r.halfFov, r.environment, tracked, true);
        BitSet current = ringVisibility(source, groups, r.system, lighting, observer, view,
                forward, r.halfFov, r.environment, tracked, false);
        if (!old.equals(current)) {
            throw new IllegalStateException("Ring group visibility changed the original body mask");
        }
        ArrayList<ImpactPacket.Shard> expected = new ArrayList<>();
        ArrayList<ImpactPacket.Shard> actual = new ArrayList<>();
        int oldCount = appendRings(source, groups, old, expected, true);
        int count = appendRings(source, groups, current, actual, false);
        if (oldCount != count || expected.size() != actual.size()) {
            throw new IllegalStateException("Ring grouping changed candidate count");
        }
        for (int i = 0; i < expected.size(); i++) {
            if (expected.get(i) != actual.get(i)) {
                throw new IllegalStateException("Ring grouping changed original candidate identity/order");
            }
        }
        return expected;
    }

    /**
     * Bitwise comparison: 0.0 and -0.0 differ, and a NaN equals itself when its bits are the same.
     */
    private static boolean raw(double a, double b) {
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }

    private static boolean raw(Vec3 a, Vec3 b) {
        return raw(a.x, b.x) && raw(a.y, b.y) && raw(a.z, b.z);
    }

    /**
     * The shard must be the same object; positions, distance and projection units must match bit
     * for bit, and wakes must both be null or match in tail, intensity and comet flag.
     */
    private static boolean sameRawRock(Rock a, Rock b) {
        if (a.shard != b.shard || !raw(a.position, b.position) || !raw(a.delta, b.delta)
                || !raw(a.distance, b.distance)
                || !raw(a.projection.unitsPerAU(), b.projection.unitsPerAU())
                || a.projection.localDepth() != b.projection.localDepth()) return false;
        return a.wake == null ? b.wake == null
                : b.wake != null && raw(a.wake.tail(), b.wake.tail())
                && raw(a.wake.intensity(), b.wake.intensity())
                && a.wake.comet() == b.wake.comet();
    }

    /**
     * Field initializers copy every static cache and counter at construction time; SHAPES is
     * copied into a new map, keeping its access order.
     */
    private static final class ValidationRendererState {
        final RockView view = preparedView;
        final RenderLevelStageEvent event = preparedEvent;
        final List<Rock> rocks = preparedRocks;
        final List<Rock> near = preparedNear;
        final List<Rock> far = preparedFar;
        final Set<Long> nearBlocks = preparedNearBlocks;
        final Set<Long> farBlocks = preparedFarBlocks;
        final OcclusionEpoch epoch = occlusionEpoch;
        final SphereOcclusionIndex occluders = preparedOccluders;
        final List<Shadow> shadows = preparedShadows;
        final MeteorOcclusion meteorOcclusion = preparedMeteorOcclusion;
        final FilterFrame frame = validationFrame;
        final List<ImpactPacket.Shard> candidates = validationCandidates;
        final RingValidation rings = validationRings;
        final ValidationDrawInputs inputs = validationDrawInputs;
        final boolean fullRange = validationFullRange;
        final Map<Long, List<DebrisShape.Facet>> shapes = new LinkedHashMap<>(SHAPES);
        final long meteors = meteorDraws;
        final long tracked = trackedRockDraws;
        final long comets = cometDraws;
        final long queryFrames = sweptQueryFrames;
        final long readyFrames = sweptReadyFrames;
        final long orbitSkips = sweptOrbitSkips;
        final long probeFrame = sweptProbeFrame;
        final int frameSkips = sweptFrameSkips;
        final boolean frameReady = sweptFrameReady;
        final long signalQueries = signalQueryFrames;
        final long signalReady = signalReadyFrames;
        final long signalSkips = signalOrbitSkips;
        final long signalFrame = signalProbeFrame;
        final int signalSkipped = signalFrameSkips;
        final boolean signalPrepared = signalFrameReady;

        /**
         * Puts every captured value back. SHAPES is cleared and refilled in the saved order, so
         * later LRU eviction behaves as before.
         */
        void restore() {
            preparedView = view; preparedEvent = event; preparedRocks = rocks;
            preparedNear = near; preparedFar = far; preparedNearBlocks = nearBlocks;
            preparedFarBlocks = farBlocks; occlusionEpoch = epoch;
            preparedOccluders = occluders; preparedShadows = shadows;
            preparedMeteorOcclusion = meteorOcclusion; validationFrame = frame;
            validationCandidates = candidates;
            validationRings = rings;
            validationDrawInputs = inputs;
            validationFullRange = fullRange;
            SHAPES.clear(); SHAPES.putAll(shapes);
            meteorDraws = meteors; trackedRockDraws = tracked; cometDraws = comets;
            sweptQueryFrames = queryFrames; sweptReadyFrames = readyFrames;
            sweptOrbitSkips = orbitSkips; sweptProbeFrame = probeFrame;
            sweptFrameSkips = frameSkips; sweptFrameReady = frameReady;
            signalQueryFrames = signalQueries; signalReadyFrames = signalReady;
            signalOrbitSkips = signalSkips; signalProbeFrame = signalFrame;
            signalFrameSkips = signalSkipped; signalFrameReady = signalPrepared;
        }

        /**
         * Checks identity, not equality, for caches and lists, the exact key order of SHAPES, and
         * that every cached facet list is the same object.
         */
        void assertRestored() {
            if (preparedView != view || preparedEvent != event
                    || preparedRocks != rocks || preparedNear != near
                    || preparedFar != far || preparedNearBlocks != nearBlocks
                    || preparedFarBlocks != farBlocks
                    || occlusionEpoch != epoch || preparedOccluders != occluders
                    || preparedShadows != shadows
                    || preparedMeteorOcclusion != meteorOcclusion
                    || validationFrame != frame || validationCandidates != candidates
                    || validationRings != rings
                    || validationDrawInputs != inputs
                    || validationFullRange != fullRange
                    || meteorDraws != meteors || trackedRockDraws != tracked
                    || cometDraws != comets || sweptQueryFrames != queryFrames
                    || sweptReadyFrames != readyFrames
                    || sweptOrbitSkips != orbitSkips || sweptProbeFrame != probeFrame
                    || sweptFrameSkips != frameSkips || sweptFrameReady != frameReady
                    || signalQueryFrames != signalQueries
                    || signalReadyFrames != signalReady
                    || signalOrbitSkips != signalSkips
                    || signalProbeFrame != signalFrame
                    || signalFrameSkips != signalSkipped
                    || signalFrameReady != signalPrepared
                    || !new ArrayList<>(SHAPES.keySet())
                    .equals(new ArrayList<>(shapes.keySet()))) {
                throw new IllegalStateException("Positive ring camera did not restore exact renderer preparation/cache state");
            }
            for (Map.Entry<Long, List<DebrisShape.Facet>> entry : SHAPES.entrySet()) {
                if (entry.getValue() != shapes.get(entry.getKey())) {
                    throw new IllegalStateException("Positive ring camera changed a restored facet-cache value");
                }
            }
        }

    }

    /**
     * Builds a controlled view of the first alive ringed body (index 1 or above) and proves the
     * ring grouping: the prepared rocks must match the scan, and full-resolution pixels must match
     * the reference detail path, with the rings adding visible pixels. All renderer, ring, matrix
     * and GL clear state is restored and then checked.
     */
    private static void validateCatalogueRingView(FilterFrame terrain) {
        if (!FILTER_VALIDATION || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Positive ring view is post-timing fixture-only");
        }
        // Any sweep or view-bound belt masks would be built during this replay, so the check
        // refuses to run while they are enabled.
        if (ClientAsteroidBelt.sweptOcclusionEnabled()
                || Boolean.getBoolean("stellarascent.beltViewBounds")) {
            throw new IllegalStateException("Positive ring view must not submit experimental belt workers");
        }
        ValidationRendererState saved = new ValidationRendererState();
        ClientRingAsteroids.ValidationState ringState = ClientRingAsteroids.validationState();
        UniverseNearPassValidation.State incoming = UniverseNearPassValidation.State.capture();
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        boolean pushed = false;
        float[] clearColor = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        TextureTarget output = null;
        RingProof proof = null;
        int body = -1;
        int accepted = 0;
        int visibleRings = 0;
        int ringPixels = 0;
        int litPixels = 0;
        try {
            assertVoxelDrawQueueEmpty();
            UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(
                    ClientUniverse.system());
            // Index 0 is skipped, so the first alive body from index 1 that has a ring spec is
            // used.
            for (int i = 1; i < system.bodies().size(); i++) {
                if (ImpactRuntime.alive(system.id(), i)
                        && PlanetaryRings.of(system.bodies().get(i)) != null) {
                    body = i;
                    break;
                }
            }
            if (body < 0) {
                throw new IllegalStateException("Positive ring view requires an alive actual ring body in the current catalogue");
            }
            // The belt and meteor lists come from the last production key and are reused unchanged
            // in each attempt.
            if (saved.view == null || !(saved.view.belt instanceof List<?>)
                    || !(saved.view.meteors instanceof List<?>)) {
                throw new IllegalStateException("Positive ring view lacks actual immutable draw inputs");
            }
            @SuppressWarnings("unchecked")
            List<ImpactPacket.Shard> belt =
                    (List<ImpactPacket.Shard>) saved.view.belt;
            @SuppressWarnings("unchecked")
            List<ImpactPacket.Shard> meteors =
                    (List<ImpactPacket.Shard>) saved.view.meteors;
            UniverseCatalog.BodySpec spec = system.bodies().get(body);
            PlanetaryRings.Belt annulus = PlanetaryRings.of(spec);
            double radius = ImpactRuntime.radius(system.id(), body,
                    spec.radiusBlocks()) / 4.508364648312666E06;
            Vec3 center = terrain.lighting.position(body);
            Vec3 forward = StellarTelescope.forward(terrain.event);
            Vec3 cosmicForward = UniverseTravel.rotate(
                    new Quaterniond(terrain.view).conjugate(), forward).normalize();
            // Width follows the projection aspect m11/m00. Example: height 1440 and a 16:9 ratio
            // give ceil(2560) = 2560.
            int height = Math.max(1, CameraMonitorClient.renderHeight());
            int width = Math.max(1, (int) Math.ceil(height * Math.abs(
                    terrain.event.getProjectionMatrix().m11()
                            / terrain.event.getProjectionMatrix().m00())));
            stack.pushMatrix().set(terrain.shaderModel);
            pushed = true;
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(terrain.shaderProjection, terrain.shaderSorting);
            output = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            output.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            boolean safe = false;
            for (int attempt = 0; attempt < 4; attempt++) {
                // The observer is placed behind the ring center along the view forward, first at
                // (outer + 2) radii, doubling each attempt up to eight times that distance.
                Vec3 observer = center.subtract(cosmicForward.scale(radius
                        * (annulus.outer() + 2.0) * Math.scalb(1.0F, attempt)));
                ClientRingAsteroids.invalidate();
                List<ImpactPacket.Shard> population =
                        ClientRingAsteroids.shards(observer);
                validationDrawInputs = new ValidationDrawInputs(
                        belt, meteors, population, terrain.tracked, true);
                // Clearing these forces a fresh preparation and occlusion build for the synthetic
                // observer.
                preparedEvent = null;
                preparedView = null;
                occlusionEpoch = null;
                output.clear(Minecraft.ON_OSX);
                output.bindWrite(true);
                RenderSystem.disableScissor();
                render(terrain.event, terrain.partial, observer, terrain.view,
                        terrain.lighting);
                RingValidation positive = ringCapture(validationFrame, true);
                safe = true;
                // Any rock above 8 pixels could take the voxel path, so that attempt is abandoned
                // and a farther observer is tried.
                for (Rock rock : preparedRocks) {
                    if (128.0 * rock.shard.radius() / rock.distance
                            > validationFrame.pixel * 8.0) {
                        safe = false;
                        break;
                    }
                }
                if (!safe) continue;
                Set<ImpactPacket.Shard> members =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                members.addAll(positive.source);
                accepted = positive.count;
                // Counts prepared rocks whose shard object belongs to the ring population; the
                // view must show at least one.
                visibleRings = (int) preparedRocks.stream()
                        .filter(r -> members.contains(r.shard)).count();
                if (visibleRings == 0) {
                    throw new IllegalStateException("Positive catalogue view accepted a ring but filtered every actual ring Rock");
                }
                proof = validateRingGroups(validationFrame);
                validationDrawInputs = new ValidationDrawInputs(
                        belt, meteors, population, terrain.tracked, false);
                List<Rock> current = preparedRocks;
                FilterFrame frame = validationFrame;
                // Three renders: the proof's re-filtered list with reference detail, the
                // production list, and production without ring rocks. The first two must match
                // pixel for pixel, and the third must differ somewhere.
                int[] original = filterPixels(output, frame, proof.original, true);
                int[] actual = filterPixels(output, frame, current, false);
                int[] withoutRings = filterPixels(output, frame, current.stream()
                        .filter(r -> !members.contains(r.shard)).toList(), false);
                for (int i = 0; i < original.length; i++) {
                    if (original[i] != actual[i]) {
                        throw new IllegalStateException("Actual catalogue ring view changed full-resolution GPU pixel " + i);
                    }
                    // A pixel counts as lit when any RGB channel is nonzero, whatever its alpha.
                    if ((actual[i] & 0x00FFFFFF) != 0) litPixels++;
                    if (actual[i] != withoutRings[i]) ringPixels++;
                }
                if (ringPixels == 0 || litPixels == 0) {
                    throw new IllegalStateException("Positive catalogue ring view has no actual ring contribution to RGBA");
                }
                assertVoxelDrawQueueEmpty();
                break;
            }
            if (!safe || proof == null) {
                throw new IllegalStateException("No bounded actual ring observer avoided the original asynchronous voxel branch");
            }
        } finally {
            // Restores renderer, ring and matrix state and destroys the target even on failure;
            // the checks below run only after a normal exit.
            saved.restore();
            ringState.restore();
            if (output != null) output.destroyBuffers();
            if (pushed) {
                stack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            incoming.restore();
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.clearDepth(clearDepth);
        }
        saved.assertRestored();
        ringState.assertRestored();
        if (!incoming.values.equals(UniverseNearPassValidation.State.capture().values)) {
            throw new IllegalStateException("Positive ring camera changed inherited GPU state");
        }
        StellarAscent.LOGGER.info(
                "RING POPULATION GROUP CPU/GPU PARITY PASSED: controlled real catalogue body={} actual immutable shards={} groups={} accepted={} visibleRingRocks={} original-scan cases={} actual-atmosphere cases={}; complete Rock raw bits and full-resolution RGBA identical; ringContributionPixels={} litPixels={} reference-mode={}; main terrain camera, populations, preparation/cache and GPU state restored",
                body, proof.shards, proof.groups, accepted, visibleRings, proof.cases,
                proof.atmosphericCases, ringPixels, litPixels, REFERENCE_RING_GROUPS);
    }

    /**
     * Reads the renderer's draws list by reflection and fails if it holds entries, since the
     * replay's flush would otherwise submit them.
     */
    private static void assertVoxelDrawQueueEmpty() {
        try {
            Field draws =
                    AsteroidVoxelRenderer.class.getDeclaredField("draws");
            draws.setAccessible(true);
            if (!((List<?>) draws.get(null)).isEmpty()) {
                throw new IllegalStateException("Positive ring replay cannot consume pending live voxel draws");
            }
        } catch (ReflectiveOperationException problem) {
            throw new IllegalStateException("Cannot inspect voxel draw isolation", problem);
        }
    }

    /**
     * Returns a Rock or null. Steps: optional early opaque test, signal cull, opaque test, view
     * rotation, projection, wake tail, frustum test with margin, then black hole and meteor
     * occlusion. The reference flag changes only where the opaque test runs, so both orders must
     * give the same Rock.
     */
    private static Rock filter(FilterFrame frame, ImpactPacket.Shard shard, Vec3 position,
                               Vec3 relative, boolean locked, boolean reference,
                               FilterCounts counts) {
        if (reference && opaque(frame, relative, shard.radius(), counts)) return null;
        boolean meteor = MeteorField.meteor(shard.id());
        double observerDistance = relative.length();
        // Signal is the strongest of meteor glow (meteors only), reflected light in block units,
        // and comet signal.
        double signal = Math.max(meteor ? meteorSignal(shard, observerDistance) : 0.0,
                MeteorPresentation.reflectedSignal(shard.radius() * frame.blockUnits,
                observerDistance * frame.blockUnits));
        signal = Math.max(signal, frame.environment
                .cometSignal(shard, position, observerDistance));
        if (RockSignalCull.reject(locked, shard.radius(), observerDistance,
                frame.pixel, signal)) return null;
        if (!reference && opaque(frame, relative, shard.radius(), counts)) return null;
        Vec3 delta = UniverseTravel.rotate(frame.view, relative);
        double distance = delta.length();
        // The negated test also rejects a NaN distance.
        if (!(distance > 1.0e-15)) return null;
        CelestialProjection projection = frame.huge
                ? CelestialProjection.of(distance, shard.radius(), frame.scale,
                frame.farPlane, WorldScale.HUGE)
                : CelestialProjection.of(distance, shard.radius(), frame.scale, frame.farPlane);
        RockTrails.Wake wake = frame.environment.wake(shard, position);
        Vec3 head = projection.center(delta);
        Vec3 tail = head;
        if (wake != null) {
            Vec3 d = UniverseTravel.rotate(frame.view, wake.tail().subtract(frame.observer));
            tail = projection.localDepth() ? projection.center(d) : OrbitalField.unit(d).scale(128.0);
        }
        // The frustum margin is the larger of three projected radii and four body pixels, so glows
        // near the screen edge survive.
        double margin = Math.max(projection.radius(shard.radius()) * 3.0,
                frame.pixel * projection.pixelScale(distance) * 4.0);
        if (counts != null) counts.frustumTests++;
        if (!TelescopeFrame.visible(frame.frustum, frame.opticalView,
                new Vector3d(head.x, head.y, head.z), new Vector3d(tail.x, tail.y, tail.z),
                margin)) {
            if (counts != null) counts.frustumRejected++;
            return null;
        }
        // Meteor occlusion applies only to meteors; black holes can block any rock.
        if (blackHoleBlocked(frame.observer, position, shard.radius(), frame.shadows)
                || (meteor && frame.meteorOcclusion.blocked(position))) return null;
        return new Rock(shard, position, delta, distance, projection, wake);
    }

    /**
     * Returns false when validation is off or the frame is stale; otherwise it throws on any
     * mismatch or returns true after all pixel checks.
     */
    static boolean validateFilter() {
        if (!FILTER_VALIDATION || validationFrame == null) return false;
        FilterFrame frame = validationFrame;
        if (frame.time != ClientImpacts.time()) return false;
        RingValidation terrainRings = ringCapture(frame, false);
        StellarAscent.LOGGER.info(
                "RING TERRAIN CAPTURE: actual source={} accepted={} groups={} exactOwner={}; terrain camera selection remains checked even when no annulus is visible; separate actual catalogue view must provide positive geometry",
                terrainRings.source.size(), terrainRings.count,
                terrainRings.groups == null ? -1 : terrainRings.groups.groups().size(),
                terrainRings.groups != null && terrainRings.groups.owns(terrainRings.source));
        validateRingCandidateRange(terrainRings,
                compareRingSelection(terrainRings, terrainRings.source, terrainRings.groups,
                        terrainRings.lighting, terrainRings.observer, terrainRings.view,
                        terrainRings.forward, terrainRings.tracked));
        // Freezes positions once so the reference and reordered filter runs see identical inputs.
        ArrayList<Candidate> frozen = new ArrayList<>(validationCandidates.size());
        for (ImpactPacket.Shard shard : validationCandidates) {
            if (ClientAsteroidScene.hides(ClientUniverse.system(), shard.id())) continue;
            Vec3 position = rockPosition(shard, frame.time, frame.lighting);
            Vec3 relative = position.subtract(frame.observer);
            boolean locked = frame.tracked != null
                    && shard.terrainSeed() == frame.tracked.seed();
            if (locked) {
                position = frame.tracked.position();
                relative = position.subtract(frame.observer);
            }
            frozen.add(new Candidate(shard, position, relative, locked));
        }
        // Masks rebuilt independently from the frame's inputs, compared with the production masks
        // stored in the frame.
        ClientAsteroidBelt.SweepMask sweepMask = ClientAsteroidBelt.sweptOcclusionEnabled()
                ? ClientAsteroidBelt.validationSweepMask(frame.belt, frame.time,
                frame.observer, frame.sweepOccluder, frame.sweepRadius, frame.environment) : null;
        ClientAsteroidBelt.SignalMask signalMask = ClientAsteroidBelt.signalBoundsEnabled()
                ? ClientAsteroidBelt.validationSignalMask(frame.belt, frame.time,
                frame.observer, frame.pixel, frame.blockUnits) : null;
        List<Rock> production = preparedRocks;
        ArrayList<Rock> reference = new ArrayList<>();
        ArrayList<Rock> reordered = new ArrayList<>();
        ArrayList<Rock> swept = new ArrayList<>();
        ArrayList<Rock> signaled = new ArrayList<>();
        FilterCounts legacyCounts = new FilterCounts();
        FilterCounts reorderedCounts = new FilterCounts();
        int sweptRejected = 0;
        int productionRejected = 0;
        int signalRejected = 0;
        int productionSignalRejected = 0;
        // For every candidate, both filter orders must give equal rocks. A shard hidden by any
        // mask must also be filtered out, and a sweep-hidden one must be occluded.
        for (Candidate candidate : frozen) {
            frame.environment.validate(candidate.shard, candidate.position,
                    candidate.relative.length());
            Rock expected = filter(frame, candidate.shard, candidate.position,
                    candidate.relative, candidate.locked, true, legacyCounts);
            Rock actual = filter(frame, candidate.shard, candidate.position,
                    candidate.relative, candidate.locked, false, reorderedCounts);
            if (!Objects.equals(expected, actual)) {
                throw new IllegalStateException("Signal/occlusion order changed complete rock: "
                        + candidate.shard.id());
            }
            boolean rejected = !candidate.locked && sweepMask != null
                    && sweepMask.hidden(candidate.shard);
            if (rejected) {
                if (!frame.occluders.occluded(candidate.relative.x, candidate.relative.y,
                        candidate.relative.z, candidate.shard.radius()) || actual != null) {
                    throw new IllegalStateException("Swept belt bounds rejected a visible original candidate: "
                            + candidate.shard.id());
                }
                sweptRejected++;
            } else if (actual != null) {
                swept.add(actual);
            }
            if (!candidate.locked && frame.sweepMask != null
                    && frame.sweepMask.hidden(candidate.shard)) {
                if (actual != null) {
                    throw new IllegalStateException("Asynchronous belt bounds rejected a visible original candidate");
                }
                productionRejected++;
            }
            if (!candidate.locked && frame.viewMask != null
                    && frame.viewMask.hidden(candidate.shard)) {
                if (actual != null) {
                    throw new IllegalStateException("View bounds rejected a visible original candidate: "
                            + candidate.shard.id());
                }
                productionRejected++;
            }
            boolean belowSignal = signalMask != null
                    && signalMask.hidden(candidate.shard, candidate.locked);
            boolean productionBelowSignal = frame.signalMask != null
                    && frame.signalMask.hidden(candidate.shard, candidate.locked);
            if (belowSignal || productionBelowSignal) {
                double distance = candidate.relative.length();
                boolean meteor = MeteorField.meteor(candidate.shard.id());
                // Recomputes the strict signal of filter, so a skip by either signal mask is
                // accepted only if the cull would reject the shard anyway.
                double originalSignal = Math.max(meteor
                        ? meteorSignal(candidate.shard, distance) : 0.0,
                        MeteorPresentation.reflectedSignal(
                                candidate.shard.radius() * frame.blockUnits,
                                distance * frame.blockUnits));
                originalSignal = Math.max(originalSignal,
                        frame.environment.cometSignal(candidate.shard, candidate.position,
                        distance));
                if (!RockSignalCull.reject(candidate.locked, candidate.shard.radius(),
                        distance, frame.pixel, originalSignal) || actual != null) {
                    throw new IllegalStateException("Signal bounds omitted a candidate retained by the original signal predicate: "
                            + candidate.shard.id());
                }
            }
            if (belowSignal) signalRejected++;
            else if (actual != null) signaled.add(actual);
            if (productionBelowSignal) productionSignalRejected++;
            if (expected != null) reference.add(expected);
            if (actual != null) reordered.add(actual);
        }
        // A proof with no real skip would be trivial, so a zero count fails the run.
        if (Boolean.getBoolean("stellarascent.beltSweptOcclusion") && sweptRejected == 0) {
            throw new IllegalStateException("Opt-in belt bounds proof needs a real hidden whole-trajectory candidate");
        }
        if (ClientAsteroidBelt.signalBoundsEnabled()
                && (signalRejected == 0 || productionSignalRejected == 0)) {
            throw new IllegalStateException(
                    "Opt-in signal proof needs positive independent AND asynchronous production skips in this exact coherent view: "
                    + signalRejected + " / " + productionSignalRejected);
        }
        frame.environment.reportValidation();
        reference.sort(Comparator.comparingDouble(Rock::distance).reversed());
        reordered.sort(Comparator.comparingDouble(Rock::distance).reversed());
        swept.sort(Comparator.comparingDouble(Rock::distance).reversed());
        signaled.sort(Comparator.comparingDouble(Rock::distance).reversed());
        // Sorted lists must be equal, production must equal the list for the active mode, and the
        // reordered path must not run more opaque tests than the reference.
        if (!reference.equals(reordered) || !reordered.equals(swept)
                || !preparedRocks.equals(REFERENCE_FILTER ? reference : reordered)
                || reorderedCounts.opaqueTests > legacyCounts.opaqueTests) {
            throw new IllegalStateException("Signal/occlusion order changed the production snapshot/order or added rays");
        }
        if (reference.size() != signaled.size() || reference.size() != production.size()) {
            throw new IllegalStateException("Signal bounds changed complete original candidate membership");
        }
        for (int i = 0; i < reference.size(); i++) {
            if (!sameRawRock(reference.get(i), signaled.get(i))
                    || !sameRawRock(reference.get(i), production.get(i))) {
                throw new IllegalStateException("Signal bounds changed complete original/production Rock raw bits or stable order at " + i);
            }
        }
        List<Rock> detailNear = reference.stream()
                .filter(r -> r.projection.localDepth()).toList();
        List<Rock> detailFar = reference.stream()
                .filter(r -> !r.projection.localDepth()).toList();
        int detailCases = validateDetailSelection(detailNear, frame.tracked)
                + validateDetailSelection(detailFar, frame.tracked);
        Minecraft mc = Minecraft.getInstance();
        int height = Math.max(1, CameraMonitorClient.renderHeight());
        int width = Math.max(1, (int) Math.ceil(height * Math.abs(
                frame.event.getProjectionMatrix().m11()
                        / frame.event.getProjectionMatrix().m00())));
        // Signal-bound proofs run only at a 2560 by 1440 window, using the full window width.
        if (ClientAsteroidBelt.signalBoundsEnabled()) {
            if (mc.getWindow().getWidth() != 2560 || height != 1440) {
                throw new IllegalStateException(
                        "Signal bounds proof requires the actual full 2560x1440 footprint");
            }
            width = mc.getWindow().getWidth();
        }
        TextureTarget output = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        RenderLevelStageEvent previousEvent = preparedEvent;
        List<Rock> previousRocks = preparedRocks;
        List<Rock> previousNear = preparedNear;
        List<Rock> previousFar = preparedFar;
        Set<Long> previousNearBlocks = preparedNearBlocks;
        Set<Long> previousFarBlocks = preparedFarBlocks;
        long previousMeteors = meteorDraws;
        long previousTracked = trackedRockDraws;
        long previousComets = cometDraws;
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack globalModel = RenderSystem.getModelViewStack();
        // Validation draws with the shader matrices captured at preparation, not the current ones.
        globalModel.pushMatrix().set(frame.shaderModel);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(frame.shaderProjection, frame.shaderSorting);
        int pixels = 0;
        int rangeCases = 0;
        int narrowedRanges = 0;
        try {
            int[] expected = filterPixels(output, frame, reference, true);
            int[] actual = filterPixels(output, frame, reordered, false);
            int[] broadphase = filterPixels(output, frame, swept, false);
            int[] radial = ClientAsteroidBelt.signalBoundsEnabled()
                    ? filterPixels(output, frame, signaled, false) : expected;
            int[] produced = ClientAsteroidBelt.signalBoundsEnabled()
                    ? filterPixels(output, frame, production, false) : expected;
            for (int i = 0; i < expected.length; i++) {
                if (expected[i] != actual[i] || expected[i] != broadphase[i]
                        || expected[i] != radial[i] || expected[i] != produced[i]) {
                    throw new IllegalStateException("Signal/occlusion/belt bounds changed GPU pixel " + i);
                }
                if ((expected[i] & 0x00FFFFFF) != 0) pixels++;
            }
            if (!reference.isEmpty() && pixels == 0) {
                throw new IllegalStateException("Rock filter FBO did not exercise visible geometry");
            }
            // Windows come from the descending list, so middle at size/2 is no farther than edge
            // at size/3. The cases are [0, middle), [middle, infinity), [middle, edge) and the
            // empty [middle, middle).
            if (reference.size() > 2) {
                double middle = reference.get(reference.size() / 2).distance;
                double edge = reference.get(reference.size() / 3).distance;
                for (double[] range : new double[][]{
                        {0.0, middle},
                        {middle, Double.POSITIVE_INFINITY},
                        {middle, edge},
                        {middle, middle}}) {
                    if (validateDistanceRange(detailNear, range[0], range[1])) narrowedRanges++;
                    if (validateDistanceRange(detailFar, range[0], range[1])) narrowedRanges++;
                    int[] complete = filterPixels(output, frame, reference, true,
                            range[0], range[1], true);
                    int[] bounded = filterPixels(output, frame, reference, true,
                            range[0], range[1], false);
                    if (!Arrays.equals(complete, bounded)) {
                        throw new IllegalStateException(
                                "Distance window changed actual meteor head/glow/trail RGBA for "
                                        + Arrays.toString(range));
                    }
                    rangeCases++;
                }
            }
        } finally {
            // Restores prepared lists and draw counters changed by the test renders, then rebinds
            // the main target and matrices.
            preparedEvent = previousEvent;
            preparedRocks = previousRocks;
            preparedNear = previousNear;
            preparedFar = previousFar;
            preparedNearBlocks = previousNearBlocks;
            preparedFarBlocks = previousFarBlocks;
            meteorDraws = previousMeteors;
            trackedRockDraws = previousTracked;
            cometDraws = previousComets;
            output.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            globalModel.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
        StellarAscent.LOGGER.info(
                "ROCK FILTER CPU/GPU PARITY PASSED: {} frozen candidates, {} complete sorted visible rocks, {} lit pixels; reference {} versus reordered {} opaque rays; reference-mode={}",
                frozen.size(), reference.size(), pixels, legacyCounts.opaqueTests,
                reorderedCounts.opaqueTests, REFERENCE_FILTER);
        StellarAscent.LOGGER.info(
                "ROCK DETAIL SELECTION CPU/GPU PARITY PASSED: {} near and {} far actual visible rocks, {} original-sort membership cases including telescope locks; original versus linear selection full-resolution RGBA identical, {} lit pixels; nontrivial={}",
                detailNear.size(), detailFar.size(), detailCases, pixels,
                detailNear.size() > 2 || detailFar.size() > 2);
        // Fails unless at least one window case ran and one window was narrower than its list but
        // not empty.
        if (rangeCases == 0 || narrowedRanges == 0) {
            throw new IllegalStateException("Distance window GPU proof needs a narrowed nonempty actual rock interval");
        }
        StellarAscent.LOGGER.info(
                "ROCK DISTANCE WINDOW CPU/GPU PARITY PASSED: {} complete actual sorted rocks, {} half-open finite/empty depth windows, {} narrowed nonempty native/sky intervals; full original scans versus bounded head/glow/trail loops preserve full-resolution RGBA and stable order",
                reference.size(), rangeCases, narrowedRanges);
        if (ClientAsteroidBelt.sweptOcclusionEnabled()) {
            StellarAscent.LOGGER.info(
                    "BELT SWEPT BOUNDS CPU/GPU PARITY PASSED: {} frozen candidates; {} hidden whole-trajectory candidates, {} asynchronous-production skips; complete sorted rocks and full-resolution RGBA match original; comet, atmosphere, lock and stale-generation fallback retained",
                    frozen.size(), sweptRejected, productionRejected);
        }
        if (ClientAsteroidBelt.signalBoundsEnabled()) {
            StellarAscent.LOGGER.info(
                    "BELT SIGNAL BOUNDS CPU/GPU PARITY PASSED: {} complete frozen candidates including omitted original positions; {} independently rebuilt signal skips and {} actual asynchronous-production skips in the same coherent view; original strict signal predicate checked for every skipped candidate, complete sorted Rock raw bits/order and actual production full 2560x1440 RGBA match the unskipped original; locked/non-comet finite-generation guards retained",
                    frozen.size(), signalRejected, productionSignalRejected);
        }
        validateCatalogueRingView(frame);
        return true;
    }

    /**
     * Full-range render without forced full scans.
     */
    private static int[] filterPixels(TextureTarget output, FilterFrame frame,
                                      List<Rock> rocks, boolean referenceDetail) {
        return filterPixels(output, frame, rocks, referenceDetail,
                0.0, Double.POSITIVE_INFINITY, false);
    }

    /**
     * Checks that the index window keeps exactly the rocks of a plain scan, in order. Returns true
     * when the window is nonempty and narrower than the list.
     */
    private static boolean validateDistanceRange(
            List<Rock> rocks, double minimum, double maximum) {
        ArrayList<Rock> original = new ArrayList<>();
        for (Rock rock : rocks) {
            if (!(rock.distance < minimum) && !(rock.distance >= maximum)) {
                original.add(rock);
            }
        }
        long range = DescendingDistanceRange.bounds(
                rocks, Rock::distance, minimum, maximum);
        ArrayList<Rock> bounded = new ArrayList<>();
        for (int i = DescendingDistanceRange.from(range),
             to = DescendingDistanceRange.to(range); i < to; i++) {
            Rock rock = rocks.get(i);
            if (!(rock.distance < minimum) && !(rock.distance >= maximum)) {
                bounded.add(rock);
            }
        }
        if (!original.equals(bounded)) {
            throw new IllegalStateException("Distance window changed complete original rock membership/order");
        }
        return !bounded.isEmpty() && bounded.size() < rocks.size();
    }

    /**
     * Installs rocks as this event's prepared lists, so renderMeasured skips preparation, then
     * draws the far pass and the near pass into output and reads back RGBA pixels.
     */
    private static int[] filterPixels(TextureTarget output, FilterFrame frame,
                                      List<Rock> rocks, boolean referenceDetail,
                                      double minimum, double maximum,
                                      boolean fullRange) {
        preparedEvent = frame.event;
        preparedRocks = rocks;
        preparedNear = rocks.stream()
                .filter(rock -> rock.projection.localDepth()).toList();
        preparedFar = rocks.stream()
                .filter(rock -> !rock.projection.localDepth()).toList();
        preparedNearBlocks = referenceDetail
                ? referenceDetailRocks(preparedNear, frame.tracked)
                : detailRocks(preparedNear, frame.tracked);
        preparedFarBlocks = referenceDetail
                ? referenceDetailRocks(preparedFar, frame.tracked)
                : detailRocks(preparedFar, frame.tracked);
        output.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        output.clear(Minecraft.ON_OSX);
        output.bindWrite(true);
        boolean previousRange = validationFullRange;
        validationFullRange = fullRange;
        try {
            renderMeasured(frame.event, frame.partial, frame.observer, frame.view,
                    frame.lighting, minimum, maximum, false);
            renderMeasured(frame.event, frame.partial, frame.observer, frame.view,
                    frame.lighting, minimum, maximum, true);
        } finally {
            validationFullRange = previousRange;
        }
        // Pixels are stored row by row, so index y·width + x matches the loop order used by the
        // comparisons.
        try (NativeImage image = Screenshot.takeScreenshot(output)) {
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    pixels[y * image.getWidth() + x] = image.getPixelRGBA(x, y);
                }
            }
            return pixels;
        }
    }

    /**
     * A meteor's own glow uses a fixed intensity of 0.035, with radius and distance converted to
     * blocks.
     */
    private static double meteorSignal(ImpactPacket.Shard s, double distance) {
        double glow = 0.035;
        double blocks = s.radius() * StellarSizes.blocksPerAU(ClientHugeWorld.enabled());
        double range = distance * StellarSizes.blocksPerAU(ClientHugeWorld.enabled());
        return MeteorPresentation.signal(glow, blocks, range);
    }

    /**
     * Builds a fresh MeteorOcclusion for one query, with the current system and sky lighting.
     */
    static boolean meteorBlocked(Vec3 observer, Vec3 target) {
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(
                ClientUniverse.system());
        return new MeteorOcclusion(system,
                ClientStellarLight.skyFrame(system), observer).blocked(target);
    }

    /**
     * Occlusion by bodies from index 1 up. Each body's inverse orientation and the observer's eye
     * point, in that body's local frame scaled by its radius, are computed lazily on first use and
     * then reused.
     */
    private static final class MeteorOcclusion {
        final UniverseCatalog.SystemSpec system;
        final SkyBodyLighting lighting;
        final Vec3 observer;
        final Quaterniond[] inverse;
        final Vector3d[] eyes;
        final double tick;
        MeteorOcclusion(UniverseCatalog.SystemSpec system, SkyBodyLighting lighting,
                        Vec3 observer) {
            this.system = system;
            this.lighting = lighting;
            this.observer = observer;
            this.tick = ClientUniverse.renderTick();
            this.inverse = new Quaterniond[system.bodies().size()];
            this.eyes = new Vector3d[inverse.length];
        }
        /**
         * True when the segment from head to tail crosses any body's cube as seen from the
         * observer.
         */
        boolean crosses(Vec3 head, Vec3 tail) {
            for (int i = 1; i < inverse.length; i++) {
                double r = lighting.radius(i);
                if (r <= 0.0) continue;
                Vec3 center = lighting.position(i);
                if (inverse[i] == null) {
                    inverse[i] = HugeBodyRotations.orientation(
                            system, i, tick).conjugate();
                    eyes[i] = inverse[i].transform(new Vector3d(observer.x - center.x,
                            observer.y - center.y, observer.z - center.z)).div(r);
                }
                Vector3d a = inverse[i].transform(new Vector3d(head.x - center.x,
                        head.y - center.y, head.z - center.z)).div(r);
                Vector3d b = inverse[i].transform(new Vector3d(tail.x - center.x,
                        tail.y - center.y, tail.z - center.z)).div(r);
                if (TrailOcclusion.crossesCube(eyes[i], a, b)) return true;
            }
            return false;
        }

        boolean blocked(Vec3 target) {
            for (int i = 1; i < inverse.length; i++) {
                double r = lighting.radius(i);
                if (r <= 0.0) continue;
                Vec3 center = lighting.position(i);
                // A widened sphere test along the observer-target segment skips the oriented test
                // for bodies well off the line.
                if (!MeteorField.intersects(observer, target, center, r * 1.733)) continue;
                if (inverse[i] == null) {
                    inverse[i] = HugeBodyRotations.orientation(
                            system, i, tick).conjugate();
                    eyes[i] = inverse[i].transform(new Vector3d(observer.x - center.x,
                            observer.y - center.y, observer.z - center.z)).div(r);
                }
                Vector3d end = inverse[i].transform(new Vector3d(target.x - center.x,
                        target.y - center.y, target.z - center.z)).div(r);
                // The 0.999 factor is passed to the core test, which works in radius-scaled
                // coordinates.
                if (CreatureOcclusion.blockedByCore(eyes[i], end, 0.999)) return true;
            }
            return false;
        }
    }

    /**
     * Stops at the first hole whose near bound lies beyond the target's far edge, since later
     * holes have even larger bounds.
     */
    private static boolean blackHoleBlocked(Vec3 observer, Vec3 target,
                                            double radius, List<Shadow> shadows) {
        double distance = target.distanceTo(observer);
        for (Shadow hole : shadows) {
            if (hole.near() > distance + radius) break;
            if (BlackHoleOcclusion.blocked(
                    observer, target, radius, hole.center(), hole.horizon())) return true;
        }
        return false;
    }

    /**
     * Sphere-shadow test against a flat array. Only spheres larger than the target count; the
     * blocker must lie between observer and target, with its offset from the ray under r minus
     * radius. Example: target at distance 10 with radius 1, sphere at along 5, offset 2, r 4: 4 <
     * 9, so occluded.
     */
    static boolean occluded(Vec3 delta, double radius, double[] spheres) {
        double length = delta.length();
        if (length <= radius) return false;
        Vec3 direction = delta.scale(1.0 / length);
        for (int i = 0; i < spheres.length; i += 4) {
            double x = spheres[i], y = spheres[i + 1], z = spheres[i + 2], r = spheres[i + 3];
            if (r <= radius) continue;
            double along = x * direction.x + y * direction.y + z * direction.z;
            if (along <= 0.0 || along >= length - radius) continue;
            double dx = x - direction.x * along, dy = y - direction.y * along,
                    dz = z - direction.z * along;
            if (dx * dx + dy * dy + dz * dz < (r - radius) * (r - radius)) return true;
        }
        return false;
    }

    /**
     * 64 segments on each side of the circle, each a quad fading from the full-alpha radius to
     * zero alpha at plus or minus 5 thicknesses. Returns 128 quads.
     */
    private static int ring(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 x, Vec3 y,
                            double radius, double thickness, int color, int alpha) {
        if (alpha < 1) return 0;
        for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 64; i++) for (int j = 0; j < 4; j++) {
            boolean outer = j == 1 || j == 2;
            double a = (i + (j >= 2 ? 1 : 0)) * Math.PI * 2.0 / 64.0;
            double r = radius + (outer ? side * thickness * 5.0 : 0.0);
            vertex(b, m, center.add(x.scale(r * Math.cos(a))).add(y.scale(r * Math.sin(a))),
                    color, outer ? 0 : alpha);
        }
        return 128;
    }

    /**
     * Two quads, one per side of the a to z line in the screen plane, with alpha fading outward to
     * zero. A line shorter than 1e-9 in the screen plane draws nothing.
     */
    private static int wakeRibbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z,
                                  Vec3 right, Vec3 up, double wa, double wz,
                                  int ca, int cz, int aa, int az) {
        if (aa < 1 && az < 1) return 0;
        Vec3 d = z.subtract(a);
        double x = d.dot(right);
        double y = d.dot(up);
        double length = Math.hypot(x, y);
        if (length < 1.0e-9) return 0;
        // Perpendicular to the projected direction, within the right and up plane.
        Vec3 side = right.scale(-y / length).add(up.scale(x / length));
        for (int sign : new int[]{-1, 1}) {
            vertex(b, m, a, ca, aa);
            vertex(b, m, a.add(side.scale(sign * wa)), ca, 0);
            vertex(b, m, z.add(side.scale(sign * wz)), cz, 0);
            vertex(b, m, z, cz, az);
        }
        return 2;
    }

    /**
     * A tapered streak: 0.12 of the width at a and the full width at z, opaque only at z.
     */
    private static int trail(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 z, Vec3 right,
                             Vec3 up, double width, int color, int alpha) {
        Vec3 d = z.subtract(a);
        double x = d.dot(right), y = d.dot(up);
        double length = Math.hypot(x, y);
        if (length < 1.0e-9) return 0;

        Vec3 side = right.scale(-y / length * width).add(up.scale(x / length * width));
        for (int sign : new int[]{-1, 1}) {
            vertex(b, m, a, color, 0);
            vertex(b, m, a.add(side.scale(sign * 0.12)), color, 0);
            vertex(b, m, z.add(side.scale(sign)), color, 0);
            vertex(b, m, z, color, alpha);
        }
        return 2;
    }

    /**
     * Clamps alpha to a byte, since callers pass scaled values that can fall outside 0 to 255.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, int color,
                               int alpha) {
        UniverseRenderer.vertex(b, m, p).setColor((color >> 16) & 0xFF,
                (color >> 8) & 0xFF, color & 0xFF,
                Math.clamp(alpha, 0, 255));
    }

    /**
     * A 20-slice fan of quads, each with the center twice at full alpha and two rim points at zero
     * alpha, for a soft radial falloff. Returns 20.
     */
    private static int disc(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up,
                            double size, int color, int alpha) {
        for (int i = 0; i < 20; i++) for (int j = 0; j < 4; j++) {
            boolean outer = j == 1 || j == 2;
            double a = (i + (j >= 2 ? 1 : 0)) * Math.PI * 2.0 / 20.0;
            double r = outer ? size : 0.0;
            Vec3 v = c.add(right.scale(r * Math.cos(a))).add(up.scale(r * Math.sin(a)));
            UniverseRenderer.vertex(b, m, v).setColor((color >> 16) & 0xFF,
                    (color >> 8) & 0xFF, color & 0xFF, outer ? 0 : Math.clamp(alpha, 0, 255));
        }
        return 20;
    }

    /**
     * Picks detail seeds by largest radius/distance, with the tracked rock always first; it must
     * choose the same set as referenceDetailRocks.
     */
    private static Set<Long> detailRocks(List<Rock> rocks, TelescopeRocks.Target tracked) {
        return RockDetailSelection.select(rocks, r -> tracked != null
                        && r.shard.terrainSeed() == tracked.seed()
                ? Double.NEGATIVE_INFINITY : -r.shard.radius() / r.distance,
                r -> r.shard.terrainSeed());
    }

    /**
     * Sorts ascending on -radius/distance and keeps the first two seeds, so at most two rocks per
     * list get voxel detail.
     */
    private static Set<Long> referenceDetailRocks(
            List<Rock> rocks, TelescopeRocks.Target tracked) {
        return rocks.stream().sorted(Comparator.comparingDouble(r -> tracked != null
                        && r.shard.terrainSeed() == tracked.seed()
                ? Double.NEGATIVE_INFINITY : -r.shard.radius() / r.distance))
                .limit(2).map(r -> r.shard.terrainSeed()).collect(Collectors.toSet());
    }

    /**
     * Compares both selections with the given lock, with no lock, and with locks on the first,
     * middle and last rocks. Returns the number of cases: 2 for an empty list, otherwise 5.
     */
    private static int validateDetailSelection(List<Rock> rocks,
                                               TelescopeRocks.Target tracked) {
        requireDetailSelection(rocks, tracked);
        requireDetailSelection(rocks, null);
        if (rocks.isEmpty()) return 2;
        for (int index : new int[]{0, rocks.size() / 2, rocks.size() - 1}) {
            Rock rock = rocks.get(index);
            requireDetailSelection(rocks, new TelescopeRocks.Target(rock.shard.id(),
                    rock.shard.terrainSeed(), rock.shard.radius(), rock.position,
                    rock.shard.color()));
        }
        return 5;
    }

    private static void requireDetailSelection(List<Rock> rocks,
                                               TelescopeRocks.Target tracked) {
        if (!referenceDetailRocks(rocks, tracked).equals(detailRocks(rocks, tracked))) {
            throw new IllegalStateException(
                    "Linear detail selection changed original sorted rock seeds; tracked="
                            + (tracked == null ? null : tracked.seed()));
        }
    }

    private CollisionSkyRenderer() {}
}
