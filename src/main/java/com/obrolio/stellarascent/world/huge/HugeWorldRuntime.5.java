package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.CameraAnchor;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    private final Set<UUID> cameraLeases = new HashSet<>();

    private static final ThreadLocal<Habitat> scanHabitat = new ThreadLocal<>();
    private static final ThreadLocal<BlockPos> scanCamera = new ThreadLocal<>();

    public static <T> T cameraSurvey(Habitat h, BlockPos camera, Supplier<T> action) {
        Habitat oldHabitat = scanHabitat.get(); BlockPos oldCamera = scanCamera.get();
        scanHabitat.set(h); scanCamera.set(camera); try { return action.get(); }
        finally { if (oldHabitat == null) scanHabitat.remove(); else scanHabitat.set(oldHabitat); if (oldCamera == null) scanCamera.remove(); else scanCamera.set(oldCamera); }
    }

    /** Habitat of the player's active window, or the survey habitat for a fake player inside a camera survey. Null
     * while the player is binding, spawning or in transit, or when the window has no live scene. */
    public static Habitat habitat(ServerPlayer p) {
        // A fake player inside a camera survey has no Traveller entry, so the survey habitat takes
        // priority over the player map.
        if (p instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get();
        Traveller t = runtime == null ? null : runtime.players.get(p.getUUID());
        if (t == null || t.active == null || t.bindingWait || t.spawn || UniverseTravel.transit(p)) return null;
        Window w = t.active; var scene = w.scene.scene();
        return w.retiring || scene == null || scene.body().isRemoved() ? null
            : new Habitat(w.id, w.planet, w.frame(), scene);
    }

    /** Every non-retiring, occupied window on this level with a live scene. */
    public static List<Habitat> habitats(ServerLevel level) {
        if (runtime == null || runtime.level != level) return List.of();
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
        return runtime.windows.stream().filter(w -> !w.retiring)
            .map(w -> new Habitat(w.id, w.planet, w.frame(), w.scene.scene())).toList();
    }

    /** Finds or creates a window near a portal destination and demands its terrain for a short preview. Returns the
     * habitat only once that terrain is ready. */
    public static Habitat preparePortalView(ServerLevel level, int planet, Vector3d point) {
        HugeWorldRuntime r = get(level); Window chosen = null;
        for (Window w : r.windows) if (!w.retiring && w.planet == planet && sameLayer(w, point) && w.fits(point)
            && w.frame().sceneToLocal(w.frame().bodyToScene(point)).lengthSquared() < 384.0 * 384.0) { chosen = w; break; }
        if (chosen == null) {
            // At most 16 windows per level; when full no preview window is created and the caller
            // gets null rather than an evicted window.
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(planet, point, true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        // The preview is held for 400 ticks from now, about 20 seconds at 20 ticks per second, and
        // each call pushes the deadline forward.
        chosen.portalPreviewUntil = level.getGameTime() + 400L;
        // Demand is registered before the readiness check, so repeated calls keep loading terrain
        // until the pages are ready.
        chosen.portalDemand(point, chosen.required(point));
        if (chosen.scene.scene() == null || !chosen.ready(chosen.required(point))) return null;
        chosen.scene.paused(false); return new Habitat(chosen.id, planet, chosen.frame(), chosen.scene.scene());
    }

    public record PortalWindow(UUID id, int planet, HugeSurfaceFrame frame, NativePatchScene scene) {
        public ServerSubLevel body() { return scene == null ? null : scene.body(); }
        public Habitat habitat() { return scene == null ? null : new Habitat(id, planet, frame, scene); }
        public HugeFramePacket view() {
            return new HugeFramePacket(4, id, 0L, planet, frame.patch(), body() == null ? HugeFramePacket.NONE : body().getUniqueId(),
                vec(frame.localToScene(new Vector3d())), frame.bodyToSceneRotation().mul(frame.patch().orientation()), List.of());
        }
    }

    public static PortalWindow portalWindow(UUID id) {
        if (runtime == null) return null;
        for (Window w : runtime.windows) if (!w.retiring && w.id.equals(id))
            return new PortalWindow(w.id, w.planet, w.frame(), w.scene.scene());
        return null;
    }

    /** Demands the terrain around a gateway point; null until the chosen window has it ready. */
    public static PortalWindow prepareGateway(ServerLevel level, int planet, Vector3d point, double radius) {
        return prepareGateway(level, planet, point, radius, null);
    }

    /** Reuses the preferred window when it still fits the point before choosing a nearby window or creating one. */
    public static PortalWindow prepareGateway(ServerLevel level, int planet, Vector3d point, double radius,
                                               UUID preferred) {
        // Throws instead of returning null, because a body with no solid terrain can never become
        // ready, whereas null means "try again later".
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(level).seconds()))
            throw new IllegalArgumentException("This stellar body has no solid gateway surface");
        HugeWorldRuntime r = get(level); Window chosen = null;
        // The preferred window is honoured only while it still fits the point on the same layer;
        // otherwise the search falls back to any window within 384 blocks.
        if (preferred != null) for (Window w : r.windows) if (w.id.equals(preferred) && !w.retiring &&
            w.planet == planet && sameLayer(w, point) && w.fits(point)) { chosen = w; break; }
        if (chosen == null) for (Window w : r.windows) if (!w.retiring && w.planet == planet && sameLayer(w, point) &&
                w.fits(point) && w.frame().sceneToLocal(w.frame().bodyToScene(point)).lengthSquared() < 384.0 * 384.0)
            { chosen = w; break; }
        if (chosen == null) {
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(planet, point, true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        // Gateways get a shorter hold of 200 ticks than portal previews, which get 400.
        chosen.portalPreviewUntil = level.getGameTime() + 200L;
        LinkedHashSet<PageKey> required = new LinkedHashSet<>(chosen.required(point));
        // Pads the demand with a grid of points on the patch face, 16 blocks apart, out to the
        // radius capped at 128. With radius 40 that is x and z in -40, -24, -8, 8, 24, 40, giving
        // 36 sample points. An empty required set at the center skips the grid.
        if (!required.isEmpty()) for (double x=-Math.min(128.0,radius); x <= Math.min(128.0,radius); x += 16.0)
            for (double z=-Math.min(128.0,radius); z <= Math.min(128.0,radius); z += 16.0)
                required.addAll(chosen.required(new Vector3d(point).add(chosen.scene.patch().face().toBody(x,0,z))));
        chosen.portalDemand(point, required);
        if (!chosen.ready(required)) return null; chosen.scene.paused(false);
        return new PortalWindow(chosen.id, planet, chosen.frame(), chosen.scene.scene());
    }

    /** Nearest live window whose local frame holds the point within 768 blocks on every axis. */
    public static Habitat anyHabitat(ServerLevel level, Vec3 point) {
        if (runtime == null || runtime.level != level) return null; Habitat best = null; double distance = Double.MAX_VALUE;
        for (Window w : runtime.windows) {
            if (w.retiring || w.scene.scene() == null || w.scene.body() == null || w.scene.body().isRemoved()) continue;
            Vector3d local = w.frame().sceneToLocal(new Vector3d(point.x,point.y,point.z));
            // Each axis is bounded by 768 blocks before distance is compared, so a point far
            // outside a window's frame is never matched to it, however few windows exist.
            if (Math.abs(local.x) > 768.0 || Math.abs(local.y) > 768.0 || Math.abs(local.z) > 768.0) continue;
            double d = local.lengthSquared(); if (d < distance) {
                distance = d; best = new Habitat(w.id, w.planet, w.frame(), w.scene.scene());
            }
        }
        return best;
    }

    private static boolean hasCameras(Window w) {
        if (w.scene.body() == null) return false;
        for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll())
            if (Sable.HELPER.getContaining(camera) == w.scene.body()) return true; return false;
    }

    public static CameraAnchor cameraAnchor(WirelessCameraBlockEntity camera) {
        if (runtime == null || camera.getLevel() != runtime.level) return null;
        var body = Sable.HELPER.getContaining(camera);
        for (Window w : runtime.windows) if (!w.retiring && w.scene.body() == body) {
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
        // Unlike the portal search, a retiring window that holds the address stops the lookup with
        // null instead of being skipped, so a second window is not created over the same point
        // while the first is being torn down.
        for (Window w : r.windows) if (w.planet == address.planet() && w.fits(address.point())) {
            if (w.retiring) return null; chosen = w; break;
        }
        if (chosen == null) {
            if (r.windows.size() >= 16) return null;
            chosen = r.new Window(address.planet(), address.point(), true); chosen.viewDistance = 4; r.windows.add(chosen);
        }
        chosen.demand(address.point()); var body = chosen.scene.body();
        // The lease is taken only once the body exists and is live, and it unpauses the scene so
        // the camera's chunk can keep ticking.
        if (body == null || body.isRemoved()) return null; r.cameraLeases.add(body.getUniqueId()); chosen.scene.paused(false);
        Vector3d local = chosen.scene.patch().fromBody(address.point());
        BlockPos pos = PlanetBodyFrame.toPlot(body, BlockPos.containing(local.x, local.y, local.z));
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos)));
        // Null when the chunk is not loaded yet or the block there is no longer a camera.
        return chunk != null && chunk.getBlockEntity(pos) instanceof WirelessCameraBlockEntity c ? c : null;
    }

    /** Frame of the window that owns the ship, either as its scene body or through the ship's window tag. */
    public static HugeSurfaceFrame navigationFrame(ServerSubLevel ship) {
        if (runtime == null || ship == null) return null;
        // A ship counts as belonging to a window either by being its scene body or by carrying the
        // window's id under "StellarHugeShipWindow", so detached ships still resolve their frame.
        CompoundTag tag = ship.getUserDataTag(); for (Window w : runtime.windows) if (!w.retiring && (w.scene.body() == ship
            || tag != null && tag.hasUUID("StellarHugeShipWindow") && tag.getUUID("StellarHugeShipWindow").equals(w.id))) return w.frame(); return null;
    }

    public static HugeFramePacket cameraFrame(ServerSubLevel ship) {
        if (runtime == null || ship == null) return null;
        CompoundTag tag = ship.getUserDataTag(); for (Window w : runtime.windows) if (!w.retiring && (w.scene.body() == ship
            || tag != null && tag.hasUUID("StellarHugeShipWindow") && tag.getUUID("StellarHugeShipWindow").equals(w.id)))
            return new HugeFramePacket(2, w.id, 0, w.planet, w.scene.patch(), w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId(), vec(w.scene.anchor()), w.scene.orientation(), List.of());
        return null;
    }

    public static void retainCamera(ServerSubLevel ship) {
        if (runtime == null || ship == null || runtime.level != ship.getLevel()) return;
        // Matches by identity or by UUID, so a ship object reloaded with the same id still
        // refreshes its lease. The loop stops at the first matching window even when that window
        // is retiring.
        for (Window w : runtime.windows) if (w.scene.body() == ship || w.scene.body() != null && w.scene.body().getUniqueId().equals(ship.getUniqueId())) {
            if (!w.retiring) runtime.cameraLeases.add(ship.getUniqueId());
            return;
        }
    }

    /** Releases the ship's camera lease once no loaded camera remains on it, retiring its unoccupied windows. */
    public static void releaseCamera(ServerSubLevel ship) {
        if (runtime == null || ship == null || runtime.level != ship.getLevel()) return;
        // Keeps the lease while any loaded camera still sits on this exact body.
        for (Window w : runtime.windows) if (w.scene.body() == ship && hasCameras(w)) return;
        runtime.cameraLeases.remove(ship.getUniqueId());
        // Only unoccupied windows retire, so a player standing in the window keeps it alive after
        // the cameras are gone.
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
        // Inner and end habitats draw from their own source caches, and every other habitat uses
        // the default one. All three pass the plot biome's mobs as the base pool.
        return h.inner() ? runtime.netherSources.spawnPool(h.planet, h.frame.patch().face(), source, category,
                        runtime.level.getBiome(h.plot(source)).value().getMobSettings().getMobs(category))
                : (h.end() ? runtime.endSources : runtime.sources)
                .spawnPool(h.planet, h.frame.patch().face(), source, category,
                        runtime.level.getBiome(h.plot(source)).value().getMobSettings().getMobs(category));
    }

    /** Records the player's drive direction while in an active window; otherwise stops the player. */
    public static boolean input(ServerPlayer p, boolean forward, Vec3 look) {
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        // With no active window the player is frozen, and the call still returns true so the input
        // is treated as handled.
        if (t == null || t.active == null) { p.setDeltaMovement(Vec3.ZERO); return true; }
        t.driveLook = forward ? look.normalize() : Vec3.ZERO; t.driveTick = p.tickCount; return true;
    }

    /** Registers a short-lived collision demand for an item's swept path in its habitat window. */
    public static void requestItemTerrain(Habitat h, Vec3 s, Vec3 motion) {
        if (runtime == null || h == null) return; var r = runtime; Window w = r.windows.stream()
            .filter(window -> !window.retiring && window.id.equals(h.id())).findFirst().orElse(null); if (w == null) return;
        // Drops expired demands before checking the cap, so stale entries do not block new items.
        w.residentDemands.values().removeIf(d -> d.expires < r.level.getGameTime()); var frame = w.frame();
        // The sweep covers eight ticks of motion plus 4 blocks down, so a falling item finds the
        // ground it is about to reach.
        Vector3d start = vector(s), step = vector(motion).mul(8.0).add(0,-4,0);
        // Non-finite input is ignored, and the step is clamped to length 16 (squared length 256).
        if (!start.isFinite() || !step.isFinite()) return; if (step.lengthSquared() > 256) step.normalize(16);
        Vector3d point = frame.sceneToBody(start); var tile = frame.patch().surface().fromBody(point); var key = address(frame.patch().surface(), tile);
        // At most 16 item demands per window, keyed by surface tile. An item already on a tracked
        // tile can refresh it even when the map is full.
        if (w.residentDemands.size() >= 16 && !w.residentDemands.containsKey(key)) return;
        var pages = MovementPages.swept(frame, start, step, .5, .5);
        // Each demand lasts 40 ticks unless the item asks again.
        w.residentDemands.put(key, new Window.PortalDemand(point, pages, r.level.getGameTime() + 40));
        w.refreshCollision();
    }

    public static boolean acceptBoatStep(ServerPlayer p, Boat boat, Vec3 movement) {
        HugeWorldRuntime r = runtime;
        Traveller t = r == null || r.level != p.serverLevel() ? null : r.players.get(p.getUUID());
        // Returns true (accept unchanged) for players this runtime does not track, players in
        // transit, and boats already carried by a sub-level body, since their motion is handled
        // elsewhere.
        if (t == null || UniverseTravel.transit(p) || Sable.HELPER.getContaining(boat) != null) return true;
        if (t.active == null || NativeBoatTerrain.awaiting(boat) || !vector(movement).isFinite()
                || movement.lengthSqr() > 4096) return false;
        HugeSurfaceFrame f = t.active.frame(); var start = vector(boat.position());
        // Sweeps at least 2 blocks high, even for a shorter boat hitbox.
        var pages = MovementPages.swept(f, start, vector(movement), boat.getBbWidth(), Math.max(2F, boat.getBbHeight()));
        // Remember the last non-zero boat motion, then demand terrain at the boat and at its predicted lead point.
        if (movement.lengthSqr() > 1.0E-8) { t.boatMotion = movement; t.boatMotionTick = p.tickCount; }
        t.active.demand(f.sceneToBody(start), f.sceneToBody(BoatStreamingPlan.lead(vector(movement)).add(start)));
        t.active.requireCollision(pages);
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
        // Passengers, spacewalkers and travellers are handled by their own movement paths, so
        // their steps pass.
        if (t == null || p.isPassenger() || HugeSpacewalk.active(p) || UniverseTravel.transit(p)) return true;
        if (t.active == null) return false;
        // Creative flight only needs a finite, bounded step; it skips the collision terrain check.
        if (p.isCreative() && (SpaceData.load(p).spaceFlyEnabled || p.getAbilities().flying))
            return vector(movement).isFinite() && movement.lengthSqr() <= 8192 * 8192;
        if (movement.lengthSqr() > 8192 * 8192 || !vector(movement).isFinite()) return false;
        t.reportedMotion = movement; t.reportedMotionTick = p.tickCount;
        HugeSurfaceFrame vacuumFrame = t.active.frame();
        Vector3d vacuumStart = vacuumFrame.sceneToBody(vector(p.position())),
                vacuumEnd = vacuumFrame.sceneToBody(vector(p.position()).add(vector(movement)));
        // A sweep that stays more than 512 blocks outside the crust needs no terrain, so it is
        // accepted without any demand.
        if (LoadedFlightSweep.outsideCrust(vacuumStart, new Vector3d(vacuumEnd).sub(vacuumStart),
                vacuumFrame.patch().surface().halfExtent(), 512.0)) return true;
        var f = t.active.frame(); var s = vector(p.position()); var e = new Vector3d(s).add(vector(movement));
        var pages = MovementPages.swept(f, s, vector(movement));
        // Terrain is demanded out to 16 steps ahead of the player as well as at the current
        // position.
        t.active.demand(f.sceneToBody(s), f.sceneToBody(new Vector3d(vector(movement)).mul(16.0).add(s)));
        t.active.requireCollision(pages);
        if (r.clientCollisionReady(p, t, pages)) return true;
        // The client's collision terrain is not ready yet: stop the player and reject the step.
        t.reportedMotion = Vec3.ZERO; t.reportedMotionTick = -1000; t.clientCollisionHolds++;
        // hurtMarked makes the server send the zeroed velocity to the client.
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; p.hurtMarked = true;
        return false;
    }

    public static boolean initialTerrainPending(ServerPlayer p) {
        HugeWorldRuntime r = runtime;
        Traveller t = r == null || r.level != p.serverLevel() ? null : r.players.get(p.getUUID());
        // True only for a bound traveller with no active window yet but a pending one, outside
        // transit, vehicles and spacewalks.
        return t != null && t.active == null && t.pending != null && !UniverseTravel.transit(p)
                && !p.isPassenger() && !HugeSpacewalk.active(p);
    }
}
