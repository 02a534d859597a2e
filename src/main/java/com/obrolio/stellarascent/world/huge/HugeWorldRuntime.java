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

/**
 * Server-side runtime for huge-world windows. It holds one static instance, and each player maps
 * to at most one active Window.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    public static final String LOCATION = "StellarHugeLocation";
    private static final double MAX_LOCAL_FLIGHT_STEP = 256.0;
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final ColumnPageSource collisionColumns;
    private final ColumnPageSource netherColumns;
    private final ColumnPageSource endColumns;
    private final ColumnPageSource opticalColumns;

    public static int validationViewDistance(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPerformance")) throw new IllegalStateException("Fixture only");
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller == null || traveller.active == null ? -1 : traveller.active.viewDistance;
    }

    /**
     * Test fixture only: it seeds each ship's previous point as its mirror image through the hole
     * centre, so the next launchTick sees the segment cross the horizon, and then checks that the
     * slingshot left native rigid-body velocities untouched.
     */
    public static void validationBlackHoleCrossing(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBlackHoleLaunch")) throw new IllegalStateException("Fixture only");
        Window window = runtime.players.get(player.getUUID()).active;
        com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(player.serverLevel());
        var hole = saved.galactic().hole(0, saved.seconds());
        Vec3 center = hole.position().subtract(com.obrolio.stellarascent.universe.CollisionPhysics.position(
                saved.location(com.obrolio.stellarascent.universe.UniverseRegistry.entry(window.planet).system())));
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id)) {
            Vec3 current = vec(window.frame().sceneToAU(ship.logicalPose().position()));
            // Mirror point: centre*2 - current. With the centre at 0 and the ship at +1, the
            // previous point is -1, so the segment passes through the centre.
            window.launchPrevious.put(ship.getUniqueId(), center.scale(2.0).subtract(current));
        }
        java.util.HashMap<java.util.UUID, org.joml.Vector3d> motion = new java.util.HashMap<>();
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id))
            motion.put(ship.getUniqueId(), dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d()));
        window.launchTick();
        for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), window.id)) {
            org.joml.Vector3d after = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d());
            // The slingshot moves the window frame, not the bodies. Any velocity change above 1e-6
            // means the launch pushed a ship directly.
            if (after.distance(motion.get(ship.getUniqueId())) > 1e-6) throw new IllegalStateException("Slingshot impulsed native body");
        }
    }
    private static final java.util.concurrent.ExecutorService OPTICAL_WORKER = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Stellar optical chunk snapshots"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    private final VanillaSourceLevels netherSources;
    private final VanillaSourceLevels endSources;

    private final HugeTerrainGenerator generator;
    private final HugeTerrainGenerator collisionGenerator;
    private final TerrainPageStore store;

    private final NativePagePalettes palettes;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    private final java.util.Set<UUID> cameraLeases = new java.util.HashSet<>();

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
    private final Map<UUID, Warmup> approaches = new HashMap<>();

    private long portalSequence;
    private record PortalWarmup(UUID player, UUID window, com.obrolio.stellarascent.world.huge.PageKey page) {}

    private final Map<PortalWarmup, Warmup> portalWarmups = new HashMap<>();
    private final BitSet allocatedSlots = new BitSet(64);
    private boolean closing;

    private final class Window {
        final UUID id = UUID.randomUUID();
        final long createdNanos = System.nanoTime();
        final int planet;
        final int slot;
        Vec3 launchOffset = Vec3.ZERO, launchVelocity = Vec3.ZERO, launchInitialVelocity = Vec3.ZERO; Quaterniond launchSpin; long launchTick;
        FreefallFrame freefall; long freefallTick;

        /**
         * Freefall is needed only for remote patches whose anchor feels tidal acceleration,
         * relative to the body, of more than 256 blocks/s² (0.25 * 1024) once converted to blocks.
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

        void freefallTick() {
            // A running slingshot owns the window's motion, so freefall does not advance during a
            // launch.
            if (launchSpin != null || !scene.patch().remote()) return;
            if (freefall == null && !needsFreefall()) return;
            boolean occupied = players.values().stream().anyMatch(t -> t.active == this);
            // Empty windows that have no ships and no gateway retention skip stepping. Their
            // freefall state freezes until something needs it again.
            if (!occupied && HugeShipPhysics.ships(level, id).isEmpty() && !StellarGateways.retains(id)) return;
            com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
            com.obrolio.stellarascent.universe.UniverseRegistry.Entry entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
            OrbitalGravity.State state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
            com.obrolio.stellarascent.universe.OrbitalField field = saved.flightField(entry.system());
            double age = saved.age(level.getGameTime());
            HugeSurfaceFrame base = baseFrame(); Vec3 anchor = vec(base.sceneToAU(scene.anchor()));
            if (freefall == null) {
                freefall = new FreefallFrame();
                freefall.restore(Vec3.ZERO, Vec3.ZERO, field.acceleration(anchor, age));
                freefallTick = level.getGameTime();
            }
            if (freefallTick < level.getGameTime()) {
                // The step is capped at 0.05 s (one tick), so a 10-tick gap advances only 0.05 s,
                // not 0.5 s. This keeps the integrator stable after a stall.
                double seconds = Math.min(0.05, (level.getGameTime() - freefallTick) / 20.0);
                // The start time passed is age - seconds, so the step covers the interval that
                // ends now.
                freefall.step(field, anchor, field.acceleration(CollisionPhysics.position(state), age), age - seconds, seconds);
                freefallTick = level.getGameTime();
            }
            for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID()))
                PacketDistributor.sendToPlayer(player, new FreefallFramePacket(id, freefall.offset(), freefall.velocity(),
                        freefall.acceleration(), freefallTick));
        }

        final Map<UUID, Vec3> launchPrevious = new HashMap<>();
        final LazyNativePatch scene;
        final TerrainPager pager, collisionPager;

        Vec3 launchOffset() { return SlingshotMotion.offset(launchOffset, launchInitialVelocity, launchVelocity, (level.getGameTime() - launchTick) / 20.0); }
        Vec3 launchSpeed() { return SlingshotMotion.velocity(launchInitialVelocity, launchVelocity, (level.getGameTime() - launchTick) / 20.0); }

        /**
         * Two windows share motion only if both are launching with the same start tick and
         * velocity, or neither is launching and their freefall states match exactly. Two windows
         * with no freefall also match.
         */
        boolean sharesMotion(Window other) {
            if (launchSpin != null) return other != null && other.launchSpin != null
                    && launchTick == other.launchTick && launchVelocity.equals(other.launchVelocity);
            if (other != null && other.launchSpin != null) return false;
            if (freefall == null) return other == null || other.freefall == null;
            return other != null && other.freefall != null && freefall.offset().equals(other.freefall.offset())
                    && freefall.velocity().equals(other.freefall.velocity());
        }

        /** Starts a slingshot when a ship or occupant crosses a black-hole horizon, stops it when a
         * ship is brake-locked, and keeps occupants informed while the launch lasts. */
        void launchTick() {
            // Horizon checks run only when not already launching and only for patches whose origin
            // lies above 1024.
            if (launchSpin == null && scene.patch().originHeight() > 1024L) {
                HugeSurfaceFrame frame = frame();
                com.obrolio.stellarascent.universe.UniverseSavedData saved = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
                com.obrolio.stellarascent.universe.UniverseRegistry.Entry entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
                // The return value is discarded. The call stays only for any effect it may have.
                CollisionPhysics.position(saved.location(entry.system()));
                // Insertion order puts ships before players, so when both cross in the same tick,
                // a ship triggers the launch.
                LinkedHashMap<UUID, Vec3> points = new LinkedHashMap<>();
                for (ServerSubLevel ship : HugeShipPhysics.ships(level, id))
                    points.put(ship.getUniqueId(), vec(frame.sceneToAU(ship.logicalPose().position())));
                for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID())
                        && players.get(player.getUUID()) != null && players.get(player.getUUID()).active == this)
                    points.put(player.getUUID(), vec(frame.sceneToAU(vector(player.position()))));
                launch: for (var item : points.entrySet()) {
                    Vec3 point = item.getValue();
                    // Every point is recorded before the hole test, so the next tick tests the
                    // segment from this point. A first sighting has before == point, which is a
                    // zero-length segment.
                    Vec3 before = launchPrevious.put(item.getKey(), point);
                    if (before == null) before = point;
                    for (var hole : StellarRemnants.nearby(saved, entry.system(), point, level.getGameTime())) {
                        Vec3 centre = StellarRemnants.relative(hole, saved.location(entry.system()));
                        // A negative hit means the segment from before to point did not reach the
                        // horizon.
                        if (BlackHoleApproach.hit(before.subtract(centre), point.subtract(centre),
                                hole.horizon()) < 0.0) continue;
                        Vec3 incoming = freefall == null ? Vec3.ZERO : freefall.velocity();
                        var burst = BlackHoleApproach.launch(centre, hole.horizon(), point, incoming, level.random.nextLong());
                        // The launch continues from the current freefall offset and velocity, so
                        // the frame does not jump at the moment of launch.
                        launchOffset = freefall == null ? Vec3.ZERO : freefall.offset();
                        launchInitialVelocity = BlackHoleApproach.escapeStart(burst.velocity(), incoming);
                        launchVelocity = burst.velocity(); launchTick = level.getGameTime();
                        launchSpin = frame.sceneToCosmic().mul(scene.orientation()).mul(scene.patch().orientation().conjugate());
                        for (ServerPlayer player : level.players()) if (occupants.contains(player.getUUID())
                                && players.get(player.getUUID()) != null && players.get(player.getUUID()).active == this) {
                            player.fallDistance = 0.0F; ResearchExpeditions.warp(player);
                            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Black-hole slingshot! Your spacecraft is travelling at 10,000 light-years per second."));
                        }
                        // Only the first crossing starts a launch, and the remaining points are
                        // not checked this tick. Points after the triggering one keep their old
                        // previous position until the next tick.
                        break launch;
                    }
                }
            }
            // A staff brake lock freezes the launch in place. The current offset is folded in, and
            // both velocities are zeroed. launchSpin stays set, so the window keeps the launched
            // frame.
            if (launchSpin != null && launchVelocity.lengthSqr() > 0 && HugeShipPhysics.ships(level, id).stream()
                    .anyMatch(ship -> FlightBrakes.staffLocked(ship))) {
                launchOffset = launchOffset(); launchInitialVelocity = launchVelocity = Vec3.ZERO; launchTick = level.getGameTime();
            }
            if (launchSpin != null) for (ServerPlayer player : level.players())
                if (occupants.contains(player.getUUID()) && players.get(player.getUUID()) != null
                        && players.get(player.getUUID()).active == this) {
                    PacketDistributor.sendToPlayer(player, new BlackHoleLaunchPacket(id, launchOffset,
                            launchVelocity, launchTick, launchSpin, launchInitialVelocity));
                    // Universe state is resent only on even ticks, which halves the traffic while
                    // packets still go out every tick.
                    if ((level.getGameTime() & 1L) == 0) UniverseService.send(player);
                }
        }

        final Map<PageKey, byte[]> collisionPages = new HashMap<>();
        final Set<PageKey> publishedCollision = new HashSet<>();
        /**
         * Access-ordered maps: iteration runs from least to most recently used.
         */
        final LinkedHashMap<PageKey, byte[]> urgentCollision = new LinkedHashMap<>(32, 0.75f, true);
        final LinkedHashMap<ColumnPageSource.Column, Map<Long, byte[]>> urgentColumns =
                new LinkedHashMap<>(8, 0.75f, true);
        Set<PageKey> touchdownPages = Set.of();
        List<LocalPageWindow.Interest> interest = List.of();
        boolean interestOnPatchFace = true;
        Set<PageKey> collisionInterest = Set.of(), collisionBase = Set.of(), landingCollision = Set.of();
        PageKey demandCenter, demandAhead; Vector3d lastPoint, lastPrediction; int viewDistance = 8;
        /**
         * This sentinel is roughly Long.MIN_VALUE / 2. It marks "never", and any tick subtraction
         * stays clear of overflow.
         */
        boolean fastAircraft; long demandTick = -4611686018427387904L;
        PageKey massSupport;
        final Set<UUID> occupants = new HashSet<>();
        final Map<PageKey, PortalDemand> residentDemands = new LinkedHashMap<>();
        boolean retiring;
        boolean publish;
        boolean portalLease;
        boolean shipLease;
        long portalPreviewUntil;

        private record PortalDemand(Vector3d point, Set<PageKey> collision, long expires) {}
        final Map<PageKey, PortalDemand> portalDemands = new HashMap<>();
        // Drops expired demands and keeps at most 16 live ones, each held for 80 ticks.
        void portalDemand(Vector3d point, Collection<PageKey> required) {
            CubeSurface.Point at = scene.patch().surface().fromBody(point);
            portalDemands.values().removeIf(d -> d.expires < level.getGameTime());
            PageKey key = address(scene.patch().surface(), at);
            // Expiry uses expires < now, so a demand stays live through tick expires itself.
            if (portalDemands.size() < 16 || portalDemands.containsKey(key))
                portalDemands.put(key, new PortalDemand(new Vector3d(point), Set.copyOf(required), level.getGameTime() + 80));
            refreshCollision(); updateInterest();
        }

        private int impactCount = -1; private final java.util.Set<PageKey> impactPages = new java.util.LinkedHashSet<>(); private List<ImpactCrater> scars = List.of();

        // Returns false while the source column for the impact bed is still being fetched.
        private boolean carve(PageKey key, ImpactCrater scar) {
            var nativeScene = scene.scene();
            // The impact bed is captured lazily, and only for heights -8..15 on pages that lack a
            // procedural surface. It comes from the column cache, which is prefetched when
            // missing.
            if (key.height() >= -8 && key.height() <= 15 && !nativeScene.hasImpactBed(key)
                    && generator.proceduralSurface(ColumnPageSource.Column.of(key)) == null) {
                byte[] original = columns.cached(key);
                // Returns without carving. The caller stops and retries on a later tick once the
                // column is cached.
                if (original == null) { columns.prefetch(ColumnPageSource.Column.of(key)); return false; }
                try { nativeScene.impactBed(key, original); } catch (java.io.IOException ex) { throw new IllegalStateException("Impact source bed", ex); }
            }
            return nativeScene.impact(key, scar);
        }
        // Applies crater scars page by page, highest pages first, within a 3 ms budget per call.
        private void impacts() {
            if (retiring || scene.scene() == null || !publish) return;
            var entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(planet);
            var all = com.obrolio.stellarascent.universe.UniverseSavedData.get(level).impacts(entry.system()).craters();
            // The page list is rebuilt only when the total crater count changes. Craters on other
            // bodies count toward the total but are filtered from scars.
            if (all.size() != impactCount) {
                impactCount = all.size(); impactPages.clear();
                scars = all.stream().filter(c -> c.body() == entry.body())
                        .map(c -> ImpactCrater.of(c, scene.patch().surface().halfExtent())).toList();
                if (!scars.isEmpty()) impactPages.addAll(scene.scene().pages().stream()
                        .filter(k -> scars.stream().anyMatch(c -> scene.scene().needsImpact(k, c)))
                        .sorted(Comparator.comparingDouble(PageKey::minHeight).reversed())
                        .toList());
            }
            long deadline = System.nanoTime() + 3_000_000L; var it = impactPages.iterator();
            // Each call handles at most 128 pages, and the deadline is checked before every scar.
            // A page is removed only after all its scars are applied, so one cut short by time or
            // a pending fetch is retried whole.
            for (int n = 0; n < 128 && it.hasNext(); n++) {
                PageKey key = it.next();
                for (ImpactCrater scar : scars) {
                    if (System.nanoTime() >= deadline) return;
                    if (scene.scene().needsImpact(key, scar) && !carve(key, scar)) return;
                }
                it.remove();
            }
        }

    }
}
