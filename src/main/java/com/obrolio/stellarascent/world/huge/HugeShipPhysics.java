/*
 * Keeps one server-wide snapshot of published planet surface frames ("windows") and binds each
 * ship sub-level to one of them through a UUID in the ship's user-data tag. publish replaces the
 * snapshot, tracks riding players, and tags untagged ships with the nearest frame. The private
 * frame lookup resolves a ship or point to a frame, and every gravity, wind, pressure and
 * inertial-velocity query is computed from that frame. sendSnapshots streams per-tick pose and
 * velocity packets for tagged ships, plus a periodic list of distant contacts. rebase and
 * throughGateway move ships between frames by teleporting the body, converting its velocity,
 * retagging it and sending a rebase packet. Queries against a level other than the published one
 * find no frame, so publish must run for a level before its queries return anything but their
 * empty results.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.DistantShipsPacket;
import com.obrolio.stellarascent.network.HugeShipFramePacket;
import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.obrolio.stellarascent.physics.CabinEnvironment;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.SpaceItemMotion;
import com.obrolio.stellarascent.physics.ThrusterAutopilot;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static-only holder for the frame snapshot and for the ship physics built on it; the private
 * constructor stops instantiation.
 */
public final class HugeShipPhysics {
    /**
     * User-data key holding the id of the frame a ship belongs to. Ships carrying it keep their
     * window in publish, and only they are streamed by sendSnapshots. A lookup with this id never
     * falls back to the nearest frame.
     */
    public static final String WINDOW = "StellarHugeShipWindow";

    /**
     * One published window. center is the planet position in the same AU coordinates that
     * sceneToAU produces, so observer minus center gives the offset from the planet. omega is the
     * planet spin, and centerAcceleration is the field acceleration at that center.
     */
    public record Frame(
            UUID id,
            int planet,
            HugeSurfaceFrame frame,
            OrbitalField field,
            double age,
            Vec3 center,
            Vec3 omega,
            double gravity,
            double atmosphericGravity,
            PlanetEnvironment environment,
            double temperature,
            Vec3 centerAcceleration
    ) {
        /**
         * Remote or boosted patches get zero spin, so inertialMotion, acceleration and the
         * rotating-frame terms drop planet rotation for them.
         */
        public Frame {
            if (frame.patch().remote() || frame.boosted()) omega = Vec3.ZERO;
        }

        /**
         * Derives centerAcceleration. A freefall frame uses its own reference acceleration;
         * otherwise the orbital field is sampled at the planet center for this age. acceleration
         * subtracts this value, so the far-field pull is measured relative to the planet's own
         * fall.
         */
        public Frame(UUID id, int planet, HugeSurfaceFrame frame, OrbitalField field, double age, Vec3 center, Vec3 omega,
                     double gravity, double atmosphericGravity, PlanetEnvironment environment, double temperature) {
            this(
                    id,
                    planet,
                    frame,
                    field,
                    age,
                    center,
                    omega,
                    gravity,
                    atmosphericGravity,
                    environment,
                    temperature,
                    frame.freefall() ? vec(frame.referenceAcceleration())
                            : field.acceleration(center, age)
            );
        }
    }

    /**
     * Immutable and replaced as a whole, so a reader that copies the volatile field once sees a
     * level, frame list and weather tick that belong together.
     */
    private record Snapshot(Level level, List<Frame> frames, double weatherTick) {}
    /**
     * The null level matches no server level, so active is false and every frame lookup returns
     * null until the first publish.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, List.of(), 0.0D);

    // Last ship and seat of each riding player, used to log passenger changes.
    private record PassengerShip(UUID seat, ServerSubLevel ship) {}
    /**
     * A plain HashMap shared across calls; only publish and reset change it.
     */
    private static final Map<UUID, PassengerShip> passengers = new HashMap<>();

    /**
     * Ships with no frame within 1024 blocks stay untagged. Calling publish again leaves an
     * existing tag alone, even if that window is no longer published; it only refreshes the saved
     * frame when the id matches.
     */
    public static void publish(ServerLevel level, List<Frame> frames) {
        // List.copyOf detaches the snapshot from the caller's list; rebase and throughGateway pass
        // lists they have just built and mutated.
        snapshot = new Snapshot(level, List.copyOf(frames), UniverseSavedData.get(level).celestialTick(level.getGameTime()));
        FlightBrakes.refresh(level.getServer());
        var onlinePassengers = new HashSet<UUID>();
        for (ServerPlayer player : level.players()) {
            onlinePassengers.add(player.getUUID());
            var current = ridden(player);
            var previous = passengers.get(player.getUUID());
            // Logs when the player was riding a known ship and now rides nothing or a different
            // ship. The comparison is by reference, so a new ship object counts as a change.
            if (previous != null && (current == null || current != previous.ship())) {
                StellarAscent.LOGGER.info(
                        "Spacecraft passenger changed: player={} previousShip={} removed={} previousSeat={} currentVehicle={} position={} shift={}",
                        player.getGameProfile().getName(),
                        previous.ship().getUniqueId(),
                        previous.ship().isRemoved(),
                        previous.seat(),
                        player.getVehicle(),
                        player.position(),
                        player.isShiftKeyDown()
                );
            }
            // Only riders are remembered, keyed by player and holding the seat entity's UUID with
            // the ship.
            if (current == null) passengers.remove(player.getUUID());
            else passengers.put(player.getUUID(), new PassengerShip(player.getVehicle().getUUID(), current));
        }
        // Drops every entry whose player is not in this level's player list. This covers players
        // who left and players in other levels.
        passengers.keySet().retainAll(onlinePassengers);

        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (var sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()
                    || CelestialProtection.protectedBody(ship)) continue;
            var data = ship.getUserDataTag();
            if (data != null && data.hasUUID(WINDOW)) {
                // A tagged ship only gets its stored StellarShipFrame refreshed from the matching
                // frame. The continue runs whether or not a match was found, so the tag is never
                // reassigned here.
                for (var frame : frames) if (frame.id.equals(data.getUUID(WINDOW))) {
                    data.put("StellarShipFrame", frame.frame.save());
                    break;
                }
                continue;
            }

            // Uses the center of mass transformed by the logical pose, i.e. the ship's scene-space
            // center.
            var center = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
            Frame nearest = null;
            // The squared limit is 1024², so a frame qualifies only when the ship lies strictly
            // closer than 1024 blocks in that frame's local space. On ties the earlier frame in
            // the list wins.
            double best = 1024.0D * 1024.0D;
            for (var frame : frames) {
                double distance = frame.frame.sceneToLocal(center).lengthSquared();
                if (distance < best) {
                    best = distance;
                    nearest = frame;
                }
            }
            // With no qualifying frame the ship stays untagged, so sendSnapshots skips it and
            // acceleration gives it no gravity.
            if (nearest == null) continue;
            // Ships without a tag get a fresh compound, which setUserDataTag then stores.
            if (data == null) data = new CompoundTag();
            data.putUUID(WINDOW, nearest.id);
            data.putInt("StellarAscentGravityOwner", nearest.planet);
            data.put("StellarShipFrame", nearest.frame.save());
            ship.setUserDataTag(data);
        }
    }

    public static boolean active(Level level) {
        return snapshot.level == level && !snapshot.frames.isEmpty();
    }

    /**
     * Inertial linear velocity and spin expressed in scene coordinates.
     */
    public record InertialMotion(Vector3d velocity, Vector3d angularVelocity) {}

    // Converts a ship-relative velocity and spin at a point into the planet's inertial motion.
    public static InertialMotion inertialMotion(
            ServerSubLevel ship,
            Vector3d localPoint,
            Vector3d linearVelocity,
            Vector3d angularVelocity
    ) {
        // The window id comes from the tag first. Otherwise it comes from a retained habitat whose
        // scene body is this ship. With neither, the input is returned unchanged, as copies.
        var data = ship.getUserDataTag();
        var id = data == null || !data.hasUUID(WINDOW) ? null : data.getUUID(WINDOW);
        if (id == null) for (var dimension : HugeWorldRuntime.retainedHabitats(ship.getLevel())) {
            if (dimension.scene().body() == ship) {
                id = dimension.id();
                break;
            }
        }
        if (id == null) {
            return new InertialMotion(new Vector3d(linearVelocity), new Vector3d(angularVelocity));
        }

        // A boosted frame keeps the plain relative motion.
        var frame = frame(ship.getLevel(), vec(localPoint), id);
        // frame returns null when the id is not in the snapshot, because a requested id never
        // falls back to the nearest frame.
        if (frame == null || frame.frame.boosted())
            return new InertialMotion(new Vector3d(linearVelocity), new Vector3d(angularVelocity));

        // Planet state is sampled at the current game time so its velocity matches this tick.
        var entry = UniverseRegistry.entry(frame.planet);
        var state = UniverseSavedData.get(ship.getLevel()).bodyNow(entry.system(), entry.body(), ship.getLevel().getGameTime());
        // Relative velocity and point go to AU space. OrbitalField combines them with the planet's
        // spin about its center and the planet's own velocity, and the frame's transport velocity
        // is added. The sum converts back to scene units; spin becomes omega rotated into the
        // scene plus the ship's own spin.
        var observer = vec(frame.frame.sceneToAU(localPoint));
        var cosmic = OrbitalField.inertialVelocity(
                vec(frame.frame.relativeVelocityToAU(linearVelocity)),
                frame.omega,
                observer.subtract(frame.center),
                CollisionPhysics.velocity(state))
                .add(vec(frame.frame.transportVelocity()));
        var scene = frame.frame.relativeVelocityToScene(vector(cosmic));
        return new InertialMotion(scene, frame.frame.cosmicToScene().transform(vector(frame.omega)).add(angularVelocity));
    }

    /**
     * Does nothing unless a snapshot for this level exists. Every tagged, live, unprotected ship
     * gets a frame packet. Contacts are gathered only when the tick is a multiple of 10, so ticks
     * 0, 10 and 20 qualify and 5 does not.
     */
    public static void sendSnapshots(ServerLevel level, int interpolationTick) {
        if (!active(level)) return;
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        boolean contacts = interpolationTick % 10 == 0;
        var distant = new ArrayList<DistantShipsPacket.Contact>();
        var activeShips = new HashSet<UUID>();
        for (var sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()
                    || CelestialProtection.protectedBody(ship)) continue;
            var data = ship.getUserDataTag();
            if (data == null || !data.hasUUID(WINDOW)) continue;
            activeShips.add(ship.getUniqueId());
            var handle = RigidBodyHandle.of(ship);
            var linearVelocity = handle.getLinearVelocity(new Vector3d());
            // At most 256 contacts per broadcast; later ships are left out of the list but still
            // get their frame packet.
            if (contacts && distant.size() < 256) {
                var frame = frame(level, vec(ship.logicalPose().position()), data.getUUID(WINDOW));
                if (frame != null) {
                    // Block bounds are inclusive, hence the +1. A plot from 0 to 9 on each axis
                    // has its center at 5.0 and a size of 10.
                    var bounds = ship.getPlot().getBoundingBox();
                    var center = ship.logicalPose().transformPosition(new Vector3d(
                            ((double) bounds.minX() + bounds.maxX() + 1) * .5D,
                            ((double) bounds.minY() + bounds.maxY() + 1) * .5D,
                            ((double) bounds.minZ() + bounds.maxZ() + 1) * .5D));
                    var entry = UniverseRegistry.entry(frame.planet);
                    var state = UniverseSavedData.get(level).bodyNow(entry.system(), entry.body(), level.getGameTime());
                    var position = vec(frame.frame.sceneToAU(center));
                    var velocity = OrbitalField.inertialVelocity(
                            vec(frame.frame.relativeVelocityToAU(linearVelocity)),
                            frame.omega,
                            position.subtract(frame.center),
                            CollisionPhysics.velocity(state))
                            .add(vec(frame.frame.transportVelocity()));
                    // Half the box diagonal. A 10×10×10 plot gives 0.5·√300 ≈ 8.66 blocks.
                    double radius = 0.5D * Math.sqrt(
                            Math.pow(bounds.maxX() - bounds.minX() + 1D, 2D)
                                    + Math.pow(bounds.maxY() - bounds.minY() + 1D, 2D)
                                    + Math.pow(bounds.maxZ() - bounds.minZ() + 1D, 2D));
                    // Surface height of the plot center in the frame's body coordinates.
                    double altitude = frame.frame.patch().surface().fromBody(
                            frame.frame.sceneToBody(center)).height();
                    // A ship is reported only when its lowest possible point is above 1040 blocks.
                    // For example, altitude 1100 with radius 8.66 gives about 1091, which is
                    // included.
                    if (altitude - radius > 1040.0D) {
                        distant.add(new DistantShipsPacket.Contact(
                                ship.getUniqueId(), entry.system(), position, velocity, radius));
                    }
                }
            }
            // A plain streaming packet: zero transfer, identity rotation, the false rebase flag
            // and zero deltas. Only rebase and throughGateway send true.
            var packet = new HugeShipFramePacket(
                    data.getUUID(WINDOW),
                    ship.getUniqueId(),
                    interpolationTick,
                    ship.logicalPose(),
                    new Vector3d(),
                    new Quaterniond(),
                    false,
                    linearVelocity,
                    handle.getAngularVelocity(new Vector3d()),
                    new Vector3d(),
                    new Vector3d(),
                    ShipCabinForces.sample(ship, linearVelocity)
            );
            // Recipients are players tracking the ship, riding it, or spacewalking near it.
            for (var player : level.players()) {
                if (ship.getTrackingPlayers().contains(player.getUUID())
                        || ridden(player) == ship
                        || HugeSpacewalk.nearbyShip(player) == ship) {
                    PacketDistributor.sendToPlayer(player, packet);
                }
            }
        }
        // Runs after the loop, so the set holds every tagged ship streamed in this level this
        // pass.
        ShipCabinForces.retain(activeShips);
        // On contact ticks the list goes to every player in the level, including when it is empty.
        if (contacts) {
            var packet = new DistantShipsPacket(distant);
            for (var player : level.players()) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * A null or untagged ship resolves to the nearest frame. A tagged ship resolves only to its
     * own frame, or null if that frame is not published.
     */
    public static Frame solarFrame(Level level, Vec3 point, ServerSubLevel ship) {
        var data = ship == null ? null : ship.getUserDataTag();
        return frame(level, point, data != null && data.hasUUID(WINDOW) ? data.getUUID(WINDOW) : null);
    }

    /**
     * Returns the published, already immutable list, or an empty one for another level.
     */
    public static List<Frame> frames(Level level) {
        return active(level) ? snapshot.frames : List.of();
    }

    /**
     * Returns the frame whose id equals requested as soon as it is met. A requested id that is
     * absent yields null rather than the nearest frame. With no id, the nearest frame in local
     * space wins, with no distance limit, unlike publish's 1024-block cap.
     */
    private static Frame frame(Level level, Vec3 point, UUID requested) {
        var data = snapshot;
        if (data.level != level) return null;
        Frame nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (var frame : data.frames) {
            if (requested != null && requested.equals(frame.id)) return frame;
            double distance = frame.frame.sceneToLocal(vector(point)).lengthSquared();
            if (distance < best) {
                best = distance;
                nearest = frame;
            }
        }
        return requested == null ? nearest : null;
    }

    /**
     * A ship locked by the Physics Staff gets no acceleration at all. Frameless ships get zero.
     * Protected ships get gravity without wind.
     */
    public static Vec3 acceleration(ServerSubLevel ship, Vec3 point, Vec3 velocity) {
        if (FlightBrakes.staffLocked(ship)) return Vec3.ZERO;

        var data = ship.getUserDataTag();
        var frame = frame(ship.getLevel(), point, data != null && data.hasUUID(WINDOW)
                ? data.getUUID(WINDOW) : null);
        var gravity = acceleration(frame, point, velocity);
        if (frame == null || CelestialProtection.protectedBody(ship)) return gravity;

        var bounds = ship.getPlot().getBoundingBox();
        // Sizes include the +1 for inclusive bounds. Area is the largest face: a 10×4×20 plot
        // gives max(40, 200, 80) = 200.
        double sx = bounds.maxX() - bounds.minX() + 1D, sy = bounds.maxY() - bounds.minY() + 1D, sz = bounds.maxZ() - bounds.minZ() + 1D;
        double area = Math.max(sx * sy, Math.max(sx * sz, sy * sz));
        return gravity.add(windAcceleration(frame, point, velocity, area, ship.getMassTracker().getMass(),
                snapshot.weatherTick));
    }

    // Wind drag on a ship, scaled by its largest face area, its mass and the air density, capped at 6.
    static Vec3 windAcceleration(Frame frame, Vec3 point, Vec3 velocity, double area, double mass, double weatherTick) {
        if (!Double.isFinite(area) || !Double.isFinite(mass) || mass <= 0.0D) return Vec3.ZERO;
        var surface = frame.frame.patch().surface();
        var local = frame.frame.sceneToBody(vector(point));
        var where = surface.fromBody(local);
        double density = pressure(frame, point);
        if (where.height() < -32.0D || density < 1.0e-3D) return Vec3.ZERO;

        // Samples weather at the point's body position and surface height. The sample is then
        // forced to strong wind while the saved strongWindUntil for this planet is later than the
        // current game time; that check needs the snapshot level to be a ServerLevel.
        var weather = PlanetWeather.sample(frame.environment, frame.temperature, surface.halfExtent(),
                local.x, local.y, local.z, where.height(), 0.8D, true, weatherTick);
        if (snapshot.level instanceof ServerLevel server)
            weather = PlanetWeather.forced(weather,
                    UniverseSavedData.get(server).strongWindUntil(frame.planet) > snapshot.level.getGameTime(),
                    false);
        if (weather.gale() <= 0.0D) return Vec3.ZERO;

        // Face-plane wind is mapped to a scene vector by transforming local plus wind to the scene
        // and subtracting the point. This carries the frame's full body-to-scene mapping. The up
        // vector is built the same way and normalized.
        var windBody = where.face().toBody(weather.windX(), 0.0D, weather.windZ());
        var windScene = frame.frame.bodyToScene(new Vector3d(local).add(windBody)).sub(vector(point));
        var up = frame.frame.bodyToScene(new Vector3d(local).add(where.face().toBody(0.0D, 1.0D, 0.0D)))
                .sub(vector(point)).normalize();
        // fma with -(v·up) removes the vertical part of the ship velocity, so only horizontal
        // motion offsets the wind.
        var relative = windScene.sub(vector(velocity).fma(-velocity.dot(vec(up)), up));
        // Coupling is min(0.8, 1.2·area/max(1, mass)), times density capped at 3, times gale. Area
        // 200 and mass 1000 give 0.24. With density 1 and gale 0.5 that is 0.12, so a 10 m/s wind
        // on a still ship gives 1.2.
        double response = Math.min(0.80D, area * 1.20D / Math.max(1.0D, mass))
                * Math.min(3.0D, density) * weather.gale();
        relative.mul(response);
        if (relative.length() > 6.0D) relative.normalize(6.0D);
        return vec(relative);
    }

    /**
     * Uses the nearest frame, or zero when nothing is published for this level.
     */
    public static Vec3 acceleration(Level level, Vec3 point, Vec3 velocity) {
        return acceleration(frame(level, point, null), point, velocity);
    }

    /**
     * preferredId is strict: an unpublished id yields zero rather than the nearest frame's
     * gravity.
     */
    public static Vec3 acceleration(Level level, Vec3 point, Vec3 velocity, UUID preferredId) {
        return acceleration(frame(level, point, preferredId), point, velocity);
    }

    /**
     * Zero for no frame or a boosted frame. Near the surface the pull is along the local face
     * axis; higher up it blends into the orbital field relative to the planet.
     */
    static Vec3 acceleration(Frame frame, Vec3 point, Vec3 velocity) {
        if (frame == null || frame.frame.boosted()) {
            return Vec3.ZERO;
        }
        var localPoint = frame.frame.sceneToBody(vector(point));
        var surface = frame.frame.patch().surface();
        double altitude = surface.fromBody(localPoint).height();
        // Gravity points along the face's -y, flipped to +y where InteriorLayers.nether reports
        // the altitude. Only the rotation is applied before normalizing, so frame scale does not
        // affect the direction.
        var local = surface.fromBody(localPoint).face()
                .toBody(0.0D, InteriorLayers.nether(altitude) ? 1.0D : -1.0D, 0.0D);
        var scene = frame.frame.bodyToSceneRotation().transform(new Vector3d(local)).normalize();
        double half = surface.halfExtent();
        // 32 m/s² at the cube radius, falling off with the inverse square of the radius above it.
        double shellFactor = Math.pow(half / Math.max(half, half + altitude), 2.0D);
        var gravity = vec(scene.mul(32.0D * shellFactor
                * InteriorLayers.gravity(surface.fromBody(localPoint), half, frame.gravity)));

        // Blend from surface gravity to the orbital field between 256 and 4352 blocks of altitude.
        double blend = Math.clamp((altitude - 256.0D) / 4096.0D, 0.0D, 1.0D);
        // Below 256 blocks the orbital field is not evaluated at all.
        if (blend == 0.0D) return gravity;

        var observerAU = vec(frame.frame.sceneToAU(vector(point)));
        var velocityAU = vec(frame.frame.relativeVelocityToAU(vector(velocity)));
        // The field minus the planet center's acceleration leaves the pull relative to the planet.
        // rotatingAcceleration then adds the spin terms from omega, the offset from the center and
        // the AU velocity.
        var cosmic = OrbitalField.rotatingAcceleration(
                frame.field.acceleration(observerAU, frame.age).subtract(frame.centerAcceleration),
                frame.omega,
                observerAU.subtract(frame.center),
                velocityAU);
        var retained = vec(frame.frame.relativeVelocityToScene(vector(cosmic)));
        // Smoothstep weight: at altitude 2304 blend is 0.5, which gives weight 0.5. At 1280 blend
        // is 0.25, which gives 0.0625·2.5 ≈ 0.156.
        return gravity.lerp(retained, blend * blend * (3.0D - 2.0D * blend));
    }

    /**
     * Air density at a point from the nearest frame; 0 when none.
     */
    public static double pressure(Level level, Vec3 point) {
        return pressure(level, point, null);
    }

    /**
     * False when no frame resolves; otherwise the surface height decides through CabinEnvironment.
     */
    public static boolean surfaceMovement(Level level, Vec3 point, UUID preferredId, boolean spacewalking) {
        var frame = frame(level, point, preferredId);
        if (frame == null) return false;
        var local = frame.frame.patch().surface()
                .fromBody(frame.frame.sceneToBody(vector(point))).height();
        return CabinEnvironment.surfaceMovement(local, spacewalking);
    }

    /**
     * 0 for a missing frame, which covers an unpublished preferredId.
     */
    public static double pressure(Level level, Vec3 point, UUID preferredId) {
        var frame = frame(level, point, preferredId);
        if (frame == null) return 0.0D;
        return pressure(frame, point);
    }

    /**
     * NaN, not 0, marks a ship with no window or an unpublished one, so callers can tell "no
     * frame" apart from vacuum.
     */
    public static double pressure(ServerSubLevel ship) {
        var data = ship.getUserDataTag();
        if (data == null || !data.hasUUID(WINDOW)) return Double.NaN;
        var point = vec(ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())));
        var frame = frame(ship.getLevel(), point, data.getUUID(WINDOW));
        return frame == null ? Double.NaN : pressure(frame, point);
    }

    static double pressure(Frame frame, Vec3 point) {
        double altitude = frame.frame.patch().surface().fromBody(
                frame.frame.sceneToBody(vector(point))).height();
        // No atmosphere below the End layer.
        if (altitude < InteriorLayers.END_BASE - 16) return 0.0D;
        // Density uses the atmospheric gravity, not the surface gravity factor, together with the
        // frame's environment, temperature and halfExtent.
        return AtmosphereModel.density(frame.environment, frame.atmosphericGravity,
                frame.temperature, altitude, frame.frame.patch().surface().halfExtent());
    }

    /**
     * The sub-level containing the player's vehicle, or null when it is removed, protected, not a
     * server sub-level, or there is no vehicle.
     */
    public static ServerSubLevel ridden(ServerPlayer player) {
        var vehicle = player.getVehicle();
        if (vehicle == null) return null;
        var sub = Sable.HELPER.getContaining(vehicle);
        return sub instanceof ServerSubLevel ship
                && !ship.isRemoved()
                && !CelestialProtection.protectedBody(ship) ? ship : null;
    }

    /**
     * Spacewalkers always count. Otherwise it requires the huge world format and an occupied ship
     * that carries a window tag.
     */
    public static boolean usesNativePassengerGrid(ServerPlayer player) {
        if (HugeSpacewalk.active(player)) return true;
        if (!HugeWorldFormat.enabled(player.serverLevel())) return false;
        var ship = occupied(player);
        var data = ship == null ? null : ship.getUserDataTag();
        return data != null && data.hasUUID(WINDOW);
    }

    /**
     * Returns a new mutable list of live, unprotected ships tagged with this id, empty when there
     * are none or the level has no container.
     */
    public static List<ServerSubLevel> ships(ServerLevel level, UUID id) {
        var result = new ArrayList<ServerSubLevel>();
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return result;
        for (var sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()
                    || CelestialProtection.protectedBody(ship)) continue;
            var data = ship.getUserDataTag();
            if (data != null && data.hasUUID(WINDOW) && data.getUUID(WINDOW).equals(id)) result.add(ship);
        }
        return result;
    }

    /**
     * Resolves in a fixed order: a pending ShipPassengers ship, the ridden ship, then the
     * spacewalk cabin's nearby ship. The last fallback is a tracked or vehicle sub-level tagged
     * with the player's current frame that has the player inside its cabin in ship-local
     * coordinates.
     */
    public static ServerSubLevel occupied(ServerPlayer player) {
        var pending = ShipPassengers.pendingShip(player);
        if (pending != null) return pending;
        var ridden = ridden(player);
        if (ridden != null) return ridden;
        if (HugeSpacewalk.cabin(player)) return HugeSpacewalk.nearbyShip(player);

        var tracked = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        if (!(tracked instanceof ServerSubLevel ship)
                || ship.isRemoved()
                || CelestialProtection.protectedBody(ship)) return null;
        var data = ship.getUserDataTag();
        if (data == null || !data.hasUUID(WINDOW)
                || !data.getUUID(WINDOW).equals(HugeWorldRuntime.frameId(player))) return null;
        // The player position is taken into ship-local coordinates through the inverse of the
        // logical pose before the cabin test.
        return ShipCabin.inside(ship, ship.logicalPose().transformPositionInverse(player.position()))
                ? ship : null;
    }

    // Prefers the physics handle's velocity, falling back to the last recorded one.
    public static Vector3d flightVelocity(ServerSubLevel ship) {
        var handle = RigidBodyHandle.of(ship);
        return handle != null && handle.isValid() ? handle.getLinearVelocity(new Vector3d()) : new Vector3d(ship.latestLinearVelocity);
    }

    /**
     * Skipped for an invalid handle, a non-positive timestep, protected bodies or Staff-locked
     * ships. Deflection runs before terrain contact on each call.
     */
    public static void contactStep(ServerSubLevel ship, RigidBodyHandle handle, double deltaTime) {
        if (!handle.isValid() || deltaTime <= 0.0D) return;
        if (CelestialProtection.protectedBody(ship) || FlightBrakes.staffLocked(ship)) return;
        DeflectionRuntime.step(ship, handle, deltaTime);
        ShipTerrainContact.step(ship, handle, deltaTime);
    }

    /**
     * Without a root, every ship tagged from is moved.
     */
    public static void rebase(ServerLevel level, UUID from, UUID to, HugeSurfaceFrame oldFrame,
            HugeSurfaceFrame newFrame) {
        rebase(level, from, to, oldFrame, newFrame, null);
    }

    /**
     * With a root, only the root and its unprotected connected chain move; other ships tagged from
     * keep the old frame.
     */
    public static void rebase(ServerLevel level, UUID from, UUID to, HugeSurfaceFrame oldFrame,
            HugeSurfaceFrame newFrame, ServerSubLevel root) {
        var moving = new HashSet<ServerSubLevel>();
        if (root != null) {
            moving.add(root);
            for (var sub : SubLevelHelper.getConnectedChain(root)) {
                if (sub instanceof ServerSubLevel ship && !CelestialProtection.protectedBody(ship)) {
                    moving.add(ship);
                }
            }
        }
        // The rotation from old scene axes to new scene axes, going through cosmic space. It turns
        // orientations and velocities, while transferTo maps positions.
        var delta = newFrame.cosmicToScene().mul(oldFrame.sceneToCosmic());

        // Publish the new frame alongside the existing ones when the old one is known.
        var snapshot = HugeShipPhysics.snapshot;
        // The local copy of the snapshot keeps the lambda on one consistent view. Nothing is
        // published unless the snapshot is for this level and contains from; a frame already
        // published as to is replaced. publish also runs its passenger and tagging pass.
        if (snapshot.level == level)
            snapshot.frames.stream().filter(f -> f.id.equals(from)).findFirst().ifPresent(source -> {
                var frames = new ArrayList<>(snapshot.frames);
                frames.removeIf(existing -> existing.id.equals(to));
                // The planet index is the surface body id cast to int.
                int planet = (int) newFrame.patch().surface().body();
                var entry = UniverseRegistry.entry(planet);
                var saved = UniverseSavedData.get(level);
                var state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
                frames.add(new Frame(
                        to,
                        planet,
                        newFrame,
                        saved.flightField(entry.system()),
                        saved.age(level.getGameTime()),
                        CollisionPhysics.position(state),
                        HugePlanetDynamics.angularVelocity(level, planet),
                        UniverseRegistry.surfaceGravity(planet),
                        StellarClimate.gravity(entry.spec()),
                        PlanetEnvironment.of(entry.spec()),
                        StellarClimate.temperature(saved, entry)));
                publish(level, frames);
            });

        for (var ship : ships(level, from)) {
            if (root != null && !moving.contains(ship)) continue;
            var body = RigidBodyHandle.of(ship);
            if (body == null || !body.isValid()) continue;
            // Position goes through transferTo. Orientation and velocities are pre-rotated by
            // delta, and the difference of transport velocities is added in the new scene's units.
            var bodyPosition = oldFrame.transferTo(newFrame, ship.logicalPose().position());
            var bodyOrientation = new Quaterniond(delta).mul(ship.logicalPose().orientation());
            var oldLinearVelocity = body.getLinearVelocity(new Vector3d());
            var oldAngularVelocity = body.getAngularVelocity(new Vector3d());
            var currentLinearVelocity = new Quaterniond(delta).transform(new Vector3d(oldLinearVelocity));
            currentLinearVelocity.add(newFrame.relativeVelocityToScene(
                    oldFrame.transportVelocity().sub(newFrame.transportVelocity())));
            var currentAngularVelocity = new Quaterniond(delta).transform(new Vector3d(oldAngularVelocity));

            // Changing body or remote state: carry over the orbital velocity and spin difference.
            if (oldFrame.patch().surface().body() != newFrame.patch().surface().body()
                    || oldFrame.patch().remote() != newFrame.patch().remote()) {
                var saved = UniverseSavedData.get(level);
                var oldEntry = UniverseRegistry.entry((int) oldFrame.patch().surface().body());
                var newEntry = UniverseRegistry.entry((int) newFrame.patch().surface().body());
                var oldState = saved.bodyNow(oldEntry.system(), oldEntry.body(), level.getGameTime());
                var newState = saved.bodyNow(newEntry.system(), newEntry.body(), level.getGameTime());
                var cosmic = vec(oldFrame.sceneToAU(ship.logicalPose().position()));
                var oldOmega = oldFrame.patch().remote() ? Vec3.ZERO
                        : HugePlanetDynamics.angularVelocity(level, oldEntry.planet());
                var newOmega = newFrame.patch().remote() ? Vec3.ZERO
                        : HugePlanetDynamics.angularVelocity(level, newEntry.planet());
                // The shift is the old body's velocity at the point (center velocity plus
                // omega×offset) minus the new body's. Moving from a spinning planet to a remote
                // patch zeroes newOmega, so surface rotation is kept as linear velocity and
                // oldOmega is added to the spin.
                var shift = CollisionPhysics.velocity(oldState)
                        .add(oldOmega.cross(cosmic.subtract(CollisionPhysics.position(oldState))))
                        .subtract(CollisionPhysics.velocity(newState))
                        .subtract(newOmega.cross(cosmic.subtract(CollisionPhysics.position(newState))));
                currentLinearVelocity.add(newFrame.relativeVelocityToScene(vector(shift)));
                currentAngularVelocity.add(newFrame.cosmicToScene().transform(vector(oldOmega.subtract(newOmega))));
            }

            // Release a Staff lock during the move, rebase the Staff and restore the lock afterwards.
            var staffHandler = PhysicsStaffServerHandler.get(level);
            boolean staffLocked = staffHandler.isLocked(ship);
            if (staffLocked) staffHandler.removeLock(ship);
            ((StaffFrameBridge) staffHandler).stellarAscent$rebaseStaff(ship, delta);
            body.teleport(bodyPosition, bodyOrientation);
            // The logical pose is set to the teleported pose, then the last pose and bounds are
            // refreshed from it.
            ship.logicalPose().position().set(bodyPosition);
            ship.logicalPose().orientation().set(bodyOrientation);
            ship.updateLastPose();
            ship.updateBoundingBox();
            ship.forceUpdateGlobalBounds();
            // Apply the velocity change as a delta.
            body.addLinearAndAngularVelocity(
                    new Vector3d(currentLinearVelocity).sub(oldLinearVelocity),
                    new Vector3d(currentAngularVelocity).sub(oldAngularVelocity));

            // The lock is restored, and the recorded velocities are zeroed to match a held ship.
            if (staffLocked) {
                staffHandler.toggleLock(ship.getUniqueId());
                currentLinearVelocity.zero();
                currentAngularVelocity.zero();
            }
            ship.latestLinearVelocity.set(currentLinearVelocity);
            ship.latestAngularVelocity.set(currentAngularVelocity);
            // ships returns only tagged ships, so the tag exists here; the tag, saved frame and
            // gravity owner all switch to the new frame.
            ship.getUserDataTag().putUUID(WINDOW, to);
            ship.getUserDataTag().put("StellarShipFrame", newFrame.save());
            ship.getUserDataTag().putInt("StellarAscentGravityOwner",
                    (int) newFrame.patch().surface().body());

            int tick = SubLevelContainer.getContainer(level).trackingSystem().getInterpolationTick();
            // transfer is where the old origin lands, i.e. the translation part. The deltas
            // exclude the plain delta rotation, leaving only the transport and orbital
            // contribution.
            var transfer = oldFrame.transferTo(newFrame, new Vector3d());
            var linearDelta = new Vector3d(currentLinearVelocity).sub(new Quaterniond(delta).transform(new Vector3d(oldLinearVelocity)));
            var angularDelta = new Vector3d(currentAngularVelocity).sub(new Quaterniond(delta).transform(new Vector3d(oldAngularVelocity)));
            ThrusterAutopilot.rebase(ship, oldFrame, newFrame);
            ShipCabinForces.rebase(ship, delta, linearDelta);
            var packet = new HugeShipFramePacket(
                    to, ship.getUniqueId(), tick, ship.logicalPose(), transfer, delta, true,
                    currentLinearVelocity, currentAngularVelocity, linearDelta, angularDelta,
                    ShipCabinForces.sample(ship, currentLinearVelocity));
            // Recipients match sendSnapshots: trackers, riders and nearby spacewalkers.
            for (var player : level.players()) {
                if (ship.getTrackingPlayers().contains(player.getUUID())
                        || ridden(player) == ship
                        || HugeSpacewalk.nearbyShip(player) == ship) {
                    PacketDistributor.sendToPlayer(player, packet);
                }
            }
        }

        // Items are rebased once with a null ship when no root is given; otherwise once per moving
        // ship, together with CabinEntityForces.rebaseCargo.
        if (root == null) {
            SpaceItemMotion.rebase(level, from, to, oldFrame, newFrame, null);
        } else {
            for (var ship : moving) {
                SpaceItemMotion.rebase(level, from, to, oldFrame, newFrame, ship);
                CabinEntityForces.rebaseCargo(ship, oldFrame, newFrame);
            }
        }
    }

    /**
     * Same as the full overload with zero extra velocity and spin.
     */
    public static boolean throughGateway(ServerSubLevel ship, HugeWorldRuntime.Habitat target,
                                         Quaterniond rotation, Vector3d translation) {
        return throughGateway(ship, target, rotation, translation, new Vector3d(), new Vector3d());
    }

    // Moves a ship into the target window's frame, applying the rotation and the extra velocity and spin.
    public static boolean throughGateway(ServerSubLevel ship, HugeWorldRuntime.Habitat target,
                                         Quaterniond rotation, Vector3d translation,
                                         Vector3d transportVelocity, Vector3d transportAngular) {
        // Returns false without changes for a missing or invalid body or a protected ship.
        var body = RigidBodyHandle.of(ship);
        if (body == null || !body.isValid()) return false;
        if (CelestialProtection.protectedBody(ship)) return false;

        var level = ship.getLevel();
        var entry = UniverseRegistry.entry(target.planet());
        var saved = UniverseSavedData.get(level);
        var state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
        // Publish the destination frame right away.
        var frames = new ArrayList<>(snapshot.level == level ? snapshot.frames : List.<Frame>of());
        frames.removeIf(frame -> frame.id.equals(target.id()));
        frames.add(new Frame(target.id(), target.planet(), target.frame(), saved.flightField(entry.system()),
                saved.age(level.getGameTime()), CollisionPhysics.position(state),
                HugePlanetDynamics.angularVelocity(level, target.planet()),
                UniverseRegistry.surfaceGravity(target.planet()),
                StellarClimate.gravity(entry.spec()),
                PlanetEnvironment.of(entry.spec()),
                StellarClimate.temperature(saved, entry)));
        publish(level, frames);

        // Unlike rebase, no orbital shift is computed: velocity is rotation·old plus
        // transportVelocity, and spin likewise.
        var oldV = body.getLinearVelocity(new Vector3d());
        var oldW = body.getAngularVelocity(new Vector3d());
        var newV = rotation.transform(new Vector3d(oldV));
        newV.add(transportVelocity);
        var newW = rotation.transform(new Vector3d(oldW));
        newW.add(transportAngular);
        var pose = ShipPoseRebase.transform(ship.logicalPose(), translation, rotation);
        var staff = PhysicsStaffServerHandler.get(level);
        boolean locked = staff.isLocked(ship);
        if (locked) staff.removeLock(ship);
        ((StaffFrameBridge) staff).stellarAscent$rebaseStaff(ship, rotation);
        body.teleport(pose.position(), pose.orientation());
        ship.logicalPose().set(pose);
        ship.updateLastPose();
        ship.updateBoundingBox();
        ship.forceUpdateGlobalBounds();
        body.addLinearAndAngularVelocity(new Vector3d(newV).sub(oldV), new Vector3d(newW).sub(oldW));
        if (locked) {
            staff.toggleLock(ship.getUniqueId());
            newV.zero();
            newW.zero();
        }
        ship.latestLinearVelocity.set(newV);
        ship.latestAngularVelocity.set(newW);
        // StellarShipFrame is not written here; publish writes it on a later call once the tag
        // names a published frame.
        var data = ship.getUserDataTag();
        if (data == null) data = new CompoundTag();
        data.putUUID(WINDOW, target.id());
        data.putInt("StellarAscentGravityOwner", target.planet());
        ship.setUserDataTag(data);
        // transportVelocity plays the role of the linear delta that rebase passes to
        // ShipCabinForces.
        ShipCabinForces.rebase(ship, rotation, transportVelocity);

        int tick = SubLevelContainer.getContainer(level).trackingSystem().getInterpolationTick();
        var packet = new HugeShipFramePacket(
                target.id(), ship.getUniqueId(), tick, ship.logicalPose(), translation, rotation,
                true, newV, newW, transportVelocity, transportAngular,
                ShipCabinForces.sample(ship, newV));
        // Recipients here are trackers and players whose occupied ship is this one, not the rider
        // and spacewalk test used by rebase.
        for (var player : level.players()) {
            if (ship.getTrackingPlayers().contains(player.getUUID()) || occupied(player) == ship) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
        return true;
    }

    // Converts a velocity at a point from one surface frame to another.
    public static Vec3 transferVelocity(ServerLevel level, HugeSurfaceFrame oldFrame,
                                        HugeSurfaceFrame newFrame, Vec3 point, Vec3 velocity) {
        // The same velocity steps rebase applies to a ship, done for one point with no teleport,
        // tag or packet.
        var result = newFrame.cosmicToScene().mul(oldFrame.sceneToCosmic())
                .transform(vector(velocity));
        result.add(newFrame.relativeVelocityToScene(
                oldFrame.transportVelocity().sub(newFrame.transportVelocity())));
        if (oldFrame.patch().surface().body() != newFrame.patch().surface().body()
                || oldFrame.patch().remote() != newFrame.patch().remote()) {
            var saved = UniverseSavedData.get(level);
            var oldEntry = UniverseRegistry.entry((int) oldFrame.patch().surface().body());
            var newEntry = UniverseRegistry.entry((int) newFrame.patch().surface().body());
            var oldState = saved.bodyNow(oldEntry.system(), oldEntry.body(), level.getGameTime());
            var newState = saved.bodyNow(newEntry.system(), newEntry.body(), level.getGameTime());
            var cosmic = vec(oldFrame.sceneToAU(vector(point)));
            var shift = CollisionPhysics.velocity(oldState)
                    .add((oldFrame.patch().remote() ? Vec3.ZERO
                            : HugePlanetDynamics.angularVelocity(level, oldEntry.planet()))
                            .cross(cosmic.subtract(CollisionPhysics.position(oldState))))
                    .subtract(CollisionPhysics.velocity(newState))
                    .subtract((newFrame.patch().remote() ? Vec3.ZERO
                            : HugePlanetDynamics.angularVelocity(level, newEntry.planet()))
                            .cross(cosmic.subtract(CollisionPhysics.position(newState))));
            result.add(newFrame.relativeVelocityToScene(vector(shift)));
        }
        return vec(result);
    }

    /**
     * Clears the snapshot, so active is false everywhere. It also clears the passenger map and the
     * per-ship state of the listed helpers.
     */
    public static void reset() {
        snapshot = new Snapshot(null, List.of(), 0.0D);
        passengers.clear();
        ShipTerrainContact.clear();
        HugeSpacewalk.reset();
        ShipCabinForces.reset();
        NativeSceneIsolation.reset();
    }

    /**
     * Returns a new object, so in-place JOML operations such as sub, mul and normalize never touch
     * the caller's value.
     */
    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    /**
     * Copies into a new immutable Vec3.
     */
    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }

    private HugeShipPhysics() {}
}
