package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stellar beacon: mounts on any face and, while powered by redstone, sends a beam along its
 * front that every player in the universe can navigate to.
 */
public final class StellarBeaconBlock extends MountableDeviceBlock {
    public StellarBeaconBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StellarBeaconBlockEntity(pos, state); }

    /** A redstone change re-reads power at once, starting or stopping the beam. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, BlockPos neighbour, boolean moving) {
        super.neighborChanged(state, level, pos, source, neighbour, moving);
        // Clients skip this; the server re-reads power and syncs the result.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StellarBeaconBlockEntity beacon) beacon.refreshPower();
    }

    /**
     * Breaking the beacon removes its registry entry and its beam; a state change, or a move by a
     * contraption (which places it again with the same id), keeps them.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The id is read before super.onRemove because the super call removes the block entity
        // when the block changes.
        if (!moving && !state.is(next.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof StellarBeaconBlockEntity beacon) {
            StellarBeaconSavedData.get(server).remove(beacon.id());
            StellarBeaconEvents.removeBeam(server, beacon.id());
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
