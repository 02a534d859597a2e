// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The block that turns the blocks stuck to its sticky face (its facing) into a sub-level. */
public class PhysicsAssemblerBlock extends Block implements IBE<PhysicsAssemblerBlockEntity> {
    public PhysicsAssemblerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.FACING); }

    @Override public Class<PhysicsAssemblerBlockEntity> getBlockEntityClass() { return PhysicsAssemblerBlockEntity.class; }
    @Override public BlockEntityType<? extends PhysicsAssemblerBlockEntity> getBlockEntityType() { return SimBlocks.PHYSICS_ASSEMBLER_ENTITY; }

    /** The sticky face: the block's facing (up when it has none). */
    public static Direction getStickyFacing(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }
}
