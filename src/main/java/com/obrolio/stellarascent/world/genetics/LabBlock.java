/*
 * Registers a horizontally facing lab block whose every kind creates a LabMachine block entity. On
 * the server, using the block without an item opens that machine's menu, and only server-side
 * machines are ticked each tick. Replacing the block with a different block spills the machine's
 * storage into the world, while a change that keeps the same block leaves it in place. The stored
 * kind is kept on the block instance and is not part of the block state.
 */
package com.obrolio.stellarascent.world.genetics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A genetics lab machine. The kind picks what the shared LabMachine entity does: 0 PCR machine,
 * 1 hybridiser, 2 lab worktop, 3 thawing block, 4 microscope. It faces the player who placed it.
 */
public final class LabBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public final int kind;

    public LabBlock(int kind) {
        // Iron block properties with strength 2.5; noOcclusion stops the block from hiding
        // neighbouring faces.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion());
        this.kind = kind;
        // FACING must get a default here, which works only because createBlockStateDefinition adds
        // it to the state definition.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LabMachine(pos, state); }

    /** Opens the machine's menu on the server; the client just swings the hand. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof LabMachine machine) server.openMenu(machine);
        // The client gets SUCCESS and swings the hand; the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the machine drops whatever its slots hold. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // A same-block change, such as a new FACING, keeps the machine and its items; only a
        // different block drops them.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof LabMachine machine)
            Containers.dropContents(level, pos, machine.storage);
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Machines tick only on the server and only for the MACHINE type, and that type check is
        // what makes the cast safe.
        return !level.isClientSide && type == GeneticsContent.MACHINE.get()
                ? (l, p, s, entity) -> ((LabMachine) entity).tick() : null;
    }
}
