/*
 * Keeps the server-side and client-side poses of three bodies: the Aster planet and its Sun and
 * Moon companions. Each server tick activates the Sun and Moon as small proxy sub-levels and pins
 * Aster through a one-time frame install and a startup lock. The tick then copies Aster's physics
 * pose into POSITIONS and ORIENTATIONS and places the companions, either from the universe
 * catalog's saved orbital states or from circular analytic orbits shifted by how far each proxy
 * has drifted from its home. Sub-level identity, initialisation flags and the safe-lock anchor are
 * all stored in each sub-level's user data tag, so they persist with the sub-level. Clients read
 * poses from CLIENT_POSES, which only setClientState fills.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.SpaceEvents;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeNativeValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class CelestialSystem {
    /**
     * Ids double as indexes into POSITIONS, ORIENTATIONS and CLIENT_POSES, so each id must stay in
     * the range 0 to 2. The radius is in blocks: 192 for Aster, and the Sun and Moon values equal
     * 192 times SUN_TO_ASTER_RADIUS and MOON_TO_ASTER_RADIUS.
     */
    public enum Body {
        ASTER(0, "Aster", 192.0),
        SUN(1, "Sol", SUN_RADIUS),
        MOON(2, "Luna", MOON_RADIUS);

        private final int id;
        private final String name;
        private final double radius;

        Body(final int id, final String name, final double radius) {
            this.id = id;
            this.name = name;
            this.radius = radius;
        }

        public int id() { return this.id; }
        public String displayName() { return this.name; }
        public double radius() { return this.radius; }

        /**
         * Any id other than 1 or 2, including negative or out-of-range ids, falls back to ASTER.
         */
        public static Body byId(final int id) {
            return id == 1 ? SUN : id == 2 ? MOON : ASTER;
        }
    }

    /**
     * Written into each body's user data tag as the lowercase enum name ("aster", "sun", "moon"),
     * which is what massData matches on.
     */
    public static final String BODY_TAG = "StellarAscentCelestialBody";
    /**
     * Present on Aster's tag once the startup lock in serverTick has released.
     * installSurfaceReferenceFrame removes it so that the lock runs again.
     */
    private static final String STARTUP_COMPLETE_TAG = "StellarAscentOrbitalStartupComplete";
    private static final String SURFACE_FRAME_TAG = "StellarAscentFloatingOriginFrameV5";
    /**
     * The boolean under this key marks a body as locked. The same key with the suffixes X, Y, Z,
     * QX, QY, QZ and QW holds the anchor pose.
     */
    private static final String SAFE_LOCK_TAG = "StellarAscentSafePhysicsLock";
    public static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Equals EARTH_RADIUS_KM / 192 (6371 / 192 = 33.1823), so Aster's 192-block radius stands for
     * the Earth radius.
     */
    public static final double KM_PER_BLOCK = 33.182291666666664;
    public static final double SUN_RADIUS = 20966.00219745723;
    public static final double MOON_RADIUS = 52.35925286454246;
    public static final double SUN_TO_ASTER_RADIUS = 109.19792811175641;
    public static final double MOON_TO_ASTER_RADIUS = 0.27270444200282534;
    /**
     * Distances here are in blocks. For example, 4,508,364.6 blocks times 33.1823 km per block is
     * about 1.496e8 km.
     */
    public static final double ASTRONOMICAL_UNIT = 4.508364648312666E06;
    public static final double MOON_DISTANCE = 11584.492230419088;
    public static final double AXIAL_TILT_RADIANS = Math.toRadians(23.439281);
    public static final double LUNAR_INCLINATION_RADIANS = Math.toRadians(5.145);
    /**
     * Equals PLANET_ORBIT_SECONDS / TICK_SECONDS: 438000 / 0.05 = 8,760,000 ticks.
     */
    public static final double PLANET_ORBIT_TICKS = 8.76E06;
    public static final double MOON_ORBIT_TICKS = 655719.864;
    public static final double LIGHT_SPEED_BLOCKS_PER_TICK = 32524.96420806781;

    private static final double TICK_SECONDS = 0.05;
    private static final double PLANET_ORBIT_SECONDS = 438000.0;
    private static final double SUN_TO_PLANET_MASS = 332_946.0;
    private static final double MOON_TO_PLANET_MASS = 0.0123000371;
    private static final double PLANET_VIRTUAL_MASS = 75_000_000.0;
    public static final String CELESTIAL_PROXY_FRAME_TAG = "StellarAscentLocalCelestialProxyV4";
    private static final double PROXY_TO_UNIVERSE_SCALE = 4_096.0;
    /**
     * Kepler's third law gives mu = 4π²a³/T², using a = ASTRONOMICAL_UNIT in blocks and T =
     * PLANET_ORBIT_SECONDS.
     */
    private static final double SUN_MU = 4.0 * Math.PI * Math.PI * Math.pow(ASTRONOMICAL_UNIT, 3.0) /
            (PLANET_ORBIT_SECONDS * PLANET_ORBIT_SECONDS);
    /**
     * Divides mu by the Sun's mass in planet-mass units, 75e6 × 332946, which is the same product
     * as mass(SUN).
     */
    private static final double GRAVITATIONAL_CONSTANT = SUN_MU / (PLANET_VIRTUAL_MASS * SUN_TO_PLANET_MASS);
    /**
     * Circumference over period: 2π × 4,508,364.6 / 438000 ≈ 64.673 blocks per second.
     * MOON_ORBIT_SPEED follows the same rule: 2π × 11584.49 / (655719.864 × 0.05) ≈ 2.2201.
     */
    private static final double PLANET_ORBIT_SPEED = 64.67326602211418;
    private static final double MOON_ORBIT_SPEED = 2.2200794994767854;
    /**
     * Spins are in radians per second. The Sun's spin angle is computed as gameTime × TICK_SECONDS
     * × SUN_SPIN.
     */
    private static final double PLANET_SPIN = 0.005235987755982988;
    private static final double MOON_SPIN = 0.000191642365959485;
    private static final double SUN_SPIN = 0.00020630369408916426;
    /**
     * Caches the sub-level UUIDs of the Sun and Moon. Aster is never stored here. The cache is
     * filled lazily from CelestialSubLevelData and cleared by reset.
     */
    private static final Map<Body, UUID> BODY_IDS = new EnumMap<>(Body.class);
    /**
     * Set only around allocateNewSubLevel, so that massData, when it runs on this thread during
     * allocation, can answer before the body's tag exists.
     */
    private static final ThreadLocal<Body> ALLOCATING_BODY = new ThreadLocal<>();
    /**
     * Server-side positions, indexed by Body.id(). The defaults match reset: Aster at the origin,
     * the Sun one AU along -x, and the Moon at MOON_DISTANCE along +x.
     */
    private static final Vec3[] POSITIONS = {
            Vec3.ZERO,
            new Vec3(-ASTRONOMICAL_UNIT, 0.0, 0.0),
            new Vec3(MOON_DISTANCE, 0.0, 0.0)
    };
    /**
     * Mutable quaternions that are updated in place. orientation() hands out copies so callers
     * cannot change them.
     */
    private static final Quaterniond[] ORIENTATIONS = {
            new Quaterniond(), new Quaterniond(), new Quaterniond()
    };
    /**
     * Client-side poses with the same defaults. Each slot is replaced as a whole RigidPose by
     * setClientState, never mutated.
     */
    private static final AtomicReferenceArray<RigidPose> CLIENT_POSES = new AtomicReferenceArray<>(new RigidPose[]{
            new RigidPose(0.0, 0.0, 0.0, new Quaterniond()),
            new RigidPose(-ASTRONOMICAL_UNIT, 0.0, 0.0, new Quaterniond()),
            new RigidPose(MOON_DISTANCE, 0.0, 0.0, new Quaterniond())
    });
    private static final double LOCAL_PROXY_SOLVER_MASS = 1_000.0;
    /**
     * Both proxies use the same small solver mass. Their real masses come from mass() and
     * estimatedMass().
     */
    private static final MassData SUN_MASS = new CelestialMassData(LOCAL_PROXY_SOLVER_MASS, 1.5);
    private static final MassData MOON_MASS = new CelestialMassData(LOCAL_PROXY_SOLVER_MASS, 1.5);
    /**
     * Counts ticks since Aster last left a startup or frame reset, capped at 200.
     */
    private static int stableAsterTicks;
    /**
     * Counts consecutive startup ticks in which no player is held and every player is bound.
     * Startup completes when it reaches 5.
     */
    private static int postSpawnSettleTicks;

    private CelestialSystem() {
    }

    /**
     * When no catalog is loaded, every body is treated as alive. The planet argument is read only
     * for ASTER.
     */
    public static boolean isUniverseBodyAlive(Body kind, int planet) {
        UniverseCatalog catalog = UniverseRegistry.catalog();
        if (catalog == null) return true;
        if (kind == Body.ASTER) {
            UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
            return ImpactRuntime.alive(e.system(), e.body());
        }
        // The Sun is body 0 of system 0. The Moon is found by searching that system for a body
        // named "Luna", and the method returns false if none exists.
        if (kind == Body.SUN) return ImpactRuntime.alive(0, 0);
        var bodies = catalog.system(0).bodies();
        for (int i = 0; i < bodies.size(); i++)
            if (bodies.get(i).name().equals("Luna")) return ImpactRuntime.alive(0, i);
        return false;
    }

    /**
     * The order of steps matters. Companions are activated first so that body() can resolve them.
     * Aster's frame is installed before the startup check, because installing it clears the
     * startup flag. Safe lock and state sync run last.
     */
    @SubscribeEvent
    public static void serverTick(final ServerTickEvent.Pre event) {
        // The whole system is skipped in the huge-world format and during native validation.
        if (HugeWorldFormat.enabled(event.getServer())) return;
        if (HugeNativeValidation.enabled()) return;
        final ServerLevel level = event.getServer().overworld();
        if (level == null) return;

        // activateCompanion returns early once a live sub-level exists, so allocation happens only
        // when a proxy is missing or removed.
        activateCompanion(level, Body.SUN);
        activateCompanion(level, Body.MOON);

        final ServerSubLevel aster = PlanetSubLevels.body(level, 0);
        if (aster == null || aster.isRemoved()) {
            // Without an Aster sub-level, keep it at the origin and move the companions analytically.
            POSITIONS[Body.ASTER.id()] = Vec3.ZERO;
            ORIENTATIONS[Body.ASTER.id()].identity();
            PlanetMotion.setPose(0, 0.0, 0.0, 0.0, new Quaterniond());
            updateAnalyticalCompanions(level);
            // Keeps Aster's identity pose in PlanetMotion as well, so client sync sees the same
            // origin.
            stableAsterTicks = Math.min(stableAsterTicks + 1, 200);
            postSpawnSettleTicks = 0;
            return;
        }

        initializeBody(aster, Body.ASTER);
        // Returns true only on the tick when the frame is actually installed. Every player on
        // planet 0 who is not in transit is then put back into a spawn hold.
        if (installSurfaceReferenceFrame(aster)) {
            for (ServerPlayer player : level.players()) {
                if (UniverseTravel.planet(player) == 0 && !UniverseTravel.transit(player))
                    SpaceEvents.beginSurfaceSpawnHold(player);
            }
            StellarAscent.LOGGER.info(
                    "Installed Aster's axis-aligned moving surface frame and restarted spawn synchronization");
        }
        // A null tag counts as "startup not complete".
        CompoundTag asterTag = aster.getUserDataTag();
        if (asterTag == null || !asterTag.getBoolean(STARTUP_COMPLETE_TAG)) {
            for (ServerPlayer player : level.players()) {
                // Players on planet 0 who are not in transit and not already held, but whose cube
                // distance exceeds 4448, are put into a spawn hold.
                if (UniverseTravel.planet(player) == 0 && !UniverseTravel.transit(player) &&
                        !player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold") &&
                        PhysicalCube.cubeDistance(player.getX(), player.getY(), player.getZ()) > 4_448.0) {
                    SpaceEvents.beginSurfaceSpawnHold(player);
                    StellarAscent.LOGGER.info("Recovered {} from an incomplete Aster startup",
                            player.getGameProfile().getName());
                }
            }
            // Hold Aster in place until every player is attached and no spawn hold remains
            // for several consecutive ticks, then mark startup complete.
            boolean playerHeld = level.players().isEmpty() || level.players().stream().anyMatch(player ->
                    player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold"));
            // An empty server counts as held and as not attached, so startup can never complete
            // without players.
            boolean playerAttached = !level.players().isEmpty() && level.players().stream().allMatch(
                    PlanetPlayerFrame::isBound);
            // During startup Aster is teleported back to the origin every tick, and the companions
            // are not recomputed on these ticks.
            stabilizeLocalAster(aster);
            updateState(level);
            stableAsterTicks = 0;
            // Any held or unbound tick restarts the five-tick count.
            if (playerHeld || !playerAttached) {
                postSpawnSettleTicks = 0;
                return;
            }
            // The pre-increment makes the fifth consecutive qualifying tick fall through. Ticks
            // one to four return here.
            if (++postSpawnSettleTicks < 5) return;
            // The tag is re-read because stabilizeLocalAster and earlier steps may have replaced
            // it.
            asterTag = aster.getUserDataTag();
            if (asterTag == null) asterTag = new CompoundTag();
            asterTag.putBoolean(STARTUP_COMPLETE_TAG, true);
            aster.setUserDataTag(asterTag);
            postSpawnSettleTicks = 0;
            StellarAscent.LOGGER.info("Released Aster's startup lock in its stable floating-origin orbital frame");
        }
        // After startup, applySafeLock pins Aster to its anchor every tick if the lock is set. It
        // does nothing otherwise.
        applySafeLock(aster);
        updateState(level);
        updateAnalyticalCompanions(level);
        stableAsterTicks = Math.min(stableAsterTicks + 1, 200);
    }

    /**
     * Restores the default server poses and drops cached ids so they are re-read from saved data.
     * It does not touch CLIENT_POSES or PlanetMotion.
     */
    public static void reset() {
        BODY_IDS.clear();
        POSITIONS[Body.ASTER.id()] = Vec3.ZERO;
        POSITIONS[Body.SUN.id()] = new Vec3(-ASTRONOMICAL_UNIT, 0.0, 0.0);
        POSITIONS[Body.MOON.id()] = new Vec3(MOON_DISTANCE, 0.0, 0.0);
        for (Quaterniond orientation : ORIENTATIONS) orientation.identity();
        stableAsterTicks = 0;
        postSpawnSettleTicks = 0;
    }

    /**
     * Always rewrites BODY_TAG. The teleport runs once per body, and runs again for a Sun or Moon
     * that lacks the proxy-frame flag.
     */
    public static void initializeBody(final ServerSubLevel body, final Body kind) {
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) tag = new CompoundTag();
        tag.putString(BODY_TAG, kind.name().toLowerCase());
        if (!tag.getBoolean("StellarAscentOrbitalInitialised") ||
                (kind != Body.ASTER && !tag.getBoolean(CELESTIAL_PROXY_FRAME_TAG))) {
            final RigidBodyHandle handle = RigidBodyHandle.of(body);
            if (handle != null && handle.isValid()) {
                final Vec3 position = proxyHome(kind);
                final Quaterniond orientation = initialOrientation(kind);
                // Moves the body to its proxy home. Adding (0 − current) to each velocity leaves
                // it at rest.
                handle.teleport(new Vector3d(position.x, position.y, position.z), orientation);
                final Vector3d desired = new Vector3d();
                final Vector3d linear = handle.getLinearVelocity(new Vector3d());
                final Vector3d angular = new Vector3d();
                final Vector3d currentAngular = handle.getAngularVelocity(new Vector3d());
                handle.addLinearAndAngularVelocity(desired.sub(linear), angular.sub(currentAngular));
            }
            // The flags are set even when no valid handle was found, so a later call will not
            // repeat the teleport.
            tag.putBoolean("StellarAscentOrbitalInitialised", true);
            if (kind != Body.ASTER) tag.putBoolean(CELESTIAL_PROXY_FRAME_TAG, true);
            StellarAscent.LOGGER.info("Initialised {} as a free celestial body", kind.displayName());
        }
        body.setUserDataTag(tag);
    }

    /**
     * Returns false both when the frame flag is already present and when no valid handle exists.
     * In the second case the tag is left unchanged, so the install is retried on the next tick.
     */
    private static boolean installSurfaceReferenceFrame(final ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) tag = new CompoundTag();
        if (tag.getBoolean(SURFACE_FRAME_TAG)) return false;

        final RigidBodyHandle handle = RigidBodyHandle.of(body);
        if (handle == null || !handle.isValid()) return false;
        handle.teleport(new Vector3d(), new Quaterniond());
        final Vector3d linear = handle.getLinearVelocity(new Vector3d());
        final Vector3d angular = handle.getAngularVelocity(new Vector3d());
        // The negated velocity is added only when every component is finite. A NaN or infinite
        // value would carry through the addition.
        if (finite(linear.x) && finite(linear.y) && finite(linear.z) &&
                finite(angular.x) && finite(angular.y) && finite(angular.z)) {
            handle.addLinearAndAngularVelocity(linear.negate(), angular.negate());
        }

        tag.putBoolean(SURFACE_FRAME_TAG, true);
        // Run the startup lock again in the new frame.
        tag.remove(STARTUP_COMPLETE_TAG);
        body.setUserDataTag(tag);
        // The in-memory pose, PlanetMotion and both counters are reset together with the physics
        // body, so later reads start from the new frame.
        POSITIONS[Body.ASTER.id()] = Vec3.ZERO;
        ORIENTATIONS[Body.ASTER.id()].identity();
        PlanetMotion.setPose(0, 0.0, 0.0, 0.0, new Quaterniond());
        stableAsterTicks = 0;
        postSpawnSettleTicks = 0;
        return true;
    }

    /**
     * Writes the server pose and the PlanetMotion pose even when no valid handle exists.
     */
    private static void stabilizeLocalAster(final ServerSubLevel body) {
        final RigidBodyHandle handle = RigidBodyHandle.of(body);
        final Quaterniond orientation = initialOrientation(Body.ASTER);
        if (handle != null && handle.isValid()) {
            handle.teleport(new Vector3d(), orientation);
            final Vector3d linear = handle.getLinearVelocity(new Vector3d());
            final Vector3d angular = handle.getAngularVelocity(new Vector3d());
            if (finite(linear.x) && finite(linear.y) && finite(linear.z) &&
                    finite(angular.x) && finite(angular.y) && finite(angular.z)) {
                handle.addLinearAndAngularVelocity(linear.negate(), angular.negate());
            }
        }
        POSITIONS[Body.ASTER.id()] = Vec3.ZERO;
        ORIENTATIONS[Body.ASTER.id()].set(orientation);
        PlanetMotion.setPose(0, 0.0, 0.0, 0.0, orientation);
    }

    /**
     * Returns the live sub-level for a Sun or Moon, creating one if needed. It returns null only
     * when the level has no sub-level container.
     */
    private static ServerSubLevel activateCompanion(final ServerLevel level, final Body kind) {
        ServerSubLevel body = body(level, kind);
        if (body != null && !body.isRemoved()) return body;

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        // The UUID comes from persistent level data, so a companion created in an earlier session
        // is found again by getSubLevel.
        final CelestialSubLevelData data = level.getDataStorage().computeIfAbsent(
                CelestialSubLevelData.FACTORY, "stellarascent_celestial_sublevels");
        final UUID id = data.id(kind);
        BODY_IDS.put(kind, id);
        body = container.getSubLevel(id);
        if (body == null) {
            final Vec3 p = proxyHome(kind);
            // The thread-local is cleared in finally, so an exception during allocation cannot
            // leave a stale body kind for later massData calls.
            ALLOCATING_BODY.set(kind);
            try {
                body = container.allocateNewSubLevel(new Pose3d(new Vector3d(p.x, p.y, p.z),
                        initialOrientation(kind), new Vector3d(), new Vector3d(1.0)));
            } finally {
                ALLOCATING_BODY.remove();
            }
            // A freshly allocated body gets its own UUID. That UUID is written to both the cache
            // and the saved data, replacing the unresolved one.
            BODY_IDS.put(kind, body.getUniqueId());
            data.replace(kind, body.getUniqueId());
        }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) tag = new CompoundTag();
        tag.putString(BODY_TAG, kind.name().toLowerCase());
        body.setUserDataTag(tag);
        body.setName("Stellar Ascent - " + kind.displayName());
        // The setup below runs each time the body is (re)acquired. ensureProxy and initializeBody
        // skip their heavy parts once their flags are set.
        ensureProxy(body, kind);
        body.buildMassTracker();
        // A forced-load ticket keeps the proxy loaded independently of players.
        container.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        initializeBody(body, kind);
        return body;
    }

    /**
     * Builds a 3×3×3 cube of 27 light blocks around the plot's local origin, creating the centre
     * chunk first if it is missing. It runs once per body, guarded by the proxy flag.
     */
    private static void ensureProxy(final ServerSubLevel body, final Body kind) {
        CompoundTag tag = body.getUserDataTag();
        if (tag != null && tag.getBoolean("StellarAscentCelestialProxy")) return;
        final ChunkPos center = body.getPlot().getCenterChunk();
        final ChunkPos index = body.getPlot().toLocal(center);
        if (body.getPlot().getChunk(index) == null) body.getPlot().newEmptyChunk(center);
        final EmbeddedPlotLevelAccessor local = body.getPlot().getEmbeddedLevelAccessor();
        final BlockState state = Blocks.LIGHT.defaultBlockState();
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    local.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS, 0);
        // Bounds are refreshed after the block edits so that the new blocks are counted in the
        // plot and global extents.
        body.getPlot().updateBoundingBox();
        body.forceUpdateGlobalBounds();
        if (tag == null) tag = new CompoundTag();
        tag.putBoolean("StellarAscentCelestialProxy", true);
        body.setUserDataTag(tag);
    }

    /**
     * A pose with any non-finite component is ignored, and the last good values stay in place.
     */
    private static void updateState(final ServerLevel level) {
        final ServerSubLevel body = body(level, Body.ASTER);
        if (body == null || body.isRemoved()) {
            return;
        }
        final Pose3d pose = body.logicalPose();
        if (finite(pose.position().x()) && finite(pose.position().y()) && finite(pose.position().z()) &&
                finite(pose.orientation().x()) && finite(pose.orientation().y()) &&
                finite(pose.orientation().z()) && finite(pose.orientation().w())) {
            // The stored position is the terrain origin from PlanetBodyFrame, not the raw pose
            // position.
            final Vec3 terrainOrigin = PlanetBodyFrame.origin(body);
            POSITIONS[Body.ASTER.id()] = terrainOrigin;
            // The stored copy is normalised. PlanetMotion receives the pose orientation as it is.
            ORIENTATIONS[Body.ASTER.id()].set(pose.orientation()).normalize();
            PlanetMotion.setPose(0, terrainOrigin.x, terrainOrigin.y, terrainOrigin.z, pose.orientation());
        }
    }

    /**
     * Places the Sun and Moon relative to Aster. With a catalog it uses saved orbital states.
     * Without one it uses circular orbits driven by game time.
     */
    private static void updateAnalyticalCompanions(final ServerLevel level) {
        if (UniverseRegistry.catalog() != null) {
            UniverseSavedData saved = UniverseSavedData.get(level);
            UniverseRegistry.Entry home = UniverseRegistry.entry(0);
            OrbitalGravity.State center = saved.body(0, home.body());
            // Combines Aster's current orientation with the inverse of the surface-to-cosmic
            // rotation at the current game time, to carry catalog offsets into this frame.
            Quaterniond rotation = new Quaterniond(PlanetMotion.orientation(0))
                    .mul(UniverseFrames.surfaceToCosmic(0, level.getGameTime()).conjugate());
            for (Body kind : new Body[]{Body.SUN, Body.MOON}) {
                int index = 0;
                // If no body named "Luna" exists, index stays 0 and the Moon takes the Sun's
                // state.
                if (kind == Body.MOON)
                    for (int i = 0; i < saved.catalog().systems().getFirst().bodies().size(); i++)
                        if (saved.catalog().systems().getFirst().bodies().get(i).name().equals("Luna"))
                            { index = i; break; }
                OrbitalGravity.State s = saved.body(0, index);
                Vector3d relative = rotation.transform(new Vector3d(
                        s.x() - center.x(), s.y() - center.y(), s.z() - center.z())).mul(ASTRONOMICAL_UNIT);
                POSITIONS[kind.id()] = position(Body.ASTER).add(relative.x, relative.y, relative.z);
            }
            // In catalog mode the companions' orientations are not updated.
            return;
        }
        final Vec3 aster = position(Body.ASTER);
        // The angle runs from 0 to 2π over PLANET_ORBIT_TICKS. At game time 2,190,000 the angle is
        // π/2, which puts the Sun at (−0, 0, −AU).
        final double annualAngle = Math.TAU * (level.getGameTime() % PLANET_ORBIT_TICKS) / PLANET_ORBIT_TICKS;
        // The Sun is placed relative to the world origin. The Moon, below, is placed relative to
        // Aster's current position.
        final Vec3 nominalSun = new Vec3(
                -Math.cos(annualAngle) * ASTRONOMICAL_UNIT,
                0.0,
                -Math.sin(annualAngle) * ASTRONOMICAL_UNIT);
        final double lunarAngle = Math.TAU * (level.getGameTime() % MOON_ORBIT_TICKS) / MOON_ORBIT_TICKS;
        // The orbital y/z component is tipped by the inclination. At lunarAngle π/2 the Moon sits
        // MOON_DISTANCE × sin(5.145°) ≈ 1039 blocks above Aster's plane.
        final double plane = Math.sin(lunarAngle) * MOON_DISTANCE;
        final Vec3 nominalMoon = aster.add(
                Math.cos(lunarAngle) * MOON_DISTANCE,
                plane * Math.sin(LUNAR_INCLINATION_RADIANS),
                plane * Math.cos(LUNAR_INCLINATION_RADIANS));
        POSITIONS[Body.SUN.id()] = withProxyOffset(level, Body.SUN, nominalSun);
        POSITIONS[Body.MOON.id()] = withProxyOffset(level, Body.MOON, nominalMoon);
        // The Sun's spin angle is gameTime × 0.05 × SUN_SPIN radians about y. The Moon's spin is
        // −lunarAngle, so it makes one turn per orbit.
        ORIENTATIONS[Body.SUN.id()].identity().rotateY(level.getGameTime() * TICK_SECONDS * SUN_SPIN);
        ORIENTATIONS[Body.MOON.id()].identity().rotateX(LUNAR_INCLINATION_RADIANS).rotateY(-lunarAngle);
    }

    private static boolean finite(final double value) {
        return Double.isFinite(value);
    }

    private static boolean finite(final Vec3 value) {
        return finite(value.x) && finite(value.y) && finite(value.z);
    }

    /**
     * The proxies sit 128 blocks either side of the origin, with the Sun on −x to match its
     * default position in POSITIONS.
     */
    private static Vec3 proxyHome(final Body body) {
        return switch (body) {
            case ASTER -> Vec3.ZERO;
            case SUN -> new Vec3(-128.0, 0.0, 0.0);
            case MOON -> new Vec3(128.0, 0.0, 0.0);
        };
    }

    /**
     * Scales the proxy's drift from home by 4096. For example, a Moon proxy at (130, 0, −1) has
     * offset (2, 0, −1), which adds (8192, 0, −4096) to the nominal position. A missing proxy or a
     * non-finite offset returns the nominal position.
     */
    private static Vec3 withProxyOffset(
            final ServerLevel level, final Body kind, final Vec3 nominal
    ) {
        final ServerSubLevel proxy = body(level, kind);
        if (proxy == null || proxy.isRemoved()) return nominal;
        final var p = proxy.logicalPose().position();
        final Vec3 home = proxyHome(kind);
        final Vec3 offset = new Vec3(p.x() - home.x, p.y() - home.y, p.z() - home.z);
        return finite(offset) ? nominal.add(offset.scale(PROXY_TO_UNIVERSE_SCALE)) : nominal;
    }

    /**
     * Masses in planet-mass units: Sun = 75e6 × 332946 = 2.497095e13, and Moon = 75e6 ×
     * 0.0123000371 ≈ 922502.78.
     */
    private static double mass(final Body body) {
        return switch (body) {
            case ASTER -> PLANET_VIRTUAL_MASS;
            case SUN -> 2.497095E13;
            case MOON -> 922502.7825;
        };
    }

    private static Vec3 initialPosition(final Body body) {
        final Vec3 aster = position(Body.ASTER);
        return switch (body) {
            case ASTER -> aster;
            case SUN -> aster.add(-ASTRONOMICAL_UNIT, 0.0, 0.0);
            case MOON -> aster.add(MOON_DISTANCE, 0.0, 0.0);
        };
    }

    /**
     * Velocities are in blocks per second along +z. The Moon's speed is Aster's speed plus its own
     * orbital speed, tilted into y by the inclination.
     */
    private static Vector3d initialVelocity(final Body body) {
        return switch (body) {
            case ASTER -> new Vector3d(0.0, 0.0, PLANET_ORBIT_SPEED);
            case SUN -> new Vector3d();
            case MOON -> new Vector3d(
                    0.0,
                    MOON_ORBIT_SPEED * Math.sin(LUNAR_INCLINATION_RADIANS),
                    PLANET_ORBIT_SPEED + MOON_ORBIT_SPEED * Math.cos(LUNAR_INCLINATION_RADIANS));
        };
    }

    /**
     * Returns a new identity quaternion on each call, so callers may mutate the result.
     */
    private static Quaterniond initialOrientation(final Body body) {
        return new Quaterniond();
    }

    private static Vector3d initialAngularVelocity(final Body body) {
        return switch (body) {
            case ASTER -> new Vector3d();
            case SUN -> new Vector3d(0.0, SUN_SPIN, 0.0);
            case MOON -> new Vector3d(0.0, MOON_SPIN, 0.0);
        };
    }

    /**
     * Aster comes from PlanetSubLevels. The Sun and Moon resolve through the UUID cache, which
     * falls back to saved data and creates that data if absent. Returns null when the level has no
     * container.
     */
    public static ServerSubLevel body(final ServerLevel level, final Body kind) {
        if (kind == Body.ASTER) return PlanetSubLevels.body(level, 0);
        UUID id = BODY_IDS.get(kind);
        if (id == null) {
            final CelestialSubLevelData data = level.getDataStorage().computeIfAbsent(
                    CelestialSubLevelData.FACTORY, "stellarascent_celestial_sublevels");
            id = data.id(kind);
            BODY_IDS.put(kind, id);
        }
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getSubLevel(id);
    }

    /**
     * The allocating thread-local takes priority. Otherwise the body's BODY_TAG decides, and
     * untagged or unrecognised sub-levels get null.
     */
    public static MassData massData(final ServerSubLevel body) {
        final Body allocating = ALLOCATING_BODY.get();
        if (allocating != null) {
            return allocating == Body.SUN ? SUN_MASS : allocating == Body.MOON
                    ? MOON_MASS : VirtualPlanetMassData.INSTANCE;
        }
        final CompoundTag tag = body.getUserDataTag();
        if (tag == null) {
            return null;
        }
        final String kind = tag.getString(BODY_TAG);
        if ("aster".equals(kind)) {
            return VirtualPlanetMassData.INSTANCE;
        }
        if ("sun".equals(kind)) {
            return SUN_MASS;
        }
        if ("moon".equals(kind)) {
            return MOON_MASS;
        }
        return null;
    }

    /**
     * True only for sub-levels that massData recognises: those being allocated as a body or tagged
     * "aster", "sun" or "moon".
     */
    public static boolean isCelestial(final ServerSubLevel body) {
        return massData(body) != null;
    }

    /** Toggles the safe physics lock for a celestial body.
     *  Returns the new lock state (true = locked). */
    public static boolean toggleSafeLock(final ServerSubLevel body) {
        // Unlocking removes only the flag. The stored anchor stays, but every reader checks the
        // flag first, and the next lock overwrites the anchor.
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) tag = new CompoundTag();
        final boolean locked = !tag.getBoolean(SAFE_LOCK_TAG);
        if (locked) {
            // Engage lock at the current logical pose
            final Pose3d pose = body.logicalPose();
            tag.putBoolean(SAFE_LOCK_TAG, true);
            tag.putDouble(SAFE_LOCK_TAG + "X",  pose.position().x());
            tag.putDouble(SAFE_LOCK_TAG + "Y",  pose.position().y());
            tag.putDouble(SAFE_LOCK_TAG + "Z",  pose.position().z());
            tag.putDouble(SAFE_LOCK_TAG + "QX", pose.orientation().x());
            tag.putDouble(SAFE_LOCK_TAG + "QY", pose.orientation().y());
            tag.putDouble(SAFE_LOCK_TAG + "QZ", pose.orientation().z());
            tag.putDouble(SAFE_LOCK_TAG + "QW", pose.orientation().w());
        } else {
            tag.remove(SAFE_LOCK_TAG);
        }
        body.setUserDataTag(tag);
        if (locked) applySafeLock(body);
        return locked;
    }

    /** Returns true if the celestial body is currently held in the safe physics lock. */
    public static boolean isSafeLocked(final ServerSubLevel body) {
        // A missing tag counts as unlocked.
        final CompoundTag tag = body.getUserDataTag();
        return tag != null && tag.getBoolean(SAFE_LOCK_TAG);
    }

    /** Translates the safe lock anchor for a celestial body by a delta in physics coordinates. */
    public static void translateSafeLock(final ServerSubLevel body, final Vector3d delta) {
        // Only the position anchor moves. The body itself moves on the next applySafeLock, which
        // serverTick calls every tick for Aster.
        final CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean(SAFE_LOCK_TAG)) return;
        tag.putDouble(SAFE_LOCK_TAG + "X", tag.getDouble(SAFE_LOCK_TAG + "X") + delta.x);
        tag.putDouble(SAFE_LOCK_TAG + "Y", tag.getDouble(SAFE_LOCK_TAG + "Y") + delta.y);
        tag.putDouble(SAFE_LOCK_TAG + "Z", tag.getDouble(SAFE_LOCK_TAG + "Z") + delta.z);
        body.setUserDataTag(tag);
    }

    /** Teleports a safe-locked body back to its stored pose and cancels its velocity. */
    public static void applySafeLock(final ServerSubLevel body) {
        // A body without the flag or without a valid handle is left alone.
        final CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean(SAFE_LOCK_TAG)) return;
        final RigidBodyHandle handle = RigidBodyHandle.of(body);
        if (handle == null || !handle.isValid()) return;
        final Vector3d position = new Vector3d(
                tag.getDouble(SAFE_LOCK_TAG + "X"),
                tag.getDouble(SAFE_LOCK_TAG + "Y"),
                tag.getDouble(SAFE_LOCK_TAG + "Z"));
        final Quaterniond orientation = new Quaterniond(
                tag.getDouble(SAFE_LOCK_TAG + "QX"),
                tag.getDouble(SAFE_LOCK_TAG + "QY"),
                tag.getDouble(SAFE_LOCK_TAG + "QZ"),
                tag.getDouble(SAFE_LOCK_TAG + "QW"));
        // An anchor with non-finite values or a near-zero quaternion (squared length below 1e-8)
        // is skipped rather than normalised, so the body is not teleported to a degenerate pose.
        if (!finite(position.x) || !finite(position.y) || !finite(position.z) ||
                !finite(orientation.x) || !finite(orientation.y) ||
                !finite(orientation.z) || !finite(orientation.w) ||
                orientation.lengthSquared() < 1.0e-8) return;
        handle.teleport(position, orientation.normalize());
        final Vector3d linear = handle.getLinearVelocity(new Vector3d());
        final Vector3d angular = handle.getAngularVelocity(new Vector3d());
        if (finite(linear.x) && finite(linear.y) && finite(linear.z) &&
                finite(angular.x) && finite(angular.y) && finite(angular.z)) {
            handle.addLinearAndAngularVelocity(linear.negate(), angular.negate());
        }
    }

    /**
     * Aster's mass comes from VirtualPlanetMassData. The Sun and Moon use the fixed table in
     * mass().
     */
    public static double estimatedMass(final Body body) {
        return body == Body.ASTER ? VirtualPlanetMassData.estimatedMass() : mass(body);
    }

    /**
     * Maps a universe-space target to proxy space, reversing withProxyOffset. For example, a
     * target 4096 blocks past the Moon's current position along x becomes the proxy's position
     * plus 1 along x. A missing proxy returns its home.
     */
    public static Vec3 proxyTarget(final ServerLevel level, final Body kind, final Vec3 visualTarget) {
        if (kind == Body.ASTER) return visualTarget;
        final ServerSubLevel proxy = body(level, kind);
        if (proxy == null) return proxyHome(kind);
        final var p = proxy.logicalPose().position();
        final Vec3 currentProxy = new Vec3(p.x(), p.y(), p.z());
        return currentProxy.add(visualTarget.subtract(position(kind))
                .scale(1.0 / PROXY_TO_UNIVERSE_SCALE));
    }

    public static Vec3 position(final Body body) {
        // The server returns the shared stored Vec3. The client builds a new Vec3 from its
        // RigidPose slot.
        if (EffectiveSide.get().isServer()) {
            return POSITIONS[body.id()];
        }
        final RigidPose p = CLIENT_POSES.get(body.id());
        return new Vec3(p.x(), p.y(), p.z());
    }

    public static Quaterniond orientation(final Body body) {
        return EffectiveSide.get().isServer()
                ? new Quaterniond(ORIENTATIONS[body.id()]) : CLIENT_POSES.get(body.id()).orientation();
    }

    /**
     * Poses that RigidPose.valid rejects are dropped, and the previous client pose stays in place.
     */
    public static void setClientState(final Body body, final double x, final double y, final double z, final Quaterniondc orientation) {
        if (!RigidPose.valid(x, y, z, orientation)) {
            return;
        }
        CLIENT_POSES.set(body.id(), new RigidPose(x, y, z, orientation));
        // Aster's pose is also forwarded to PlanetMotion's client state, which mirrors the
        // server-side setPose calls.
        if (body == Body.ASTER) {
            PlanetMotion.setClientPose(0, x, y, z, orientation);
        }
    }

    /**
     * Gives the unit vector from the observer to the body, using whichever side's positions
     * position() selects.
     */
    public static Vec3 sunDirection(final Vec3 observer) {
        return position(Body.SUN).subtract(observer).normalize();
    }

    public static Vec3 moonDirection(final Vec3 observer) {
        return position(Body.MOON).subtract(observer).normalize();
    }
}
