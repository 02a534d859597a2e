package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.MountableDeviceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The portal projector: a mountable device that opens a gateway along its front while wire
 * powered. ACTIVE mirrors whether its gateway is open.
 */
public final class StellarPortalBlock extends MountableDeviceBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StellarPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed projector has no gateway open.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds the mountable-device properties. ACTIVE must be added here too, or
        // setting it in the constructor throws.
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE);
    }

    /** Set on top of a block without sneaking, the projector stands upright facing the player. */
    @Override
    protected boolean uprightOnTop() {
        return true;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StellarPortalBlockEntity(pos, state); }

    /** Opens the gateway menu on the server; the client just swings the hand. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server) StellarGateways.openMenu(server, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the projector closes its gateway after a grace; a mere state change keeps it open. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Piston moves and state changes of the same block, such as ACTIVE toggling, keep the
        // gateway. Only the server closes it. The block entity is read before super removes it.
        if (!moving && !state.is(next.getBlock()) && level instanceof ServerLevel
                && level.getBlockEntity(pos) instanceof StellarPortalBlockEntity projector) {
            StellarGateways.removed(projector);
        }
        // Must run last: for a different block it removes the block entity that the check above
        // reads.
        super.onRemove(state, level, pos, next, moving);
    }
}
