/*
 * Drops a two-block hull, spanning 81 blocks along x, onto streamed terrain pages at 1000 blocks/s
 * and requires it to come to rest on the stone of the sixth page. Each run builds a ground
 * sub-level tagged as a surface patch and a ship tagged with the same session UUID, which is the
 * key under which the terrain scene is published to ShipTerrainContact. The six pages are either
 * installed in the scene up front or, in the early case, held only in a lookup map while one solid
 * neighbour page is installed. One contact step runs, the pose read back from the physics pipeline
 * is tested, and the finally block tears the scene down.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Checks that a fast, 81-block-wide hull comes to rest on the stone of the sixth terrain page. */
public final class FastLandingValidation {
    public static void run(ServerLevel level) throws IOException {
        // Runs all four combinations: pages installed up front or only served from the lookup, and
        // a level or 0.55-radian x-tilted ship.
        for (boolean early : new boolean[]{false, true}) for (double tilt : new double[]{0, 0.55}) run(level, early, tilt);
    }

    private static void run(ServerLevel level, boolean early, double tilt) throws IOException {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        UUID window = UUID.randomUUID();
        Vector3d origin = new Vector3d(24_576, 512, 24_576);
        ServerSubLevel ground = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(origin), new Quaterniond(), new Vector3d(), new Vector3d(1)));
        ground.setName("Huge-world native validation only");
        CompoundTag patchTag = new CompoundTag();
        patchTag.putBoolean("StellarHugeSurfacePatch", true);
        patchTag.putUUID("HugeSession", window);
        // The patch takes its mass data from the planet inertia, and its session UUID is the one
        // later written to the ship's window tag.
        HugePatchMass.write(patchTag, HugePlanetDynamics.inertia(level, 0));
        ground.setUserDataTag(patchTag);
        container.addForceLoadTicket(ground, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        NativePatchScene terrain = new NativePatchScene(ground, new CubeSurface.Patch(new CubeSurface(0, 88_487), CubeSurface.Face.TOP, 0, 0, 0));
        ServerSubLevel ship = null;
        try {
            NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
            Map<PageKey, byte[]> decoded = new HashMap<>();
            for (int x = 0; x < 6; x++) {
                LevelChunkSection section = palettes.decode(palettes.empty(Blocks.AIR.defaultBlockState()));
                // Each page is empty except for one stone block: pages 0 to 4 at local (8,0,7),
                // page 5 at (5,0,9). With 16-block sections that puts page 5's stone at patch
                // offset (85,0,9), directly under where the far hull block is placed.
                section.setBlockState(x == 5 ? 5 : 8, 0, x == 5 ? 9 : 7, Blocks.STONE.defaultBlockState());
                PageKey key = new PageKey(0, CubeSurface.Face.TOP, x, 0, 0);
                byte[] payload = NativeTerrainPage.encode(palettes.encode(section, new CompoundTag()));
                // Every page goes into the lookup map handed to publish, but only the non-early
                // run also installs it in the scene.
                decoded.put(key, payload); if (!early) terrain.install(key, payload);
            }
            // In the early run the scene holds only page x=-1, so the six stone pages reach the
            // contact code solely through the lookup.
            if (early) terrain.install(new PageKey(0, CubeSurface.Face.TOP, -1, 0, 0), NativeTerrainPage.encode(palettes.empty(Blocks.STONE.defaultBlockState()))); // fully solid neighbouring page
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(origin).add(5, 12, 5), new Quaterniond().rotationX(tilt), new Vector3d(), new Vector3d(1)));
            ship.setName("Huge-world native validation only");
            CompoundTag shipTag = new CompoundTag();
            shipTag.putUUID("StellarHugeShipWindow", window);
            ship.setUserDataTag(shipTag);
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            ChunkPos plot = ship.getPlot().getCenterChunk();
            BlockPos hull = new BlockPos(plot.getMinBlockX() + 8, 8, plot.getMinBlockZ() + 8);
            for (BlockPos position : List.of(hull, hull.offset(80, 0, 4))) {
                ChunkPos chunk = new ChunkPos(position);
                // The far block is 80 blocks away and may fall in another plot chunk, so a chunk
                // is created for any position that lacks one before the block is set.
                if (ship.getPlot().getChunk(ship.getPlot().toLocal(chunk)) == null) ship.getPlot().newEmptyChunk(chunk);
                level.setBlock(position, Blocks.IRON_BLOCK.defaultBlockState(), 3, 0);
            }
            // Bounds and mass are rebuilt after placing blocks so the body's extent and mass
            // include both iron blocks.
            ship.getPlot().updateBoundingBox(); ship.buildMassTracker(); ship.updateMergedMassData(1);
            // Place the first hull block 12 blocks above the ground patch's center chunk.
            ship.logicalPose().orientation().set(ground.logicalPose().orientation()).rotateX(tilt);
            ChunkPos footprint = ground.getPlot().getCenterChunk();
            Vector3d desired = ground.logicalPose().transformPosition(new Vector3d(footprint.getMinBlockX() + 5, 12, footprint.getMinBlockZ() + 5));
            Vector3d actualHull = ship.logicalPose().transformPosition(new Vector3d(hull.getX() + .5, hull.getY() + .5, hull.getZ() + .5));
            // Orientation is set first, so shifting by desired minus actual puts the first hull
            // block's center at patch-local (footprint+5, 12, footprint+5) for either tilt.
            ship.logicalPose().position().add(desired.sub(actualHull));
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // Pushes the adjusted logical pose to the native rigid body.
            handle.teleport(ship.logicalPose().position(), ship.logicalPose().orientation());
            Vector3d placed = ground.logicalPose().transformPositionInverse(ship.logicalPose().transformPosition(new Vector3d(hull.getX() + .5, hull.getY() + .5, hull.getZ() + .5)));
            // Fails unless that block center, mapped back into ground space, is within 1e-5 of the
            // target.
            if (placed.distance(new Vector3d(footprint.getMinBlockX() + 5, 12, footprint.getMinBlockZ() + 5)) > 1.0e-5) throw new IllegalStateException("Fixture initial placement: " + placed + " ship=" + ship.logicalPose() + " ground=" + ground.logicalPose());
            // Adding target minus current velocity leaves exactly (0,-1000,0); over the 0.05 step
            // that is 50 blocks of travel against a 12-block drop, so only terrain contact can
            // stop the hull.
            handle.addLinearAndAngularVelocity(new Vector3d(0, -1000, 0).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
            // Scenes are keyed by the window UUID shared by ship and ground; the lambda serves
            // encoded pages by key from the map.
            ShipTerrainContact.publish(Map.of(window, terrain), Map.of(), level, (id, key) -> decoded.get(key));
            ShipTerrainContact.step(ship, handle, 0.05);
            Pose3d pose = SubLevelPhysicsSystem.require(level).getPipeline().readPose(ship, new Pose3d(ship.logicalPose()));
            // Lowest point of the ship's box in ground space, used only in the log and failure
            // messages.
            double bottom = ShipTerrainContact.box(ship, ground.logicalPose(), pose).minY;
            // The far hull block must rest just above, not inside, the stone of the sixth page.
            BlockPos probe = hull.offset(80, 0, 4);
            Vector3d localCenter = ground.logicalPose().transformPositionInverse(pose.transformPosition(new Vector3d(probe.getX() + .5, probe.getY() + .5, probe.getZ() + .5)));
            // Ship rotation relative to the ground, so the probe cell is oriented in ground space.
            Quaterniond localRotation = new Quaterniond(ground.logicalPose().orientation()).conjugate().mul(pose.orientation());
            // Half-size .499 rather than .5 keeps a cell that only touches the stone face from
            // counting as overlap.
            SweptOrientedBox.Box cell = SweptOrientedBox.box(new AABB(-.499, -.499, -.499, .499, .499, .499), localCenter, localRotation);
            AABB supportingTerrain = new AABB(footprint.getMinBlockX() + 85, 0, footprint.getMinBlockZ() + 9,
                    footprint.getMinBlockX() + 86, 1, footprint.getMinBlockZ() + 10);
            // Passing needs near rest (speed at most .1), no overlap with the stone cell beyond
            // 1e-4, and a hit on a 0.01 downward cast, meaning the block sits just above the
            // stone.
            if (handle.getLinearVelocity(new Vector3d()).length() > .1 || SweptOrientedBox.overlaps(cell, supportingTerrain, 1.0e-4)
                    || SweptOrientedBox.cast(cell, new Vector3d(0, -.01, 0), supportingTerrain) == null)
                throw new IllegalStateException("Cold wide hull skipped the sixth resident terrain section: early=" + early
                        + " tilt=" + tilt + " bottom=" + bottom + " velocity=" + handle.getLinearVelocity(new Vector3d()));
            StellarAscent.LOGGER.info(
                    "COLD WIDE HULL LANDING PASSED: 81-block hull, six uncached solid sections, 1000 blocks/s; early={} tilt={} actual stone contact bottom={}",
                    early, tilt, bottom);
        } finally {
            if (ship != null) container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            while (terrain.firstPage().isPresent()) terrain.remove(terrain.firstPage().orElseThrow());
            terrain.close();
        }
    }

    private FastLandingValidation() {}
}
