/*
 * Moves a player under power inside a local scene, either an asteroid scene bounded by a departure
 * sphere or the overworld planet bounded by a cube of half-size 1000 in the planet's own frame.
 * Each tick's step is clipped to just past the boundary, walked in collision-checked segments,
 * and, if it leaves the scene unobstructed, hands the rest of the motion to departure travel.
 * STEPPED records the tick of each player's last step so move runs at most once per tick.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.physics.PlanetMotion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Powered flight inside a local scene, handing off to travel when the player leaves it. */
public final class LocalSpaceFlight {
  /**
   * Player id to the tickCount of that player's last step; forget and reset remove entries.
   */
  private static final Map<UUID, Integer> STEPPED = new HashMap<>();

  public static void move(ServerPlayer player, Vec3 direction, double localSpeed) {
    // put stores the current tick and returns the old one, so a second call in the same tick does
    // nothing.
    Integer previous = STEPPED.put(player.getUUID(), player.tickCount);
    if (previous != null && previous == player.tickCount) return;
    moveOnce(player, direction, localSpeed);
  }

  /**
   * Predicts whether one tick's travel, a twentieth of localSpeed, reaches the scene boundary;
   * outside both kinds of scene it returns false.
   */
  public static boolean crossesBoundary(ServerPlayer player, Vec3 direction, double localSpeed) {
    if (AsteroidTravel.local(player)) {
      return localSpeed * 0.05
          >= PoweredFlight.sphereExit(
              AsteroidTravel.sceneRelative(player),
              direction,
              AsteroidTravel.departureRadius(player));
    }
    if (UniverseRegistry.catalog() == null
        || player.level().dimension() != net.minecraft.world.level.Level.OVERWORLD) return false;
    return localSpeed * 0.05
        >= PoweredFlight.cubeExit(
            PlanetMotion.worldToLocal(UniverseTravel.planet(player), player.position()),
            UniverseTravel.rotate(PlanetMotion.orientation(UniverseTravel.planet(player)).conjugate(), direction),
            1000.0);
  }

  private static void moveOnce(ServerPlayer player, Vec3 direction, double localSpeed) {
    // While this persistent flag is set, the player is not moved at all.
    if (player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")) return;
    boolean rock = AsteroidTravel.local(player);
    boolean planet =
        !rock
            && UniverseRegistry.catalog() != null
            && player.level().dimension() == net.minecraft.world.level.Level.OVERWORLD;
    Vec3 local =
        rock
            ? AsteroidTravel.sceneRelative(player)
            : (planet
                ? PlanetMotion.worldToLocal(UniverseTravel.planet(player), player.position())
                : player.position());
    // Only on the planet is the direction turned by the inverse orientation into the planet frame,
    // matching local.
    Vec3 motionDirection =
        (!rock && planet)
            ? UniverseTravel.rotate(
                PlanetMotion.orientation(UniverseTravel.planet(player)).conjugate(), direction)
            : direction;
    double exit =
        rock
            ? PoweredFlight.sphereExit(local, motionDirection, AsteroidTravel.departureRadius(player))
            : (planet ? PoweredFlight.cubeExit(local, motionDirection, 1000.0) : Double.POSITIVE_INFINITY);
    double wanted = localSpeed * 0.05;
    // Overshooting the exit by 1.0e-4 makes a crossing step end just outside, so distance > exit
    // holds below.
    double distance = Math.min(wanted, exit + 1.0e-4);
    // While entering before entry collision is ready, the step stops 0.01 short of the inner cube
    // of half-size 480.02, or does not move if already past it.
    if (planet && UniverseTravel.entering(player) && !UniverseTravel.entryCollisionReady(player))
      distance =
          Math.min(
              distance,
              Math.max(
                  0.0,
                  PoweredFlight.cubeEntry(local, motionDirection, 480.02)
                      - 0.01));
    if (!planet && !rock)
      distance = Math.min(distance, 2000.0);
    player.setDeltaMovement(Vec3.ZERO);
    boolean collided = false;
    double moved = 0.0;
    // Up to 48 segments of roughly 16 blocks: a distance of 100 gives ceil(6.25) = 7 segments of
    // about 14.3. A distance of 0 leaves the loop unentered.
    int segments = Math.max(1, Math.min(48, (int) Math.ceil(distance / 16.0)));
    double segment = distance / segments;
    while (moved + 1.0e-8 < distance) {
      double next = Math.min(segment, distance - moved);
      Vec3 before = player.position();
      Vec3 command = direction.scale(next);
      player.move(MoverType.SELF, command);
      Vec3 actual = player.position().subtract(before);
      // Only progress along the direction counts, never negative, so sliding sideways does not
      // advance the step.
      moved += Math.max(0.0, actual.dot(direction));
      // Any difference from the commanded vector means the move was blocked, which ends the step
      // and prevents a hand-off.
      if (actual.subtract(command).lengthSqr() > 1.0e-8) {
        collided = true;
        break;
      }
    }
    if (!collided && distance > exit && (planet || rock)) {
      if (rock) {
        AsteroidTravel.leave(player, null);
      } else {
        UniverseTravel.depart(player);
      }
      // Departure continues from the unused part of the step, converted to seconds at localSpeed.
      UniverseTravel.continueDeparture(player, direction, PoweredFlight.remainingSeconds(distance, localSpeed));
    } else if (moved > 0.0) TravelTeleport.move(player, player.getX(), player.getY(), player.getZ());
    player.setDeltaMovement(Vec3.ZERO);
    player.hurtMarked = true;
    // Velocity is cleared again and fall distance reset so the powered step never accumulates fall
    // damage.
    player.fallDistance = 0.0F;
  }

  public static void forget(UUID player) {
    STEPPED.remove(player);
  }

  public static void reset() {
    STEPPED.clear();
  }

  private LocalSpaceFlight() {}
}
