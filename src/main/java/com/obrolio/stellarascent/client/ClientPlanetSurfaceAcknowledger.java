/*
 * Sends acknowledgements to the server once the client's own view shows the active planet body's
 * floor under the player, and runs on each client tick. While entering, every fourth tick checks
 * for a collidable floor block in each sector of a 3x3 sector square around the player's column
 * and, when all are present, sends an approach acknowledgement. Once past entry and until terrain
 * is ready, every fourth tick finds the planet's sub-level by name and scans down the player's
 * column to its first collidable block. It then runs a predictive collision step and sends a
 * surface acknowledgement on contact. The shared counter nextProbe paces both paths and the
 * diagnostic logging.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.PlanetApproachAckPacket;
import com.obrolio.stellarascent.network.PlanetSurfaceAckPacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.world.FaceOrientation;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.SurfaceSpawnGeometry;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.util.LevelAccelerator;

import gravitychanger.api.GravityChangerAPI;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Verifies the planet surface from the client's own collision view.
 *
 * <p>Once the client's collision step reports contact with a floor of the active planet body, a one-way
 * acknowledgement is sent to the server.</p>
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ClientPlanetSurfaceAcknowledger {
  /**
   * Level the surface was last confirmed for; set when terrain is ready or contact is verified,
   * and reset to null when the client has no level or player.
   */
  private static Object acknowledgedLevel;
  private static Object acknowledgedPlayer;
  /**
   * Tick counter shared by both paths: work runs when it is a multiple of 4 and warnings log when
   * it is a multiple of 100, so every 25th probe. It returns to 0 when there is no level or
   * player.
   */
  private static int nextProbe;
  /**
   * Scratch vectors handed to each predictive collision call, so the calls reuse one instance.
   */
  private static final LevelReusedVectors PROBE_VECTORS = new LevelReusedVectors();

  private ClientPlanetSurfaceAcknowledger() {
  }

  /**
   * Checks run in a fixed order: no level or player resets state, transit skips the tick, entering
   * takes the approach path, and ready terrain only records the level and player. Only the
   * remaining case probes the surface.
   */
  @SubscribeEvent
  public static void tick(final ClientTickEvent.Post event) {
    final Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || minecraft.player == null) {
      acknowledgedLevel = null;
      nextProbe = 0;
      return;
    }
    // The counter is not advanced during transit.
    if (ClientUniverse.transit()) return;
    if (ClientUniverse.entering()) {
      if (++nextProbe % 4 == 0) acknowledgeApproach(minecraft);
      return;
    }
    // Once terrain is ready, no probing happens and no packets are sent.
    if (ClientSpaceState.terrainReady()) {
      acknowledgedLevel = minecraft.level;
      acknowledgedPlayer = minecraft.player;
      return;
    }
    // With the counter at 1, 2 and 3 the tick is skipped; at 4 the probe runs.
    if (++nextProbe % 4 != 0) return;
    final SubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
    if (container == null) return;
    // A sub-level matches only if its name equals the string built from the active planet's name.
    // If a match has no collidable block in the scanned column, the loop moves on to the next
    // sub-level.
    for (final SubLevel candidate : container.getAllSubLevels()) {
      if (candidate == null || candidate.isRemoved() || candidate.getName() == null ||
          !candidate.getName().equals("Stellar Ascent - " + PhysicalCube.planet(ClientSpaceState.activePlanet()).name() +
              " [virtualized Simulated contraption]")) continue;
      final ClientLevel plot = minecraft.level;
      // The face's ordinal indexes FaceOrientation, so both enums must list their faces in the
      // same order.
      final var local = PlanetBodyFrame.toLocal(candidate, minecraft.player.position());
      final var face = PhysicalCube.faceLocal(local.x, local.y, local.z);
      final FaceOrientation basis = FaceOrientation.values()[face.ordinal()];
      // Probe the column under the foot position, nudged slightly along the face's gravity.
      final BlockPos footBlock = BlockPos.containing(local.add(Vec3.atLowerCornerOf(face.gravity().getNormal()).scale(0.08)));
      // Only the two in-face coordinates of the foot block are kept; the outward coordinate is
      // replaced by the scan value y.
      final int contactU = (int) basis.localX(footBlock.getX(), footBlock.getY(), footBlock.getZ());
      final int contactV = (int) basis.localZ(footBlock.getX(), footBlock.getY(), footBlock.getZ());
      final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
      // Scans outward coordinates from 456 down to 64 and takes the first block with a non-empty
      // collision shape as the floor.
      for (int y = 456; y >= 64; y--) {
        probe.set((int) basis.x(contactU, y, contactV), (int) basis.y(contactU, y, contactV),
            (int) basis.z(contactU, y, contactV));
        final BlockPos plotPos = PlanetBodyFrame.toPlot(candidate, probe);
        final BlockState floorState = plot.getBlockState(plotPos);
        final VoxelShape floorShape = floorState.getCollisionShape(plot, plotPos);
        if (floorShape.isEmpty()) continue;
        // Run a predictive collision step along gravity; the player's state is restored afterwards.
        final LocalPlayer player = minecraft.player;
        // Saves the player fields that the collision call may change, so probing leaves no trace
        // on real movement.
        final Vec3 savedMovement = player.getDeltaMovement();
        final boolean savedOnGround = player.onGround();
        final boolean savedSprinting = player.isSprinting();
        final float savedFallDistance = player.fallDistance;
        final boolean contact;
        try {
          final Direction gravity = GravityChangerAPI.getGravityDirection(player);
          // The test step is 0.08 blocks along the player's gravity; for gravity DOWN, whose
          // normal is (0,-1,0), this gives (0,-0.08,0).
          final Vec3 testMovement = Vec3.atLowerCornerOf(gravity.getNormal()).scale(0.08);
          final dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.CollisionInfo collision =
              SubLevelEntityCollision.collide(player, testMovement, Vec3.ZERO, PROBE_VECTORS);
          // Contact needs a downward vertical collision, tracked by this body, with the resolved
          // motion's component along the step below 0.02. For example, a resolved motion of
          // (0,-0.08,0) gives 0.08 and no contact, while a zero motion gives 0 and contact.
          contact = collision.verticalCollisionBelow && collision.trackingSubLevel == candidate &&
              collision.motion != null && collision.motion.dot(testMovement.normalize()) < 0.02;
          // On every 100th count, a failed check logs how the block state in the plot compares
          // with what a LevelAccelerator reads, plus where SurfaceSpawnGeometry expects the feet.
          if (!contact && nextProbe % 100 == 0) {
            final LevelAccelerator solverWorld = new LevelAccelerator(minecraft.level);
            final BlockState solverFloor = solverWorld.getBlockState(plotPos);
            final Vec3 expectedFeet = PlanetBodyFrame.toWorld(candidate,
                SurfaceSpawnGeometry.feet(probe, floorShape, face.gravity().getOpposite()));
            StellarAscent.LOGGER.warn("Spawn solver: gravity={}, box={}, requested={}, resolved={}, below={}, " +
                    "vertical={}, tracked={}, expected={}, vehicle={}, floorWorld={}, plotFloor={}, " +
                    "embeddedState={}, solverState={}, solverShape={}, lastPosition={}, lastPivot={}, " +
                    "lastOrientation={}, orientation={}", gravity, player.getBoundingBox(), testMovement, collision.motion,
                collision.verticalCollisionBelow, collision.verticalCollision,
                collision.trackingSubLevel == null ? null : collision.trackingSubLevel.getUniqueId(),
                candidate.getUniqueId(), Sable.HELPER.getVehicleSubLevel(player), expectedFeet, plotPos,
                floorState, solverFloor, solverFloor.getCollisionShape(solverWorld, plotPos),
                candidate.lastPose().position(), candidate.lastPose().rotationPoint(),
                candidate.lastPose().orientation(), candidate.logicalPose().orientation());
          }
        } finally {
          // Restoring the state in finally keeps the player's fields intact even if the collision
          // call throws.
          player.setDeltaMovement(savedMovement);
          player.setOnGround(savedOnGround);
          player.setSprinting(savedSprinting);
          player.fallDistance = savedFallDistance;
        }
        // A failed contact ends the whole tick without trying lower blocks or other bodies; the
        // next probe retries.
        if (!contact) {
          if (nextProbe % 100 == 0)
            StellarAscent.LOGGER.warn("Spawn collision not ready: floor={}, player={}, worldBounds=({}, {}, {})-" +
                    "({}, {}, {}), pose={}, pivot={}", y,
                player.position(), candidate.boundingBox().minX(), candidate.boundingBox().minY(),
                candidate.boundingBox().minZ(), candidate.boundingBox().maxX(), candidate.boundingBox().maxY(),
                candidate.boundingBox().maxZ(), candidate.logicalPose().position(),
                candidate.logicalPose().rotationPoint());
          return;
        }
        acknowledgedLevel = minecraft.level;
        acknowledgedPlayer = minecraft.player;
        // probe is mutable and reused, so an immutable copy goes into the packet. Until
        // terrainReady() returns true, each probe sends the acknowledgement again.
        PacketDistributor.sendToServer(new PlanetSurfaceAckPacket(candidate.getUniqueId(), probe.immutable()));
        StellarAscent.LOGGER.info("Client verified Aster surface collision at local y={}", y);
        return;
      }
    }
  }

  /** Acknowledges the approach once every sector in the 3x3 square around the player's column, within the
   *  sector range, has a collidable floor block in the client's view. */
  private static void acknowledgeApproach(final Minecraft minecraft) {
    // Nothing is sent unless the universe's current planet is the active planet.
    final int planet = ClientUniverse.planet();
    if (planet != ClientSpaceState.activePlanet()) return;
    final ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
    if (container == null) return;
    final AtmosphericEntry.Column centre = AtmosphericEntry.column(
        PlanetMotion.worldToLocal(planet, minecraft.player.position()));
    // Sectors are 16 blocks wide, and floorDiv rounds negatives down, so u=-1 is sector -1 and
    // u=17 is sector 1.
    final int centreSector = Math.floorDiv(centre.u(), 16);
    final int centreVSector = Math.floorDiv(centre.v(), 16);
    for (final ClientSubLevel body : container.getAllSubLevels()) {
      if (body != null && !body.isRemoved() && Objects.equals(body.getName(),
          "Stellar Ascent - " + PhysicalCube.planet(planet).name() + " [virtualized Simulated contraption]")) {
        final FaceOrientation basis = FaceOrientation.values()[centre.face().ordinal()];
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int su = centreSector - 1; su <= centreSector + 1; su++) for (int sv = centreVSector - 1;
            sv <= centreVSector + 1; sv++) {
          // Sectors outside -12..11 are skipped; they do not count as missing a floor.
          if (su < -12 || su > 11 || sv < -12 || sv > 11) continue;
          // Each sector is sampled at its centre column, so sector 2 gives u=40, clamped to ±190.
          final int u = Math.clamp(su * 16 + 8, -190, 190);
          final int v = Math.clamp(sv * 16 + 8, -190, 190);
          boolean floor = false;
          for (int outward = 456; outward >= 64; outward--) {
            probe.set((int) basis.x(u, outward, v), (int) basis.y(u, outward, v), (int) basis.z(u, outward, v));
            // Once the probe leaves the centre's face, the scan stops and that sector has no
            // floor.
            if (PhysicalCube.faceLocal(probe.getX(), probe.getY(), probe.getZ()) != centre.face()) break;
            // Read the plot chunk directly; it may not be loaded yet.
            final BlockPos plotPos = PlanetBodyFrame.toPlot(body, probe);
            final var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plotPos)));
            // A null chunk counts as no floor, so an unloaded plot chunk holds back the
            // acknowledgement.
            if (chunk != null && !chunk.getBlockState(plotPos).getCollisionShape(minecraft.level, plotPos).isEmpty()) {
              floor = true;
              break;
            }
          }
          // One sector without a floor aborts the acknowledgement; the next fourth tick retries
          // it.
          if (!floor) return;
        }
        // Only the first matching body is acknowledged, with the face's ordinal and the centre
        // sector pair.
        PacketDistributor.sendToServer(new PlanetApproachAckPacket(body.getUniqueId(), centre.face().ordinal(),
            centreSector, centreVSector));
        return;
      }
    }
  }

}
