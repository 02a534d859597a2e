package com.obrolio.stellarascent.world.starforge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Starforge: refines antimatter into dark matter while it sits on a star's outer surface.
 * LIT shows that it has a star to draw on; its entity is ticked by the server tick service.
 */
public final class StarforgeBlock extends Block implements EntityBlock {
    public StarforgeBlock() {
        // Hardness 5 and blast resistance 1200; drops only with the right tool. Light is 15 while
        // LIT and 3 otherwise.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK).strength(5.0F, 1200.0F)
                .requiresCorrectToolForDrops().lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 15 : 3));
        // Unlit until the entity finds a star to draw on.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT is the only property, and Block adds none of its own, so no super call is needed.
        builder.add(BlockStateProperties.LIT);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StarforgeBlockEntity(pos, state); }

    /** Opens the forge's menu on the server; the client just swings the hand. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Without its block entity the forge opens nothing but still counts the use as handled.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof StarforgeBlockEntity forge) server.openMenu(forge);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the forge drops its input and output. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // A LIT toggle keeps the same block, so the contents stay put. They drop before super
        // removes the block entity that holds them.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof StarforgeBlockEntity forge)
            Containers.dropContents(level, pos, forge.storage);
        super.onRemove(state, level, pos, next, moving);
    }
}
