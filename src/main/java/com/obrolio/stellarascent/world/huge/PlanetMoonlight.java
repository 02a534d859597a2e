/*
 * Gives a 0–1 night brightness from the phase of whichever moon of a planet looks largest from it.
 * The planet's system and body come from the registry. Current orbital states come from the
 * universe saved data at the level's game time. Only bodies of kind MOON whose parent is the
 * planet are considered, and massless or dead moons are skipped. The result is 0 when the star has
 * no mass or no moon qualifies.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.StellarIllumination;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class PlanetMoonlight {
    public static float brightness(ServerLevel level, int planet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        UniverseSavedData data = UniverseSavedData.get(level);
        long tick = level.getGameTime();
        List<UniverseCatalog.BodySpec> bodies = data.catalog().system(entry.system()).bodies();
        OrbitalGravity.State origin = data.bodyNow(entry.system(), entry.body(), tick);
        // Body index 0 of the system is taken as the star.
        OrbitalGravity.State star = data.bodyNow(entry.system(), 0, tick);
        if (star.mass() <= 0.0D) return 0.0F;
        double largest = 0.0D;
        float phase = 0.0F;
        for (int id = 0; id < bodies.size(); id++) {
            UniverseCatalog.BodySpec spec = bodies.get(id);
            if (spec.kind() != UniverseCatalog.Kind.MOON || spec.parent() != entry.body()) continue;
            OrbitalGravity.State moon = data.bodyNow(entry.system(), id, tick);
            if (moon.mass() <= 0.0D || !ImpactRuntime.alive(entry.system(), id)) continue;
            double dx = moon.x() - origin.x();
            double dy = moon.y() - origin.y();
            double dz = moon.z() - origin.z();
            // Angular size is radius over distance in AU; the distance is floored at 1e-12 so a
            // moon at the planet's position does not divide by zero.
            double angular = StellarSizes.radiusAU(spec, true) / Math.max(1.0e-12D, Math.sqrt(dx * dx + dy * dy + dz * dz));
            // A tie keeps the earlier moon, because only a strictly larger angle replaces it.
            if (angular <= largest) continue;
            largest = angular;
            phase = illumination(new Vec3(moon.x(), moon.y(), moon.z()), new Vec3(star.x(), star.y(), star.z()), new Vec3(origin.x(), origin.y(), origin.z()));
        }
        return phase;
    }

    public static float illumination(Vec3 moon, Vec3 sun, Vec3 planet) {
        double phase = StellarIllumination.phaseCosine(moon, sun, planet);
        // Maps a phase cosine of -1..1 onto 0..1: cosine 1 gives 1, 0 gives 0.5 and -1 gives 0;
        // the clamp bounds values outside that range.
        return (float)Math.clamp((1.0D + phase) * 0.5D, 0.0D, 1.0D);
    }

    private PlanetMoonlight() {
    }
}
