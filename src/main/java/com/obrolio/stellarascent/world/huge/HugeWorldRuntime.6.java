package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.HugeFlightDriftPacket;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Owns the huge-world terrain windows, per-player travellers and autonomous ships for one server
 * level; a single instance is cached and rebuilt whenever a different level asks for it.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    /**
     * Shared across calls; replaced by get() when the level changes, so state held here never
     * spans two levels.
     */
    private static HugeWorldRuntime runtime;

    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final ColumnPageSource collisionColumns;
    private final ColumnPageSource netherColumns;
    private final ColumnPageSource endColumns;
    private final ColumnPageSource opticalColumns;
    private final VanillaSourceLevels netherSources;
    private final VanillaSourceLevels endSources;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    private final Map<UUID, Warmup> approaches = new HashMap<>();
    /**
     * Slot numbers handed to windows; a slot is cleared only after the window's pagers have fully
     * closed, and new autonomous windows stop being created once 60 are in use.
     */
    private final BitSet allocatedSlots = new BitSet(64);
    private boolean closing;

    /**
     * Moves a player flying on a huge surface one tick and returns true when the player left the
     * surface for space instead.
     */
    private boolean poweredMovement(ServerPlayer player, Traveller traveller) {
        // The last drive input counts for 6 ticks after it was sent; after that the wanted
        // velocity falls to zero.
        Vec3 targetVelocity = player.tickCount - traveller.driveTick <= 6
                ? traveller.driveLook
                : Vec3.ZERO;
        double speed = SpaceData.load(player).spaceFlySpeed;
        HugeSurfaceFrame frame = traveller.active.frame();
        Vector3d start = vector(player.position());
        Vector3d startBody = frame.sceneToBody(start);
        Vec3 desired = targetVelocity.scale(speed);
        // Build flight and flight assist cancel any built-up drift, so the player moves only by
        // the wanted velocity.
        if (BuildFlight.enabled(player) || UniverseTravel.flightAssistEnabled(player)) {
            traveller.flightDrift = Vec3.ZERO;
        } else {
            Vec3 acceleration = HugeShipPhysics.acceleration(player.serverLevel(), player.position(),
                    traveller.flightDrift.add(desired));
            // Velocities here are per second and a tick is 0.05 s, so acceleration is added as one
            // tick's worth.
            traveller.flightDrift = traveller.flightDrift.add(acceleration.scale(0.05));
            // Standing on the ground stops downward drift from building up, while sideways drift
            // is kept.
            if (player.onGround() && traveller.flightDrift.y < 0.0) traveller.flightDrift =
                    new Vec3(traveller.flightDrift.x, 0.0, traveller.flightDrift.z);
        }
        desired = desired.add(traveller.flightDrift);
        Vector3d requested = vector(desired.scale(0.05));
        // Departure is judged in body space, because scene space can be rotated or offset from the
        // planet.
        Vector3d candidateBody = frame.sceneToBody(new Vector3d(start).add(requested));
        Vector3d candidateMotion = new Vector3d(candidateBody).sub(startBody);
        // Players near construction are kept on the surface even when the move would carry them
        // out of the crust.
        if (!nearConstruction(player, traveller)
                && LoadedFlightSweep.canDepart(
                startBody,
                candidateMotion,
                traveller.active.scene.patch().surface().halfExtent()
        )) {
            UniverseTravel.depart(player);
            // Departure keeps the wanted direction only when one was given; a drifting player
            // leaves with no push.
            if (targetVelocity.lengthSqr() > 0.0) UniverseTravel.continueDeparture(player,
                    targetVelocity, 0.05);
            return true;
        }
        // One tick's step is capped at 256 blocks, so a very fast request cannot drag terrain
        // loading too far ahead.
        Vector3d delta = requested.lengthSquared() > 256.0 * 256.0
                ? new Vector3d(requested).normalize(256.0) : requested;
        Vector3d ahead = FlightTerrainPath.ahead(delta);
        Vector3d planned = new Vector3d(start).add(ahead);
        Vector3d plannedBody = frame.sceneToBody(planned);
        // The collision corridor is only asked for while the planned path stays within 512 blocks
        // of the crust; higher up no terrain is needed.
        if (!LoadedFlightSweep.outsideCrust(startBody, new Vector3d(plannedBody).sub(startBody),
                frame.patch().surface().halfExtent(), 512.0)) {
            // The corridor is padded 0.2 blocks past the player's box on width and height.
            traveller.flightDemand = FlightTerrainPath.corridor(frame, start, ahead,
                    player.getBbWidth() + 0.2, player.getBbHeight() + 0.2);
            traveller.active.demand(startBody, plannedBody);
            traveller.active.requireCollision(traveller.flightDemand);
        } else traveller.flightDemand = Set.of();
        traveller.frontierTarget = null;
        player.setDeltaMovement(vec(delta));
        // Drift is sent only in the modes that build it, so the client can predict the same
        // motion.
        if (!BuildFlight.enabled(player) && !UniverseTravel.flightAssistEnabled(player))
            PacketDistributor.sendToPlayer(player, new HugeFlightDriftPacket(
                    traveller.active.id, traveller.flightDrift));
        return false;
    }

    /**
     * Fails when the save is not in huge format, and turns a store that cannot open into an
     * unchecked error.
     */
    private static HugeWorldRuntime get(ServerLevel level) {
        if (!HugeWorldFormat.enabled(level))
            throw new IllegalStateException("Huge runtime used in compact save");
        if (runtime == null || runtime.level != level)
            try {
                runtime = new HugeWorldRuntime(level);
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot open huge terrain store", exception);
            }
        return runtime;
    }

    /**
     * Per-tick driver. Order matters: evacuate destroyed planets, retire windows, pump sources,
     * advance windows, steer autonomous ships, then publish frames and terrain for ship physics.
     */
    public static void tick(ServerLevel level) {
        HugeWorldRuntime runtime = get(level);
        if (runtime.closing) return;
        // Copies are iterated because evacuation and retiring change the live lists.
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (UniverseTravel.transit(player)) continue;
            // A planet counts as destroyed once its mass is zero or below; non-creative,
            // non-spectator players on it are killed after being moved.
            if (destroyed(level, UniverseTravel.planet(player))) {
                player.stopRiding();
                UniverseTravel.evacuateDestroyed(player);
                if (!player.isCreative() && !player.isSpectator())
                    player.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        for (Window window : List.copyOf(runtime.windows))
            if (!window.retiring && destroyed(level, window.planet)) {
                window.occupants.clear();
                window.retiring = true;
                window.scene.beginClose();
                window.pager.beginClose();
                // Approach warmups that point at a window now closing are dropped so they cannot
                // retire it a second time.
                runtime.approaches.entrySet().removeIf(entry -> entry.getValue().window() == window);
            }
        // Retire approach windows left untouched for more than 60 ticks.
        runtime.approaches.entrySet().removeIf(entry -> {
            if (level.getGameTime() - entry.getValue().touched() <= 60L) return false;
            entry.getValue().window().retire();
            return true;
        });
        // Sources are pumped before the column pages that read from them.
        runtime.sources.pump();
        runtime.collisionColumns.pump();
        runtime.columns.pump();
        runtime.opticalColumns.pump();
        runtime.netherSources.pump();
        runtime.netherColumns.pump();
        runtime.endSources.pump();
        runtime.endColumns.pump();
        for (Window window : List.copyOf(runtime.windows)) {
            // A ship lease lasts only while people or ships remain in the window.
            if (window.shipLease && window.occupants.isEmpty()
                    && HugeShipPhysics.ships(level, window.id).isEmpty()) {
                window.shipLease = false; window.retire();
            }
            // A value of 0 means no portal preview is pending.
            if (window.portalPreviewUntil > 0L && level.getGameTime() > window.portalPreviewUntil
                && window.occupants.isEmpty()) {
                window.portalPreviewUntil = 0L;
                window.retire();
            }
            if (window.portalLease && window.occupants.isEmpty()
                    && !com.obrolio.stellarascent.world.portal.LayerPortals.retains(
                    level, window.id)
                    && !com.obrolio.stellarascent.world.portal.StellarGateways.retains(window.id)) {
                window.portalLease = false; window.retire();
            }
            window.pump();
            // Retiring windows stop freefall and launch updates but keep pumping so their pagers
            // can finish closing.
            if (!window.retiring) {
                window.freefallTick();
                window.launchTick();
            }
            // A window is only dropped, and its slot freed, once both its pagers report closed;
            // dropping it sooner would leave them open.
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
            // Windows that are retiring or unpublished are skipped unless a player is still riding
            // them.
            if (!inUse.contains(window) && (window.retiring || !window.publish)) continue;
            UniverseRegistry.Entry entry = UniverseRegistry.entry(window.planet);
            OrbitalGravity.State owner = data.bodyNow(
                    entry.system(), entry.body(), level.getGameTime()
            );
            frames.add(new HugeShipPhysics.Frame(
                    window.id, window.planet, window.frame(), data.flightField(entry.system()),
                    data.age(level.getGameTime()), CollisionPhysics.position(owner),
                    HugePlanetDynamics.angularVelocity(level, window.planet),
                    UniverseRegistry.surfaceGravity(window.planet),
                    StellarClimate.gravity(entry.spec()), PlanetEnvironment.of(entry.spec()),
                    StellarClimate.temperature(data, entry)
            ));
        }
        // Frames are published before terrain contact, which looks up the same window ids.
        HugeShipPhysics.publish(level, frames);
        java.util.HashMap<UUID, NativePatchScene> terrain =
                new java.util.HashMap<>();
        // Only live, published windows with a built scene give terrain for contact.
        for (Window window : runtime.windows)
            if (!window.retiring && window.publish && window.scene.scene() != null)
                terrain.put(window.id, window.scene.scene());
        java.util.HashMap<UUID, HugeSurfaceFrame> frameById = new java.util.HashMap<>();
        for (Window window : runtime.windows) if (!window.retiring && window.publish)
            frameById.put(window.id, window.frame());
        ShipTerrainContact.publish(terrain, frameById, level,
                (id, key) -> {
                    for (Window window : runtime.windows)
                        if (window.id.equals(id)) return window.collisionNow(key);
                    return null;
                });
        for (Window window : runtime.windows)
            if (!window.retiring && window.publish) window.refreshCollision();
    }

    /**
     * Steers active ships that no player occupies, directly or through a connected
     * SubLevel chain, and moves them between terrain windows as they travel.
     */
    private void autonomousTick() {
        // With no SubLevel container on this level there is nothing to steer.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (ServerSubLevel ship : List.copyOf(container.getAllSubLevels()))
            if (ship instanceof ServerSubLevel vessel && !vessel.isRemoved()
                    && com.obrolio.stellarascent.physics.AutonomousShips.active(vessel)) {
                Collection<SubLevel> chain = SubLevelHelper.getConnectedChain(vessel);
                boolean directlyControlled = level.players().stream().anyMatch(player -> {
                    ServerSubLevel piloted = HugeShipPhysics.occupied(player);
                    return piloted == vessel || piloted != null && chain.contains(piloted);
                });
                // Ships a player flies, or that are connected in a chain to one, are left to the
                // player's movement.
                if (directlyControlled) continue;
                CompoundTag tag = vessel.getUserDataTag();
                // Only ships tagged with a window id are steered here.
                if (tag == null || !tag.hasUUID("StellarHugeShipWindow")) continue;
                Window window = windows.stream()
                        .filter(item -> !item.retiring
                                && item.id.equals(tag.getUUID("StellarHugeShipWindow")))
                        .findFirst().orElse(null);
                HugeSurfaceFrame frame = window == null ? null : window.frame();
                // When the window is gone, the frame saved on the ship is used; a saved frame that
                // cannot be read is ignored and the ship skipped.
                if (frame == null && tag.contains("StellarShipFrame"))
                    try {
                        frame = HugeSurfaceFrame.load(tag.getCompound("StellarShipFrame"));
                    } catch (IllegalArgumentException ignored) {
                    }
                if (frame == null) continue;
                int body = (int) frame.patch().surface().body();
                if (!UniverseRegistry.valid(body) || destroyed(level, body)) continue;
                // During a launch spin the window owns the motion; only the frame is saved.
                if (window != null && window.launchSpin != null) {
                    tag.put("StellarShipFrame", frame.save());
                    continue;
                }
                Vector3d bodyPoint = physicalBodyPoint(frame, vessel.logicalPose().position());
                // A switch between inertial and remote axes always needs a new window.
                boolean representationCrossing =
                        CubeSurface.Patch.inertial(frame.patch().surface(), bodyPoint) != frame.patch().remote();
                Vector3d chartPoint = frame.patch().remote() && !representationCrossing
                        ? frame.sceneToBody(vessel.logicalPose().position()) : bodyPoint;
                Vector3d step = frame.sceneToCosmic().transform(
                        HugeShipPhysics.flightVelocity(vessel));
                // Per-second velocity scaled to one tick of 0.05 s.
                step.mul(0.05);
                // Near-field frames turn with the planet, so the step is moved into the planet's
                // body axes.
                if (!frame.patch().remote()) HugePlanetDynamics.orientation(
                        level, body, level.getGameTime()
                ).conjugate().transform(step);
                if (window == null || representationCrossing
                        || ShipTerrainPlan.needsWindow(frame, chartPoint, step)
                        || vessel.logicalPose().position().distance(
                        frame.localToScene(new Vector3d())) > 32768.0) {
                    // With 60 slots taken the ship keeps its current window this tick and tries
                    // again later.
                    if (allocatedSlots.cardinality() >= 60) continue;
                    Vector3d focus = ShipTerrainPlan.focus(
                            frame.patch().surface(), chartPoint, step);
                    Window replacement = autonomousWindow(body, focus, frame, vessel);
                    HugeShipPhysics.rebase(
                            level, tag.getUUID("StellarHugeShipWindow"),
                            replacement.id, frame, replacement.frame(), vessel);
                    // The old window is retired only if no player still uses it.
                    if (window != null) retireAutonomous(window);
                    window = replacement;
                    frame = window.frame();
                    bodyPoint = physicalBodyPoint(frame, vessel.logicalPose().position());
                }
                window.shipLease = true;
                window.scene.paused(false);
                Vector3d focus = ShipTerrainPlan.focus(
                        frame.patch().surface(), bodyPoint, new Vector3d());
                Vector3d beyond = ShipTerrainPlan.focus(
                        frame.patch().surface(), bodyPoint, step);
                if (!frame.patch().remote()) {
                    window.landingDemand(vessel, frame);
                    window.aircraftDemand(focus, beyond,
                            HugeShipPhysics.flightVelocity(vessel).length(),
                            frame.patch().surface().fromBody(bodyPoint).height());
                }
                tag.put("StellarShipFrame", frame.save());
                // Approach checks run every fourth tick, on game times that are a multiple of 4.
                if ((level.getGameTime() & 3L) == 0L) autonomousApproach(vessel, window, frame);
            }
    }

    /**
     * Builds a throwaway runtime, runs two cold landings, and always removes the ships and closes
     * the stores even if a run fails.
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
        if (window.occupants.isEmpty()) {
            boolean stillPlayerActive = players.values().stream()
                    .anyMatch(traveller -> traveller.active == window);
            if (!stillPlayerActive) window.retire();
        }
    }

    /**
     * Converts a scene point to body coordinates, adding the freefall transport offset given in
     * AU, turned to blocks and into body axes for near-field frames.
     */
    private Vector3d physicalBodyPoint(HugeSurfaceFrame frame, Vector3dc point) {
        Vector3d io = frame.transportOffset().mul(WorldScale.HUGE.blocksPerAU());
        if (!frame.patch().remote()) HugePlanetDynamics.orientation(
                level, (int) frame.patch().surface().body(), level.getGameTime()).conjugate()
                .transform(io);
        return frame.sceneToBody(point).add(io);
    }

    /**
     * Creates and registers a leased window for the ship, carrying freefall state over when the
     * new window is remote.
     */
    private Window autonomousWindow(
            int planet, Vector3d focus, HugeSurfaceFrame previous,
            ServerSubLevel vessel
    ) {
        // Far waypoints are pulled in to a finite body-space distance.
        Vector3d immutable = new Vector3d(focus);
        // Any focus further than 1e12 is pulled in to 1e9 along the same direction.
        if (immutable.length() > 1.0E12) immutable.normalize(1.0E9);
        Window next = new Window(planet, immutable, true);
        next.shipLease = true;
        next.viewDistance = 4;
        windows.add(next);
        next.scene.paused(false);
        // Remote to remote on the same body keeps the previous freefall offset, velocity and
        // acceleration.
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

    /**
     * Hands the ship over to another terrain body in the same system once it is near that body or
     * heading into its cube.
     */
    private void autonomousApproach(
            ServerSubLevel vessel, Window active, HugeSurfaceFrame activeFrame
    ) {
        if (active.launchSpin != null || allocatedSlots.cardinality() >= 60) return;
        UniverseSavedData data = UniverseSavedData.get(level);
        UniverseRegistry.Entry parent = UniverseRegistry.entry(active.planet);
        OrbitalGravity.State ownState = data.bodyNow(
                parent.system(), parent.body(), level.getGameTime());
        // Rebuild the inertial velocity from the source body's motion and spin,
        // then add the frame's transport velocity.
        Vec3 inertial = vec(activeFrame.sceneToAU(vessel.logicalPose().position()));
        Vec3 transfer = vec(activeFrame.relativeVelocityToAU(
                HugeShipPhysics.flightVelocity(vessel)));
        Vec3 spin = activeFrame.patch().remote() ? Vec3.ZERO
                : HugePlanetDynamics.angularVelocity(level, active.planet);
        transfer = OrbitalField.inertialVelocity(
                transfer, spin, inertial.subtract(CollisionPhysics.position(ownState)),
                CollisionPhysics.velocity(ownState));
        transfer = transfer.add(vec(activeFrame.transportVelocity()));
        for (UniverseRegistry.Entry next : UniverseRegistry.inSystem(parent.system())) {
            if (next.planet() == active.planet || !StellarSurface.terrain(next.spec(), data.seconds()))
                continue;
            OrbitalGravity.State state = data.bodyNow(
                    next.system(), next.body(), level.getGameTime());
            // Bodies with no mass are destroyed and never targeted.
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
            // A body is skipped when the ship is more than 192 blocks under its surface, or 1536
            // blocks or more above it and not entering the cube padded by 1536 within 0.1 s.
            if (height < -192.0
                    || height >= 1_536.0 && HugeEntryGeometry.firstCubeEntry(
                    position, new Vector3d(position).fma(0.1, velocity),
                    region.halfExtent() + 1536L) < 0.0) continue;
            Vector3d horizon = ShipTerrainPlan.focus(
                    region, position, new Vector3d(velocity).mul(0.05));
            Window replacement = autonomousWindow(next.planet(), horizon, activeFrame, vessel);
            HugeShipPhysics.rebase(
                    level, active.id, replacement.id, activeFrame, replacement.frame(), vessel);
            retireAutonomous(active);
            // At most one handover happens per call.
            return;
        }
    }

    /**
     * Treats zero or negative mass as destroyed.
     */
    private static boolean destroyed(ServerLevel level, int planet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        return UniverseSavedData.get(level).body(entry.system(), entry.body()).mass() <= 0.0;
    }

}
