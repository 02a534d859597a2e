/*
 * Builds creature packets for whales and worms on huge bodies in star systems other than the one
 * being rendered, so the client can draw them as it would creatures sent by the server. visible()
 * reuses its last result while the viewing system is unchanged and simulated time has moved less
 * than a quarter second. It also keeps each system's residents in a least-recently-used map, and
 * both caches reset when the catalogue seed or revision changes. For each distant star that passes
 * a screen-size test, it advances that system's orbits to the current time, emits worm or whale
 * packets and records planet centres for center(). validateIndexed() checks the indexed star
 * lookup against the direct one bit for bit, using the view left by the last visible() call.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.OrbitPrediction;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CreatureOrbit;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.NativeMegafauna;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Creatures on huge bodies in other star systems, sampled from the catalogue.
 */
final class DistantMegafauna {
    private static final DistantSky SKY = new DistantSky();
    /**
     * Pairs a planet id and its body slot in the orbit array with the creature recipe, using the
     * terrain half-extent as the radius.
     */
    private record Resident(int planet, int body, NativeMegafauna recipe, double radius) {}

    /**
     * The third constructor argument makes this map access-ordered, so removeEldestEntry drops the
     * least recently used system once more than 4096 are stored.
     */
    private static final Map<Integer, List<Resident>> RECIPES = new LinkedHashMap<>(256, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, List<Resident>> eldest) { return size() > 4096; }
    };
    /**
     * Starting at Long.MIN_VALUE makes the first visible() call reset the caches unless the
     * catalogue seed is that exact value.
     */
    private static long seed = Long.MIN_VALUE;
    private static int revision;
    /**
     * NaN makes Math.abs(seconds - sampleTime) NaN, and a NaN is never below 0.25, so the next
     * call always resamples after a reset.
     */
    private static double sampleTime = Double.NaN;
    private static int sampleSystem = -1;
    private static List<StellarCreaturePacket> sampled = List.of();
    /**
     * Rebuilt only when SKY.view returns a different View object, because the check compares
     * references.
     */
    private static DistantSky.IndexedView indexed;
    /** Centres from the most recent catalogue sample, relative to the rendered system. */
    private static final Map<Integer, Vec3> bodyCenters = new HashMap<>();
    /**
     * The most recent catalogue-time centre of a populated planet, relative to the rendered system.
     */
    static Vec3 center(int planet) { return bodyCenters.get(planet); }

    static List<StellarCreaturePacket> visible() {
        UniverseCatalog catalog = ClientUniverse.catalog();
        if (seed != catalog.seed() || revision != catalog.revision()) {
            RECIPES.clear(); sampleTime = Double.NaN; seed = catalog.seed(); revision = catalog.revision();
        }
        int viewer = ClientUniverse.system();
        double seconds = ClientImpacts.time();
        long tick = (long) ClientUniverse.renderTick();
        // For example, a sample taken at 10.0 s is reused at 10.2 s but recomputed at 10.3 s, and
        // it is recomputed at once if the viewer changes system.
        if (sampleSystem == viewer && Math.abs(seconds - sampleTime) < 0.25) return sampled;
        sampleTime = seconds;
        sampleSystem = viewer;
        // Cleared before the loop so center() only reports planets found in this sample.
        bodyCenters.clear();
        Vec3 home = ClientUniverse.systemCenter(viewer);
        Minecraft mc = Minecraft.getInstance();
        Vec3 observer = ClientUniverse.renderObserver(mc.gameRenderer.getMainCamera().getPosition(),
                mc.getTimer().getGameTimeDeltaPartialTick(false));
        // With a 1080-pixel window and no telescope this is 1080 × 256 = 276480, and only a
        // telescope zoom above 128 raises it.
        double focal = mc.getWindow().getHeight() * Math.max(256.0,
                StellarTelescope.active() ? StellarTelescope.zoom() * 2.0 : 1.0);
        DistantSky.View sky = SKY.view(catalog, home.add(ClientUniverse.renderObserver(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(), Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false))).scale(1.581250743089021e-05), ClientGalactic.epoch());
        if (indexed == null || indexed.view() != sky) indexed = new DistantSky.IndexedView(sky);
        // Time since the galactic epoch is clamped at zero so times before the epoch do not
        // produce negative times.
        DistantSky.Positions centers = indexed.positions(Math.max(0.0, seconds - ClientGalactic.epoch()));
        ArrayList<StellarCreaturePacket> snapshots = new ArrayList<>();
        int builds = 0;
        for (int starIndex = 0; starIndex < sky.stars().size(); starIndex++) {
            DistantSky.Star star = sky.stars().get(starIndex);
            if (star.system() == viewer) continue;
            Vec3 center = indexed.starPosition(starIndex, seconds, centers).scale(GalacticModel.LY).subtract(home);
            // The distance is reduced by 1.0e6 and floored at 1, so the test below cannot divide
            // by zero or a negative number.
            double nearest = Math.max(1.0,
                    center.distanceTo(observer) - 1.0e6);
            // With focal 276480 the product is about 368 / nearest, so any star whose nearest
            // exceeds about 7360 is skipped.
            if (0.0013308595173741333 / nearest * focal < 0.05) continue;
            List<Resident> residents = RECIPES.get(star.system());
            if (residents == null) {
                // Remember even an empty result so a catalogue containing no creature cannot rebuild its terrain every frame.
                if (builds++ >= 24) continue; residents = new ArrayList<>();
                for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(star.system())) {
                    if (!NativeMegafauna.eligible(entry.spec())) continue;
                    NativeMegafauna megafauna = NativeMegafauna.of(entry.spec().terrainSeed());
                    // Only recipes that have a whale or a worm are kept, so a system with none
                    // caches an empty list.
                    if (megafauna.whale() || megafauna.worm()) residents.add(new Resident(entry.planet(), entry.body(), megafauna,
                            HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent()));
                }
                RECIPES.put(star.system(), List.copyOf(residents));
            }
            if (residents.isEmpty()) continue;
            UniverseCatalog.SystemSpec spec = catalog.system(star.system());
            // Each call starts a new simulation snapshot and advances it to the current time, and
            // resident.body() indexes the resulting state array.
            OrbitalGravity.State[] orbit = OrbitPrediction.advance(spec, OrbitPrediction.snapshot(spec.createSimulation()), seconds);
            for (Resident resident : residents) {
                NativeMegafauna megafauna = resident.recipe();
                Vector3d axis = new Vector3d(megafauna.orbitX(), megafauna.orbitY(), megafauna.orbitZ());
                // A near-zero orbit axis falls back to +Y before normalising, which avoids
                // dividing by zero.
                if (axis.lengthSquared() < 1.0e-9) axis.set(0.0, 1.0, 0.0); axis.normalize();
                Vector3d tangent = CreatureOrbit.tangent(axis);
                OrbitalGravity.State body = orbit[resident.body()];
                // The body offset is added to the star-relative centre, so center() returns
                // positions relative to the rendered system.
                bodyCenters.put(resident.planet(), center.add(body.x(), body.y(), body.z()));
                if (megafauna.worm()) {
                    CubeSurface surface = new CubeSurface(resident.planet(), (long) resident.radius());
                    // The spine needs at least two points: the first is the head, and the
                    // direction runs from the second point to the first.
                    List<Vector3d> points = megafauna.wormSpine(resident.planet(), (long) resident.radius(), tick);
                    List<Vec3> spine = points.stream().map(v -> new Vec3(v.x, v.y, v.z)).toList();
                    snapshots.add(new StellarCreaturePacket(NativeMegafauna.identity(seed, resident.planet(), false),
                            false, false, resident.planet(), tick, spine.getFirst(), spine.getFirst().subtract(spine.get(1)).normalize(),
                            24.0, spine, points.stream().map(v -> (float) surface.fromBody(v).height()).toList()));
                }
                // Whale packets use tick 0 and pack orbit data into the point list: the ring
                // radius, the absolute body centre, a zero vector, and the viewer system and tick
                // stored as a Vec3.
                if (megafauna.whale()) snapshots.add(new StellarCreaturePacket(NativeMegafauna.identity(seed,
                        resident.planet(), true), false, true, resident.planet(), 0, new Vec3(axis.x, axis.y, axis.z),
                        new Vec3(tangent.x, tangent.y, tangent.z), resident.radius(),
                        List.of(new Vec3(CreatureOrbit.ringRadius(resident.radius(), resident.radius()), 0, 0),
                                center.add(body.x(), body.y(), body.z()), Vec3.ZERO,
                                new Vec3(viewer, tick, 0))));
            }
        }
        // The immutable copy is both returned and kept as the cache for calls within the next
        // quarter second.
        return sampled = List.copyOf(snapshots);
    }

    /**
     * Runs only when the stellarascent.hugeClientValidation system property is true and no GPU
     * timing is being measured. It returns the count checked by DistantSky plus one for each star
     * compared.
     */
    static long validateIndexed() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || GpuFrameTimings.measuring())
            throw new IllegalStateException("Post-timing fixture only");
        if (indexed == null) throw new IllegalStateException(
                "Distant creature proof needs its actual catalogue view");
        DistantSky.View sky = indexed.view();
        double seconds = ClientImpacts.time();
        double epoch = ClientGalactic.epoch();
        long checked = DistantSky.validateIndexedView(sky, seconds, epoch);
        Vec3 home = ClientUniverse.systemCenter(ClientUniverse.system());
        Map<Integer, Vec3> original = sky.galaxyPositions(Math.max(0.0, seconds - epoch));
        DistantSky.Positions dense = indexed.positions(Math.max(0.0, seconds - epoch));
        for (int i = 0; i < sky.stars().size(); i++) {
            Vec3 expected = sky.starPosition(sky.stars().get(i), seconds, original).scale(
                    GalacticModel.LY).subtract(home);
            Vec3 actual = indexed.starPosition(i, seconds, dense).scale(
                    GalacticModel.LY).subtract(home);
            // Raw bit comparison also fails on 0.0 versus -0.0, so both lookups must follow the
            // exact same arithmetic.
            if (Double.doubleToRawLongBits(expected.x) != Double.doubleToRawLongBits(actual.x)
                    || Double.doubleToRawLongBits(expected.y) != Double.doubleToRawLongBits(actual.y)
                    || Double.doubleToRawLongBits(expected.z) != Double.doubleToRawLongBits(actual.z))
                throw new IllegalStateException(
                        "Dense galaxy lookup changed a distant creature's astronomical center");
            checked++;
        }
        return checked;
    }

    private DistantMegafauna() {}
}
