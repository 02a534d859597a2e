package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.HugeSurfaceSamplesPacket;
import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;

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

    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final Map<UUID, Traveller> players = new HashMap<>();

    private void sendSurfaceSamples(ServerPlayer p, Traveller t) {
        Window w = t.active;
        CubeSurface surface = w.scene.patch().surface();
        CubeSurface.Point point = surface.fromBody(w.frame()
                .sceneToBody(vector(p.position())));
        // Above 1024 blocks of height no surface samples are sent at all.
        if (point.height() > 1024.0)
            return;
        ArrayList<SurfaceColumn> batch = new ArrayList<>();
        for (LocalPageWindow.Interest i : LocalPageWindow.around(surface,
                new CubeSurface.Point(point.face(), point.u(), point.v(), 0.0), w.viewDistance, 0)) {
            ColumnPageSource.Column c = ColumnPageSource.Column.of(i.key());
            if (t.samplesSent.contains(c)) continue;
            SurfaceColumn sample = surfaceSummary(c);
            if (sample != null) {
                // add() is checked again so a column that is already in the set is never batched
                // twice; samplesSent only grows when a summary exists.
                if (t.samplesSent.add(c)) batch.add(sample);
            } else if (columns.pending() < 8) {
                columns.prefetch(c);
            }
            if (batch.size() == 64) break;
        }
        if (!batch.isEmpty()) PacketDistributor.sendToPlayer(p,
                new HugeSurfaceSamplesPacket(batch));
        // The sent set is cleared past 8192 entries, which bounds memory but means columns may be
        // sent again after the reset.
        if (t.samplesSent.size() > 8192) t.samplesSent.clear();
    }

    private boolean clientCollisionReady(ServerPlayer p, Traveller t,
            Collection<PageKey> required) {
        Window window = t.active;
        ServerSubLevel body = window.scene.body();
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        // A changed body invalidates the last collision packet, so it is dropped before readiness
        // is checked.
        if (t.collision.synchronizeBody(id)) t.collisionPacket = null;
        if (t.bindingWait || !id.equals(t.boundBody) || !window.ready(required))
            return false;
        // Pages whose collision is empty need no client receipt; if all required pages are empty
        // the window counts as ready at once.
        required = required.stream()
                .filter(k -> !window.scene.collisionEmpty(k)).toList();
        if (required.isEmpty()) return true;
        if (t.collision.covers(required, window.pager::incarnation)) return true;
        Map<PageKey, Long> missing = t.collision.missing(required, window.pager::incarnation);
        CollisionCoverage.Request pending = t.collision.pending();
        // A pending request is relevant when it already asks for one of the missing pages at the
        // same incarnation; then it is resent only every 20 ticks instead of every call.
        boolean relevant = pending != null && pending.pages().entrySet().stream()
                .anyMatch(e -> Objects.equals(missing.get(e.getKey()), e.getValue()));
        if (relevant && p.tickCount % 20 != 0) return false;
        LinkedHashMap<PageKey, Long> requested = new LinkedHashMap<>();
        for (Map.Entry<PageKey, Long> e : missing.entrySet()) {
            requested.put(e.getKey(), e.getValue());
            // Only the first collisionBatchSize entries of missing are requested, in the map's
            // iteration order; the rest wait for a later call.
            if (requested.size() == collisionBatchSize(window)) break;
        }
        List<SectionProof> proofs = body == null ? List.of()
                : window.scene.scene().collisionProofs(requested.keySet());
        // Scene packets are flushed before the frame packet is sent, presumably up to 128 of them.
        if (body != null) window.scene.scene().flushPackets(128);
        t.collisionPacket = new HugeFramePacket(3, window.id, ++t.sequence,
                window.planet, window.scene.patch(), id, vec(window.scene.anchor()),
                window.scene.orientation(), proofs);
        // The request records the same window id, sequence and body as the packet, so a reply can
        // be matched against it.
        t.collision.request(new CollisionCoverage.Request(window.id, t.sequence, id, requested));
        PacketDistributor.sendToPlayer(p, t.collisionPacket);
        // Sending a request never reports readiness; the caller must call again after the client
        // answers.
        return false;
    }

    // Section-aligned patches on the interest face allow a larger collision batch.
    private static int collisionBatchSize(Window window) {
        CubeSurface.Patch patch = window.scene.patch();
        // All three origin coordinates must be multiples of 16 (origin & 15 == 0), e.g. origin u
        // 48 qualifies while 50 does not.
        return (patch.originU() & 15L) == 0L && (patch.originV() & 15L) == 0L
                && (patch.originHeight() & 15L) == 0L && window.interestOnPatchFace
                ? 96
                : 16;
    }

    private void prefetchCollisionReceipts(ServerPlayer p, Traveller t) {
        // Receipts are only prefetched when no collision request, window switch or body binding is
        // in flight, so they never compete with those.
        if (t.collision.pending() != null || t.pending != null || t.bindingWait) return;
        Window w = t.active;
        ArrayList<PageKey> ready = new ArrayList<>();
        int batch = collisionBatchSize(w);
        for (LocalPageWindow.Interest i : w.interest) {
            // Interest is assumed sorted by priority; the loop stops at the first entry of
            // priority 2 or more.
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

    private boolean freeFlight(ServerPlayer p, Traveller t) {
        if (t.active == null) return false;
        // Creative players who are not passengers fly freely when space flight or ability flying
        // is on, without any terrain check.
        if (p.isCreative() && !p.isPassenger()
                && (SpaceData.load(p).spaceFlyEnabled || p.getAbilities().flying)) return true;
        if (HugeShipPhysics.occupied(p) != null) return true;
        ServerSubLevel ship = HugeShipPhysics.ridden(p);
        boolean astronaut = HugeSpacewalk.active(p);
        HugeSurfaceFrame f = t.active.frame();
        Vector3d from = f.sceneToBody(vector(p.position()));
        // Velocities from ship and spacewalk are per second and divided by 20 to get one tick's
        // step; plain delta movement is already per tick.
        Vector3d end = f.sceneToBody(vector(p.position()).add(ship == null
                ? (astronaut ? vector(HugeSpacewalk.velocity(p)).div(20.0)
                : vector(p.getDeltaMovement())) : HugeShipPhysics.flightVelocity(ship).div(20.0)));
        if (LoadedFlightSweep.outsideCrust(from, new Vector3d(end).sub(from),
                f.patch().surface().halfExtent(), 512.0)) return true;
        // Below the crust margin only ships and spacewalkers can fly freely; ordinary players stay
        // bound to terrain.
        if (ship == null && !astronaut) return false;
        List<PageKey> startPages = t.active.required(from);
        if (!t.active.ready(startPages) || !startPages.stream()
                .allMatch(t.active.scene::collisionEmpty)) return false;
        // The sweep succeeds only if every point along one tick's step has ready, collision-empty
        // pages; any waiting point means not free.
        return LoadedFlightSweep.trace(from, new Vector3d(end).sub(from), point -> {
            List<PageKey> pages = t.active.required(point);
            return t.active.ready(pages) && pages.stream()
                    .allMatch(t.active.scene::collisionEmpty);
        }).waitingAt() == null;
    }

    private boolean needsWindow(ServerPlayer p, Traveller t, Vector3d point) {
        HugeSurfaceFrame frame = t.active.frame();
        Vector3d local = frame.sceneToLocal(vector(p.position()));
        // While a checkpoint or terrain menu holds the window, keep it as long as the point still fits.
        if ((t.checkpointWait.deferred(p.tickCount) || terrainMenuOpen(t.active))
                && sameLayer(t.active, point) && CubeSurface.Face.dominant(point) == frame.patch()
                .face() && t.active.fits(point)) return false;
        // A change in remote inertial state of the patch at this point always forces a new window.
        if (frame.patch().remote() != CubeSurface.Patch
                .inertial(frame.patch().surface(), point)) return true;
        ServerSubLevel occupied = HugeShipPhysics.occupied(p);
        if (occupied != null) {
            Vector3d step = frame.sceneToBody(vector(p.position()).add(
                    HugeShipPhysics.flightVelocity(occupied).div(20.0))).sub(point);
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
                // Reach is 0.4 of the speed clamped to 8192..65536; e.g. a speed of 40000 gives
                // 16000, while any speed below 20480 gives 8192.
                double reach = Math.clamp((ship == null ? HugeSpacewalk.velocity(p).length()
                        : HugeShipPhysics.flightVelocity(ship).length()) * 0.4, 8192.0, 65536.0);
                return Math.abs(local.x) > reach || Math.abs(local.y) > reach
                        || Math.abs(local.z) > reach;
            }
        }
        if (freeFlight(p, t) && t.active.required(point).isEmpty())
                return Math.abs(local.x) > 8192.0 || Math.abs(local.y) > 8192.0
                || Math.abs(local.z) > 8192.0;
        // End layers get 384 blocks of vertical slack instead of 128 before a new window is
        // needed.
        double verticalReach = InteriorLayers.end(altitude) ? 384.0
                : 128.0;
        return Math.abs(local.x) > 192.0
                || Math.abs(local.z) > 192.0
                || Math.abs(local.y) > verticalReach || !t.active.fits(point);
    }

    private boolean bindNativeBody(ServerPlayer p, Traveller t) {
        Window window = t.active;
        ServerSubLevel body = window.scene.body();
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        // Rebinding is skipped only when the same body is bound and no binding wait is open.
        if (id.equals(t.boundBody) && !t.bindingWait) return true;
        PacketDistributor.sendToPlayer(p, new HugeFramePacket(2, window.id, ++t.sequence,
                window.planet, window.scene.patch(), id, vec(window.scene.anchor()),
                window.scene.orientation(), List.of()));
        t.boundBody = id;
        t.binding = null;
        t.bindingWait = false;
        t.bindingAcknowledged = false;
        t.heldPosition = null;
        // Collision coverage is reset to the new body, so all earlier receipts stop counting.
        t.collision.reset(id);
        t.collisionPacket = null;
        window.scene.paused(false);
        trackSurface(p, body);
        return true;
    }

    private static void closeTerrainMenu(ServerPlayer p) {
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
    }

    private boolean terrainMenuOpen(Window source) {
        for (UUID id : source.occupants) {
            Traveller owner = players.get(id);
            // Only occupants whose active window is still this one count; stale occupants are
            // ignored.
            if (owner == null || owner.active != source) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.containerMenu != p.inventoryMenu) return true;
        }
        return false;
    }

    private static void trackSurface(ServerPlayer p, ServerSubLevel body) {
        // A player occupying a ship keeps its ship tracking and is not moved onto the surface
        // body.
        if (HugeShipPhysics.occupied(p) != null) return;
        ((EntityMovementExtension) p).sable$setTrackingSubLevel(body);
        PacketDistributor.sendToPlayer(p, new PlanetFramePacket(body == null
                ? HugeFramePacket.NONE : body.getUniqueId(), body != null));
    }

    private void commit(ServerPlayer p, Traveller t) {
        Window old = t.active;
        Window next = t.pending;
        HugeSurfaceFrame nextFrame = next.frame();
        Vector3d position = nextFrame.bodyToScene(t.destination);
        Vec3 look = t.direction;
        Vec3 motion = t.velocity;
        Vec3 velocityShift = Vec3.ZERO;
        if (old == null && !t.spawn)
            look = UniverseTravel.rotate(nextFrame.cosmicToScene().mul(t.arrivalView), p.getLookAngle());
        boolean sameViewFrame = false;
        if (old != null) {
            Quaterniond rotation = nextFrame.cosmicToScene().mul(
                    old.frame().sceneToCosmic());
            // The velocity shift is computed for a stationary point, so it only carries the
            // frame's own motion difference.
            velocityShift = HugeShipPhysics.transferVelocity(level, old.frame(),
                    nextFrame, p.position(), Vec3.ZERO);
            SpaceBuilderVelocity.rebase(p, old.id, next.id, rotation,
                    velocityShift);
            look = UniverseTravel.rotate(rotation, p.getLookAngle());
            // Motion is scaled to per second (×20) for the transfer and back to per tick (×0.05).
            motion = HugeShipPhysics.transferVelocity(level, old.frame(), nextFrame,
                    p.position(), motion.scale(20.0)).scale(0.05);
            // Identity rotation: the view frame is unchanged.
            sameViewFrame = Math.abs(rotation.x) + Math.abs(rotation.y)
                    + Math.abs(rotation.z) < 1.0e-10;
            t.flightDrift = UniverseTravel.rotate(rotation, t.flightDrift);
            t.driveLook = UniverseTravel.rotate(rotation, t.driveLook);
            // Residents, items, corpses and ecology are only rebased within the same planet.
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
            // Crossing between inverted and end layers blends gravity over 12 ticks and starts a
            // crossing using the radial part of velocity.
            if (old.scene.patch().inverted() != next.scene.patch().inverted()
                    || old.scene.patch().end() != next.scene.patch().end()) {
                t.gravityBlendTicks = 12;
                t.gravityBlendFrom = 0.0;
                CubeSurface.Patch oldPatch = old.frame().patch();
                CubeSurface.Patch newPatch = nextFrame.patch();
                CubeSurface.Point local = oldPatch.surface().fromBody(t.destination);
                // The radial direction is the scene difference between the destination and a point
                // one unit above it on its face.
                Vector3d radial = old.frame().bodyToScene(new Vector3d(t.destination)
                        .add(local.face().toBody(0.0, 1.0, 0.0)))
                        .sub(old.frame().bodyToScene(t.destination)).normalize();
                t.crossing.begin(oldPatch.end() != newPatch.end(),
                        vector(t.velocity).dot(radial),
                        oldPatch.originHeight(), newPatch.originHeight(), p.tickCount);
            }
        }
        // Read before portalShip is cleared below; a spawn without a portal ship is a portal
        // landing.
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
        // The bound body and sequence come from the frame already sent in t.sent, so the packet
        // here repeats that session rather than starting a new one.
        t.boundBody = t.sent.body();
        t.collision.reset(t.boundBody);
        // Coverage is seeded with current incarnations of the destination's required pages.
        t.collision.seed(incarnations(next, next.required(t.destination)));
        t.collisionPacket = null;
        PacketDistributor.sendToPlayer(p, new HugeFramePacket(2, t.sent.session(),
                t.sent.sequence(), next.planet, next.scene.patch(), t.sent.body(),
                vec(next.scene.anchor()), next.scene.orientation(), List.of(),
                velocityShift));
        // An unchanged view frame keeps the player's own yaw and pitch so the turn is not visibly
        // snapped.
        float yaw = sameViewFrame ? p.getYRot()
                : (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = sameViewFrame ? p.getXRot()
                : (float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1.0, 1.0)));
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
        // Spawns that are not portal transfers arrive at rest.
        p.setDeltaMovement(t.spawn && !t.portalTransfer ? Vec3.ZERO : motion);
        p.fallDistance = 0.0F;
        if (old == null) UniverseTravel.restoreSurfaceFlight(p);
        if (!SpaceData.load(p).spaceFlyEnabled && !HugeSpacewalk.active(p))
            p.hurtMarked = true;
        if (arrivalShip != null) {
            ((EntityMovementExtension) p).sable$setTrackingSubLevel(arrivalShip);
            PacketDistributor.sendToPlayer(p, new PlanetFramePacket(arrivalShip.getUniqueId(),
                    true));
            Vector3d v = Sable.HELPER.getVelocity(level, arrivalShip,
                    vector(t.portalLocal), new Vector3d());
            // The ship velocity is per second and is scaled to per tick.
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
        if (portalLanding) {
            t.arrivalAnchor = null;
            t.arrivalSafeUntil = 0;
            boolean drive = p.isCreative() && SpaceData.load(p).spaceFlyEnabled;
            GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
            // Drive mode gives zero gravity; otherwise gravity follows layer and depth at the
            // destination.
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
        if (old != null) {
            old.occupants.remove(p.getUUID());
            // The old window is retired only when no occupant remains and no camera lease holds
            // its body.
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

}
