/*
 * Builds a one-block test ship, places it above a huge-world surface frame, and checks that a
 * single contact step at a given downward speed lands its hull on the first collision surface of
 * terrain generated on demand. The ship gets the frame's rotation, a force-load ticket and an iron
 * block near its plot centre. It is then moved so that block sits 300 units up in the frame's
 * ground pose. Pages fetched through ShipTerrainContact.publish are captured, decoded and scanned
 * to find the expected surface height. On success the loaded ship is returned; on any failure it
 * is removed, and contact state is cleared either way.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

final class ColdSurfaceLandingValidation {
    static ServerSubLevel run(ServerLevel level, UUID window, HugeSurfaceFrame frame, Function<PageKey, byte[]> source, double speed)
            throws IOException {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                new Vector3d(), frame.bodyToSceneRotation().mul(frame.patch().orientation()), new Vector3d(), new Vector3d(1D)));
        ship.setName("Huge-world native validation only");
        CompoundTag tag = new CompoundTag();
        tag.putUUID("StellarHugeShipWindow", window);
        ship.setUserDataTag(tag);
        // The force-load ticket is not released here, so a ship returned on success stays loaded
        // for the caller.
        container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        boolean passed = false;
        try {
            ChunkPos chunk = ship.getPlot().getCenterChunk();
            BlockPos block = new BlockPos(chunk.getMinBlockX() + 8, 24, chunk.getMinBlockZ() + 8);
            // The plot may lack a chunk at the block position; an empty one is created so setBlock
            // has a chunk to write into.
            if (ship.getPlot().getChunk(ship.getPlot().toLocal(new ChunkPos(block))) == null) {
                ship.getPlot().newEmptyChunk(new ChunkPos(block));
            }
            level.setBlock(block, Blocks.AIR.defaultBlockState(), 3, 0);
            level.setBlock(block, Blocks.IRON_BLOCK.defaultBlockState(), 3, 0);
            // Bounding box and mass data are rebuilt after the block is placed; a null centre of
            // mass means the block did not count as hull.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1F);
            if (ship.getMassTracker().getCenterOfMass() == null) {
                throw new IllegalStateException("Cold-entry fixture has no hull mass: " + block + " state=" + level.getBlockState(block));
            }
            Pose3d ground = new Pose3d(frame.localToScene(new Vector3d()), frame.bodyToSceneRotation().mul(frame.patch().orientation()), new Vector3d(), new Vector3d(1D));
            Vector3d desired = ground.transformPosition(new Vector3d(8.5D, 300D, 8.5D));
            // Shifts the pose by the gap between the desired point and where the block centre
            // currently maps, e.g. centre at (10,5,3) and desired (10,305,3) moves the ship up
            // 300, so the block centre lands exactly on the target.
            ship.logicalPose().position().add(desired.sub(ship.logicalPose().transformPosition(
                    new Vector3d(block.getX() + .5D, block.getY() + .5D, block.getZ() + .5D))));
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            handle.teleport(ship.logicalPose().position(), ship.logicalPose().orientation());
            Vector3d incoming = ground.transformNormal(new Vector3d(0D, -speed, 0D));
            // Subtracting the current velocity makes the resulting linear velocity exactly speed
            // units per second straight down in the ground frame, with no spin added.
            handle.addLinearAndAngularVelocity(incoming.sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
            HashMap<PageKey, byte[]> seen = new HashMap<>();
            // No existing ships are passed, only this window's frame; the wrapper records each
            // non-null page the source returns, so seen holds exactly the sections the contact
            // code fetched.
            ShipTerrainContact.publish(Map.of(), Map.of(window, frame), level, (id, key) -> {
                byte[] bytes = source.apply(key);
                if (bytes != null) seen.put(key, bytes);
                return bytes;
            });
            // A single 1/20-second step must absorb the whole fall.
            ShipTerrainContact.step(ship, handle, 1D / 20D);
            Pose3d actual = SubLevelPhysicsSystem.require(level).getPipeline().readPose(ship, new Pose3d(ship.logicalPose()));
            // The hull bottom is the lowest Y of the ship's box expressed in the ground frame,
            // using the pose read back from the physics pipeline.
            double bottom = ShipTerrainContact.box(ship, ground, actual).minY;
            // Stays negative infinity if no captured section has any collision shape in the tested
            // column, which fails the check below.
            double first = Double.NEGATIVE_INFINITY;
            NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
            for (var e : seen.entrySet()) {
                LevelChunkSection section = palettes.decode(NativeTerrainPage.decode(e.getValue()));
                for (int y = 0; y < 16; y++) {
                    for (AABB shape : section.getBlockState(8, y, 8)
                            .getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
                        // Converts the top of each collision box to ground-frame height and keeps
                        // the highest, e.g. section minHeight 64, originHeight 60, y=3 and shape
                        // maxY 1 give 8.
                        first = Math.max(first, e.getKey().minHeight() - frame.patch().originHeight() + y + shape.maxY);
                    }
                }
            }
            // Passing needs a found surface, a remaining speed of at most 0.1, and a hull bottom
            // no more than 0.001 below or 0.1 above that surface.
            if (!Double.isFinite(first) || handle.getLinearVelocity(new Vector3d()).length() > .1D
                    || bottom < first - .001D || bottom > first + .1D) {
                throw new IllegalStateException("Cold streamed entry missed FIRST surface: speed=" + speed + " bottom="
                        + bottom + " first=" + first + " velocity=" + handle.getLinearVelocity(new Vector3d()));
            }
            StellarAscent.LOGGER.info("COLD UNPUBLISHED SURFACE LANDING PASSED: {} blocks/s, no native terrain body or cached pages, real source generated on demand; firstSurface={} hullBottom={} capturedSections={}",
                    speed, first, bottom, seen.size());
            passed = true;
            return ship;
        } finally {
            // Only a failed run removes the ship; contact state is cleared on both paths.
            if (!passed) {
                container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            }
            ShipTerrainContact.clear();
        }
    }

    private ColdSurfaceLandingValidation() {}
}
