/*
 * Holds the client's copy of the server's universe state and answers position and orientation
 * queries from it. receive() drops stale packets, resets the simulation timeline and catalog when
 * the seed or revision changes, and feeds each body, neighbour-system entry and neighbour star
 * into a keyed SnapshotTrajectory, plus the observer into its own track. The query methods sample
 * those tracks at the current simulation or render time. Most of them first defer to a portal or
 * wireless camera packet, or to the huge world or asteroid scene when those are active. reset()
 * clears all of this state together with the client renderers that depend on it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.HugeStaffStatePacket;
import com.obrolio.stellarascent.network.UniversePacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.GalaxyCoordinates;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.SimulationTimeline;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Client-side interpolation of server orbital snapshots.
 *
 * <p>Snapshots supply position and velocity for every body of the current system and for each
 * neighbouring system; each is tracked as its own trajectory and sampled at the simulation time.
 */
public final class ClientUniverse {
    /**
     * Maps the render clock onto server simulation seconds; it is reset whenever the seed or
     * revision changes, and also on the very first packet.
     */
    private static final SimulationTimeline SIMULATION = new SimulationTimeline();
    private static UniversePacket snapshot;
    private static UniverseCatalog catalog;
    /**
     * Packed body states of the latest accepted packet, six doubles per entry (position x, y, z
     * then velocity x, y, z): the visited system's bodies first, then one entry per neighbour
     * system.
     */
    private static double[] states = new double[0];
    /**
     * Neighbour system ids in the same order as the entries that follow the visited bodies in
     * states.
     */
    private static int[] neighbours = new int[0];
    /** One authoritative packet stream per visited body and neighbouring-system star. */
    private static final Map<Long, SnapshotTrajectory> TRACKS = new HashMap<>();
    /**
     * Positions sampled at sampledTime, keyed like TRACKS; entries are only valid for that one
     * time.
     */
    private static final Map<Long, Vec3> SAMPLED = new HashMap<>();
    /**
     * NaN never equals any time, so setting it forces the next sampled() call to clear the cache.
     */
    private static double sampledTime = Double.NaN;

    public static double simulationTime() { return SIMULATION.sample(clock()); }
    /** Server simulated seconds per second. */
    public static double timeScale() { return snapshot == null ? 1.0 : snapshot.timeScale(); }
    /// Weather windows of the latest snapshot, in game ticks; with no snapshot yet none is open.
    public static long clearWeatherUntil() { return snapshot == null ? -1L : snapshot.clearWeatherUntil(); }
    public static long strongWindUntil() { return snapshot == null ? 0L : snapshot.strongWindUntil(); }
    public static long acidRainUntil() { return snapshot == null ? 0L : snapshot.acidRainUntil(); }

    /**
     * Memoises one trajectory sample per key per simulation time: a new time empties the cache
     * first, and a key with no track yields Vec3.ZERO, which is then cached too.
     */
    private static Vec3 sampled(long key) {
        double time = simulationTime();
        if (time != sampledTime) {
            SAMPLED.clear();
            sampledTime = time;
        }
        return SAMPLED.computeIfAbsent(key, k -> {
            SnapshotTrajectory t = TRACKS.get(k);
            return t == null ? Vec3.ZERO : t.orbitalSample(time, timeScale());
        });
    }

    /**
     * Observer track, fed with packet tick seconds and sampled on the render clock rather than
     * simulation time.
     */
    private static final SnapshotTrajectory OBSERVER = new SnapshotTrajectory();
    /**
     * Set by resetDriveMotion so the next packet restarts the observer track even when the journey
     * is unchanged.
     */
    private static boolean resetObserver;
    /**
     * Cached sub-level of the current planet, found by name in renderBody() and dropped whenever
     * the system or journey changes.
     */
    private static ClientSubLevel renderBody;
    private static double clock() {
        return StellarRenderClock.seconds();
    }
    private ClientUniverse() {
    }

    /**
     * Applies a universe snapshot, ignoring packets older than the current one for the same seed.
     */
    public static void receive(UniversePacket packet) {
        // Staleness only applies within one seed and revision; a packet with a new seed or
        // revision is accepted even if its tick is lower.
        if (snapshot != null && snapshot.seed() == packet.seed() && snapshot.revision() == packet.revision()
                && packet.tick() < snapshot.tick()) {
            return;
        }
        // && binds tighter than ||, so coordinates are installed when the seed matches the
        // previous snapshot or an integrated server is running; otherwise they are reset to the
        // packet's.
        if (snapshot != null && snapshot.seed() == packet.seed() || Minecraft.getInstance().getSingleplayerServer() != null)
            GalaxyCoordinates.install(packet.seed(), packet.coordinates());
        else GalaxyCoordinates.reset(packet.seed(), packet.coordinates());
        // Any accepted packet invalidates the sample cache, because tracks are about to gain new
        // points.
        SAMPLED.clear();
        sampledTime = Double.NaN;
        // The render clock is only reset when a previous snapshot existed with another seed or
        // revision; the timeline below is also reset on the first packet.
        boolean streamChanged = snapshot != null && (snapshot.seed() != packet.seed() || snapshot.revision() != packet.revision());
        if (streamChanged) StellarRenderClock.reset();
        if (snapshot == null || snapshot.seed() != packet.seed() || snapshot.revision() != packet.revision())
            SIMULATION.reset();
        // Ticks become seconds at 20 per second, e.g. tick 200 is 10.0 s.
        SIMULATION.accept(packet.tick() / 20.0, packet.simulationTime(), packet.timeScale());
        StellarRenderClock.receive(packet.tick(), packet.timeScale());
        // Unlike streamChanged, a system switch alone also counts here, so tracks are cleared but
        // the timeline keeps running.
        boolean changed = snapshot == null
                || snapshot.seed() != packet.seed()
                || snapshot.system() != packet.system()
                || snapshot.revision() != packet.revision();
        // The catalog and registry are rebuilt together so body counts used below match the
        // packet's seed and revision.
        if (catalog == null || catalog.seed() != packet.seed() || catalog.revision() != packet.revision()) {
            catalog = UniverseCatalog.create(packet.seed(), packet.revision());
            UniverseRegistry.configure(packet.seed(), packet.revision());
        }
        // Track keys are body indices of the old system, so they cannot carry over to a new one.
        if (changed) {
            states = new double[0];
            neighbours = new int[0];
            TRACKS.clear();
            renderBody = null;
        }
        // A packet with no body data keeps the previous tracks, states and neighbours.
        if (packet.bodies().length > 0) {
            // Each visited body and each neighbour needs six doubles: 5 bodies and 3 neighbours
            // require exactly 48. On a mismatch the method returns before the observer track and
            // snapshot are updated, though the clock, timeline and catalog steps above have
            // already run.
            int expected = catalog.system(packet.system()).bodies().size() + packet.neighbours().length;
            if (packet.bodies().length != expected * 6) return;
            int visited = catalog.system(packet.system()).bodies().size();
            HashSet<Long> live = new HashSet<>();
            for (int i = 0; i < packet.bodies().length / 6; i++) {
                // Visited bodies keep their index as key; later entries map to a neighbour system
                // with bit 32 set, e.g. with 5 visited bodies entry 6 uses neighbours[1].
                long key = i < visited ? i : (1L << 32) | packet.neighbours()[i - visited];
                live.add(key);
                int k = i * 6;
                TRACKS
                        .computeIfAbsent(key, ignored -> new SnapshotTrajectory())
                        .accept(new Vec3(packet.bodies()[k], packet.bodies()[k + 1], packet.bodies()[k + 2]), new Vec3(packet.bodies()[k + 3], packet.bodies()[k + 4], packet.bodies()[k + 5]), packet.simulationTime());
            }
            // Neighbour stars come from the separate stars array, in neighbour order, under keys
            // with bit 33 set, so they never collide with body keys.
            for (int i = 0; i < packet.neighbours().length; i++) {
                long key = (2L << 32) | packet.neighbours()[i];
                live.add(key);
                int k = i * 6;
                TRACKS
                        .computeIfAbsent(key, ignored -> new SnapshotTrajectory())
                        .accept(new Vec3(packet.stars()[k], packet.stars()[k + 1], packet.stars()[k + 2]), new Vec3(packet.stars()[k + 3], packet.stars()[k + 4], packet.stars()[k + 5]), packet.simulationTime());
            }
            // Drops tracks absent from this packet, such as neighbours that are no longer listed.
            TRACKS.keySet().retainAll(live);
            states = packet.bodies();
            neighbours = packet.neighbours();
        }
        Vec3 packetObserver = new Vec3(packet.x(), packet.y(), packet.z());
        // A journey continues only if nothing in changed differs and both the transit flag and
        // planet match the previous snapshot.
        boolean sameJourney = !changed && snapshot != null
                && snapshot.transit() == packet.transit()
                && snapshot.planet() == packet.planet();
        if (!sameJourney || resetObserver) {
            OBSERVER.reset();
            renderBody = null;
            resetObserver = false;
            // The pilot prediction survives a new journey only when a transit continues to another
            // system with the same seed, revision and planet; every other new journey resets it.
            if (!sameJourney && (snapshot == null || snapshot.seed() != packet.seed()
                    || snapshot.revision() != packet.revision()
                    || !snapshot.transit() || !packet.transit()
                    || snapshot.planet() != packet.planet()
                    || snapshot.system() == packet.system()))
                ClientPilot.reset();
        }
        // The observer point is fed even for packets without body data, on the tick-seconds
        // timeline.
        OBSERVER.accept(packetObserver, new Vec3(packet.vx(), packet.vy(), packet.vz()), packet.tick() / 20.0);
        snapshot = packet;
        // Diagnostic logging, enabled by a system property, on the first packet of a transit
        // journey. It compares the packet time with the render clock and the observer's distance
        // from the primary body in blocks, raw and as rendered.
        if (Boolean.getBoolean("stellarascent.hugeClientValidation") && !sameJourney && packet.transit()) {
            int primary = UniverseRegistry.entry(packet.planet()).body();
            SnapshotTrajectory track = TRACKS.get((long) primary);
            double render = clock();
            StellarAscent.LOGGER.info("HUGE DEPARTURE TIMING: packet={} render={} lag={} rawRadius={} renderRadius={} observer={} velocity={}",
                    packet.tick() / 20.0, render, packet.tick() / 20.0 - render,
                    track == null ? 0.0 : packetObserver.distanceTo(track.sample(packet.tick() / 20.0)) * blocksPerAU(),
                    observer().distanceTo(body(primary)) * blocksPerAU(),
                    packetObserver,
                    new Vec3(packet.vx(), packet.vy(), packet.vz()).scale(blocksPerAU()));
        }
    }

    /**
     * Requires the universe dimension, a snapshot and at least one accepted body state.
     */
    public static boolean active() {
        return ClientSpaceState.universeDimension() && snapshot != null && states.length > 0;
    }

    /** Packet of a portal view, else of a wireless camera view. */
    static UniversePacket remote() {
        UniversePacket portal = PortalViewClient.cosmos();
        return portal != null ? portal : WirelessCameraClient.cosmos();
    }

    /** Whether the local snapshot is in transit; always false while a portal or wireless camera view renders. */
    public static boolean transit() {
        if (PortalViewClient.packet() != null || WirelessCameraClient.renderContext())
            return false;
        return active() && snapshot.transit();
    }

    /**
     * Always false while a portal or wireless camera packet is present.
     */
    public static boolean entering() {
        return remote() == null && active() && snapshot.entering();
    }

    /**
     * Precedence is remote packet, then the portal frame's planet, then the local snapshot; with
     * none of these the result is system 0.
     */
    public static int system() {
        UniversePacket remote = remote();
        if (remote != null) return remote.system();
        HugeFramePacket portal = PortalViewClient.packet();
        return portal != null ? UniverseRegistry.entry(portal.planet()).system()
                : snapshot == null ? 0 : snapshot.system();
    }

    /**
     * Precedence is portal frame, then wireless camera render, then the snapshot, defaulting to
     * planet 0.
     */
    public static int planet() {
        HugeFramePacket portal = PortalViewClient.packet();
        if (portal != null) return portal.planet();
        if (WirelessCameraClient.renderContext()) return WirelessCameraClient.cosmos().planet();
        return snapshot == null ? 0 : snapshot.planet();
    }

    public static UniverseCatalog catalog() {
        return catalog;
    }

    /** Whether the current planet has a live moon to render. */
    public static boolean hasMoon() {
        // A moon only counts if it still exists according to ImpactRuntime and its parent is the
        // current planet's body.
        if (!active() || transit()) return false;
        UniverseRegistry.Entry destination = UniverseRegistry.entry(planet());
        List<UniverseCatalog.BodySpec> bodies = catalog.system(system()).bodies();
        for (int i = 0; i < bodies.size(); i++)
            if (ImpactRuntime.alive(system(), i)
                    && bodies.get(i).kind() == UniverseCatalog.Kind.MOON
                    && bodies.get(i).parent() == destination.body())
                return true;
        return false;
    }

    public static Quaterniond cosmicToScene() {
        // Uses the game timer's current partial tick.
        return cosmicToScene(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** Rotation from cosmic coordinates into the rendered scene frame. */
    public static Quaterniond cosmicToScene(float partialTick) {
        // Precedence: huge-world frame, remote packet orientation, identity in an asteroid scene
        // or with no snapshot, packet orientation in transit or without a native frame, and
        // otherwise a composed rotation. The composed rotation is the scene orientation times the
        // conjugate of surface-to-cosmic at renderTick; for a unit quaternion the conjugate is its
        // inverse, so a vector goes cosmic to surface, then surface to scene.
        if (ClientHugeWorld.local()) {
            HugeSurfaceFrame frame = ClientHugeWorld.frame(partialTick);
            if (frame != null) return frame.cosmicToScene();
        }
        UniversePacket remote = remote();
        if (remote != null) return new Quaterniond(remote.qx(), remote.qy(), remote.qz(), remote.qw());
        if (ClientAsteroidScene.active()) return new Quaterniond();
        if (snapshot == null) return new Quaterniond();
        ClientLevel level = Minecraft.getInstance().level;
        if (transit() || level == null || !hasNativeFrame())
            return new Quaterniond(snapshot.qx(), snapshot.qy(), snapshot.qz(), snapshot.qw());
        return sceneOrientation(partialTick)
                .mul(UniverseFrames.surfaceToCosmic(planet(), renderTick()).conjugate());
    }

    /**
     * A local pilot prediction takes priority over the interpolated server track; with neither it
     * returns the origin.
     */
    public static Vec3 observer() {
        Vec3 predicted = ClientPilot.observer();
        return predicted != null ? predicted
                : snapshot == null ? Vec3.ZERO : OBSERVER.sample(clock());
    }

    /**
     * Captures the visible position before clearing, then restarts the track there with zero
     * velocity so the observer holds still until the next packet.
     */
    public static void resetDriveMotion() {
        Vec3 visible = active() ? observer() : null;
        ClientPilot.reset();
        resetObserver = true;
        OBSERVER.reset();
        if (visible != null) OBSERVER.accept(visible, Vec3.ZERO, clock());
    }

    /** Server-reported travel distance in blocks. */
    public static double driveDistance() {
        return snapshot == null ? 0.0 : snapshot.travelBlocks();
    }

    /** Current speed derived from the latest packet rather than a local prediction. */
    public static double speedBlocksPerSecond() {
        // Nested hypot gives the 3D length of the packet velocity, converted from AU to blocks per
        // second.
        return snapshot == null ? 0.0 : Math.hypot(Math.hypot(snapshot.vx(), snapshot.vy()), snapshot.vz()) * blocksPerAU();
    }
    /** Blocks per astronomical unit for the current world scale. */
    public static double blocksPerAU() {
        // Non-huge worlds use a fixed constant, the same one renderObserver divides by.
        return ClientHugeWorld.enabled() ? WorldScale.HUGE.blocksPerAU() : 4.508364648312666E06;
    }

    /**
     * Outside a planet frame, the camera's offset from the player is projected through the scene
     * rotation and scale. On a planet, the camera is converted to body-local blocks, rotated into
     * the cosmic frame and scaled onto the planet body's position.
     */
    public static Vec3 renderObserver(Vec3 camera, float partialTick) {
        if (ClientAsteroidScene.active()) return ClientAsteroidScene.observer(camera);
        if (ClientHugeWorld.enabled()) return ClientHugeWorld.renderObserver(camera, partialTick);
        if (!active()) return observer();
        if (transit() || !hasNativeFrame()) {
            LocalPlayer player = Minecraft.getInstance().player;
            return player == null
                    ? observer()
                    : CelestialProjection.cameraObserver(
                            observer(),
                            camera.subtract(player.getPosition(partialTick)),
                            cosmicToScene(partialTick),
                            sceneScale());
        }
        UniverseRegistry.Entry destination = UniverseRegistry.entry(planet());
        Vec3 local = sceneLocal(camera, partialTick);
        local = UniverseTravel.rotate(
                UniverseFrames.surfaceToCosmic(planet(), renderTick()),
                local);
        // Local block offsets are scaled by the entry's scale over the fixed blocks-per-AU
        // constant before being added to the body position.
        return body(destination.body()).add(local.scale(
                destination.scale() / 4.508364648312666E06));
    }

    /**
     * The entry's scale only applies while landed and active; transit and inactive states use 1.0.
     */
    public static double sceneScale() {
        if (ClientAsteroidScene.active()) return ClientAsteroidScene.sceneScale();
        if (ClientHugeWorld.enabled()) return 1.0;
        return active() && !transit() ? UniverseRegistry.entry(planet()).scale() : 1.0;
    }

    /**
     * Remote packets are extrapolated directly. Locally, ids below the visited body count are
     * bodies, and higher ids index neighbours: with 5 bodies, id 7 uses neighbours[2]. A
     * registered planet's position is passed through HugeStaffClient.preview.
     */
    public static Vec3 body(int id) {
        UniversePacket remote = remote();
        if (remote != null) return remoteSample(remote.bodies(), id, remote.simulationTime());
        int k = id * 6;
        // Bounds come from states, which is only non-empty after a catalog has been built.
        if (k + 5 >= states.length) return Vec3.ZERO;
        int count = catalog.system(system()).bodies().size();
        long key = id < count ? id : (1L << 32) | neighbours[id - count];
        UniverseRegistry.Entry entry = id < count ? UniverseRegistry.find(system(), id) : null;
        return entry == null ? sampled(key) : HugeStaffClient.preview(entry.planet(), sampled(key));
    }

    /** Feeds a staff state update into the trajectory of its body when it lies in the current system. */
    public static void staffState(HugeStaffStatePacket packet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(packet.planet());
        if (entry.system() != system()) return;
        // Staff updates carry their own tick, converted to seconds. Body keys are always in the
        // live set of the next packet, so this track is kept and later fed with server states too.
        TRACKS.computeIfAbsent((long) entry.body(), key -> new SnapshotTrajectory()).accept(packet.position(), packet.velocity(), packet.spin().tick() / 20.0);
        // Clears the cache so the new point is visible at the current simulation time.
        SAMPLED.clear();
        sampledTime = Double.NaN;
    }
    /**
     * Returns the raw velocity of the latest packet, not an interpolated one, and zero for
     * out-of-range ids including negative ones.
     */
    public static Vec3 bodyVelocity(int id) {
        UniversePacket remote = remote();
        if (remote != null) {
            int k = id * 6;
            double[] a = remote.bodies();
            return k >= 0 && k + 5 < a.length ? new Vec3(a[k + 3], a[k + 4], a[k + 5]) : Vec3.ZERO;
        }
        int k = id * 6;
        return k >= 0 && k + 5 < states.length
                ? new Vec3(states[k + 3], states[k + 4], states[k + 5])
                : Vec3.ZERO;
    }
    public static int[] neighbours() {
        UniversePacket remote = remote();
        return remote == null ? neighbours : remote.neighbours();
    }


    /**
     * A neighbour's entry sits after all visited bodies, so neighbour i is body(count + i); an
     * unlisted system yields the origin.
     */
    public static Vec3 systemCenter(int system) {
        for (int i = 0; i < neighbours().length; i++)
            if (neighbours()[i] == system)
                return body(catalog.system(system()).bodies().size() + i);
        return Vec3.ZERO;
    }

    /**
     * Extrapolates linearly from a single remote state using the local simulation time and time
     * scale. dt is clamped to half the time scale, and to at least 0.5 s: at scale 10 a gap of 8 s
     * is clamped to 5 s.
     */
    private static Vec3 remoteSample(double[] remoteBodies, int id, double time) {
        int k = id * 6;
        if (k < 0 || k + 5 >= remoteBodies.length) return Vec3.ZERO;
        double limit = 0.5 * Math.max(1.0, timeScale());
        double dt = Math.clamp(simulationTime() - time, -limit, limit);
        return new Vec3(
                remoteBodies[k] + remoteBodies[k + 3] * dt,
                remoteBodies[k + 1] + remoteBodies[k + 4] * dt,
                remoteBodies[k + 2] + remoteBodies[k + 5] * dt);
    }

    /**
     * Remote views look the star up by neighbour index in the remote stars array; the local path
     * samples the star track by its key.
     */
    public static Vec3 neighbourStarOffset(int system) {
        UniversePacket remote = remote();
        if (remote != null) {
            for (int i = 0; i < remote.neighbours().length; i++) if (remote.neighbours()[i] == system) return remoteSample(remote.stars(), i, remote.simulationTime());
            return Vec3.ZERO;
        }
        return sampled((2L << 32) | system);
    }
    /**
     * Before any snapshot it falls back to the render clock; both are in seconds and are scaled to
     * ticks.
     */
    public static double renderTick() { return (snapshot == null ? clock() : simulationTime()) * 20.0; }
    /**
     * The huge world needs its own body; otherwise the shown planet must be the active one and its
     * sub-level must exist.
     */
    public static boolean hasNativeFrame() {
        return ClientHugeWorld.enabled()
                ? ClientHugeWorld.body() != null
                : planet() == ClientSpaceState.activePlanet()
                        && renderBody() != null;
    }
    /**
     * Returns the cached sub-level until it is removed, then scans the level's sub-levels for the
     * one whose name matches the current planet's name exactly.
     */
    private static ClientSubLevel renderBody() {
        Minecraft mc = Minecraft.getInstance();
        if (renderBody != null && !renderBody.isRemoved()) return renderBody;
        if (mc.level == null) return null;
        ClientSubLevelContainer container =
                SubLevelContainer.getContainer(mc.level);
        if (container != null) for (var body : container.getAllSubLevels()) {
                if (body instanceof ClientSubLevel client && !body.isRemoved()
                        && Objects.equals(body.getName(), "Stellar Ascent - "
                        + PhysicalCube.planet(planet()).name()
                        + " [virtualized Simulated contraption]")) {
                    renderBody = client;
                    return client;
                }
            }
        return null;
    }
    /**
     * Uses the rendered pose of the body sub-level when one exists, falling back to the huge
     * world's orientation or PlanetMotion.
     */
    public static Quaterniond sceneOrientation(float partialTick) {
        if (ClientHugeWorld.local()) {
            ClientSubLevel body = ClientHugeWorld.body();
            return body == null
                    ? ClientHugeWorld.active().orientation()
                    : new Quaterniond(body.renderPose(partialTick).orientation());
        }
        ClientSubLevel body = renderBody();
        return body == null
                ? PlanetMotion.orientation(planet())
                : new Quaterniond(body.renderPose(partialTick).orientation());
    }
    /** Converts a scene point into the planet body's local block frame. */
    public static Vec3 sceneLocal(Vec3 scenePoint, float partialTick) {
        if (ClientHugeWorld.local())
            return ClientHugeWorld.vec(ClientHugeWorld.frame(partialTick).sceneToBody(ClientHugeWorld.vector(scenePoint)));
        ClientSubLevel body = renderBody();
        if (body == null) return PlanetMotion.worldToLocal(planet(), scenePoint);
        Vector3d local = body.renderPose(partialTick).transformPositionInverse(
                new Vector3d(scenePoint.x, scenePoint.y, scenePoint.z));
        BlockPos core = PlanetBodyFrame.toPlot(body, BlockPos.ZERO);
        return new Vec3(local.x - core.getX(), local.y - core.getY(), local.z - core.getZ());
    }
    /**
     * Transforms the core block's plot position forward through the render pose; it is the
     * counterpart of sceneLocal.
     */
    public static Vec3 sceneCenter(float partialTick) {
        if (ClientHugeWorld.local())
            return ClientHugeWorld.vec(ClientHugeWorld.frame(partialTick).bodyCenterInScene());
        ClientSubLevel body = renderBody();
        if (body == null) return PlanetMotion.center(planet());
        BlockPos core = PlanetBodyFrame.toPlot(body, BlockPos.ZERO);
        Vector3d center = body.renderPose(partialTick).transformPosition(
                new Vector3d(core.getX(), core.getY(), core.getZ()));
        return new Vec3(center.x, center.y, center.z);
    }
    /**
     * Dependent renderers and caches are cleared first, then this class's state, so nothing keeps
     * body indices or tracks from the previous universe.
     */
    public static void reset() {
        TerraformAtmospheres.resetClient();
        AsteroidVoxelRenderer.reset();
        NativeColumnGeometry.reset();
        DistantLightRenderer.reset();
        NucleusInstances.reset();
        HugeStaffClient.reset();
        StellarTelescope.reset();
        StellarCreatureClient.reset();
        snapshot = null;
        SIMULATION.reset();
        catalog = null;
        states = new double[0];
        neighbours = new int[0];
        TRACKS.clear();
        OBSERVER.reset();
        resetObserver = false;
        renderBody = null;
        FreeFlightCamera.reset();
        StellarRenderClock.reset();
        ClientImpacts.reset();
        ClientAsteroidScene.reset();
        ClientAsteroidBelt.reset();
        ClientHugeWorld.reset();
    }
}
