/*
 * Stores each player's respawn planet id in persistent player data, and picks the closest
 * habitable planet when that home is lost. remember resolves a planet from a block position and
 * writes it, and home reads it back, falling back to 0. replacement gathers planets from known and
 * nearby systems at a tick, places each relative to the lost planet, and nearest picks the
 * closest.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.ArrayList;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Tracks player respawn homes and selects a nearby inhabited replacement when one is lost. */
public final class RespawnPlanets {
    /**
     * Name of the compound in player persistent data; HOME is the int key inside it.
     */
    private static final String ROOT = "StellarAscentUniverseTravel";
    public static final String HOME = "SpawnPlanet";

    public record Candidate(int planet, Vec3 offset, UniverseCatalog.Kind kind, double mass,
            PlanetEnvironment environment, double pressure, double temperature) {}

    /**
     * The temperature test also rejects NaN, since both comparisons are then false.
     */
    public static boolean habitable(Candidate c) {
        return c.kind() == UniverseCatalog.Kind.PLANET && Double.isFinite(c.mass()) &&
                c.mass() > 0 && Double.isFinite(c.pressure()) && c.pressure() >= .2 &&
                c.temperature() > 235 && c.temperature() < 325 &&
                !c.environment().airless() && c.environment().fauna() != PlanetEnvironment.Fauna.LIFELESS &&
                c.environment().fauna() != PlanetEnvironment.Fauna.NO_ANIMALS;
    }

    /**
     * Compares squared lengths, since only the order matters. Ties go to the lower planet id
     * whatever the iteration order: ids 7 and 4 at equal distance give 4. Returns -1 when none
     * qualifies.
     */
    public static int nearest(int lost, Iterable<Candidate> candidates) {
        double best=Double.POSITIVE_INFINITY; int selected=-1;
        for (Candidate c:candidates) {
            if (c.planet()==lost || !habitable(c)) continue;
            double distance=c.offset().lengthSqr();
            if (Double.isFinite(distance) && (distance<best || distance==best &&
                    (selected<0 || c.planet()<selected))) {
                best=distance; selected=c.planet();
            }
        }
        return selected;
    }

    public static int home(ServerPlayer p) {
        // A missing compound or key reads as 0.
        int id=p.getPersistentData().getCompound(ROOT).getInt(HOME);
        return UniverseRegistry.valid(id) ? id : 0;
    }

    public static void remember(ServerPlayer p, ResourceKey<Level> dimension, BlockPos pos) {
        // Both the given dimension and the player's own must be the overworld, and a catalog must
        // be loaded.
        if (pos==null || dimension!=Level.OVERWORLD || p.level().dimension()!=Level.OVERWORLD ||
                UniverseRegistry.catalog()==null) return;
        Integer planet=null;
        if (HugeWorldRuntime.enabled(p)) {
            HugeWorldRuntime.Habitat habitat=HugeEcology.atBlock(p.serverLevel(), pos);
            if (habitat!=null) planet=habitat.planet();
        } else if (PlanetBlockCoordinates.local(p.serverLevel(), pos)!=null) {
            planet=PlanetBlockCoordinates.planetId(p.serverLevel(), pos);
        }
        // The fallback uses the player's current travel planet, and only when not in transit and
        // the position is within 128 blocks (16384 = 128²).
        if (planet==null && !UniverseTravel.transit(p) && pos.distToCenterSqr(p.position())<16384d)
            planet=UniverseTravel.planet(p);
        if (planet==null || !UniverseRegistry.valid(planet)) return;
        CompoundTag root=p.getPersistentData();
        // Creates the compound on first write.
        if (!root.contains(ROOT)) root.put(ROOT, new CompoundTag());
        root.getCompound(ROOT).putInt(HOME, planet);
    }

    public static int replacement(UniverseSavedData data, int lost, long tick,
            TerraformAtmospheres air) {
        UniverseRegistry.Entry origin=UniverseRegistry.entry(lost);
        OrbitalGravity.State anchor=data.bodyNow(origin.system(), origin.body(), tick);
        OrbitalGravity.State originSystem=data.location(origin.system());
        // The TreeSet removes duplicates and visits systems in ascending order.
        TreeSet<Integer> systems=new TreeSet<>(data.knownSystems());
        for (int nearby:data.nearby(origin.system(), anchor.x(), anchor.y(), anchor.z()))
            systems.add(nearby);
        ArrayList<Candidate> candidates=new ArrayList<>();
        for (int system:systems) {
            OrbitalGravity.State systemState=data.location(system);
            // Offset = (system location − lost system location) + (body position − anchor), both
            // at the given tick.
            Vec3 systemOffset=new Vec3(systemState.x()-originSystem.x(),
                    systemState.y()-originSystem.y(), systemState.z()-originSystem.z());
            for (UniverseRegistry.Entry entry:UniverseRegistry.inSystem(system)) {
                PlanetEnvironment environment=PlanetEnvironment.of(entry.spec());
                // Early form of the habitable test, skipping pressure and temperature work.
                // nearest checks the full rule later.
                if (entry.planet()==lost || entry.spec().kind()!=UniverseCatalog.Kind.PLANET ||
                    environment.airless() || environment.fauna()==PlanetEnvironment.Fauna.LIFELESS ||
                    environment.fauna()==PlanetEnvironment.Fauna.NO_ANIMALS) continue;
                OrbitalGravity.State current=data.bodyNow(system, entry.body(), tick);
                // Bodies with no mass at this tick are skipped.
                if (current.mass()<=0) continue;
                candidates.add(new Candidate(entry.planet(), systemOffset.add(current.x()-anchor.x(),
                        current.y()-anchor.y(), current.z()-anchor.z()), entry.spec().kind(),
                        current.mass(), environment, air.surfacePressure(entry.spec()),
                        StellarClimate.temperature(data, entry)));
            }
        }
        return nearest(lost, candidates);
    }

    private RespawnPlanets() {}
}
