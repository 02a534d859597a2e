// Plain stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerBlock extends BushBlock {
    public FlowerBlock(Properties properties) { super(properties); }

}
