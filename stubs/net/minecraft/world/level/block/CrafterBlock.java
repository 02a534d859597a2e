// Plain stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CrafterBlock extends Block implements EntityBlock {
    /**
     * Declares no block-state properties; Minecraft's CrafterBlock has orientation, triggered and
     * crafting.
     */
    public CrafterBlock(Properties properties) { super(properties); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CrafterBlockEntity(pos, state); }

}
