/*
 * Keeps two captured colours as shared static state, written by capture and read by color and
 * iceBacking. color returns the captured outdoor colour only when the client stands on the active
 * face of that planet; otherwise it returns a grey level from brightness. brightness rotates the
 * direction toward body 0 into the planet's body frame and then into the face frame. It ramps
 * daylight over the first 0.20 of the resulting cosine, scales it by stellar sunlight and keeps a
 * floor of 0.06.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Terrain light colour for a cube face: the captured outdoor colour locally, otherwise computed daylight. */
public final class LocalTerrainLight {
    /**
     * -1 sets every bit, so each channel reads 255 until the first capture; the low byte is used
     * as the first component.
     */
    private static int outdoor = -1;
    /**
     * Each channel is 0x26 (38), so with the default outdoor colour each ratio is 38/255, about
     * 0.149.
     */
    private static int iceFloor = 0xFF262626;

    /** Records the outdoor light colour (RGBA). */
    public static void capture(int rgba) { outdoor = rgba; }

    /** Records the outdoor light colour and the colour seen below ice. */
    public static void capture(int rgba, int belowIce) { outdoor = rgba; iceFloor = belowIce; }

    /** Per-channel ratio of the below-ice colour to the outdoor colour. */
    static Vector3f iceBacking() {
        // Math.max(1, …) keeps a zero outdoor channel from dividing by zero. Ratios exceed 1 when
        // the below-ice channel is brighter; an outdoor 200 with below-ice 38 gives 0.19.
        return new Vector3f((iceFloor & 255) / (float) Math.max(1, outdoor & 255),
                (iceFloor >>> 8 & 255) / (float) Math.max(1, outdoor >>> 8 & 255),
                (iceFloor >>> 16 & 255) / (float) Math.max(1, outdoor >>> 16 & 255));
    }

    /**
     * The captured colour applies only to the local huge world's active planet and face; each byte
     * becomes a 0..1 component. Every other face gets a grey vector with brightness in all three
     * components.
     */
    static Vector3f color(int planet, CubeSurface.Face face) {
        if (ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet &&
                ClientHugeWorld.active().patch().face() == face) {
            return new Vector3f((outdoor & 255) / 255f, (outdoor >>> 8 & 255) / 255f,
                    (outdoor >>> 16 & 255) / 255f);
        }
        return new Vector3f(brightness(planet, face));
    }

    static float brightness(int planet, CubeSurface.Face face) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // A star face is always fully lit.
        if (entry.spec().kind() == UniverseCatalog.Kind.STAR) return 1;
        // Unit direction from this planet's body to body 0.
        Vec3 sun = ClientUniverse.body(0).subtract(ClientUniverse.body(entry.body())).normalize();
        // The conjugated orientation takes that world direction into the planet's own frame at the
        // current render tick.
        Vector3d local = HugeBodyRotations.orientation(planet, ClientUniverse.renderTick()).conjugate()
                .transform(new Vector3d(sun.x, sun.y, sun.z));
        // y is the face-frame axis that toBody treats as height, so it is the cosine between the
        // direction and the face's outward axis.
        double cosine = face.fromBody(local).y;
        // A cosine of 0.20 or more gives full daylight, 0.10 gives half, and zero or below gives
        // none, before scaling by sunlight.
        double daylight = Math.clamp(cosine / 0.20, 0, 1) *
                ClientStellarLight.sunlight(ClientUniverse.body(entry.body()), entry.body());
        // Maps daylight 0 to 0.06 and 1 to 1.0; a daylight of 0.5 gives 0.53.
        return (float) (0.06 + 0.94 * daylight);
    }

    private LocalTerrainLight() {}
}
