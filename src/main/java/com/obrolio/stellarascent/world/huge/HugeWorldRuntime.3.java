package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.portal.LayerPortals;
import com.obrolio.stellarascent.world.portal.StellarGateways;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
  private final ServerLevel level;
  private final VanillaSourceLevels sources;
  private final ColumnPageSource columns;
  private final ColumnPageSource collisionColumns;
  private final ColumnPageSource netherColumns;
  private final ColumnPageSource endColumns;
  private final ColumnPageSource opticalColumns;
  private final VanillaSourceLevels netherSources;
  private final VanillaSourceLevels endSources;
  private final HugeTerrainGenerator generator;
  private final HugeTerrainGenerator collisionGenerator;
  private final TerrainPageStore store;
  private final NativePagePalettes palettes;
  private final Map<UUID, Traveller> players = new HashMap<>();
  private final Set<UUID> cameraLeases = new HashSet<>();
  private boolean closing;

  private final class Window {
    final UUID id = UUID.randomUUID();
    final int planet;
    Vec3 launchOffset = Vec3.ZERO; Quaterniond launchSpin; FreefallFrame freefall; final LazyNativePatch scene;
    final TerrainPager pager; final TerrainPager collisionPager;
    final Map<PageKey, byte[]> collisionPages = new HashMap<>();

    /**
     * Access-ordered map used as a small LRU: every get moves the key to the end, so the first key
     * in iteration order is the least recently used and is evicted once the map holds 512 entries.
     */
    final LinkedHashMap<PageKey, byte[]> urgentCollision = new LinkedHashMap<>(32, .75f, true);

    /**
     * Access-ordered like urgentCollision; it is capped at 8 columns, and each column maps page
     * height to page bytes from a synchronous collision read.
     */
    final LinkedHashMap<ColumnPageSource.Column, Map<Long, byte[]>> urgentColumns =
      new LinkedHashMap<>(8, .75f, true);

    Set<PageKey> touchdownPages = Set.of();
    /**
     * demandTick starts far in the past so that the first pump with a lastPoint calls demand
     * immediately, and the subtraction in pump cannot overflow.
     */
    List<LocalPageWindow.Interest> interest = List.of(); Set<PageKey> collisionInterest = Set.of(); Set<PageKey> collisionBase = Set.of(); Set<PageKey> landingCollision = Set.of(); Vector3d lastPoint; Vector3d lastPrediction; long demandTick = -4611686018427387904L; PageKey massSupport;
    final Map<PageKey, PortalDemand> residentDemands = new LinkedHashMap<>();
    boolean retiring; boolean portalLease; boolean shipLease;

    private record PortalDemand(Vector3d point, Set<PageKey> collision, long expires) {}
    final Map<PageKey, PortalDemand> portalDemands = new HashMap<>();

    /**
     * Rebuilds the pager's wanted set each call from several sources. Each source is clipped to
     * this patch and the level build range, and the result is merged with the handoff and retained
     * views of players pending on or active in this window, with at most 65,536 pages.
     */
    void updateInterest() {
      ArrayList<LocalPageWindow.Interest> requested = new ArrayList<>(interest);
      // Expired portal demands are dropped here, so they stop adding render interest.
      portalDemands.values().removeIf(d -> d.expires < level.getGameTime());
      for (PortalDemand demand : portalDemands.values())
        for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(),
            scene.patch().surface().fromBody(demand.point), 4, 2))
          if (PatchBounds.contains(scene.patch(), i.key(), level.getMinBuildHeight(),
              level.getMaxBuildHeight())) requested.add(i);
      ServerSubLevel cameraBody = scene.body();
      // Cameras count only while the runtime is not closing and only when they ride this window's
      // body. Their block centre is moved from body space into scene space and then into surface
      // coordinates.
      if (!closing && cameraBody != null)
        for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll()) {
          if (camera.getLevel() != level || Sable.HELPER.getContaining(camera) != cameraBody) continue;
          Vector3d scenePoint = cameraBody.logicalPose().transformPosition(new Vector3d(
            camera.getBlockPos().getX() + .5, camera.getBlockPos().getY() + .5,
            camera.getBlockPos().getZ() + .5));
          CubeSurface.Point point = scene.patch().surface().fromBody(frame().sceneToBody(scenePoint));
          for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(), point, 4, 2))
            if (PatchBounds.contains(scene.patch(), i.key(), level.getMinBuildHeight(),
                level.getMaxBuildHeight())) requested.add(i);
        }
      // The End patch near the face origin keeps a fixed block loaded. It spans 13 by 13 columns
      // and the 9 page heights from END_BASE/16 upward, with priority given by Manhattan distance
      // from the centre.
      if (scene.patch().end() && Math.abs(scene.patch().originU()) <= 256
          && Math.abs(scene.patch().originV()) <= 256)
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = 0; y < 9; y++) {
          PageKey k = new PageKey(planet, scene.patch().face(), x, z,
            InteriorLayers.END_BASE / 16 + y);
          if (PatchBounds.contains(scene.patch(), k, level.getMinBuildHeight(),
              level.getMaxBuildHeight())) requested.add(new LocalPageWindow.Interest(
                k, 2, Math.abs(x) + Math.abs(z)));
        }
      if (massSupport != null) requested.add(new LocalPageWindow.Interest(massSupport, 0, 0));
      ArrayList<LocalPageWindow.Interest> preserved = new ArrayList<>();
      Set<PageKey> visibleHints = HandoffViewPriority.ENABLED ? new HashSet<>() : Set.of();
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

    void requireCollision(Collection<PageKey> required) { collisionBase = Set.copyOf(required); refreshCollision(); }

    /**
     * Recomputes collision interest. updateInterest runs only when the clipped set actually
     * changed, which avoids rebuilding pager interest every tick.
     */
    void refreshCollision() {
      // A scene-less window that carries ships needs a crust page to support mass, so the ships
      // have something to rest on.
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
      // When the last point is 32 to 320 blocks below the surface, page heights -17 to -8 of the
      // surrounding 3 by 3 columns are also requested.
      if (lastPoint != null) {
        CubeSurface.Point seam = scene.patch().surface().fromBody(lastPoint);
        if (seam.height() <= -32 && seam.height() >= -320)
          for (LocalPageWindow.Interest i : LocalPageWindow.around(scene.patch().surface(),
              new CubeSurface.Point(seam.face(), seam.u(), seam.v(), 0), 1, 0))
            for (int h = -17; h <= -8; h++) requested.add(new PageKey(i.key().body(),
              i.key().face(), i.key().u(), i.key().v(), h));
      }
      Set<PageKey> next = Collections.unmodifiableSet(new LinkedHashSet<>(requested
        .stream().filter(k -> PatchBounds.contains(scene.patch(), k, level.getMinBuildHeight(),
          level.getMaxBuildHeight())).toList()));
      if (next.equals(collisionInterest)) return;
      collisionInterest = next;
      updateInterest();
    }

    /**
     * Pumps the pagers once per call with fixed budgets. In this order, collision gets 64 pages
     * and 2,000,000 units, render gets 16 and 3,000,000, and air gets 16 and 1,000,000. A retiring
     * window only drains its collision pager.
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
        // Collision preview pages skip pages already in the render pager. They are ordered by
        // distance from height 0 and capped at 1024.
        collisionPager.interest(preview.stream().filter(k -> !pager.resident(k)
          && PatchBounds.contains(scene.patch(), k,
            level.getMinBuildHeight(), level.getMaxBuildHeight())).sorted(Comparator.comparingLong(k ->
          Math.abs(k.height()))).limit(1024).map(k -> new LocalPageWindow.Interest(
          k, 0, Math.abs(k.height()))).toList());
      }
      collisionPager.pump(64, 2_000_000);
      // Demand is refreshed at most once every 10 game ticks.
      if (!retiring && lastPoint != null && level.getGameTime() - demandTick >= 10)
        demand(lastPoint, lastPrediction);
      pager.pump(16, 3_000_000); scene.pumpAir(16, 1_000_000);
      if (massSupport == null && scene.needsMassSupport()) {
        massSupport = LocalPageWindow.crustSupport(scene.patch()).orElse(null);
        if (massSupport != null && !retiring) updateInterest();
      }
      impacts(); if (scene.scene() != null) scene.scene().flushPackets(8); }

    /**
     * Returns collision bytes for a page that must exist right away. It returns null when the
     * render pager already holds the page, or when the page is outside the band from -8 to 15 and
     * nothing is staged. Inside that band a missing page throws, because the caller needs real
     * terrain for a surface crossing.
     */
    byte[] collisionNow(PageKey key) {
      // A resident page is already covered by the scene, so no separate collision copy is handed
      // out.
      if (pager.resident(key)) return null;
      byte[] ready = collisionPages.get(key); if (ready != null) return ready;
      ready = urgentCollision.get(key); if (ready != null) return ready;
      Optional<byte[]> staged = pager.page(key);
      if (staged.isEmpty()) staged = collisionPager.page(key);
      if (staged.isPresent()) {
        // The staged page is cached under the same 512-entry LRU limit as pages loaded below, so
        // later calls skip the pager lookups.
        ready = staged.orElseThrow(); if (urgentCollision.size() >= 512)
          urgentCollision.remove(urgentCollision.keySet().iterator().next());
        urgentCollision.put(key, ready); return ready;
      }
      // Only heights -8 through 15 are worth a blocking load; other heights return null.
      if (key.height() >= -8 && key.height() <= 15)
        try {
          // The work runs on the common pool but join blocks the calling thread, so this path is
          // synchronous. IOException is wrapped so that it comes back out as CompletionException
          // and is rethrown below with its cause.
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
            ready = collisionColumns.cached(key);
            if (ready == null) {
              ColumnPageSource.Column column = ColumnPageSource.Column.of(key);
              Map<Long, byte[]> pages = urgentColumns.get(column);
              // A miss fetches the whole column at once, and every height in it is kept, so
              // neighbouring heights of the same column do not fetch it again.
              if (pages == null) { pages = sources.collisionNow(column);
                if (urgentColumns.size() >= 8)
                  urgentColumns.remove(urgentColumns.keySet().iterator().next());
                urgentColumns.put(column, pages); }
              ready = pages.get(key.height());
            }
          }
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
     * Returns nothing when the point is above height 1024, or far below the End base and more than
     * 64 blocks outside the core radius. Otherwise it returns the pages around the point, one
     * column and one height in each direction.
     */
    List<PageKey> required(Vector3d bodyPoint) {
      CubeSurface.Point point = scene.patch().surface().fromBody(bodyPoint);
      if (point.height() > 1024 || (point.height() < InteriorLayers.END_BASE - 256
          && bodyPoint.length() > CoreNetwork.radius(planet) + 64)) return List.of();
      return LocalPageWindow.around(scene.patch().surface(), scene.patch().surface()
        .fromBody(bodyPoint), 1, 1).stream().map(LocalPageWindow.Interest::key).toList();
    }

    /**
     * A point that needs no pages always fits.
     */
    boolean fits(Vector3d point) { if (required(point).isEmpty()) return true;
      return PatchBounds.covers(scene.patch(), required(point), level.getMinBuildHeight(),
        level.getMaxBuildHeight()); }
    boolean ready(Collection<PageKey> required) {
      return required.stream().allMatch(pager::resident) && scene.physicallyReady(required); }
    HugeSurfaceFrame frame() { HugeSurfaceFrame base = baseFrame();
      // A launch spin overrides freefall. Freefall applies only when no spin is set.
      if (launchSpin != null) return base.boosted(vector(launchOffset()), launchSpin);
      return freefall == null ? base : base.freefall(vector(freefall.offset()),
        vector(freefall.velocity()), vector(freefall.acceleration())); }

    HugeSurfaceFrame baseFrame() { ServerSubLevel body = scene.body();
      Vector3d anchor = scene.anchor(); Quaterniond orientation = scene.orientation();
      // A live body's pose replaces the scene anchor and orientation. The orientation object is
      // changed in place.
      if (body != null && !body.isRemoved()) { Vec3 origin = PlanetBodyFrame.origin(body);
        anchor = vector(origin); orientation.set(body.logicalPose().orientation()); }
      UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
      OrbitalGravity.State state = UniverseSavedData.get(level)
        .bodyNow(entry.system(), entry.body(), level.getGameTime());
      HugeSurfaceFrame base = new HugeSurfaceFrame(scene.patch(), anchor, orientation,
        new Vector3d(state.x(), state.y(), state.z()),
        HugePlanetDynamics.orientation(level, planet, level.getGameTime()));
      return base; }

    /**
     * Retirement is deferred while ships, portals or cameras still use the window, checked in that
     * order; closing skips every lease. Close begins only once, guarded by retiring.
     */
    void retire() {
      if (!closing && !HugeShipPhysics.ships(level, id).isEmpty()) {
        shipLease = true; scene.paused(false); return; }
      if (!closing && (LayerPortals.retains(level, id)
          || StellarGateways.retains(id))) {
        portalLease = true; scene.paused(false); return; }
      if (!closing && hasCameras(this)) {
        if (scene.body() != null) cameraLeases.add(scene.body().getUniqueId()); return; }
      if (!retiring) { retiring = true; scene.beginClose(); pager.beginClose(); }
    }
  }
  private static final class Traveller {
Window active; Window pending; Vector3d destination; Vector3d heldPosition; Vector3d safeBodyPosition; Vector3d frontierTarget; Vec3 direction = new Vec3(0,0,1); Vec3 velocity = Vec3.ZERO; Vec3 boatMotion = Vec3.ZERO; int boatMotionTick = -1_000; Vec3 reportedMotion = Vec3.ZERO; int reportedMotionTick = -1_000; Vec3 driveLook = Vec3.ZERO; Vec3 flightDrift = Vec3.ZERO; int driveTick; Set<PageKey> flightDemand = Set.of(); Quaterniond arrivalView = new Quaterniond(); long sequence; HugeFramePacket sent; HugeFramePacket binding;
final CollisionCoverage collision = new CollisionCoverage();
HugeFramePacket collisionPacket; int clientCollisionHolds; int handoverMotionTicks; int holdStarted; int lastHoldTick = -10; boolean bindingWait; boolean bindingAcknowledged; Vec3 bindingVelocity = Vec3.ZERO; UUID boundBody = HugeFramePacket.NONE; int constructionUntil; int arrivalSafeUntil; Vec3 arrivalAnchor; int approachTick = Integer.MIN_VALUE; int approachTarget = -1; final Set<ColumnPageSource.Column> samplesSent = new HashSet<>(); boolean acknowledged; boolean spawn; boolean checkpointing; boolean warmCommit; boolean portalTransfer; List<LocalPageWindow.Interest> handoffView = List.of(); final HandoffViewPriority handoffPriority = new HandoffViewPriority();
    boolean handoffCaptured; List<LocalPageWindow.Interest> retainedView = List.of(); PageKey retainedViewCenter; int retainedViewDistance; final CheckpointWait checkpointWait = new CheckpointWait(); final LayerCrossing crossing = new LayerCrossing();
int gravityBlendTicks; double gravityBlendFrom; Consumer<Habitat> arrivalBlocks;
ServerSubLevel portalShip; Vec3 portalLocal; CubeSurface.Face spawnFace = CubeSurface.Face.TOP; int search; CompletableFuture<Map<Long, byte[]>> searchColumn; ColumnPageSource.Column searchAddress; }

  private HugeWorldRuntime(ServerLevel level) throws IOException {
    this.level = level; sources = new VanillaSourceLevels(level.getServer());
    netherSources = new VanillaSourceLevels(level.getServer(), true);
    endSources = new VanillaSourceLevels(level.getServer(), false, true);
    // Each column source gets its own capacity, worker count and byte budget. For example, 96L <<
    // 20 is 96 MiB.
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
}
