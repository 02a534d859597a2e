/*
 * Derives body orientations and angular velocities for converting surface-local vectors into the
 * cosmic frame. Per-body spins are built from a body and its parent and kept in a shared,
 * size-limited cache, and the planet-id overloads resolve ids through UniverseRegistry before
 * reaching that cache. The parameterless angularVelocity and the tick-only surfaceToCosmic methods
 * describe a separate fixed frame with a 23.44-degree tilt about Z.
 */
package com.obrolio.stellarascent.universe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class UniverseFrames {
    // Access-ordered cache of body spins, capped at 2048 entries.
    private static final Map<UniverseCatalog.BodySpec, CelestialSpin> SPINS = Collections.synchronizedMap(new LinkedHashMap<>(128, 0.75F, true) {
        // The synchronizedMap wrapper serializes reads, inserts and this eviction, and
        // computeIfAbsent runs its factory while holding that lock.
        @Override protected boolean removeEldestEntry(Map.Entry<UniverseCatalog.BodySpec, CelestialSpin> eldest) { return size() > 2048; }
    });
    public static final double SPIN_PER_SECOND = 0.005235987755982988;

    /**
     * A negative parent index means the body has no parent, so CelestialSpin.of receives null; the
     * cache key is the body spec, so equal specs share one spin.
     */
    public static CelestialSpin spin(UniverseCatalog.SystemSpec system, int body) {
        UniverseCatalog.BodySpec spec = system.bodies().get(body);
        return SPINS.computeIfAbsent(spec, b -> CelestialSpin.of(b, b.parent() < 0 ? null : system.bodies().get(b.parent())));
    }

    /** Rotates a surface-local vector into the cosmic frame. */
    public static Quaterniond surfaceToCosmic(UniverseCatalog.SystemSpec system, int body, double tick) {
        return spin(system, body).orientation(tick);
    }

    public static Quaterniond surfaceToCosmic(int planet, double tick) {
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        return surfaceToCosmic(UniverseRegistry.catalog().system(e.system()), e.body(), tick);
    }

    public static net.minecraft.world.phys.Vec3 angularVelocity(int planet) {
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        return spin(UniverseRegistry.catalog().system(e.system()), e.body()).angularVelocity();
    }

    /**
     * Rotates a y-axis vector of length SPIN_PER_SECOND by the same 23.44-degree Z tilt used in
     * surfaceToCosmic(double).
     */
    public static net.minecraft.world.phys.Vec3 angularVelocity() {
        Vector3d v = new Quaterniond().rotateZ(Math.toRadians(23.44))
                .transform(new Vector3d(0, SPIN_PER_SECOND, 0));
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    public static Quaterniond surfaceToCosmic(long tick) {
        return surfaceToCosmic((double) tick);
    }

    /**
     * The angle grows linearly over a 72000-tick period, so tick 18000 gives a quarter turn of
     * pi/2. The tilt is applied before the spin about Y, and cube alignment is multiplied on the
     * right.
     */
    public static Quaterniond surfaceToCosmic(double tick) {
        double period = 72000.0;
        return new Quaterniond()
                .rotateZ(Math.toRadians(23.44))
                .rotateY((tick % period) * Math.PI * 2.0 / period)
                .mul(CelestialSpin.cubeAlignment());
    }

    private UniverseFrames() {}
}
