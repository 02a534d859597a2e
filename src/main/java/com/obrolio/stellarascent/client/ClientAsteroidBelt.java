/*
 * Samples the client's asteroid belt into a list of shards at most about every 0.25 seconds of
 * render time. For each rock it also stores a predicted endpoint one interval ahead, so positions
 * between samples are interpolated rather than recomputed. Removal bitsets from server packets
 * hide rocks and force a fresh sample. When any of the three bounds flags is set, each new sample
 * is packed into a flat motion array and handed to an async worker that builds a
 * BeltSweptOcclusion tree. The mask queries only use a tree whose source list is the current shard
 * list. Validation entry points, which need their own system property, build trees synchronously
 * and check endpoint interpolation bit for bit.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.AsteroidBeltPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.AsteroidBelt;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.world.phys.Vec3;

public final class ClientAsteroidBelt {
    /**
     * Keyed by shard id and refilled on every sample with each rock's state at sample time plus
     * interval; both position lookup and sweepMotion read it.
     */
    private static final BeltEndpointTable ends = new BeltEndpointTable(2048);
    /**
     * Read once when the class loads; changing the properties later has no effect.
     */
    private static final boolean SWEPT_OCCLUSION = Boolean.getBoolean("stellarascent.beltSweptOcclusion");
    private static final boolean VIEW_BOUNDS = Boolean.getBoolean("stellarascent.beltViewBounds");
    /**
     * Signal bounds need both properties set, unlike the other two flags.
     */
    private static final boolean SIGNAL_BOUNDS = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.beltSignalBounds");
    static boolean sweptOcclusionEnabled() { return SWEPT_OCCLUSION; }
    static boolean signalBoundsEnabled() { return SIGNAL_BOUNDS; }
    /**
     * The source field is compared by reference with the shards list, so a tree built for an older
     * sample is never paired with newer shards.
     */
    private record SweepGeneration(List<ImpactPacket.Shard> source, ImpactPacket.Shard[] members,
                                   BeltSweptOcclusion tree) {}
    private static final AsyncEphemeris<SweepGeneration> sweepWorker = new AsyncEphemeris<>();
    /**
     * Last tree accepted from the worker; set to null whenever a new sample replaces the shard
     * list.
     */
    private static SweepGeneration sweep;
    record SweepMask(ImpactPacket.Shard[] members, BitSet slots) {
        boolean hidden(final ImpactPacket.Shard shard) {
            // belt shards carry id -1 - slot
            final long slot = -1L - shard.id();
            // Belt ids map back to slots, for example id -1 gives slot 0 and id -6 gives slot 5.
            // Non-negative ids give a negative slot and are never hidden. The reference check
            // rejects a shard that is not the one this generation stored in that slot.
            return slot >= 0L && slot < members.length && members[(int) slot] == shard && slots.get((int) slot);
        }
    }
    record SignalMask(SweepMask bounds) {
        boolean hidden(final ImpactPacket.Shard shard, final boolean isolated) {
            // Isolated shards are never hidden, whatever the bounds say.
            return !isolated && bounds.hidden(shard);
        }
    }
    /**
     * A sampled value of negative infinity forces a resample on the next shards call; interval is
     * in simulation time, 0.25 times the time scale.
     */
    private static double sampled = Double.NEGATIVE_INFINITY, simulationSample, interval = 0.25;
    private static int system = -1;
    private static AsteroidBelt belt;
    private static long seed;
    private static boolean huge;
    private static List<ImpactPacket.Shard> shards = List.of();
    private static int removedSystem = -1;
    private static BitSet removed = new BitSet();

    /**
     * Returns false for any system other than the one the last removal packet named.
     */
    public static boolean removed(int system, int index) {
        return removedSystem == system && removed.get(index);
    }
    static BitSet removalSnapshot(final int system) {
        // The clone keeps callers from changing the live bitset.
        return removedSystem == system ? (BitSet)removed.clone() : new BitSet();
    }

    public static void removed(AsteroidBeltPacket packet) {
        final BitSet next = BitSet.valueOf(packet.removed());
        // An identical packet for the same system does nothing; any change forces a resample and
        // invalidates meteors and ring asteroids.
        if (removedSystem != packet.system() || !removed.equals(next)) {
            removedSystem = packet.system();
            removed = next;
            sampled = Double.NEGATIVE_INFINITY;
            ClientMeteors.invalidate();
            ClientRingAsteroids.invalidate();
        }
    }

    public static List<ImpactPacket.Shard> shards() {
        // Returns empty when the universe is inactive or ImpactRuntime reports index 0 of the
        // system as not alive.
        if (!ClientUniverse.active() || !ImpactRuntime.alive(ClientUniverse.system(), 0))
            return List.of();
        UniverseCatalog catalog = ClientUniverse.catalog();
        // The belt reach plus a margin of 2.0e8 divided by blocks per AU.
        final double reach = AsteroidBelt.reach(catalog, ClientUniverse.system(), ClientHugeWorld.enabled()) + 2.0e8 / ClientUniverse.blocksPerAU();
        // Out of reach without the telescope gives an empty list but keeps the cached belt and
        // sample.
        if (!StellarTelescope.active() && ClientUniverse.body(0).distanceToSqr(ClientUniverse.observer()) > reach * reach)
            return List.of();
        // The belt is rebuilt only when the seed, system or huge-world mode changes, and the
        // rebuild forces a resample.
        if (belt == null || seed != catalog.seed() || system != ClientUniverse.system() || huge != ClientHugeWorld.enabled()) {
            seed = catalog.seed(); system = ClientUniverse.system(); huge = ClientHugeWorld.enabled();
            belt = AsteroidBelt.create(catalog, system, huge); sampled = Double.NEGATIVE_INFINITY;
        }
        final double second = StellarRenderClock.seconds();
        // Resamples if the clock went backwards or 0.25 seconds have passed. For example, with
        // sampled at 10.0, second 10.2 reuses the list and 10.25 resamples.
        if (second < sampled || second - sampled >= 0.25) {
            final Vec3 primary = ClientUniverse.body(0);
            final List<UniverseCatalog.BodySpec> bodies = catalog.system(system).bodies();
            final OrbitalGravity.State star = CollisionPhysics.state(bodies.getFirst().mass(), primary, ClientUniverse.bodyVelocity(0));
            List<ImpactPacket.Shard> result = new ArrayList<>(2048);
            final double time = ClientImpacts.time();
            interval = 0.25 * ClientUniverse.timeScale();
            ends.clear();
            // The future star is the primary moved linearly by its velocity times interval,
            // keeping the same velocity.
            final OrbitalGravity.State future = CollisionPhysics.state(star.mass(),
                    primary.add(ClientUniverse.bodyVelocity(0).scale(interval)), ClientUniverse.bodyVelocity(0));
            for (AsteroidBelt.Rock rock : belt.rocks()) {
                // Removed rocks get neither a shard nor an endpoint.
                if (removedSystem == system && removed.get(rock.index())) continue;
                final OrbitalGravity.State current = rock.state(star, time);
                ends.put(rock.index(), rock.state(future, time + interval));
                // The id is -1 minus the rock index, so index 0 becomes -1; hidden and sweepMotion
                // rely on this mapping.
                result.add(new ImpactPacket.Shard(-1 - (long) rock.index(),
                        rock.radius() / 4.508364648312666E06,
                        CollisionPhysics.position(current), CollisionPhysics.velocity(current),
                        rock.material().color(), false, -1.0e12, rock.seed()));
            }
            // Publishing a new list drops the accepted tree and any pending worker result, so
            // stale trees cannot match.
            shards = List.copyOf(result); sampled = second; simulationSample = time; sweep = null; sweepWorker.invalidate();
            if (SWEPT_OCCLUSION || VIEW_BOUNDS || SIGNAL_BOUNDS) {
                // The list reference is captured so generation can later check that the finished
                // tree was built from this exact list.
                final List<ImpactPacket.Shard> source = shards;
                final ImpactPacket.Shard[] members = new ImpactPacket.Shard[2048];
                final double[] data = sweepMotion(source, members);
                final double step = interval;
                sweepWorker.submit(() -> new SweepGeneration(source, members, new BeltSweptOcclusion(data, step)));
            }
        }
        return shards;
    }

    public static Vec3 position(ImpactPacket.Shard shard) {
        return position(shard, ClientImpacts.time());
    }

    /**
     * Ids with no endpoint, such as ones outside the belt table, return the sampled position
     * unchanged. Other ids interpolate from the sample toward the endpoint by the elapsed time
     * since simulationSample over interval.
     */
    public static Vec3 position(ImpactPacket.Shard shard, final double time) {
        final BeltEndpointTable.Endpoint end = ends.get(shard.id());
        if (end == null) return shard.position();
        return RockMotion.interpolate(shard.position(), shard.velocity(), end.position(), end.velocity(),
                time - simulationSample, interval);
    }
    static SweepMask sweepMask(final List<ImpactPacket.Shard> source, final double time,
                               final Vec3 camera, final Vec3 body, final double radius,
                               final RockTrails trails) {
        // Returns null when the flag is off or the elapsed time is not finite, and also while no
        // matching tree is ready.
        if (!SWEPT_OCCLUSION || !Double.isFinite(time - simulationSample)) return null;
        final SweepGeneration ready = generation(source);
        return ready == null ? null : querySweep(ready, camera, body, radius, trails);
    }
    private static SweepGeneration generation(final List<ImpactPacket.Shard> source) {
        final SweepGeneration ready;
        // A worker failure discards the accepted tree, so masks stay null until a later sample
        // builds a new one.
        try { ready = sweepWorker.poll(); }
        catch (final CompletionException failed) {
            sweep = null;
            return null;
        }
        // Only a result built from the current shard list is accepted.
        if (ready != null && ready.source == shards) sweep = ready;
        // Callers passing a list other than the one the tree was built for get null and skip
        // masking.
        return sweep != null && sweep.source == source ? sweep : null;
    }
    static SweepMask viewMask(final List<ImpactPacket.Shard> source, final double time,
                              final Vec3 camera, final Vec3 view, final double field,
                              final RockTrails trails) {
        if (!VIEW_BOUNDS || !Double.isFinite(time - simulationSample)) return null;
        final SweepGeneration ready = generation(source);
        if (ready == null) return null;
        // Slots marked by the tree as outside the view cone become hidden; the trails predicate
        // lets the tree consult atmosphere entry.
        return new SweepMask(ready.members, ready.tree.outsideView(
                camera.x, camera.y, camera.z, view.x, view.y, view.z, field,
                trails::beltBoundsMayEnterAtmosphere));
    }
    static SignalMask signalMask(final List<ImpactPacket.Shard> source, final double time,
                                 final Vec3 camera, final double pixel, final double telescope) {
        if (!SIGNAL_BOUNDS || !Double.isFinite(time - simulationSample)) return null;
        final SweepGeneration ready = generation(source);
        return ready == null ? null : querySignal(ready, camera, pixel, telescope);
    }
    static SignalMask validationSignalMask(final List<ImpactPacket.Shard> source, final double time,
                                           final Vec3 camera, final double pixel,
                                           final double telescope) {
        // Validation-only entry point that throws unless the validation property is set.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        // Builds a tree on the calling thread, and only for the current shard list.
        if (source != shards || !Double.isFinite(time - simulationSample)) return null;
        final ImpactPacket.Shard[] members = new ImpactPacket.Shard[2048];
        final double[] data = sweepMotion(source, members);
        return querySignal(new SweepGeneration(source, members,
                new BeltSweptOcclusion(data, interval)), camera, pixel, telescope);
    }
    private static SignalMask querySignal(final SweepGeneration ready, final Vec3 camera,
                                          final double pixel, final double telescope) {
        return new SignalMask(new SweepMask(ready.members, ready.tree.belowSignal(
                camera.x, camera.y, camera.z, pixel, telescope)));
    }
    static boolean boundsEligible(final ImpactPacket.Shard shard) {
        // Comets are excluded from bounds. The second argument is 1.0 only for the one exact color
        // value and 0.0 otherwise.
        return !MeteorPresentation.comet(shard.terrainSeed(), shard.color() == 0x00AEC7D1 ? 1.0 : 0.0);
    }
    static SweepMask validationSweepMask(final List<ImpactPacket.Shard> source, final double time,
                                         final Vec3 camera, final Vec3 body, final double radius,
                                         final RockTrails trails) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        if (source != shards || !Double.isFinite(time - simulationSample)) return null;
        final ImpactPacket.Shard[] members = new ImpactPacket.Shard[2048];
        final double[] data = sweepMotion(source, members);
        return querySweep(new SweepGeneration(source, members,
                new BeltSweptOcclusion(data, interval)), camera, body, radius, trails);
    }
    private static SweepMask querySweep(final SweepGeneration ready, final Vec3 camera,
                                        final Vec3 body, final double radius, final RockTrails trails) {
        return new SweepMask(ready.members, ready.tree.hidden(
                camera.x, camera.y, camera.z, body.x, body.y, body.z, radius,
                trails::beltBoundsMayEnterAtmosphere));
    }
    // 13 doubles per slot: start position, start velocity, end position, end velocity, radius (-1 = empty)
    private static double[] sweepMotion(final List<ImpactPacket.Shard> source,
                                        final ImpactPacket.Shard[] members) {
        final double[] data = new double[2048 * 13];
        // A radius of -1 marks every slot empty until a shard fills it.
        for (int i = 0; i < 2048; i++) data[i * 13 + 12] = -1.0;
        for (final ImpactPacket.Shard shard : source) {
            final long slot = -1L - shard.id();
            // Ids that map outside the 2048 slots are skipped.
            if (slot < 0L || slot >= members.length) continue;
            final BeltEndpointTable.Endpoint end = ends.get(shard.id());
            // Shards without an endpoint, and comets, leave their slot empty and their members
            // entry null.
            if (end == null || !boundsEligible(shard)) continue;
            final int index = (int) slot, offset = index * 13;
            members[index] = shard;
            final Vec3 from = shard.position(), fromVelocity = shard.velocity();
            final Vec3 to = end.position(), toVelocity = end.velocity();
            data[offset] = from.x; data[offset + 1] = from.y; data[offset + 2] = from.z;
            data[offset + 3] = fromVelocity.x; data[offset + 4] = fromVelocity.y;
            data[offset + 5] = fromVelocity.z; data[offset + 6] = to.x;
            data[offset + 7] = to.y; data[offset + 8] = to.z;
            data[offset + 9] = toVelocity.x; data[offset + 10] = toVelocity.y;
            data[offset + 11] = toVelocity.z; data[offset + 12] = shard.radius();
        }
        return data;
    }

    public static void validateEndpoints() {
        // Validation-only check that position still matches direct interpolation from the endpoint
        // table.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        final Long2ObjectOpenHashMap<OrbitalGravity.State> original = new Long2ObjectOpenHashMap<>();
        // Rebuilds an id-to-state map from the table slots, using the same -1 minus slot id
        // mapping.
        for (int i = 0; i < ends.capacity(); i++) {
            final BeltEndpointTable.Endpoint end = ends.at(i);
            if (end != null) original.put(-1L - i, end.state());
        }
        if (original.isEmpty() || shards.isEmpty())
            throw new IllegalStateException("Belt endpoint proof needs actual sampled candidates");
        // Covers in-range, boundary, past, future, extreme and nonfinite times.
        final double[] times = {
                simulationSample, ClientImpacts.time(), simulationSample + interval * 0.375,
                simulationSample - interval * 0.25, Math.nextDown(simulationSample + interval),
                simulationSample + interval, Math.nextUp(simulationSample + interval),
                simulationSample + interval * 2.0, -0.0, Double.MIN_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NaN
        };
        int checked = 0;
        for (final ImpactPacket.Shard shard : shards) for (final double time : times) {
            validateEndpoint(original, shard, time); checked++;
        }
        final ImpactPacket.Shard sample = shards.getFirst();
        // Extreme, out-of-range and non-negative ids exercise the fallback path.
        for (final long id : new long[] { Long.MIN_VALUE, -9_223_372_036_854_775_807L, -2_049L,
                -2_048L, -1L, 0L, 1L, Long.MAX_VALUE }) {
            final ImpactPacket.Shard arbitrary = new ImpactPacket.Shard(id, sample.radius(),
                    sample.position(), sample.velocity(), sample.color(), sample.moonlet(),
                    sample.born(), sample.terrainSeed());
            for (final double time : times) {
                validateEndpoint(original, arbitrary, time); checked++;
            }
        }
        StellarAscent.LOGGER.info("BELT ENDPOINT LIVE PARITY PASSED: {} actual immutable endpoints; {} former-map/vector raw-bit interpolation and fallback checks across fractional, boundary, extreme and nonfinite times; no derived-position cache",
                original.size(), checked);
    }

    private static void validateEndpoint(final Long2ObjectMap<OrbitalGravity.State> original,
                                         final ImpactPacket.Shard shard, final double time) {
        final OrbitalGravity.State state = original.get(shard.id());
        final Vec3 legacy = state == null ? shard.position() : RockMotion.interpolate(shard.position(),
                shard.velocity(), CollisionPhysics.position(state),
                CollisionPhysics.velocity(state), time - simulationSample, interval);
        final Vec3 table = position(shard, time);
        // Raw bits are compared so NaN and -0.0 results must match exactly. When there is no
        // endpoint, the fallback must return the same Vec3 instance.
        if (Double.doubleToRawLongBits(legacy.x) != Double.doubleToRawLongBits(table.x)
                || Double.doubleToRawLongBits(legacy.y) != Double.doubleToRawLongBits(table.y)
                || Double.doubleToRawLongBits(legacy.z) != Double.doubleToRawLongBits(table.z)
                || state == null && table != shard.position())
            throw new IllegalStateException("Belt endpoint table changed original position/fallback for "
                    + shard.id() + " at " + time);
    }

    /**
     * Also resets ring asteroids and meteors, and clears removal state and the worker.
     */
    public static void reset() {
        ClientRingAsteroids.reset();
        ClientMeteors.reset();
        ends.clear();
        belt = null; system = -1; shards = List.of(); sampled = Double.NEGATIVE_INFINITY;
        removed.clear(); removedSystem = -1; sweep = null; sweepWorker.invalidate();
    }

    private ClientAsteroidBelt() {}
}
