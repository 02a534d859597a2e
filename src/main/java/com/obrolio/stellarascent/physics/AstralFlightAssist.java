/*
 * Steers ship-mounted flight consoles toward a chosen planet, beacon, discovery or coordinate
 * point, once per server tick. The tick handler prunes the static LOADED registries and ticks the
 * live redstone timers. It then wraps all pilot work between ThrusterAutopilot.begin() and end(),
 * connecting each wired pilot and handing it three control vectors. For each console, resolve
 * picks a destination, measures the ship's velocity against the target's own motion, writes
 * readouts back onto the console, and returns a Guidance carrying a desired displacement, a
 * relative velocity and a frame-corrected acceleration. When the server stops, the stop handler
 * empties the shared static state.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.RedstoneTimerBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.navigation.DiscoveryNavigation;
import com.obrolio.stellarascent.world.navigation.NavigationControls;
import com.obrolio.stellarascent.world.navigation.NavigationReadout;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Resolves waypoint intent in the cosmic frame.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class AstralFlightAssist {
    private AstralFlightAssist() {
    }

    /**
     * Runs every wired pilot once per server tick and feeds its guidance
     * into the thruster autopilot.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Pilots are driven only when their block entity sits in this overworld level; the loop
        // below skips every other pilot.
        ServerLevel level = event.getServer().overworld();
        // Drop pilots and timers that are no longer live.
        AstralFlightAssistBlockEntity.LOADED
                .removeIf(entity -> !PilotResidence.live(entity));
        FlightBrakeBlockEntity.LOADED
                .removeIf(entity -> !PilotResidence.live(entity));
        // Iterating a copy lets dead timers be removed from LOADED inside the loop without
        // changing the collection being iterated.
        for (RedstoneTimerBlockEntity timer : List.copyOf(
                RedstoneTimerBlockEntity.LOADED)) {
            if (PilotResidence.live(timer)) timer.tick();
            else RedstoneTimerBlockEntity.LOADED.remove(timer);
        }
        // begin() must run before any connect or control call this tick, and end() at the bottom
        // closes the pass; FlightBrakes.refresh also runs inside that bracket.
        ThrusterAutopilot.begin();
        FlightBrakes.refresh(event.getServer());
        // The combined list is built after pruning, so it holds only pilots that were live at the
        // start of this tick.
        ArrayList<WiredPilot> pilots = new ArrayList<>();
        // Refresh redstone inputs before ordering the pilots.
        for (AstralFlightAssistBlockEntity gate
                : AstralFlightAssistBlockEntity.LOADED) {
            gate.refreshRedstone();
        }
        pilots.addAll(AstralFlightAssistBlockEntity.LOADED);
        pilots.addAll(FlightBrakeBlockEntity.LOADED);
        // Autopilots first, then by block position.
        pilots.sort(Comparator.<WiredPilot, Boolean>comparing(pilot ->
                        !pilot.autopilot())
                .thenComparingLong(pilot -> pilot.getBlockPos().asLong()));
        // Sorting on !autopilot() puts autopilot pilots first, because false orders before true.
        // Ties are broken by the packed block position, so the same set of pilots is processed in
        // the same order every tick.
        for (WiredPilot pilot : pilots) {
            if (pilot.getLevel() != level) continue;
            // Every pilot in this level is connected, even one that gets no control call below.
            ThrusterAutopilot.connect(pilot);
            // Brakes never resolve a target. On a present, unprotected sub-level they are given
            // all-zero offset, velocity and acceleration.
            if (pilot instanceof FlightBrakeBlockEntity brake) {
                SubLevel containing = Sable.HELPER.getContaining(brake);
                if (containing instanceof ServerSubLevel body
                        && !body.isRemoved()
                        && !CelestialProtection.protectedBody(body)) {
                    ThrusterAutopilot.control(brake, body,
                            new Vector3d(), new Vector3d(), new Vector3d());
                }
                continue;
            }
            // The cast cannot fail, because pilots holds only entries from the two LOADED lists
            // and brakes were handled above.
            AstralFlightAssistBlockEntity gate =
                    (AstralFlightAssistBlockEntity) pilot;
            // No program selected: clear the console readout.
            if (!gate.headingHold() && gate.targetPlanet() < 0
                    && gate.coordinates() == null
                    && gate.targetBeacon() == null
                    && gate.targetDiscovery().isBlank()) {
                gate.arrival(false, 0.0);
                gate.visual(false, null, 0.0, 0.0);
                continue;
            }
            // A console that is not carried by a live, unprotected server sub-level has nothing to
            // steer, so its readout is cleared.
            SubLevel containing = Sable.HELPER.getContaining(gate);
            if (!(containing instanceof ServerSubLevel body) || body.isRemoved()
                    || CelestialProtection.protectedBody(body)) {
                gate.arrival(false, 0.0);
                gate.visual(false, null, 0.0, 0.0);
                continue;
            }
            // Heading hold still runs resolve for its telemetry and arrival side effects, but it
            // discards the Guidance and sends zero vectors.
            if (gate.headingHold()) {
                resolve(gate, body, RigidBodyHandle.of(body));
                ThrusterAutopilot.control(gate, body, new Vector3d(),
                        new Vector3d(), new Vector3d());
                continue;
            }
            Guidance guidance = resolve(gate, body, RigidBodyHandle.of(body));
            // A null result means resolve found no usable target or frame, so this pilot gets no
            // control call this tick.
            if (guidance == null) continue;
            ThrusterAutopilot.control(gate, body, guidance.offset(),
                    guidance.relative(), guidance.gravity());
        }
        ThrusterAutopilot.end();
    }

    /**
     * Runs resolve only for its effects on the console readout; the computed Guidance is dropped.
     */
    public static void step(AstralFlightAssistBlockEntity gate, ServerSubLevel ship,
            RigidBodyHandle handle) {
        resolve(gate, ship, handle);
    }

    public static void step(ServerSubLevel ship, RigidBodyHandle handle, double step) {
    }

    /**
     * Returns null when no destination or frame can be resolved, and on most of those paths it
     * first clears the arrival and visual state. Otherwise it writes telemetry to the console and
     * builds the guidance vectors.
     */
    private static Guidance resolve(AstralFlightAssistBlockEntity gate,
            ServerSubLevel ship, RigidBodyHandle handle) {
        // The target check is repeated here because step calls resolve directly with its own
        // handle, bypassing the checks in tick.
        if (ship.isRemoved() || handle == null || !handle.isValid()
                || gate.targetPlanet() < 0 && gate.coordinates() == null
                && gate.targetBeacon() == null && gate.targetDiscovery().isBlank()) {
            gate.arrival(false, 0.0);
            gate.visual(false, null, 0.0, 0.0);
            return null;
        }
        if (CelestialProtection.protectedBody(ship)) {
            gate.arrival(false, 0.0);
            gate.visual(false, null, 0.0, 0.0);
            return null;
        }
        // A selected planet must be known to this console.
        if (gate.targetPlanet() >= 0 && !NavigationControls.knownBody(
                gate.discoveries(), gate.targetPlanet())) {
            gate.arrival(false, 0.0);
            gate.visual(false, null, 0.0, 0.0);
            return null;
        }
        // A blank discovery id means no discovery target. A non-blank id that fails to resolve for
        // this sector and game time stops guidance below.
        DiscoveryNavigation.Target discovery = gate.targetDiscovery().isBlank()
                ? null : DiscoveryNavigation.resolve(UniverseSavedData.get(ship.getLevel()),
                gate.discoveries(), gate.targetDiscovery(),
                SpaceNavigation.sector(ship), ship.getLevel().getGameTime());
        if (!gate.targetDiscovery().isBlank() && discovery == null) {
            gate.arrival(false, 0.0);
            gate.visual(false, null, 0.0, 0.0);
            return null;
        }
        // Discovery and coordinate targets take priority over the planet id.
        SpaceCoordinates destination = discovery == null
                ? gate.coordinates() : discovery.coordinates();
        // A selected beacon overrides both discovery and coordinate destinations, because
        // destination is reassigned from the registry.
        if (gate.targetBeacon() != null) {
            // Re-register a loaded beacon before reading its entry.
            StellarBeaconSavedData registry =
                    StellarBeaconSavedData.get(ship.getLevel());
            StellarBeaconBlockEntity liveBeacon =
                    StellarBeaconBlockEntity.loaded(gate.targetBeacon());
            if (liveBeacon != null && liveBeacon.getLevel() == ship.getLevel())
                liveBeacon.register(ship.getLevel());
            StellarBeaconSavedData.Entry beacon =
                    registry.entry(gate.targetBeacon());
            // A missing or inactive beacon ends guidance instead of falling back to another
            // target.
            if (beacon == null || !beacon.active()) {
                gate.arrival(false, 0.0);
                gate.visual(false, null, 0.0, 0.0);
                return null;
            }
            destination = registry.target(ship.getLevel(), beacon.id());
            if (destination == null) {
                gate.arrival(false, 0.0);
                gate.visual(false, null, 0.0, 0.0);
                return null;
            }
        }
        // The planet id is used only when no discovery, coordinate or beacon destination was
        // found.
        if (destination == null) {
            if (!UniverseRegistry.valid(gate.targetPlanet())) return null;
            destination = SpaceNavigation.body(ship.getLevel(),
                    gate.targetPlanet());
        }
        Vector3d target = SpaceNavigation.targetInScene(ship, destination);
        if (target == null) {
            gate.arrival(false, 0.0);
            gate.visual(false, null, 0.0, 0.0);
            return null;
        }
        // Ship position is its center of mass carried into the scene by the logical pose.
        Vector3d position = ship.logicalPose()
                .transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
        // JOML sub works in place, so from here on target and offset are the same object, both
        // holding the vector from the ship to the destination.
        Vector3d offset = target.sub(position);
        Vector3d worldVelocity = handle.getLinearVelocity(new Vector3d());
        // relative starts as the ship's inertial velocity and is later reduced by the target's
        // velocity.
        Vector3d relative = HugeShipPhysics.inertialMotion(ship,
                position, worldVelocity,
                new Vector3d()).velocity();
        HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
        if (frame == null) return null;
        // A discovery supplies its own velocity; every other target starts at rest, and later
        // steps may overwrite that value.
        Vector3d targetVelocity = discovery == null ? new Vector3d()
                : new Vector3d(discovery.velocity().x,
                discovery.velocity().y, discovery.velocity().z);
        int gateTargetPlanet = gate.targetPlanet();
        // The beacon entry is read again so that its host planet, not the console's planet id,
        // decides which body's motion is matched.
        StellarBeaconSavedData.Entry selectedBeacon = gate.targetBeacon() == null
                ? null : StellarBeaconSavedData.get(ship.getLevel())
                .entry(gate.targetBeacon());
        if (selectedBeacon != null) {
            gateTargetPlanet = selectedBeacon.planet();
        }
        UniverseSavedData saved = UniverseSavedData.get(ship.getLevel());
        if (gateTargetPlanet >= 0 && UniverseRegistry.valid(gateTargetPlanet)) {
            // Match the target body's orbital velocity, plus the surface
            // spin velocity when the target is a beacon on that body.
            UniverseRegistry.Entry bodyEntry = UniverseRegistry.entry(gateTargetPlanet);
            // set, not add: the planet's sampled orbital velocity replaces any discovery velocity.
            OrbitalGravity.State sampled = saved.bodyNow(bodyEntry.system(), bodyEntry.body(),
                    ship.getLevel().getGameTime());
            targetVelocity.set(sampled.vx(), sampled.vy(), sampled.vz());
            if (selectedBeacon != null) {
                Vector3d selected = StellarBeaconSavedData.get(
                        ship.getLevel()).surfacePoint(selectedBeacon.id());
                if (selected != null) {
                    HugePlanetDynamics.orientation(ship.getLevel(), gateTargetPlanet,
                            ship.getLevel().getGameTime()).transform(selected);
                    Vec3 spin = HugePlanetDynamics.angularVelocity(ship.getLevel(),
                            gateTargetPlanet);
                    // Surface velocity is omega cross r, with r rotated into the planet's current
                    // orientation and divided by blocksPerAU, the same factor applied to surface
                    // points further down.
                    targetVelocity.add(new Vector3d(spin.x, spin.y, spin.z)
                            .cross(selected)
                            .div(WorldScale.HUGE.blocksPerAU()));
                }
            }
        }
        // A beacon carried by another sub-level: match that sub-level's
        // motion at the beacon's position.
        if (selectedBeacon != null && selectedBeacon.body() != null
                && StellarBeaconSavedData.get(ship.getLevel())
                .surfacePoint(selectedBeacon.id()) == null) {
            // Here targetVelocity is replaced outright by the carrying sub-level's point velocity
            // at the beacon block, converted by that sub-level's frame; if the sub-level is gone
            // or has no frame, the earlier value stays.
            ServerSubLevelContainer container = SubLevelContainer.getContainer(ship.getLevel());
            SubLevel source = container == null ? null
                    : container.getSubLevel(selectedBeacon.body());
            if (source instanceof ServerSubLevel moving && !moving.isRemoved()) {
                HugeSurfaceFrame sourceFrame = SpaceNavigation.frame(moving);
                if (sourceFrame != null) {
                    Vector3d blockPosition = new Vector3d(selectedBeacon.x(),
                            selectedBeacon.y(), selectedBeacon.z());
                    Vector3d scenePosition = moving.logicalPose()
                            .transformPosition(new Vector3d(blockPosition));
                    Vector3d scenePointVelocity = Sable.HELPER.getVelocity(ship.getLevel(),
                            moving, blockPosition, new Vector3d());
                    targetVelocity = sourceFrame.relativeVelocityToAU(
                            HugeShipPhysics.inertialMotion(moving, scenePosition,
                                    scenePointVelocity, new Vector3d()).velocity());
                }
            }
        }
        // Shift the target velocity into the ship's sector frame.
        if (destination.sector() != SpaceNavigation.sector(ship)) {
            // Worked example: if the destination sector's center moves at vx 3 and the ship
            // sector's center at vx 1, then 2 is added to targetVelocity.x.
            OrbitalGravity.State source = saved.center(destination.sector());
            OrbitalGravity.State destinationFrame = saved.center(SpaceNavigation.sector(ship));
            targetVelocity.add(source.vx() - destinationFrame.vx(),
                    source.vy() - destinationFrame.vy(),
                    source.vz() - destinationFrame.vz());
        }
        // Ship velocity relative to the target.
        relative.sub(frame.relativeVelocityToScene(targetVelocity));
        // A copy is taken because the ship-local rotation further down works in place, and
        // relative is still needed for the closing rate and the returned Guidance.
        Vector3d cosmicVelocity = new Vector3d(relative);
        // This straight-line scene distance feeds the pointing unit vector and, for planets, the
        // surface distance estimate.
        double targetDistance = offset.length();
        // Fall back to +Z when the target sits on the ship's position.
        Vector3d scenePointing = targetDistance > 1.0e-6
                ? new Vector3d(offset).div(targetDistance)
                : new Vector3d(0.0, 0.0, 1.0);
        // vector is the pointing direction in the ship's own axes, found by rotating with the
        // inverse of the ship's orientation.
        Vector3d vector = ship.logicalPose().orientation()
                .conjugate(new Quaterniond()).transform(new Vector3d(scenePointing));
        // The defaults describe a coordinate target. The beacon, discovery and planet branches
        // overwrite them, in that priority.
        String targetType = "coordinates";
        String targetName = "Coordinates";
        long targetSeed = 0L;
        int previewPlanet = -1;
        double surfaceDistance = targetDistance;
        DiscoveryData knownBodies = gate.discoveries();
        if (gate.targetBeacon() != null) {
            targetType = "beacon"; targetName = "Astral beacon";
        } else if (discovery != null) {
            // Discovery readout fields come from the console's stored record: the name, and the
            // seed under Scan.
            CompoundTag record = knownBodies.record(gate.targetDiscovery());
            targetType = DiscoveryNavigation.kind(record);
            targetName = record.getString("Name");
            targetSeed = record.getCompound("Scan").getLong("Seed");
        } else if (gate.targetPlanet() >= 0
                && UniverseRegistry.valid(gate.targetPlanet())) {
            previewPlanet = gate.targetPlanet();
            UniverseRegistry.Entry entry = UniverseRegistry.entry(previewPlanet);
            targetType = entry.spec().kind().name().toLowerCase(Locale.ROOT);
            targetSeed = entry.spec().terrainSeed();
            targetName = knownBodies.name(DiscoveryData
                    .body(entry.spec().id()), entry.spec().name());
            // The direction to the planet is expressed in the planet's rotating frame so that its
            // shape can be taken into account.
            Vector3d cosmicAxis = new Vector3d(scenePointing);
            Vector3d bodyAxis = HugePlanetDynamics.orientation(
                    ship.getLevel(), previewPlanet, ship.getLevel().getGameTime())
                    .conjugate().transform(frame.sceneToCosmic().transform(cosmicAxis));
            // spec is the largest absolute component of that axis; for example (0.6, 0, 0.8) gives
            // 0.8. It goes with the terrain half extent to NavigationReadout.surfaceDistance in
            // place of the raw center distance.
            double spec = Math.max(Math.abs(bodyAxis.x), Math.max(
                    Math.abs(bodyAxis.y), Math.abs(bodyAxis.z)));
            surfaceDistance = NavigationReadout.surfaceDistance(targetDistance,
                    HugeBody.terrain(entry.spec(), WorldScale.HUGE)
                            .halfExtent(), spec);
        }
        // The course is the ship's target-relative velocity in cosmic axes, used only for the
        // bearing and descent readouts.
        Vector3d course = frame.sceneToCosmic().transform(new Vector3d(cosmicVelocity));
        double horizontal = Math.hypot(course.x, course.z);
        // Worked example: course (1, 0, 0) gives 90 degrees, while (0, 0, -1) gives 0. Course (-1,
        // 0, 0) gives -90, which +360 and % 360 wrap to 270. Descent is the angle above the
        // horizontal plane, so (1, 1, 0) gives 45 degrees.
        double bearing = (Math.toDegrees(Math.atan2(course.x, -course.z)) + 360.0) % 360.0;
        double descent = Math.toDegrees(Math.atan2(course.y, horizontal));
        // This transform rotates cosmicVelocity in place, so it must stay after course has been
        // computed from it.
        Vector3d localCourse = ship.logicalPose().orientation()
                .conjugate(new Quaterniond()).transform(cosmicVelocity);
        gate.telemetry(localCourse, bearing, descent, surfaceDistance,
                targetType, targetName, targetSeed, previewPlanet);
        // surfaceDistance equals targetDistance except for planet targets, where it is the surface
        // estimate.
        gate.arrival(true, surfaceDistance);
        // The last argument is the closing rate: positive while the ship moves toward the target
        // relative to the target's own motion, and negative while receding.
        gate.visual(true, vector, targetDistance, relative.dot(scenePointing));
        // Stand-off distance kept from the target.
        double approachRadius = previewPlanet >= 0
                ? Math.max(512.0, HugeBody.terrain(UniverseRegistry.entry(previewPlanet)
                        .spec(), WorldScale.HUGE).halfExtent() * 0.02)
                : gate.targetBeacon() != null ? 24.0 : 0.0;
        // Planet example: a half extent of 100000 gives max(512, 2000) = 2000, and 10000 gives
        // 512; beacons use 24 and coordinates 0. A discovery overrides this: a Scan Radius of 40
        // gives max(24, 40 × 1.5 + 64) = 124, or 384 for a black hole.
        if (discovery != null) {
            CompoundTag discoveryRecord = knownBodies.record(gate.targetDiscovery());
            CompoundTag scan = discoveryRecord.getCompound("Scan");
            double visualRadius = scan.getDouble("Radius");
            approachRadius = Math.max(24.0, visualRadius
                    * (targetType.equals("black hole") ? 8.0 : 1.5) + 64.0);
        }
        // The arrival setting can only shrink the radius: an arrivalRange of 50 caps it at 48, and
        // any range below 2 gives 0.
        if (gate.arrivalEnabled()) {
            // Stop short of the configured arrival range.
            approachRadius = Math.min(approachRadius,
                    Math.max(0.0, gate.arrivalRange() - 2.0));
        }
        // In normal flight this points along the target direction, with a length equal to the
        // distance left beyond the stand-off radius; for example 3000 - 2000 = 1000, and it never
        // goes negative. While orbiting or impacting it is a copy of the full ship-to-target
        // vector, since target was changed in place.
        Vector3d lockedVelocity = (!gate.orbiting() && !gate.impacting())
                ? new Vector3d(scenePointing)
                .mul(Math.max(0.0, surfaceDistance - approachRadius))
                : new Vector3d(target);
        // The base acceleration is the scene orbital gravity sampled at the ship's position and
        // velocity.
        Vec3 sceneAcceleration = SceneOrbitalGravity.acceleration(ship,
                new Vec3(position.x, position.y, position.z), new Vec3(
                        worldVelocity.x, worldVelocity.y, worldVelocity.z));
        Vector3d acceleration = new Vector3d(sceneAcceleration.x,
                sceneAcceleration.y, sceneAcceleration.z);
        // Without a solar frame, only that raw gravity is returned.
        HugeShipPhysics.Frame solar = HugeShipPhysics.solarFrame(ship.getLevel(),
                new Vec3(position.x, position.y, position.z), ship);
        if (solar != null) {
            // Coriolis, centrifugal and frame acceleration terms.
            Vector3d omega = frame.cosmicToScene().transform(new Vector3d(solar.omega().x,
                    solar.omega().y, solar.omega().z));
            // radial is the ship's AU position relative to the solar center, carried back into
            // scene units; the Coriolis term uses worldVelocity, not the target-relative velocity.
            Vector3d radial = frame.relativeVelocityToScene(
                    new Vector3d(frame.sceneToAU(position))
                            .sub(solar.center().x, solar.center().y, solar.center().z));
            acceleration.add(new Vector3d(omega).cross(worldVelocity).mul(2.0))
                    .add(new Vector3d(omega).cross(new Vector3d(omega).cross(radial)));
            acceleration.add(frame.relativeVelocityToScene(new Vector3d(
                    solar.centerAcceleration().x, solar.centerAcceleration().y,
                    solar.centerAcceleration().z)));
            // Subtract the target's own field acceleration, sampled at the
            // body's center when a planet is selected.
            if (gateTargetPlanet >= 0 || discovery != null) {
                // By default the field is sampled at the destination point in AU; planet and
                // beacon-on-planet targets move the sample to the body's center when it can be
                // placed in the scene.
                Vector3d targetPoint = frame.sceneToAU(
                        new Vector3d(position).add(offset));
                if (gateTargetPlanet >= 0) {
                    Vector3d aimedCore = SpaceNavigation.targetInScene(ship,
                            SpaceNavigation.body(ship.getLevel(), gateTargetPlanet));
                    if (aimedCore != null) targetPoint = frame.sceneToAU(aimedCore);
                }
                Vec3 parentCurvature = solar.field().acceleration(
                        new Vec3(targetPoint.x, targetPoint.y, targetPoint.z), solar.age());
                Vector3d targetCurvature = new Vector3d(parentCurvature.x,
                        parentCurvature.y, parentCurvature.z);
                // Add the centripetal term for a beacon on a spinning planet.
                if (selectedBeacon != null && gateTargetPlanet >= 0) {
                    Vector3d local = StellarBeaconSavedData
                            .get(ship.getLevel()).surfacePoint(selectedBeacon.id());
                    if (local != null) {
                        HugePlanetDynamics.orientation(ship.getLevel(), gateTargetPlanet,
                                ship.getLevel().getGameTime()).transform(local);
                        local.div(WorldScale.HUGE.blocksPerAU());
                        Vec3 spin = HugePlanetDynamics.angularVelocity(
                                ship.getLevel(), gateTargetPlanet);
                        Vector3d omegaBody = new Vector3d(spin.x, spin.y, spin.z);
                        targetCurvature.add(new Vector3d(omegaBody)
                                .cross(new Vector3d(omegaBody).cross(local)));
                    }
                }
                // Subtracting the target's own field acceleration leaves the ship's acceleration
                // relative to the target's.
                acceleration.sub(frame.relativeVelocityToScene(targetCurvature));
            }
        }
        // relative is copied so that the record does not share the vector used above.
        return new Guidance(lockedVelocity, new Vector3d(relative), acceleration);
    }

    /**
     * offset holds the desired displacement, relative the ship's velocity against the target, and
     * gravity the corrected acceleration, in the argument order of ThrusterAutopilot.control.
     */
    private record Guidance(Vector3d offset, Vector3d relative, Vector3d gravity) {
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears the autopilot state and two static registries so that a later server start in the
        // same process begins without stale block entities.
        ThrusterAutopilot.reset();
        AstralFlightAssistBlockEntity.LOADED.clear();
        RedstoneTimerBlockEntity.LOADED.clear();
    }
}
