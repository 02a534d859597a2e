package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.OrbitalFallPacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private final ServerLevel level;
    private final Map<UUID, Traveller> players = new HashMap<>();

    public static boolean playerTick(ServerPlayer p) {
        if (!enabled(p) || UniverseTravel.transit(p)) return false;
        // A client ship reconnect while validation is offline skips the tick.
        if (Boolean.getBoolean("stellarascent.hugeClientShipReconnect")
            && ShipPassengers.validationOffline) return true;
        if (ShipPassengers.waitForShip(p)) return true;
        HugeSpacewalk.tick(p);
        HugeWorldRuntime r = get(p.serverLevel());
        Traveller t = r.players.get(p.getUUID());
        if (t == null) { login(p); t = r.players.get(p.getUUID()); }
        if (t == null) return true;
        try {
            // An open container menu resumes the player for interaction.
            if (p.containerMenu != p.inventoryMenu) resumeForInteraction(p);
            // A same-planet checkpoint that outlives its deadline is cancelled.
            if (t.active != null && t.pending != null && !t.spawn
                && !t.portalTransfer && t.pending.planet == t.active.planet
                && t.checkpointWait.expired(p.tickCount, System.nanoTime())) {
                r.cancelCheckpoint(p, t, "preparation deadline", 200);
            }
            if (t.active == null && t.pending == null) {
                r.findSpawn(p, t);
                hold(p, t);
                return true;
            }
            if (t.active != null) r.shipApproach(p, t);
            if (t.active != null) {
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
                if (t.pending != null && !t.pending.fits(fitPoint)) {
                    t.pending.occupants.remove(p.getUUID());
                    t.pending.retire();
                    t.pending = null;
                    t.sent = null;
                    t.acknowledged = false;
                    // Once the player leaves the pending window, it is dropped along with every
                    // piece of handoff state (packet, acknowledgement, checkpoint flag), and the
                    // active scene is unpaused; otherwise a later prepare would inherit a
                    // half-finished checkpoint.
                    t.checkpointing = false;
                    t.active.scene.paused(false);
                    // The position is recomputed against the active frame alone, because the
                    // earlier value was mapped through the now-discarded pending window.
                    current = t.active.frame()
                        .sceneToBody(vector(p.position()));
                }
                if (t.pending == null && r.needsWindow(p, t, current)) {
                    r.prepare(p, t, t.active.planet, current);
                }
            }
            if (t.pending != null) {
                if (t.portalShip != null) {
                    if (t.portalShip.isRemoved()) {
                        // A removed portal ship leaves no pose to follow; throwing sends the
                        // session to the disconnect handler below instead of holding the player at
                        // a stale point.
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
                    if (ShipPassengers.restoring(p)) {
                        t.heldPosition = vector(
                            t.portalShip.logicalPose().transformPosition(t.portalLocal)
                        );
                    }
                }
                if (t.active != null) {
                    t.destination = inWindow(t.active, t.pending, vector(p.position()));
                    t.direction = p.getLookAngle();
                    t.velocity = p.getDeltaMovement();
                    t.pending.demand(HugeShipPhysics.occupied(p) == null ? t.destination
                        : ShipTerrainPlan.focus(
                        t.pending.scene.patch().surface(), t.destination, new Vector3d()
                    ));
                }
                List<PageKey> required = t.pending.required(t.destination);
                if (t.spawn && t.portalShip == null && t.arrivalBlocks == null
                    && t.pending.ready(required) && r.recoverCoreSpawn(p, t)) {
                    hold(p, t);
                    return true;
                }
                if (t.arrivalBlocks != null && t.pending.ready(required)
                    && t.pending.scene.scene() != null) {
                    Habitat habitat = new Habitat(
                        t.pending.id, t.pending.planet, t.pending.frame(), t.pending.scene.scene()
                    );
                    // The edit is captured in a local before the field is cleared, so the deferred
                    // callback still runs even though arrivalBlocks is null by the time
                    // prepareArrival invokes it.
                    Consumer<Habitat> edit = t.arrivalBlocks;
                    habitat.scene().prepareArrival(() -> edit.accept(habitat));
                    // Clearing the field means the arrival edit is handed off exactly once, even
                    // though this branch is checked every tick.
                    t.arrivalBlocks = null;
                }
                // Hold the player until the arrival edit has been handed off.
                if (t.arrivalBlocks != null) {
                    hold(p, t);
                    return true;
                }
                t.pending.requireCollision(required);
                for (PageKey key : required) {
                    // A failed required page aborts the session rather than letting the player
                    // enter terrain that cannot load.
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
                    if (!t.checkpointing) {
                        closeTerrainMenu(p);
                        t.checkpointing = true;
                        t.active.scene.paused(true);
                        t.heldPosition = vector(p.position());
                    }
                    // Resident pages are copied only after the active pager is durable, so the
                    // pending window never starts from pages that are still being written.
                    if (t.checkpointing && t.active.pager.durable()) {
                        r.retainHandoffView(p, t);
                        // A LinkedHashSet drops keys that are both required and in view while
                        // keeping insertion order: required pages first, then the handoff view,
                        // then pending interest.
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
                        // Pages are reloaded only within one planet; across planets the active
                        // pages describe different terrain.
                        if (t.pending.planet == t.active.planet) {
                            t.pending.pager.reloadUnpublishedFrom(
                                t.active.pager, retained
                            );
                        }
                        // Publication is armed only after the copy above, so the pending window
                        // cannot be published with the active pager still dirty.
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
                if (t.pending.publish && t.active != null && !nearbySurfaceView
                    && (HugeShipPhysics.occupied(p) != null || r.freeFlight(p, t))) {
                    // Ships and free flight publish the pending window immediately.
                    Window next = t.pending;
                    ServerSubLevel body = next.scene.body();
                    // The sequence number is pre-incremented, so every frame packet carries a
                    // value greater than any sent before it for this traveller.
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
                        r.sendPrepare(p, t, required);
                    }
                    // Commit happens only after the client acknowledged the prepare packet; until
                    // then the active window stays in use.
                    if (t.acknowledged) r.commit(p, t);
                }
                if (t.active == null) { hold(p, t); if (p.tickCount % 40 == 0) UniverseService.send(p); return true; }
            }
            if (t.active == null) return true;
            // Client view distance is clamped to 2..32 before it drives page demand, so a reported
            // 0 or a very large value cannot empty or flood the window.
            t.active.viewDistance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
            if (t.pending != null) t.pending.viewDistance = t.active.viewDistance;
            if (p.tickCount % 10 == 0) r.sendSurfaceSamples(p, t);
            // Nothing past this point runs until the player is bound to the native surface body.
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
                trackSurface(p, t.active.scene.body());
            }

            if (ship == null) {
                r.prefetchCollisionReceipts(p, t);
            }
            // Creative space flight may take over movement for this tick.
            if (!p.isSleeping() && !p.isPassenger() && !HugeSpacewalk.active(p)
                && SpaceData.load(p).spaceFlyEnabled && p.isCreative()
                && r.poweredMovement(p, t)) {
                return true;
            }
            HugeSurfaceFrame frame = t.active.frame();
            Vector3d point = frame.sceneToBody(vector(p.position()));
            // A NaN or infinite body position would poison demand, the saved location and gravity,
            // so the session is aborted instead.
            if (!point.isFinite()) throw new IllegalStateException("Nonfinite local position");
            r.pruneRetainedView(p, t, point);
            double altitudeNow = frame.patch().surface().fromBody(point).height();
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
            // The bounded surface path runs when the player rides something, spacewalks, is near
            // construction, is at or below 1024 blocks, or lacks space flight and is not moving
            // outward along the face normal; otherwise the player departs below.
            if (p.isPassenger() || HugeSpacewalk.active(p) || r.nearConstruction(p, t)
                || !(t.active.scene.patch().surface().fromBody(point).height() > 1024.0)
                || (!SpaceData.load(p).spaceFlyEnabled
                && !(frame.bodyToSceneRotation()
                .transform(frame.patch().face().toBody(0, 1, 0)).dot(
                    vector(p.getDeltaMovement())) > 1.0e-6))) {
                t.frontierTarget = null;
                Boat boat = p.getRootVehicle() instanceof Boat value ? value : null;
                // A motion report from the last 3 ticks is preferred over server-side velocity;
                // ship velocity is per second, so dividing by 20 gives per tick.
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
                // Caps the look-ahead at 4096 blocks so a very large motion cannot push page
                // demand far outside the window; comparing squared lengths avoids a square root.
                if (lead.lengthSquared() > 4096.0 * 4096.0) lead.normalize(4096.0);
                Vector3d predicted = frame.sceneToBody(vector(p.position()).add(lead));
                if (ship == null) {
                    t.active.demand(point, predicted);
                } else {
                    // Ships demand terrain around their landing area, the ground
                    // focus below them and the focus ahead.
                    t.active.landingDemand(ship, frame);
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
                movementPages.addAll(ship == null && !vacuumStep
                    ? MovementPages.at(frame, vector(p.position()).add(motion))
                    : t.active.required(nextPoint));
                t.active.requireCollision(movementPages);
                // Ships and vacuum steps do not wait for client collision. Walking waits, and
                // until the client is ready the player and boat are frozen and fall distance is
                // cleared so no fall damage builds up.
                boolean ready = ship != null || vacuumStep
                    || r.clientCollisionReady(p, t, movementPages);
                if (ready) {
                    // Updated only when collision is ready, so it always holds the last position
                    // whose terrain was confirmed.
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
                if (t.checkpointing && motion.lengthSquared() > 1.0e-8) {
                    t.handoverMotionTicks++;
                }
                // Collision receipts are also requested for the position the lead predicts, so
                // pages ahead are confirmed before the player arrives.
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
                // The body-relative location, launch state and freefall state are rewritten every
                // tick, so the saved data always matches the latest tick.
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
                // Base gravity direction is reset to DOWN each tick; layer effects act through
                // strength and radial velocity, never direction.
                p.getPersistentData().put("StellarHugeLocation", saved); GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
                // Above 384 blocks the player counts as orbital, which enables drive mode and
                // free-fall packets.
                boolean orbital = altitudeNow > 384.0;
                boolean drive = !p.isSleeping() && (orbital || HugeSpacewalk.active(p) || p.isCreative() && SpaceData.load(p).spaceFlyEnabled);
                // Free-fall acceleration is sent on even ticks only. Motion is scaled by 20 to
                // turn per-tick velocity into per-second velocity.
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
                    // With 12 blend ticks left, progress is 1 - 11/12 ≈ 0.083; it reaches 1.0 when
                    // the counter hits 0. The pre-decrement means the first blended tick already
                    // moves away from the old gravity.
                    double progress = 1.0 - --t.gravityBlendTicks / 12.0;
                    // Smoothstep: progress 0.5 maps to 0.5, 0.25 to about 0.156, so gravity
                    // changes slowly at both ends of the blend.
                    progress = progress * progress * (3.0 - 2.0 * progress);
                    bodyGravity = t.gravityBlendFrom
                        + (bodyGravity - t.gravityBlendFrom) * progress;
                }
                // A sleeping player is held still with normal gravity, and drive stays off because
                // of the isSleeping check above.
                if (p.isSleeping()) {
                    p.setDeltaMovement(Vec3.ZERO);
                    p.setNoGravity(false);
                    p.fallDistance = 0.0F;
                } else if (!drive && ship == null) {
                    // The layer crossing controls gravity and the velocity
                    // along the local surface normal.
                    CubeSurface.Point at = frame.patch().surface().fromBody(point);
                    Vector3d normal = frame.bodyToScene(new Vector3d(point)
                            .add(at.face().toBody(0.0, 1.0, 0.0)))
                        .sub(frame.bodyToScene(point)).normalize();
                    Vector3d velocity = vector(p.getDeltaMovement());
                    double radial = velocity.dot(normal);
                    if (p.isShiftKeyDown()) t.crossing.release();
                    LayerCrossing.Step crossing = t.crossing.step(
                        at.height(), radial, p.onGround(), p.tickCount
                    );
                    bodyGravity *= crossing.gravity();
                    // Only the radial part of the velocity is replaced.
                    p.setDeltaMovement(vec(velocity.fma(
                        crossing.radialVelocity() - radial, normal
                    )));
                }
                if (drive) PlanetLanding.reset(p);
                else PlanetLanding.tick(p, t.active.planet, frame, point);
                // In drive mode gravity strength is 0 and vanilla gravity is off, so movement is
                // left entirely to the drive.
                GravityChangerAPI.setBaseGravityStrength(p, drive ? 0 : bodyGravity);
                p.setNoGravity(drive);
                p.fallDistance = 0.0F;
                if (p.tickCount % 4 == 0) {
                    UniverseService.send(p); double h = t.active.scene.patch().surface().fromBody(point).height();
                    SpaceNetwork.sync(p, p.getX(), p.getY(), p.getZ(), p.getX(), p.getZ(), h, false, true, 0, true);
                }
                return true;
            }
            // Only reached on an outward, high-altitude exit with no construction nearby.
            UniverseTravel.depart(p);
            return true;
        } catch (Exception e) {
            StellarAscent.LOGGER.error("Huge terrain session failed for {}", p.getGameProfile().getName(), e);
            hold(p, t);
            p.connection.disconnect(Component.literal("The streamed terrain could not be prepared safely. "
                + "Your save was preserved; see latest.log."));
            return true;
        }
    }

    private static Vector3d inWindow(Window old, Window next, Vector3d scenePoint) {
        // The point is moved from the old frame into the new frame's scene space, then into the
        // new window's body space.
        return next.frame().sceneToBody(old.frame().transferTo(next.frame(), scenePoint));
    }
}
