package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.universe.AsteroidScenes;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

/** Shared law for Sable contraptions physically derived from a planet, moon, star or asteroid. */
public final class CelestialProtection {
    public static final String MESSAGE =
        "This celestial body is a simulated contraption, but disassembling a whole planet, moon, star or asteroid would break its world. Assemble a separate glued build instead.";

    /** Whether the sub-level is a streamed surface patch. */
    public static boolean streamed(final SubLevel sublevel) {
        // Missing user data means not streamed.
        return sublevel instanceof ServerSubLevel server && server.getUserDataTag() != null
            && server.getUserDataTag().getBoolean("StellarHugeSurfacePatch");
    }

    /** Streamed surface patches and celestial, planet and asteroid bodies are protected. */
    public static boolean protectedBody(final SubLevel sublevel) {
        // && binds tighter than ||: streamed, or a server sub-level of any listed kind.
        return streamed(sublevel) || sublevel instanceof ServerSubLevel server
            && (CelestialSystem.isCelestial(server) || PlanetSubLevels.isPlanet(server)
            || AsteroidScenes.isAsteroid(server));
    }

    private CelestialProtection() {
    }
}
