package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.SpaceData;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// Accepts client flight coordinates only when they are reachable from the server's authoritative
/// position, so a client cannot submit an arbitrary teleport.
public final class FlightSceneGuard {
    private FlightSceneGuard() {}

    public static boolean accepts(Vec3 authoritative, Vec3 incoming, double localSpeed) {
        if (!Double.isFinite(incoming.lengthSqr())) return false;
        // The tolerance is half the local speed plus 32 blocks, kept between 64 and 2,048; at a
        // speed of 1,000 it is 532 blocks.
        double tolerance = Math.clamp(localSpeed * 0.5 + 32.0, 64.0, 2_048.0);
        return authoritative.distanceToSqr(incoming) <= tolerance * tolerance;
    }

    /// Checks a player's submitted position while creative space flight is enabled.
    public static boolean accepts(ServerPlayer player, double x, double y, double z) {
        // These positions are accepted without a check when there is no catalog, the player is not
        // in creative, or space flight is off.
        if (UniverseRegistry.catalog() == null || !player.isCreative()
                || !SpaceData.load(player).spaceFlyEnabled) return true;
        // Only positions in the Overworld are checked.
        if (player.level().dimension() != Level.OVERWORLD) return true;
        Vec3 point = scenePosition(player.level(), new Vec3(x, y, z));
        // During transit outside local asteroid travel the speed is zero, so only the 64 block
        // minimum is allowed.
        double speed = UniverseTravel.transit(player) && !AsteroidTravel.local(player)
                ? 0.0
                : PoweredFlight.localSpeed(SpaceData.load(player).spaceFlySpeed,
                        UniverseTravel.flightSceneScale(player));
        return accepts(player.position(), point, speed);
    }

    /// Maps a point inside a Sable sub-level to world coordinates through the sub-level's logical pose.
    public static Vec3 scenePosition(Level level, Vec3 point) {
        // Non-finite points are returned as they are; the guard rejects them later.
        if (!Double.isFinite(point.lengthSqr())) return point;
        SubLevel body = Sable.HELPER.getContaining(level, point.x, point.z);
        if (body != null) {
            Vector3d world = body.logicalPose().transformPosition(new Vector3d(point.x, point.y, point.z));
            return new Vec3(world.x, world.y, world.z);
        }
        return point;
    }
}
