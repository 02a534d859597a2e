// Plain stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class EndPortalBlock extends Block {
    public EndPortalBlock(Properties properties) { super(properties); }

}
