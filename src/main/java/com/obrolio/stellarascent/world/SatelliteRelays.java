/*
 * Each level tick, collects the loaded, powered satellites of that level and resolves a Frame for
 * each, giving its position and facing axis in either scene or cosmic coordinates. Satellites see
 * impact fragments every tick and see catalog rocks and other sub-levels every 20 ticks. Every 5
 * ticks, satellites are linked through shared wire networks and through coverage checks, so that
 * contacts are traded pairwise and then merged across each linked group. A frame is resolved from
 * the huge-ship solar frame first, then from a planet owner under scene orbital gravity, and
 * otherwise falls back to plain scene coordinates.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotWire;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.RockOrigin;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Shares satellite detections between wired and facing satellites; runs at most once per level tick. */
public final class SatelliteRelays {
    /**
     * When cosmic is true, position is in AU and toCosmic rotates scene vectors into cosmic axes,
     * while units converts a scene length into frame units; a scene frame keeps the raw position,
     * an identity rotation and units of 1.
     */
    public record Frame(
            Vec3 position,
            Vec3 axis,
            int system,
            boolean cosmic,
            HugeShipPhysics.Frame source,
            int planet,
            Quaterniond toCosmic,
            double units
    ) {
        public Vec3 sceneDirection(Vec3 cosmic) {
            // Copies toCosmic before conjugating because JOML's conjugate changes the quaternion
            // in place; for a rotation the conjugate is its inverse, so this maps a cosmic
            // direction back into scene axes.
            return vec(new Quaterniond(toCosmic).conjugate().transform(vector(cosmic)));
        }
    }

    /**
     * Holds the game time of the last run for each level; weak keys let an unloaded level be
     * collected without manual cleanup.
     */
    private static final Map<ServerLevel, Long> LAST = new WeakHashMap<>();

    public static Frame frame(SatelliteBlockEntity satellite) {
        // Only a server-side containing sub-level is passed on, so a satellite outside any
        // sub-level (or in a non-server one) resolves with a null container.
        SubLevel raw = Sable.HELPER.getContaining(satellite);
        return frame((ServerLevel) satellite.getLevel(), satellite.scenePosition(),
                satellite.sceneAxis(satellite.getBlockState().getValue(BlockStateProperties.FACING)),
                raw instanceof ServerSubLevel ship ? ship : null);
    }

    public static Frame cameraFrame(AdvancedCameraBlockEntity camera, Vec3 source) {
        SubLevel raw = Sable.HELPER.getContaining(camera);
        // A camera has no facing block state here, so it always uses +Z as its axis together with
        // the caller-supplied source position.
        return frame((ServerLevel) camera.getLevel(), source, new Vec3(0.0, 0.0, 1.0),
                raw instanceof ServerSubLevel ship ? ship : null);
    }

    private static Frame frame(ServerLevel level, Vec3 source, Vec3 sourceAxis,
                               ServerSubLevel container) {
        // A non-null solar frame wins over every other resolution path.
        HugeShipPhysics.Frame cell = HugeShipPhysics.solarFrame(level, source, container);
        if (cell != null) {
            Quaterniond conversion = cell.frame().sceneToCosmic();
            return new Frame(vec(cell.frame().sceneToAU(vector(source))),
                    vec(conversion.transform(vector(sourceAxis))).normalize(),
                    UniverseRegistry.entry(cell.planet()).system(), true,
                    cell, cell.planet(), conversion,
                    1.0 / WorldScale.HUGE.blocksPerAU());
        }
        UniverseSavedData universe = UniverseSavedData.get(level);
        // The planet-owner path only applies outside huge worlds and while scene orbital gravity
        // is active for the level.
        if (!universe.hugeWorld() && SceneOrbitalGravity.active(level)) {
            int owner = -1;
            double best = Double.POSITIVE_INFINITY;
            CompoundTag tag = container == null ? null : container.getUserDataTag();
            // An owner stored in the sub-level's user-data tag takes priority; without one, the
            // nearest active planet that has a body sub-level is chosen by squared distance, e.g.
            // planets at 400 and 900 pick the first.
            if (tag != null && tag.contains("StellarAscentGravityOwner")) owner = tag.getInt("StellarAscentGravityOwner");
            if (owner < 0) {
                for (int id : PlanetMotion.activeIds()) {
                    if (PlanetSubLevels.body(level, id) == null) continue;
                    double distance = source.distanceToSqr(PlanetMotion.center(id));
                    if (distance < best) { best = distance; owner = id; }
                }
            }
            // If no owner was found (still -1) or the id is not registered, control falls through
            // to the scene frame.
            if (owner >= 0 && UniverseRegistry.valid(owner)) {
                UniverseRegistry.Entry entry = UniverseRegistry.entry(owner);
                // JOML applies the right-hand factor first, so transform undoes the planet
                // sub-level's current orientation and then maps the surface into cosmic axes at
                // the present game time.
                Quaterniond conversion = UniverseFrames.surfaceToCosmic(owner, level.getGameTime())
                        .mul(PlanetMotion.orientation(owner).conjugate());
                double units = entry.scale() / 4.508364648312666E06;
                Vec3 star = CollisionPhysics.position(universe.bodyNow(
                        entry.system(), entry.body(), level.getGameTime()));
                // Offset from the planet centre, rotated, scaled into frame units and added to the
                // body's current cosmic position.
                return new Frame(vec(conversion.transform(vector(source.subtract(PlanetMotion.center(owner)))))
                        .scale(units).add(star), vec(conversion.transform(vector(sourceAxis))).normalize(),
                        entry.system(), true, null, owner, conversion, units);
            }
        }
        // Fallback scene frame: system 0, not cosmic, planet -1, identity rotation, units 1.
        return new Frame(source, sourceAxis, 0, false, null, -1, new Quaterniond(), 1.0);
    }

    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Objects.equals treats a missing entry (null) as unequal, so the first call for a level
        // always runs; repeat calls in the same tick return at once.
        if (Objects.equals(LAST.get(level), now)) return;
        LAST.put(level, now);
        // Sorting by packed block position fixes the order of power refresh, delivery and pair
        // checks from run to run.
        List<SatelliteBlockEntity> satellites = SatelliteBlockEntity.loaded().stream()
                .filter(satellite -> satellite.levelRef() == level && !satellite.isRemoved()).sorted(Comparator.comparingLong(satellite -> satellite.getBlockPos().asLong())).toList();
        // Power is refreshed before delivery and before the powered filter, so live reflects this
        // tick's state.
        satellites.forEach(SatelliteBlockEntity::refreshPower);
        // Delivery runs for every satellite of the level, powered or not.
        satellites.forEach(satellite -> satellite.deliver(now));
        List<SatelliteBlockEntity> live = satellites.stream()
                .filter(SatelliteBlockEntity::powered).toList();
        HashMap<SatelliteBlockEntity, Frame> frames = new HashMap<>();
        for (SatelliteBlockEntity satellite : live) frames.put(satellite, frame(satellite));
        // Fragments are checked every tick; the rest below only on multiples of 5, and full
        // detection only on multiples of 20, e.g. tick 40 does both, tick 45 only links, tick 41
        // neither.
        detectFragments(level, live, frames, now);
        if (now % 5L != 0L) return;
        if (now % 20L == 0L) detect(level, live, frames, now);
        HashMap<SatelliteBlockEntity, Set<SatelliteBlockEntity>> links = new HashMap<>();
        live.forEach(satellite -> links.put(satellite, new HashSet<>()));
        // Shared across all satellites so each wire position is flooded at most once per tick,
        // even when several satellites sit on the same network.
        HashSet<BlockPos> scanned = new HashSet<>();
        HashSet<SatelliteBlockEntity> loadedLive = new HashSet<>(live);
        for (SatelliteBlockEntity satellite : live) {
            for (Direction side : Direction.values()) {
                BlockPos start = satellite.getBlockPos().relative(side);
                // A flood starts only at an adjacent wire whose support is this satellite and that
                // no earlier flood reached.
                if (!level.hasChunkAt(start)
                        || !(level.getBlockEntity(start) instanceof AutopilotWire wire)
                        || !wire.stellar$support().equals(satellite.getBlockPos())
                        || scanned.contains(start)) continue;
                ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                queue.add(start);
                HashSet<SatelliteBlockEntity> members = new HashSet<>();
                int seen = 0;
                // Caps each flood at 4096 dequeued positions, counting ones skipped as already
                // scanned or unloaded.
                while (!queue.isEmpty() && seen++ < 4096) {
                    BlockPos position = queue.removeFirst();
                    if (!scanned.add(position) || !level.hasChunkAt(position)
                            || !(level.getBlockEntity(position) instanceof AutopilotWire current)) continue;
                    BlockPos anchor = current.stellar$support();
                    // Only satellites in the live set count as members, so unpowered or unloaded
                    // anchors are ignored.
                    if (level.hasChunkAt(anchor)
                            && level.getBlockEntity(anchor) instanceof SatelliteBlockEntity member
                            && loadedLive.contains(member)) members.add(member);
                    // A connection is followed only if the neighbour lists this position back, so
                    // one-sided links do not join networks.
                    for (BlockPos next : current.stellar$connections()) {
                        if (scanned.contains(next) || !level.hasChunkAt(next)
                                || !(level.getBlockEntity(next) instanceof AutopilotWire reciprocal)
                                || !reciprocal.stellar$connections().contains(position)) continue;
                        queue.add(next);
                    }
                }
                if (members.isEmpty()) continue;
                // Links form a star around one member; that is enough because the grouping pass
                // below walks whole connected components.
                SatelliteBlockEntity first = members.iterator().next();
                for (SatelliteBlockEntity member : members) {
                    if (member == first) continue;
                    links.get(first).add(member);
                    links.get(member).add(first);
                }
            }
        }
        // Converts AU offsets to blocks for cosmic pairs so distances and coverage use block
        // units.
        double blocks = StellarSizes.blocksPerAU(
                UniverseSavedData.get(level).hugeWorld());
        // Visits each unordered pair once.
        for (int i = 0; i < live.size(); i++) for (int j = i + 1; j < live.size(); j++) {
            SatelliteBlockEntity a = live.get(i);
            SatelliteBlockEntity b = live.get(j);
            Frame fa = frames.get(a);
            Frame fb = frames.get(b);
            // Pairs are skipped when either side ignores the other or when one frame is cosmic and
            // the other scene, since their positions are not comparable.
            if (a.ignored(b.identity()) || b.ignored(a.identity()) || fa.cosmic() != fb.cosmic()) continue;
            // Offset of b from a, corrected for different star systems, then scaled to blocks for
            // cosmic frames.
            Vec3 relative = relative(fb, fa, UniverseSavedData.get(level), now).scale(fa.cosmic() ? blocks : 1.0);
            // a is placed at the origin with its axis, and b at the relative offset with its axis.
            if (!SatelliteCoverage.overlaps(new Vector3d(), vector(fa.axis()), vector(relative), vector(fb.axis()))) continue;
            // Both sides receive the other's contacts along with the separation length.
            a.transmit(b.contacts(), now, relative.length());
            b.transmit(a.contacts(), now, relative.length());
        }
        // Breadth-first search over links; visited is shared so each satellite lands in exactly
        // one component.
        HashSet<SatelliteBlockEntity> visited = new HashSet<>();
        for (SatelliteBlockEntity source : live) {
            if (!visited.add(source)) continue;
            ArrayList<SatelliteBlockEntity> component = new ArrayList<>();
            ArrayDeque<SatelliteBlockEntity> queue = new ArrayDeque<>();
            queue.add(source);
            // Keyed by contact id, with the seen time, the simulated flag as 0 or 1, and the
            // received value supplied as the memory's ordering inputs.
            SatelliteMemory<SatelliteContact> merged = new SatelliteMemory<>(SatelliteContact::id,
                    SatelliteContact::seen, contact -> contact.simulated() ? 1 : 0, SatelliteContact::received);
            while (!queue.isEmpty()) {
                SatelliteBlockEntity node = queue.removeFirst();
                component.add(node);
                merged.merge(node.contacts());
                for (SatelliteBlockEntity neighbor : links.get(node)) {
                    if (visited.add(neighbor)) queue.add(neighbor);
                }
            }
            Collection<SatelliteContact> values = merged.values();
            // Every member of the component gets the same merged collection.
            for (SatelliteBlockEntity receiver : component) receiver.receive(values);
        }
    }

    private static void detectFragments(ServerLevel level, List<SatelliteBlockEntity> live,
                                        Map<SatelliteBlockEntity, Frame> frames, long now) {
        UniverseSavedData universe = UniverseSavedData.get(level);
        double age = universe.age(now);
        double blocks = StellarSizes.blocksPerAU(universe.hugeWorld());
        DiscoveryData discoveries = DiscoveryData.get(level);
        for (SatelliteBlockEntity satellite : live) {
            Frame frame = frames.get(satellite);
            // Fragments are tracked in cosmic coordinates, so scene frames observe none.
            if (!frame.cosmic()) continue;
            ArrayList<SatelliteContact> observations = new ArrayList<>();
            Approach enclosure = approach(universe, frame, now);
            for (CelestialImpacts.Fragment fragment : universe.impacts(frame.system()).fragments()) {
                Vec3 velocity = CollisionPhysics.velocity(fragment.state());
                // The fragment's stored state is extrapolated linearly by the universe age.
                Vec3 position = CollisionPhysics.position(fragment.state()).add(velocity.scale(age));
                Vec3 relative = position.subtract(frame.position()).scale(blocks);
                // The swept segment runs from relative minus movement to relative plus movement,
                // so it spans twice movement around the current offset.
                Vec3 movement = velocity.scale(blocks * 0.25 * universe.timeScale());
                // A fragment closing on the frame's planet is reported even when outside the
                // sweep.
                boolean passes = enclosure.contains(position, velocity, fragment.radius());
                if (!passes && !SatelliteCoverage.swept(vector(frame.axis()),
                        vector(relative.subtract(movement)), vector(relative.add(movement)),
                        fragment.radius() * blocks)) continue;
                // A name-based UUID from system and terrain seed gives the same rock the same
                // identity on every tick and for every satellite.
                UUID identity = UUID.nameUUIDFromBytes((frame.system() + ":asteroid:"
                        + fragment.terrainSeed()).getBytes(StandardCharsets.UTF_8));
                observations.add(new SatelliteContact(identity, discoveries.name(
                        DiscoveryData.asteroid(fragment.terrainSeed()), RockOrigin.name(fragment.terrainSeed())),
                        frame.system(), true, true, position, velocity,
                        Math.max(1.0, fragment.radius() * blocks), now,
                        fragment.state().mass(), fragment.id() > 0L,
                        DiscoveryData.asteroid(fragment.terrainSeed()), fragment.id()));
            }
            // observe is called even with an empty list.
            satellite.observe(observations, frame, now);
        }
    }

    private static void detect(ServerLevel level, List<SatelliteBlockEntity> live,
                               Map<SatelliteBlockEntity, Frame> frames, long now) {
        UniverseSavedData universe = UniverseSavedData.get(level);
        double age = universe.age(now);
        double blocks = StellarSizes.blocksPerAU(universe.hugeWorld());
        DiscoveryData discoveries = DiscoveryData.get(level);
        // Caches the rock list per system for this call, so satellites in the same system share
        // one build.
        HashMap<Integer, List<AsteroidCatalog.Target>> rocks = new HashMap<>();
        for (SatelliteBlockEntity satellite : live) {
            Frame frame = frames.get(satellite);
            ArrayList<SatelliteContact> observations = new ArrayList<>();
            if (frame.cosmic()) {
                Approach enclosure = approach(universe, frame, now);
                List<AsteroidCatalog.Target> catalog = rocks.computeIfAbsent(frame.system(),
                        system -> {
                            ArrayList<AsteroidCatalog.Target> values = new ArrayList<>(
                                    AsteroidCatalog.targets(universe, system));
                            List<UniverseCatalog.BodySpec> bodies = universe.catalog().system(system).bodies();
                            // Body index 0 is skipped; meteor and ring fields are added for each
                            // later body.
                            for (int body = 1; body < bodies.size(); body++) {
                                values.addAll(MeteorCatalog.field(universe, system, body));
                                values.addAll(RingAsteroids.field(universe, system, body));
                            }
                            return values;
                        });
                for (AsteroidCatalog.Target target : catalog) {
                    Vec3 position = target.position(age);
                    Vec3 relative = position.subtract(frame.position()).scale(blocks);
                    Vec3 velocity = CollisionPhysics.velocity(target.state());
                    // Uses twice the fragment factor, widening the sweep for catalog rocks.
                    Vec3 movement = velocity.scale(blocks * 0.5 * universe.timeScale());
                    // Target radii are divided by the same constant in the approach test, the
                    // sweep and the reported size.
                    if (!enclosure.contains(position, velocity, target.radius() / 4.508364648312666E06)
                            && !SatelliteCoverage.swept(vector(frame.axis()),
                            vector(relative.subtract(movement)), vector(relative.add(movement)),
                            target.radius() * blocks / 4.508364648312666E06)) continue;
                    UUID identity = UUID.nameUUIDFromBytes((target.system() + ":asteroid:" + target.seed())
                            .getBytes(StandardCharsets.UTF_8));
                    observations.add(new SatelliteContact(identity, discoveries.name(
                            DiscoveryData.asteroid(target.seed()), RockOrigin.name(target.seed())),
                            target.system(), true, true, position, CollisionPhysics.velocity(target.state()),
                            Math.max(1.0, target.radius() * blocks / 4.508364648312666E06), now,
                            target.state().mass(), target.id() > 0L,
                            DiscoveryData.asteroid(target.seed()), target.id()));
                }
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            SubLevel own = Sable.HELPER.getContaining(satellite);
            if (container != null) {
                for (SubLevel raw : container.getAllSubLevels()) {
                    // Skips the satellite's own sub-level, removed sub-levels and protected
                    // bodies.
                    if (!(raw instanceof ServerSubLevel target)
                            || target == own || target.isRemoved()
                            || CelestialProtection.protectedBody(target)) continue;
                    BoundingBox3ic bounds = target.getPlot().getBoundingBox();
                    // The bounding box max is inclusive, hence the +1, e.g. bounds 0..15 give
                    // centre 8; logicalPose then maps it into scene space.
                    Vec3 center = target.logicalPose().transformPosition(new Vec3(
                            ((double) bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                            ((double) bounds.minY() + bounds.maxY() + 1.0) * 0.5,
                            ((double) bounds.minZ() + bounds.maxZ() + 1.0) * 0.5));
                    // The sub-level's frame is resolved like a satellite's, with +Y as a
                    // placeholder axis.
                    Frame targetFrame = frame(level, center, new Vec3(0.0, 1.0, 0.0), target);
                    if (frame.cosmic() != targetFrame.cosmic()) continue;
                    Vec3 position = targetFrame.position();
                    Vec3 relative = position.subtract(frame.position()).scale(frame.cosmic() ? blocks : 1.0);
                    // Sub-levels use only a direct coverage test, with no sweep or approach check.
                    if (!SatelliteCoverage.contains(vector(frame.axis()), vector(relative))) continue;
                    Vector3d plot = target.latestLinearVelocity;
                    Vec3 velocity = vec(plot);
                    // For cosmic targets, the plot velocity is rotated to cosmic axes, scaled by
                    // units, and turned into inertial velocity using the planet's spin or the ship
                    // frame's omega, the offset from the body and the body's velocity.
                    if (targetFrame.cosmic()) {
                        UniverseRegistry.Entry entry = UniverseRegistry.entry(targetFrame.planet());
                        OrbitalGravity.State star = universe.bodyNow(
                                entry.system(), entry.body(), now);
                        Vec3 local = vec(new Quaterniond(targetFrame.toCosmic()).transform(new Vector3d(plot)))
                                .scale(targetFrame.units());
                        velocity = OrbitalField.inertialVelocity(local,
                                targetFrame.source() == null
                                        ? UniverseFrames.angularVelocity(targetFrame.planet())
                                        : targetFrame.source().omega(),
                                position.subtract(CollisionPhysics.position(star)),
                                CollisionPhysics.velocity(star));
                        // Huge-ship frames also add their own transport velocity.
                        if (targetFrame.source() != null) {
                            velocity = velocity.add(vec(targetFrame.source().frame().transportVelocity()));
                        }
                    }
                    // Size is the largest block extent, e.g. 16x4x8 gives 16.
                    double size = Math.max(bounds.maxX() - bounds.minX() + 1,
                            Math.max(bounds.maxY() - bounds.minY() + 1, bounds.maxZ() - bounds.minZ() + 1));
                    observations.add(new SatelliteContact(target.getUniqueId(), "Unidentified object",
                            targetFrame.system(), targetFrame.cosmic(), false, position, velocity, size, now));
                }
            }
            satellite.observe(observations, frame, now);
        }
    }

    static Vec3 relative(Frame target, Frame observer, UniverseSavedData universe, long now) {
        Vec3 direct = target.position().subtract(observer.position());
        // Scene frames and same-system frames need no correction.
        if (!target.cosmic() || target.system() == observer.system()) return direct;
        OrbitalGravity.State targetStar = universe.location(target.system());
        OrbitalGravity.State observerStar = universe.location(observer.system());
        // Adds the star offset at stored state plus the relative star velocity times the universe
        // age, extrapolating both stars linearly.
        return direct.add(CollisionPhysics.position(targetStar)
                        .subtract(CollisionPhysics.position(observerStar)))
                .add(CollisionPhysics.velocity(targetStar).subtract(
                        CollisionPhysics.velocity(observerStar)).scale(universe.age(now)));
    }

    static Vec3 contactPosition(SatelliteContact contact, int system, UniverseSavedData universe, long now) {
        // Same correction as relative, applied to the contact's predicted position at now.
        Vec3 direct = contact.predicted(now);
        if (!contact.cosmic() || contact.system() == system) return direct;
        OrbitalGravity.State source = universe.location(contact.system());
        OrbitalGravity.State observer = universe.location(system);
        return direct.add(CollisionPhysics.position(source).subtract(CollisionPhysics.position(observer)))
                .add(CollisionPhysics.velocity(source).subtract(CollisionPhysics.velocity(observer))
                        .scale(universe.age(now)));
    }

    private static Approach approach(UniverseSavedData universe, Frame frame, long now) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(frame.planet());
        OrbitalGravity.State body = universe.bodyNow(entry.system(), entry.body(), now);
        // Star bodies use the impact radius as is; other bodies scale it by the square root of 3.
        double radius = universe.impacts(frame.system()).radius(entry.body()) * (entry.spec().kind()
                == UniverseCatalog.Kind.STAR ? 1.0 : Math.sqrt(3.0));
        return new Approach(CollisionPhysics.position(body), CollisionPhysics.velocity(body), radius);
    }

    /**
     * Both converters allocate a new vector on each call, so callers may mutate the result.
     */
    static Vector3d vector(Vec3 value) { return new Vector3d(value.x, value.y, value.z); }

    static Vec3 vec(Vector3dc value) { return new Vec3(value.x(), value.y(), value.z()); }

    private SatelliteRelays() {}

    private record Approach(Vec3 position, Vec3 velocity, double radius) {
        /**
         * Works in the body's rest frame, combining the body radius and the rock radius into one
         * approach distance.
         */
        boolean contains(Vec3 point, Vec3 rockVelocity, double rockRadius) {
            return SurveyorForecast.approaching(vector(point.subtract(position)),
                    vector(rockVelocity.subtract(velocity)), radius + rockRadius);
        }
    }
}
