package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import org.joml.Vector3d;

/** Server-owned native surface windows. */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final ColumnPageSource collisionColumns;
    private final HugeTerrainGenerator generator;
    private final HugeTerrainGenerator collisionGenerator;
    private final TerrainPageStore store;
    private final Map<UUID, Traveller> players = new HashMap<>();
    /**
     * One bit per native surface window; at most 64 windows exist at once, and a slot's bit stays
     * set for as long as it is allocated.
     */
    private final BitSet allocatedSlots = new BitSet(64);

    private final class Window {
        final UUID id = UUID.randomUUID(); final int planet; final int slot; final LazyNativePatch scene; final TerrainPager pager; final TerrainPager collisionPager;
        /**
         * The urgent maps are access-ordered (third constructor argument true), so iteration runs
         * from least to most recently touched entry.
         */
        final Map<PageKey, byte[]> collisionPages = new HashMap<>(); final Set<PageKey> publishedCollision = new HashSet<>(); final LinkedHashMap<PageKey, byte[]> urgentCollision = new LinkedHashMap<>(32, 0.75f, true); final LinkedHashMap<ColumnPageSource.Column, Map<Long,byte[]>> urgentColumns = new LinkedHashMap<>(8, 0.75f, true);
        Set<PageKey> touchdownPages = Set.of(); List<LocalPageWindow.Interest> interest = List.of(); boolean interestOnPatchFace = true; Set<PageKey> collisionInterest = Set.of(); Set<PageKey> landingCollision = Set.of(); PageKey demandCenter; PageKey demandAhead; Vector3d lastPoint; Vector3d lastPrediction; int viewDistance = 8; boolean fastAircraft; long demandTick = Long.MIN_VALUE / 2; PageKey massSupport; final Set<UUID> occupants = new HashSet<>(); boolean publish;
        private final Set<PageKey> impactPages = new LinkedHashSet<>(); private List<ImpactCrater> scars = List.of();

        Window(int planet, Vector3d bodyPoint, boolean publish) { this.planet = planet; generator.register(planet); collisionGenerator.register(planet); var frame = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
            // The lowest free slot is reused first; once all 64 bits are set, creating another
            // window throws instead of sharing a slot.
            var patch = HugeSurfaceFrame.around(frame, bodyPoint); slot = allocatedSlots.nextClearBit(0); if (slot >= 64) throw new IllegalStateException("No free native surface slot"); allocatedSlots.set(slot); this.publish = publish;
            // The collision pager runs under much smaller page and byte limits than the render
            // pager on line 49.
            collisionPager = TerrainPager.create(new TerrainPager.Limits(512, 1024, 2, 262_144, 32 * 1024 * 1024), collisionGenerator, store, new TerrainPager.Scene() {
                // A page the scene has already published is not kept again here, and the result is
                // always true, so the collision pager never sees a refused install.
                @Override public boolean install(PageKey key, byte[] bytes) { if (!publishedCollision.contains(key)) collisionPages.put(key, bytes); return true; }
                @Override public void remove(PageKey key) { collisionPages.remove(key); }
            }); scene = new LazyNativePatch(level, patch, new Vector3d((slot % 8 - 4) * 2048.0, 0.0, (slot / 8 - 4) * 2048.0), id); scene.paused(true);
            pager = TerrainPager.create(new TerrainPager.Limits(32_768, 65_536, 16, 262_144, 256 * 1024 * 1024), generator, store, new TerrainPager.Scene() {
                @Override public boolean install(PageKey key, byte[] bytes) {
                    if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && TallLandingValidation.holdTerrain) return false;
                    // Returning false leaves the page uninstalled, both while publishing is off
                    // and when the scene rejects the bytes.
                    if (!Window.this.publish || !scene.install(key, bytes)) return false;
                    // Once the scene holds a page, the separate collision copy and any pending
                    // urgent work for it or its column are dropped.
                    publishedCollision.add(key); urgentCollision.remove(key); urgentColumns.remove(ColumnPageSource.Column.of(key)); collisionPages.remove(key);
                    // Every known crater is applied to a freshly installed page; a page whose
                    // carve fails is queued in impactPages so it can be handled later.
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
        void aircraftDemand(Vector3d ground, Vector3d ahead, double speed, double altitude) {
            // Crust support is looked up only once, and only between -64 and 1536 blocks of
            // altitude; while the lookup yields nothing it is retried on later calls.
            if (massSupport == null && altitude >= -64.0 && altitude <= 1536.0) { massSupport = LocalPageWindow.crustSupport(scene.patch()).orElse(null); if (massSupport != null) updateInterest(); }
            // Clearing demandCenter makes the next demand call skip its 10-tick throttle whenever
            // the fast-aircraft mode flips.
            boolean fast = speed > 160.0 && altitude > 128.0; if (fast != fastAircraft) { fastAircraft = fast; demandCenter = null; } demand(ground, ahead);
        }

        void landingDemand(ServerSubLevel ship, HugeSurfaceFrame frame) {
            // Both sets are replaced before the early returns, so a remote, inverted or end patch,
            // or a missing contact, leaves them empty.
            var old = landingCollision; var next = new LinkedHashSet<PageKey>(); landingCollision = next; var touchdown = new LinkedHashSet<PageKey>(); touchdownPages = touchdown; UniverseRegistry.entry(planet).spec();
            if (scene.patch().remote() || scene.patch().inverted() || scene.patch().end()) return;
            var scene = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())); var point = frame.sceneToBody(scene);
            var flight = HugeShipPhysics.flightVelocity(ship); var nextScene = new Vector3d(scene).fma(1.0 / 20.0, flight); var movement = frame.sceneToBody(nextScene).sub(point);
            // Dividing the acceleration by 400 scales it by one tick squared (1/20 s times 1/20
            // s), which turns it into a one-tick offset.
            var g = HugeShipPhysics.acceleration(level, vec(scene), vec(flight), id); var gravityScene = new Vector3d(scene).add(g.x / 400.0, g.y / 400.0, g.z / 400.0); var gravity = frame.sceneToBody(gravityScene).sub(point);
            var contact = ShipTerrainPlan.touchdown(frame.patch().surface(), point, movement, gravity); if (contact == null) return; var vertical = frame.patch().surface().fromBody(contact);
            for (var item : LocalPageWindow.around(frame.patch().surface(), vertical, 2, 0)) {
                var column = ColumnPageSource.Column.of(item.key()); var procedural = generator.proceduralSurface(column); if (procedural == null) { columns.prefetchLanding(column); collisionColumns.prefetchLanding(column); } var shell = procedural == null ? sources.surface(column) : procedural;
                // When no surface shell is known, the columns nearest to touchdown (squared
                // distance at most 2) still reserve sections -8 to 15 for touchdown.
                if (shell == null) { if (item.distanceSquared() <= 2) for (int y = -8; y <= 15; y++) touchdown.add(new PageKey(column.body(), column.face(), column.u(), column.v(), y)); continue; }
                for (int y = shell.minSection(); y <= shell.maxSection(); y++) { PageKey key = new PageKey(column.body(), column.face(), column.u(), column.v(), y); next.add(key); if (item.distanceSquared() <= 2) touchdown.add(key); }
            } if (!next.equals(old)) refreshCollision();
        }

        void demand(Vector3d bodyPoint, Vector3d predicted) {
            var sphere = scene.patch().surface(); var point = sphere.fromBody(bodyPoint); predicted = ShipTerrainPlan.previewEnd(sphere, bodyPoint, predicted); var destination = sphere.fromBody(predicted); var center = HugeWorldRuntime.address(sphere, point); var ahead = HugeWorldRuntime.address(sphere, destination);
            lastPoint = new Vector3d(bodyPoint); lastPrediction = new Vector3d(predicted);
            // The same centre and look-ahead pages within 10 ticks are skipped. The initial
            // Long.MIN_VALUE / 2 keeps the subtraction from overflowing on the first call.
            if (center.equals(demandCenter) && ahead.equals(demandAhead) && level.getGameTime() - demandTick < 10) return; demandTick = level.getGameTime(); demandCenter = center; demandAhead = ahead;
            // With both the current and the predicted point above 1024, all surface interest is
            // dropped.
            if (point.height() > 1024.0 && destination.height() > 1024.0) { interest = List.of(); interestOnPatchFace = true; collisionInterest = Set.of(); updateInterest(); return; }
            var combined = new LinkedHashMap<PageKey, LocalPageWindow.Interest>(); var travelRequests = new HashMap<ColumnPageSource.Column, Long>(); var targetSpec = UniverseRegistry.entry(planet).spec(); ServerPlayer boatOccupant = null; for (ServerPlayer candidate : level.players()) if (occupants.contains(candidate.getUUID()) && candidate.getRootVehicle() instanceof Boat) { boatOccupant = candidate; break; }
            // The travel profile needs a boat occupant or more than 16 blocks of predicted motion,
            // a height between -8 and 32, and a body that is neither a star nor airless.
            boolean travelProfile = (boatOccupant != null || bodyPoint.distanceSquared(predicted) > 256.0) && !fastAircraft && point.height() > -8.0 && point.height() < 32.0
                    && targetSpec.kind() != UniverseCatalog.Kind.STAR && !PlanetEnvironment.of(targetSpec).airless();
            if (travelProfile) {
                var predictedBody = point.face().fromBody(predicted); double drawUBlocks = predictedBody.x - point.u(); double drawVBlocks = predictedBody.z - point.v();
                // For a boat whose prediction is shorter than 16 blocks, the draw direction
                // becomes a 64-block step along the vehicle's look vector.
                if (boatOccupant != null && drawUBlocks * drawUBlocks + drawVBlocks * drawVBlocks < 256.0) {
                    var travelling = players.get(boatOccupant.getUUID()); var sourceFrame = travelling != null && travelling.active != null ? travelling.active.frame() : frame();
                    Vec3 look = boatOccupant.getRootVehicle().getLookAngle(); var lookBody = point.face().fromBody(sourceFrame.bodyToSceneRotation().conjugate().transform(new Vector3d(look.x, look.y, look.z)));
                    // A look that is nearly vertical has no horizontal heading, so it falls back
                    // to 64 blocks along +u.
                    double horizontal = Math.hypot(lookBody.x, lookBody.z); drawUBlocks = horizontal > 1.0e-9 ? lookBody.x / horizontal * 64.0 : 64.0; drawVBlocks = horizontal > 1.0e-9 ? lookBody.z / horizontal * 64.0 : 0.0;
                }
                for (var draw : BoatStreamingPlan.columns(point.u(), point.v(), drawUBlocks, drawVBlocks, viewDistance)) {
                    // Each draw cell is sampled at its column centre, with 16-block columns and an
                    // offset of 8, and then folded onto the face it actually lands on.
                    var drawCorner = sphere.foldInterest(new CubeSurface.Point(point.face(), draw.u() * 16L + 8L, draw.v() * 16L + 8L, 0.0));
                    // floorDiv keeps negative coordinates in the correct column: u = -1 gives
                    // column -1, not 0.
                    var column = new ColumnPageSource.Column(sphere.body(), drawCorner.face(), Math.floorDiv((long) Math.floor(drawCorner.u()), 16), Math.floorDiv((long) Math.floor(drawCorner.v()), 16));
                    // Columns without a summary are remembered with their best (lowest) priority
                    // so that unresolved near pages can be boosted on line 110.
                    columns.prefetchTravel(column, draw.priority()); var procedural = surfaceSummary(column); if (procedural == null) { travelRequests.merge(column, draw.priority(), Math::min); continue; }
                    for (int h = procedural.minSection(); h <= procedural.maxSection(); h++) { var key = new PageKey(column.body(), column.face(), column.u(), column.v(), h); combined.putIfAbsent(key, new LocalPageWindow.Interest(key, 1, draw.priority())); }
                }
            }
            boolean airlessTravel = bodyPoint.distanceSquared(predicted) > 1.0 && !fastAircraft;
            if (airlessTravel) { var frame = frame(); int movementSteps = Math.clamp((int)Math.ceil(bodyPoint.distance(predicted) / 8.0), 1, 32);
                // Sample points fall every 8 blocks, clamped to 1..32 steps; 100 blocks gives 13
                // steps and 14 points. Where keys overlap, the lower priority wins, with ties
                // going to the smaller distance.
                for (int i = 0; i <= movementSteps; i++) for (var key : MovementPages.at(frame, frame.bodyToScene(new Vector3d(bodyPoint).lerp(predicted, (double)i / movementSteps)))) combined.merge(key, new LocalPageWindow.Interest(key, 0, i), (a,b) -> a.priority() < b.priority() || a.priority() == b.priority() && a.distanceSquared() <= b.distanceSquared() ? a : b); }
            var near = fastAircraft ? LocalPageWindow.around(sphere, point, 1, 1) : LocalPageWindow.ahead(sphere, point, destination);
            for (var item : near) { var request = travelProfile ? new LocalPageWindow.Interest(item.key(), 2, item.distanceSquared()) : airlessTravel ? new LocalPageWindow.Interest(item.key(), Math.max(1, item.priority()), item.distanceSquared()) : item;
                combined.putIfAbsent(item.key(), BoatStreamingPlan.prioritizeUnresolved(request, travelRequests)); }
            // Between -32 and -320 the underground sections -17 to -8 around the point are
            // requested at top priority, but only inside the patch bounds.
            if (fastAircraft) for (var item : LocalPageWindow.around(sphere, destination, 1, 1)) combined.putIfAbsent(item.key(), item); if (point.height() <= -32.0 && point.height() >= -320.0) for (var item : LocalPageWindow.around(sphere, new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), 1, 0)) for (int h = -17; h <= -8; h++) { var key = new PageKey(item.key().body(), item.key().face(), item.key().u(), item.key().v(), h); if (PatchBounds.contains(scene.patch(), key, level.getMinBuildHeight(), level.getMaxBuildHeight())) combined.putIfAbsent(key, new LocalPageWindow.Interest(key, 0, 0)); }
            for (var item : LocalPageWindow.visible(sphere, point, fastAircraft ? 4 : viewDistance, HugeWorldRuntime.this::surfaceSummary)) combined.putIfAbsent(item.key(), item);
            // Pages outside the patch are dropped, and the rest are ordered by priority and then
            // distance, capped at 65,535 entries.
            interest = combined.values().stream().filter(item -> PatchBounds.contains(scene.patch(), item.key(), level.getMinBuildHeight(), level.getMaxBuildHeight())).sorted(Comparator.comparingInt(LocalPageWindow.Interest::priority).thenComparingLong(LocalPageWindow.Interest::distanceSquared)).limit(65_535).toList();
            // Records whether every requested page lies on the patch's own cube face.
            interestOnPatchFace = interest.stream().allMatch(item -> item.key().face() == scene.patch().face());
            updateInterest();
            var target = UniverseRegistry.entry(planet).spec(); if (target.kind() == UniverseCatalog.Kind.STAR || PlanetEnvironment.of(target).airless()) return; int prefetch = 0; var prefetched = new HashSet<ColumnPageSource.Column>();
            // Column prefetch covers sections -8 to 15 only and stops after 2 new requests (8 when
            // not fast), or once that many are pending.
            for (var item : interest) { if (item.key().height() < -8 || item.key().height() > 15) continue; var column = ColumnPageSource.Column.of(item.key()); if (prefetched.add(column) && columns.prefetch(column) && ++prefetch == (fastAircraft ? 2 : 8)) break; if (columns.pending() >= (fastAircraft ? 2 : 8)) break; }
            // Between -128 and 512 blocks, columns around the ground point that lack a source
            // surface are also prefetched, under the same pending cap.
            if (point.height() > -128.0 && point.height() < 512.0) for (var item : LocalPageWindow.around(sphere, new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), fastAircraft ? 4 : viewDistance, 0)) { var column = ColumnPageSource.Column.of(item.key()); if (HugeWorldRuntime.this.sources.surface(column) == null) columns.prefetch(column); if (columns.pending() >= (fastAircraft ? 2 : 8)) break; }
        }

    }
}
