// Plain stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class EndPortalBlock extends Block {
    public EndPortalBlock(Properties properties) { super(properties); }
    /** The host starts an entity's trip to the End here; the stand-in server keeps no End level. */
    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
}
