/*
 * Works out deep-space addresses for players, planets and ships, and turns a stored target into
 * something a ship can steer toward. Addresses are in space blocks within one sector. inSector
 * moves an address between sectors using the two sector centers' positions and velocities, and
 * targetInScene chains frame(), sector() and inSector() to reach the ship's scene coordinates. A
 * player's target lives under TARGET in persistent data, and tracked() drops it once it fails
 * validation. correction() and eta() supply steering and the arrival readout.
 */
package com.obrolio.stellarascent.world.navigation;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.ArtificialDrag;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Deep-space navigation support: positions, tracked targets, course correction and arrival estimates.
 */
public final class SpaceNavigation {
    /**
     * Key in the player's persistent data under which the tracked target's saved tag is stored.
     */
    public static final String TARGET = "StellarSpaceTarget";

    public static SpaceCoordinates position(ServerPlayer player) {
        Vec3 observer = UniverseTravel.observer(player);
        double scale = UniverseTravel.blocksPerAU(player);
        // Sector and observer position come from UniverseTravel, with the position scaled by that
        // player's own blocks-per-AU value.
        return new SpaceCoordinates(UniverseTravel.system(player), observer.x * scale,
                observer.y * scale, observer.z * scale);
    }

    /** Resolves an address into the given sector by offsetting with the drift between the two sector centers. */
    public static Vector3d inSector(ServerLevel level, SpaceCoordinates target, int sector, double scale) {
        Vector3d result = target.position();
        // A target already in the requested sector is returned unchanged, with no saved-data
        // lookup.
        if (sector == target.sector()) return result;
        UniverseSavedData data = UniverseSavedData.get(level);
        OrbitalGravity.State from = data.center(target.sector());
        OrbitalGravity.State to = data.center(sector);
        double age = data.age(level.getGameTime());
        // Each axis is shifted by (from - to + (vfrom - vto) * age) * scale: the gap between the
        // two centers projected linearly over the universe age. For example, centers at x = 1 and
        // x = 3 with equal velocities and scale 100 shift x by -200.
        return result.add((from.x() - to.x() + (from.vx() - to.vx()) * age) * scale,
                (from.y() - to.y() + (from.vy() - to.vy()) * age) * scale,
                (from.z() - to.z() + (from.vz() - to.vz()) * age) * scale);
    }

    /** Uses the ship's navigation frame, or rebuilds one from its camera frame when none exists. */
    public static HugeSurfaceFrame frame(ServerSubLevel ship) {
        HugeSurfaceFrame actual = HugeWorldRuntime.navigationFrame(ship);
        // A live navigation frame wins; the rebuild below runs only when there is none.
        if (actual != null) return actual;
        HugeFramePacket packet = HugeWorldRuntime.cameraFrame(ship);
        if (packet == null) return null;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(packet.planet());
        ServerLevel level = ship.getLevel();
        // The rebuilt frame takes patch, anchor and orientation from the camera packet, the
        // planet's orbital position from saved data at the current game time, and its spin
        // orientation from HugePlanetDynamics.
        OrbitalGravity.State state = UniverseSavedData.get(level).bodyNow(entry.system(), entry.body(), level.getGameTime());
        return new HugeSurfaceFrame(packet.patch(), new Vector3d(packet.anchor().x, packet.anchor().y, packet.anchor().z),
                packet.orientation(), new Vector3d(state.x(), state.y(), state.z()),
                HugePlanetDynamics.orientation(level, packet.planet(), level.getGameTime()));
    }

    public static int sector(ServerSubLevel ship) {
        HugeFramePacket packet = HugeWorldRuntime.cameraFrame(ship);
        // Returns -1 when the ship has no camera frame; otherwise the system of the planet it is
        // framed on.
        return packet == null ? -1 : UniverseRegistry.entry(packet.planet()).system();
    }

    /** Converts a target into the ship's scene coordinates, or null without a frame. */
    public static Vector3d targetInScene(ServerSubLevel ship, SpaceCoordinates target) {
        HugeSurfaceFrame frame = frame(ship);
        if (frame == null) return null;
        // Resolves the target into the ship's sector in HUGE-scale blocks, then divides by the
        // same blocks-per-AU so that auToScene receives AU.
        return frame.auToScene(inSector(ship.getLevel(), target, sector(ship),
                com.obrolio.stellarascent.world.huge.WorldScale.HUGE.blocksPerAU()).div(
                com.obrolio.stellarascent.world.huge.WorldScale.HUGE.blocksPerAU()));
    }

    /** Current space coordinates of a planet within its own system. */
    public static SpaceCoordinates body(ServerLevel level, int planet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        OrbitalGravity.State state = UniverseSavedData.get(level).bodyNow(entry.system(), entry.body(), level.getGameTime());
        // Always uses the HUGE scale, unlike position(player), which uses the player's own scale.
        double blocksPerAU = com.obrolio.stellarascent.world.huge.WorldScale.HUGE.blocksPerAU();
        return new SpaceCoordinates(entry.system(), state.x() * blocksPerAU, state.y() * blocksPerAU, state.z() * blocksPerAU);
    }

    public static SpaceCoordinates tracked(ServerPlayer player) {
        try {
            // Returns null when no target is stored.
            return player.getPersistentData().contains(TARGET) ? SpaceCoordinates.load(player.getPersistentData().getCompound(TARGET)) : null;
        } catch (IllegalArgumentException ex) {
            // Removing the invalid tag means later calls return null straight away instead of
            // failing again.
            player.getPersistentData().remove(TARGET);
            return null;
        }
    }

    /** Correction toward a direction with no thrust given. */
    public static Vector3d correction(Vector3d velocity, Vector3d direction, double seconds) {
        // Delegates with a zero thrust vector.
        return correction(velocity, direction, new Vector3d(), seconds);
    }

    /** Returns zero when any input is not finite; thrust is only checked, not used. */
    public static Vector3d correction(Vector3d velocity, Vector3d direction, Vector3d thrust, double seconds) {
        // Any non-finite input yields a fresh zero vector, so NaN or infinite values never reach
        // ArtificialDrag.
        if (!direction.isFinite() || !velocity.isFinite() || !thrust.isFinite()) return new Vector3d();
        return ArtificialDrag.correction(velocity, direction, 15, seconds, false);
    }

    /** Speeds at or below 0.05 give no estimate. */
    public static String eta(double distance, double speed) {
        if (!Double.isFinite(distance) || distance < 0) return "ETA --";
        // The arrival check comes before the speed check, so anything within 2 blocks reads
        // ARRIVED even when stationary.
        if (distance < 2) return "ARRIVED";
        if (speed <= 0.05) return "ETA --";
        double time = distance / speed;
        // Catches a NaN speed, which slips past the <= 0.05 test and makes the division NaN.
        if (!Double.isFinite(time)) return "ETA --";
        // Under a minute prints seconds, under an hour minutes, otherwise hours; for example,
        // distance 900 at speed 10 gives 90 s, shown as "ETA 1.5 min", and 7200 s shows "ETA 2.0
        // h".
        return time < 60 ? String.format(Locale.ROOT, "ETA %.0fs", time)
                : time < 3600 ? String.format(Locale.ROOT, "ETA %.1f min", time / 60)
                : String.format(Locale.ROOT, "ETA %.1f h", time / 3600);
    }

    private SpaceNavigation() {
    }
}
