/*
 * Turns the current system's body centers and radii into a SkyBodyLighting frame; sunlight uses it
 * to get the illumination at a point, and skyFrame exposes it directly. A single volatile Frame
 * caches the last result, which is reused only when the system object, remote context, simulation
 * time and huge mode all match exactly. phase computes the reflected light from body 0 without
 * building a frame.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.StellarIllumination;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import net.minecraft.world.phys.Vec3;

/**
    Builds the sky lighting frame for the current system and caches it per system,
    remote context, simulation time and huge-world mode.
 */
public final class ClientStellarLight {
    public static SkyBodyLighting skyFrame(UniverseCatalog.SystemSpec spec) {
        double time = ClientUniverse.simulationTime();
        var remote = ClientUniverse.remote();
        boolean hugeMode = ClientHugeWorld.enabled();
        // Read once into a local so that the checks and the returned light come from the same
        // frame even if another thread replaces cached.
        var cachedFrame = cached;
        if (cachedFrame != null
            && cachedFrame.system == spec
            && cachedFrame.context == remote
            && cachedFrame.time == time
            && cachedFrame.huge == hugeMode) {
            return cachedFrame.light;
        }
        int count = spec.bodies().size();
        var centers = new Vec3[count];
        var radiiAU = new double[count];
        // Dead bodies keep radius 0 from the array default; huge mode takes the radius from
        // StellarSizes, otherwise the impact-adjusted block radius is scaled, and alive stars are
        // then overwritten with their evolved radius at this time in either mode.
        for (int body = 0; body < count; body++) {
            centers[body] = ClientUniverse.body(body);
            if (ImpactRuntime.alive(spec.id(), body)) {
                radiiAU[body] = ClientHugeWorld.enabled()
                    ? StellarSizes.radiusAU(spec.bodies().get(body), true)
                    : ImpactRuntime.radius(spec.id(), body,
                    spec.bodies().get(body).radiusBlocks()) / AU_IN_BLOCKS;
            }
            var source = spec.bodies().get(body);
            if (source.kind() == UniverseCatalog.Kind.STAR
                && ImpactRuntime.alive(spec.id(), body)) {
                radiiAU[body] = StellarEvolution.view(
                    source, time).radiusBlocks() / AU_IN_BLOCKS;
            }
        }
        var light = new SkyBodyLighting(centers, radiiAU);
        cached = new Frame(spec, remote, time, hugeMode, light);
        return light;
    }

    public static double sunlight(Vec3 point, int ignoredBody) {
        // With no active universe, every point counts as fully lit.
        return !ClientUniverse.active()
            ? 1.0
            : skyFrame(ClientUniverse.catalog().system(ClientUniverse.system()))
                .sunlight(point, ignoredBody);
    }

    /** Reflected light phase of a body seen from the observer, lit by body 0. */
    public static double phase(int body, Vec3 observer) {
        // A dead body 0 lights nothing, so the phase is 0.
        if (!ImpactRuntime.alive(ClientUniverse.system(), 0)) return 0;
        double cosine = StellarIllumination.phaseCosine(
            ClientUniverse.body(body), ClientUniverse.body(0), observer);
        return StellarIllumination.reflectedPhase(cosine);
    }

    private record Frame(UniverseCatalog.SystemSpec system, Object context,
                         double time, boolean huge, SkyBodyLighting light) {}

    private static final double AU_IN_BLOCKS = 4_508_364.648312666;
    /**
     * Holds only the most recent frame, so alternating between two systems or time values rebuilds
     * on every call.
     */
    private static volatile Frame cached;

    private ClientStellarLight() {}
}
