/*
 * Runs Floor.run through Launch.inMixinLoader, so Sable's entity collision is used with the mod's
 * mixins applied. The run builds a server and allocates a sub-level posed at (0.5, 200.5, 0.5). It
 * fills a 5x5 stone layer in the sub-level's plot and drops a cow from y 204. After 60 ticks it
 * returns the cow's rounded height, its onGround flag and whether Sable tracks it on that
 * sub-level.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.ModLauncher;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Entity moves collide with the blocks of the sub-levels they meet, with the mod's mixins on Sable's collision applied. */
class SubLevelCollisionTest {
    @Test
    void aCowDroppedOnASubLevelFloorRestsOnItAndRidesIt() throws Exception {
        // The expected values are a resting height of 201.0, standing on ground, and riding the
        // floor.
        assertEquals(List.of(201.0, true, true), Launch.inMixinLoader(Floor.class));
    }

    /** A 5x5 stone floor in a sub-level whose top stands at y 201 in the world, and a cow let fall on it from y 204. */
    public static final class Floor {
        public static List<Object> run() throws Exception {
            ModLauncher.bootstrap();
            ServerLevel level = ModLauncher.createServer(Files.createTempDirectory("stellarascent-world")).overworld();
            ServerSubLevel floor = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(
                    new Pose3d(new Vector3d(0.5, 200.5, 0.5), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ChunkPos chunk = floor.getPlot().getCenterChunk();
            // The plot's centre chunk is created empty first, so the blocks placed below have a
            // chunk to go into.
            floor.getPlot().newEmptyChunk(chunk);
            // The block at local x and z of 7 in the chunk, at y 64, is the middle of the floor.
            BlockPos middle = new BlockPos(chunk.getMinBlockX() + 7, 64, chunk.getMinBlockZ() + 7);
            // Setting the rotation point at the middle block's centre, y 64.5, maps that point
            // onto the pose position at y 200.5. The floor blocks at y 64 have their top at 65,
            // 0.5 above that point, so the top is at 201 in the world.
            floor.logicalPose().rotationPoint().set(middle.getX() + 0.5, 64.5, middle.getZ() + 0.5);
            // The offsets -2 to 2 give a 5x5 layer; flag 2 sends the change to clients without
            // updating neighbours.
            for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-2, 0, -2), middle.offset(2, 0, 2)))
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            // Both bounding boxes are refreshed after the blocks are placed, so the sub-level's
            // extent covers the new floor.
            floor.getPlot().updateBoundingBox();
            floor.updateBoundingBox();
            Entity cow = EntityType.COW.create(level);
            cow.moveTo(0.5, 204.0, 0.5);
            // Sixty ticks give the cow time to fall the 3 blocks and settle.
            for (int i = 0; i < 60; i++) cow.tick();
            // Rounding to three decimals makes a height of 201.0000004 compare equal to the
            // expected 201.0.
            return List.of(Math.round(cow.getY() * 1000) / 1000.0, cow.onGround(), ((EntityMovementExtension) cow).sable$getTrackingSubLevel() == floor);
        }
    }
}
