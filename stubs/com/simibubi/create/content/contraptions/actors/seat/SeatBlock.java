// Plain stand-in for the host mod com.simibubi.create.content.contraptions.actors.seat.SeatBlock: only what this project calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.item.context.BlockPlaceContext;

/** A block that seats the entity that uses it. */
public class SeatBlock extends Block {
    public SeatBlock(Properties properties) { super(properties); }

    /** Puts a seat entity on the block and the entity on the seat. */
    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide) return;
        SeatEntity seat = new SeatEntity(level, pos);
        level.addFreshEntity(seat);
        entity.startRiding(seat, true);
    }
    /** A seat has no properties of its own. */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); }
    /** A seat is placed in its default state. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return super.getStateForPlacement(context); }
    /** The outline: half a block high, as the collision. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.box(0, 0, 0, 16, 8, 16); }
    /** One can walk onto a seat: it collides half a block high. */
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.box(0, 0, 0, 16, 8, 16); }
}
