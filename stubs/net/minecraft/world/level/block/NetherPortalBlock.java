// Plain stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.DimensionTransition;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS); }
    /** Where the portal sends an entity; the stand-in server keeps no nether to send it to. */
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) { return null; }
    /** The host starts an entity's trip through the portal here; see getPortalDestination. */
    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
}
