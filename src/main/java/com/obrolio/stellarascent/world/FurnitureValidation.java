/*
 * Server-side self-check of furniture orientation for two blocks, identified by registry id. For
 * each block it checks that MOUNT is present and defaults to UP. It then places each of the
 * six-by-four mount/roll states at the given position and requires a non-empty shape. It also
 * requires that four wrench turns about every face restore the state, and that the states give 24
 * distinct up/front pairs. Any failure throws IllegalStateException; on success it logs a pass
 * line. The position is overwritten and set back to air after each block.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FurnitureValidation {
    public static void run(ServerLevel level, BlockPos cleanAir) {
        for (String id : new String[] { "create:white_seat", "simulated:linked_typewriter" }) {
            // An unknown id resolves to the registry default, air, which then fails the MOUNT
            // check below.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            if (!block.defaultBlockState().hasProperty(FurnitureOrientation.MOUNT))
                throw new IllegalStateException("Missing furniture orientation " + id);
            if (block.defaultBlockState().getValue(FurnitureOrientation.MOUNT) != Direction.UP)
                throw new IllegalStateException("Default furniture no longer upright");
            HashSet<String> names = new HashSet<>();
            for (Direction mount : Direction.values())
                for (int roll = 0; roll < 4; roll++) {
                    BlockState state = block.defaultBlockState()
                        .setValue(FurnitureOrientation.MOUNT,mount).setValue(FurnitureOrientation.ROLL,roll);
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(cleanAir,state,3);
                    VoxelShape shape = state.getShape(level,cleanAir,CollisionContext.empty());
                    if (shape.isEmpty()) throw new IllegalStateException("Missing furniture shape " + state);
                    // Each state is keyed by its mapped up/front pair; 24 distinct keys means no
                    // two mount/roll states collapse to the same orientation.
                    names.add(FurnitureOrientation.map(FurnitureOrientation.rotation(state),Direction.UP)
                        + "/" + FurnitureOrientation.map(FurnitureOrientation.rotation(state),Direction.NORTH));
                    for (Direction face : Direction.values()) {
                        BlockState loop = state;
                        for (int turn = 0; turn < 4; turn++)
                            loop = ((IWrenchable)block).getRotatedBlockState(loop,face);
                        // Comparing by reference works because block states are shared, interned
                        // instances.
                        if (loop != state)
                            throw new IllegalStateException("Four wrench turns did not restore furniture " + state);
                    }
                }
            if (names.size() != 24)
                throw new IllegalStateException("Missing furniture orientation");
            level.setBlock(cleanAir,Blocks.AIR.defaultBlockState(),3);
        }
        StellarAscent.LOGGER.info("FURNITURE PASSED: seats/typewriters, 24 mounting orientations, shapes, four-turn wrench round trips");
    }
}
