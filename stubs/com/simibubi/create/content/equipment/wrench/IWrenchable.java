// Plain stand-in for the host mod com.simibubi.create.content.equipment.wrench.IWrenchable: only what this project calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A block a wrench turns (use) or picks up (sneak-use). */
public interface IWrenchable {
    /** Turns the block about the clicked face's axis. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (rotated == state) return InteractionResult.PASS;
        level.setBlock(context.getClickedPos(), rotated, 3);
        playRotateSound(level, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }

    /** Breaks the block, giving its drops to the player. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return InteractionResult.SUCCESS;
        if (context.getPlayer() != null && !context.getPlayer().isCreative())
            for (net.minecraft.world.item.ItemStack drop : Block.getDrops(state, server, pos, level.getBlockEntity(pos), context.getPlayer(), context.getItemInHand()))
                context.getPlayer().getInventory().placeItemBackInInventory(drop);
        level.removeBlock(pos, false);
        playRemoveSound(level, pos);
        return InteractionResult.SUCCESS;
    }

    /** The state turned a quarter about the axis of the given face. */
    default BlockState getRotatedBlockState(BlockState state, Direction face) {
        if (state.hasProperty(BlockStateProperties.FACING))
            return state.setValue(BlockStateProperties.FACING, clockWise(state.getValue(BlockStateProperties.FACING), face.getAxis()));
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && face.getAxis() == Direction.Axis.Y)
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            if (axis != face.getAxis()) for (Direction.Axis other : Direction.Axis.values())
                if (other != axis && other != face.getAxis()) return state.setValue(BlockStateProperties.AXIS, other);
        }
        return state;
    }

    /** A direction turned a quarter clockwise about an axis, seen from the axis' positive end: d x axis. */
    private static Direction clockWise(Direction d, Direction.Axis axis) {
        int ax = axis == Direction.Axis.X ? 1 : 0, ay = axis == Direction.Axis.Y ? 1 : 0, az = axis == Direction.Axis.Z ? 1 : 0;
        Direction r = Direction.fromDelta(d.getStepY() * az - d.getStepZ() * ay, d.getStepZ() * ax - d.getStepX() * az, d.getStepX() * ay - d.getStepY() * ax);
        return r == null ? d : r;
    }

    /**
     * Both sounds are silent in this stub; Create plays its wrench sounds here.
     */
    static void playRotateSound(Level level, BlockPos pos) {}
    static void playRemoveSound(Level level, BlockPos pos) {}
}
