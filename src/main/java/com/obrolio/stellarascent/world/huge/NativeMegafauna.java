/*
 * Derives from a terrain seed alone whether a planet gets a whale or a worm, plus the worm's face,
 * position, heading and three orbit values. It also traces the worm's body as 24 body-space points
 * for any tick. The same seed always gives the same record, and eligible filters out bodies that
 * get none.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;

import org.joml.Vector3d;

/** Deterministic native whale/worm identity derived from the terrain seed. */
public record NativeMegafauna(
        boolean whale, boolean worm, int face, double u, double v, double heading,
        double orbitX, double orbitY, double orbitZ) {
    public static boolean eligible(UniverseCatalog.BodySpec spec) {
        PlanetEnvironment environment = PlanetEnvironment.of(spec);
        // Rejects stars, airless bodies, and fauna levels of LIFELESS or NO_ANIMALS.
        return spec.kind() != UniverseCatalog.Kind.STAR && !environment.airless()
                && environment.fauna() != PlanetEnvironment.Fauna.LIFELESS
                && environment.fauna() != PlanetEnvironment.Fauna.NO_ANIMALS;
    }

    public static NativeMegafauna of(long terrainSeed) {
        // Seeds from the terrain seed mixed with a fixed constant. The draw order fixes which
        // value goes to each field, so reordering the calls changes every planet's result.
        SplittableRandom random = new SplittableRandom(terrainSeed ^ 0x4d4547414641554eL);
        // A whale comes 1 time in 96 and a worm 1 time in 1024. face is 0–5, u and v lie in
        // [−0.85, 0.85), heading in [0, 2π), and each orbit component in [−1, 1).
        return new NativeMegafauna(random.nextInt(96) == 0, random.nextInt(1024) == 0,
                random.nextInt(6), random.nextDouble(-0.85, 0.85),
                random.nextDouble(-0.85, 0.85), random.nextDouble(Math.PI * 2.0),
                random.nextDouble(-1.0, 1.0), random.nextDouble(-1.0, 1.0),
                random.nextDouble(-1.0, 1.0));
    }

    public static UUID identity(long worldSeed, int planet, boolean whale) {
        // A name-based UUID from the world seed, the planet and the whale flag, so the same inputs
        // always give the same id and whale and worm ids differ.
        return UUID.nameUUIDFromBytes(("stellar-native-v1:" + worldSeed + ":" + planet
                + ":" + whale).getBytes(StandardCharsets.UTF_8));
    }

    public long wormEpoch() {
        // The heading's fraction of a full turn becomes a negative offset in a 1400-tick cycle.
        // Heading π gives −700, so age is tick+700.
        return -(long) (heading / (Math.PI * 2.0) * 1400.0);
    }

    public List<Vector3d> wormSpine(int planet, long half, double tick) {
        CubeSurface surface = new CubeSurface(planet, half);
        CubeSurface.Face cubeFace = CubeSurface.Face.values()[face];
        double age = tick - wormEpoch();
        // Horizontal travel wraps at max(1400, 4·half). With half=500 the wrap is every 2000
        // ticks.
        double travel = age % Math.max(1400.0, half * 4.0);
        ArrayList<Vector3d> out = new ArrayList<>();
        // Point 0 is the head, and each later point trails 6 path units behind the one before.
        for (int i = 0; i < 24; i++) {
            Vector3d sphere = WormPath.offset(travel - i * 6.0, heading);
            // The dive height comes from the unwrapped age, while the horizontal offset uses the
            // wrapped travel.
            double dive = WormPath.offset(age - i * 6.0, heading).y;
            // Horizontal offsets lie in the face plane; the path's height is the radial component.
            CubeSurface.Point canonical = new CubeSurface.Point(cubeFace,
                    u * half + sphere.x, v * half + sphere.z, dive);
            // The canonical face point is folded, then converted to body coordinates.
            out.add(surface.toBody(surface.foldInterest(canonical)));
        }
        return out;
    }
}
