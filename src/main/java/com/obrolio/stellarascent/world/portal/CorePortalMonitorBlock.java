package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.huge.CoreNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The monitor beside the core gate: using it asks the core network for the travel menu. */
public final class CorePortalMonitorBlock extends Block {
    public CorePortalMonitorBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Only server players are passed on; the client just swings the hand. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The position tells the network which monitor was touched.
        if (player instanceof ServerPlayer server) CoreNetwork.touchMonitor(server, pos);
        // The use counts as handled on both sides, whatever the network does with it.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
