/*
 * Streams huge-world planet terrain on the server through a lazily created static runtime. Each
 * Window is one planet surface patch: a native scene in one of 64 grid slots, a pager publishing
 * pages into it and a collision pager staging bytes for ships. Players are Travellers holding an
 * active and a pending window, handed over by prepare, sendPrepare, the client's acknowledge and
 * commit, while movement waits on collision receipts. The level tick pumps caches and windows,
 * steers unpiloted ships, publishes frames to ship physics and closes windows no player, ship,
 * portal or camera lease holds.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.BlackHoleLaunchPacket;
import com.obrolio.stellarascent.network.FreefallFramePacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.universe.BlackHoleApproach;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.SlingshotMotion;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.obrolio.stellarascent.world.research.ResearchExpeditions;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import java.util.LinkedHashSet;
import net.minecraft.world.entity.vehicle.Boat;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.portal.LayerPortals;
import dev.ryanhcode.sable.Sable;
import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import net.minecraft.world.level.storage.LevelResource;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseTravel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.DeflaterOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import com.obrolio.stellarascent.world.CameraAnchor;
import java.util.function.Supplier;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import com.obrolio.stellarascent.network.HugeFlightDriftPacket;
import com.obrolio.stellarascent.universe.StellarClimate;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import org.joml.Vector3dc;
import net.minecraft.network.chat.Component;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.OrbitalFallPacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import gravitychanger.api.GravityChangerAPI;
import net.minecraft.core.Direction;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFrameViewDemandPacket;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import com.obrolio.stellarascent.network.HugeSurfaceSamplesPacket;
import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.universe.TravelTeleport;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import java.util.Objects;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import com.obrolio.stellarascent.world.portal.LayerDestination;
import com.obrolio.stellarascent.network.FreeLookAimPacket;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Registered on the event bus for the mod, so the static handlers near the end of the class
 * receive server stopping and stopped events and the block break, left click and right click
 * events that can cancel a terrain checkpoint.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    /**
     * Key of the player's persistent compound holding the body-relative location, the
     * inertial-axes flag and any launch and freefall state; playerTick writes it every surface
     * tick and login reads it back to rebuild the pending window.
     */
    public static final String LOCATION = "StellarHugeLocation";
    private static final double MAX_LOCAL_FLIGHT_STEP = 256.0;
    /**
     * The one live runtime. get replaces it whenever a different level asks and stopped clears it,
     * so every static accessor below first checks it for null or for a level mismatch before
     * touching players or windows.
     */
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    /**
     * Overworld source levels; together with netherSources and endSources they supply the three
     * layers, and spawnPool picks among them by whether the habitat is inner, End or surface.
     */
    private final VanillaSourceLevels sources;
    /**
     * Main overworld column cache (512, 4 and a 96 MiB budget) feeding the main generator, travel
     * and view prefetch, dry spawn search, surface samples and portal site search.
     */
    private final ColumnPageSource columns;
    /**
     * Column cache for collision terrain, fed through sources.requestCollision rather than the
     * normal source path; collisionGenerator reads it and collisionNow checks it before a
     * synchronous fetch.
     */
    private final ColumnPageSource collisionColumns;
    private final ColumnPageSource netherColumns;
    private final ColumnPageSource endColumns;
    /**
     * Small cache (32, 1, 8 MiB) used by opticalColumn only when the main cache has no request for
     * that column already.
     */
    private final ColumnPageSource opticalColumns;

    /**
     * Returns the active window's view distance, or -1 when the player has no traveller or no
     * active window. Throws unless the named system property is true.
     */
    public static int validationViewDistance(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPerformance")) throw new IllegalStateException("Fixture only");
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller == null || traveller.active == null ? -1 : traveller.active.viewDistance;
    }

    /**
     * Seeds each ship's previous point as its current AU point mirrored through the first galactic
     * hole's centre, 2·centre − current, so the segment from previous to current has the centre as
     * its midpoint and the next launchTick sees it cross. It then checks that no ship's native
     * linear velocity changed by more than 1e-6 across that launchTick.
     */
    public static void validationBlackHoleCrossing(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBlackHoleLaunch")) throw new IllegalStateException("Fixture only");
        Window window = runtime.players.get(player.getUUID()).active;
        com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(player.serverLevel());
        // Hole 0 at the saved universe time; its position is made relative to the planet's system
        // location before the mirroring.
        var hole = saved.galactic().hole(0, saved.seconds());
        Vec3 center = hole.position().subtract(com.obrolio.stellarascent.universe.CollisionPhysics.position(
                saved.location(com.obrolio.stellarascent.universe.UniverseRegistry.entry(window.planet).system())));
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id)) {
            Vec3 current = vec(window.frame().sceneToAU(ship.logicalPose().position()));
            window.launchPrevious.put(ship.getUniqueId(), center.scale(2.0).subtract(current));
        }
        // Linear velocities of every ship are recorded before launchTick so they can be compared
        // afterwards.
        java.util.HashMap<java.util.UUID, org.joml.Vector3d> motion = new java.util.HashMap<>();
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id))
            motion.put(ship.getUniqueId(), dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d()));
        window.launchTick();
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id)) {
            org.joml.Vector3d after = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d());
            // A launch is expected to move the frame only; any change in a ship's rigid-body
            // velocity throws.
            if (after.distance(motion.get(ship.getUniqueId())) > 1e-6) throw new IllegalStateException("Slingshot impulsed native body");
        }
    }
    /**
     * One daemon thread at minimum priority reads stored pages and encodes columns for
     * opticalColumn, so these tasks run one after another in submission order and do not hold the
     * JVM open.
     */
    private static final java.util.concurrent.ExecutorService OPTICAL_WORKER = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Stellar optical chunk snapshots"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    /**
     * Nether-layer sources, opened with the single true flag, behind netherColumns and the inner
     * spawn pool.
     */
    private final VanillaSourceLevels netherSources;
    /**
     * End-layer sources, opened with the second flag true, behind endColumns and the End spawn
     * pool.
     */
    private final VanillaSourceLevels endSources;

    /**
     * Generator over the main, nether and End column caches; it also answers proceduralSurface and
     * proceduralSpawn, and every Window registers its planet with it.
     */
    private final HugeTerrainGenerator generator;
    /**
     * Same generator type over collisionColumns; collisionNow uses it for procedural surfaces and
     * the collision pager generates through it.
     */
    private final HugeTerrainGenerator collisionGenerator;
    /**
     * Page store under the world's stellar-huge-pages folder. collisionNow reads it synchronously,
     * opticalColumn reads it on the optical worker and validationRejoined on the common pool.
     */
    private final TerrainPageStore store;

    /**
     * Decodes native page bytes into chunk sections for spawn search, portal site search, optical
     * all-air checks and the rejoin check.
     */
    private final NativePagePalettes palettes;
    /**
     * Per-player streaming state keyed by UUID. A player without an entry has no huge-world
     * session; playerTick calls login to create one, and leave removes it.
     */
    private final Map<UUID, Traveller> players = new HashMap<>();
    /**
     * Every window still open, including retiring ones. A window leaves this list only once both
     * of its pagers report closed, and its slot bit is cleared at the same moment.
     */
    private final List<Window> windows = new ArrayList<>();
    /**
     * UUIDs of terrain bodies kept alive for wireless cameras; retire returns early while a window
     * still has cameras, and cameraShips lists the bodies found here.
     */
    private final java.util.Set<UUID> cameraLeases = new java.util.HashSet<>();

    /**
     * Pre-entry warmup of one window: touched is the last game tick that demanded it, proof the
     * last packet sent with collision proofs, acknowledged a matching client ack, and
     * portalRequired with proofChecked let prewarmPortal skip rebuilding an acknowledged proof for
     * 20 ticks.
     */
    private static final class Warmup {
        final Window window;
        long touched;
        long sequence;
        HugeFramePacket proof; boolean acknowledged; long proofChecked;
        Set<PageKey> portalRequired = Set.of();
        Warmup(Window window, long touched) { this.window = window; this.touched = touched; }
        Window window() { return window; }
        long touched() { return touched; }
    }
    /**
     * At most one approach warmup per player, created by prewarm. tick retires one left untouched
     * for over 60 ticks, and prepare either adopts it as the pending window or retires it.
     */
    private final Map<UUID, Warmup> approaches = new HashMap<>();

    /**
     * Counter for portal proof sequences; prewarmPortal builds each sequence as 1,000,000 plus the
     * incremented counter.
     */
    private long portalSequence;
    /**
     * Key of a portal warmup: the player, the target window and the page address of the crossing
     * point.
     */
    private record PortalWarmup(UUID player, UUID window, com.obrolio.stellarascent.world.huge.PageKey page) {}

    /**
     * Portal warmups by key. prewarmPortal drops entries whose window is retiring or that were
     * last touched more than 200 ticks ago; acknowledge, crossPortal and portalReady scan it by
     * player and window.
     */
    private final Map<PortalWarmup, Warmup> portalWarmups = new HashMap<>();
    /**
     * Slot bits 0 to 63. A new Window takes the lowest clear bit and throws if none is free, and
     * the slot decides where its scene sits in the level.
     */
    private final BitSet allocatedSlots = new BitSet(64);
    /**
     * Set by stopping. tick then returns at once, updateInterest stops adding camera pages, retire
     * ignores every lease, and opticalColumn fails new source requests with a cancellation.
     */
    private boolean closing;

    /**
     * One streamed patch of a planet surface: a LazyNativePatch scene at its slot's grid offset, a
     * pager that publishes pages into that scene and a collision pager that only stages bytes of
     * pages not yet published. Its frame is built from the scene body and the body's orbital
     * state, boosted by a slingshot launch or shifted by a freefall frame.
     */
    private final class Window {
        final UUID id = UUID.randomUUID();
        final long createdNanos = System.nanoTime();
        final int planet;
        final int slot;
        /**
         * Slingshot state. SlingshotMotion evaluates offset and velocity from these values and the
         * seconds since launchTick; a non-null launchSpin marks the window as launched, replaces
         * the body spin in frame() and stops freefall stepping.
         */
        Vec3 launchOffset = Vec3.ZERO, launchVelocity = Vec3.ZERO, launchInitialVelocity = Vec3.ZERO; Quaterniond launchSpin; long launchTick;
        /**
         * Freefall frame of a remote patch, created once needsFreefall holds; freefallTick is the
         * game tick at which it was last stepped.
         */
        FreefallFrame freefall; long freefallTick;

        /**
         * False for every non-remote patch. For remote ones it compares the flight field's
         * acceleration at the scene anchor with that at the body's centre; when the difference,
         * scaled to blocks by blocksPerAU, exceeds 256 (0.25 × 1024) the window needs its own
         * freefall frame.
         */
        boolean needsFreefall() {
            if (!scene.patch().remote()) return false;
            com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
            com.obrolio.stellarascent.universe.UniverseRegistry.Entry entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
            com.obrolio.stellarascent.universe.OrbitalField field = saved.flightField(entry.system());
            double age = saved.age(level.getGameTime());
            OrbitalGravity.State state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
            Vec3 anchor = vec(baseFrame().sceneToAU(scene.anchor()));
            return field.acceleration(anchor, age).subtract(field.acceleration(CollisionPhysics.position(state), age)).length()
                    * WorldScale.HUGE.blocksPerAU() > 0.25 * 1024.0;
        }

        /**
         * Creates the freefall frame the first time it is needed, advances it by the time elapsed
         * since freefallTick, and sends its state to occupants every tick. Launched or non-remote
         * windows are skipped.
         */
        void freefallTick() {
            if (launchSpin != null || !scene.patch().remote()) return;
            if (freefall == null && !needsFreefall()) return;
            // An empty window keeps its last freefall state unchanged unless it carries ships or a
            // gateway retains it, so stepping only runs while something uses the frame.
            boolean occupied = players.values().stream().anyMatch(t -> t.active == this);
            if (!occupied && HugeShipPhysics.ships(level, id).isEmpty() && !StellarGateways.retains(id)) return;
            com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
            com.obrolio.stellarascent.universe.UniverseRegistry.Entry entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
            OrbitalGravity.State state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
            com.obrolio.stellarascent.universe.OrbitalField field = saved.flightField(entry.system());
            double age = saved.age(level.getGameTime());
            HugeSurfaceFrame base = baseFrame(); Vec3 anchor = vec(base.sceneToAU(scene.anchor()));
            if (freefall == null) {
                freefall = new FreefallFrame();
                // A new frame starts at zero offset and zero velocity, with the field acceleration
                // at the anchor as its reference acceleration.
                freefall.restore(Vec3.ZERO, Vec3.ZERO, field.acceleration(anchor, age));
                freefallTick = level.getGameTime();
            }
            if (freefallTick < level.getGameTime()) {
                // Elapsed time is capped at one tick: after a 10-tick gap, 10 / 20 = 0.5 s is cut
                // to 0.05 s, so a stalled window does not jump when it resumes.
                double seconds = Math.min(0.05, (level.getGameTime() - freefallTick) / 20.0);
                // The step starts at age − seconds and ends at the current age, with the body's
                // own field acceleration passed alongside the anchor.
                freefall.step(field, anchor, field.acceleration(CollisionPhysics.position(state), age), age - seconds, seconds);
                freefallTick = level.getGameTime();
            }
            // Only players listed as occupants receive the freefall packet; it carries the tick of
            // the step so the client can align it.
            for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID()))
                PacketDistributor.sendToPlayer(player, new FreefallFramePacket(id, freefall.offset(), freefall.velocity(),
                        freefall.acceleration(), freefallTick));
        }

        /**
         * Last AU point of each ship or occupant, keyed by UUID, so launchTick can test the
         * segment travelled since the previous check against each nearby horizon.
         */
        final Map<UUID, Vec3> launchPrevious = new HashMap<>();
        final LazyNativePatch scene;
        final TerrainPager pager, collisionPager;

        /**
         * Current launch offset and velocity from SlingshotMotion, evaluated at (game time −
         * launchTick) / 20 seconds; e.g. 40 ticks after launch they are taken at 2 s.
         */
        Vec3 launchOffset() { return SlingshotMotion.offset(launchOffset, launchInitialVelocity, launchVelocity, (level.getGameTime() - launchTick) / 20.0); }
        Vec3 launchSpeed() { return SlingshotMotion.velocity(launchInitialVelocity, launchVelocity, (level.getGameTime() - launchTick) / 20.0); }

        /**
         * Two windows share motion when both are launched at the same tick with equal launch
         * velocity, or neither is launched and either both lack freefall or their freefall offsets
         * and velocities are equal. prepare only reuses a window that shares motion with the
         * active one, so a handoff keeps the player's moving frame.
         */
        boolean sharesMotion(Window other) {
            // A launched window never matches a null window.
            if (launchSpin != null) return other != null && other.launchSpin != null
                    && launchTick == other.launchTick && launchVelocity.equals(other.launchVelocity);
            if (other != null && other.launchSpin != null) return false;
            // With no freefall here, a null other (no active window) counts as matching.
            if (freefall == null) return other == null || other.freefall == null;
            return other != null && other.freefall != null && freefall.offset().equals(other.freefall.offset())
                    && freefall.velocity().equals(other.freefall.velocity());
        }

        /** Starts a slingshot when a ship or occupant crosses a black-hole horizon, stops it when a
         * ship is brake-locked, and keeps occupants informed while the launch lasts. */
        void launchTick() {
            // A launch is only looked for while none is active and the patch origin lies more than
            // 1024 blocks above the surface.
            if (launchSpin == null && scene.patch().originHeight() > 1024L) {
                HugeSurfaceFrame frame = frame();
                com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
                com.obrolio.stellarascent.universe.UniverseRegistry.Entry entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
                CollisionPhysics.position(saved.location(entry.system()));
                // Ships are added before occupants and the LinkedHashMap keeps that order, so a
                // ship crossing is checked before any player crossing in the same tick.
                LinkedHashMap<UUID, Vec3> points = new LinkedHashMap<>();
                for (ServerSubLevel ship : HugeShipPhysics.ships(level, id))
                    points.put(ship.getUniqueId(), vec(frame.sceneToAU(ship.logicalPose().position())));
                // Only occupants whose traveller is active on this window are tracked; a player
                // who is merely pending here is skipped.
                for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID())
                        && players.get(player.getUUID()) != null && players.get(player.getUUID()).active == this)
                    points.put(player.getUUID(), vec(frame.sceneToAU(vector(player.position()))));
                launch: for (var item : points.entrySet()) {
                    Vec3 point = item.getValue();
                    // put stores the new point and returns the previous one; a point seen for the
                    // first time uses itself as before, giving a zero-length segment.
                    Vec3 before = launchPrevious.put(item.getKey(), point);
                    if (before == null) before = point;
                    for (var hole : StellarRemnants.nearby(saved, entry.system(), point, level.getGameTime())) {
                        Vec3 centre = StellarRemnants.relative(hole, saved.location(entry.system()));
                        // A negative result from hit means this segment did not reach the horizon,
                        // so the next hole is tried.
                        if (BlackHoleApproach.hit(before.subtract(centre), point.subtract(centre),
                                hole.horizon()) < 0.0) continue;
                        // Incoming velocity is the freefall velocity when the window has a
                        // freefall frame, otherwise zero.
                        Vec3 incoming = freefall == null ? Vec3.ZERO : freefall.velocity();
                        // The launch is seeded from the level's random source, so each crossing
                        // draws a new burst.
                        var burst = BlackHoleApproach.launch(centre, hole.horizon(), point, incoming, level.random.nextLong());
                        // The launch offset continues from the freefall offset, and the initial
                        // velocity is derived from the burst and the incoming velocity.
                        launchOffset = freefall == null ? Vec3.ZERO : freefall.offset();
                        launchInitialVelocity = BlackHoleApproach.escapeStart(burst.velocity(), incoming);
                        launchVelocity = burst.velocity(); launchTick = level.getGameTime();
                        // launchSpin fixes the current scene-to-cosmic rotation combined with the
                        // scene orientation and the inverse patch orientation; frame() uses it in
                        // place of the spinning body frame from now on.
                        launchSpin = frame.sceneToCosmic().mul(scene.orientation()).mul(scene.patch().orientation().conjugate());
                        for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID())
                                && players.get(player.getUUID()) != null && players.get(player.getUUID()).active == this) {
                            // Each occupant of this window gets its fall distance cleared, the
                            // research warp and a chat message.
                            player.fallDistance = 0.0F; ResearchExpeditions.warp(player);
                            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Black-hole slingshot! Your spacecraft is travelling at 10,000 light-years per second."));
                        }
                        // Only the first crossing per tick starts a launch; the labelled break
                        // leaves both loops.
                        break launch;
                    }
                }
            }
            // A staff-locked brake on any of this window's ships ends the launch motion: the
            // offset is frozen at its current value, both velocities become zero and the clock
            // restarts, while launchSpin stays set.
            if (launchSpin != null && launchVelocity.lengthSqr() > 0 && HugeShipPhysics.ships(level, id).stream()
                    .anyMatch(ship -> FlightBrakes.staffLocked(ship))) {
                launchOffset = launchOffset(); launchInitialVelocity = launchVelocity = Vec3.ZERO; launchTick = level.getGameTime();
            }
            // While launched, occupants receive the launch state every tick and a universe update
            // on even game ticks.
            if (launchSpin != null) for (ServerPlayer player : level.players())
                if (occupants.contains(player.getUUID()) && players.get(player.getUUID()) != null
                        && players.get(player.getUUID()).active == this) {
                    PacketDistributor.sendToPlayer(player, new BlackHoleLaunchPacket(id, launchOffset,
                            launchVelocity, launchTick, launchSpin, launchInitialVelocity));
                    if ((level.getGameTime() & 1L) == 0) UniverseService.send(player);
                }
        }

        /**
         * Collision bytes installed by the collision pager for pages the main pager has not
         * published; collisionNow serves them first.
         */
        final Map<PageKey, byte[]> collisionPages = new HashMap<>();
        /**
         * Pages the main pager installed into the scene; the collision pager's install ignores
         * these.
         */
        final Set<PageKey> publishedCollision = new HashSet<>();
        /**
         * Access-ordered map of collision bytes served by collisionNow, capped at 512 by evicting
         * its first key, which is the least recently used.
         */
        final LinkedHashMap<PageKey, byte[]> urgentCollision = new LinkedHashMap<>(32, 0.75f, true);
        /**
         * Access-ordered cache of whole source columns fetched synchronously by collisionNow,
         * capped at 8 the same way, so several heights of one column share one fetch.
         */
        final LinkedHashMap<ColumnPageSource.Column, Map<Long, byte[]>> urgentColumns =
                new LinkedHashMap<>(8, 0.75f, true);
        /**
         * Touchdown pages from landingDemand that pump stages in the collision pager while ships
         * exist.
         */
        Set<PageKey> touchdownPages = Set.of();
        /**
         * Sorted view interest from the last demand; prefetchCollisionReceipts walks it in order.
         */
        List<LocalPageWindow.Interest> interest = List.of();
        /**
         * True when every interest page lies on the patch face; collisionBatchSize allows 96 pages
         * only then.
         */
        boolean interestOnPatchFace = true;
        /**
         * collisionInterest is the clipped collision set last passed to updateInterest;
         * collisionBase is set by requireCollision; landingCollision by landingDemand.
         */
        Set<PageKey> collisionInterest = Set.of(), collisionBase = Set.of(), landingCollision = Set.of();
        /**
         * demandCenter and demandAhead are the page addresses of the last full demand, and
         * lastPoint and lastPrediction its body points; viewDistance starts at 8 and is set from
         * the client setting.
         */
        PageKey demandCenter, demandAhead; Vector3d lastPoint, lastPrediction; int viewDistance = 8;
        /**
         * demandTick starts far in the past, so the first demand is never skipped and pump's
         * 10-tick check passes at once.
         */
        boolean fastAircraft; long demandTick = -4611686018427387904L;
        /**
         * Crust page kept at priority 0 in both view interest and collision once crustSupport
         * finds one.
         */
        PageKey massSupport;
        /**
         * UUIDs of players whose active or pending window this is; leave, commit and
         * cancelCheckpoint remove them, and retire is attempted once the set is empty.
         */
        final Set<UUID> occupants = new HashSet<>();
        /**
         * Short-lived collision demands for items and corridor checks, keyed by page, at most 16,
         * expiring at their stored tick.
         */
        final Map<PageKey, PortalDemand> residentDemands = new LinkedHashMap<>();
        /**
         * Set once closing has begun; retiring windows are skipped by most lookups and only their
         * pagers keep running.
         */
        boolean retiring;
        /**
         * Whether pages may be installed into the scene; a same-planet pending window starts
         * unpublished and is armed after the checkpoint copy.
         */
        boolean publish;
        /**
         * portalLease and shipLease keep a window open past retire until tick finds the portal or
         * ships gone.
         */
        boolean portalLease;
        boolean shipLease;
        /**
         * Game tick at which a portal or gateway preview ends; tick retires the window after it if
         * no one occupies it, and 0 means no preview.
         */
        long portalPreviewUntil;

        /**
         * A demand centred on a body point, with its own collision pages and the game tick after
         * which it no longer counts.
         */
        private record PortalDemand(Vector3d point, Set<PageKey> collision, long expires) {}
        final Map<PageKey, PortalDemand> portalDemands = new HashMap<>();
        // Drops expired demands and keeps at most 16 live ones, each held for 80 ticks.
        void portalDemand(Vector3d point, Collection<PageKey> required) {
            CubeSurface.Point at = scene.patch().surface().fromBody(point);
            portalDemands.values().removeIf(d -> d.expires < level.getGameTime());
            PageKey key = address(scene.patch().surface(), at);
            // A new key is refused once 16 live demands exist, but an existing key is always
            // refreshed with the new point, page set and an 80-tick expiry.
            if (portalDemands.size() < 16 || portalDemands.containsKey(key))
                portalDemands.put(key, new PortalDemand(new Vector3d(point), Set.copyOf(required), level.getGameTime() + 80));
            // Portal demands feed both the collision set and the view interest, so both are
            // recomputed.
            refreshCollision(); updateInterest();
        }

        /**
         * impactCount is the crater count last seen (-1 forces a rebuild on the first call),
         * impactPages the pages still waiting for scars, scars this body's craters in surface
         * scale.
         */
        private int impactCount = -1; private final java.util.Set<PageKey> impactPages = new java.util.LinkedHashSet<>(); private List<ImpactCrater> scars = List.of();

        // Returns false while the source column for the impact bed is still being fetched.
        private boolean carve(PageKey key, ImpactCrater scar) {
            var nativeScene = scene.scene();
            // Source-backed surface pages between heights -8 and 15 without an impact bed get the
            // cached source column bytes stored as their bed before the first carve; pages with a
            // procedural surface skip this.
            if (key.height() >= -8 && key.height() <= 15 && !nativeScene.hasImpactBed(key)
                    && generator.proceduralSurface(ColumnPageSource.Column.of(key)) == null) {
                byte[] original = columns.cached(key);
                // On a cache miss the column is prefetched and the carve reports false, so the
                // page stays queued.
                if (original == null) { columns.prefetch(ColumnPageSource.Column.of(key)); return false; }
                // A bed that cannot be stored stops the pass with an exception rather than carving
                // without it.
                try { nativeScene.impactBed(key, original); } catch (java.io.IOException ex) { throw new IllegalStateException("Impact source bed", ex); }
            }
            return nativeScene.impact(key, scar);
        }
        // Applies crater scars page by page, highest pages first, within a 3 ms budget per call.
        private void impacts() {
            // Nothing is carved while retiring, before the scene exists, or for an unpublished
            // window.
            if (retiring || scene.scene() == null || !publish) return;
            var entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
            var all = com.obrolio.stellarascent.universe.UniverseSavedData.get(level).impacts(entry.system()).craters();
            // The crater list is re-filtered only when its size changes; scars keep only this
            // body's craters, and pages needing any scar are queued highest first.
            if (all.size() != impactCount) {
                impactCount = all.size(); impactPages.clear();
                scars = all.stream().filter(c -> c.body() == entry.body())
                        .map(c -> ImpactCrater.of(c, scene.patch().surface().halfExtent())).toList();
                if (!scars.isEmpty()) impactPages.addAll(scene.scene().pages().stream()
                        .filter(k -> scars.stream().anyMatch(c -> scene.scene().needsImpact(k, c)))
                        .sorted(Comparator.comparingDouble(PageKey::minHeight).reversed())
                        .toList());
            }
            // At most 128 pages per call. The 3 ms deadline is checked before each scar, so a page
            // interrupted mid-way stays in the set and the next call resumes from the first
            // remaining page.
            long deadline = System.nanoTime() + 3_000_000L; var it = impactPages.iterator();
            for (int n = 0; n < 128 && it.hasNext(); n++) {
                PageKey key = it.next();
                for (ImpactCrater scar : scars) {
                    if (System.nanoTime() >= deadline) return;
                    // A carve that must wait for source bytes also ends the call, leaving this
                    // page queued.
                    if (scene.scene().needsImpact(key, scar) && !carve(key, scar)) return;
                }
                // The page leaves the queue only after every scar was applied or found
                // unnecessary.
                it.remove();
            }
        }

        /**
         * Registers the planet with both generators before the patch is built around bodyPoint, so
         * page generation for it can start at once.
         */
        Window(int planet, Vector3d bodyPoint, boolean publish) { this.planet = planet; generator.register(planet); collisionGenerator.register(planet); var frame = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
            // The lowest free slot is claimed; with all 64 taken the constructor throws before
            // anything is built.
            var patch = HugeSurfaceFrame.around(frame, bodyPoint); slot = allocatedSlots.nextClearBit(0); if (slot >= 64) throw new IllegalStateException("No free native surface slot"); allocatedSlots.set(slot); this.publish = publish;
            // The collision pager runs with smaller limits and a 32 MiB budget; its installs only
            // stage bytes in collisionPages and never reach the scene.
            collisionPager = TerrainPager.create(new TerrainPager.Limits(512, 1024, 2, 262_144, 32 * 1024 * 1024), collisionGenerator, store, new TerrainPager.Scene() {
                @Override public boolean install(PageKey key, byte[] bytes) { if (!publishedCollision.contains(key)) collisionPages.put(key, bytes); return true; }
                @Override public void remove(PageKey key) { collisionPages.remove(key); }
            }); scene = new LazyNativePatch(level, patch, new Vector3d((slot % 8 - 4) * 2048.0, 0.0, (slot / 8 - 4) * 2048.0), id); scene.paused(true);
            // The main pager has the larger limits and a 256 MiB budget and installs pages into
            // the scene.
            pager = TerrainPager.create(new TerrainPager.Limits(32_768, 65_536, 16, 262_144, 256 * 1024 * 1024), generator, store, new TerrainPager.Scene() {
                @Override public boolean install(PageKey key, byte[] bytes) {
                    if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && TallLandingValidation.holdTerrain) return false;
                    // Installs report false while the window is unpublished or when the scene
                    // refuses the page.
                    if (!Window.this.publish || !scene.install(key, bytes)) return false;
                    // A published page replaces any staged or urgent collision bytes for it, so
                    // collisionNow stops serving them.
                    publishedCollision.add(key); urgentCollision.remove(key); urgentColumns.remove(ColumnPageSource.Column.of(key)); collisionPages.remove(key);
                    // Known scars are carved into a newly installed page; a carve that must wait
                    // for source bytes queues the page for impacts.
                    if (scene.scene() != null) for (ImpactCrater scar : scars) if (scene.scene().needsImpact(key, scar) && !carve(key, scar)) impactPages.add(key);
                    return true;
                }
                @Override public void remove(PageKey key) { scene.remove(key); }
                @Override public long revision(PageKey key) { return scene.revision(key); }
                @Override public boolean publicationChanged(PageKey key) { return scene.publicationChanged(key); }
                @Override public void publicationCaptured(PageKey key) { scene.publicationCaptured(key); }
                @Override public byte[] snapshot(PageKey key) throws Exception { return scene.snapshot(key); }
            }); demand(bodyPoint); }
        void demand(Vector3d bodyPoint) { demand(bodyPoint, bodyPoint); }
        /**
         * Looks for crust support once the craft is between -64 and 1536 blocks altitude, then
         * picks the fast profile above speed 160 at more than 128 blocks altitude.
         */
        void aircraftDemand(Vector3d ground, Vector3d ahead, double speed, double altitude) {
            if (massSupport == null && altitude >= -64.0 && altitude <= 1536.0) { massSupport = LocalPageWindow.crustSupport(scene.patch()).orElse(null); if (massSupport != null) updateInterest(); }
            // A profile change clears demandCenter so the following demand is not skipped by the
            // 10-tick check.
            boolean fast = speed > 160.0 && altitude > 128.0; if (fast != fastAircraft) { fastAircraft = fast; demandCenter = null; } demand(ground, ahead);
        }

        /**
         * Predicts where the ship's centre of mass touches the ground and demands full column
         * shells there for collision. One tick of flight velocity (÷20) and one tick of gravity (g
         * / 400 = g·(1/20)²) give the movement and gravity vectors.
         */
        void landingDemand(ServerSubLevel ship, HugeSurfaceFrame frame) {
            // Both sets are replaced on entry, so any early return below leaves landing and
            // touchdown demand empty.
            var old = landingCollision; var next = new LinkedHashSet<PageKey>(); landingCollision = next; var touchdown = new LinkedHashSet<PageKey>(); touchdownPages = touchdown; UniverseRegistry.entry(planet).spec();
            // Remote, inverted and End patches skip landing prediction.
            if (scene.patch().remote() || scene.patch().inverted() || scene.patch().end()) return;
            var scene = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())); var point = frame.sceneToBody(scene);
            var flight = HugeShipPhysics.flightVelocity(ship); var nextScene = new Vector3d(scene).fma(1.0 / 20.0, flight); var movement = frame.sceneToBody(nextScene).sub(point);
            var g = HugeShipPhysics.acceleration(level, vec(scene), vec(flight), id); var gravityScene = new Vector3d(scene).add(g.x / 400.0, g.y / 400.0, g.z / 400.0); var gravity = frame.sceneToBody(gravityScene).sub(point);
            // No contact within the planned step ends the call with empty sets.
            var contact = ShipTerrainPlan.touchdown(frame.patch().surface(), point, movement, gravity); if (contact == null) return; var vertical = frame.patch().surface().fromBody(contact);
            for (var item : LocalPageWindow.around(frame.patch().surface(), vertical, 2, 0)) {
                // Columns with no procedural surface are prefetched for landing in both the main
                // and the collision caches, and their shell comes from the source surface summary.
                var column = ColumnPageSource.Column.of(item.key()); var procedural = generator.proceduralSurface(column); if (procedural == null) { columns.prefetchLanding(column); collisionColumns.prefetchLanding(column); } var shell = procedural == null ? sources.surface(column) : procedural;
                // When no shell is known yet, columns within distance² 2 demand the whole -8 to 15
                // range as touchdown pages only.
                if (shell == null) { if (item.distanceSquared() <= 2) for (int y = -8; y <= 15; y++) touchdown.add(new PageKey(column.body(), column.face(), column.u(), column.v(), y)); continue; }
                // Every section of a known shell joins the landing set, and those within distance²
                // 2 also join touchdown.
                for (int y = shell.minSection(); y <= shell.maxSection(); y++) { PageKey key = new PageKey(column.body(), column.face(), column.u(), column.v(), y); next.add(key); if (item.distanceSquared() <= 2) touchdown.add(key); }
            } if (!next.equals(old)) refreshCollision();
        }

        void demand(Vector3d bodyPoint, Vector3d predicted) {
            // The predicted point is first limited by previewEnd, then current and predicted
            // points become page addresses for the skip check.
            var sphere = scene.patch().surface(); var point = sphere.fromBody(bodyPoint); predicted = ShipTerrainPlan.previewEnd(sphere, bodyPoint, predicted); var destination = sphere.fromBody(predicted); var center = HugeWorldRuntime.address(sphere, point); var ahead = HugeWorldRuntime.address(sphere, destination);
            lastPoint = new Vector3d(bodyPoint); lastPrediction = new Vector3d(predicted);
            // The same centre and ahead pages within 10 ticks skip all work; pump re-issues the
            // last demand once that window has passed.
            if (center.equals(demandCenter) && ahead.equals(demandAhead) && level.getGameTime() - demandTick < 10) return; demandTick = level.getGameTime(); demandCenter = center; demandAhead = ahead;
            // Above 1024 blocks at both ends, view interest and collision interest are dropped
            // entirely.
            if (point.height() > 1024.0 && destination.height() > 1024.0) { interest = List.of(); interestOnPatchFace = true; collisionInterest = Set.of(); updateInterest(); return; }
            // The first occupant sitting in a boat, if any, steers the travel profile below.
            var combined = new LinkedHashMap<PageKey, LocalPageWindow.Interest>(); var travelRequests = new HashMap<ColumnPageSource.Column, Long>(); var targetSpec = UniverseRegistry.entry(planet).spec(); ServerPlayer boatOccupant = null; for (ServerPlayer candidate : level.players()) if (occupants.contains(candidate.getUUID()) && candidate.getRootVehicle() instanceof Boat) { boatOccupant = candidate; break; }
            // Travel profile: a boat occupant or a prediction over 16 blocks away (distance² 256),
            // not fast flight, between heights -8 and 32, on a body that is not a star and has
            // air.
            boolean travelProfile = (boatOccupant != null || bodyPoint.distanceSquared(predicted) > 256.0) && !fastAircraft && point.height() > -8.0 && point.height() < 32.0
                    && targetSpec.kind() != UniverseCatalog.Kind.STAR && !PlanetEnvironment.of(targetSpec).airless();
            if (travelProfile) {
                var predictedBody = point.face().fromBody(predicted); double drawUBlocks = predictedBody.x - point.u(); double drawVBlocks = predictedBody.z - point.v();
                // A boat with under 16 blocks of drawn travel streams along its vehicle's look
                // instead: the look is projected into the face's u/v plane and scaled to 64
                // blocks, falling back to +u when looking straight up or down.
                if (boatOccupant != null && drawUBlocks * drawUBlocks + drawVBlocks * drawVBlocks < 256.0) {
                    var travelling = players.get(boatOccupant.getUUID()); var sourceFrame = travelling != null && travelling.active != null ? travelling.active.frame() : frame();
                    Vec3 look = boatOccupant.getRootVehicle().getLookAngle(); var lookBody = point.face().fromBody(sourceFrame.bodyToSceneRotation().conjugate().transform(new Vector3d(look.x, look.y, look.z)));
                    double horizontal = Math.hypot(lookBody.x, lookBody.z); drawUBlocks = horizontal > 1.0e-9 ? lookBody.x / horizontal * 64.0 : 64.0; drawVBlocks = horizontal > 1.0e-9 ? lookBody.z / horizontal * 64.0 : 0.0;
                }
                // Each planned column is folded onto the correct face and prefetched for travel;
                // columns without a surface summary keep their lowest priority in travelRequests
                // for prioritizeUnresolved below.
                for (var draw : BoatStreamingPlan.columns(point.u(), point.v(), drawUBlocks, drawVBlocks, viewDistance)) {
                    var drawCorner = sphere.foldInterest(new CubeSurface.Point(point.face(), draw.u() * 16L + 8L, draw.v() * 16L + 8L, 0.0));
                    var column = new ColumnPageSource.Column(sphere.body(), drawCorner.face(), Math.floorDiv((long) Math.floor(drawCorner.u()), 16), Math.floorDiv((long) Math.floor(drawCorner.v()), 16));
                    columns.prefetchTravel(column, draw.priority()); var procedural = surfaceSummary(column); if (procedural == null) { travelRequests.merge(column, draw.priority(), Math::min); continue; }
                    // A known column adds every section of its shell at priority 1.
                    for (int h = procedural.minSection(); h <= procedural.maxSection(); h++) { var key = new PageKey(column.body(), column.face(), column.u(), column.v(), h); combined.putIfAbsent(key, new LocalPageWindow.Interest(key, 1, draw.priority())); }
                }
            }
            // Any movement over one block outside fast flight samples pages along the path about
            // every 8 blocks, 1 to 32 steps; 100 blocks gives ceil(12.5) = 13 steps and 14
            // samples. Duplicates keep the lower priority, then the nearer sample.
            boolean airlessTravel = bodyPoint.distanceSquared(predicted) > 1.0 && !fastAircraft;
            if (airlessTravel) { var frame = frame(); int movementSteps = Math.clamp((int)Math.ceil(bodyPoint.distance(predicted) / 8.0), 1, 32);
                for (int i = 0; i <= movementSteps; i++) for (var key : MovementPages.at(frame, frame.bodyToScene(new Vector3d(bodyPoint).lerp(predicted, (double)i / movementSteps)))) combined.merge(key, new LocalPageWindow.Interest(key, 0, i), (a,b) -> a.priority() < b.priority() || a.priority() == b.priority() && a.distanceSquared() <= b.distanceSquared() ? a : b); }
            var near = fastAircraft ? LocalPageWindow.around(sphere, point, 1, 1) : LocalPageWindow.ahead(sphere, point, destination);
            // Near pages drop to priority 2 in the travel profile, or to at least 1 when a path is
            // sampled, so travel and path pages sort ahead of them.
            for (var item : near) { var request = travelProfile ? new LocalPageWindow.Interest(item.key(), 2, item.distanceSquared()) : airlessTravel ? new LocalPageWindow.Interest(item.key(), Math.max(1, item.priority()), item.distanceSquared()) : item;
                combined.putIfAbsent(item.key(), BoatStreamingPlan.prioritizeUnresolved(request, travelRequests)); }
            // Fast flight adds the ring around the destination. Between 32 and 320 blocks below
            // the surface, sections -17 to -8 of the surrounding columns are added at priority 0.
            if (fastAircraft) for (var item : LocalPageWindow.around(sphere, destination, 1, 1)) combined.putIfAbsent(item.key(), item); if (point.height() <= -32.0 && point.height() >= -320.0) for (var item : LocalPageWindow.around(sphere, new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), 1, 0)) for (int h = -17; h <= -8; h++) { var key = new PageKey(item.key().body(), item.key().face(), item.key().u(), item.key().v(), h); if (PatchBounds.contains(scene.patch(), key, level.getMinBuildHeight(), level.getMaxBuildHeight())) combined.putIfAbsent(key, new LocalPageWindow.Interest(key, 0, 0)); }
            // The visible ring uses radius 4 in fast flight and the client view distance
            // otherwise.
            for (var item : LocalPageWindow.visible(sphere, point, fastAircraft ? 4 : viewDistance, HugeWorldRuntime.this::surfaceSummary)) combined.putIfAbsent(item.key(), item);
            // Final interest is clipped to the patch bounds, sorted by priority then distance²,
            // and capped at 65,535 entries.
            interest = combined.values().stream().filter(item -> PatchBounds.contains(scene.patch(), item.key(), level.getMinBuildHeight(), level.getMaxBuildHeight())).sorted(Comparator.comparingInt(LocalPageWindow.Interest::priority).thenComparingLong(LocalPageWindow.Interest::distanceSquared)).limit(65_535).toList();
            interestOnPatchFace = interest.stream().allMatch(item -> item.key().face() == scene.patch().face());
            updateInterest();
            // Stars and airless bodies get no source column prefetch.
            var target = UniverseRegistry.entry(planet).spec(); if (target.kind() == UniverseCatalog.Kind.STAR || PlanetEnvironment.of(target).airless()) return; int prefetch = 0; var prefetched = new HashSet<ColumnPageSource.Column>();
            // Prefetches columns of interest pages between heights -8 and 15, stopping after 8 new
            // requests (2 in fast flight) or once that many are pending.
            for (var item : interest) { if (item.key().height() < -8 || item.key().height() > 15) continue; var column = ColumnPageSource.Column.of(item.key()); if (prefetched.add(column) && columns.prefetch(column) && ++prefetch == (fastAircraft ? 2 : 8)) break; if (columns.pending() >= (fastAircraft ? 2 : 8)) break; }
            // Near the surface, view-ring columns without a source summary are also prefetched
            // under the same pending limit.
            if (point.height() > -128.0 && point.height() < 512.0) for (var item : LocalPageWindow.around(sphere, new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), fastAircraft ? 4 : viewDistance, 0)) { var column = ColumnPageSource.Column.of(item.key()); if (HugeWorldRuntime.this.sources.surface(column) == null) columns.prefetch(column); if (columns.pending() >= (fastAircraft ? 2 : 8)) break; }
        }
    /**
     * Builds the pager's full request from view interest, pages around each live portal demand and
     * each loaded camera on this window's body, a fixed End block, and crust support; withHandoff
     * then merges retained handoff views and collision interest under a 65,536 cap.
     */
    void updateInterest() {
      ArrayList<LocalPageWindow.Interest> requested = new ArrayList<>(interest);
      // Expired portal demands are dropped here too, so a demand stops counting even if
      // portalDemand is not called again.
      portalDemands.values().removeIf(d -> d.expires < level.getGameTime());
      for (PortalDemand demand : portalDemands.values())
        for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(),
            scene.patch().surface().fromBody(demand.point), 4, 2))
          if (PatchBounds.contains(scene.patch(), i.key(), level.getMinBuildHeight(),
              level.getMaxBuildHeight())) requested.add(i);
      ServerSubLevel cameraBody = scene.body();
      // Camera interest is skipped while closing or before the terrain body exists.
      if (!closing && cameraBody != null)
        for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll()) {
          // Only cameras in this level whose containing body is this window's body count.
          if (camera.getLevel() != level || Sable.HELPER.getContaining(camera) != cameraBody) continue;
          Vector3d scenePoint = cameraBody.logicalPose().transformPosition(new Vector3d(
            camera.getBlockPos().getX() + .5, camera.getBlockPos().getY() + .5,
            camera.getBlockPos().getZ() + .5));
          CubeSurface.Point point = scene.patch().surface().fromBody(frame().sceneToBody(scenePoint));
          for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(), point, 4, 2))
            if (PatchBounds.contains(scene.patch(), i.key(), level.getMinBuildHeight(),
                level.getMaxBuildHeight())) requested.add(i);
        }
      // An End patch within 256 blocks of the face origin adds a 13 × 13 block of columns, nine
      // sections up from END_BASE / 16, at priority 2 ordered by Manhattan distance.
      if (scene.patch().end() && Math.abs(scene.patch().originU()) <= 256
          && Math.abs(scene.patch().originV()) <= 256)
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = 0; y < 9; y++) {
          PageKey k = new PageKey(planet, scene.patch().face(), x, z,
            InteriorLayers.END_BASE / 16 + y);
          if (PatchBounds.contains(scene.patch(), k, level.getMinBuildHeight(),
              level.getMaxBuildHeight())) requested.add(new LocalPageWindow.Interest(
                k, 2, Math.abs(x) + Math.abs(z)));
        }
      // Crust support, when known, always rides at priority 0.
      if (massSupport != null) requested.add(new LocalPageWindow.Interest(massSupport, 0, 0));
      ArrayList<LocalPageWindow.Interest> preserved = new ArrayList<>();
      Set<PageKey> visibleHints = HandoffViewPriority.ENABLED ? new HashSet<>() : Set.of();
      // A traveller pending on this window keeps its handoff view, one active on it keeps its
      // retained view, and with priority enabled the pages the client selected are passed as
      // hints.
      for (Traveller traveller : players.values()) {
        if (traveller.pending == this) { preserved.addAll(traveller.handoffView);
          if (HandoffViewPriority.ENABLED)
            visibleHints.addAll(traveller.handoffPriority.pages(priorityLease(traveller))); }
        if (traveller.active == this) preserved.addAll(traveller.retainedView);
      }
      pager.interest(HandoffViewPriority.ENABLED
        ? LocalPageWindow.withHandoff(requested, preserved, collisionInterest, visibleHints, 65_536)
        : LocalPageWindow.withHandoff(requested, preserved, collisionInterest, 65_536));
    }

    /**
     * Replaces the base collision set rather than adding to it, then recomputes.
     */
    void requireCollision(Collection<PageKey> required) { collisionBase = Set.copyOf(required); refreshCollision(); }

    /**
     * Collects landing pages, the base set, ship contact demand, crust support, live portal and
     * resident demands and the seam band under the last point, clips them to the patch, and stores
     * the set and refreshes the pager only when it changed.
     */
    void refreshCollision() {
      // Ships arriving before the scene exists trigger the crust support lookup here.
      if (massSupport == null && scene.scene() == null
          && !HugeShipPhysics.ships(level, id).isEmpty())
        massSupport = LocalPageWindow.crustSupport(scene.patch()).orElse(null);
      LinkedHashSet<PageKey> requested = new LinkedHashSet<>(landingCollision);
      requested.addAll(collisionBase); requested.addAll(ShipTerrainContact.demand(id));
      if (massSupport != null) requested.add(massSupport);
      for (PortalDemand demand : portalDemands.values())
        if (demand.expires >= level.getGameTime()) requested.addAll(demand.collision);
      for (PortalDemand demand : residentDemands.values())
        if (demand.expires >= level.getGameTime()) requested.addAll(demand.collision);
      if (lastPoint != null) {
        CubeSurface.Point seam = scene.patch().surface().fromBody(lastPoint);
        // Between 32 and 320 blocks below the surface, sections -17 to -8 under the last point
        // join the collision set.
        if (seam.height() <= -32 && seam.height() >= -320)
          for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(),
              new CubeSurface.Point(seam.face(), seam.u(), seam.v(), 0), 1, 0))
            for (int h = -17; h <= -8; h++) requested.add(new PageKey(i.key().body(),
              i.key().face(), i.key().u(), i.key().v(), h));
      }
      Set<PageKey> next = Collections.unmodifiableSet(new LinkedHashSet<>(requested
        .stream().filter(k -> PatchBounds.contains(scene.patch(), k, level.getMinBuildHeight(),
          level.getMaxBuildHeight())).toList()));
      // An unchanged set returns early, which keeps the per-tick refresh from tick cheap.
      if (next.equals(collisionInterest)) return;
      collisionInterest = next;
      updateInterest();
    }

    /**
     * Drives both pagers once per tick. A retiring window only begins closing the collision pager;
     * otherwise, while ships exist, their contact pages, base pages and touchdown pages not
     * resident in the main pager are staged nearest to height zero first, at most 1024.
     */
    void pump() {
      if (retiring) collisionPager.beginClose();
      else {
        LinkedHashSet<PageKey> preview = new LinkedHashSet<>();
        if (!HugeShipPhysics.ships(level, id).isEmpty()) {
          preview.addAll(ShipTerrainContact.demand(id));
          preview.addAll(collisionBase);
          preview.addAll(touchdownPages);
        }
        collisionPager.interest(preview.stream().filter(k -> !pager.resident(k)
          && PatchBounds.contains(scene.patch(), k,
            level.getMinBuildHeight(), level.getMaxBuildHeight())).sorted(Comparator.comparingLong(k ->
          Math.abs(k.height()))).limit(1024).map(k -> new LocalPageWindow.Interest(
          k, 0, Math.abs(k.height()))).toList());
      }
      // The collision pager is pumped before the main pager and air pumping.
      collisionPager.pump(64, 2_000_000);
      // Re-issues the last demand after the 10-tick skip window, so a standing player's view is
      // rebuilt even without new input.
      if (!retiring && lastPoint != null && level.getGameTime() - demandTick >= 10)
        demand(lastPoint, lastPrediction);
      pager.pump(16, 3_000_000); scene.pumpAir(16, 1_000_000);
      // Crust support is also looked up when the scene reports it needs one.
      if (massSupport == null && scene.needsMassSupport()) {
        massSupport = LocalPageWindow.crustSupport(scene.patch()).orElse(null);
        if (massSupport != null && !retiring) updateInterest();
      }
      // Crater work and a bounded packet flush end each pump.
      impacts(); if (scene.scene() != null) scene.scene().flushPackets(8); }

    /**
     * Returns collision bytes for a page ship physics needs now, or null when the main pager
     * already holds it or it lies outside -8..15 with nothing staged. Lookup: staged bytes, the
     * urgent cache, either pager's ready page, then for surface heights a blocking store read,
     * procedural generation or a synchronous source fetch.
     */
    byte[] collisionNow(PageKey key) {
      if (pager.resident(key)) return null;
      byte[] ready = collisionPages.get(key); if (ready != null) return ready;
      ready = urgentCollision.get(key); if (ready != null) return ready;
      Optional<byte[]> staged = pager.page(key);
      if (staged.isEmpty()) staged = collisionPager.page(key);
      if (staged.isPresent()) {
        // Removing the first key of the access-ordered map evicts the least recently used entry
        // once 512 are held.
        ready = staged.orElseThrow(); if (urgentCollision.size() >= 512)
          urgentCollision.remove(urgentCollision.keySet().iterator().next());
        urgentCollision.put(key, ready); return ready;
      }
      if (key.height() >= -8 && key.height() <= 15)
        try {
          // supplyAsync(...).join() runs the read on the common pool but blocks this thread until
          // it finishes; IOException is wrapped so the outer catch reports it.
          Optional<byte[]> saved = CompletableFuture.supplyAsync(() -> {
            try { return store.read(key); } catch (IOException error) {
              throw new CompletionException(error); }
          }).join();
          if (saved.isPresent()) ready = saved.orElseThrow();
          else if (generator.proceduralSurface(ColumnPageSource.Column.of(key)) != null)
            ready = CompletableFuture.supplyAsync(() -> {
              try { return collisionGenerator.generate(key, () -> false); }
              catch (Exception error) { throw new CompletionException(error); }
            }).join();
          else {
            // Source-backed columns try the collision cache, then a synchronous fetch whose whole
            // column is kept in the 8-entry LRU so neighbouring heights reuse it.
            ready = collisionColumns.cached(key);
            if (ready == null) {
              ColumnPageSource.Column column = ColumnPageSource.Column.of(key);
              Map<Long, byte[]> pages = urgentColumns.get(column);
              if (pages == null) { pages = sources.collisionNow(column);
                if (urgentColumns.size() >= 8)
                  urgentColumns.remove(urgentColumns.keySet().iterator().next());
                urgentColumns.put(column, pages); }
              ready = pages.get(key.height());
            }
          }
          // A surface page with no bytes from any path throws instead of returning null.
          if (ready == null) throw new IllegalStateException("No real terrain for imminent surface crossing: " + key);
          if (urgentCollision.size() >= 512)
            urgentCollision.remove(urgentCollision.keySet().iterator().next());
          urgentCollision.put(key, ready); return ready;
        } catch (CompletionException error) {
          throw new IllegalStateException("Imminent terrain collision: " + key, error.getCause());
        }
      return null;
    }

    /**
     * Pages physically needed at a body point: the around(…, 1, 1) neighbourhood, or none when the
     * point is over 1024 blocks up, or more than 256 blocks below END_BASE while also more than 64
     * blocks beyond the core network radius.
     */
    List<PageKey> required(Vector3d bodyPoint) {
      CubeSurface.Point point = scene.patch().surface().fromBody(bodyPoint);
      if (point.height() > 1024 || (point.height() < InteriorLayers.END_BASE - 256
          && bodyPoint.length() > CoreNetwork.radius(planet) + 64)) return List.of();
      return LocalPageWindow.around(scene.patch().surface(), scene.patch().surface()
        .fromBody(bodyPoint), 1, 1).stream().map(LocalPageWindow.Interest::key).toList();
    }

    /**
     * A point needing no pages always fits; otherwise the patch bounds must cover every required
     * page.
     */
    boolean fits(Vector3d point) { if (required(point).isEmpty()) return true;
      return PatchBounds.covers(scene.patch(), required(point), level.getMinBuildHeight(),
        level.getMaxBuildHeight()); }
    /**
     * Ready means every page is resident in the main pager and physically ready in the scene.
     */
    boolean ready(Collection<PageKey> required) {
      return required.stream().allMatch(pager::resident) && scene.physicallyReady(required); }
    /**
     * A launch boost takes precedence over freefall; with neither, the base frame is returned.
     */
    HugeSurfaceFrame frame() { HugeSurfaceFrame base = baseFrame();
      if (launchSpin != null) return base.boosted(vector(launchOffset()), launchSpin);
      return freefall == null ? base : base.freefall(vector(freefall.offset()),
        vector(freefall.velocity()), vector(freefall.acceleration())); }

    /**
     * Anchors on the live terrain body's origin and orientation when it exists, otherwise on the
     * scene's stored anchor, and combines them with the body's current orbital position and planet
     * spin.
     */
    HugeSurfaceFrame baseFrame() { ServerSubLevel body = scene.body();
      Vector3d anchor = scene.anchor(); Quaterniond orientation = scene.orientation();
      if (body != null && !body.isRemoved()) { Vec3 origin = PlanetBodyFrame.origin(body);
        anchor = vector(origin); orientation.set(body.logicalPose().orientation()); }
      UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
      OrbitalGravity.State state = UniverseSavedData.get(level)
        .bodyNow(entry.system(), entry.body(), level.getGameTime());
      return new HugeSurfaceFrame(scene.patch(), anchor, orientation,
        new Vector3d(state.x(), state.y(), state.z()),
        HugePlanetDynamics.orientation(level, planet, level.getGameTime())); }

    /**
     * Leases are checked in order: ships, then portals or gateways, both unpausing the scene; then
     * cameras, which record the body; only with none of these, or while closing, does closing
     * start. Starting twice is prevented by retiring.
     */
    void retire() {
      if (!closing && !HugeShipPhysics.ships(level, id).isEmpty()) {
        shipLease = true; scene.paused(false); return; }
      if (!closing && (LayerPortals.retains(level, id)
          || StellarGateways.retains(id))) {
        portalLease = true; scene.paused(false); return; }
      if (!closing && hasCameras(this)) {
        if (scene.body() != null) cameraLeases.add(scene.body().getUniqueId()); return; }
      // Setting retiring makes pump begin closing the collision pager, and tick removes the window
      // once both pagers report closed.
      if (!retiring) { retiring = true; scene.beginClose(); pager.beginClose(); }
    }
    }
  /**
   * Per-player streaming state: active is the window the player stands in and pending the one
   * being prepared. sequence numbers frame packets, sent is the prepare packet awaiting
   * acknowledgement, and binding, collision and collisionPacket track what the client has
   * confirmed.
   */
  private static final class Traveller {
/**
 * boatMotion and reportedMotion hold the last accepted steps with their ticks, starting at -1000
 * so they read as stale; driveLook and driveTick hold the last drive command, valid for six ticks.
 */
Window active; Window pending; Vector3d destination; Vector3d heldPosition; Vector3d safeBodyPosition; Vector3d frontierTarget; Vec3 direction = new Vec3(0,0,1); Vec3 velocity = Vec3.ZERO; Vec3 boatMotion = Vec3.ZERO; int boatMotionTick = -1_000; Vec3 reportedMotion = Vec3.ZERO; int reportedMotionTick = -1_000; Vec3 driveLook = Vec3.ZERO; Vec3 flightDrift = Vec3.ZERO; int driveTick; Set<PageKey> flightDemand = Set.of(); Quaterniond arrivalView = new Quaterniond(); long sequence; HugeFramePacket sent; HugeFramePacket binding;
final CollisionCoverage collision = new CollisionCoverage();
/**
 * boundBody is the terrain body the client was last bound to; clientCollisionHolds and
 * handoverMotionTicks count held and moving ticks; constructionUntil extends near-construction
 * after an interaction; approachTick throttles shipApproach.
 */
HugeFramePacket collisionPacket; int clientCollisionHolds; int handoverMotionTicks; int holdStarted; int lastHoldTick = -10; boolean bindingWait; boolean bindingAcknowledged; Vec3 bindingVelocity = Vec3.ZERO; UUID boundBody = HugeFramePacket.NONE; int constructionUntil; int arrivalSafeUntil; Vec3 arrivalAnchor; int approachTick = Integer.MIN_VALUE; int approachTarget = -1; final Set<ColumnPageSource.Column> samplesSent = new HashSet<>(); boolean acknowledged; boolean spawn; boolean checkpointing; boolean warmCommit; boolean portalTransfer; List<LocalPageWindow.Interest> handoffView = List.of(); final HandoffViewPriority handoffPriority = new HandoffViewPriority();
    /**
     * retainedView keeps the source window's pages in view after a handoff, rebuilt when its
     * centre page or the view distance changes.
     */
    boolean handoffCaptured; List<LocalPageWindow.Interest> retainedView = List.of(); PageKey retainedViewCenter; int retainedViewDistance; final CheckpointWait checkpointWait = new CheckpointWait(); final LayerCrossing crossing = new LayerCrossing();
/**
 * gravityBlendTicks counts down a 12-tick gravity ease after a layer change; arrivalBlocks is an
 * edit run once the pending scene is ready.
 */
int gravityBlendTicks; double gravityBlendFrom; Consumer<Habitat> arrivalBlocks;
/**
 * portalShip and portalLocal make the destination follow a ship while arriving; spawnFace selects
 * the spawn search face, search counts probes and searchColumn is the probe in flight.
 */
ServerSubLevel portalShip; Vec3 portalLocal; CubeSurface.Face spawnFace = CubeSurface.Face.TOP; int search; CompletableFuture<Map<Long, byte[]>> searchColumn; ColumnPageSource.Column searchAddress; }

  /**
   * Opens one source set per layer and the column caches with fixed sizes; collisionColumns
   * requests through sources.requestCollision. Opening the store can throw IOException, which get
   * turns into IllegalStateException.
   */
  private HugeWorldRuntime(ServerLevel level) throws IOException {
    this.level = level; sources = new VanillaSourceLevels(level.getServer());
    netherSources = new VanillaSourceLevels(level.getServer(), true);
    endSources = new VanillaSourceLevels(level.getServer(), false, true);
    columns = new ColumnPageSource(512, 4, 96L << 20, sources);
    opticalColumns = new ColumnPageSource(32, 1, 8L << 20, sources);
    collisionColumns = new ColumnPageSource(128, 4, 32L << 20, sources::requestCollision);
    netherColumns = new ColumnPageSource(128, 2, 24L << 20, netherSources);
    endColumns = new ColumnPageSource(128, 2, 24L << 20, endSources);
    generator = new HugeTerrainGenerator(columns, netherColumns, endColumns, level.registryAccess());
    palettes = new NativePagePalettes(level.registryAccess());
    collisionGenerator = new HugeTerrainGenerator(collisionColumns, netherColumns, endColumns,
      level.registryAccess());
    store = TerrainPageStore.open(level.getServer().getWorldPath(LevelResource.ROOT)
      .resolve("stellar-huge-pages"), level.getSeed(), 1, WorldScale.HUGE);
  }
    /**
     * Builds one deflated NBT column of up to 24 sections (heights -8 to 15) for a distant view:
     * live scene pages are snapshotted here, stored pages read on the optical worker, the rest
     * taken from a source column request issued on the server thread, and all-air sections are
     * dropped. The result must stay within 1 MiB.
     */
    public static CompletableFuture<byte[]> opticalColumn(ServerPlayer player, int planet,
                                                          CubeSurface.Face face, long columnX, long columnZ) {
        HugeWorldRuntime runtime = get(player.serverLevel());
        runtime.generator.register(planet);
        ColumnPageSource.Column column = new ColumnPageSource.Column(planet, face, columnX, columnZ);
        UniverseCatalog.BodySpec body = UniverseRegistry.entry(planet).spec();
        Map<Long, byte[]> resident = new HashMap<>();
        // Pages of this column that live scenes already hold are snapshotted directly.
        try {
            for (Window candidate : runtime.windows) {
                // Only windows of the same planet and face can hold pages of this column.
                if (candidate.planet == planet && candidate.scene.patch().face() == face) {
                    NativePatchScene scene = candidate.scene.scene();
                    if (scene == null) continue;
                    Set<PageKey> pages = scene.pages();
                    for (long vertical = -8L; vertical < 16L; vertical++) {
                        PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                        if (pages.contains(key)) resident.put(vertical, scene.snapshot(key));
                    }
                }
            }
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        // Airless bodies and stars generate their pages directly instead of requesting source
        // columns.
        boolean analytic = PlanetEnvironment.of(body).airless() || body.kind() == UniverseCatalog.Kind.STAR;
        return CompletableFuture.supplyAsync(() -> {
            try {
                for (long vertical = -8L; vertical < 16L; vertical++) {
                    // Heights already snapshotted from a scene are not read from the store.
                    if (resident.containsKey(vertical)) continue;
                    PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                    byte[] page = runtime.store.read(key).orElse(null);
                    if (page != null) resident.put(vertical, page);
                }
                return resident;
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, OPTICAL_WORKER).thenCompose(saved -> {
            // When every height came from scenes or the store (24 of 24) or the body generates its
            // own, no source request is made.
            if (analytic || saved.size() == 24) {
                return CompletableFuture.completedFuture(Map.<Long, byte[]>of());
            }
            CompletableFuture<Map<Long, byte[]>> source = new CompletableFuture<>();
            // The column request is issued on the server thread through execute, and its result or
            // error completes source.
            player.server.execute(() -> {
                if (runtime.closing) {
                    source.completeExceptionally(new CancellationException("World closed"));
                    return;
                }
                // Reuse an in-flight or completed column request before starting an optical one.
                CompletableFuture<Map<Long, byte[]>> pending = runtime.columns.requestIfPresent(column);
                // An existing request in the main cache is reused before a new optical request is
                // started.
                if (pending == null) pending = runtime.opticalColumns.request(column);
                pending.whenComplete((generated, error) -> {
                    if (error != null) source.completeExceptionally(error);
                    else source.complete(generated);
                });
            });
            return source;
        }).thenApplyAsync(generated -> {
            try {
                ListTag sections = new ListTag();
                for (long vertical = -8L; vertical < 16L; vertical++) {
                    PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                    byte[] page = resident.get(vertical);
                    // Missing pages of generating bodies are built here and abort if the runtime
                    // starts closing.
                    if (page == null) page = analytic
                            ? runtime.generator.generate(key, () -> runtime.closing)
                            : generated.get(vertical);
                    if (page == null) continue;
                    CompoundTag native$ = NativeTerrainPage.decode(page);
                    // Sections that decode to only air are left out of the column.
                    if (runtime.palettes.decode(native$).hasOnlyAir()) continue;
                    CompoundTag section = new CompoundTag();
                    section.putInt("H", (int) vertical);
                    section.put("Section", native$.getCompound("Section"));
                    sections.add(section);
                }
                CompoundTag tag = new CompoundTag();
                tag.put("Sections", sections);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                    NbtIo.write(tag, output);
                }
                // Columns over 1,048,576 bytes after compression fail instead of being sent.
                if (bytes.size() > 1048576)
                    throw new IOException("Optical column exceeds packet budget");
                return bytes.toByteArray();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, OPTICAL_WORKER);
    }

    public static boolean enabled(ServerPlayer player) {
        return HugeWorldFormat.enabled(player.serverLevel());
    }

    /**
     * Describes the player's streaming state in one line. The state is chosen in order: transit,
     * no traveller, a pending window, waiting for client collision, an active window, otherwise
     * searching for a dry spawn.
     */
    public static String diagnostics(ServerPlayer player) {
        if (!enabled(player))
            return "compact terrain (huge-world test mode disabled)";
        int planet = UniverseTravel.planet(player);
        HugeBody body = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE);
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        String state = UniverseTravel.transit(player) ? "space"
                : traveller == null ? "preparing spawn"
                : traveller.pending != null ? "preparing surface"
                : traveller.bindingWait ? "waiting for client collision"
                : traveller.active != null ? "local terrain" : "finding dry spawn";
        String memory = traveller != null && traveller.active != null
                ? " | pages=" + traveller.active.pager.stats().resident() + "/32768" : "";
        // Diameter is twice the body's half extent in blocks.
        return "experimental 1:72 | diameter=" + 2L * body.halfExtent()
                + " unit blocks | " + state + memory;
    }

    /** Moves a player from space onto the huge-world surface of the given planet. */
    public static boolean enter(ServerPlayer player, int planet, Vec3 position) {
        // Bodies without solid terrain at the current universe time are refused and the player
        // stays in space.
        UniverseCatalog.BodySpec manualBody = UniverseRegistry.entry(planet).spec();
        if (!StellarSurface.terrain(manualBody, UniverseSavedData.get(player.serverLevel()).seconds())) {
            return false;
        }
        HugeWorldRuntime runtime = get(player.serverLevel());
        UniverseRegistry.Entry destination = UniverseRegistry.entry(planet);
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        OrbitalGravity.State bodyState = saved.bodyNow(destination.system(), destination.body(),
                player.serverLevel().getGameTime());
        // Travel velocity and look are rotated from the travel scene into cosmic axes before being
        // rebased into the new window.
        Quaterniond travelFrame = UniverseTravel.sceneToCosmic(player);
        Vec3 carriedVelocity = UniverseTravel.rotate(travelFrame, UniverseTravel.currentDriveLook(player));
        Vec3 intentLook = UniverseTravel.rotate(travelFrame, player.getLookAngle());
        Quaterniond carriedSpin = HugePlanetDynamics.orientation(player.serverLevel(), planet,
                player.serverLevel().getGameTime());
        // An inertial patch uses identity spin, so the body-relative point stays in fixed axes.
        if (CubeSurface.Patch.inertial(HugeBody.terrain(destination.spec(), WorldScale.HUGE).surface(planet),
                vector(position.subtract(CollisionPhysics.position(bodyState))).mul(WorldScale.HUGE.blocksPerAU())))
            carriedSpin.identity();
        // Body point in blocks: (position − body centre) × blocksPerAU, then rotated back by the
        // inverse planet spin.
        Vector3d bodyRelative = new Quaterniond(carriedSpin).conjugate().transform(
                vector(position.subtract(bodyState.x(), bodyState.y(), bodyState.z()))
                        .mul(WorldScale.HUGE.blocksPerAU()));
        Traveller traveller = new Traveller();
        traveller.arrivalView.set(travelFrame);
        // The player is held at the current position until a local frame is active.
        traveller.heldPosition = vector(player.position());
        // The traveller is registered before prepare, which can throw and needs the entry in place
        // for later ticks.
        runtime.players.put(player.getUUID(), traveller);
        runtime.prepare(player, traveller, planet, bodyRelative);
        CompoundTag data = travel(player);
        // Transit is cleared at once; the player stays held until a window commits.
        data.putBoolean("Transit", false);
        // The arrival look is expressed in the pending window's scene axes.
        traveller.direction = UniverseTravel.rotate(traveller.pending.frame().cosmicToScene(), intentLook);
        // Remote patches are treated as inertial.
        Vec3 surfaceFrameVelocity = traveller.pending.scene.patch().remote()
                ? Vec3.ZERO : HugePlanetDynamics.angularVelocity(player.serverLevel(), planet);
        // Velocity relative to the body's rotating surface, or to its centre for remote patches.
        Vec3 worldRelative = OrbitalField.relativeVelocity(UniverseTravel.velocity(player), surfaceFrameVelocity,
                position.subtract(CollisionPhysics.position(bodyState)), CollisionPhysics.velocity(bodyState));
        // Space-flying players arrive without carried velocity; others carry their relative
        // velocity per tick (÷ 20).
        traveller.velocity = SpaceData.load(player).spaceFlyEnabled ? Vec3.ZERO
                : vec(traveller.pending.frame().relativeVelocityToScene(vector(worldRelative)).div(20.0));
        Vec3 landingFreefall = OrbitalField.relativeVelocity(UniverseTravel.freeFallVelocity(player),
                surfaceFrameVelocity, position.subtract(CollisionPhysics.position(bodyState)),
                CollisionPhysics.velocity(bodyState));
        traveller.flightDrift = vec(traveller.pending.frame().relativeVelocityToScene(vector(landingFreefall)));
        // Creative players who are not passengers and fly in space or were flying at the surface
        // arrive under handoff flight.
        boolean handoffFlight = player.isCreative() && !player.isPassenger()
                && (SpaceData.load(player).spaceFlyEnabled
                || data.getBoolean("SurfaceFlying"));
        // A frame that needs freefall carries the free-fall velocity; the player
        // keeps only the remainder relative to it.
        if (traveller.pending.freefall == null && traveller.pending.needsFreefall()) {
            FreefallFrame field = new FreefallFrame();
            OrbitalField flightField = saved.flightField(destination.system());
            // The new frame starts at zero offset, moving with the landing free-fall velocity and
            // the field acceleration at the anchor.
            field.restore(Vec3.ZERO, landingFreefall, flightField.acceleration(
                    vec(traveller.pending.baseFrame().sceneToAU(traveller.pending.scene.anchor())),
                    saved.age(player.serverLevel().getGameTime())));
            traveller.pending.freefall = field;
            traveller.pending.freefallTick = player.serverLevel().getGameTime();
            // What remains after the frame takes the free-fall velocity is the player's own
            // velocity, and flight drift is cleared because the frame now carries it.
            Vec3 controllerReference = worldRelative.subtract(landingFreefall);
            traveller.velocity = vec(traveller.pending.frame()
                    .relativeVelocityToScene(vector(controllerReference)).div(20.0));
            traveller.flightDrift = Vec3.ZERO;
        }
        if (handoffFlight && destination.spec().kind() != UniverseCatalog.Kind.STAR) {
            // Creative flight arrives without carried velocity and commits the frame at once.
            traveller.velocity = Vec3.ZERO;
            traveller.flightDrift = Vec3.ZERO;
            Window window = traveller.pending;
            ServerSubLevel ship = window.scene.body();
            // The drive look is rotated into the new scene so thrust continues in the same cosmic
            // direction.
            traveller.driveLook = UniverseTravel.rotate(window.frame().cosmicToScene(), carriedVelocity);
            traveller.driveTick = player.tickCount;
            if (SpaceData.load(player).spaceFlyEnabled) {
                // Drive look times fly speed, scaled by 0.05 to a per-tick step and capped at 256
                // blocks per tick; speed 8000 gives 400, cut to 256.
                Vec3 drift = traveller.driveLook.scale(SpaceData.load(player).spaceFlySpeed)
                        .add(traveller.flightDrift).scale(0.05);
                traveller.velocity = drift.length() > 256.0
                        ? drift.normalize().scale(256.0) : drift;
            }
            // The commit packet carries no proofs and commit runs at once, so creative flight
            // never waits for terrain.
            traveller.sent = new HugeFramePacket(1, window.id,
                    traveller.sequence += 1L, window.planet, window.scene.patch(),
                    ship == null ? HugeFramePacket.NONE : ship.getUniqueId(),
                    vec(window.scene.anchor()), window.scene.orientation(), List.of());
            runtime.commit(player, traveller);
        }
        // A frame that is already ready is sent and committed right away.
        if (traveller.pending != null && traveller.acknowledged
                && traveller.pending.ready(traveller.pending.required(bodyRelative))) {
            // sendPrepare can clear acknowledged when the proofs grew or the body changed, so the
            // flag is read again.
            runtime.sendPrepare(player, traveller, traveller.pending.required(bodyRelative));
            if (traveller.acknowledged) {
                // warmCommit records that entry committed through a pre-acknowledged warmup.
                traveller.warmCommit = true;
                runtime.commit(player, traveller);
            }
        }
        // Keep the player still until a local frame is active.
        if (traveller.active == null) hold(player, traveller);
        // The client receives the updated universe state after entry.
        UniverseService.send(player);
        return true;
    }

    /**
     * Called before construction interactions. In transit the player is first
     * landed on the nearest body of the system; returns whether a committed
     * local frame is ready for construction.
     */
    public static boolean constructionFrame(ServerPlayer player) {
        if (!enabled(player)) return true;
        if (UniverseTravel.transit(player)) {
            // Creative flight is remembered as SurfaceFlying so entry keeps the player flying.
            if (player.isCreative() && player.getAbilities().flying) travel(player).putBoolean("SurfaceFlying", true);
            UniverseSavedData storage = UniverseSavedData.get(player.serverLevel());
            Vec3 playerPosition = UniverseTravel.observer(player);
            // The nearest body of the current system by squared distance is chosen, falling back
            // to the current planet.
            UniverseRegistry.Entry destination = UniverseRegistry.inSystem(UniverseTravel.system(player)).stream()
                    .min(Comparator.comparingDouble(body -> playerPosition.distanceToSqr(CollisionPhysics.position(
                            storage.bodyNow(body.system(), body.body(), player.level().getGameTime())))))
                    .orElse(UniverseRegistry.entry(UniverseTravel.planet(player)));
            enter(player, destination.planet(), playerPosition);
        }
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller == null) return false;
        // Interaction first cancels any same-planet checkpoint, then near-construction is extended
        // for 60 ticks.
        resumeForInteraction(player);
        traveller.constructionUntil = player.tickCount + 60;
        // Ready only with an active window, nothing pending, the client bound to the body and
        // spawn finished.
        return traveller.active != null && traveller.pending == null && !traveller.bindingWait && !traveller.spawn;
    }

    /** Whether the active frame treats the scene point as air for construction. */
    public static boolean constructionAir(ServerPlayer player, Vec3 position) {
        return constructionAir(player).test(position);
    }

    /** Air test against the player's current frame; nothing is air without an active frame. */
    public static Predicate<Vec3> constructionAir(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // Without an enabled world, in transit or with no active frame, every point is treated as
        // solid.
        if (!enabled(player) || UniverseTravel.transit(player) || traveller == null || traveller.active == null)
            return position -> false;
        // The frame is captured once, so the returned predicate keeps testing against this frame
        // even after a later handoff.
        HugeSurfaceFrame frame = traveller.active.frame();
        return position -> {
            Vector3d body = frame.sceneToBody(vector(position));
            CubeSurface.Point patchPoint = frame.patch().surface().fromBody(body);
            // Points above 1024 blocks, in the roof layer or in the End layer count as air.
            return patchPoint.height() > 1024.0 || InteriorLayers.roof(patchPoint.height())
                    || InteriorLayers.end(patchPoint.height());
        };
    }

    /**
     * Near construction means build flight, a gateway opening nearby, the 60-tick interaction
     * grace, or a live ship tagged with the active window id whose box meets the player's box
     * grown by 192 blocks. poweredMovement then refuses departure and playerTick keeps surface
     * handling.
     */
    private boolean nearConstruction(ServerPlayer player, Traveller traveller) {
        if (BuildFlight.enabled(player)) return true;
        if (traveller.active != null
                && StellarGateways.nearOpening(traveller.active.id, player.position())) return true;
        if (player.tickCount < traveller.constructionUntil) return true;
        AABB reach = player.getBoundingBox().inflate(192.0);
        for (ServerSubLevel ship : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            CompoundTag tag = ship.getUserDataTag();
            // Only ships carrying this window's id in their user data are considered.
            if (ship.isRemoved() || tag == null || !tag.hasUUID("StellarHugeShipWindow")
                    || !tag.getUUID("StellarHugeShipWindow").equals(traveller.active.id)) continue;
            BoundingBox3dc box = ship.boundingBox();
            if (reach.intersects(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
                return true;
        }
        return false;
    }

    public static Vec3 transportVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // Launch speed while launched, else the freefall velocity, else zero.
        return traveller == null || traveller.active == null ? Vec3.ZERO
                : traveller.active.launchSpin != null ? traveller.active.launchSpeed()
                : traveller.active.freefall == null ? Vec3.ZERO : traveller.active.freefall.velocity();
    }

    /** True while the active frame is in a launch spin. */
    public static boolean slingshot(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller != null && traveller.active != null && traveller.active.launchSpin != null;
    }

    public static Vec3 frameAngularVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // Remote and launching frames do not corotate with the planet.
        return traveller != null && traveller.active != null
                && (traveller.active.scene.patch().remote() || traveller.active.launchSpin != null)
                ? Vec3.ZERO : HugePlanetDynamics.angularVelocity(player.serverLevel(), UniverseTravel.planet(player));
    }

    public static Vec3 flightDrift(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // The drift integrated by poweredMovement, or the landing drift set by enter.
        return traveller == null ? Vec3.ZERO : traveller.flightDrift;
    }

    public static Vec3 poweredFlightVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller == null) return player.getDeltaMovement().scale(20.0);
        // A drive command stays in effect for six ticks after it was last given.
        Vec3 command = player.tickCount - traveller.driveTick <= 6
                ? traveller.driveLook.scale(SpaceData.load(player).spaceFlySpeed) : Vec3.ZERO;
        // Drift plus the current drive command; a command older than six ticks contributes
        // nothing.
        return traveller.flightDrift.add(command);
    }

    public static UUID frameId(ServerPlayer player) {
        // Fake players inside a camera survey report the survey habitat's id.
        if (player instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get().id();
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller == null || traveller.active == null ? null : traveller.active.id;
    }

    /** Ends a flying spacewalk and clears the stored drive command. */
    public static void resetDrive(ServerPlayer player) {
        if (HugeSpacewalk.active(player) && SpaceData.load(player).spaceFlyEnabled)
            HugeSpacewalk.end(player);
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller != null) {
            traveller.driveLook = Vec3.ZERO;
            // driveTick 0 makes any later command check see the drive as stale.
            traveller.driveTick = 0;
        }
    }

    /** A huge-world frame with its scene, mapping source block positions to pages, plots and body points. */
    public record Habitat(UUID id, int planet, HugeSurfaceFrame frame, NativePatchScene scene) {
        /**
         * Inner habitats are inverted patches.
         */
        public boolean inner() { return frame.patch().inverted(); }
        public boolean end() { return frame.patch().end(); }
        public boolean roof() {
            // Roof habitats are patches whose origin height falls in the roof layer.
            return InteriorLayers.roof(frame.patch().originHeight());
        }

        public boolean roofAt(Vec3 position) {
            Vector3d body = frame.sceneToBody(new Vector3d(position.x, position.y, position.z));
            CubeSurface.Point point = frame.patch().surface().fromBody(body);
            // Block positions in forbidden spawn layers return true.
            return InteriorLayers.spawnForbidden(point.height());
        }
        /**
         * Deep means the inner or the End layer.
         */
        public boolean deep() { return inner() || end(); }
        public BlockPos plot(BlockPos source) {
            CubeSurface.Patch patch = frame.patch();
            Vector3d body = bodyPoint(source);
            // Inner patches shift half a block down along the face normal before conversion to
            // patch coordinates.
            if (inner()) body.add(patch.face().toBody(0.0, -0.5, 0.0));
            Vector3d patchCoordinate = patch.fromBody(body);
            return PlanetBodyFrame.toPlot(scene.body(), BlockPos.containing(
                    patchCoordinate.x, patchCoordinate.y, patchCoordinate.z));
        }

        public PageKey page(BlockPos source) {
            // Inner layers mirror z (−z − 1) and map y to −160 − y − 1; End layers add the
            // column's End base; surface layers subtract 64, so source y 64 is height 0 and y 70
            // is height 6.
            long z = inner() ? (long) (-source.getZ() - 1) : source.getZ();
            long layer = inner() ? -160 - source.getY() - 1
                    : end() ? (long) (InteriorLayers.endBase(frame.patch().face(), source.getX(), source.getZ())
                    + source.getY())
                    : source.getY() - 64;
            return frame.patch().surface().page(frame.patch().face(), source.getX(), z, layer);
        }

        public boolean loaded(BlockPos source) {
            long z = inner() ? (long) (-source.getZ() - 1) : source.getZ();
            // Loaded needs a live body, a column inside the surface and the page present in the
            // scene.
            return scene != null && !scene.body().isRemoved()
                    && frame.patch().surface().containsColumn(source.getX(), z) && scene.contains(page(source));
        }

        public Vector3d bodyPoint(BlockPos source) {
            CubeSurface.Patch patch = frame.patch();
            // Height above the face: the inner altitude mapping, the End base plus y, or y − 64.
            double level = inner() ? InteriorLayers.altitude(source.getY())
                    : end() ? (double) (InteriorLayers.endBase(patch.face(), source.getX(), source.getZ())
                    + source.getY()) : source.getY() - 64;
            // Interior faces run along mirrored z.
            return patch.face().toBody(source.getX() + 0.5,
                    patch.surface().halfExtent() + level, inner() ? -source.getZ() - 0.5 : source.getZ() + 0.5);
        }

        public BlockPos source(Vec3 position) {
            // Inverse of bodyPoint: the scene point is taken into face coordinates and its height
            // above the half extent mapped back to a source y.
            Vector3d body = frame.patch().face().fromBody(frame.sceneToBody(vector(position)));
            double layer = body.y - frame.patch().surface().halfExtent();
            return BlockPos.containing(body.x, inner() ? InteriorLayers.netherY(layer)
                    : end() ? layer - InteriorLayers.endBase(frame.patch().face(), body.x, body.z)
                    : layer + 64.0, inner() ? -body.z : body.z);
        }

        public Vec3 endTarget() {
            CubeSurface.Patch patch = frame.patch();
            // Target lies BOSS_BASE + 76 blocks above the half extent at the face origin,
            // converted to scene coordinates.
            Vector3d target = patch.face().toBody(0.0, patch.surface().halfExtent()
                    + InteriorLayers.BOSS_BASE + 76L, 0.0);
            Vector3d world = frame.bodyToScene(target);
            return new Vec3(world.x, world.y, world.z);
        }
        public ServerSubLevel body() { return scene == null ? null : scene.body(); }
        public Habitat habitat() { return scene == null ? null : new Habitat(id, planet, frame, scene); }
        /**
         * A mode 4 frame packet describing this habitat's local origin and orientation, with no
         * proofs.
         */
        public HugeFramePacket view() {
            return new HugeFramePacket(4, id, 0L, planet, frame.patch(), body() == null ? HugeFramePacket.NONE : body().getUniqueId(),
                vec(frame.localToScene(new Vector3d())), frame.bodyToSceneRotation().mul(frame.patch().orientation()), List.of());
        }
    }

    /**
     * Survey context for the current thread, set by cameraSurvey; while set, fake players take
     * habitat, frame id, observer and cosmic rotation from it.
     */
    private static final ThreadLocal<Habitat> scanHabitat = new ThreadLocal<>();

    /**
     * Camera block being surveyed on this thread; scanningCamera compares against it.
     */
    private static final ThreadLocal<BlockPos> scanCamera = new ThreadLocal<>();

    public static boolean scanningCamera(BlockPos cell) {
        return cell.equals(scanCamera.get());
    }
    public static <T> T cameraSurvey(Habitat h, BlockPos camera, Supplier<T> action) {
        Habitat oldHabitat = scanHabitat.get(); BlockPos oldCamera = scanCamera.get();
        // Previous values are restored in finally, so nested surveys unwind correctly and the
        // thread-locals are removed when the outermost one ends.
        scanHabitat.set(h); scanCamera.set(camera); try { return action.get(); }
        finally { if (oldHabitat == null) scanHabitat.remove(); else scanHabitat.set(oldHabitat); if (oldCamera == null) scanCamera.remove(); else scanCamera.set(oldCamera); }
    }

    /** Habitat of the player's active window, or the survey habitat for a fake player inside a camera survey. Null
     * while the player is binding, spawning or in transit, or when the window has no live scene. */
    public static Habitat habitat(ServerPlayer p) {
        // Fake players inside a survey get the survey habitat regardless of any traveller.
        if (p instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get();
        Traveller t = runtime == null ? null : runtime.players.get(p.getUUID());
        // No habitat while no active window exists, while binding or spawning, or in transit.
        if (t == null || t.active == null || t.bindingWait || t.spawn || UniverseTravel.transit(p)) return null;
        Window w = t.active; var scene = w.scene.scene();
        return w.retiring || scene == null || scene.body().isRemoved() ? null
            : new Habitat(w.id, w.planet, w.frame(), scene);
    }

    /** Every non-retiring, occupied window on this level with a live scene. */
    public static List<Habitat> habitats(ServerLevel level) {
        if (runtime == null || runtime.level != level) return List.of();
        // Only non-retiring windows with occupants and a live scene body are listed.
        return runtime.windows.stream().filter(w -> !w.retiring && !w.occupants.isEmpty()
                && w.scene.scene() != null && !w.scene.body().isRemoved())
            .map(w -> new Habitat(w.id, w.planet, w.frame(), w.scene.scene())).toList();
    }

    /** Every non-retiring window on this level with a live scene and body, occupied or not. */
    public static List<Habitat> retainedHabitats(ServerLevel level) {
        if (runtime == null || runtime.level != level) return List.of();
        return runtime.windows.stream().filter(w -> !w.retiring && w.scene.scene() != null
                && w.scene.body() != null && !w.scene.body().isRemoved())
            .map(w -> new Habitat(w.id, w.planet, w.frame(), w.scene.scene())).toList();
    }

    /** Every non-retiring window on this level, whether or not its scene is loaded. */
    public static List<Habitat> entityFrames(ServerLevel level) {
        if (runtime == null || runtime.level != level) return List.of();
        // The scene passed into each habitat may be null here.
        return runtime.windows.stream().filter(w -> !w.retiring)
            .map(w -> new Habitat(w.id, w.planet, w.frame(), w.scene.scene())).toList();
    }

    /** Finds or creates a window near a portal destination and demands its terrain for a short preview. Returns the
     * habitat only once that terrain is ready. */
    public static Habitat preparePortalView(ServerLevel level, int planet, Vector3d point) {
        HugeWorldRuntime r = get(level); Window chosen = null;
        // Reuses the first live window on the same planet and layer that fits the point, with the
        // point inside 384 blocks of its local origin (squared 147,456).
        for (Window w : r.windows) if (!w.retiring && w.planet == planet && sameLayer(w, point) && w.fits(point)
            && w.frame().sceneToLocal(w.frame().bodyToScene(point)).lengthSquared() < 384.0 * 384.0) { chosen = w; break; }
        if (chosen == null) {
            // No new window is opened once 16 are open.
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(planet, point, true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        // The preview keeps the window open for 400 ticks after the last request.
        chosen.portalPreviewUntil = level.getGameTime() + 400L;
        chosen.portalDemand(point, chosen.required(point));
        // The scene is unpaused and returned only when its terrain is ready.
        if (chosen.scene.scene() == null || !chosen.ready(chosen.required(point))) return null;
        chosen.scene.paused(false); return new Habitat(chosen.id, planet, chosen.frame(), chosen.scene.scene());
    }

    public static Habitat portalWindow(UUID id) {
        if (runtime == null) return null;
        // The habitat's scene may still be null when the window has not built one.
        for (Window w : runtime.windows) if (!w.retiring && w.id.equals(id))
            return new Habitat(w.id, w.planet, w.frame(), w.scene.scene());
        return null;
    }

    /** Demands the terrain around a gateway point; null until the chosen window has it ready. */
    public static Habitat prepareGateway(ServerLevel level, int planet, Vector3d point, double radius) {
        return prepareGateway(level, planet, point, radius, null);
    }

    /** Reuses the preferred window when it still fits the point before choosing a nearby window or creating one. */
    public static Habitat prepareGateway(ServerLevel level, int planet, Vector3d point, double radius,
                                               UUID preferred) {
        // Bodies without solid terrain reject gateway preparation with an exception.
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(level).seconds()))
            throw new IllegalArgumentException("This stellar body has no solid gateway surface");
        HugeWorldRuntime r = get(level); Window chosen = null;
        // The preferred window is taken first as long as it is live, on the planet, in the same
        // layer and fits the point.
        if (preferred != null) for (Window w : r.windows) if (w.id.equals(preferred) && !w.retiring &&
            w.planet == planet && sameLayer(w, point) && w.fits(point)) { chosen = w; break; }
        if (chosen == null) for (Window w : r.windows) if (!w.retiring && w.planet == planet && sameLayer(w, point) &&
                w.fits(point) && w.frame().sceneToLocal(w.frame().bodyToScene(point)).lengthSquared() < 384.0 * 384.0)
            { chosen = w; break; }
        if (chosen == null) {
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(planet, point, true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        // Gateway previews hold the window for 200 ticks.
        chosen.portalPreviewUntil = level.getGameTime() + 200L;
        LinkedHashSet<PageKey> required = new LinkedHashSet<>(chosen.required(point));
        // Samples a square of half-width up to 128 in 16-block steps along the face; radius 40
        // samples offsets −40, −24, −8, 8, 24, 40 on each axis, 36 points in all. Nothing is added
        // when the point itself needs no pages.
        if (!required.isEmpty()) for (double x=-Math.min(128.0,radius); x <= Math.min(128.0,radius); x += 16.0)
            for (double z=-Math.min(128.0,radius); z <= Math.min(128.0,radius); z += 16.0)
                required.addAll(chosen.required(new Vector3d(point).add(chosen.scene.patch().face().toBody(x,0,z))));
        chosen.portalDemand(point, required);
        // The scene is unpaused only when every sampled page is ready.
        if (!chosen.ready(required)) return null; chosen.scene.paused(false);
        return new Habitat(chosen.id, planet, chosen.frame(), chosen.scene.scene());
    }

    /** Nearest live window whose local frame holds the point within 768 blocks on every axis. */
    public static Habitat anyHabitat(ServerLevel level, Vec3 point) {
        if (runtime == null || runtime.level != level) return null; Habitat best = null; double distance = Double.MAX_VALUE;
        for (Window w : runtime.windows) {
            if (w.retiring || w.scene.scene() == null || w.scene.body() == null || w.scene.body().isRemoved()) continue;
            Vector3d local = w.frame().sceneToLocal(new Vector3d(point.x,point.y,point.z));
            // Points more than 768 blocks from the window's local origin on any axis are skipped.
            if (Math.abs(local.x) > 768.0 || Math.abs(local.y) > 768.0 || Math.abs(local.z) > 768.0) continue;
            // The closest window by squared local distance wins.
            double d = local.lengthSquared(); if (d < distance) {
                distance = d; best = new Habitat(w.id, w.planet, w.frame(), w.scene.scene());
            }
        }
        return best;
    }

    private static boolean hasCameras(Window w) {
        if (w.scene.body() == null) return false;
        // Any loaded camera whose containing body is this window's body counts.
        for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll())
            if (Sable.HELPER.getContaining(camera) == w.scene.body()) return true; return false;
    }

    public static CameraAnchor cameraAnchor(WirelessCameraBlockEntity camera) {
        if (runtime == null || camera.getLevel() != runtime.level) return null;
        var body = Sable.HELPER.getContaining(camera);
        for (Window w : runtime.windows) if (!w.retiring && w.scene.body() == body) {
            // The camera's block centre goes through the body pose into scene coordinates and then
            // into body coordinates.
            Vector3d p = w.frame().sceneToBody(body.logicalPose().transformPosition(new Vector3d(
                camera.getBlockPos().getX()+.5, camera.getBlockPos().getY()+.5, camera.getBlockPos().getZ()+.5)));
            return new CameraAnchor(w.planet, p.x, p.y, p.z);
        }
        return null;
    }

    /** Finds or creates the window holding a camera address, leases its body and returns the camera block entity if
     * its chunk is loaded. */
    public static WirelessCameraBlockEntity resolveCamera(ServerLevel level, CameraAnchor address) {
        if (address == null || !HugeWorldFormat.enabled(level)) return null;
        HugeWorldRuntime r = get(level); Window chosen = null;
        // The first window on the planet that fits the point is used; if it is retiring the lookup
        // fails rather than opening a second one.
        for (Window w : r.windows) if (w.planet == address.planet() && w.fits(address.point())) {
            if (w.retiring) return null; chosen = w; break;
        }
        if (chosen == null) {
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(address.planet(), address.point(), true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        chosen.demand(address.point()); var body = chosen.scene.body();
        // Demanding the point and leasing the body keep the window open for the camera; the scene
        // is unpaused.
        if (body == null || body.isRemoved()) return null; r.cameraLeases.add(body.getUniqueId()); chosen.scene.paused(false);
        Vector3d local = chosen.scene.patch().fromBody(address.point());
        BlockPos pos = PlanetBodyFrame.toPlot(body, BlockPos.containing(local.x, local.y, local.z));
        // The camera is returned only when its chunk is already loaded in the body's plot.
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos)));
        return chunk != null && chunk.getBlockEntity(pos) instanceof WirelessCameraBlockEntity c ? c : null;
    }

    /** Frame of the window that owns the ship, either as its scene body or through the ship's window tag. */
    public static HugeSurfaceFrame navigationFrame(ServerSubLevel ship) {
        if (runtime == null || ship == null) return null;
        // A ship matches a window when it is the window's scene body or carries the window id in
        // its user data.
        CompoundTag tag = ship.getUserDataTag(); for (Window w : runtime.windows) if (!w.retiring && (w.scene.body() == ship
            || tag != null && tag.hasUUID("StellarHugeShipWindow") && tag.getUUID("StellarHugeShipWindow").equals(w.id))) return w.frame(); return null;
    }

    public static HugeFramePacket cameraFrame(ServerSubLevel ship) {
        if (runtime == null || ship == null) return null;
        // Returns a mode 2 frame packet with no proofs for the matching window.
        CompoundTag tag = ship.getUserDataTag(); for (Window w : runtime.windows) if (!w.retiring && (w.scene.body() == ship
            || tag != null && tag.hasUUID("StellarHugeShipWindow") && tag.getUUID("StellarHugeShipWindow").equals(w.id)))
            return new HugeFramePacket(2, w.id, 0, w.planet, w.scene.patch(), w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId(), vec(w.scene.anchor()), w.scene.orientation(), List.of());
        return null;
    }

    public static void retainCamera(ServerSubLevel ship) {
        if (runtime == null || ship == null || runtime.level != ship.getLevel()) return;
        // Matches by identity or by UUID; retiring windows get no lease.
        for (Window w : runtime.windows) if (w.scene.body() == ship || w.scene.body() != null && w.scene.body().getUniqueId().equals(ship.getUniqueId())) {
            if (!w.retiring) runtime.cameraLeases.add(ship.getUniqueId());
            return;
        }
    }

    /** Releases the ship's camera lease once no loaded camera remains on it, retiring its unoccupied windows. */
    public static void releaseCamera(ServerSubLevel ship) {
        if (runtime == null || ship == null || runtime.level != ship.getLevel()) return;
        // Any window whose body still carries a loaded camera keeps the lease.
        for (Window w : runtime.windows) if (w.scene.body() == ship && hasCameras(w)) return;
        runtime.cameraLeases.remove(ship.getUniqueId());
        // Unoccupied windows on this body are asked to retire; retire still honours ship and
        // portal leases.
        for (Window w : runtime.windows) if (w.scene.body() != null && w.scene.body().getUniqueId().equals(ship.getUniqueId()) && w.occupants.isEmpty()) w.retire();
    }

    public static boolean cameraLeased(ServerSubLevel ship) { return runtime != null && ship != null && runtime.cameraLeases.contains(ship.getUniqueId()); }
    public static Collection<ServerSubLevel> cameraShips(ServerLevel level) {
        if (runtime == null || runtime.level != level) return List.of(); ArrayList<ServerSubLevel> out = new ArrayList<>();
        for (Window w : runtime.windows) if (!w.retiring && w.scene.body() != null && runtime.cameraLeases.contains(w.scene.body().getUniqueId())) out.add(w.scene.body());
        return out;
    }

    /** Spawn pool from the source cache of the habitat's layer, seeded with the plot biome's own mobs. */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> spawnPool(
            Habitat h, BlockPos source, MobCategory category) {
        // Nether sources for inner habitats, End sources for End ones, overworld otherwise; each
        // is seeded with the mobs of the biome at the plot position.
        return h.inner() ? runtime.netherSources.spawnPool(h.planet, h.frame.patch().face(), source, category,
                        runtime.level.getBiome(h.plot(source)).value().getMobSettings().getMobs(category))
                : (h.end() ? runtime.endSources : runtime.sources)
                .spawnPool(h.planet, h.frame.patch().face(), source, category,
                        runtime.level.getBiome(h.plot(source)).value().getMobSettings().getMobs(category));
    }

    /** Records the player's drive direction while in an active window; otherwise stops the player. */
    public static boolean input(ServerPlayer p, boolean forward, Vec3 look) {
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        // Without an active window the player is stopped and the input ignored.
        if (t == null || t.active == null) { p.setDeltaMovement(Vec3.ZERO); return true; }
        // Forward stores the normalized look; releasing forward clears it, and the tick marks the
        // command fresh.
        t.driveLook = forward ? look.normalize() : Vec3.ZERO; t.driveTick = p.tickCount; return true;
    }

    /** Registers a short-lived collision demand for an item's swept path in its habitat window. */
    public static void requestItemTerrain(Habitat h, Vec3 s, Vec3 motion) {
        if (runtime == null || h == null) return; var r = runtime; Window w = r.windows.stream()
            .filter(window -> !window.retiring && window.id.equals(h.id())).findFirst().orElse(null); if (w == null) return;
        w.residentDemands.values().removeIf(d -> d.expires < r.level.getGameTime()); var frame = w.frame();
        // The sweep is eight ticks of motion plus 4 blocks down, capped at 16 blocks; motion (0,
        // −3, 0) gives (0, −28, 0), cut to (0, −16, 0).
        Vector3d start = vector(s), step = vector(motion).mul(8.0).add(0,-4,0);
        // Non-finite positions or motion are ignored.
        if (!start.isFinite() || !step.isFinite()) return; if (step.lengthSquared() > 256) step.normalize(16);
        Vector3d point = frame.sceneToBody(start); var tile = frame.patch().surface().fromBody(point); var key = address(frame.patch().surface(), tile);
        // New keys are refused at 16 live demands; an existing key is refreshed.
        if (w.residentDemands.size() >= 16 && !w.residentDemands.containsKey(key)) return;
        var pages = MovementPages.swept(frame, start, step, .5, .5);
        // Item demands expire after 40 ticks.
        w.residentDemands.put(key, new Window.PortalDemand(point, pages, r.level.getGameTime() + 40));
        w.refreshCollision();
    }

    public static boolean acceptBoatStep(ServerPlayer p, Boat boat, Vec3 movement) {
        HugeWorldRuntime r = runtime;
        Traveller t = r == null || r.level != p.serverLevel() ? null : r.players.get(p.getUUID());
        // Boats on a ship, players in transit and untracked players pass unchecked.
        if (t == null || UniverseTravel.transit(p) || Sable.HELPER.getContaining(boat) != null) return true;
        if (t.active == null || NativeBoatTerrain.awaiting(boat) || !vector(movement).isFinite()
                || movement.lengthSqr() > 4096) return false;
        HugeSurfaceFrame f = t.active.frame(); var start = vector(boat.position());
        var pages = MovementPages.swept(f, start, vector(movement), boat.getBbWidth(), Math.max(2F, boat.getBbHeight()));
        // Remember the last non-zero boat motion, then demand terrain at the boat and at its predicted lead point.
        if (movement.lengthSqr() > 1.0E-8) { t.boatMotion = movement; t.boatMotionTick = p.tickCount; }
        // Demand covers the boat and its predicted lead point.
        t.active.demand(f.sceneToBody(start), f.sceneToBody(BoatStreamingPlan.lead(vector(movement)).add(start)));
        t.active.requireCollision(pages);
        // Accepted steps are recorded so playerTick uses them as the current motion for three
        // ticks.
        if (r.clientCollisionReady(p, t, pages)) {
            t.reportedMotion = movement; t.reportedMotionTick = p.tickCount;
            return true;
        }
        // The client's collision terrain is not ready yet: hold the boat in place and reject the step.
        t.reportedMotion = Vec3.ZERO; t.reportedMotionTick = -1000; t.clientCollisionHolds++;
        boat.setDeltaMovement(Vec3.ZERO); boat.fallDistance = 0; return false;
    }

    public static boolean acceptWalkingStep(ServerPlayer p, Vec3 movement) {
        HugeWorldRuntime r = runtime;
        Traveller t = r == null || r.level != p.serverLevel() ? null : r.players.get(p.getUUID());
        // Passengers, spacewalkers, transit and untracked players pass unchecked.
        if (t == null || p.isPassenger() || HugeSpacewalk.active(p) || UniverseTravel.transit(p)) return true;
        // Tracked players without an active window cannot walk.
        if (t.active == null) return false;
        // Creative flight only needs a finite, bounded step; it skips the collision terrain check.
        if (p.isCreative() && (SpaceData.load(p).spaceFlyEnabled || p.getAbilities().flying))
            return vector(movement).isFinite() && movement.lengthSqr() <= 8192 * 8192;
        // Steps longer than 8192 blocks or non-finite ones are rejected.
        if (movement.lengthSqr() > 8192 * 8192 || !vector(movement).isFinite()) return false;
        t.reportedMotion = movement; t.reportedMotionTick = p.tickCount;
        HugeSurfaceFrame vacuumFrame = t.active.frame();
        Vector3d vacuumStart = vacuumFrame.sceneToBody(vector(p.position())),
                vacuumEnd = vacuumFrame.sceneToBody(vector(p.position()).add(vector(movement)));
        // A step that stays outside the crust by the 512-block margin needs no terrain.
        if (LoadedFlightSweep.outsideCrust(vacuumStart, new Vector3d(vacuumEnd).sub(vacuumStart),
                vacuumFrame.patch().surface().halfExtent(), 512.0)) return true;
        var f = t.active.frame(); var s = vector(p.position()); var e = new Vector3d(s).add(vector(movement));
        var pages = MovementPages.swept(f, s, vector(movement));
        // Terrain is demanded 16 steps ahead along the movement.
        t.active.demand(f.sceneToBody(s), f.sceneToBody(new Vector3d(vector(movement)).mul(16.0).add(s)));
        t.active.requireCollision(pages);
        if (r.clientCollisionReady(p, t, pages)) return true;
        // The client's collision terrain is not ready yet: stop the player and reject the step.
        t.reportedMotion = Vec3.ZERO; t.reportedMotionTick = -1000; t.clientCollisionHolds++;
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; p.hurtMarked = true;
        return false;
    }

    public static boolean initialTerrainPending(ServerPlayer p) {
        HugeWorldRuntime r = runtime;
        Traveller t = r == null || r.level != p.serverLevel() ? null : r.players.get(p.getUUID());
        return t != null && t.active == null && t.pending != null && !UniverseTravel.transit(p)
                && !p.isPassenger() && !HugeSpacewalk.active(p);
    }
    /**
     * Integrates creative space flight for one tick. The drive command times fly speed plus the
     * accumulated drift gives a per-second velocity, a 0.05 step of which is tested for departure;
     * otherwise the step is capped at 256 blocks, terrain is demanded along a look-ahead corridor
     * and delta movement is set. Returns true only when the player departed.
     */
    private boolean poweredMovement(ServerPlayer player, Traveller traveller) {
        Vec3 targetVelocity = player.tickCount - traveller.driveTick <= 6
                ? traveller.driveLook
                : Vec3.ZERO;
        double speed = SpaceData.load(player).spaceFlySpeed;
        HugeSurfaceFrame frame = traveller.active.frame();
        Vector3d start = vector(player.position());
        Vector3d startBody = frame.sceneToBody(start);
        Vec3 desired = targetVelocity.scale(speed);
        // Build flight and flight assist hold drift at zero; otherwise drift gains one tick of
        // ship-physics acceleration and loses its downward part on the ground.
        if (BuildFlight.enabled(player) || UniverseTravel.flightAssistEnabled(player)) {
            traveller.flightDrift = Vec3.ZERO;
        } else {
            Vec3 acceleration = HugeShipPhysics.acceleration(player.serverLevel(), player.position(),
                    traveller.flightDrift.add(desired));
            traveller.flightDrift = traveller.flightDrift.add(acceleration.scale(0.05));
            if (player.onGround() && traveller.flightDrift.y < 0.0) traveller.flightDrift =
                    new Vec3(traveller.flightDrift.x, 0.0, traveller.flightDrift.z);
        }
        desired = desired.add(traveller.flightDrift);
        Vector3d requested = vector(desired.scale(0.05));
        Vector3d candidateBody = frame.sceneToBody(new Vector3d(start).add(requested));
        Vector3d candidateMotion = new Vector3d(candidateBody).sub(startBody);
        // Departure needs the player away from construction and a candidate step that
        // LoadedFlightSweep allows to leave the body.
        if (!nearConstruction(player, traveller)
                && LoadedFlightSweep.canDepart(
                startBody,
                candidateMotion,
                traveller.active.scene.patch().surface().halfExtent()
        )) {
            UniverseTravel.depart(player);
            // A held drive continues into the departure at the same step scale.
            if (targetVelocity.lengthSqr() > 0.0) UniverseTravel.continueDeparture(player,
                    targetVelocity, 0.05);
            return true;
        }
        // Speed 20,000 per second gives a 1000-block step, normalized down to 256.
        Vector3d delta = requested.lengthSquared() > 256.0 * 256.0
                ? new Vector3d(requested).normalize(256.0) : requested;
        Vector3d ahead = FlightTerrainPath.ahead(delta);
        Vector3d planned = new Vector3d(start).add(ahead);
        Vector3d plannedBody = frame.sceneToBody(planned);
        // Corridor demand only applies while the planned path stays within the crust margin;
        // beyond it the flight demand is cleared.
        if (!LoadedFlightSweep.outsideCrust(startBody, new Vector3d(plannedBody).sub(startBody),
                frame.patch().surface().halfExtent(), 512.0)) {
            traveller.flightDemand = FlightTerrainPath.corridor(frame, start, ahead,
                    player.getBbWidth() + 0.2, player.getBbHeight() + 0.2);
            traveller.active.demand(startBody, plannedBody);
            traveller.active.requireCollision(traveller.flightDemand);
        } else traveller.flightDemand = Set.of();
        traveller.frontierTarget = null;
        player.setDeltaMovement(vec(delta));
        // The client gets the updated drift unless drift is held at zero.
        if (!BuildFlight.enabled(player) && !UniverseTravel.flightAssistEnabled(player))
            PacketDistributor.sendToPlayer(player, new HugeFlightDriftPacket(
                    traveller.active.id, traveller.flightDrift));
        return false;
    }

    private static HugeWorldRuntime get(ServerLevel level) {
        // Compact saves never get a runtime.
        if (!HugeWorldFormat.enabled(level))
            throw new IllegalStateException("Huge runtime used in compact save");
        // A call for a different level opens a fresh runtime for that level and makes it the
        // current one.
        if (runtime == null || runtime.level != level)
            try {
                runtime = new HugeWorldRuntime(level);
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot open huge terrain store", exception);
            }
        return runtime;
    }

    /**
     * Runs once per level tick: evacuates players on destroyed bodies, closes windows of destroyed
     * bodies and retires stale approaches, pumps every cache, expires leases, pumps and advances
     * each window, removes closed ones, steers autonomous ships, then publishes frames, scenes and
     * collision lookups to ship physics.
     */
    public static void tick(ServerLevel level) {
        HugeWorldRuntime runtime = get(level);
        if (runtime.closing) return;
        for (ServerPlayer player : List.copyOf(level.players())) {
            // Players in transit are not affected by a destroyed body.
            if (UniverseTravel.transit(player)) continue;
            if (destroyed(level, UniverseTravel.planet(player))) {
                player.stopRiding();
                UniverseTravel.evacuateDestroyed(player);
                // Non-creative, non-spectator players on a destroyed body are also killed.
                if (!player.isCreative() && !player.isSpectator())
                    player.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        // Windows of destroyed bodies skip every lease and close directly, and approaches pointing
        // at them are dropped.
        for (Window window : List.copyOf(runtime.windows))
            if (!window.retiring && destroyed(level, window.planet)) {
                window.occupants.clear();
                window.retiring = true;
                window.scene.beginClose();
                window.pager.beginClose();
                runtime.approaches.entrySet().removeIf(entry -> entry.getValue().window() == window);
            }
        // Retire approach windows left untouched for more than 60 ticks.
        runtime.approaches.entrySet().removeIf(entry -> {
            // An approach touched within 60 ticks is kept; older ones are retired.
            if (level.getGameTime() - entry.getValue().touched() <= 60L) return false;
            entry.getValue().window().retire();
            return true;
        });
        // Every source set and column cache is pumped once.
        runtime.sources.pump();
        runtime.collisionColumns.pump();
        runtime.columns.pump();
        runtime.opticalColumns.pump();
        runtime.netherSources.pump();
        runtime.netherColumns.pump();
        runtime.endSources.pump();
        runtime.endColumns.pump();
        for (Window window : List.copyOf(runtime.windows)) {
            // A ship lease ends once the window is empty and has no ships.
            if (window.shipLease && window.occupants.isEmpty()
                    && HugeShipPhysics.ships(level, window.id).isEmpty()) {
                window.shipLease = false; window.retire();
            }
            // A preview ends after its deadline when no one occupies the window.
            if (window.portalPreviewUntil > 0L && level.getGameTime() > window.portalPreviewUntil
                && window.occupants.isEmpty()) {
                window.portalPreviewUntil = 0L;
                window.retire();
            }
            // A portal lease ends once no layer portal or gateway retains the window.
            if (window.portalLease && window.occupants.isEmpty()
                    && !com.obrolio.stellarascent.world.portal.LayerPortals.retains(
                    level, window.id)
                    && !com.obrolio.stellarascent.world.portal.StellarGateways.retains(window.id)) {
                window.portalLease = false; window.retire();
            }
            // Each window is pumped, then its freefall and launch advance if it is still live.
            window.pump();
            if (!window.retiring) {
                window.freefallTick();
                window.launchTick();
            }
            // A retiring window leaves only once both pagers have closed; its scene closes and its
            // slot bit is freed.
            if (window.retiring && window.pager.stats().closed()
                    && window.collisionPager.stats().closed()) {
                window.scene.close();
                runtime.windows.remove(window);
                runtime.allocatedSlots.clear(window.slot);
            }
        }
        runtime.autonomousTick();
        ArrayList<HugeShipPhysics.Frame> frames = new ArrayList<>();
        UniverseSavedData data = UniverseSavedData.get(level);
        // Windows a player is riding publish their frame even while retiring or unpublished.
        java.util.HashSet<Window> inUse = new java.util.HashSet<>();
        for (Traveller traveller : runtime.players.values())
            if (traveller.active != null) inUse.add(traveller.active);
        java.util.LinkedHashSet<Window> all = new java.util.LinkedHashSet<>(runtime.windows);
        all.addAll(inUse);
        for (Window window : all) {
            // Other windows publish a frame only when live and published.
            if (!inUse.contains(window) && (window.retiring || !window.publish)) continue;
            UniverseRegistry.Entry entry = UniverseRegistry.entry(window.planet);
            OrbitalGravity.State owner = data.bodyNow(
                    entry.system(), entry.body(), level.getGameTime()
            );
            // Each frame carries the window's flight field, age, body position, spin, surface
            // gravity, climate gravity, environment and temperature.
            frames.add(new HugeShipPhysics.Frame(
                    window.id, window.planet, window.frame(), data.flightField(entry.system()),
                    data.age(level.getGameTime()), CollisionPhysics.position(owner),
                    HugePlanetDynamics.angularVelocity(level, window.planet),
                    UniverseRegistry.surfaceGravity(window.planet),
                    StellarClimate.gravity(entry.spec()), PlanetEnvironment.of(entry.spec()),
                    StellarClimate.temperature(data, entry)
            ));
        }
        HugeShipPhysics.publish(level, frames);
        java.util.HashMap<UUID, NativePatchScene> terrain =
                new java.util.HashMap<>();
        // Terrain scenes are offered only for live, published windows that built one.
        for (Window window : runtime.windows)
            if (!window.retiring && window.publish && window.scene.scene() != null)
                terrain.put(window.id, window.scene.scene());
        java.util.HashMap<UUID, HugeSurfaceFrame> frameById = new java.util.HashMap<>();
        for (Window window : runtime.windows) if (!window.retiring && window.publish)
            frameById.put(window.id, window.frame());
        // Collision lookups route to the matching window's collisionNow and return null for
        // unknown ids.
        ShipTerrainContact.publish(terrain, frameById, level,
                (id, key) -> {
                    for (Window window : runtime.windows)
                        if (window.id.equals(id)) return window.collisionNow(key);
                    return null;
                });
        // Collision sets are refreshed after contact was published, so new contact demand reaches
        // the pagers.
        for (Window window : runtime.windows)
            if (!window.retiring && window.publish) window.refreshCollision();
    }

    /**
     * Steers active ships that no player occupies, directly or through a connected
     * SubLevel chain, and moves them between terrain windows as they travel.
     */
    private void autonomousTick() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (ServerSubLevel ship : List.copyOf(container.getAllSubLevels()))
            if (ship instanceof ServerSubLevel vessel && !vessel.isRemoved()
                    && com.obrolio.stellarascent.physics.AutonomousShips.active(vessel)) {
                Collection<SubLevel> chain = SubLevelHelper.getConnectedChain(vessel);
                // A ship piloted directly or through any member of its connected chain is left to
                // its pilot.
                boolean directlyControlled = level.players().stream().anyMatch(player -> {
                    ServerSubLevel piloted = HugeShipPhysics.occupied(player);
                    return piloted == vessel || piloted != null && chain.contains(piloted);
                });
                if (directlyControlled) continue;
                CompoundTag tag = vessel.getUserDataTag();
                // Only ships tagged with a window id are steered.
                if (tag == null || !tag.hasUUID("StellarHugeShipWindow")) continue;
                Window window = windows.stream()
                        .filter(item -> !item.retiring
                                && item.id.equals(tag.getUUID("StellarHugeShipWindow")))
                        .findFirst().orElse(null);
                HugeSurfaceFrame frame = window == null ? null : window.frame();
                // Without a live window the frame archived on the ship is used; a malformed
                // archive is ignored and the ship skipped.
                if (frame == null && tag.contains("StellarShipFrame"))
                    try {
                        frame = HugeSurfaceFrame.load(tag.getCompound("StellarShipFrame"));
                    } catch (IllegalArgumentException ignored) {
                    }
                if (frame == null) continue;
                int body = (int) frame.patch().surface().body();
                // Ships whose body is invalid or destroyed are skipped.
                if (!UniverseRegistry.valid(body) || destroyed(level, body)) continue;
                // Launched windows only archive the frame; no new window is opened during a
                // launch.
                if (window != null && window.launchSpin != null) {
                    tag.put("StellarShipFrame", frame.save());
                    continue;
                }
                Vector3d bodyPoint = physicalBodyPoint(frame, vessel.logicalPose().position());
                // A switch between inertial and remote axes always needs a new window.
                boolean representationCrossing =
                        CubeSurface.Patch.inertial(frame.patch().surface(), bodyPoint) != frame.patch().remote();
                // Inside a remote frame the chart point is taken directly from the scene position.
                Vector3d chartPoint = frame.patch().remote() && !representationCrossing
                        ? frame.sceneToBody(vessel.logicalPose().position()) : bodyPoint;
                // One tick of flight velocity in cosmic axes, turned into body axes for non-remote
                // patches.
                Vector3d step = frame.sceneToCosmic().transform(
                        HugeShipPhysics.flightVelocity(vessel));
                step.mul(0.05);
                if (!frame.patch().remote()) HugePlanetDynamics.orientation(
                        level, body, level.getGameTime()
                ).conjugate().transform(step);
                // A new window is opened when none is live, the axes representation flips, the
                // plan asks for one, or the ship is over 32,768 blocks from the frame's local
                // origin; at 60 of 64 slots the ship waits.
                if (window == null || representationCrossing
                        || ShipTerrainPlan.needsWindow(frame, chartPoint, step)
                        || vessel.logicalPose().position().distance(
                        frame.localToScene(new Vector3d())) > 32768.0) {
                    if (allocatedSlots.cardinality() >= 60) continue;
                    Vector3d focus = ShipTerrainPlan.focus(
                            frame.patch().surface(), chartPoint, step);
                    Window replacement = autonomousWindow(body, focus, frame, vessel);
                    // The ship is moved from the old window id to the replacement's frame before
                    // the old window may retire.
                    HugeShipPhysics.rebase(
                            level, tag.getUUID("StellarHugeShipWindow"),
                            replacement.id, frame, replacement.frame(), vessel);
                    if (window != null) retireAutonomous(window);
                    window = replacement;
                    frame = window.frame();
                    bodyPoint = physicalBodyPoint(frame, vessel.logicalPose().position());
                }
                // The ship keeps its window leased and unpaused every tick.
                window.shipLease = true;
                window.scene.paused(false);
                Vector3d focus = ShipTerrainPlan.focus(
                        frame.patch().surface(), bodyPoint, new Vector3d());
                Vector3d beyond = ShipTerrainPlan.focus(
                        frame.patch().surface(), bodyPoint, step);
                // Landing and aircraft demand only run on non-remote patches.
                if (!frame.patch().remote()) {
                    window.landingDemand(vessel, frame);
                    window.aircraftDemand(focus, beyond,
                            HugeShipPhysics.flightVelocity(vessel).length(),
                            frame.patch().surface().fromBody(bodyPoint).height());
                }
                // The frame is archived on the ship each tick, so a later load can revive its
                // window.
                tag.put("StellarShipFrame", frame.save());
                // Approaches to other bodies are checked every fourth game tick.
                if ((level.getGameTime() & 3L) == 0L) autonomousApproach(vessel, window, frame);
            }
    }

    /**
     * Builds a separate runtime, runs one landing at speed 12,000 onto the top face and one at
     * 60,000 onto the east face of planet 0, and closes windows, caches and sources in finally
     * even when a landing fails.
     */
    static void verifyColdLanding(ServerLevel level) throws IOException {
        HugeWorldRuntime runtime = new HugeWorldRuntime(level);
        CubeSurface ground = HugeBody.terrain(
                UniverseRegistry.entry(0).spec(), WorldScale.HUGE).surface(0L);
        ArrayList<ServerSubLevel> ships = new ArrayList<>();
        try {
            // One landing onto the top face and a faster one onto a side face.
            for (double speed : new double[] {12_000.0, 60_000.0}) {
                CubeSurface.Face ventral = speed == 12_000.0
                        ? CubeSurface.Face.TOP : CubeSurface.Face.EAST;
                Vector3d point = ventral.toBody(
                        31_744.0, ground.halfExtent(), -18_224.0);
                Window window = runtime.new Window(0, point, true);
                runtime.windows.add(window);
                try {
                    ships.add(ColdSurfaceLandingValidation.run(
                            level, window.id, window.frame(), window::collisionNow, speed));
                } finally {
                    window.pager.beginClose();
                    window.collisionPager.beginClose();
                    window.scene.close();
                    runtime.windows.remove(window);
                    runtime.allocatedSlots.clear(window.slot);
                }
            }
        } finally {
            for (ServerSubLevel ship : ships)
                SubLevelContainer.getContainer(level)
                        .removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            runtime.columns.close();
            runtime.opticalColumns.close();
            runtime.collisionColumns.close();
            runtime.netherColumns.close();
            runtime.endColumns.close();
            runtime.sources.stopAccepting();
            runtime.netherSources.stopAccepting();
            runtime.endSources.stopAccepting();
        }
    }

    private void retireAutonomous(Window window) {
        // Windows still occupied or active for any player are kept.
        if (window.occupants.isEmpty()) {
            boolean stillPlayerActive = players.values().stream()
                    .anyMatch(traveller -> traveller.active == window);
            if (!stillPlayerActive) window.retire();
        }
    }

    private Vector3d physicalBodyPoint(HugeSurfaceFrame frame, Vector3dc point) {
        // Adds the frame's transport offset, converted to blocks and into body axes for rotating
        // patches, to the scene point's body position.
        Vector3d io = frame.transportOffset().mul(WorldScale.HUGE.blocksPerAU());
        if (!frame.patch().remote()) HugePlanetDynamics.orientation(
                level, (int) frame.patch().surface().body(), level.getGameTime()).conjugate()
                .transform(io);
        return frame.sceneToBody(point).add(io);
    }

    private Window autonomousWindow(
            int planet, Vector3d focus, HugeSurfaceFrame previous,
            ServerSubLevel vessel
    ) {
        // Far waypoints are pulled in to a finite body-space distance.
        Vector3d immutable = new Vector3d(focus);
        // A focus 2×10¹² away is normalized to 10⁹ along the same direction.
        if (immutable.length() > 1.0E12) immutable.normalize(1.0E9);
        Window next = new Window(planet, immutable, true);
        next.shipLease = true;
        next.viewDistance = 4;
        windows.add(next);
        next.scene.paused(false);
        // A remote replacement on the same body inherits the previous frame's freefall offset,
        // velocity and reference acceleration.
        if (next.scene.patch().remote() && previous.freefall()
                && previous.patch().surface().body() == planet) {
            next.freefall = new FreefallFrame();
            next.freefall.restore(vec(previous.transportOffset()),
                    vec(previous.transportVelocity()),
                    vec(previous.referenceAcceleration()));
            next.freefallTick = level.getGameTime();
        } else if (next.scene.patch().remote() && immutable.distanceSquared(focus) > 1.0) {
            // The window was pulled in, so carry the ship's offset from the new
            // anchor as the freefall transport offset.
            Vector3d desired = previous.sceneToAU(vessel.logicalPose().position());
            Vector3d frameScene = next.baseFrame().sceneToAU(next.scene.anchor());
            next.freefall = new FreefallFrame();
            next.freefall.restore(vec(desired.sub(frameScene)),
                    vec(previous.transportVelocity()), Vec3.ZERO);
            next.freefallTick = level.getGameTime();
        }
        return next;
    }

    private void autonomousApproach(
            ServerSubLevel vessel, Window active, HugeSurfaceFrame activeFrame
    ) {
        // No approach during a launch or once 60 slots are taken.
        if (active.launchSpin != null || allocatedSlots.cardinality() >= 60) return;
        UniverseSavedData data = UniverseSavedData.get(level);
        UniverseRegistry.Entry parent = UniverseRegistry.entry(active.planet);
        OrbitalGravity.State ownState = data.bodyNow(
                parent.system(), parent.body(), level.getGameTime());
        // Rebuild the inertial velocity from the source body's motion and spin,
        // then add the frame's transport velocity.
        Vec3 inertial = vec(activeFrame.sceneToAU(vessel.logicalPose().position()));
        // Flight velocity is taken to inertial AU velocity through the source body's spin and
        // motion, then the frame's transport velocity is added.
        Vec3 transfer = vec(activeFrame.relativeVelocityToAU(
                HugeShipPhysics.flightVelocity(vessel)));
        Vec3 spin = activeFrame.patch().remote() ? Vec3.ZERO
                : HugePlanetDynamics.angularVelocity(level, active.planet);
        transfer = OrbitalField.inertialVelocity(
                transfer, spin, inertial.subtract(CollisionPhysics.position(ownState)),
                CollisionPhysics.velocity(ownState));
        transfer = transfer.add(vec(activeFrame.transportVelocity()));
        // The first body of the system in registry order that qualifies takes the ship; there is
        // no ranking.
        for (UniverseRegistry.Entry next : UniverseRegistry.inSystem(parent.system())) {
            if (next.planet() == active.planet || !StellarSurface.terrain(next.spec(), data.seconds()))
                continue;
            OrbitalGravity.State state = data.bodyNow(
                    next.system(), next.body(), level.getGameTime());
            // Destroyed bodies are skipped.
            if (state.mass() <= 0.0) continue;
            Quaterniond orientation = HugePlanetDynamics.orientation(
                    level, next.planet(), level.getGameTime()).conjugate();
            // Position and velocity relative to the target body, in its body axes.
            Vector3d position = orientation.transform(vector(inertial.subtract(
                    CollisionPhysics.position(state)))).mul(WorldScale.HUGE.blocksPerAU());
            Vec3 targetTransfer = OrbitalField.relativeVelocity(
                    transfer, HugePlanetDynamics.angularVelocity(level, next.planet()),
                    inertial.subtract(CollisionPhysics.position(state)),
                    CollisionPhysics.velocity(state));
            Vector3d velocity = new Quaterniond(orientation).transform(
                    vector(targetTransfer)).mul(WorldScale.HUGE.blocksPerAU());
            CubeSurface region = HugeBody.terrain(next.spec(), WorldScale.HUGE).surface(next.planet());
            double height = region.fromBody(position).height();
            // Bodies are skipped when the ship is below -192 blocks, or at 1536 blocks and above
            // unless a 0.1-scaled velocity segment enters the cube padded by 1536 blocks.
            if (height < -192.0
                    || height >= 1_536.0 && HugeEntryGeometry.firstCubeEntry(
                    position, new Vector3d(position).fma(0.1, velocity),
                    region.halfExtent() + 1536L) < 0.0) continue;
            // The new window is centred on the focus a 0.05-scaled velocity step ahead.
            Vector3d horizon = ShipTerrainPlan.focus(
                    region, position, new Vector3d(velocity).mul(0.05));
            Window replacement = autonomousWindow(next.planet(), horizon, activeFrame, vessel);
            HugeShipPhysics.rebase(
                    level, active.id, replacement.id, activeFrame, replacement.frame(), vessel);
            retireAutonomous(active);
            return;
        }
    }

    private static boolean destroyed(ServerLevel level, int planet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // A body counts as destroyed when its saved mass is zero or less.
        return UniverseSavedData.get(level).body(entry.system(), entry.body()).mass() <= 0.0;
    }
    public static void login(ServerPlayer p) {
        HugeWorldRuntime r = get(p.serverLevel());
        // The client is first reset to space, whatever happens next.
        PacketDistributor.sendToPlayer(p, HugeFramePacket.space());
        p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        // Ship passengers are restored by ShipPassengers and skip the surface session.
        if (ShipPassengers.login(p)) return;
        if (UniverseTravel.transit(p)) return;
        // Bodies without terrain send the player into an approach instead.
        if (!StellarSurface.terrain(UniverseRegistry.entry(UniverseTravel.planet(p)).spec(),
                UniverseSavedData.get(p.serverLevel()).seconds())) { UniverseTravel.approach(p, UniverseTravel.planet(p)); return; }
        if (destroyed(p.serverLevel(), UniverseTravel.planet(p))) {
            UniverseTravel.evacuateDestroyed(p);
            return;
        }
        // A spawn traveller holds the player at the current position.
        Traveller t = new Traveller(); t.spawn = true; t.heldPosition = vector(p.position()); r.players.put(p.getUUID(), t);
        CompoundTag saved = p.getPersistentData().getCompound("StellarHugeLocation");
        if (saved.contains("X")) {
            Vector3d point = new Vector3d(saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"));
            if (point.isFinite()) {
                CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(UniverseTravel.planet(p)).spec(),
                        WorldScale.HUGE).surface(UniverseTravel.planet(p));
                // Saves without InertialAxes infer it from a fixed height threshold.
                boolean wasRemote = saved.contains("InertialAxes") ? saved.getBoolean("InertialAxes")
                        : surface.fromBody(point).height() > 4.398046511104E12;
                boolean remote = CubeSurface.Patch.inertial(surface, point);
                // If the axes representation differs from the save, the point is converted by the
                // current planet spin, inverted when the save was inertial.
                if (wasRemote != remote) {
                    Quaterniond spin = HugePlanetDynamics.orientation(p.serverLevel(), UniverseTravel.planet(p),
                            p.serverLevel().getGameTime());
                    if (wasRemote) spin.conjugate();
                    spin.transform(point);
                }
                NativeBoatLogin.login(p, point, surface);
                r.prepare(p, t, UniverseTravel.planet(p), point);
                // A saved launch is restored onto the pending window; saves without an initial
                // launch velocity reuse the launch velocity.
                if (saved.contains("LaunchTick") && t.pending != null) {
                    t.pending.launchOffset = new Vec3(saved.getDouble("LaunchX"), saved.getDouble("LaunchY"), saved.getDouble("LaunchZ"));
                    t.pending.launchVelocity = new Vec3(saved.getDouble("LaunchVX"), saved.getDouble("LaunchVY"), saved.getDouble("LaunchVZ"));
                    t.pending.launchTick = saved.getLong("LaunchTick");
                    t.pending.launchInitialVelocity = saved.contains("LaunchInitialVX")
                            ? new Vec3(saved.getDouble("LaunchInitialVX"), saved.getDouble("LaunchInitialVY"),
                                    saved.getDouble("LaunchInitialVZ")) : t.pending.launchVelocity;
                    t.pending.launchSpin = new Quaterniond(saved.getDouble("SpinX"), saved.getDouble("SpinY"), saved.getDouble("SpinZ"), saved.getDouble("SpinW"));
                }
                // Freefall is restored only onto a remote pending window and restarts its clock at
                // the current tick.
                if (saved.contains("FreefallX") && t.pending != null && t.pending.scene.patch().remote()) {
                    t.pending.freefall = new FreefallFrame();
                    t.pending.freefall.restore(new Vec3(saved.getDouble("FreefallX"), saved.getDouble("FreefallY"),
                            saved.getDouble("FreefallZ")), new Vec3(saved.getDouble("FreefallVX"),
                            saved.getDouble("FreefallVY"), saved.getDouble("FreefallVZ")),
                            new Vec3(saved.getDouble("FreefallAX"), saved.getDouble("FreefallAY"),
                            saved.getDouble("FreefallAZ")));
                    t.pending.freefallTick = p.serverLevel().getGameTime();
                }
            }
        }
        // The player stays held until a window commits.
        hold(p, t); UniverseService.send(p);
    }
    public static void spawn(ServerPlayer p, int planet) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(p.serverLevel()).seconds())) {
            UniverseTravel.approach(p, planet);
            return;
        }
        if (destroyed(p.serverLevel(), planet)) {
            // Destroyed bodies are refused with a message.
            p.sendSystemMessage(Component.literal("That body was destroyed by an impact."));
            return;
        }
        // leave drops earlier windows and sends the client to space first.
        HugeWorldRuntime r = get(p.serverLevel()); leave(p);
        // Clearing the saved location and Entering makes the next tick search for a dry spawn on
        // the chosen planet.
        p.getPersistentData().remove("StellarHugeLocation"); CompoundTag travel = travel(p);
        travel.putInt("Planet", planet); travel.putBoolean("Transit", false); travel.remove("Entering");
        Traveller t = new Traveller(); t.spawn = true; t.heldPosition = vector(p.position()); r.players.put(p.getUUID(), t);
        PacketDistributor.sendToPlayer(p, HugeFramePacket.space()); hold(p, t);
    }
    private void prepare(ServerPlayer p, Traveller t, int planet, Vector3d bodyPoint) { prepare(p, t, planet, bodyPoint, null); }
    /**
     * Picks or creates the pending window for a body point: converts axes when the active patch
     * differs, moves the focus ahead for a piloted ship, then prefers a reusable window with
     * matching motion, an approach warmup that fits, or a new window carrying launch and freefall
     * state. It then demands terrain, adds the occupant and resets acknowledgement.
     */
    private void prepare(ServerPlayer p, Traveller t, int planet, Vector3d bodyPoint, Window retained) {
        t.handoffPriority.clear();
        t.handoffView = List.of();
        t.handoffCaptured = false;
        if (t.active != null && t.active.planet == planet) {
            CubeSurface.Patch patch = t.active.scene.patch();
            // The point is converted between inertial and rotating axes when it falls on the other
            // side of the active patch's representation.
            if (patch.remote() != CubeSurface.Patch.inertial(patch.surface(), bodyPoint)) {
                Quaterniond spin = HugePlanetDynamics.orientation(level, planet, level.getGameTime());
                if (patch.remote()) spin.conjugate();
                bodyPoint = spin.transform(new Vector3d(bodyPoint));
            }
        }
        Vector3d focus = bodyPoint;
        ServerSubLevel occupied = HugeShipPhysics.occupied(p);
        if (occupied != null) {
            CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
            Vector3d step = new Vector3d();
            if (t.active != null && t.active.planet == planet) {
                HugeSurfaceFrame frame = t.active.frame();
                // The focus step is one tick of ship velocity in body coordinates.
                step = frame.sceneToBody(vector(p.position()).add(HugeShipPhysics.flightVelocity(occupied).div(20))).sub(frame.sceneToBody(vector(p.position())));
            }
            focus = ShipTerrainPlan.focus(surface, bodyPoint, step);
        }
        if (retained == null) {
            for (Window w : windows) {
                // A candidate must differ from the active window, be live, share planet, motion
                // and layer, and fit the focus.
                if (w != t.active && !w.retiring && w.planet == planet && w.sharesMotion(t.active) && sameLayer(w, focus) && fits(w, focus)) {
                    retained = w;
                    break;
                }
            }
        }
        // Warmups are only consumed when there is no active window or it is on another planet.
        Warmup warm = t.active != null && t.active.planet == planet ? null : approaches.remove(p.getUUID());
        if (retained != null) {
            t.pending = retained; retained.scene.paused(false);
            if (warm != null && warm.window() != retained) warm.window().retire();
        } else if (warm != null && warm.window().planet == planet && fits(warm.window(), focus)) {
            t.pending = warm.window();
        } else {
            if (warm != null) warm.window().retire();
            // At 16 live windows preparation throws instead of opening another.
            if (windows.stream().filter(w -> !w.retiring).count() >= MAX_WINDOWS) throw new IllegalStateException("Occupied surface-window limit reached");
            // A new window starts published only when the player has no active window; same-planet
            // handoffs publish after the checkpoint in playerTick.
            t.pending = new Window(planet, focus, t.active == null);
            // A launched active window on the same planet passes its launch state to the new
            // window.
            if (t.active != null && t.active.launchSpin != null && t.active.planet == planet) {
                t.pending.launchSpin = new Quaterniond(t.active.launchSpin); t.pending.launchOffset = t.active.launchOffset;
                t.pending.launchVelocity = t.active.launchVelocity; t.pending.launchInitialVelocity = t.active.launchInitialVelocity;
                t.pending.launchTick = t.active.launchTick;
            }
            // Freefall carries over only into a remote window on the same planet.
            if (t.active != null && t.active.freefall != null && t.pending.scene.patch().remote() && t.active.planet == planet) {
                t.pending.freefall = new FreefallFrame(); t.pending.freefall.restore(t.active.freefall.offset(), t.active.freefall.velocity(), t.active.freefall.acceleration());
                t.pending.freefallTick = t.active.freefallTick;
            }
            windows.add(t.pending);
        }
        if (occupied != null) t.pending.aircraftDemand(focus, focus, HugeShipPhysics.flightVelocity(occupied).length(), t.pending.scene.patch().surface().fromBody(bodyPoint).height());
        else t.pending.demand(focus);
        // View distance is clamped to 2 through 32 chunks.
        t.pending.occupants.add(p.getUUID()); t.pending.viewDistance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
        t.destination = new Vector3d(bodyPoint); t.direction = p.getLookAngle(); t.velocity = p.getDeltaMovement();
        // A new sequence invalidates any earlier acknowledgement.
        t.sequence++; t.sent = null; t.acknowledged = false; t.checkpointing = false; t.checkpointWait.begin(p.tickCount, System.nanoTime());
        // A matching warmup's proof and acknowledgement are adopted, so an already acknowledged
        // proof can commit on the next check.
        if (warm != null && t.pending == warm.window() && warm.proof != null)
            { t.sequence = warm.proof.sequence(); t.sent = warm.proof; t.acknowledged = warm.acknowledged; }
        if (t.active == null) travel(p).putInt("Planet", planet);
        // Entering stays set until commit or cancelCheckpoint removes it.
        travel(p).putBoolean("Entering", true);
    }
    private static boolean fits(Window window, Vector3d point) {
        Vector3d p = window.scene.patch().fromBody(point);
        // Vertical fit is within 80 blocks, or 384 for End patches.
        double vertical = Math.abs(p.y) < (window.scene.patch().end() ? 384 : 80) ? 1 : 0;
        // The point must share the patch's dominant face and lie within 80 blocks of the origin on
        // both horizontal axes.
        return CubeSurface.Face.dominant(point) == window.scene.patch().face() && Math.abs(p.x) < 80 && Math.abs(p.z) < 80 && vertical > 0;
    }
    private static boolean sameLayer(Window window, Vector3d point) {
        CubeSurface.Patch patch = window.scene.patch();
        double height = patch.surface().fromBody(point).height();
        // Same layer means the same axes representation, the same inverted flag and the same End
        // flag.
        return patch.remote() == CubeSurface.Patch.inertial(patch.surface(), point)
                && patch.inverted() == InteriorLayers.nether(height)
                && patch.end() == InteriorLayers.end(height);
    }
    /**
     * Keeps one approach window per player warm while in transit, riding or spacewalking: reuses
     * or replaces it, demands the point, and once the around(…, 2, 2) pages are ready sends a
     * collision proof until acknowledged, rechecking every 10 ticks after the first proof.
     */
    public static void prewarm(ServerPlayer p, int planet, Vector3d point) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(p.serverLevel()).seconds()))
            return;
        if (!enabled(p) || !(UniverseTravel.transit(p) || HugeShipPhysics.ridden(p) != null || HugeSpacewalk.active(p))) return;
        HugeWorldRuntime r = get(p.serverLevel()); Warmup old = r.approaches.get(p.getUUID());
        // A warmup for another planet or one that no longer fits is retired.
        if (old != null && (old.window().planet != planet || !fits(old.window(), point))) {
            old.window().retire(); r.approaches.remove(p.getUUID()); old = null;
        }
        if (old == null) {
            // No new warmup opens once 12 windows exist.
            if (r.windows.size() >= MAX_PREWARM) return;
            Window window = r.new Window(planet, point, true); r.windows.add(window);
            old = new Warmup(window, 0);
        }
        old.window().demand(point); old.touched = p.serverLevel().getGameTime(); r.approaches.put(p.getUUID(), old);
        Window w = old.window();
        List<PageKey> required = LocalPageWindow.around(w.scene.patch().surface(), w.scene.patch().surface().fromBody(point), PAGE_RING, PAGE_RING).stream().map(LocalPageWindow.Interest::key).toList();
        // Proofs wait until the pages are ready, and are rebuilt only every 10 ticks once one
        // exists.
        if (!w.ready(required) || old.proof != null && p.tickCount % 10 != 0) return;
        CubeSurface.Patch patch = w.scene.patch();
        // Proofs are only sent for section-aligned patches whose pages all lie on the patch's face.
        if ((patch.originU() & 0xfL) != 0 || (patch.originV() & 0xfL) != 0 || (patch.originHeight() & 0xfL) != 0 || required.stream().anyMatch(k -> k.face() != patch.face())) return;
        NativePatchScene scene = w.scene.scene();
        ServerSubLevel body = w.scene.body();
        List<SectionProof> proofs = scene == null ? List.of() : scene.collisionProofs(required);
        // More than 128 proofs are not sent.
        if (proofs.size() > 128) return;
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        // A new proof with a new sequence is built only when the sections or body changed.
        if (old.proof == null || !old.proof.sections().equals(proofs) || !old.proof.body().equals(id)) {
            old.acknowledged = false;
            old.proof = new HugeFramePacket(1, w.id, old.sequence += 1, w.planet,
                    w.scene.patch(), id, vec(w.scene.anchor()), w.scene.orientation(), proofs);
        }
        if (!old.acknowledged) {
            // Scene packets are flushed before the proof.
            if (scene != null) scene.flushPackets(128);
            PacketDistributor.sendToPlayer(p, old.proof);
        }
    }
    private static final int PAGE_RING = 2, MAX_WINDOWS = 16, MAX_PREWARM = 12;
    /**
     * Per-player tick: returns false only when the world is off or the player is in transit,
     * otherwise true. It runs login, spawn search, window handoff, collision gating, gravity and
     * saving; any exception holds the player and disconnects them with a message.
     */
    public static boolean playerTick(ServerPlayer p) {
        if (!enabled(p) || UniverseTravel.transit(p)) return false;
        // A client ship reconnect while validation is offline skips the tick.
        if (Boolean.getBoolean("stellarascent.hugeClientShipReconnect")
            && ShipPassengers.validationOffline) return true;
        // Players waiting for a ship to load skip the tick.
        if (ShipPassengers.waitForShip(p)) return true;
        HugeSpacewalk.tick(p);
        HugeWorldRuntime r = get(p.serverLevel());
        Traveller t = r.players.get(p.getUUID());
        // A player without a traveller is logged in on demand.
        if (t == null) { login(p); t = r.players.get(p.getUUID()); }
        if (t == null) return true;
        try {
            // An open container menu resumes the player for interaction.
            if (p.containerMenu != p.inventoryMenu) resumeForInteraction(p);
            // A same-planet checkpoint that outlives its deadline is cancelled.
            if (t.active != null && t.pending != null && !t.spawn
                && !t.portalTransfer && t.pending.planet == t.active.planet
                && t.checkpointWait.expired(p.tickCount, System.nanoTime())) {
                // An expired same-planet checkpoint is cancelled and retried no sooner than 200
                // ticks later.
                r.cancelCheckpoint(p, t, "preparation deadline", 200);
            }
            // With no window at all, dry spawn search runs and the player is held.
            if (t.active == null && t.pending == null) {
                r.findSpawn(p, t);
                hold(p, t);
                return true;
            }
            // Ship approach to other bodies runs before the window checks.
            if (t.active != null) r.shipApproach(p, t);
            if (t.active != null) {
                // With a pending window the player position is taken into its body coordinates.
                Vector3d current = t.pending != null
                    ? inWindow(t.active, t.pending, vector(p.position()))
                    : t.active.frame().sceneToBody(vector(p.position()));
                // While riding a ship, the pending window is fitted against the
                // ship's terrain focus rather than the player position.
                Vector3d fitPoint = HugeShipPhysics.occupied(p) != null && t.pending != null
                    ? ShipTerrainPlan.focus(
                    t.pending.scene.patch().surface(), current, new Vector3d()
                )
                    : current;
                // A pending window that no longer fits is abandoned and the active scene resumed.
                if (t.pending != null && !t.pending.fits(fitPoint)) {
                    t.pending.occupants.remove(p.getUUID());
                    t.pending.retire();
                    t.pending = null;
                    t.sent = null;
                    t.acknowledged = false;
                    t.checkpointing = false;
                    t.active.scene.paused(false);
                    current = t.active.frame()
                        .sceneToBody(vector(p.position()));
                }
                // A new pending window is prepared when the active one no longer suits the player.
                if (t.pending == null && r.needsWindow(p, t, current)) {
                    r.prepare(p, t, t.active.planet, current);
                }
            }
            if (t.pending != null) {
                if (t.portalShip != null) {
                    // A removed portal ship during arrival is fatal.
                    if (t.portalShip.isRemoved()) {
                        throw new IllegalStateException(
                            "Linked portal ship was removed during arrival"
                        );
                    }
                    // Follow the portal ship's pose every tick.
                    t.destination = t.pending.frame().sceneToBody(
                        vector(t.portalShip.logicalPose().transformPosition(t.portalLocal))
                    );
                    // While passengers are restored, hold the player at the
                    // ship-relative arrival point.
                    t.pending.demand(t.destination);
                    // While passengers are restored the player is held at the ship-relative point.
                    if (ShipPassengers.restoring(p)) {
                        t.heldPosition = vector(
                            t.portalShip.logicalPose().transformPosition(t.portalLocal)
                        );
                    }
                }
                if (t.active != null) {
                    // During a handoff the destination tracks the player's current position.
                    t.destination = inWindow(t.active, t.pending, vector(p.position()));
                    t.direction = p.getLookAngle();
                    t.velocity = p.getDeltaMovement();
                    t.pending.demand(HugeShipPhysics.occupied(p) == null ? t.destination
                        : ShipTerrainPlan.focus(
                        t.pending.scene.patch().surface(), t.destination, new Vector3d()
                    ));
                }
                List<PageKey> required = t.pending.required(t.destination);
                // Spawn arrivals whose destination is obstructed near the core are moved first.
                if (t.spawn && t.portalShip == null && t.arrivalBlocks == null
                    && t.pending.ready(required) && r.recoverCoreSpawn(p, t)) {
                    hold(p, t);
                    return true;
                }
                // An arrival edit runs once the pending scene is ready, and only once.
                if (t.arrivalBlocks != null && t.pending.ready(required)
                    && t.pending.scene.scene() != null) {
                    Habitat habitat = new Habitat(
                        t.pending.id, t.pending.planet, t.pending.frame(), t.pending.scene.scene()
                    );
                    Consumer<Habitat> edit = t.arrivalBlocks;
                    habitat.scene().prepareArrival(() -> edit.accept(habitat));
                    t.arrivalBlocks = null;
                }
                // Hold the player until the arrival edit has been handed off.
                if (t.arrivalBlocks != null) {
                    hold(p, t);
                    return true;
                }
                // Required pages join the pending collision set.
                t.pending.requireCollision(required);
                for (PageKey key : required) {
                    // A failed page aborts the session through the catch below.
                    if (t.pending.pager.failure(key).isPresent()) {
                        throw new IllegalStateException(
                            "Terrain page failed " + key,
                            t.pending.pager.failure(key).orElseThrow()
                        );
                    }
                }
                // Pause the active scene and hold the player; once the active
                // pager is durable, copy its resident pages into the pending
                // window and arm publication.
                if (t.active != null && !t.pending.publish) {
                    // The checkpoint starts once: menus close, the active scene pauses and the
                    // player's position is held.
                    if (!t.checkpointing) {
                        closeTerrainMenu(p);
                        t.checkpointing = true;
                        t.active.scene.paused(true);
                        t.heldPosition = vector(p.position());
                    }
                    // Once the active pager is durable, required pages, the handoff view and
                    // pending interest already resident in the active pager are copied into the
                    // pending pager.
                    if (t.checkpointing && t.active.pager.durable()) {
                        r.retainHandoffView(p, t);
                        LinkedHashSet<PageKey> retained = new LinkedHashSet<>();
                        for (PageKey key : required) {
                            if (t.active.pager.resident(key)) retained.add(key);
                        }
                        for (LocalPageWindow.Interest interest : t.handoffView) {
                            retained.add(interest.key());
                        }
                        for (LocalPageWindow.Interest interest : t.pending.interest) {
                            if (t.active.pager.resident(interest.key())) {
                                retained.add(interest.key());
                            }
                        }
                        if (t.pending.planet == t.active.planet) {
                            t.pending.pager.reloadUnpublishedFrom(
                                t.active.pager, retained
                            );
                        }
                        // Publication is armed even when the planets differ and nothing was
                        // copied.
                        t.pending.publish = true;
                    }
                }
                // A nearby same-planet surface view goes through the normal
                // prepare and acknowledge path instead of immediate publication.
                boolean nearbySurfaceView = t.active != null
                    && t.pending.planet == t.active.planet
                    && t.pending.scene.body() != null
                    && t.pending.fits(t.destination)
                    && HugeShipPhysics.occupied(p) == null
                    && !HugeSpacewalk.active(p)
                    && Math.abs(
                    t.pending.scene.patch().surface().fromBody(t.destination).height()
                ) < 256.0;
                // Pilots and free flight commit at once without proofs, unless a nearby surface
                // view is waiting for its acknowledgement.
                if (t.pending.publish && t.active != null && !nearbySurfaceView
                    && (HugeShipPhysics.occupied(p) != null || r.freeFlight(p, t))) {
                    // Ships and free flight publish the pending window immediately.
                    Window next = t.pending;
                    ServerSubLevel body = next.scene.body();
                    // The commit packet takes the next sequence with no proofs.
                    t.sent = new HugeFramePacket(
                        1, next.id, ++t.sequence, next.planet,
                        next.scene.patch(), body == null ? HugeFramePacket.NONE : body.getUniqueId(),
                        vec(next.scene.anchor()), next.scene.orientation(),
                        List.of()
                    );
                    r.commit(p, t);
                } else if (t.pending.ready(required)) {
                    // The prepare packet is resent every 20 ticks; an
                    // acknowledgement commits the window.
                    if (t.sent == null || t.acknowledged || p.tickCount % 20 == 0) {
                        // A packet is sent when none is out, after an acknowledgement so a proof
                        // that grew is re-sent under a new sequence before commit, or every 20
                        // ticks.
                        r.sendPrepare(p, t, required);
                    }
                    if (t.acknowledged) r.commit(p, t);
                }
                // Without an active window the player stays held, with universe updates every 40
                // ticks.
                if (t.active == null) { hold(p, t); if (p.tickCount % 40 == 0) UniverseService.send(p); return true; }
            }
            if (t.active == null) return true;
            t.active.viewDistance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
            if (t.pending != null) t.pending.viewDistance = t.active.viewDistance;
            // Surface samples go out every 10 ticks.
            if (p.tickCount % 10 == 0) r.sendSurfaceSamples(p, t);
            // Binding always completes in one call and returns true.
            if (!r.bindNativeBody(p, t)) return true;
            ServerSubLevel ship = HugeShipPhysics.occupied(p);
            double seamAltitude = t.active.frame().patch().surface().fromBody(
                t.active.frame().sceneToBody(vector(p.position()))
            ).height();
            // Where seam gravity is weakened, a player outside a ship is
            // tracked by the surface body.
            if (ship == null
                && InteriorLayers.seamGravity(seamAltitude) < 1.0
                && Sable.HELPER.getTrackingOrVehicleSubLevel(p)
                != t.active.scene.body()) {
                // In weakened seam gravity the player is tracked by the surface body.
                trackSurface(p, t.active.scene.body());
            }

            if (ship == null) {
                // Idle collision receipts are requested ahead for players not piloting.
                r.prefetchCollisionReceipts(p, t);
            }
            // Creative space flight may take over movement for this tick.
            if (!p.isSleeping() && !p.isPassenger() && !HugeSpacewalk.active(p)
                && SpaceData.load(p).spaceFlyEnabled && p.isCreative()
                && r.poweredMovement(p, t)) {
                // Creative space flight that departed ends the tick.
                return true;
            }
            HugeSurfaceFrame frame = t.active.frame();
            Vector3d point = frame.sceneToBody(vector(p.position()));
            // A non-finite position aborts the session.
            if (!point.isFinite()) throw new IllegalStateException("Nonfinite local position");
            // The retained handoff view follows the player's centre page.
            r.pruneRetainedView(p, t, point);
            double altitudeNow = frame.patch().surface().fromBody(point).height();
            // A layer change prepares the next window unless piloting, spacewalking or already
            // pending.
            if (HugeShipPhysics.occupied(p) == null && HugeSpacewalk.active(p) == false && t.pending == null
                && InteriorLayers.shouldSwitchLayer(
                altitudeNow, frame.patch().inverted(), frame.patch().end()
            )) {
                r.prepare(p, t, t.active.planet, point);
                // Refresh the pending destination from the current position.
                if (t.pending != null) {
                    t.destination = inWindow(t.active, t.pending, vector(p.position()));
                    t.direction = p.getLookAngle();
                    t.velocity = p.getDeltaMovement();
                }
            }
            // Surface handling runs unless the player is above 1024 blocks, not near construction,
            // not a passenger or spacewalker, and either space-flying or moving outward along the
            // surface normal; then the player departs.
            if (p.isPassenger() || HugeSpacewalk.active(p) || r.nearConstruction(p, t)
                || !(t.active.scene.patch().surface().fromBody(point).height() > 1024.0)
                || (!SpaceData.load(p).spaceFlyEnabled
                && !(frame.bodyToSceneRotation()
                .transform(frame.patch().face().toBody(0, 1, 0)).dot(
                    vector(p.getDeltaMovement())) > 1.0e-6))) {
                t.frontierTarget = null;
                Boat boat = p.getRootVehicle() instanceof Boat value ? value : null;
                // Motion is ship velocity per tick, or reported motion within three ticks, else
                // boat or player motion.
                Vector3d motion = ship != null
                    ? HugeShipPhysics.flightVelocity(ship).div(20.0)
                    : vector(t.reportedMotionTick >= p.tickCount - 3
                    ? t.reportedMotion : boat != null ? boat.getDeltaMovement()
                    : p.getDeltaMovement());
                // Boats lead their page demand with a recent motion estimate;
                // otherwise demand looks 16 ticks ahead.
                Vector3d lead = boat != null
                    ? BoatStreamingPlan.lead(vector(t.boatMotionTick >= p.tickCount - 40
                    ? t.boatMotion : vec(motion)))
                    : new Vector3d(motion).mul(16.0);
                // Lead is capped at 4096 blocks.
                if (lead.lengthSquared() > 4096.0 * 4096.0) lead.normalize(4096.0);
                Vector3d predicted = frame.sceneToBody(vector(p.position()).add(lead));
                if (ship == null) {
                    // Walkers demand from the current and predicted points.
                    t.active.demand(point, predicted);
                } else {
                    // Ships demand terrain around their landing area, the ground
                    // focus below them and the focus ahead.
                    t.active.landingDemand(ship, frame);
                    // Ships demand their landing area, the ground focus and the focus ahead of an
                    // eighth of the lead.
                    Vector3d ground = ShipTerrainPlan.focus(
                        frame.patch().surface(), point, new Vector3d()
                    );
                    Vector3d ahead = ShipTerrainPlan.focus(
                        frame.patch().surface(), point,
                        new Vector3d(predicted).sub(point).div(8.0)
                    );
                    t.active.aircraftDemand(
                        ground, ahead, HugeShipPhysics.flightVelocity(ship).length(),
                        frame.patch().surface().fromBody(point).height()
                    );
                }
                Vector3d nextPoint = frame.sceneToBody(vector(p.position()).add(motion));
                // Free flight without a ship counts as a vacuum step.
                boolean vacuumStep = ship == null && r.freeFlight(p, t);
                // Walking and boating sweep the movement; ships and vacuum
                // steps use the window's required pages.
                LinkedHashSet<PageKey> movementPages = ship == null && !vacuumStep
                    ? new LinkedHashSet<>(MovementPages.swept(frame,
                    vector(boat == null ? p.position() : boat.position()), motion,
                    boat == null ? 0.8 : boat.getBbWidth(), 2.0
                ))
                    : new LinkedHashSet<>(t.active.required(point));
                // Space flight keeps its own page demand.
                if (SpaceData.load(p).spaceFlyEnabled) movementPages.addAll(t.flightDemand);
                else t.flightDemand = Set.of();
                // Walkers add the pages at the next position; ships and vacuum steps add those at
                // the next point.
                movementPages.addAll(ship == null && !vacuumStep
                    ? MovementPages.at(frame, vector(p.position()).add(motion))
                    : t.active.required(nextPoint));
                t.active.requireCollision(movementPages);
                // Ships and vacuum steps are never held; others must have client collision
                // receipts or are stopped in place.
                boolean ready = ship != null || vacuumStep
                    || r.clientCollisionReady(p, t, movementPages);
                if (ready) {
                    // The last confirmed point is remembered as safe.
                    t.safeBodyPosition = new Vector3d(point);
                } else {
                    p.setDeltaMovement(Vec3.ZERO);
                    p.fallDistance = 0.0F;
                    p.hurtMarked = true;
                    if (boat != null) {
                        boat.setDeltaMovement(Vec3.ZERO);
                        boat.fallDistance = 0.0F;
                    }
                }
                // Movement during a checkpoint is counted.
                if (t.checkpointing && motion.lengthSquared() > 1.0e-8) {
                    t.handoverMotionTicks++;
                }
                // Moving walkers with no request outstanding also ask for receipts at the lead
                // point.
                if (ship == null && t.collision.pending() == null && motion.lengthSquared() > 1.0e-6) {
                    r.clientCollisionReady(p, t,
                        t.active.required(frame.sceneToBody(vector(p.position()).add(lead))));
                }
                if (t.pending == null && r.needsWindow(p, t, point)) {
                    r.prepare(p, t, t.active.planet, point);
                }
                if (t.pending != null) {
                    t.destination = inWindow(t.active, t.pending, vector(p.position()));
                    t.direction = p.getLookAngle();
                    t.velocity = p.getDeltaMovement();
                }
                // The body-relative location and any launch or freefall state are saved each tick
                // for login.
                CompoundTag saved = new CompoundTag();
                saved.putBoolean("InertialAxes", t.active.scene.patch().remote());
                saved.putDouble("X", point.x); saved.putDouble("Y", point.y);
                saved.putDouble("Z", point.z);
                if (t.active.launchSpin != null) {
                    saved.putDouble("LaunchX", t.active.launchOffset.x); saved.putDouble("LaunchY", t.active.launchOffset.y); saved.putDouble("LaunchZ", t.active.launchOffset.z);
                    saved.putDouble("LaunchInitialVX", t.active.launchInitialVelocity.x); saved.putDouble("LaunchInitialVY", t.active.launchInitialVelocity.y); saved.putDouble("LaunchInitialVZ", t.active.launchInitialVelocity.z);
                    saved.putDouble("LaunchVX", t.active.launchVelocity.x); saved.putDouble("LaunchVY", t.active.launchVelocity.y); saved.putDouble("LaunchVZ", t.active.launchVelocity.z); saved.putLong("LaunchTick", t.active.launchTick);
                    saved.putDouble("SpinX", t.active.launchSpin.x); saved.putDouble("SpinY", t.active.launchSpin.y);
                    saved.putDouble("SpinZ", t.active.launchSpin.z); saved.putDouble("SpinW", t.active.launchSpin.w);
                }
                if (t.active.freefall != null) {
                    FreefallFrame fall = t.active.freefall;
                    Vec3 o = fall.offset(); Vec3 v = fall.velocity(); Vec3 a = fall.acceleration();
                    saved.putDouble("FreefallX", o.x); saved.putDouble("FreefallY", o.y); saved.putDouble("FreefallZ", o.z);
                    saved.putDouble("FreefallVX", v.x); saved.putDouble("FreefallVY", v.y); saved.putDouble("FreefallVZ", v.z);
                    saved.putDouble("FreefallAX", a.x); saved.putDouble("FreefallAY", a.y); saved.putDouble("FreefallAZ", a.z);
                }
                p.getPersistentData().put("StellarHugeLocation", saved); GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
                // Orbital means more than 384 blocks above the surface.
                boolean orbital = altitudeNow > 384.0;
                // Drive mode switches gravity off for sleepers excluded, orbiters, spacewalkers
                // and creative space flyers.
                boolean drive = !p.isSleeping() && (orbital || HugeSpacewalk.active(p) || p.isCreative() && SpaceData.load(p).spaceFlyEnabled);
                // Orbital players on foot receive their free-fall acceleration every other tick.
                if (orbital && !HugeSpacewalk.active(p) && !p.isPassenger() && p.tickCount % 2 == 0) {
                    // Orbital players receive their free-fall acceleration
                    // every other tick.
                    Vec3 acceleration = HugeShipPhysics.acceleration(
                        p.level(), p.position(), vec(motion).scale(20.0), t.active.id
                    );
                    PacketDistributor.sendToPlayer(p, new OrbitalFallPacket(
                        t.active.id, acceleration,
                        SubLevelContainer.getContainer(p.serverLevel())
                            .trackingSystem().getInterpolationTick()
                    ));
                }
                // Layer gravity, eased in over 12 ticks after a layer change.
                double bodyGravity = InteriorLayers.gravity(
                    frame.patch().surface().fromBody(point),
                    frame.patch().surface().halfExtent(),
                    UniverseRegistry.surfaceGravity(t.active.planet)
                );
                if (t.gravityBlendTicks > 0) {
                    // Smoothstep over 12 ticks: after the first tick progress is 1 − 11/12 ≈
                    // 0.083, eased to about 0.019; at the last tick it reaches 1.
                    double progress = 1.0 - --t.gravityBlendTicks / 12.0;
                    progress = progress * progress * (3.0 - 2.0 * progress);
                    bodyGravity = t.gravityBlendFrom
                        + (bodyGravity - t.gravityBlendFrom) * progress;
                }
                // Sleepers are held still with normal gravity.
                if (p.isSleeping()) {
                    p.setDeltaMovement(Vec3.ZERO);
                    p.setNoGravity(false);
                    p.fallDistance = 0.0F;
                } else if (!drive && ship == null) {
                    // The layer crossing controls gravity and the velocity
                    // along the local surface normal.
                    CubeSurface.Point at = frame.patch().surface().fromBody(point);
                    // Local up normal in scene space at the player's point.
                    Vector3d normal = frame.bodyToScene(new Vector3d(point)
                            .add(at.face().toBody(0.0, 1.0, 0.0)))
                        .sub(frame.bodyToScene(point)).normalize();
                    Vector3d velocity = vector(p.getDeltaMovement());
                    double radial = velocity.dot(normal);
                    // Sneaking releases the crossing.
                    if (p.isShiftKeyDown()) t.crossing.release();
                    LayerCrossing.Step crossing = t.crossing.step(
                        at.height(), radial, p.onGround(), p.tickCount
                    );
                    // The layer crossing scales gravity and sets the radial speed.
                    bodyGravity *= crossing.gravity();
                    // Only the radial part of the velocity is replaced.
                    p.setDeltaMovement(vec(velocity.fma(
                        crossing.radialVelocity() - radial, normal
                    )));
                }
                // Drive mode resets landing; otherwise landing ticks.
                if (drive) PlanetLanding.reset(p);
                else PlanetLanding.tick(p, t.active.planet, frame, point);
                // Gravity strength is zero in drive mode and layer gravity otherwise.
                GravityChangerAPI.setBaseGravityStrength(p, drive ? 0 : bodyGravity);
                p.setNoGravity(drive);
                p.fallDistance = 0.0F;
                // Every four ticks the universe and space state are synced to the client.
                if (p.tickCount % 4 == 0) {
                    UniverseService.send(p); double h = t.active.scene.patch().surface().fromBody(point).height();
                    SpaceNetwork.sync(p, p.getX(), p.getY(), p.getZ(), p.getX(), p.getZ(), h, false, true, 0, true);
                }
                return true;
            }
            // Reaching here means the player left the surface for space.
            UniverseTravel.depart(p);
            return true;
        } catch (Exception e) {
            StellarAscent.LOGGER.error("Huge terrain session failed for {}", p.getGameProfile().getName(), e);
            // The player is held before disconnecting.
            hold(p, t);
            p.connection.disconnect(Component.literal("The streamed terrain could not be prepared safely. "
                + "Your save was preserved; see latest.log."));
            return true;
        }
    }

    private static Vector3d inWindow(Window old, Window next, Vector3d scenePoint) {
        // Transfers a scene point from the old frame into the new frame, then into the new body
        // coordinates.
        return next.frame().sceneToBody(old.frame().transferTo(next.frame(), scenePoint));
    }
    /**
     * Every four ticks, for a piloted ship, projects its inertial state into each other solid body
     * of the system, sweeps a velocity segment against the padded cube, prewarms the earliest
     * contact and, once entry is near, prepares a window on that body.
     */
    private void shipApproach(ServerPlayer p, Traveller t) {
        // The tick delta check also restarts when tickCount goes backwards.
        if (t.approachTick != Integer.MIN_VALUE && p.tickCount - t.approachTick >= 0 && p.tickCount - t.approachTick < 4) return;
        t.approachTick = p.tickCount;
        if (t.active.launchSpin != null) return;
        ServerSubLevel ship = HugeShipPhysics.occupied(p);
        // A pending handoff to another planet is left alone.
        if (ship == null || t.pending != null && t.pending.planet != t.active.planet) return;
        HugeSurfaceFrame frame = t.active.frame();
        UniverseSavedData saved = UniverseSavedData.get(level);
        UniverseRegistry.Entry owner = UniverseRegistry.entry(t.active.planet);
        OrbitalGravity.State own = saved.bodyNow(owner.system(), owner.body(), level.getGameTime());
        Vec3 from = vec(frame.sceneToAU(ship.logicalPose()
                .transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()))));
        Vec3 relative = vec(frame.relativeVelocityToAU(HugeShipPhysics.flightVelocity(ship)));
        // Velocity in inertial AU: surface-relative flight velocity, plus spin and body motion,
        // plus the frame's transport velocity.
        Vec3 v = OrbitalField.inertialVelocity(relative,
                        frame.patch().remote() ? Vec3.ZERO
                                : HugePlanetDynamics.angularVelocity(level, t.active.planet),
                        from.subtract(CollisionPhysics.position(own)), CollisionPhysics.velocity(own))
                .add(vec(frame.transportVelocity()));
        int target = -1;
        Vector3d bodyPoint = null, warmPoint = null;
        double earliest = Double.POSITIVE_INFINITY;
        boolean enter = false;
        for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(owner.system())) {
            if (entry.planet() == t.active.planet
                    || !StellarSurface.terrain(entry.spec(), saved.seconds())) continue;
            OrbitalGravity.State state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
            if (state.mass() <= 0.0) continue;
            Quaterniond inverse = HugePlanetDynamics.orientation(level, entry.planet(), level.getGameTime()).conjugate();
            Vector3d a = inverse.transform(vector(from.subtract(CollisionPhysics.position(state))))
                    .mul(WorldScale.HUGE.blocksPerAU());
            Vec3 targetVelocity = OrbitalField.relativeVelocity(
                    v, HugePlanetDynamics.angularVelocity(level, entry.planet()),
                    from.subtract(CollisionPhysics.position(state)), CollisionPhysics.velocity(state));
            Vector3d delta = new Quaterniond(inverse).transform(vector(targetVelocity))
                    .mul(WorldScale.HUGE.blocksPerAU());
            double radius = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent();
            CubeSurface surface = new CubeSurface(entry.planet(), (long)radius);
            double height = surface.fromBody(a).height();
            var hit = SweptBodyContact.cast(a, new Vector3d(a).fma(8.0, delta), radius + 2048.0);
            // A body is skipped when the sweep misses the cube padded by 2048 blocks and the ship
            // is not between -192 and 1536 blocks; the negated tests also skip NaN heights.
            if (hit == null && (!(height >= -192.0) || !(height < 1536.0))) continue;
            // In-range bodies score 0, so they beat any swept hit.
            double score = hit == null ? 0.0 : hit.fraction();
            if (score >= earliest) continue;
            earliest = score;
            target = entry.planet();
            bodyPoint = a;
            // The warm point is the projected contact against 32-block padding, flattened onto the
            // surface of its dominant face.
            hit = SweptBodyContact.cast(a, new Vector3d(a).fma(8.0, delta), radius + 32.0);
            Vector3d projected = hit == null ? new Vector3d(a) : new Vector3d(a).fma(8.0 * hit.fraction(), delta);
            var face = CubeSurface.Face.dominant(projected);
            Vector3d local = face.fromBody(projected);
            warmPoint = face.toBody(local.x, radius, local.z);
            // Entry starts below 1536 blocks or when a 0.1-scaled segment enters the padded cube.
            enter = height < 1536.0
                    || HugeEntryGeometry.firstCubeEntry(a, new Vector3d(a).fma(0.1, delta), radius + 1536.0) >= 0.0;
        }
        if (target < 0) {
            t.approachTarget = -1;
            return;
        }
        t.approachTarget = target;
        prewarm(p, target, warmPoint);
        if (!enter) return;
        // A pending same-planet window is abandoned for the new body.
        if (t.pending != null) {
            t.pending.occupants.remove(p.getUUID());
            t.pending.retire();
            t.pending = null;
            t.active.scene.paused(false);
        }
        prepare(p, t, target, bodyPoint);
        StellarAscent.LOGGER.info("Ship destination handover: {} -> {} ship={}", owner.spec().name(),
                UniverseRegistry.entry(target).spec().name(), ship.getUniqueId());
    }

    /**
     * Uses a procedural spawn when the generator offers one; otherwise probes up to 256 source
     * columns one at a time and accepts the first sample that is a full solid dry block, not
     * leaves or logs, outside ocean and river biomes, with two air blocks above.
     */
    private void findSpawn(ServerPlayer p, Traveller t) throws Exception {
        int planet = UniverseTravel.planet(p);
        generator.register(planet);
        if (t.spawnFace == CubeSurface.Face.TOP) {
            // The starting day is set only for top-face spawns.
            HugePlanetDynamics.get(level).startingDay(level, planet);
        }
        Optional<Vector3d> procedural = generator.proceduralSpawn(planet, t.spawnFace);
        if (procedural.isPresent()) {
            prepare(p, t, planet, procedural.get());
            return;
        }
        if (t.searchColumn == null) {
            // After 256 probes the session fails.
            if (t.search >= 256) throw new IllegalStateException("No dry spawn in the bounded search; seed left unchanged");
            int n = t.search++;
            // Probe n sits at ring ceil(√n) with angle n × 2.3999… radians and 16 columns per
            // ring; n = 4 gives ring 2 and column (−32, −6).
            int ring = (int)Math.ceil(Math.sqrt(n));
            double a = n * 2.399963229728653;
            long x = n == 0 ? 0 : Math.round(Math.cos(a) * ring * 16.0);
            long z = n == 0 ? 0 : Math.round(Math.sin(a) * ring * 16.0);
            t.searchAddress = new ColumnPageSource.Column(planet, t.spawnFace, x, z);
            t.searchColumn = columns.request(t.searchAddress);
            return;
        }
        // The probe is checked again next tick until its column arrives.
        if (!t.searchColumn.isDone()) return;
        Map<Long, byte[]> bytes = t.searchColumn.join();
        TreeMap<Long, LevelChunkSection> sections = new TreeMap<>();
        for (Map.Entry<Long, byte[]> e : bytes.entrySet())
            sections.put(e.getKey(), palettes.decode(NativeTerrainPage.decode(e.getValue())));
        ColumnPageSource.Column address = t.searchAddress;
        t.searchColumn = null;
        // Samples a 4 × 4 grid at offsets 2, 5, 8, 11 from height 250 down; the first non-air
        // block decides, and a failing block moves on to the next sample.
        for (int z = 2; z < 14; z += 3) for (int x = 2; x < 14; x += 3) for (int h = 250; h >= 0; h--) {
            LevelChunkSection section = sections.get(Math.floorDiv(h, 16L));
            if (section == null) continue;
            BlockState state = section.getBlockState(x, h & 15, z);
            if (state.isAir()) continue;
            if (!state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) break;
            Holder<Biome> biome = section.getNoiseBiome(x >> 2, (h & 15) >> 2, z >> 2);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) break;
            EmptyBlockGetter getter = EmptyBlockGetter.INSTANCE;
            if (!state.isCollisionShapeFullBlock(getter, BlockPos.ZERO) || !airAt(sections, x, h + 1, z) || !airAt(sections, x, h + 2, z)) break;
            long radius = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).halfExtent();
            // Spawn at the block centre, 1.01 above the found block's top.
            prepare(p, t, planet, t.spawnFace.toBody(address.u() * 16L + x + 0.5, radius + h + 1.01, address.v() * 16L + z + 0.5));
            return;
        }
    }

    /**
     * Moves an arrival obstructed by terrain near the core to a safe point outside it.
     */
    private boolean recoverCoreSpawn(ServerPlayer p, Traveller t) {
        Window window = t.pending;
        var body = window.scene.body();
        NativePatchScene scene = window.scene.scene();
        if (body == null || scene == null) return false;
        double radius = window.scene.patch().surface().halfExtent();
        // With obstruction forced, a null answer means the destination never needs recovery.
        if (CoreSpawnRecovery.outside(t.destination, radius, true) == null) return false;
        Vector3d at = body.logicalPose().transformPositionInverse(
                window.frame().bodyToScene(t.destination));
        // Standing box at the destination, in the body's plot coordinates, slightly shrunk.
        double width = p.getBbWidth() * 0.5, height = p.getDimensions(Pose.STANDING).height();
        AABB envelope = new AABB(at.x - width, at.y, at.z - width,
                at.x + width, at.y + height, at.z + width).deflate(1.0E-6);
        ArrayList<AABB> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(
                envelope.minX, envelope.minY, envelope.minZ),
                BlockPos.containing(envelope.maxX, envelope.maxY, envelope.maxZ)))
            scene.collisionBoxes(pos, blocks);
        // The real obstruction is whether any scene collision box meets the standing box.
        Vector3d safe = CoreSpawnRecovery.outside(t.destination, radius,
                blocks.stream().anyMatch(envelope::intersects));
        if (safe == null) return false;
        Vector3d old = new Vector3d(t.destination);
        // A safe point outside the pending window reopens preparation there; otherwise the window
        // is re-demanded at the new point.
        if (!window.fits(safe)) {
            window.occupants.remove(p.getUUID());
            window.retire();
            t.pending = null;
            prepare(p, t, window.planet, safe);
        }
        else {
            t.destination = safe;
            window.demand(safe);
        }
        // Acknowledgement resets so the arrival waits for new collision.
        t.sent = null; t.acknowledged = false; t.velocity = Vec3.ZERO;
        StellarAscent.LOGGER.info("Recovered obstructed core arrival: planet={} from={} to={}; waiting for surface collision",
                window.planet, old, safe);
        return true;
    }

    private static boolean airAt(Map<Long, LevelChunkSection> sections, int x, int h, int z) {
        LevelChunkSection s = sections.get(Math.floorDiv(h, 16L));
        // Missing sections count as air.
        return s == null || s.getBlockState(x, h & 15, z).isAir();
    }

    /**
     * Sends the pending window's prepare packet with collision proofs for the required pages. When
     * the previous packet does not cover the new proofs or names another body, the sequence
     * advances and acknowledgement clears, so only an ack of the complete proof commits.
     */
    private void sendPrepare(ServerPlayer p, Traveller t, List<PageKey> required) {
        // The handoff view is captured once per pending window.
        if (!t.handoffCaptured) {
            retainHandoffView(p, t);
            t.handoffCaptured = true;
        }
        NativePatchScene nativeScene = t.pending.scene.scene();
        List<SectionProof> proofs = nativeScene == null ? List.of() : nativeScene.collisionProofs(required);
        if (nativeScene != null) nativeScene.flushPackets(128);
        ServerSubLevel body = t.pending.scene.body();
        HugeFramePacket packet = new HugeFramePacket(1, t.pending.id,
                t.sequence, t.pending.planet, t.pending.scene.patch(),
                body == null ? HugeFramePacket.NONE : body.getUniqueId(),
                vec(t.pending.scene.anchor()), t.pending.scene.orientation(), proofs);
        if (t.sent != null && (!SectionProof.covers(t.sent.sections(), proofs)
                || !t.sent.body().equals(packet.body()))) {
            t.sequence++; t.acknowledged = false;
            packet = new HugeFramePacket(packet.mode(), packet.session(), t.sequence, packet.planet(),
                    packet.patch(), packet.body(), packet.anchor(), packet.orientation(), proofs);
        }
        t.sent = packet;
        // With view priority enabled, the client's selection is refreshed against the current
        // lease.
        if (HandoffViewPriority.ENABLED) {
            t.handoffPriority.pages(priorityLease(t));
            t.pending.updateInterest();
        }
        PacketDistributor.sendToPlayer(p, packet);
    }

    /** Keeps the source window's resident pages in view while a same-planet handoff is prepared. */
    private void retainHandoffView(ServerPlayer p, Traveller t) {
        // Only same-planet handoffs retain a view.
        if (t.active == null || t.pending == null || t.active.planet != t.pending.planet) return;
        t.handoffView = HandoffPagePlan.retain(t.active.pager.residentKeys(),
                t.active.scene.patch(), t.pending.scene.patch(),
                t.active.frame().sceneToBody(vector(p.position())), p.clientInformation().viewDistance(),
                level.getMinBuildHeight(), level.getMaxBuildHeight(), t.active.scene::collisionEmpty);
        t.pending.updateInterest();
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            StellarAscent.LOGGER.info("NATIVE SERVER HANDOFF VIEW: source={} destination={} retainedPages={} knownAir={}",
                    t.active.id, t.pending.id, t.handoffView.size(),
                    t.handoffView.stream().filter(i -> i.priority() == 2).count());
        }
    }

    /**
     * Recomputes the retained view around the given body point when its center page or the view distance changes.
     */
    private void pruneRetainedView(ServerPlayer p, Traveller t, Vector3d point) {
        // Nothing to prune once the retained view is empty.
        if (t.retainedView.isEmpty()) return;
        var patch = t.active.scene.patch();
        PageKey center = address(patch.surface(), patch.surface().fromBody(point));
        int distance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
        // Unchanged centre page and view distance skip the rebuild.
        if (center.equals(t.retainedViewCenter) && distance == t.retainedViewDistance) return;
        t.retainedViewCenter = center;
        t.retainedViewDistance = distance;
        // Retained keys are re-filtered through HandoffPagePlan.retain with the new centre and
        // distance.
        List<PageKey> keys = t.retainedView.stream().map(LocalPageWindow.Interest::key).toList();
        t.retainedView = HandoffPagePlan.retain(keys, patch, patch, point,
                distance, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                t.active.scene::collisionEmpty);
        t.active.updateInterest();
    }

    /** A lease exists only while a published same-planet handoff's prepare packet still names its live body. */
    private static HandoffViewPriority.Lease priorityLease(Traveller t) {
        // No lease before publication, without a mode 1 packet for this pending window, or across
        // planets.
        if (t.active == null || t.pending == null || !t.pending.publish || t.sent == null
                || t.sent.mode() != 1 || !t.pending.id.equals(t.sent.session())
                || t.active.planet != t.pending.planet) return null;
        var body = t.pending.scene.body();
        // The packet's body must still be the pending scene's live body.
        return body == null || body.isRemoved() || !body.getUniqueId().equals(t.sent.body()) ? null
                : new HandoffViewPriority.Lease(t.active.id, t.pending.id,
                t.sent.sequence(), body.getUniqueId());
    }

    /** Server queue only; selected pages remain members of the published set. */
    public static void prioritizeView(ServerPlayer p, HugeFrameViewDemandPacket packet) {
        // Ignored unless priority is enabled and the player is on the runtime's level.
        if (!HandoffViewPriority.ENABLED || !enabled(p) || runtime == null || p.serverLevel() != runtime.level) return;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null || !t.handoffCaptured || t.handoffView.isEmpty()) return;
        HandoffViewPriority.Lease current = priorityLease(t);
        // The selection is accepted only against the current lease and the captured handoff view.
        if (!t.handoffPriority.accept(current, packet.lease(), t.handoffView,
                packet.part(), packet.parts(), packet.pages())) return;
        t.pending.updateInterest();
        StellarAscent.LOGGER.info("HANDOFF VIEW PRIORITY ACCEPTED: source={} destination={} sequence={} body={} parts={} selected={} retained={}; unchanged page set, collision priority and exact receipt barrier",
                current.source(), current.destination(), current.sequence(), current.body(),
                packet.parts(), t.handoffPriority.pages(current).size(), t.handoffView.size());
    }

    /**
     * Matches the ack's session, sequence and body against each outstanding packet: portal
     * warmups, the approach warmup, collision coverage, the binding packet and the prepare packet,
     * setting the flag of each match.
     */
    public static void acknowledge(ServerPlayer p, HugeFrameAckPacket ack) {
        if (!enabled(p) || runtime == null) return;
        for (Map.Entry<PortalWarmup, Warmup> entry
                : runtime.portalWarmups.entrySet()) {
            Warmup portal = entry.getValue();
            if (entry.getKey().player.equals(p.getUUID()) && portal.proof != null
                    && portal.proof.session().equals(ack.session())
                    && portal.proof.sequence() == ack.sequence()
                    && portal.proof.body().equals(ack.body())) portal.acknowledged = true;
        }
        Warmup warm = runtime.approaches.get(p.getUUID());
        if (warm != null && warm.proof != null && warm.proof.session().equals(ack.session())
                && warm.proof.sequence() == ack.sequence() && warm.proof.body().equals(ack.body()))
            warm.acknowledged = true;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null) return;
        if (t.active != null) {
            var body = t.active.scene.body();
            UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
            // A changed active body resets collision coverage first.
            if (t.collision.synchronizeBody(id)) t.collisionPacket = null;
        }
        // Coverage accepts the ack when it matches its outstanding request.
        if (t.collision.acknowledge(ack.session(), ack.sequence(), ack.body())) t.collisionPacket = null;
        if (t.binding != null && t.binding.session().equals(ack.session())
                && t.binding.sequence() == ack.sequence() && t.binding.body().equals(ack.body())) {
            t.bindingAcknowledged = true;
        }
        if (t.sent == null || t.pending == null) return;
        if (t.sent.session().equals(ack.session()) && t.sent.sequence() == ack.sequence()
                && t.sent.body().equals(ack.body())) t.acknowledged = true;
    }

    /**
     * Collects the pager incarnation of each required page, skipping pages without a positive one.
     */
    private static Map<PageKey, Long> incarnations(Window window, Collection<PageKey> required) {
        LinkedHashMap<PageKey, Long> result = new LinkedHashMap<>();
        for (PageKey key : required) {
            long value = window.pager.incarnation(key);
            // Pages without a positive incarnation are left out.
            if (value > 0L) result.put(key, value);
        }
        return result;
    }

    private SurfaceColumn surfaceSummary(ColumnPageSource.Column column) {
        SurfaceColumn actual = sources.surface(column);
        // Real source summaries take precedence over procedural ones.
        return actual != null ? actual : generator.proceduralSurface(column);
    }
    /**
     * Sends up to 64 new surface summaries from the view ring; unknown columns are prefetched
     * while fewer than 8 are pending, and the sent set clears past 8192 so columns can be resent.
     */
    private void sendSurfaceSamples(ServerPlayer p, Traveller t) {
        Window w = t.active;
        CubeSurface surface = w.scene.patch().surface();
        CubeSurface.Point point = surface.fromBody(w.frame()
                .sceneToBody(vector(p.position())));
        // Nothing is sent above 1024 blocks.
        if (point.height() > 1024.0)
            return;
        ArrayList<SurfaceColumn> batch = new ArrayList<>();
        for (LocalPageWindow.Interest i : LocalPageWindow.around(surface,
                new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), w.viewDistance, 0)) {
            ColumnPageSource.Column c = ColumnPageSource.Column.of(i.key());
            if (t.samplesSent.contains(c)) continue;
            SurfaceColumn sample = surfaceSummary(c);
            if (sample != null) {
                if (t.samplesSent.add(c)) batch.add(sample);
            } else if (columns.pending() < 8) {
                columns.prefetch(c);
            }
            if (batch.size() == 64) break;
        }
        if (!batch.isEmpty()) PacketDistributor.sendToPlayer(p,
                new HugeSurfaceSamplesPacket(batch));
        if (t.samplesSent.size() > 8192) t.samplesSent.clear();
    }

    /**
     * Returns true only when the client confirmed collision for every required non-empty page at
     * its current incarnation; otherwise sends a mode 3 collision packet for up to the batch size
     * of missing pages and returns false. An outstanding request covering a missing page is resent
     * only every 20 ticks.
     */
    private boolean clientCollisionReady(ServerPlayer p, Traveller t,
            Collection<PageKey> required) {
        Window window = t.active;
        ServerSubLevel body = window.scene.body();
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        if (t.collision.synchronizeBody(id)) t.collisionPacket = null;
        // Not ready while binding, when the bound body differs or when the server itself lacks the
        // pages.
        if (t.bindingWait || !id.equals(t.boundBody) || !window.ready(required))
            return false;
        required = required.stream()
                .filter(k -> !window.scene.collisionEmpty(k)).toList();
        if (required.isEmpty()) return true;
        if (t.collision.covers(required, window.pager::incarnation)) return true;
        Map<PageKey, Long> missing = t.collision.missing(required, window.pager::incarnation);
        CollisionCoverage.Request pending = t.collision.pending();
        boolean relevant = pending != null && pending.pages().entrySet().stream()
                .anyMatch(e -> Objects.equals(missing.get(e.getKey()), e.getValue()));
        if (relevant && p.tickCount % 20 != 0) return false;
        LinkedHashMap<PageKey, Long> requested = new LinkedHashMap<>();
        for (Map.Entry<PageKey, Long> e : missing.entrySet()) {
            requested.put(e.getKey(), e.getValue());
            // Requests are capped at the batch size.
            if (requested.size() == collisionBatchSize(window)) break;
        }
        List<SectionProof> proofs = body == null ? List.of()
                : window.scene.scene().collisionProofs(requested.keySet());
        if (body != null) window.scene.scene().flushPackets(128);
        t.collisionPacket = new HugeFramePacket(3, window.id, ++t.sequence,
                window.planet, window.scene.patch(), id, vec(window.scene.anchor()),
                window.scene.orientation(), proofs);
        t.collision.request(new CollisionCoverage.Request(window.id, t.sequence, id, requested));
        PacketDistributor.sendToPlayer(p, t.collisionPacket);
        return false;
    }

    // Section-aligned patches on the interest face allow a larger collision batch.
    private static int collisionBatchSize(Window window) {
        // 96 pages for a section-aligned patch with all interest on its face, 16 otherwise.
        CubeSurface.Patch patch = window.scene.patch();
        return (patch.originU() & 15L) == 0L && (patch.originV() & 15L) == 0L
                && (patch.originHeight() & 15L) == 0L && window.interestOnPatchFace
                ? 96
                : 16;
    }

    private void prefetchCollisionReceipts(ServerPlayer p, Traveller t) {
        // Receipts are prefetched only with nothing outstanding and no handoff or binding.
        if (t.collision.pending() != null || t.pending != null || t.bindingWait) return;
        Window w = t.active;
        ArrayList<PageKey> ready = new ArrayList<>();
        int batch = collisionBatchSize(w);
        for (LocalPageWindow.Interest i : w.interest) {
            // Interest is sorted by priority, so the loop stops at the first priority 2 page.
            if (i.priority() >= 2) break;
            PageKey key = i.key();
            if (!w.pager.resident(key) || !w.scene.physicallyReady(List.of(key))
                    || t.collision.covers(List.of(key), w.pager::incarnation))
                continue;
            ready.add(key);
            if (ready.size() == batch) break;
        }
        if (!ready.isEmpty()) clientCollisionReady(p, t, ready);
    }

    /**
     * Free flight: creative flying, piloting, a step outside the crust margin, or for ridden ships
     * and spacewalkers a swept path whose pages are all loaded and empty.
     */
    private boolean freeFlight(ServerPlayer p, Traveller t) {
        if (t.active == null) return false;
        if (p.isCreative() && !p.isPassenger()
                && (SpaceData.load(p).spaceFlyEnabled || p.getAbilities().flying)) return true;
        if (HugeShipPhysics.occupied(p) != null) return true;
        ServerSubLevel ship = HugeShipPhysics.ridden(p);
        boolean astronaut = HugeSpacewalk.active(p);
        HugeSurfaceFrame f = t.active.frame();
        Vector3d from = f.sceneToBody(vector(p.position()));
        Vector3d end = f.sceneToBody(vector(p.position()).add(ship == null
                ? (astronaut ? vector(HugeSpacewalk.velocity(p)).div(20.0)
                : vector(p.getDeltaMovement())) : HugeShipPhysics.flightVelocity(ship).div(20.0)));
        if (LoadedFlightSweep.outsideCrust(from, new Vector3d(end).sub(from),
                f.patch().surface().halfExtent(), 512.0)) return true;
        if (ship == null && !astronaut) return false;
        List<PageKey> startPages = t.active.required(from);
        // The starting pages must be loaded and empty before the sweep.
        if (!t.active.ready(startPages) || !startPages.stream()
                .allMatch(t.active.scene::collisionEmpty)) return false;
        return LoadedFlightSweep.trace(from, new Vector3d(end).sub(from), point -> {
            List<PageKey> pages = t.active.required(point);
            return t.active.ready(pages) && pages.stream()
                    .allMatch(t.active.scene::collisionEmpty);
        }).waitingAt() == null;
    }

    /**
     * Decides whether the active window no longer suits the player; checks run from deferrals
     * through axes, piloting, face and layer, free flight reach, to on-foot distance.
     */
    private boolean needsWindow(ServerPlayer p, Traveller t, Vector3d point) {
        HugeSurfaceFrame frame = t.active.frame();
        Vector3d local = frame.sceneToLocal(vector(p.position()));
        // While a checkpoint or terrain menu holds the window, keep it as long as the point still fits.
        if ((t.checkpointWait.deferred(p.tickCount) || terrainMenuOpen(t.active))
                && sameLayer(t.active, point) && CubeSurface.Face.dominant(point) == frame.patch()
                .face() && t.active.fits(point)) return false;
        // A change of axes representation always needs a new window.
        if (frame.patch().remote() != CubeSurface.Patch
                .inertial(frame.patch().surface(), point)) return true;
        ServerSubLevel occupied = HugeShipPhysics.occupied(p);
        if (occupied != null) {
            Vector3d step = frame.sceneToBody(vector(p.position()).add(
                    HugeShipPhysics.flightVelocity(occupied).div(20.0))).sub(point);
            // Piloted ships follow the ship terrain plan.
            return ShipTerrainPlan.needsWindow(frame, point, step);
        }
        double altitude = frame.patch().surface().fromBody(point).height();
        if (CubeSurface.Face.dominant(point) != frame.patch().face()
                || InteriorLayers.shouldSwitchLayer(altitude, frame.patch().inverted(),
                frame.patch().end())) return true;
        ServerSubLevel ship = HugeShipPhysics.ridden(p);
        if (ship != null || HugeSpacewalk.active(p)) {
            if (frame.patch().surface().fromBody(point).height() > 1024.0
                    && freeFlight(p, t)) {
                // Reach is 0.4 of speed, clamped to 8192..65536; 40,000 gives 16,000, and anything
                // below 20,480 stays at 8192.
                double reach = Math.clamp((ship == null ? HugeSpacewalk.velocity(p).length()
                        : HugeShipPhysics.flightVelocity(ship).length()) * 0.4, 8192.0, 65536.0);
                return Math.abs(local.x) > reach || Math.abs(local.y) > reach
                        || Math.abs(local.z) > reach;
            }
        }
        // Free flight with no required pages keeps the window within 8192 blocks.
        if (freeFlight(p, t) && t.active.required(point).isEmpty())
                return Math.abs(local.x) > 8192.0 || Math.abs(local.y) > 8192.0
                || Math.abs(local.z) > 8192.0;
        // On foot the window is kept within 192 blocks horizontally and 128 vertically (384 in End
        // layers) of its local origin.
        double verticalReach = InteriorLayers.end(altitude) ? 384.0
                : 128.0;
        return Math.abs(local.x) > 192.0
                || Math.abs(local.z) > 192.0
                || Math.abs(local.y) > verticalReach || !t.active.fits(point);
    }

    /**
     * Rebinds the client when the window body changed or a binding wait is set: sends a mode 2
     * packet, clears binding and hold state, resets collision coverage and tracks the surface.
     * Always returns true.
     */
    private boolean bindNativeBody(ServerPlayer p, Traveller t) {
        Window window = t.active;
        ServerSubLevel body = window.scene.body();
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        if (id.equals(t.boundBody) && !t.bindingWait) return true;
        PacketDistributor.sendToPlayer(p, new HugeFramePacket(2, window.id, ++t.sequence,
                window.planet, window.scene.patch(), id, vec(window.scene.anchor()),
                window.scene.orientation(), List.of()));
        t.boundBody = id;
        t.binding = null;
        t.bindingWait = false;
        t.bindingAcknowledged = false;
        t.heldPosition = null;
        t.collision.reset(id);
        t.collisionPacket = null;
        window.scene.paused(false);
        trackSurface(p, body);
        return true;
    }

    private static void closeTerrainMenu(ServerPlayer p) {
        // Any open container other than the inventory is closed.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
    }

    private boolean terrainMenuOpen(Window source) {
        // True when any occupant active on this window has a container open.
        for (UUID id : source.occupants) {
            Traveller owner = players.get(id);
            if (owner == null || owner.active != source) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.containerMenu != p.inventoryMenu) return true;
        }
        return false;
    }

    private static void trackSurface(ServerPlayer p, ServerSubLevel body) {
        // Piloting players keep their ship tracking.
        if (HugeShipPhysics.occupied(p) != null) return;
        ((EntityMovementExtension) p).sable$setTrackingSubLevel(body);
        PacketDistributor.sendToPlayer(p, new PlanetFramePacket(body == null
                ? HugeFramePacket.NONE : body.getUniqueId(), body != null));
    }

    /**
     * Switches the traveller to the pending window: rotates look, motion, drift and drive, rebases
     * entities, ships and spacewalk, starts a layer crossing when needed, binds collision to the
     * sent body, sends a mode 2 packet with the velocity shift and moves the player. Requires sent
     * and destination to be set.
     */
    private void commit(ServerPlayer p, Traveller t) {
        Window old = t.active;
        Window next = t.pending;
        HugeSurfaceFrame nextFrame = next.frame();
        Vector3d position = nextFrame.bodyToScene(t.destination);
        Vec3 look = t.direction;
        Vec3 motion = t.velocity;
        Vec3 velocityShift = Vec3.ZERO;
        // A first arrival from space takes its look from the arrival view.
        if (old == null && !t.spawn)
            look = UniverseTravel.rotate(nextFrame.cosmicToScene().mul(t.arrivalView), p.getLookAngle());
        boolean sameViewFrame = false;
        if (old != null) {
            // Rotation from the old scene into the new one, through cosmic axes.
            Quaterniond rotation = nextFrame.cosmicToScene().mul(
                    old.frame().sceneToCosmic());
            velocityShift = HugeShipPhysics.transferVelocity(level, old.frame(),
                    nextFrame, p.position(), Vec3.ZERO);
            SpaceBuilderVelocity.rebase(p, old.id, next.id, rotation,
                    velocityShift);
            look = UniverseTravel.rotate(rotation, p.getLookAngle());
            motion = HugeShipPhysics.transferVelocity(level, old.frame(), nextFrame,
                    p.position(), motion.scale(20.0)).scale(0.05);
            // Identity rotation: the view frame is unchanged.
            sameViewFrame = Math.abs(rotation.x) + Math.abs(rotation.y)
                    + Math.abs(rotation.z) < 1.0e-10;
            t.flightDrift = UniverseTravel.rotate(rotation, t.flightDrift);
            t.driveLook = UniverseTravel.rotate(rotation, t.driveLook);
            // Boats, items, corpses and ecology rebase only within the same planet.
            if (old.planet == next.planet) {
                Habitat habitat = new Habitat(next.id, next.planet, nextFrame,
                        next.scene.scene());
                NativeBoatTerrain.rebaseResidents(level, old.id, habitat, old.frame());
                NativeTerrainItems.rebase(level, old.id, habitat, old.frame());
                NativeCorpses.rebase(level, old.id, habitat, old.frame());
            }
            HugeShipPhysics.rebase(level, old.id, next.id, old.frame(), nextFrame);
            if (old.planet == next.planet) HugeEcology.rebase(level, old.id,
                    new Habitat(next.id, next.planet, nextFrame, next.scene.scene()),
                    old.frame());
            HugeSpacewalk.rebase(p, next.id, old.frame(), nextFrame);
            // A change of inverted or End layer starts a 12-tick gravity blend from zero and a
            // layer crossing with the radial speed.
            if (old.scene.patch().inverted() != next.scene.patch().inverted()
                    || old.scene.patch().end() != next.scene.patch().end()) {
                t.gravityBlendTicks = 12;
                t.gravityBlendFrom = 0.0;
                CubeSurface.Patch oldPatch = old.frame().patch();
                CubeSurface.Patch newPatch = nextFrame.patch();
                CubeSurface.Point local = oldPatch.surface().fromBody(t.destination);
                Vector3d radial = old.frame().bodyToScene(new Vector3d(t.destination)
                        .add(local.face().toBody(0.0, 1.0, 0.0)))
                        .sub(old.frame().bodyToScene(t.destination)).normalize();
                t.crossing.begin(oldPatch.end() != newPatch.end(),
                        vector(t.velocity).dot(radial),
                        oldPatch.originHeight(), newPatch.originHeight(), p.tickCount);
            }
        }
        boolean portalLanding = t.spawn && t.portalShip == null;
        ServerSubLevel arrivalShip = t.portalShip;
        t.active = next;
        t.pending = null;
        travel(p).remove("Entering");
        t.acknowledged = false;
        t.checkpointing = false;
        t.retainedView = t.handoffView;
        t.retainedViewCenter = null;
        t.handoffPriority.clear();
        t.handoffView = List.of();
        t.handoffCaptured = false;
        next.updateInterest();
        t.checkpointWait.clear();
        travel(p).putInt("Planet", next.planet);
        travel(p).putInt("System", UniverseRegistry.entry(next.planet).system());
        t.binding = null;
        t.bindingWait = false;
        t.bindingAcknowledged = false;
        next.scene.paused(false);
        t.boundBody = t.sent.body();
        t.collision.reset(t.boundBody);
        // Coverage is seeded with the current incarnations of the destination's required pages.
        t.collision.seed(incarnations(next, next.required(t.destination)));
        t.collisionPacket = null;
        PacketDistributor.sendToPlayer(p, new HugeFramePacket(2, t.sent.session(),
                t.sent.sequence(), next.planet, next.scene.patch(), t.sent.body(),
                vec(next.scene.anchor()), next.scene.orientation(), List.of(),
                velocityShift));
        // Yaw and pitch are derived from the look unless the view frame is unchanged.
        float yaw = sameViewFrame ? p.getYRot()
                : (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = sameViewFrame ? p.getXRot()
                : (float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1.0, 1.0)));
        // Boats are re-seated first; riders are placed by their vehicle; an unchanged view frame
        // shifts the player; otherwise a full move sets yaw and pitch.
        if (old == null && NativeBoatLogin.arrive(p, next.id, nextFrame, next.scene.body())
                || old != null && NativeBoatTerrain.rebase(p, next.id, old.frame(),
                nextFrame, next.scene.body(),
                t.reportedMotionTick >= p.tickCount - 3 ? t.reportedMotion : null)) {
            p.connection.resetPosition();
        } else if (HugeShipPhysics.ridden(p) != null) {
            p.getVehicle().positionRider(p);
            p.connection.resetPosition();
        } else if (old != null && sameViewFrame) {
            TravelTeleport.shift(p, position.x - p.getX(), position.y - p.getY(),
                    position.z - p.getZ());
        } else {
            TravelTeleport.move(p, position.x, position.y, position.z, yaw, pitch);
        }
        // Spawns without a portal transfer arrive still.
        p.setDeltaMovement(t.spawn && !t.portalTransfer ? Vec3.ZERO : motion);
        p.fallDistance = 0.0F;
        if (old == null) UniverseTravel.restoreSurfaceFlight(p);
        if (!SpaceData.load(p).spaceFlyEnabled && !HugeSpacewalk.active(p))
            p.hurtMarked = true;
        // Portal ship arrivals track the ship and take its velocity at the portal point.
        if (arrivalShip != null) {
            ((EntityMovementExtension) p).sable$setTrackingSubLevel(arrivalShip);
            PacketDistributor.sendToPlayer(p, new PlanetFramePacket(arrivalShip.getUniqueId(),
                    true));
            Vector3d v = Sable.HELPER.getVelocity(level, arrivalShip,
                    vector(t.portalLocal), new Vector3d());
            p.setDeltaMovement(vec(v).scale(0.05));
            p.hurtMarked = true;
            t.arrivalSafeUntil = 0;
            t.arrivalAnchor = null;
            ShipPassengers.arrived(p, arrivalShip);
        } else {
            trackSurface(p, next.scene.body());
        }
        t.spawn = false;
        t.heldPosition = null;
        t.sent = null;
        t.portalShip = null;
        t.portalLocal = null;
        // A spawn without a portal ship sets gravity direction and strength immediately.
        if (portalLanding) {
            t.arrivalAnchor = null;
            t.arrivalSafeUntil = 0;
            boolean drive = p.isCreative() && SpaceData.load(p).spaceFlyEnabled;
            GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
            GravityChangerAPI.setBaseGravityStrength(p, drive ? 0.0 : InteriorLayers
                    .gravity(nextFrame.patch().surface().fromBody(t.destination),
                    nextFrame.patch().surface().halfExtent(),
                    UniverseRegistry.surfaceGravity(next.planet)));
            p.setNoGravity(drive);
        }
        t.portalTransfer = false;
        LayerPortals.arrived(p);
        t.safeBodyPosition = new Vector3d(t.destination);
        t.frontierTarget = null;
        // The old window loses the player and retires when empty and not camera-leased.
        if (old != null) {
            old.occupants.remove(p.getUUID());
            if (old.occupants.isEmpty() && !cameraLeased(old.scene.body())) old.retire();
        }
        if (old == null) {
            StellarAscent.LOGGER.info("Streamed surface ready: {} in {} ms; {}",
                    UniverseRegistry.entry(next.planet).spec().name(),
                    (System.nanoTime() - next.createdNanos) / 1_000_000L,
                    next.pager.stats());
        }
        UniverseService.send(p);
    }
    public static String validationVisualStatus(ServerPlayer player, double du, double dv) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Fixture only");
        }
        HugeWorldRuntime value = runtime;
        Traveller traveller = value == null ? null : value.players.get(player.getUUID());
        if (traveller == null || traveller.active == null) return "no active window";
        Window window = traveller.active;
        CubeSurface surface = window.scene.patch().surface();
        CubeSurface.Point point = surface.fromBody(window.frame()
                .sceneToBody(vector(player.position())));
        ColumnPageSource.Column column = new ColumnPageSource.Column(
                window.planet, point.face(), Math.floorDiv((long) Math.floor(point.u() + du), 16), Math.floorDiv((long) Math.floor(point.v() + dv), 16));
        // Reports one column's summary, wanted interest, heights -5..0 state and source queues as
        // a string.
        SurfaceColumn summary = value.sources.surface(column);
        List<String> wanted = window.interest.stream()
                .filter(i -> ColumnPageSource.Column.of(i.key()).equals(column))
                .map(i -> i.key().height() + ":" + i.priority() + ":" + i.distanceSquared()).toList();
        ArrayList<String> pages = new ArrayList<>();
        for (int h = -5; h <= 0; h++) {
            PageKey key = new PageKey(column.body(), column.face(), column.u(), column.v(), h);
            pages.add(h + "=" + (window.pager.resident(key) ? "FULL"
                    : window.pager.page(key).isPresent() ? "ready"
                    : window.scene.scene() != null && window.scene.scene().contains(key)
                            ? "collision" : "absent"));
        }
        return column + " summary=" + (summary == null ? "absent"
                : summary.minSection() + ".." + summary.maxSection()) + " wanted=" + wanted
                + " pages=" + pages + " sourceJobs=" + value.columns.pending() + "/"
                + value.columns.running() + " sourceQueue={" + value.columns.validationStatus(column)
                + "} sourceBackend={" + value.sources.validationStatus(column) + "}";
    }
    private static void hold(ServerPlayer p, Traveller t) {
        // Only players without an active window who are not piloting are frozen: zero motion, zero
        // gravity strength and no gravity.
        if (t.active == null && HugeShipPhysics.occupied(p) == null) {
            NativeBoatLogin.hold(p);
            p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0;
            GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
            GravityChangerAPI.setBaseGravityStrength(p, 0);
            p.setNoGravity(true);
            return;
        }
    }

    /**
     * AU position via the active frame; otherwise from the destination or a point 512 blocks above
     * the top face, rotated by the planet spin and scaled from blocks to AU.
     */
    public static Vec3 observer(ServerPlayer p) {
        if (p instanceof FakePlayer && scanHabitat.get() != null) return vec(scanHabitat.get().frame().sceneToAU(vector(p.position())));
        HugeWorldRuntime r = get(p.serverLevel());
        Traveller t = r.players.get(p.getUUID());
        if (t != null && t.active != null) return vec(t.active.frame().sceneToAU(vector(p.position())));
        int planet = UniverseTravel.planet(p);
        var e = UniverseRegistry.entry(planet);
        var s = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        Vector3d point = t != null && t.destination != null ? t.destination
                : new Vector3d(0, HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() + 512, 0);
        return new Vec3(s.x(), s.y(), s.z()).add(UniverseTravel.rotate(HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime()), vec(point)).scale(1.0 / WorldScale.HUGE.blocksPerAU()));
    }

    public static Quaterniond sceneToCosmic(ServerPlayer p) {
        if (p instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get().frame().sceneToCosmic();
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        // Without a traveller identity; without an active window the arrival view.
        return t == null ? new Quaterniond() : t.active != null ? t.active.frame().sceneToCosmic() : new Quaterniond(t.arrivalView);
    }

    /** True when origin is the pose of the body of the player's approach, active or pending window. */
    public static boolean tracks(ServerPlayer p, Vector3dc origin) {
        if (runtime == null || !enabled(p)) return false;
        Warmup warm = runtime.approaches.get(p.getUUID());
        // Poses within 1e-6 squared of the origin count as a match.
        if (warm != null && warm.window().scene.body() != null
                && warm.window().scene.body().logicalPose().position().distanceSquared(origin) < 1.0e-6) return true;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null) return false;
        for (Window w : new Window[] { t.active, t.pending })
            if (w != null && w.scene.body() != null
                    && w.scene.body().logicalPose().position().distanceSquared(origin) < 1.0e-6) return true;
        return false;
    }

    public static void leave(ServerPlayer p) { leave(p, true); }
    public static void logout(ServerPlayer p) { leave(p, false); }

    private static boolean interactionPaused(Player p) {
        if (!(p instanceof ServerPlayer server) || !enabled(server) || runtime == null) return false;
        Traveller t = runtime.players.get(p.getUUID());
        // Paused while no active window exists, during a checkpoint or while binding.
        return t != null && (t.active == null || t.checkpointing || t.bindingWait);
    }

    private static void resumeForInteraction(Player player) {
        if (!(player instanceof ServerPlayer p) || runtime == null || !enabled(p)) return;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null || t.active == null) return;
        // Spawn, portal and cross-planet handoffs are not interrupted.
        if (t.pending != null && (t.spawn || t.portalTransfer || t.pending.planet != t.active.planet))
            return;
        // Same-planet checkpoints are deferred by 60 ticks and cancelled so the player can edit.
        t.checkpointWait.defer(p.tickCount, 60);
        if (t.pending != null || t.checkpointing || t.active.scene.paused())
            runtime.cancelCheckpoint(p, t, "player interaction", 60);
    }

    /**
     * Cancels the pending handoff of every traveller on the same active window, since they share
     * the paused source scene, then unpauses it.
     */
    private void cancelCheckpoint(ServerPlayer player, Traveller owner, String reason,
            int delay) {
        Window source = owner.active;
        if (source == null) return;
        for (var entry : players.entrySet()) {
            Traveller t = entry.getValue();
            if (t.active != source || t.pending == null) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Window next = t.pending;
            t.pending = null;
            t.sent = null;
            t.acknowledged = false;
            t.checkpointing = false;
            t.warmCommit = false;
            t.heldPosition = null;
            t.handoffView = List.of();
            t.handoffCaptured = false;
            t.handoffPriority.clear();
            t.checkpointWait.defer(p == null ? player.tickCount : p.tickCount, delay);
            travel(p == null ? player : p).remove("Entering");
            next.occupants.remove(entry.getKey());
            if (next.occupants.isEmpty()
                    && players.values().stream().noneMatch(other -> other.active == next)) next.retire();
            // A mode 6 frame packet tells the client the abandoned window's state.
            if (p != null) PacketDistributor.sendToPlayer(p, new HugeFramePacket(6, next.id, t.sequence += 1, next.planet, next.scene.patch(),
                    next.scene.body() == null ? HugeFramePacket.NONE : next.scene.body().getUniqueId(),
                    vec(next.scene.anchor()), next.scene.orientation(), List.of()));
            if (p != null) UniverseService.send(p);
        }
        owner.checkpointing = false;
        source.scene.paused(false);
        // Player interaction cancellations are logged only under the validation property.
        if (!reason.equals("player interaction") || Boolean.getBoolean("stellarascent.hugeClientValidation"))
            StellarAscent.LOGGER.info("Terrain preparation cancelled safely: {}; active edits resumed", reason);
    }

    /**
     * At highest priority, mining resumes interaction before later handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void startMiningDuringHandoff(PlayerInteractEvent.LeftClickBlock e) {
        resumeForInteraction(e.getEntity());
    }

    private static boolean movingHullBlock(Player p, BlockPos pos) {
        SubLevel body = Sable.HELPER.getContaining(p.level(), pos);
        // Hand-pushed bodies count too.
        if (body == null) body = HandPush.body(p.level(), pos);
        return body != null && !body.isRemoved();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakDuringHandoff(BlockEvent.BreakEvent e) {
        resumeForInteraction(e.getPlayer());
        // While paused, breaks outside moving hulls, cabin reach and jetpacks are cancelled.
        if (interactionPaused(e.getPlayer()) && !movingHullBlock(e.getPlayer(), e.getPos())
                && !CabinInteraction.canReach(e.getPlayer(), e.getPos(), 1.0)
                && !SpaceJetpack.active(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useDuringHandoff(PlayerInteractEvent.RightClickBlock e) {
        resumeForInteraction(e.getEntity());
        // While paused, uses outside moving hulls, cabin reach and jetpacks are cancelled.
        if (interactionPaused(e.getEntity()) && !movingHullBlock(e.getEntity(), e.getPos())
                && !CabinInteraction.canReach(e.getEntity(), e.getPos(), 1.0)
                && !SpaceJetpack.active(e.getEntity())) e.setCanceled(true);
    }

    private static void leave(ServerPlayer p, boolean notify) {
        HugeSpacewalk.end(p);
        if (runtime == null) return;
        Traveller t = runtime.players.remove(p.getUUID());
        if (t == null) return;
        t.handoffPriority.clear();
        // Both windows lose the player and retire when empty and not camera-leased.
        for (Window w : new Window[] { t.active, t.pending }) if (w != null) {
            w.occupants.remove(p.getUUID());
            if (w.occupants.isEmpty() && !cameraLeased(w.scene.body()))
                w.retire();
        }
        PlanetPlayerFrame.forget(p);
        // Logout skips the space packet.
        if (notify) PacketDistributor.sendToPlayer(p, HugeFramePacket.space());
    }

    public static void prewarmPortal(ServerPlayer p, UUID windowId, Vector3d point) {
        if (runtime == null) return;
        HugeWorldRuntime r = runtime;
        Window w = r.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null) return;
        // Keep the target window previewed for the next 200 ticks.
        w.portalPreviewUntil = p.serverLevel().getGameTime() + 200;
        // Pages covering a box of 3 blocks each way around the point.
        LinkedHashSet<PageKey> required = new LinkedHashSet<>();
        // Corners (±3, ±3, ±3): bit 0 chooses x, bit 1 y and bit 2 z.
        for (int corner = 0; corner < 8; corner++) {
            required.addAll(w.required(new Vector3d(point).add(w.scene.patch().face().toBody(
                    (corner & 1) == 0 ? -3 : 3, (corner & 2) == 0 ? -3 : 3,
                    (corner & 4) == 0 ? -3 : 3))));
        }
        w.portalDemand(point, required);
        // No proof until the pages are ready.
        if (!w.ready(required)) return;
        // Warmups are cached per player, window and page; stale ones expire after 200 ticks.
        PortalWarmup key = new PortalWarmup(p.getUUID(), windowId,
                address(w.scene.patch().surface(), w.scene.patch().surface().fromBody(point)));
        // Stale or retiring warmups are dropped.
        r.portalWarmups.entrySet().removeIf(e -> e.getValue().window.retiring
                || p.serverLevel().getGameTime() - e.getValue().touched > 200);
        Warmup warm = r.portalWarmups.get(key);
        if (warm == null) {
            warm = new Warmup(w, 0);
            r.portalWarmups.put(key, warm);
        }
        warm.touched = p.serverLevel().getGameTime();
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        // An acknowledged, matching proof is not rebuilt within 20 ticks.
        if (warm.acknowledged && warm.proof != null && warm.proof.body().equals(bodyId)
                && warm.portalRequired.equals(required) && warm.touched - warm.proofChecked < 20) return;
        warm.portalRequired = java.util.Set.copyOf(required);
        warm.proofChecked = warm.touched;
        List<SectionProof> proofs = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(required);
        // More than 128 proofs are not sent.
        if (proofs.size() > 128) return;
        if (warm.proof == null || !warm.proof.body().equals(bodyId)
                || !warm.proof.sections().equals(proofs)) {
            warm.acknowledged = false;
            warm.proof = new HugeFramePacket(5, w.id, 1_000_000 + ++r.portalSequence, w.planet,
                    w.scene.patch(), bodyId, vec(w.scene.anchor()),
                w.scene.orientation(), proofs);
        }
        if (!warm.acknowledged) {
            // Resend the proof until the client acknowledges it.
            if (w.scene.scene() != null) w.scene.scene().flushPackets(128);
            // Resent until acknowledged.
            PacketDistributor.sendToPlayer(p, warm.proof);
        }
    }
    /**
     * Commits the player straight into a portal window when a warmup for it holds an acknowledged
     * proof covering the current sections; the player keeps the given look and velocity.
     */
    public static boolean crossPortal(ServerPlayer p, UUID windowId, Vector3d point, Vec3 look, Vec3 velocity) {
        if (runtime == null) return false;
        HugeWorldRuntime r = runtime;
        Window w = r.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null) return false;
        List<PageKey> required = w.required(point);
        if (!w.ready(required)) return false;
        List<SectionProof> current = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(required);
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        Warmup warm = r.portalWarmups.entrySet().stream()
                .filter(e -> e.getKey().player.equals(p.getUUID()) && e.getKey().window.equals(windowId))
                .map(Map.Entry::getValue).filter(v -> v.acknowledged && v.proof != null
                        && v.proof.body().equals(bodyId) && SectionProof.covers(v.proof.sections(), current))
                .findFirst().orElse(null);
        if (warm == null) return false;
        // The old session ends without a space packet.
        leave(p, false);
        Traveller t = new Traveller();
        t.pending = w;
        t.destination = new Vector3d(point);
        t.direction = look;
        t.velocity = velocity;
        t.spawn = true;
        t.portalTransfer = true;
        t.sent = warm.proof; w.occupants.add(p.getUUID()); r.players.put(p.getUUID(), t);
        // Motion is pushed to the client after commit.
        travel(p).putBoolean("Transit", false); r.commit(p, t); p.connection.send(new ClientboundSetEntityMotionPacket(p));
        if (Boolean.getBoolean("stellarascent.hugeClientRepairs")) {
            // Under the repairs property, lost gravity or motion throws.
            if (p.isNoGravity() || GravityChangerAPI.getBaseGravityStrength(p) <= 0) throw new IllegalStateException("Portal crossing lost destination gravity");
            if (p.getDeltaMovement().distanceToSqr(velocity) > 1.0e-8) throw new IllegalStateException("Portal crossing lost motion");
            StellarAscent.LOGGER.info("PORTAL CONTINUOUS CROSSING PASSED: speed={}, gravity={}, target={}",
                    velocity.length(), GravityChangerAPI.getBaseGravityStrength(p), windowId);
        }
        return true;
    }

    public static boolean portalReady(ServerPlayer p, UUID windowId, Vector3d point) {
        if (runtime == null) return false;
        Window w = runtime.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null || !w.ready(w.required(point))) return false;
        // Ready once the player holds an acknowledged proof covering the current sections.
        List<SectionProof> proof = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(w.required(point));
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        // Ready once an acknowledged proof covers the current sections for this player and body.
        return runtime.portalWarmups.entrySet().stream().anyMatch(e -> e.getKey().player.equals(p.getUUID())
                && e.getKey().window.equals(windowId) && e.getValue().acknowledged
                && e.getValue().proof != null && e.getValue().proof.body().equals(bodyId)
                && SectionProof.covers(e.getValue().proof.sections(), proof));
    }

    public static boolean crossGatewayShip(ServerSubLevel ship, UUID windowId,
            org.joml.Quaterniond rotation, Vector3d translation) {
        return crossGatewayShip(ship, windowId, rotation, translation, new Vector3d(), new Vector3d());
    }

    public static boolean crossGatewayShip(ServerSubLevel ship, UUID windowId,
            org.joml.Quaterniond rotation, Vector3d translation, Vector3d velocityShift,
            Vector3d spinShift) {
        Habitat target = portalWindow(windowId);
        if (target == null) return false;

        List<ServerPlayer> riders = ship.getLevel().players().stream()
                .filter(rider -> HugeShipPhysics.occupied(rider) == ship).toList();
        HashMap<UUID, Vector3d> points = new HashMap<>();
        HashMap<UUID, Vec3> looks = new HashMap<>();
        HashMap<UUID, Vec3> velocities = new HashMap<>();
        HashMap<UUID, Runnable> cabins = new HashMap<>();
        Vector3d oldCenter = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
        // Every rider must be portal-ready before the ship is moved.
        for (ServerPlayer p : riders) {
            // Each rider's new position is the rotated point plus the translation.
            Vector3d at = rotation.transform(vector(p.position())).add(translation);
            Vector3d point = target.frame().sceneToBody(at);
            if (!portalReady(p, windowId, point)) return false;
            // Each rider's velocity shift is the linear shift plus spin × offset from the old
            // centre of mass.
            Vector3d pointShift = new Vector3d(velocityShift).add(
                    new Vector3d(spinShift).cross(
                            rotation.transform(vector(p.position()).sub(oldCenter))));
            points.put(p.getUUID(), point);
            looks.put(p.getUUID(), UniverseTravel.rotate(rotation, p.getLookAngle()));
            velocities.put(p.getUUID(), UniverseTravel.rotate(rotation, p.getDeltaMovement())
                    .add(p.isPassenger() ? Vec3.ZERO
                    : vec(new Vector3d(pointShift).mul(0.05))));
            if (HugeSpacewalk.cabin(p)) cabins.put(p.getUUID(), HugeSpacewalk.gatewayTransfer(
                    p, windowId, rotation, vec(pointShift)));
        }
        // Riders were checked above, so a rider failing to cross after the ship moved is an error.
        if (!HugeShipPhysics.throughGateway(ship, target, rotation, translation,
                velocityShift, spinShift)) return false;
        for (ServerPlayer p : riders) {
            HugeSpacewalk.end(p);
            if (!crossPortal(p, windowId, points.get(p.getUUID()), looks.get(p.getUUID()),
                    velocities.get(p.getUUID()))) {
                // A rider checked before the move who fails to cross afterwards is an error.
                throw new IllegalStateException("Prepared spacecraft occupant lost portal receipt");
            }
            if (cabins.containsKey(p.getUUID())) cabins.get(p.getUUID()).run();
            else {
                ((EntityMovementExtension) p).sable$setTrackingSubLevel(ship);
                PacketDistributor.sendToPlayer(p, new PlanetFramePacket(
                        ship.getUniqueId(), true));
            }
            // Portal cooldown stops an immediate re-crossing.
            p.setPortalCooldown();
        }
        return true;
    }
    public static void portalArrival(ServerPlayer player, int planet, Vector3d point, Consumer<Habitat> build) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(player.serverLevel()).seconds())) {
            UniverseTravel.approach(player, planet);
            return;
        }
        HugeWorldRuntime huge = get(player.serverLevel());
        leave(player);
        // A live window that fits both checks is reused.
        Window reused = huge.windows.stream()
                .filter(window -> !window.retiring && window.planet == planet
                        && sameLayer(window, point) && window.fits(point) && fits(window, point))
                .findFirst().orElse(null);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", planet);
        travel.putInt("System", UniverseRegistry.entry(planet).system());
        travel.putBoolean("Transit", false);
        travel.remove("Entering");
        Traveller state = new Traveller();
        state.heldPosition = vector(player.position());
        huge.players.put(player.getUUID(), state);
        huge.prepare(player, state, planet, point, reused);
        state.spawn = true;
        state.velocity = Vec3.ZERO;
        state.arrivalBlocks = build;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        // With an arrival build, crust support is fixed at the origin column and the surface
        // section.
        if (build != null) {
            CubeSurface.Patch patch = state.pending.scene.patch();
            long surfaceHeight = (long) Math.floor(patch.surface().fromBody(point).height());
            state.pending.massSupport = new PageKey(planet, patch.face(),
                    Math.floorDiv(patch.originU(), 16), Math.floorDiv(patch.originV(), 16),
                    Math.floorDiv(surfaceHeight, 16));
            state.pending.updateInterest();
        }
    }

    public static void portalMotion(ServerPlayer player, Vec3 direction, Vec3 velocity) {
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        if (state != null) {
            state.portalTransfer = true;
            state.direction = direction;
            state.velocity = velocity;
        }
    }

    /** Moves a player through a portal on a ship into the window that ship belongs to. */
    public static boolean portalToShip(ServerPlayer player, ServerSubLevel ship, Vec3 portalLocal) {
        if (runtime == null) return false;
        CompoundTag data = ship.getUserDataTag();
        // Ships without a window id cannot be entered.
        if (data == null || !data.hasUUID("StellarHugeShipWindow")) return false;
        Window window = runtime.windows.stream()
                .filter(candidate -> !candidate.retiring
                        && candidate.id.equals(data.getUUID("StellarHugeShipWindow")))
                .findFirst().orElse(null);
        if (window == null) return false;
        Vector3d cosmic = vector(ship.logicalPose().transformPosition(portalLocal));
        Vector3d body = window.frame().sceneToBody(cosmic);
        leave(player);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", window.planet);
        travel.putInt("System", UniverseRegistry.entry(window.planet).system());
        travel.putBoolean("Transit", false);
        travel.putBoolean("Entering", true);
        Traveller state = new Traveller();
        state.spawn = true;
        state.pending = window;
        state.destination = body;
        state.heldPosition = vector(player.position());
        state.direction = player.getLookAngle();
        state.portalShip = ship;
        state.portalLocal = portalLocal;
        // The player waits on the ship's window as a spawn arrival following the portal point.
        window.occupants.add(player.getUUID());
        window.demand(body);
        runtime.players.put(player.getUUID(), state);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        return true;
    }

    public static boolean reconnectShip(ServerPlayer player, ServerSubLevel ship, Vec3 portalLocal) {
        HugeWorldRuntime huge = get(player.serverLevel());
        CompoundTag data = ship.getUserDataTag();
        if (data == null || !data.hasUUID("StellarHugeShipWindow")) return false;
        // With no live window the frame archived on the ship is revived.
        if (navigationFrame(ship) == null) {
            if (!data.contains("StellarShipFrame")) return false;
            HugeSurfaceFrame archived;
            try {
                archived = HugeSurfaceFrame.load(data.getCompound("StellarShipFrame"));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
            int origin = (int) archived.patch().surface().body();
            if (!UniverseRegistry.valid(origin) || destroyed(ship.getLevel(), origin)) return false;
            UniverseRegistry.Entry entry = UniverseRegistry.entry(origin);
            OrbitalGravity.State body = UniverseSavedData.get(ship.getLevel()).bodyNow(
                    entry.system(), entry.body(), ship.getLevel().getGameTime());
            Vector3d cosmic = archived.sceneToAU(vector(ship.logicalPose().transformPosition(portalLocal)));
            Vector3d local = cosmic.sub(body.x(), body.y(), body.z())
                    .mul(WorldScale.HUGE.blocksPerAU());
            CubeSurface surface = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(origin);
            // Rotating patches convert the point into body axes.
            if (!CubeSurface.Patch.inertial(surface, local)) {
                HugePlanetDynamics.orientation(ship.getLevel(), origin, ship.getLevel().getGameTime())
                        .conjugate().transform(local);
            }
            // No revival beyond 16 windows.
            if (huge.windows.size() >= 16) return false;
            Window revived = huge.new Window(origin, local, true);
            revived.shipLease = true;
            huge.windows.add(revived);
            HugeShipPhysics.rebase(ship.getLevel(), data.getUUID("StellarHugeShipWindow"),
                    revived.id, archived, revived.frame());
        }
        return portalToShip(player, ship, portalLocal);
    }

    public static CompletableFuture<Vector3d> portalSite(ServerPlayer player, int planet,
                                                         CubeSurface.Face face, long u, long v, boolean inner) {
        return portalSite(player, planet, face, u, v, inner, false);
    }

    public static void portalCoreArrival(ServerPlayer player, int planet, boolean end) {
        CoreNetwork.legacyRoute(player, planet, end);
    }

    public static CompletableFuture<Vector3d> portalSite(ServerPlayer player, int planet,
                                                         CubeSurface.Face face, long u, long v,
                                                         boolean inner, boolean end) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(player.serverLevel()).seconds())) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Black holes have no block surface"));
        }
        HugeWorldRuntime runtime = get(player.serverLevel());
        runtime.generator.register(planet);
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(planet).spec();
        // Stars and airless surfaces place the site at BarrenSurface's first air height.
        if (!inner && !end && (spec.kind() == UniverseCatalog.Kind.STAR
                || PlanetEnvironment.of(spec).airless())) {
            CubeSurface surface = HugeBody.terrain(spec, WorldScale.HUGE).surface(planet);
            return CompletableFuture.completedFuture(face.toBody(u + 0.5, surface.halfExtent()
                    + BarrenSurface.firstAir(spec.terrainSeed(), face, u, v), v + 0.5));
        }
        long halfExtent = HugeBody.terrain(spec, WorldScale.HUGE).halfExtent();
        // A negative edge means the layer does not fit this body.
        long limit = LayerDestination.edge(halfExtent, inner, end);
        if (limit < 0) return CompletableFuture.failedFuture(
                new IllegalArgumentException("Body too small for requested interior layer"));
        // Coordinates are clamped to the layer's edge.
        u = Math.clamp(u, -limit, limit);
        v = Math.clamp(v, -limit, limit);
        ColumnPageSource.Column key = new ColumnPageSource.Column(planet, face,
                Math.floorDiv(u, 16), Math.floorDiv(v, 16));
        ColumnPageSource destinationSource = end ? runtime.endColumns
                : inner ? runtime.netherColumns : runtime.columns;
        CompletableFuture<Map<Long, byte[]>> compressed = destinationSource.request(key);
        return compressed.thenApply(records -> {
            HashMap<Long, LevelChunkSection> sections = new HashMap<>();
            try {
                for (Map.Entry<Long, byte[]> record : records.entrySet()) {
                    sections.put(record.getKey(), runtime.palettes.decode(
                            NativeTerrainPage.decode(record.getValue())));
                }
            } catch (IOException error) {
                throw new CompletionException(error);
            }
            long centerU = key.u() * 16L + 8L;
            long centerV = key.v() * 16L + 8L;
            // Inner layers fall back to height -242 when no ceiling qualifies; others start as NaN
            // and fail.
            double bestHeight = inner ? -242 : Double.NaN;
            // Searches rings 0 to 7 around the column centre; ring 1 visits the 8 cells at
            // Chebyshev distance 1.
            search: for (int ring = 0; ring <= 7; ring++) {
                for (int z = -ring; z <= ring; z++) {
                    for (int x = -ring; x <= ring; x++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                        int pillar = 8 + x, column = 8 + z;
                        int top = end ? 255 : inner ? -164 : 255;
                        int bottom = end ? 0 : inner ? -252 : -127;
                        for (int absolute = top; absolute >= bottom; absolute--) {
                            int offset = end ? InteriorLayers.endBase(face, centerU, centerV) : 0;
                            LevelChunkSection access = sections.get(Math.floorDiv((long) absolute + offset, 16));
                            if (access == null) continue;
                            BlockState state = access.getBlockState(pillar, Math.floorMod(absolute, 16), column);
                            if (!state.isAir()) {
                                // Surface and End take the first non-air block and place the site
                                // on top.
                                if (!inner) {
                                    centerU = key.u() * 16L + pillar;
                                    centerV = key.v() * 16L + column;
                                    bestHeight = offset + absolute + 1.0;
                                    break search;
                                }
                                // Inner layers need a solid dry ceiling block with five air blocks
                                // below.
                                if (!state.getFluidState().isEmpty() || !state.isSolid()) continue;
                                // Require five air blocks below a solid ceiling block.
                                boolean cleared = true;
                                for (int depth = 1; depth <= 5; depth++) {
                                    int belowY = absolute - depth;
                                    LevelChunkSection below = sections.get(Math.floorDiv((long) belowY, 16));
                                    if (below == null || !below.getBlockState(pillar,
                                            Math.floorMod(belowY, 16), column).isAir()) {
                                        cleared = false;
                                        break;
                                    }
                                }
                                if (!cleared) continue;
                                centerU = key.u() * 16L + pillar;
                                centerV = key.v() * 16L + column;
                                bestHeight = absolute;
                                break search;
                            }
                        }
                    }
                }
            }
            if (!Double.isFinite(bestHeight)) throw new IllegalStateException("No terrain beneath portal destination " + key);
            CubeSurface surface1 = HugeBody.terrain(UniverseRegistry.entry(planet)
                    .spec(), WorldScale.HUGE).surface(planet);
            return face.toBody(centerU + 0.5, surface1.halfExtent() + bestHeight, centerV + 0.5);
        });
    }

    /** Places the player at a fixed body point for the impact validation fixtures. */
    public static void validationImpactArrival(ServerPlayer player, int planet, Vector3d body) {
        // Guarded by the impact-related system properties.
        if (!(Boolean.getBoolean("stellarascent.hugeClientMeteors")
                || Boolean.getBoolean("stellarascent.hugeClientImpact")
                || Boolean.getBoolean("stellarascent.hugeClientSkyTravel")
                || Boolean.getBoolean("stellarascent.hugeClientAurora"))) throw new IllegalStateException("Not an impact fixture");
        HugeWorldRuntime huge = get(player.serverLevel());
        leave(player);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", planet);
        travel.putBoolean("Transit", false);
        travel.remove("Entering");
        Traveller state = new Traveller();
        state.heldPosition = vector(player.position());
        huge.players.put(player.getUUID(), state);
        huge.prepare(player, state, planet, body);
    }

    public static boolean validateFastCorridor(ServerPlayer player, Vec3 scene, Vec3 velocity) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientValidation") && Boolean.getBoolean("stellarascent.hugeClientFastTerrainFlight")))
            throw new IllegalStateException("Not a fast terrain flight fixture");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        if (state == null || state.active == null) return false;
        Window window = state.active;
        HugeSurfaceFrame frame = window.frame();
        Set<PageKey> pages = FlightTerrainPath.corridor(frame, vector(scene), vector(velocity), 1.2, 2.0);
        Vector3d body = frame.sceneToBody(vector(scene));
        // The first corridor page keys the demand.
        var nearest = pages.iterator().next();
        window.residentDemands.put(nearest, new Window.PortalDemand(body, pages, huge.level.getGameTime() + 80));
        window.refreshCollision();
        if (player.tickCount % 100 == 0) StellarAscent.LOGGER.info(
                "FAST TERRAIN FLIGHT WARM: required={} resident={} native={} bound={} stats={} firstMissing={}",
                pages.size(), pages.stream().filter(window.pager::resident).count(),
                window.scene.physicallyReady(pages), !state.bindingWait, window.pager.stats(),
                pages.stream().filter(key -> !window.ready(List.of(key))).findFirst());
        // Ready means every corridor page is loaded.
        return window.ready(pages);
    }

    public static Vector3d poweredValidationPosition(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPoweredOnly"))
            throw new IllegalStateException("Not a powered flight test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null
                : state.active.frame().sceneToBody(vector(player.position()));
    }

    public static void validateFlightEntry(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPoweredOnly"))
            throw new IllegalStateException("Not a powered flight test");
        int origin = UniverseTravel.planet(player);
        UniverseTravel.depart(player);
        Vec3 before = UniverseTravel.observer(player);
        UniverseTravel.input(player, true, player.getLookAngle());
        enter(player, origin, before);
        Traveller state = runtime.players.get(player.getUUID());
        if (state.active == null || state.pending != null || UniverseTravel.entering(player)
                || state.heldPosition != null)
            throw new IllegalStateException("Creative entry parked awaiting terrain");
        // Thrust and motion must survive entry.
        if (state.driveLook.lengthSqr() < 0.99 || player.getDeltaMovement().lengthSqr() < 1)
            throw new IllegalStateException("Creative entry lost thrust");
        double displacement = UniverseTravel.observer(player).distanceTo(before)
                * WorldScale.HUGE.blocksPerAU();
        // Entry must not move the observer more than 0.05 blocks.
        if (displacement > 0.05)
            throw new IllegalStateException("Entry observer jumped " + displacement + " blocks");
        StellarAscent.LOGGER.info("FLIGHT ENTRY PASSED: committed without terrain wait, "
                + "thrust retained, position error={} blocks", displacement);
    }

    static HugeSurfaceFrame shipValidationFrame(ServerPlayer player) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                || Boolean.getBoolean("stellarascent.hugeClientRocketOnly")))
            throw new IllegalStateException("Not a ship test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.frame();
    }

    static String shipValidationTerrain(ServerPlayer player) {
        Traveller state = runtime.players.get(player.getUUID());
        Window active = state.active;
        HugeSurfaceFrame frame = active.frame();
        Vector3d body = frame.sceneToBody(vector(player.position()));
        CubeSurface.Point point = active.scene.patch().surface().fromBody(body);
        Vector3d under = point.face().toBody(point.u(), active.scene.patch().surface().halfExtent(),
                point.v());
        List<PageKey> required = active.required(under);
        long missing = required.stream().filter(key -> !active.pager.resident(key)).count();
        ServerSubLevel body1 = active.scene.body();
        return "patch=" + active.scene.patch() + " pending=" + (state.pending == null ? "none"
                : state.pending.scene.patch() + " " + state.pending.pager.stats())
                + " pages=" + active.pager.stats() + " groundReady=" + active.ready(required)
                + " groundMissing=" + missing + " terrain=" + (body1 == null ? "none"
                : (body1.getUniqueId() + " pos=" + body1.logicalPose()
                + " removed=" + body1.isRemoved()
                + " initialized=" + active.scene.scene().collisionInitialized()));
    }

    static HugeFramePacket validationCheckpoint(ServerPlayer player, boolean expire) {
        if (!Boolean.getBoolean("stellarascent.hugeClientInteractionCheckpoint"))
            throw new IllegalStateException("Not a checkpoint test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        if (state == null || !state.checkpointing || state.sent == null
                || state.pending == null) return null;
        // Expiry is forced by backdating the wait start.
        if (expire) state.checkpointWait.begin(player.tickCount - 1200, System.nanoTime() - 60_000_000_000L);
        return state.sent;
    }

    static NativePatchScene shipValidationScene(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientCrash"))
            throw new IllegalStateException("Not a crash fixture");
        Traveller state = runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.scene.scene();
    }

    /** Recenters the player's window on the ship and commits the new frame at once. */
    static void validationShipRecenter(ServerPlayer player, ServerSubLevel ship) {
        if (!Boolean.getBoolean("stellarascent.hugeClientLunar"))
            throw new IllegalStateException("Not a lunar test");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        if (state.pending != null) {
            state.pending.retire();
            state.pending = null;
            state.active.scene.paused(false);
        }
        Vector3d body = state.active.frame().sceneToBody(ship.logicalPose().position());
        huge.prepare(player, state, state.active.planet, body);
        // The recentred window is published and committed at once.
        state.pending.publish = true;
        Window window = state.pending;
        state.sent = new HugeFramePacket(1, window.id,
                state.sequence += 1, window.planet, window.scene.patch(),
                HugeFramePacket.NONE, vec(window.scene.anchor()), window.scene.orientation(), List.of());
        HugeLunarValidation.relocationSession = window.id;
        huge.commit(player, state);
    }

    static ServerSubLevel shipValidationBody(ServerPlayer player) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                || Boolean.getBoolean("stellarascent.hugeClientRocketOnly")))
            throw new IllegalStateException("Not a ship test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.scene.body();
    }

    /** Prepares a replacement window at the player's current position. */
    public static void validationClientHandoff(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        if (state == null || state.active == null || state.pending != null)
            throw new IllegalStateException("Not ready to hand off");
        huge.prepare(player, state, state.active.planet, state.active.frame().sceneToBody(
                vector(player.position())));
    }

    /** Spawns on Luna and prepares a window next to a cube edge. */
    public static void validationClientEdge(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        int origin = UniverseRegistry.inSystem(0).stream()
                .filter(entry -> entry.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
        spawn(player, origin);
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        long ribbon = HugeBody.terrain(UniverseRegistry.entry(origin).spec(),
                WorldScale.HUGE).halfExtent();
        // The point lies 12 blocks inside the cube edge, 48 above the half extent.
        huge.prepare(player, state, origin, new Vector3d(ribbon - 12, ribbon + 48, 0.5));
        state.direction = new Vec3(1, 0, 0);
    }

    /** Removes the active terrain body to exercise window retirement. */
    public static void validationClientRetirement(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        Traveller state = get(player.serverLevel()).players.get(player.getUUID());
        if (state == null || state.active == null || state.pending != null
                || state.active.scene.body() == null) throw new IllegalStateException("No live test surface");
        SubLevelContainer.getContainer(player.serverLevel()).removeSubLevel(state.active.scene.body(),
                SubLevelRemovalReason.REMOVED);
    }
    public static void validationClientCollisionHold(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.clientCollisionHolds == 0) {
            throw new IllegalStateException("Delayed client collision receipt never held movement");
        }
        if (t.handoverMotionTicks == 0) {
            throw new IllegalStateException("Terrain checkpoints still froze the moving player");
        }
        StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION: {} movement checks held for real client collision receipts", t.clientCollisionHolds);
        StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION: player kept moving through {} terrain-checkpoint ticks", t.handoverMotionTicks);
    }

    public static void validationStaleFrontier(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientAirOnly")) {
            throw new IllegalStateException("Not an air-flight fixture");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.active == null) {
            throw new IllegalStateException("Missing active flight window");
        }
        var body = t.active.frame().sceneToBody(vector(p.position()));
        t.frontierTarget = body.add(1_000_000.0, 0.0, 0.0);
    }

    public static void validationClientSurface(ServerPlayer p, CubeSurface.Face face) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        int moon = UniverseRegistry.inSystem(0)
                .stream()
                .filter(e -> e.spec().name().equals("Luna"))
                .findFirst()
                .orElseThrow()
                .planet();
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight disable");
        // Space flight and flying are turned off before spawning.
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        spawn(p, moon);
        runtime.players.get(p.getUUID()).spawnFace = face;
    }

    public static void validationClientFastApproach(ServerPlayer p) {
        validationClientApproach(p, 250_000);
    }

    public static void validationTraceFlight(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null) {
            StellarAscent.LOGGER.info("HUGE SERVER DEPARTURE TRACE: no local traveller");
            return;
        }
        StellarAscent.LOGGER.info("HUGE SERVER DEPARTURE TRACE: position={} motion={} drive={} age={} frontier={} pending={} checkpoint={} bind={} safe={} stats={}",
                p.position(), p.getDeltaMovement(), t.driveLook, p.tickCount - t.driveTick, t.frontierTarget,
                t.pending != null, t.checkpointing, t.bindingWait, t.safeBodyPosition, t.active == null ? null : t.active.pager.stats());
    }

    public static void validationPrewarmedEntry(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || !t.warmCommit) {
            throw new IllegalStateException("Approach did not pre-acknowledge and immediately commit terrain");
        }
        StellarAscent.LOGGER.info("HUGE CLIENT WARM ENTRY: terrain proof acknowledged before entry; no boundary hold");
    }

    public static void validationClientApproach(ServerPlayer p, int speed) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        int planet = UniverseTravel.planet(p);
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        UniverseTravel.depart(p);
        var body = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        var spin = HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime());
        var local = spin.transform(new Vector3d(0.0,
                HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() + 512L, 0.0));
        var cosmic = new Vector3d(local).div(WorldScale.HUGE.blocksPerAU()).add(body.x(), body.y(), body.z());
        var nbt = travel(p);
        nbt.putDouble("X", cosmic.x);
        nbt.putDouble("Y", cosmic.y);
        nbt.putDouble("Z", cosmic.z);
        // The look points toward the body.
        var over = UniverseTravel.sceneToCosmic(p).conjugate().transform(new Vector3d(local).negate().normalize());
        TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), (float) Math.toDegrees(Math.atan2(-over.x, over.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(over.y, -1.0, 1.0))));
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                "spaceflight " + speed);
        UniverseService.send(p);
        FreeLookAimPacket.send(p);
    }

    public static void validationRecordMined(ServerPlayer p, Vector3d point) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        ListTag list = p.getPersistentData().getList("HugeValidationMined", Tag.TAG_COMPOUND);
        CompoundTag value = new CompoundTag();
        value.putInt("Planet", UniverseTravel.planet(p));
        value.putDouble("X", point.x);
        value.putDouble("Y", point.y);
        value.putDouble("Z", point.z);
        list.add(value);
        p.getPersistentData().put("HugeValidationMined", list);
    }

    public static void validationClientPreview(ServerPlayer p, boolean sun, boolean ground) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        validationClientBodyPreview(p, sun ? UniverseRegistry.find(0, 0).planet() : 0, ground);
    }

    public static void validationClientBodyPreview(ServerPlayer p, int planet, boolean ground) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        UniverseTravel.depart(p);
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        boolean sun = e.spec().kind() == UniverseCatalog.Kind.STAR;
        var body = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        double surface = HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent();
        var spin = HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime());
        var local = spin.transform(new Vector3d(0.0, ground ? surface + 512.0 : surface * 3.0, 0.0));
        if (!sun && Boolean.getBoolean("stellarascent.hugeClientDetailedTerrain")) {
            var star = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), 0, p.serverLevel().getGameTime());
            local.set(star.x() - body.x(), star.y() - body.y(), star.z() - body.z()).normalize().mul(surface * 3.0);
        }
        var cosmic = new Vector3d(local).div(WorldScale.HUGE.blocksPerAU()).add(body.x(), body.y(), body.z());
        var nbt = travel(p);
        nbt.putInt("Planet", planet);
        nbt.putInt("System", e.system());
        nbt.putDouble("X", cosmic.x);
        nbt.putDouble("Y", cosmic.y);
        nbt.putDouble("Z", cosmic.z);
        nbt.putDouble("VX", 0.0);
        nbt.putDouble("VY", 0.0);
        nbt.putDouble("VZ", 0.0);
        var over = UniverseTravel.sceneToCosmic(p).conjugate().transform(new Vector3d(local).negate().normalize());
        TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), (float) Math.toDegrees(Math.atan2(-over.x, over.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(over.y, -1.0, 1.0))));
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 20");
        if (!sun && Boolean.getBoolean("stellarascent.hugeClientDetailedTerrain")) {
            nbt.putDouble("VX", body.vx());
            nbt.putDouble("VY", body.vy());
            nbt.putDouble("VZ", body.vz());
        }
        UniverseService.send(p);
        FreeLookAimPacket.send(p);
    }

    public static void validationCheckpointLocation(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.active == null || t.pending != null) {
            throw new IllegalStateException("Cannot checkpoint pending arrival");
        }
        var point = t.active.frame().sceneToBody(vector(p.position()));
        CompoundTag value = new CompoundTag();
        value.putInt("Planet", UniverseTravel.planet(p));
        value.putDouble("X", point.x);
        value.putDouble("Y", point.y);
        value.putDouble("Z", point.z);
        p.getPersistentData().put("HugeValidationLocation", value);
    }

    public static CompletableFuture<Void> validationRejoined(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var r = get(p.serverLevel());
        var t = r.players.get(p.getUUID());
        CompoundTag expected = p.getPersistentData().getCompound("HugeValidationLocation");
        if (t == null || t.active == null || t.pending != null || !expected.contains("Planet")) {
            throw new IllegalStateException("Missing rejoin checkpoint");
        }
        var point = t.active.frame().sceneToBody(vector(p.position()));
        if (UniverseTravel.planet(p) != expected.getInt("Planet")
                || point.distance(expected.getDouble("X"), expected.getDouble("Y"), expected.getDouble("Z")) > 0.1) {
            throw new IllegalStateException("Rejoin moved the player from its body-relative save: "
                    + point + " expected " + expected);
        }
        var saved = p.getPersistentData().getList("HugeValidationMined", Tag.TAG_COMPOUND).copy();
        // Six mined records are expected, one per face.
        if (saved.size() != 6) {
            throw new IllegalStateException("Missing six-face mining checkpoint");
        }
        var pages = new ArrayList<PageKey>();
        var blocks = new ArrayList<BlockPos>();
        for (Tag raw : saved) {
            CompoundTag record = (CompoundTag) raw;
            int planet = record.getInt("Planet");
            var terrain = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE);
            var surface = terrain.surface(planet);
            var location = surface.fromBody(new Vector3d(record.getDouble("X"), record.getDouble("Y"), record.getDouble("Z")));
            var key = address(surface, location);
            pages.add(key);
            blocks.add(new BlockPos((int) Math.floor(location.u() - key.minU()),
                    (int) Math.floor(location.height() - key.minHeight()),
                    (int) Math.floor(location.v() - key.minV())));
        }
        return CompletableFuture.runAsync(() -> {
            try {
                for (int i = 0; i < pages.size(); i++) {
                    var key = pages.get(i);
                    // Each mined block must read as air from the store.
                    byte[] bytes = r.store.read(key).orElseThrow(
                            () -> new IllegalStateException("Mined page not saved " + key));
                    var encoded = NativeTerrainPage.decode(bytes);
                    LevelChunkSection section = r.palettes.decode(encoded);
                    var block = blocks.get(i);
                    if (!section.getBlockState(block.getX(), block.getY(), block.getZ()).isAir()) {
                        throw new IllegalStateException("Mining edit lost across restart on " + key);
                    }
                }
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    static HugeFramePacket validationPreparation(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        return t == null ? null : t.sent != null ? t.sent
                : t.binding != null ? t.binding : t.collisionPacket;
    }

    static void validationSurfaceSpawn(ServerPlayer p, int planet, CubeSurface.Face face) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        spawn(p, planet);
        runtime.players.get(p.getUUID()).spawnFace = face;
    }

    static ServerSubLevel validationBody(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        return t == null || t.active == null ? null : t.active.scene.body();
    }

    static HugeSurfaceFrame validationFrame(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        return get(p.serverLevel()).players.get(p.getUUID()).active.frame();
    }

    static void validationRebase(ServerPlayer p, Vector3d bodyPoint) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        var r = get(p.serverLevel());
        var t = r.players.get(p.getUUID());
        if (t == null || t.active == null || t.pending != null) {
            throw new IllegalStateException("Not ready to rebase");
        }
        var scene = t.active.frame().bodyToScene(bodyPoint);
        p.setPos(scene.x, scene.y, scene.z);
        r.prepare(p, t, t.active.planet, bodyPoint);
    }

    public static String validationState(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")
                && !Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        return t == null ? "no traveller"
                : "active=" + (t.active == null ? null : t.active.scene.body())
                        + " pending=" + (t.pending == null ? null : t.pending.pager.stats())
                        + " destination=" + t.destination
                        + " checkpoint=" + t.checkpointing
                        + " durable=" + (t.active == null || t.active.pager.durable())
                        + " blocked=" + (t.active == null ? null : t.active.pager.durabilityStatus())
                        + " publish=" + (t.pending != null && t.pending.publish)
                        + " ack=" + t.acknowledged
                        + " ticket=" + t.sent
                        + " transit=" + UniverseTravel.transit(p);
    }

    /**
     * Creates the travel compound on first use.
     */
    private static CompoundTag travel(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("StellarAscentUniverseTravel")) {
            data.put("StellarAscentUniverseTravel", new CompoundTag());
        }
        return data.getCompound("StellarAscentUniverseTravel");
    }

    private static Vector3d vector(Vec3 point) {
        return new Vector3d(point.x, point.y, point.z);
    }

    /**
     * Page address: each coordinate floored and divided by 16 with floorDiv, so u = −1 lands in
     * page −1, not 0.
     */
    private static PageKey address(CubeSurface surface, CubeSurface.Point point) {
        return new PageKey(surface.body(), point.face(),
                Math.floorDiv((long) Math.floor(point.u()), 16),
                Math.floorDiv((long) Math.floor(point.v()), 16),
                Math.floorDiv((long) Math.floor(point.height()), 16));
    }

    private static Vec3 vec(Vector3d vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }

    /**
     * Captures boats, closes caches, stops sources, retires windows and pumps them for up to 30 s,
     * parking 1 ms between rounds.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        HugeWorldRuntime r = runtime;
        if (r == null || r.level.getServer() != event.getServer()) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            NativeBoatLogin.capture(player);
        }
        // closing makes retire ignore every lease.
        r.closing = true;
        r.columns.close();
        r.opticalColumns.close();
        r.collisionColumns.close();
        r.netherColumns.close();
        r.endColumns.close();
        r.sources.stopAccepting();
        r.netherSources.stopAccepting();
        r.endSources.stopAccepting();
        for (Window w : r.windows) w.retire();
        // Give retiring windows up to 30 seconds to flush and close their pagers.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!r.windows.isEmpty() && System.nanoTime() < deadline) {
            for (Window w : List.copyOf(r.windows)) {
                w.pump();
                if (w.pager.stats().closed() && w.collisionPager.stats().closed()) {
                    w.scene.close();
                    r.windows.remove(w);
                    r.allocatedSlots.clear(w.slot);
                }
            }
            if (!r.windows.isEmpty()) LockSupport.parkNanos(1_000_000L);
        }
        // Windows still open after the deadline keep their recovery scenes.
        if (!r.windows.isEmpty()) {
            StellarAscent.LOGGER.error(
                    "Huge terrain checkpoint did not complete; native recovery scenes retained, do not delete them");
        }
        // Deferred writes are reported.
        if (r.store.deferredWrites() > 0) {
            StellarAscent.LOGGER.warn("{} terrain writes were retained in the durable recovery journal; "
                    + "reads replay those records before older terrain. Last promotion failure:",
                    r.store.deferredWrites(), r.store.lastDeferredWrite().orElse(null));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PlanetLanding.clear();
        if (runtime != null && runtime.level.getServer() == event.getServer()) {
            // The runtime is cleared only for its own server.
            runtime = null;
        }
        HugePlanetDynamics.reset();
        StellarGateways.reset();
    }

    private HugeWorldRuntime() {
        // The no-argument constructor is never meant to run.
        throw new AssertionError();
    }
}
