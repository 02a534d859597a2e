/*
 * Server-side check that each of four ladder blocks (vanilla, plus Create's andesite, brass and
 * copper) can be mounted facing all six directions and turned by a wrench. For each block and
 * facing, it maps the wanted facing to a world side with PlanetBlockCoordinates.map, puts stone
 * behind it and asks the block for its placement state. It then applies four real wrench uses and
 * finally waterlogs the result. The seven positions it touches and the player's main-hand item are
 * snapshotted first and put back in a finally block, even when a check throws.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class LadderOrientationValidation {
    static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The test cell is six blocks above the player's feet. Only this cell and its six
        // neighbours are snapshotted, and every block the loop writes is one of those seven.
        BlockPos origin = player.blockPosition().above(6);
        HashMap<BlockPos, BlockState> previous = new HashMap<>();
        previous.put(origin, level.getBlockState(origin));
        for (Direction side : Direction.values()) {
            previous.put(origin.relative(side), level.getBlockState(origin.relative(side)));
        }
        ItemStack original = player.getMainHandItem().copy();
        try {
            for (Block block : List.of(Blocks.LADDER, AllBlocks.ANDESITE_LADDER.get(), AllBlocks.BRASS_LADDER.get(), AllBlocks.COPPER_LADDER.get())) {
                for (Direction desired : Direction.values()) {
                    for (Direction side : Direction.values()) {
                        // Clearing all six neighbours removes the stone support left by the
                        // previous facing, so each case has exactly one support.
                        level.setBlock(origin.relative(side), Blocks.AIR.defaultBlockState(), 3);
                    }
                    level.setBlock(origin, Blocks.AIR.defaultBlockState(), 3);
                    // The wanted FACING is translated into a world side through the local planet
                    // frame. The support goes on the opposite side, so the clicked face points
                    // from the support toward origin.
                    Direction actualSide = PlanetBlockCoordinates.map(level, origin, desired);
                    BlockPos support = origin.relative(actualSide.getOpposite());
                    level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(support), actualSide, support, false);
                    // A hit on the support's actualSide face gives a context that places into
                    // origin, the same path a player's click takes.
                    BlockPlaceContext place = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
                    BlockState state = block.getStateForPlacement(place);
                    // Placement must reproduce the requested FACING exactly and be able to survive
                    // against the new support.
                    if (state == null || state.getValue(LadderBlock.FACING) != desired || !state.canSurvive(level, origin)) {
                        throw new IllegalStateException("Ladder cannot mount " + desired);
                    }
                    level.setBlock(origin, state, 3);
                    BlockState mounted = state;
                    player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
                    // Each wrench use must consume the action, keep FACING and change ROLL. Four
                    // turns must land back on the mounted state, so ROLL cycles through four
                    // values. Over 4 blocks and 6 facings, that makes 96 turns.
                    for (int turn = 0; turn < 4; turn++) {
                        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(origin), actualSide, origin, false));
                        if (!player.getMainHandItem().getItem().useOn(use).consumesAction()) {
                            throw new IllegalStateException("Ladder rejected actual Create wrench: " + block);
                        }
                        BlockState rotated = level.getBlockState(origin);
                        if (rotated.getValue(LadderBlock.FACING) != desired
                            || rotated.getValue(MountableDeviceBlock.ROLL) == state.getValue(MountableDeviceBlock.ROLL)) {
                            throw new IllegalStateException("Ladder rung rotation did not change");
                        }
                        state = rotated;
                    }
                    if (!state.equals(mounted)) throw new IllegalStateException("Four ladder turns did not return to original state");
                    // Checks that the state itself reports water once WATERLOGGED is set, so the
                    // orientation properties coexist with waterlogging.
                    BlockState wet = state.setValue(BlockStateProperties.WATERLOGGED, true);
                    level.setBlock(origin, wet, 3);
                    if (!wet.getFluidState().is(FluidTags.WATER)) throw new IllegalStateException("Oriented ladder lost waterlogging");
                }
            }
            StellarAscent.LOGGER.info("ORIENTED LADDERS NATIVE PASSED: vanilla and Create andesite/brass/copper, six faces, 96 actual wrench turns, support and waterlogging");
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, original);
            // Flag 3 triggers block updates and syncs clients while the snapshot is written back.
            previous.forEach((position, state) -> level.setBlock(position, state, 3));
        }
    }

    private LadderOrientationValidation() {
    }

}
