/*
 * Replaces the render camera's rotation with a telescope aim while a telescope is held in first
 * person or an advanced wireless scope is rendering, and locks that aim onto a body, rock or black
 * hole. All state is static and shared by the event handlers. Mouse handlers queue pending turns,
 * scroll sets a target zoom, and the tick handler records switch-key presses. Each frame, `camera`
 * or `remoteCamera` calls `engine`, which consumes that input, follows or drops the lock, searches
 * for a new target and stores the resulting scene rotation. The view, forward and overlay helpers
 * then read that rotation back.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CameraOpticalPacket;
import com.obrolio.stellarascent.physics.CameraMagnification;
import com.obrolio.stellarascent.physics.CameraOptics;
import com.obrolio.stellarascent.physics.CameraSlew;
import com.obrolio.stellarascent.physics.SurveyorCameraAim;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.RockOrigin;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

/** Client-side spaceflight telescope: held-item activation, render-camera override, and precision overlay. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StellarTelescope {

    /** Current magnification; defaults to 32×. */
    private static double zoom = 32.0;
    /**
     * Zoom that scroll input asks for; the FOV handler eases `zoom` toward it each frame.
     */
    private static double targetZoom = 32.0;
    /**
     * `System.nanoTime` of the previous FOV event; 0 means there is no previous frame, so the
     * first frame's time step is 0.
     */
    private static long zoomTime;
    /**
     * Presentation time before which the periodic search may not run again; each search pushes it
     * 0.05 s ahead.
     */
    private static double nextSearch;
    /**
     * Presentation time until which searching continues after a pan, even while locked; a switch
     * or a changed selection sets it to 0.
     */
    private static double handoverUntil;
    /**
     * Pending switch request, +1 or -1 (Shift held) from the switch key; the next search consumes
     * it and sets it back to 0.
     */
    private static int switchDirection;
    private static final TelescopeSwitch SWITCH = new TelescopeSwitch();
    /**
     * Rocks seen when a switch cycle began, keyed by id, so they remain candidates as the cycle
     * steps on; a pan, an expired cycle or `reset` clears them.
     */
    private static final Map<Long, TelescopeRocks.Target> switchRocks = new HashMap<>();
    private static final TelescopeAcquisition SEARCH = new TelescopeAcquisition();
    private static final TelescopeFrame AIM = new TelescopeFrame();
    private static final TelescopeAnchor SURFACE = TelescopeAnchor.create();
    private static final TelescopeRockTrack ROCK_TRACK = new TelescopeRockTrack();
    private static final TelescopeReference REFERENCE = new TelescopeReference();
    /**
     * Last rotation that `engine` produced, from `toScene` and the smoothed cosmic aim; null
     * before the first frame and after `reset`, which makes `enginePrecise` false.
     */
    private static Quaterniond sceneRotation;

    /**
     * False forces `engine` into its start-up branch on the next frame.
     */
    private static boolean initialized;
    /**
     * Requests a search on the next engine frame; that search measures pixels at `acquireZoom`.
     */
    private static boolean acquire;
    /**
     * Mode and camera id that the current state was built for; if either changes, `engine`
     * restarts.
     */
    private static boolean remoteMode;
    private static UUID remoteId;
    /**
     * Star system whose catalog bodies `target` indexes; -1 before the first engine frame.
     */
    private static int system = -1;
    /**
     * Locked body index into the system's body list, or -1. A new selection clears every lock
     * first, then sets one of `target`, `rock` or `hole`.
     */
    private static int target = -1;
    /**
     * Locked black hole id, or -1.
     */
    private static int hole = -1;
    /**
     * Turn in radians queued by the mouse handlers; `engine` applies it and sets it back to zero.
     */
    private static double pendingYaw;
    private static double pendingPitch;
    /**
     * Accumulated pan in screen pixels; a pan counts only once this reaches 2.
     */
    private static double panPixels;
    /**
     * Zoom used to size pixels for a search that was requested rather than caused by a pan.
     */
    private static double acquireZoom = 32.0;
    /**
     * Display name of the selection, set when a target is chosen and cleared with the lock.
     */
    private static String targetName;

    /** Black hole currently tracked, or -1. */
    static int trackedHole() { return hole; }

    /** Seed of the tracked rock, or 0 when none. */
    static long rockSeed() { return enginePrecise() ? rock == null ? 0L : rock.seed() : SurveyorCameraClient.seed(); }

    /**
     * Uses this class's own rock while the engine drives the view, and otherwise the surveyor
     * camera's rock, but only while that camera is precise.
     */
    static boolean trackingRock() {
        return enginePrecise() ? rock != null
                : SurveyorCameraClient.precise() && SurveyorCameraClient.trackedRock() != null;
    }

    /**
     * Same source rule as `trackingRock`, without the precise check on the surveyor branch.
     */
    static TelescopeRocks.Target trackedRock() { return enginePrecise() ? rock : SurveyorCameraClient.trackedRock(); }

    private static TelescopeRocks.Target rock;

    /**
     * Any of the three kinds of lock counts.
     */
    private static boolean locked() { return target >= 0 || rock != null || hole != -1; }
    /** True when neither a wireless scope nor a portal view is being rendered. */
    public static boolean primaryView() {
        return !WirelessCameraClient.renderScope() && PortalViewClient.renderingPortal() == null;
    }
    /** Engaged whenever the observer is using a held telescope (local only). */
    public static boolean active() {
        var mc = Minecraft.getInstance();
        // Every condition must hold: no wireless camera is active, this is the primary view, the
        // player is using a telescope item, and the camera is in first person.
        return !WirelessCameraClient.active() && primaryView() && mc.player != null && mc.player.isUsingItem()
                && mc.player.getUseItem().is(ModItems.TELESCOPE.get())
                && mc.options.getCameraType().isFirstPerson();
    }

    /** A telescope or spyglass is in use in the primary view. */
    public static boolean magnifying() {
        var mc = Minecraft.getInstance();
        // A held telescope already implies first person; a spyglass repeats that check itself.
        return primaryView() && (active() || mc.player != null && mc.player.isUsingItem()
                && mc.player.getUseItem().is(Items.SPYGLASS) && mc.options.getCameraType().isFirstPerson());
    }
    /** Wireless scopes use their optical zoom; a spyglass magnifies 10×. */
    public static double magnification() {
        // Checked in order: a rendering wireless scope wins, then a held telescope's smoothed
        // zoom, then a spyglass's 10×, otherwise no magnification.
        return WirelessCameraClient.renderScope() ? WirelessCameraClient.opticalZoom()
                : active() ? zoom : magnifying() ? 10.0 : 1.0;
    }

    /** Advanced wireless cameras use the remote zoom; otherwise the local zoom. */
    private static double power() {
        return WirelessCameraClient.advanced() ? RemoteCameraTools.zoom() : zoom;
    }

    /** Scales the shader's detail range with magnification. */
    static void detailRange(ShaderInstance program) {
        // With a scale of 1, the uniform receives 256 and 4096; both ends grow by the same factor.
        float scale = OpticalDetail.range(magnification());
        program.safeGetUniform("DetailRange").set(256f * scale, 4096f * scale);
    }
    public static double zoom() { return zoom; }

    /** Terrain is shown only while nothing is locked. */
    static boolean terrainView() {
        return REFERENCE.terrain() && !locked();
    }

    /** Zooms; while unlocked, also records the zoom to acquire a target at. */
    static void zoomBy(double steps) {
        // Only unlocked zooming feeds the acquisition zoom; a lock keeps whatever was recorded
        // before.
        if (!locked()) {
            // Search at the smallest zoom seen since the last acquisition.
            if (!acquire) acquireZoom = power();
            else acquireZoom = Math.min(acquireZoom, zoom);
            acquire = true;
        }
        targetZoom = TelescopeOptics.zoom(targetZoom, steps);
    }

    /** Optical scene rotation, or null for a normal local camera. */
    public static Quaterniond camera(Vec3 eye, Quaternionfc normal, float partial) {
        // Portal and wireless-scope renders keep their own camera and leave the telescope state
        // alone.
        if (!primaryView()) return null;
        if (active() && ClientUniverse.active()) return engine(eye, new Quaterniond(normal), partial, false);
        // Any primary-view frame that isn't a telescope frame in an active universe wipes the
        // telescope state, so the next use starts fresh.
        reset();
        return null;
    }

    /** Advanced scope cameras use the full engine; others keep the normal rotation. */
    static Quaterniond remoteCamera(Vec3 eye, Quaterniondc normal, float partial) {
        // Only an advanced scope under active control, outside a portal render and with the
        // universe running, gets the full engine.
        if (WirelessCameraClient.advanced() && WirelessCameraClient.renderScope()
                && !WirelessCameraClient.passiveView() && PortalViewClient.renderingPortal() == null && ClientUniverse.active())
            return engine(eye, normal, partial, true);
        return new Quaterniond(normal);
    }

    /**
     * Produces the scene rotation for one frame. It restarts when needed, follows the current
     * lock, applies queued pan and drops a lock the pan leaves behind, searches or switches
     * targets, updates the terrain reference, and for remote cameras clamps the aim to the mount,
     * smooths it and reports it. `AIM` holds the aim in cosmic space; the result is `toScene`
     * applied on top of it.
     */
    private static Quaterniond engine(Vec3 eye, Quaterniondc normal, float partial, boolean remote) {
        Quaterniond toScene = ClientUniverse.cosmicToScene(partial);
        HugeSurfaceFrame localFrame = ClientHugeWorld.local() ? ClientHugeWorld.frame(partial) : null;
        // Maps the loaded body's frame into cosmic space, since `toScene` takes cosmic to scene;
        // it is null when no huge-world surface is local.
        Quaterniond terrainFrame = localFrame == null ? null
                : new Quaterniond(toScene).conjugate().mul(localFrame.bodyToSceneRotation());
        // A first frame, a system change, a switch between local and remote, or a different remote
        // camera all count as starting.
        boolean starting = !initialized || system != ClientUniverse.system() || remoteMode != remote
                || remote && !Objects.equals(remoteId, WirelessCameraClient.cameraId());
        if (starting) {
            // Seeds the aim with the current camera rotation converted into cosmic space, so the
            // view starts where the player was looking.
            AIM.set(new Quaterniond(toScene).conjugate().mul(new Quaterniond(normal)));
            initialized = true;
            remoteMode = remote;
            remoteId = remote ? WirelessCameraClient.cameraId() : null;
            system = ClientUniverse.system();
            clearLock();
            panPixels = 0.0;
            REFERENCE.reset();
            // Requests an acquisition on start, keeping an acquisition zoom that was already
            // recorded.
            if (!acquire) acquireZoom = power();
            acquire = true;
            // A cached remote rock is only kept if it lies within the camera's view cone.
            if (remote && RemoteOpticalClient.seed() != null) {
                var hint = RemoteOpticalClient.seed();
                Vec3 location = ClientUniverse.renderObserver(eye, partial);
                // Falls back to the hint as given when the rock can't be resolved at the current
                // observer position.
                var stable = TelescopeRocks.resolve(hint.id(), hint.seed(), location);
                if (stable == null) stable = hint;
                Vector3d delta = vector(stable.position().subtract(location));
                if (TelescopeFrame.inCone(delta, AIM.forward(), stable.radius(),
                        Math.toRadians(CameraMagnification.fov(70.0, power())) * 0.5)) {
                    rock = stable;
                    ROCK_TRACK.update(rock, ClientUniverse.simulationTime(), StellarRenderClock.presentationTime());
                    AIM.acquireSurface(delta, rock.radius(), angularPixel(power()));
                }
            }
        }
        // Advance the view reference before any lock or search reads it.
        REFERENCE.advance(AIM, terrainFrame, localFrame == null ? -1 : ClientHugeWorld.active().planet(), locked());
        Vec3 observer = ClientUniverse.renderObserver(eye, partial);
        List<UniverseCatalog.BodySpec> bodies = ClientUniverse.catalog().system(system).bodies();
        // Manual input on a remote camera restarts from its actual reported aim.
        if (remote && (pendingYaw != 0.0 || pendingPitch != 0.0) && RemoteOpticalClient.actual() != null) {
            AIM.set(RemoteOpticalClient.actual());
            clearLock();
        }
        if (rock != null) {
            // Re-resolved every frame because the rock moves. The lock drops if the rock vanishes
            // or the observer is inside its radius.
            rock = TelescopeRocks.resolve(rock.id(), rock.seed(), observer);
            rock = ROCK_TRACK.update(rock, ClientUniverse.simulationTime(), StellarRenderClock.presentationTime());
            if (rock == null || rock.position().distanceTo(observer) <= rock.radius()) clearLock();
            else AIM.followSurface(vector(rock.position().subtract(observer)));
        }
        if (hole != -1) {
            // The lock drops once the hole is no longer in the galactic list.
            var source = ClientGalactic.holes().stream().filter(h -> h.id() == hole)
                    .findFirst().orElse(null);
            if (source == null) clearLock();
            else AIM.follow(vector(ClientGalactic.position(source).subtract(observer)));
        }
        if (target >= 0) {
            // The lock drops if the index is out of range for the current body list, the body was
            // destroyed, or the observer is inside its radius.
            if (target >= bodies.size() || !ImpactRuntime.alive(system, target)) clearLock();
            else {
                Vector3d delta = vector(ClientUniverse.body(target).subtract(observer));
                double radius = StellarSizes.radiusAU(bodies.get(target), ClientHugeWorld.enabled());
                if (delta.length() <= radius) clearLock();
                else if (SURFACE.attached()) AIM.follow(SURFACE.direction(delta, bodyRotation()));
                else AIM.followSurface(delta);
            }
        }

        // Accumulate pan in screen pixels to tell a deliberate pan from jitter.
        boolean manualAim = pendingYaw != 0.0 || pendingPitch != 0.0;
        boolean panned = false;
        if (pendingYaw != 0.0 || pendingPitch != 0.0) {
            // Radians divided by radians per pixel gives pixels. Small turns add up across frames
            // until they reach 2 pixels.
            panPixels += Math.hypot(pendingYaw, pendingPitch) / angularPixel(power());
            panned = panPixels >= 2.0;
            if (panned) {
                panPixels = 0.0;
                // Keep searching for a short while after a pan.
                handoverUntil = StellarRenderClock.presentationTime() + 0.35;
                SWITCH.clear();
                switchRocks.clear();
            }
            AIM.turn(pendingYaw, pendingPitch);
            pendingYaw = pendingPitch = 0.0;
            // Re-anchors the body lock to the surface point now under the aim.
            if (target >= 0 && ClientHugeWorld.enabled()) anchor(observer);
            if (target >= 0) {
                Vector3d delta = vector(ClientUniverse.body(target).subtract(observer));
                double radius = StellarSizes.radiusAU(bodies.get(target), ClientHugeWorld.enabled());
                // Bodies get a loose tolerance: 1.8 times their radius and 1.5 full fields of
                // view. Panning beyond it drops the lock and starts a new acquisition at the
                // current zoom.
                if (!TelescopeFrame.inCone(delta, AIM.forward(), radius * 1.8,
                        Math.toRadians(CameraMagnification.fov(70.0, power())) * 1.5)) {
                    clearLock();
                    acquire = true;
                    acquireZoom = power();
                }
            }
            if (hole != -1) {
                var source = ClientGalactic.holes().stream().filter(h -> h.id() == hole).findFirst().orElse(null);
                // Holes use the same loose cone as bodies, sized as 15 event-horizon radii.
                if (source == null || !TelescopeFrame.inCone(vector(ClientGalactic.position(source).subtract(observer)),
                        AIM.forward(), GalacticModel.horizon(source.mass()) * 15.0,
                        Math.toRadians(CameraMagnification.fov(70.0, power())) * 1.5)) {
                    clearLock();
                    acquire = true;
                    acquireZoom = power();
                }
            }
            // Rocks get a tighter cone of 0.65 of the field of view, so a smaller pan releases
            // them.
            if (rock != null && !TelescopeFrame.inCone(vector(rock.position().subtract(observer)), AIM.forward(),
                    rock.radius() * 1.8, Math.toRadians(CameraMagnification.fov(70.0, power())) * 0.65)) {
                clearLock();
                acquire = true;
                acquireZoom = power();
            }
        }

        // Search on acquisition, pan or switch, and periodically while free or handing over.
        double presentation = StellarRenderClock.presentationTime();
        boolean switching = switchDirection != 0;
        // A switch cancels any pan handover, and an expired switch cycle forgets the rocks it
        // remembered.
        if (switching) {
            handoverUntil = 0.0;
            if (SWITCH.expired(presentation)) switchRocks.clear();
        }
        boolean handover = presentation < handoverUntil;
        // Periodic search runs only while free and not viewing terrain, or during a handover, and
        // never sooner than `nextSearch`.
        boolean searching = (!locked() && !REFERENCE.terrain() || handover) && presentation >= nextSearch;
        if (acquire || panned || searching || switching) {
            nextSearch = presentation + 0.05;
            acquire = false;
            // A requested acquisition measures pixels at the recorded acquisition zoom; a pan or
            // periodic search uses the current zoom.
            double angularPixel = angularPixel(!panned && !searching ? acquireZoom : power());
            var current = trackedCandidate(observer);
            ArrayList<TelescopeSelection.Candidate> candidates = new ArrayList<>();
            // `SEARCH.sample` yields the versions used for picking. `actual` and `actualBodies`
            // keep the unsampled geometry so the chosen candidate can be mapped back, and `rocks`
            // keeps the full rock target for each id.
            HashMap<Long, TelescopeRocks.Target> rocks = new HashMap<>();
            Map<Long, TelescopeSelection.Candidate> actual = new HashMap<>();
            Map<Long, TelescopeSelection.Candidate> actualBodies = new HashMap<>();
            Vector3d forward = AIM.forward();
            for (int i = 0; i < bodies.size(); i++) {
                UniverseCatalog.BodySpec spec = bodies.get(i);
                // Skips destroyed bodies, bodies that are now black-hole remnants, and the body
                // whose surface is loaded locally.
                if (!ImpactRuntime.alive(system, i) || StellarRemnants.blackHole(spec, ClientUniverse.simulationTime())
                        // Skip the body whose local surface is loaded.
                        || ClientHugeWorld.local() && UniverseRegistry.entry(ClientHugeWorld.active().planet()).body() == i) continue;
                Vector3d rel = vector(ClientUniverse.body(i).subtract(observer));
                double sceneDistance = rel.length();
                // Stars take their radius from the evolved state at the current simulation time;
                // other bodies use the catalog size.
                double radius = spec.kind() == UniverseCatalog.Kind.STAR
                        ? StellarEvolution.view(spec, ClientUniverse.simulationTime()).radiusBlocks()
                        / 4.508364648312666E06 : StellarSizes.radiusAU(spec, ClientHugeWorld.enabled());
                if (sceneDistance <= radius) continue;
                // Non-star bodies carry their current orientation when huge worlds are enabled,
                // which marks them as cube-shaped later.
                var actualCandidate = new TelescopeSelection.Candidate(TelescopeSelection.Kind.BODY, i,
                        vec(rel), radius, ClientHugeWorld.enabled() && spec.kind() != UniverseCatalog.Kind.STAR
                        ? HugeBodyRotations.orientation(ClientUniverse.catalog().system(system), i, ClientUniverse.renderTick()) : null);
                actualBodies.put((long) i, actualCandidate);
                candidates.add(SEARCH.sample(actualCandidate, forward, angularPixel, presentation, panned));
            }
            // A switch scans rocks across the full window width; a normal search scans 128 pixels.
            double searchPixels = switching ? (double) Minecraft.getInstance().getWindow().getWidth() : 128.0;
            for (var shard : TelescopeRockCandidates.nearby(observer, forward, angularPixel, presentation, searchPixels, switching)) {
                var candidate = TelescopeRocks.target(shard);
                Vector3d direction = vector(candidate.position().subtract(observer));
                if (direction.length() <= candidate.radius()) continue; // Skip rocks the observer is inside.
                var currentRock = new TelescopeSelection.Candidate(TelescopeSelection.Kind.ROCK, candidate.id(),
                        vec(direction), candidate.radius());
                var swept = SEARCH.sample(currentRock, forward, angularPixel, presentation, panned);
                // Outside a switch, a rock joins only if its sample alone would be chosen.
                if (!switching && TelescopeSelection.choose(List.of(swept), forward, angularPixel) == null) continue;
                if (CollisionSkyRenderer.meteorBlocked(observer, candidate.position())) continue;
                candidates.add(swept);
                actual.put(candidate.id(), currentRock);
                rocks.put(candidate.id(), candidate);
            }
            // Black holes are always offered unless a collision blocks the line of sight, sized as
            // 15 event-horizon radii.
            for (var source : ClientGalactic.holes()) {
                Vec3 position = ClientGalactic.position(source);
                if (CollisionSkyRenderer.meteorBlocked(observer, position)) continue;
                candidates.add(new TelescopeSelection.Candidate(TelescopeSelection.Kind.HOLE, source.id(),
                        position.subtract(observer), GalacticModel.horizon(source.mass()) * 15.0));
            }
            // The current lock is added back if no search found it, so the switch has a starting
            // point to step from.
            if (switching && current != null && candidates.stream().noneMatch(c -> TelescopeSelection.same(c, current))) {
                candidates.add(current);
                if (rock != null) {
                    rocks.put(rock.id(), rock);
                    actual.put(rock.id(), current);
                }
            }
            if (switching) {
                // Switch picks use the unsampled geometry. Body ids map through `actualBodies`;
                // everything else goes through the rock map and stays as it is when absent there.
                candidates.replaceAll(c -> c.kind() == TelescopeSelection.Kind.BODY
                        ? actualBodies.getOrDefault(c.id(), c) : actual.getOrDefault(c.id(), c));
                // Keep rocks remembered from this switch cycle as candidates.
                for (var old : switchRocks.values()) {
                    if (actual.containsKey(old.id())) continue;
                    var resolved = TelescopeRocks.resolve(old.id(), old.seed(), observer);
                    if (resolved == null) continue;
                    var c = new TelescopeSelection.Candidate(TelescopeSelection.Kind.ROCK, resolved.id(),
                            resolved.position().subtract(observer), resolved.radius());
                    if (CollisionSkyRenderer.meteorBlocked(observer, resolved.position())) continue;
                    candidates.add(c);
                    actual.put(resolved.id(), c);
                    rocks.put(resolved.id(), resolved);
                }
                // Only the first pass of a cycle records the rocks it found.
                if (switchRocks.isEmpty()) switchRocks.putAll(rocks);
            }
            // A switch steps in the requested direction using the player's FOV and the window
            // aspect. Otherwise `chooseLocked` gets the current lock and whether a pan or handover
            // is in progress.
            var selected = switching
                    ? SWITCH.next(candidates, current, AIM.rotation(), Math.toRadians(
                            CameraMagnification.fov(Minecraft.getInstance().options.fov().get(), power())),
                            (double) Minecraft.getInstance().getWindow().getWidth()
                                    / Math.max(1, Minecraft.getInstance().getWindow().getHeight()),
                            switchDirection, presentation)
                    : TelescopeSelection.chooseLocked(candidates, forward, angularPixel, current, panned || handover);
            switchDirection = 0;
            // Turns a sampled rock or body back into its unsampled candidate before comparing it
            // with the current lock.
            if (selected != null && selected.kind() == TelescopeSelection.Kind.ROCK)
                selected = actual.getOrDefault(selected.id(), selected);
            if (selected != null && selected.kind() == TelescopeSelection.Kind.BODY)
                selected = actualBodies.getOrDefault(selected.id(), selected);
            // An unchanged selection keeps the existing lock and its tracking state untouched.
            if (!TelescopeSelection.same(selected, current)) {
                handoverUntil = 0.0;
                clearLock();
                if (selected != null) switch (selected.kind()) {
                    case BODY -> target = (int) selected.id();
                    case ROCK -> rock = rocks.get(selected.id());
                    case HOLE -> hole = (int) selected.id();
                }
                if (hole != -1) {
                    var source = ClientGalactic.holes().stream().filter(h -> h.id() == hole)
                            .findFirst().orElseThrow();
                    AIM.acquire(vector(ClientGalactic.position(source).subtract(observer)));
                    targetName = StellarRemnants.name(hole);
                } else if (rock != null) {
                    // A switch snaps the aim straight to the new rock before settling on its
                    // surface.
                    if (switching) AIM.acquire(vector(rock.position().subtract(observer)));
                    ROCK_TRACK.update(rock, ClientUniverse.simulationTime(), StellarRenderClock.presentationTime());
                    AIM.acquireSurface(vector(rock.position().subtract(observer)), rock.radius(), angularPixel);
                    targetName = RockOrigin.name(rock.seed());
                } else if (target >= 0) {
                    if (switching) AIM.acquire(vector(selected.relative()));
                    AIM.acquireSurface(vector(selected.relative()), selected.radius()
                            * (selected.cubeRotation() == null ? 1.0 : Math.sqrt(3.0)), angularPixel);
                    if (ClientHugeWorld.enabled()) anchor(observer);
                    targetName = bodies.get(target).name();
                }
            }
        }
        // Free aim re-checks whether it points at the ground only on start or after manual input.
        if (locked()) REFERENCE.aim(false);
        else if (starting || manualAim) {
            boolean sky = false;
            if (localFrame != null) {
                var body = localFrame.sceneToBody(vector(eye));
                var point = localFrame.patch().surface().fromBody(body);
                // Converts the cosmic aim into the loaded body's frame, then into the face frame
                // at the eye's surface point.
                Vector3d direction = new Quaterniond(terrainFrame).conjugate().transform(AIM.forward());
                Vector3d patchDirection = point.face().fromBody(direction);
                double occlusion = SurfaceTerrainHorizon.cachedOpticalHit(
                        ClientHugeWorld.active().planet(), point, direction);
                sky = TelescopeReference.ground(patchDirection.y, point.height(), occlusion);
            }
            REFERENCE.aim(sky);
        }
        Quaterniond desired = AIM.rotation();
        if (remote) {
            Quaterniond body = WirelessCameraClient.bodyRotation(partial);
            Quaterniond relative = new Quaterniond(body).conjugate().mul(toScene).mul(desired);
            Vector3d forward = relative.transform(new Vector3d(0.0, 0.0, -1.0));
            // Expresses the aim relative to the camera body. If the mount can't reach it, the aim
            // snaps to the nearest bounded yaw and pitch and the lock drops.
            var restricted = SurveyorCameraAim.aim(forward, 1.0e-12, 70f, 1f);
            if (!restricted.reachable()) {
                Quaterniond bounded = new Quaterniond(CameraOptics.rotation(
                        restricted.yaw(), restricted.pitch()));
                desired = new Quaterniond(toScene).conjugate().mul(body).mul(bounded);
                AIM.set(desired);
                clearLock();
            }
        }
        // Reports the selection kind (1 body, 2 rock, 3 hole, 0 none), its id and the rock seed.
        if (remote) RemoteOpticalClient.select(target >= 0 ? 1 : rock != null ? 2 : hole != -1 ? 3 : 0,
                target >= 0 ? target : rock != null ? rock.id() : hole, rock == null ? 0L : rock.seed());
        Quaterniond smooth = remote ? RemoteOpticalClient.smooth(desired, new Quaterniond(toScene).conjugate().mul(normal),
                angularPixel(power()), manualAim) : desired;
        // Clamp the smoothed output to the camera mount's limits.
        if (remote) {
            Quaterniond body = WirelessCameraClient.bodyRotation(partial);
            Quaterniond relative = new Quaterniond(body).conjugate().mul(toScene).mul(smooth);
            Quaterniond mechanical = SurveyorCameraAim.limit(relative);
            // Any clamp beyond 1e-13 becomes the new aim and is reported back as manual.
            if (CameraSlew.angle(relative, mechanical) > 1.0e-13) {
                smooth = new Quaterniond(toScene).conjugate().mul(body).mul(mechanical);
                RemoteOpticalClient.manual(smooth);
            }
        }
        sceneRotation = new Quaterniond(toScene).mul(smooth).normalize();

        if (remote) {
            int kind = target >= 0 ? 1 : rock != null ? 2 : hole != -1 ? 3 : 0;
            long id = target >= 0 ? target : rock != null ? rock.id() : hole;
            Vec3 subject = Vec3.ZERO;
            // The surface anchor's local point is divided by the body radius.
            if (target >= 0 && SURFACE.attached())
                subject = vec(SURFACE.local().div(StellarSizes.radiusAU(bodies.get(target), ClientHugeWorld.enabled())));
            else if (rock != null) {
                Vector3d rel = vector(rock.position().subtract(observer));
                Vector3d forward = AIM.forward();
                // The negated part of the rock offset that lies across the aim, in rock radii.
                // Example: rel (1,0,-10), forward (0,0,-1), radius 2 gives (-0.5,0,0), which is
                // kept because its squared length 0.25 ≤ 1.
                Vector3d offset = new Vector3d(forward).mul(rel.dot(forward)).sub(rel).div(rock.radius());
                if (offset.lengthSquared() <= 1.0) subject = vec(offset);
            }
            RemoteOpticalClient.capture(new CameraOpticalPacket(system, kind, id, rock == null ? 0L : rock.seed(),
                    subject, desired, REFERENCE.terrain(), power(), Minecraft.getInstance().options.fov().get(),
                    (float) Minecraft.getInstance().getWindow().getWidth() / Math.max(1, Minecraft.getInstance().getWindow().getHeight())));
        }
        // Returns a copy, so callers can't change the stored rotation.
        return new Quaterniond(sceneRotation);
    }

    /** Queues the player's mouse turn for the telescope aim. */
    public static void mouse(Entity entity, double yaw, double pitch) {
        if (active() && entity == Minecraft.getInstance().player) {
            // Each mouse unit turns 0.15°; example: a yaw of 10 queues 1.5°, about 0.0262 rad.
            pendingYaw += Math.toRadians(yaw * 0.15);
            pendingPitch += Math.toRadians(pitch * 0.15);
        }
    }

    /** Queues a remote camera turn, scaled down by the zoom. */
    static void remoteMouse(double yaw, double pitch) {
        if (!WirelessCameraClient.advanced()) return;
        RemoteOpticalClient.takeControl();
        // Turns shrink with zoom: at 32×, 32 units queue 1°.
        pendingYaw += Math.toRadians(yaw / power());
        pendingPitch += Math.toRadians(pitch / power());
    }

    private static boolean enginePrecise() {
        // True only while the frame that produced `sceneRotation` is still of the same kind: the
        // same advanced remote camera under control, or a held telescope.
        return initialized && sceneRotation != null && (remoteMode
                ? WirelessCameraClient.renderScope() && !WirelessCameraClient.passiveView()
                && WirelessCameraClient.advanced() && Objects.equals(remoteId, WirelessCameraClient.cameraId())
                && PortalViewClient.renderingPortal() == null : active());
    }
    /** True when a telescope or surveyor camera supplies the optical rotation. */
    public static boolean precise() { return enginePrecise() || SurveyorCameraClient.precise(); }
    private static Quaterniond opticalRotation() { return enginePrecise() ? sceneRotation : SurveyorCameraClient.sceneRotation(); }
    /** Copy of the current optical rotation. */
    public static Quaterniond pingRotation() { return new Quaterniond(opticalRotation()); }
    public static Matrix4d view(RenderLevelStageEvent event) {
        // The view matrix is the inverse of the optical rotation, which turns scene directions
        // into camera space.
        return precise() ? new Matrix4d().rotation(new Quaterniond(opticalRotation()).conjugate())
                : new Matrix4d(event.getModelViewMatrix());
    }
    public static Vec3 forward(RenderLevelStageEvent event) {
        // The camera looks along -Z, so the forward vector is the rotated (0,0,-1).
        return precise() ? vec(new Quaterniond(opticalRotation()).transform(new Vector3d(0, 0, -1)).normalize())
                : new Vec3(event.getCamera().getLookVector()).normalize();
    }
    public static Vector3d viewPosition(Vec3 position) {
        // Requires an optical rotation to exist; it inverts it to bring a scene position into
        // camera space.
        return new Quaterniond(opticalRotation()).conjugate().transform(vector(position));
    }

    /** Locked body index while the telescope is held, else -1. */
    static int target() { return active() ? target : -1; }

    /** Current aim direction in cosmic space. */
    public static Vector3d cosmicForward() { return AIM.forward(); }
    private static Vector3d vector(Vec3 p) { return new Vector3d(p.x, p.y, p.z); }
    private static double angularPixel(double power) {
        // Radians per vertical screen pixel at the given zoom. Example: a 2° field over 1000
        // pixels is about 3.49e-5 rad; `Math.max` keeps a zero height from dividing by zero.
        return Math.toRadians(CameraMagnification.fov(Minecraft.getInstance().options.fov().get(), power))
                / Math.max(1, Minecraft.getInstance().getWindow().getHeight());
    }

    /**
     * Clears every lock together with the anchor, rock track, aim lock and pan total, so a partial
     * pan doesn't carry over to the next target.
     */
    private static void clearLock() {
        target = -1;
        rock = null;
        hole = -1;
        targetName = null;
        panPixels = 0.0;
        SURFACE.clear();
        ROCK_TRACK.clear();
        AIM.release();
    }

    /**
     * Builds the current lock as an unsampled candidate; returns null if there is none or the
     * locked hole has vanished.
     */
    private static TelescopeSelection.Candidate trackedCandidate(Vec3 observer) {
        if (target >= 0) {
            var spec = ClientUniverse.catalog().system(system).bodies().get(target);
            return new TelescopeSelection.Candidate(TelescopeSelection.Kind.BODY, target,
                    ClientUniverse.body(target).subtract(observer),
                    StellarSizes.radiusAU(spec, ClientHugeWorld.enabled()),
                    ClientHugeWorld.enabled() && spec.kind() != UniverseCatalog.Kind.STAR ? bodyRotation() : null);
        }
        if (rock != null) return new TelescopeSelection.Candidate(TelescopeSelection.Kind.ROCK, rock.id(),
                rock.position().subtract(observer), rock.radius());
        if (hole != -1) {
            var source = ClientGalactic.holes().stream().filter(h -> h.id() == hole).findFirst().orElse(null);
            if (source != null) return new TelescopeSelection.Candidate(TelescopeSelection.Kind.HOLE, hole,
                    ClientGalactic.position(source).subtract(observer), GalacticModel.horizon(source.mass()) * 15.0);
        }
        return null;
    }
    private static Quaterniond bodyRotation() {
        return HugeBodyRotations.orientation(ClientUniverse.catalog().system(system), target, ClientUniverse.renderTick());
    }
    /**
     * Re-attaches the surface anchor at the current aim for the locked body; stars get no anchor
     * and keep the cleared state.
     */
    private static void anchor(Vec3 observer) {
        var catalog = ClientUniverse.catalog().system(system);
        var spec = catalog.bodies().get(target);
        SURFACE.clear();
        if (spec.kind() == UniverseCatalog.Kind.STAR) return;
        Vector3d centre = vector(ClientUniverse.body(target).subtract(observer));
        double pixel = Math.toRadians(CameraMagnification.fov(
                Minecraft.getInstance().options.fov().get(), power()))
                / Math.max(1, Minecraft.getInstance().getWindow().getHeight());
        SURFACE.acquire(centre, bodyRotation(), StellarSizes.radiusAU(spec, true), AIM.forward(), pixel);
        Quaterniond attitude = AIM.rotation();
        AIM.set(attitude);
        // Without an attached anchor, the aim falls back to following the body as a whole.
        if (SURFACE.attached()) AIM.follow(SURFACE.direction(centre, bodyRotation()));
        else AIM.followSurface(centre);
    }
    private static Vec3 vec(Vector3d p) { return new Vec3(p.x, p.y, p.z); }

    /** Id of the tracked rock, or 0 when none. */
    static long rockId() { return enginePrecise() ? rock == null ? 0L : rock.id() : SurveyorCameraClient.rockId(); }
    /**
     * Clears all switch, search, timing, mode and lock state, so the next engine frame starts
     * fresh.
     */
    public static void reset() {
        SWITCH.clear();
        switchRocks.clear();
        switchDirection = 0;
        handoverUntil = 0.0;
        TelescopeRockCandidates.reset();
        SEARCH.clear();
        nextSearch = 0.0;
        zoomTime = 0L;
        initialized = false;
        remoteMode = false;
        remoteId = null;
        sceneRotation = null;
        REFERENCE.reset();
        clearLock();
        acquire = false;
        panPixels = 0.0;
        pendingPitch = pendingYaw = 0.0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Neither a held telescope nor an advanced camera: everything resets and queued switch
        // presses are drained, so they can't fire when the view returns.
        if (!active() && !WirelessCameraClient.advanced()) {
            reset();
            while (TelescopeKeys.NEXT.consumeClick()) {
            }
            return;
        }
        // Presses count only with no screen open; Shift reverses the direction.
        if (Minecraft.getInstance().screen == null) while (TelescopeKeys.NEXT.consumeClick()) {
            if (WirelessCameraClient.advanced()) RemoteOpticalClient.takeControl();
            switchDirection = Screen.hasShiftDown() ? -1 : 1;
        }
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Only replaces the configured FOV, and only while a held telescope is in use.
        if (!active() || !event.usedConfiguredFov()) return;
        long now = System.nanoTime();
        // The time step is capped at 0.1 s, so a long stall doesn't jump the zoom, and it is 0 on
        // the first frame.
        double dt = zoomTime == 0L ? 0.0 : Math.min(0.1, (now - zoomTime) * 1.0e-9);
        zoomTime = now;
        if (!Minecraft.getInstance().isPaused()) zoom = SmoothMagnification.advance(zoom, targetZoom, dt);
        event.setFOV(CameraMagnification.fov(Minecraft.getInstance().options.fov().get(), power()));
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Cancelling stops the scroll from reaching other handlers while it zooms.
        if (!active() || Minecraft.getInstance().screen != null) return;
        zoomBy(event.getScrollDeltaY());
        event.setCanceled(true);
    }

    /** Scales mouse sensitivity by the cube root of 8 / zoom. */
    @SubscribeEvent
    public static void sensitivity(CalculatePlayerTurnEvent event) {
        if (!active()) return;
        double base = event.getMouseSensitivity() * 0.6 + 0.2;
        // Maps sensitivity onto the curve value `base`, scales that by the cube root, then maps
        // back. Example: at 64×, the cube root of 0.125 is 0.5, so 0.5 becomes 0.5 → 0.25 →
        // 0.0833; at 8× it is unchanged.
        event.setMouseSensitivity((base * Math.cbrt(8.0 / zoom) - 0.2) / 0.6);
        event.setCinematicCameraEnabled(false);
    }

    @EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layers {
        /**
         * Registers the overlay above all other GUI layers under the mod's `telescope` id.
         */
        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            event.registerAboveAll(
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "telescope"),
                    (g, partial) -> StellarTelescope.overlay(g));
        }
    }

    private static void overlay(GuiGraphics g) {
        if (!active()) return;
        var mc = Minecraft.getInstance();
        // The zoom line sits at y 18, the tracking label at 30 and the switch hint at 42.
        g.drawCenteredString(mc.font, Component.literal(String.format(Locale.ROOT,
                        "Telescope  %,.0f×  ·  Scroll to zoom", zoom)),
                mc.getWindow().getGuiScaledWidth() / 2, 18, 0xD9EDFF);
        g.drawCenteredString(mc.font, Component.translatable("gui.stellarascent.telescope_switch",
                TelescopeKeys.NEXT.getTranslatedKeyMessage(), TelescopeKeys.NEXT.getTranslatedKeyMessage()),
                mc.getWindow().getGuiScaledWidth() / 2, 42, 0xADC9DE);
        String label = trackingLabel();
        // The label is cut to the screen width less 32, but never narrower than 40.
        if (!label.isBlank()) g.drawCenteredString(mc.font, mc.font.plainSubstrByWidth(label,
                        Math.max(40, mc.getWindow().getGuiScaledWidth() - 32)),
                mc.getWindow().getGuiScaledWidth() / 2, 30, 0xD9EDFF);
    }

    /** Shows the discovered name, or the kind of an uncharted target. */
    static String trackingLabel() {
        // While free, the label tells terrain view from stabilised sky view.
        if (!locked()) {
            return REFERENCE.terrain() ? "Viewing local terrain" : "Sky view stabilised";
        }
        String name = observedName();
        if (!name.isBlank()) return "Tracking: " + name;
        if (rock != null) return "Tracking: Uncharted asteroid";
        if (hole != -1) return "Tracking: Uncharted black hole";
        var body = ClientUniverse.catalog().system(system).bodies().get(target);
        // An unnamed body is labelled by its kind in lowercase.
        return "Tracking: Uncharted " + body.kind().name().toLowerCase(Locale.ROOT);
    }

    /** Name of the tracked object if it has been discovered, else empty. */
    static String observedName() {
        String id;
        // Holes use a `black_hole:` id, rocks an asteroid id from their seed, and bodies an id
        // from their catalog id; a missing catalog, an unset system or an out-of-range target
        // yields empty.
        if (hole != -1) id = "black_hole:" + hole;
        else if (rock != null) id = DiscoveryData.asteroid(rock.seed());
        else if (target < 0 || ClientUniverse.catalog() == null || system < 0) return "";
        else {
            List<UniverseCatalog.BodySpec> bodies = ClientUniverse.catalog().system(system).bodies();
            if (target >= bodies.size()) return "";
            id = DiscoveryData.body(bodies.get(target).id());
        }
        // Unknown discoveries stay empty, so the label falls back to "Uncharted".
        return DiscoveryClient.known(id) ? DiscoveryNames.clientName(id, "") : "";
    }

    private StellarTelescope() {}
}
