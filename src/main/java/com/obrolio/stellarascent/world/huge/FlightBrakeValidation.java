/*
 * Runs a timed script over server ticks, keeping its sub-levels and readings in static fields
 * between calls; tick returns true once the script is done. On the first call it builds a ship
 * with one flight brake on an iron block, and spins the ship up at tick 25. From tick 35 a
 * redstone block is placed beside the brake and removed again, while checks require brake power to
 * stay zero and velocity to be kept. From tick 100 a patch-tagged sub-level is created at the
 * ship's own pose, and NativeSceneIsolation must exclude contact with it so the ship coasts
 * through.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Server check: an unwired flight brake leaves a ship's momentum alone, and unrelated overlapping terrain cannot slow it. */
final class FlightBrakeValidation {
    /**
     * Shared across calls: tick counts calls since setup, the doubles hold x-velocity readings and
     * the x position when the isolation test starts.
     */
    private static ServerSubLevel ship;
    private static BlockPos brake, power;
    private static int tick;
    private static double initial, slowed, isolatedX;
    private static ServerSubLevel unrelated;

    static boolean tick(ServerLevel level) {
        // After the last step tick stays at 120, so every later call returns true at once.
        if (tick >= 120) return true;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (ship == null) {
            FlightBrakeBlockEntity.LOADED.clear();
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(8_192, 500, 8_192), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ship.setName("Huge-world native validation only");
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            ChunkPos plot = ship.getPlot().getCenterChunk(); ship.getPlot().newEmptyChunk(plot);
            // The brake sits on its own iron block; the power position is the block east of it,
            // where redstone blocks are placed and removed.
            brake = new BlockPos(plot.getMinBlockX() + 4, 4, plot.getMinBlockZ() + 4); power = brake.east();
            level.setBlock(brake, ModBlocks.FLIGHT_BRAKE.get().defaultBlockState(), 3, 0);
            level.setBlock(brake.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3, 0); ship.getPlot().updateBoundingBox();
        }
        tick++;
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        if (tick == 25) {
            if (handle == null || !handle.isValid()) throw new IllegalStateException("Brake fixture has no native body");
            // Adding target minus current velocity sets linear velocity to exactly (20,0,0) and
            // angular to (.4,.2,.1).
            handle.addLinearAndAngularVelocity(new Vector3d(20, 0, 0).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(.4, .2, .1).sub(handle.getAngularVelocity(new Vector3d())));
        } else if (tick == 35) {
            // Baseline x velocity, read just as redstone is placed next to the brake.
            initial = handle.getLinearVelocity(new Vector3d()).x; level.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3, 0);
        } else if (tick == 60) {
            slowed = handle.getLinearVelocity(new Vector3d()).x;
            // After 25 ticks the ship must keep more than 60% of the baseline (above 12 if it was
            // 20), and brake power must read zero.
            if (FlightBrakes.power(ship) != 0 || !(slowed > initial * .6)) throw new IllegalStateException("Unwired brake altered momentum: " + initial + " -> " + slowed + " power=" + FlightBrakes.power(ship));
            level.setBlock(power, Blocks.AIR.defaultBlockState(), 3, 0);
        } else if (tick == 85) {
            double coast = handle.getLinearVelocity(new Vector3d()).x;
            // With the redstone gone, the ship must keep at least 80% of the tick-60 velocity.
            if (FlightBrakes.power(ship) != 0 || coast < slowed * .8) throw new IllegalStateException("Unpowered brake did not release: " + slowed + " -> " + coast);
            level.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3, 0);
            StellarAscent.LOGGER.info("INERTIAL BRAKE PASSED: native unmanned ship, redstone 15, velocity {} -> {}, released coasting {}", initial, slowed, coast);
        } else if (tick == 95) {
            // A brake step on an unwired brake must leave both velocities unchanged.
            Vector3d linear = handle.getLinearVelocity(new Vector3d()), angular = handle.getAngularVelocity(new Vector3d());
            // A half-second brake step runs directly with redstone present again, and both
            // velocities are compared to readings taken just before it.
            FlightBrakes.step(ship, handle, 0.5);
            if (handle.getLinearVelocity(new Vector3d()).distance(linear) > 1.0e-8
                    || handle.getAngularVelocity(new Vector3d()).distance(angular) > 1.0e-8)
                throw new IllegalStateException("Unwired brake applied hidden correction");
            level.setBlock(power, Blocks.AIR.defaultBlockState(), 3, 0);
        } else if (tick == 100) {
            UUID session = UUID.randomUUID();
            CompoundTag shipTag = new CompoundTag(); shipTag.putUUID("StellarHugeShipWindow", session); ship.setUserDataTag(shipTag);
            // Created at the ship's exact pose, so the two bodies start overlapping.
            Pose3d ground = new Pose3d(ship.logicalPose()); // deliberately co-located terrain/ship overlap
            unrelated = (ServerSubLevel) container.allocateNewSubLevel(ground); unrelated.setName("Huge-world native validation only");
            container.addForceLoadTicket(unrelated, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            ChunkPos region = unrelated.getPlot().getCenterChunk(); unrelated.getPlot().newEmptyChunk(region);
            // Fills a 5x5x5 iron cube at offsets 2 to 6 from the patch's center chunk, the range
            // where the ship holds its brake at offset 4.
            for (int x = 2; x < 7; x++) for (int y = 2; y < 7; y++) for (int z = 2; z < 7; z++)
                level.setBlock(new BlockPos(region.getMinBlockX() + x, y, region.getMinBlockZ() + z), Blocks.IRON_BLOCK.defaultBlockState(), 3, 0);
            unrelated.getPlot().updateBoundingBox();
            CompoundTag terrainTag = new CompoundTag(); terrainTag.putBoolean("StellarHugeSurfacePatch", true);
            // The patch gets its own random HugeSession, not the ship's window UUID.
            terrainTag.putUUID("HugeSession", UUID.randomUUID()); unrelated.setUserDataTag(terrainTag);
            NativeSceneIsolation.update(level);
            // The update must register at least one contact exclusion, or the check fails at once.
            if (NativeSceneIsolation.exclusionCount() < 1) throw new IllegalStateException("Native contact exclusion was not created");
            // Linear velocity is set to exactly (8,0,0) and spin to zero before the start x is
            // recorded.
            handle.addLinearAndAngularVelocity(new Vector3d(8, 0, 0).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d().sub(handle.getAngularVelocity(new Vector3d())));
            isolatedX = ship.logicalPose().position().x();
        } else if (tick > 100 && tick < 120) {
            // Isolation is refreshed on each of ticks 101 to 119 while the ship crosses the
            // overlap.
            NativeSceneIsolation.update(level);
        } else if (tick == 120) {
            // Passing needs x velocity of at least 6.4, which is 80% of the imposed 8, and at
            // least 6 blocks of travel since tick 100.
            if (handle.getLinearVelocity(new Vector3d()).x < 6.4 || ship.logicalPose().position().x() < isolatedX + 6)
                throw new IllegalStateException("Unrelated streamed terrain braked or tethered the ship: velocity=" + handle.getLinearVelocity(new Vector3d())
                        + ", travel=" + (ship.logicalPose().position().x() - isolatedX) + ", ground=" + unrelated.logicalPose().position()
                        + ", ship=" + ship.logicalPose().position());
            StellarAscent.LOGGER.info("NATIVE SCENE ISOLATION PASSED: overlapping unrelated terrain cannot brake spacecraft");
            container.removeSubLevel(unrelated, SubLevelRemovalReason.REMOVED);
            container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            NativeSceneIsolation.update(level);
            return true;
        }
        return false;
    }

    private FlightBrakeValidation() {}
}
