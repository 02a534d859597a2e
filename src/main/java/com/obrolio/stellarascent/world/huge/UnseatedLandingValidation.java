/*
 * Builds a hollow iron cube on a new sub-level, encloses the player in it through HugeSpacewalk,
 * then moves and spins the hull, feeds it an overreaching movement report and lets it settle,
 * checking cabin state after each step. The hull is only ever moved through place, which sets
 * orientation, shifts position so one hull-local point lands on a scene target, and teleports the
 * physics body to match. Any failed check throws IllegalStateException, and the finally block
 * always ends the spacewalk, puts the player back and removes the ship.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CabinMotionPacket;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/// Verifies the seated-to-unseated boundary: the player stays bound to a spinning
/// hull during descent, a wall-crossing movement report is clipped, and after 40
/// settled ticks the player returns to ordinary planetary walking.
final class UnseatedLandingValidation {
    static void verify(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HugeSurfaceFrame frame = HugeWorldRuntime.validationFrame(player);
        Vec3 home = player.position();
        ServerSubLevel terrain = HugeWorldRuntime.validationBody(player);
        CubeSurface surface = frame.patch().surface();
        // The player's scene position, taken to the body frame and then to a surface point; every
        // later target reuses its face, u and v, so the hull always hangs over the same spot.
        CubeSurface.Point address = surface.fromBody(
                frame.sceneToBody(new Vector3d(home.x, home.y, home.z)));
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Starts 500 blocks above the player with identity rotation and unit scale; the first
        // place call sets the real starting pose.
        ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                new Vector3d(home.x, home.y + 500.0, home.z), new Quaterniond(),
                new Vector3d(), new Vector3d(1.0)));
        ship.setName("Huge-world native validation only");
        CompoundTag tag = new CompoundTag();
        // Links the ship to the player's frame id and names the surface body as its gravity owner.
        tag.putUUID("StellarHugeShipWindow", HugeWorldRuntime.frameId(player));
        tag.putInt("StellarAscentGravityOwner", (int) surface.body());
        ship.setUserDataTag(tag);
        container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);

        ChunkPos chunk = ship.getPlot().getCenterChunk();
        ship.getPlot().newEmptyChunk(chunk);
        BlockPos base = new BlockPos(chunk.getMinBlockX() + 4, 4,
                chunk.getMinBlockZ() + 4);
        // Only cells with some coordinate at 0 or 6 are filled, giving a 7x7x7 shell around a
        // 5x5x5 hollow from offset 1 to 5; flag 2 sends each change to clients.
        for (int x = 0; x <= 6; x++) {
            for (int y = 0; y <= 6; y++) {
                for (int z = 0; z <= 6; z++) {
                    if (x == 0 || x == 6 || y == 0 || y == 6 || z == 0 || z == 6) {
                        level.setBlock(base.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(),
                                2, 0);
                    }
                }
            }
        }
        // Bounds and mass data are rebuilt after the blocks exist, so they describe the finished
        // shell before the hull is moved or given velocity.
        ship.getPlot().updateBoundingBox();
        ship.buildMassTracker();
        ship.updateMergedMassData(1.0f);
        // Block (3,1,3) is the centre column just above the bottom wall, and the +0.5 in x and z
        // centres the point on that block, so this is the middle of the cabin floor.
        Vec3 local = Vec3.atLowerCornerOf(base.offset(3, 1, 3)).add(0.5, 0.0, 0.5);
        try {
            // Puts the floor point 500 beyond the surface half extent at the same u and v,
            // upright, before the player is moved onto it.
            place(ship, local, frame.bodyToScene(address.face().toBody(
                    address.u(), surface.halfExtent() + 500L, address.v())), new Quaterniond());
            Vec3 at = ship.logicalPose().transformPosition(local);
            player.setPos(at);
            player.connection.resetPosition();
            HugeSpacewalk.begin(player, ship, new Vec3(0.0, -600.0, 0.0), local);
            if (!HugeSpacewalk.cabin(player)) {
                throw new IllegalStateException("Spinning arrival fixture did not establish an unseated cabin");
            }

            // Each step re-places the hull lower with a fresh twist and spin; the
            // cabin must stay bound for the entire descent.
            for (int i = 0; i < 16; i++) {
                // Step i lowers the target by 30, giving heights 500, 470, ... down to 50 at i =
                // 15, while the twist grows by 0.13 rad about X and 0.17 rad about Z per step.
                place(ship, local, frame.bodyToScene(address.face().toBody(
                        address.u(), surface.halfExtent() + 500L - i * 30, address.v())),
                        new Quaterniond().rotateX(i * 0.13).rotateZ(i * 0.17));
                RigidBodyHandle handle = RigidBodyHandle.of(ship);
                // Adding target minus current velocity sets the body to exactly (0, -600, 0)
                // linear and (1, 0, 2) angular on every step, whatever the last step left.
                handle.addLinearAndAngularVelocity(
                        new Vector3d(0.0, -600.0, 0.0).sub(handle.getLinearVelocity(new Vector3d())),
                        new Vector3d(1.0, 0.0, 2.0).sub(handle.getAngularVelocity(new Vector3d())));
                HugeSpacewalk.tick(player);
                if (!HugeSpacewalk.cabin(player) || HugeShipPhysics.occupied(player) != ship) {
                    throw new IllegalStateException(
                            "Approach released enclosed player at height " + (500 - i * 30));
                }
                Vec3 feet = HugeSpacewalk.cabinFeet(player);
                Vec3 world = ship.logicalPose().transformPosition(feet);
                // A squared distance of 1e-8 allows at most 1e-4 blocks between the player and the
                // transformed cabin feet.
                if (player.position().distanceToSqr(world) > 1e-8
                        || !ShipCabin.inside(ship, feet)) {
                    throw new IllegalStateException("Spinning arrival lost the hull-local avatar");
                }
            }

            // The report claims feet 6 blocks along +x at velocity 120, but the interior is only 5
            // wide, so any accepted x at or past before.x + 3 fails.
            Vec3 before = HugeSpacewalk.cabinFeet(player);
            HugeSpacewalk.cabinReport(player, new CabinMotionPacket(HugeWorldRuntime.frameId(player),
                    ship.getUniqueId(), before.add(6.0, 0.0, 0.0), new Vec3(120.0, 0.0, 0.0)));
            if (!HugeSpacewalk.cabin(player) || HugeSpacewalk.cabinFeet(player).x >= before.x + 3.0) {
                throw new IllegalStateException("Impact movement report crossed cabin wall");
            }

            // Settles the hull upright at 100 above the half extent; negating the current
            // velocities zeroes them.
            place(ship, local, frame.bodyToScene(address.face().toBody(
                    address.u(), surface.halfExtent() + 100L, address.v())), new Quaterniond());
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            handle.addLinearAndAngularVelocity(
                    handle.getLinearVelocity(new Vector3d()).negate(),
                    handle.getAngularVelocity(new Vector3d()).negate());
            // Ticks 1 to 39 must keep the cabin; the 40th tick must end the spacewalk and restore
            // gravity.
            for (int i = 0; i < 39; i++) {
                HugeSpacewalk.tick(player);
                if (!HugeSpacewalk.cabin(player)) {
                    throw new IllegalStateException("Landing handed off before two seconds of settled contact");
                }
            }
            HugeSpacewalk.tick(player);
            if (HugeSpacewalk.active(player) || player.isNoGravity()) {
                throw new IllegalStateException("Settled planetary cabin did not restore ordinary walking");
            }
            StellarAscent.LOGGER.info(
                    "UNSEATED LANDING PASSED: spinning cabin retained across height 320; wall-crossing impact packet clipped; settled ship restores planetary walking after 40 quiet ticks");
        } finally {
            // Runs on pass and fail alike: the spacewalk ends, the player tracks the terrain body
            // again and gets home position, zero motion and gravity back, and then the ship is
            // removed.
            HugeSpacewalk.end(player);
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(terrain);
            player.setPos(home);
            player.connection.resetPosition();
            player.setDeltaMovement(Vec3.ZERO);
            player.setNoGravity(false);
            container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        }
    }

    /**
     * Orientation is set first so that current is computed under the new rotation; shifting
     * position by target minus current then lands feet exactly on target. The physics body is
     * teleported to that logical pose, and the last pose and bounds are refreshed after the jump.
     */
    private static void place(ServerSubLevel ship, Vec3 feet,
                              Vector3d target, Quaterniond rotation) {
        ship.logicalPose().orientation().set(rotation);
        Vector3d current = ship.logicalPose().transformPosition(new Vector3d(feet.x, feet.y, feet.z));
        ship.logicalPose().position().add(new Vector3d(target).sub(current));
        RigidBodyHandle.of(ship).teleport(ship.logicalPose().position(), rotation);
        ship.updateLastPose();
        ship.updateBoundingBox();
        ship.forceUpdateGlobalBounds();
    }

    private UnseatedLandingValidation() {
    }
}
