/*
 * Keeps the current system's meteor shards, sampled in the background at most every 0.25 s of
 * render clock, and interpolates each shard between its sampled states. shards(observer) is the
 * per-frame entry point. It resets when the system, catalog seed or huge-world flag changes, then
 * adopts any finished sample into the static shard list and path map. When no job is pending and
 * the sample is stale, it gathers per-body rock inputs on the calling thread and submits sample()
 * to the AsyncEphemeris. position, tail and glow read the adopted paths, measured against
 * simulationSample and interval.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side meteor shards of the current system: a snapshot sampled in the
 * background, the per-shard paths at the snapshot's time, and the interpolation
 * between them.
 */
public final class ClientMeteors {

    /** Extra reach in blocks added to a body's meteor field before the field is culled by
     * its distance from the observer. */
    private static final double REFINE = 2.0e8;

    /**
     * Replaced as a whole when a sample is adopted and never changed in place, so callers can hold
     * the returned list across frames.
     */
    private static List<ImpactPacket.Shard> shards = List.of();

    /** A rock competing for a display slot, with its states at the sample time, one
     * interval ahead and in the past (for the tail). */
    private record Candidate(MeteorField.Rock rock, OrbitalGravity.State state, OrbitalGravity.State future,
                             OrbitalGravity.State past, double glow, double score) {
    }

    /**
     * The shard holds the start state; end is the same rock one interval later, and tail and
     * tailEnd are that pair taken 1.1 time units earlier.
     */
    private record Path(ImpactPacket.Shard shard, Vec3 end, Vec3 endVelocity, Vec3 tail, Vec3 tailVelocity, Vec3 tailEnd,
                        Vec3 tailEndVelocity, double glow) {
    }

    /**
     * Keyed by rock id and refilled only when a sample is adopted, so it always matches the ids in
     * the current shard list.
     */
    private static final Long2ObjectMap<Path> PATHS = new Long2ObjectOpenHashMap<>();

    /**
     * Render-clock second at which the adopted sample was submitted; negative infinity makes the
     * next frame resample.
     */
    private static double sampled = Double.NEGATIVE_INFINITY;

    private static long samples;

    private static long sampleNanos;

    /**
     * The divisor is at least 1, so before any sample this returns 0 rather than dividing by zero.
     */
    public static double averageSampleMillis() {
        return sampleNanos / 1_000_000D / Math.max(1, samples);
    }

    /**
     * Impact time at which the adopted sample was taken; interpolation offsets are measured from
     * here.
     */
    private static double simulationSample;

    /**
     * Impact-time span between each path's start and end; 0.25 until the first sample is adopted,
     * then 0.25 times the time scale in effect when that sample was submitted.
     */
    private static double interval = 0.25;

    private static long seed;

    /**
     * -1 never matches a real system index, so after reset the next shards() call re-records the
     * identity fields.
     */
    private static int system = -1;

    private static boolean huge;

    /**
     * Only the first call in a frame does any work; later calls in the same frame return the same
     * list.
     */
    private static long presentedFrame = Long.MIN_VALUE;

    /**
     * The shards to draw this frame. A new sample is started in the background when the
     * system changes or every 0.25 s of render clock; fields of bodies other than the star
     * are skipped when far from the observer, unless the telescope is active.
     *
     * @param observer observer position used to cull and rank the rocks
     */
    public static List<ImpactPacket.Shard> shards(final Vec3 observer) {
        final var catalog = ClientUniverse.catalog();
        // Any change of system, seed or huge-world scale makes the old paths meaningless, so they
        // are dropped before anything is reused.
        if (ClientMeteors.system != ClientUniverse.system() || ClientMeteors.seed != catalog.seed()
                || ClientMeteors.huge != ClientHugeWorld.enabled()) {
            reset();
            ClientMeteors.system = ClientUniverse.system();
            ClientMeteors.seed = catalog.seed();
            ClientMeteors.huge = ClientHugeWorld.enabled();
        }
        final var frame = StellarRenderClock.frameId();
        if (ClientMeteors.presentedFrame == frame) {
            return ClientMeteors.shards;
        }
        ClientMeteors.presentedFrame = frame;
        final var clock = StellarRenderClock.seconds();
        // A finished sample is adopted here, before the staleness check, so a sample completed
        // this frame is shown immediately.
        final var finished = ClientMeteors.SAMPLER.poll();
        if (finished != null) {
            ClientMeteors.shards = finished.shards;
            ClientMeteors.PATHS.clear();
            ClientMeteors.PATHS.putAll(finished.paths);
            ClientMeteors.sampled = finished.clock;
            ClientMeteors.simulationSample = finished.time;
            ClientMeteors.interval = finished.interval;
            ClientMeteors.sampleNanos += finished.nanos;
            ClientMeteors.samples += 1;
        }
        // Resamples when the last sample is at least 0.25 s old or the clock has gone backwards:
        // with sampled 10.0, a clock of 10.2 waits, 10.3 resamples, and 9.0 also resamples.
        if (!ClientMeteors.SAMPLER.pending()
                && (!(clock >= ClientMeteors.sampled) || !(clock - ClientMeteors.sampled < 0.25))) {
            final var time = ClientImpacts.time();
            // The 0.25 s render step expressed in impact time; with time scale 4 the path spans
            // 1.0.
            final var step = 0.25 * ClientUniverse.timeScale();

            final var inputs = new ArrayList<BodyInput>();
            final var bodies = catalog.system(ClientMeteors.system).bodies();
            for (var index = 0; index < bodies.size(); index++) {
                if (!ImpactRuntime.alive(ClientMeteors.system, index)) {
                    continue;
                }
                final var body = bodies.get(index);
                final var center = ClientUniverse.body(index);
                final var velocity = ClientUniverse.bodyVelocity(index);

                // REFINE is given in blocks and is divided by blocksPerAU to add it to the field's
                // reach.
                final var reach = MeteorField.reach(catalog, ClientMeteors.system, index, ClientMeteors.huge)
                        + REFINE / StellarSizes.blocksPerAU(ClientMeteors.huge);
                // The star (index 0) is never culled, and while the telescope is active no body is
                // culled.
                if (index > 0 && !StellarTelescope.active()
                        && center.distanceToSqr(observer) > reach * reach) {
                    continue;
                }
                final var field = MeteorField.visualField(catalog, ClientMeteors.system, index, ClientMeteors.huge);
                // Copied into a mutable list because non-star bodies append their visual
                // population below.
                final var visible = new ArrayList<MeteorField.Rock>(
                        DiscoveryClient.visibleMeteorPopulation(field));
                if (index > 0) {
                    // Discovered rocks come first; a visual rock is appended only if its id is
                    // new, so each rock appears once per body.
                    final var ids = new LongOpenHashSet();
                    for (final var rock : visible) ids.add(rock.id());
                    for (final var rock : MeteorField.visualPopulation(field)) {
                        if (ids.add(rock.id())) visible.add(rock);
                    }
                }
                inputs.add(new BodyInput(
                        index,
                        center,
                        velocity,
                        body.mass(),
                        StellarClimate.luminosity(body),
                        List.copyOf(visible)
                ));
            }

            // Inputs are captured here because the job runs off this thread, while PATHS and the
            // telescope state can change on it.
            final var previous = new LongOpenHashSet(ClientMeteors.PATHS.keySet());
            final var removed = ClientAsteroidBelt.removalSnapshot(ClientMeteors.system);
            final var tracked = StellarTelescope.trackingRock() ? StellarTelescope.rockSeed() : Long.MIN_VALUE;
            final var scaleBlocks = ClientMeteors.huge;
            ClientMeteors.SAMPLER.submit(() -> sample(inputs, observer, time, step, clock, previous, removed, tracked,
                    scaleBlocks));
            // The new sample shows up on a later frame; this frame keeps the previous list.
            return ClientMeteors.shards;
        }
        return ClientMeteors.shards;
    }

    private record BodyInput(int body, Vec3 center, Vec3 velocity, double mass, double luminosity,
                             List<MeteorField.Rock> visible) {}

    private record Sample(List<ImpactPacket.Shard> shards, Long2ObjectMap<Path> paths, double time, double interval,
                          double clock, long nanos) {}

    private static final AsyncEphemeris<Sample> SAMPLER = new AsyncEphemeris<>();

    /**
     * Ranks every visible rock into two bounded min-heaps, then builds a shard and path for each
     * survivor. Comets (signal ≥ 0.02) compete for 32 slots and the rest for 736.
     */
    private static Sample sample(final List<BodyInput> inputs, final Vec3 observer, final double time,
                                 final double interval, final double clock, final LongSet previous, final BitSet removed,
                                 final long tracked, final boolean huge) {
        final long start = System.nanoTime();
        // Ordered so peek() is the lowest score, which makes the queue keep the highest scores.
        final var selected = new PriorityQueue<Candidate>(Comparator.comparingDouble(Candidate::score));
        // Bright comets get their own 32 slots so they never evict the regular pool;
        // both queues are merged afterwards.
        final var comets = new PriorityQueue<Candidate>(Comparator.comparingDouble(Candidate::score));
        final var result = new ArrayList<ImpactPacket.Shard>();
        final var paths = new Long2ObjectOpenHashMap<Path>();
        for (final var input : inputs) {
            final int index = input.body;
            final var center = input.center;
            final var velocity = input.velocity;
            // The body's state now, one interval ahead and 1.1 back, each extrapolated linearly
            // with its current velocity, so rock orbits can be evaluated around a moving body.
            final var anchor = CollisionPhysics.state(input.mass, center, velocity);
            final var future = CollisionPhysics.state(input.mass, center.add(velocity.scale(interval)), velocity);
            final var past = CollisionPhysics.state(input.mass, center.subtract(velocity.scale(1.1)), velocity);
            final var visible = input.visible;
            for (final var rock : visible) {
                // Rocks whose slot is marked in the belt's removal snapshot are skipped.
                if (removed.get(rock.slot())) {
                    continue;
                }
                // Icy rocks are only kept in the star's own field.
                if (index > 0 && rock.material().fraction(ImpactMaterial.Element.ICE) > 0.4) {
                    continue;
                }
                final var state = rock.state(anchor, time);
                final var position = CollisionPhysics.position(state);
                final double distanceToEye = position.distanceTo(observer);
                final double distance = position.distanceTo(center);
                double glow = 0.0;
                final double range = distanceToEye * StellarSizes.blocksPerAU(huge);
                // Apparent size (radius over the constant, divided by eye distance floored at
                // 1e-15 to avoid division by zero) plus the reflected signal weighted by 0.00015.
                double score = rock.radius() / 4.508364648312666E06 / Math.max(1e-15, distanceToEye)
                        + MeteorPresentation.reflectedSignal(rock.radius() / 4.508364648312666E06
                        * StellarSizes.blocksPerAU(huge), range) * 0.00015;
                double comet = 0.0;
                // Only rocks of the star's field get comet activity and glow; for other bodies
                // glow stays 0.
                if (index == 0) {
                    final double activity = MeteorPresentation.cometActivity(
                            rock.seed(), rock.material().fraction(ImpactMaterial.Element.ICE),
                            input.luminosity, distance
                    );
                    comet = MeteorPresentation.cometSignal(activity * 0.55,
                            rock.radius() / 4.508364648312666E06 * StellarSizes.blocksPerAU(huge), distanceToEye);
                    score += comet * 0.00015;
                    glow = comet;
                }
                // Rocks already shown get a 20% boost, which limits swapping between near-equal
                // rocks; the telescope's tracked rock gets +1.0.
                if (previous.contains(rock.id())) score *= 1.2;
                if (tracked == rock.seed()) score += 1.0;
                final var queue = comet >= 0.02 ? comets : selected;
                final int limit = comet >= 0.02 ? 32 : 736;
                // If a full comet queue's lowest score is 0.5, a 0.4 candidate is skipped, while a
                // 0.6 candidate is added and poll() then drops the 0.5.
                if (queue.size() >= limit && queue.peek().score >= score) continue;
                queue.add(new Candidate(rock, state, future, past, glow, score));
                if (queue.size() > limit) queue.poll();
            }
        }
        // The merged queue holds at most 768 rocks; iteration follows heap order, not score order.
        selected.addAll(comets);
        for (final var candidate : selected) {
            final var rock = candidate.rock;
            final var state = candidate.state;
            final var end = rock.state(candidate.future, time + interval);
            final var tailState = rock.state(candidate.past, time - 1.1);
            // The body's past state advanced one interval with its own velocity, giving the anchor
            // for the end of the tail's path.
            final var pastEnd = CollisionPhysics.state(
                    candidate.past.mass(),
                    CollisionPhysics.position(candidate.past)
                            .add(CollisionPhysics.velocity(candidate.past).scale(interval)),
                    CollisionPhysics.velocity(candidate.past)
            );
            final var tailEnd = rock.state(pastEnd, time + interval - 1.1);
            // The radius is divided by the same constant as in the score.
            final var shard = new ImpactPacket.Shard(rock.id(), rock.radius() / 4.508364648312666E06,
                    CollisionPhysics.position(state), CollisionPhysics.velocity(state),
                    rock.material().color(), false, -1.0e12, rock.seed());
            result.add(shard);
            paths.put(rock.id(), new Path(shard, CollisionPhysics.position(end), CollisionPhysics.velocity(end),
                    CollisionPhysics.position(tailState), CollisionPhysics.velocity(tailState),
                    CollisionPhysics.position(tailEnd), CollisionPhysics.velocity(tailEnd), candidate.glow));
        }
        return new Sample(List.copyOf(result), paths, time, interval, clock, System.nanoTime() - start);
    }

    /** Position at the current impact time, interpolated along the sampled path; the
     * shard's own position when it has no path. */
    public static Vec3 position(final ImpactPacket.Shard shard) {
        // Uses the current impact time.
        return position(shard, ClientImpacts.time());
    }

    /** Same as {@link #position(ImpactPacket.Shard)}, at the given time. */
    public static Vec3 position(final ImpactPacket.Shard shard, final double time) {
        final var path = ClientMeteors.PATHS.get(shard.id());
        if (path == null) return shard.position();
        // The offset from the sample time runs over one interval: with simulationSample 100 and
        // interval 1, time 100.5 is halfway along the path.
        return RockMotion.interpolate(shard.position(), shard.velocity(), path.end,
                path.endVelocity, time - ClientMeteors.simulationSample, ClientMeteors.interval);
    }

    /** The point 1.1 time units behind the rock on its sampled path, used as the end
     * of its tail; the shard's own position when it has no path. */
    public static Vec3 tail(final ImpactPacket.Shard shard) {
        final var path = ClientMeteors.PATHS.get(shard.id());
        // Uses the same time offset as position, so head and tail stay in step.
        return path == null ? shard.position()
                : RockMotion.interpolate(path.tail, path.tailVelocity, path.tailEnd,
                path.tailEndVelocity, ClientImpacts.time() - ClientMeteors.simulationSample,
                ClientMeteors.interval);
    }

    /**
     * The comet signal stored for star-field rocks; 0 for other rocks and for shards without a
     * path.
     */
    public static double glow(final ImpactPacket.Shard shard) {
        final var path = ClientMeteors.PATHS.get(shard.id());
        return path == null ? 0.0 : path.glow;
    }

    public static void invalidate() {
        // Forces the next shards() call to process the frame and start a new sample; the shown
        // data is kept.
        ClientMeteors.sampled = Double.NEGATIVE_INFINITY;
        presentedFrame = Long.MIN_VALUE;
        ClientMeteors.SAMPLER.invalidate();
    }

    public static void reset() {
        ClientMeteors.PATHS.clear();
        ClientMeteors.shards = List.of();
        // Makes the next shards() call see a changed system and record the identity again.
        system = -1;
        invalidate();
    }

    private ClientMeteors() {
    }
}
