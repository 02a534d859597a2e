package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tracks player velocities in Huge Space frames, including client-reported
 * velocities of creative builders.
 */
public final class SpaceBuilderVelocity {
    public record Sample(UUID frame, Vec3 velocity, long tick) {}

    /// Reports are accepted only from creative, unmounted players, with a
    /// valid velocity in the frame the player currently occupies.
    private record Report(ServerPlayer player, Sample sample) {}
    /**
     * Keyed by UUID but stores the player object, so readers check identity and ignore a report
     * from an older player instance.
     */
    private static final Map<UUID, Report> reports = new HashMap<>();

    public static void report(ServerPlayer player, UUID frame, Vec3 velocity) {
        if (!player.isCreative() || player.isPassenger()
                || !frame.equals(HugeWorldRuntime.frameId(player)) || !valid(velocity))
            return;
        reports.put(player.getUUID(),
                new Report(player, new Sample(frame, velocity, player.level().getGameTime())));
    }

    static boolean valid(Vec3 velocity) {
        // 1e14 is the squared limit, so speeds up to 1e7 are accepted.
        return SpacewalkMomentum.finite(velocity) && velocity.lengthSqr() <= 1e14;
    }

    /// A sample counts only in its own frame and for six ticks after it was taken.
    public static Vec3 fresh(Sample sample, UUID frame, long tick, Vec3 fallback) {
        return sample != null && sample.frame().equals(frame)
                && tick >= sample.tick() && tick - sample.tick() <= 6
                && valid(sample.velocity()) ? sample.velocity() : fallback;
    }

    /// Carries a pending report into a new frame by rotating its velocity and
    /// adding the given offset; an invalid result drops the report.
    public static void rebase(ServerPlayer player, UUID oldFrame, UUID newFrame,
                              Quaterniond delta, Vec3 rotationAtNewOrigin) {
        Report current = reports.get(player.getUUID());
        // Only a report taken in the frame being left is carried over.
        if (current == null || current.player() != player || !current.sample().frame().equals(oldFrame)) return;
        Sample old = current.sample();
        Vec3 velocity = UniverseTravel.rotate(delta, old.velocity()).add(rotationAtNewOrigin);
        if (!valid(velocity)) forget(player);
        else reports.put(player.getUUID(), new Report(player, new Sample(newFrame, velocity, old.tick())));
    }

    /**
     * Player velocity per second: from a spacewalk, from the occupied ship at
     * the player's point, from powered flight, or else a fresh client report
     * or the fallback.
     */
    public static Vec3 velocity(ServerPlayer player) {
        // Delta movement is per tick; 20 ticks per second turns it into per-second velocity.
        return velocity(player, player.getDeltaMovement().scale(20.0));
    }

    public static Vec3 velocity(ServerPlayer player, Vec3 fallback) {
        if (HugeSpacewalk.active(player)) return HugeSpacewalk.velocity(player);
        ServerSubLevel ship = HugeShipPhysics.occupied(player);
        if (ship != null) {
            // A passenger's vehicle position is taken as ship-local as it stands; a walking player
            // is mapped into the ship's local frame.
            Vec3 local = player.isPassenger() ? player.getVehicle().position()
                    : ship.logicalPose().transformPositionInverse(player.position());
            Vector3d shipVelocity = Sable.HELPER.getVelocity(player.level(), ship,
                    new Vector3d(local.x, local.y, local.z), new Vector3d());
            return new Vec3(shipVelocity.x, shipVelocity.y, shipVelocity.z);
        }
        if (SpaceData.load(player).spaceFlyEnabled) return HugeWorldRuntime.poweredFlightVelocity(player);
        Report current = reports.get(player.getUUID());
        return fresh(current != null && current.player() == player
                ? current.sample() : null, HugeWorldRuntime.frameId(player),
                player.level().getGameTime(), fallback);
    }

    /**
     * Velocity to give something the player spawns; non-zero only where the
     * player's frame has no pressure at the player's position.
     */
    public static Vec3 spawn(ServerPlayer player) {
        UUID frame = HugeWorldRuntime.frameId(player);
        if (frame == null) return Vec3.ZERO;
        HugeShipPhysics.Frame huge = HugeShipPhysics.frames(player.level()).stream()
                .filter(current -> current.id().equals(frame)).findFirst().orElse(null);
        // Anywhere with pressure, or outside any known frame, spawns with zero velocity.
        if (huge == null || HugeShipPhysics.pressure(huge, player.position()) != 0.0) return Vec3.ZERO;
        Vec3 velocity = velocity(player);
        return valid(velocity) ? velocity : Vec3.ZERO;
    }

    public static void forget(ServerPlayer player) { reports.remove(player.getUUID()); }
    public static void reset() { reports.clear(); }

    private SpaceBuilderVelocity() {}
}
