// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.handle.HandleBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.handle;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A handle on a face that players grab to move a sub-level. */
public class HandleBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public HandleBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
    /** A player can grab with an empty main hand and while not a spectator. */
    public static boolean canInteractWithHandle(Player player) { return !player.isSpectator() && player.getMainHandItem().isEmpty(); }
}
