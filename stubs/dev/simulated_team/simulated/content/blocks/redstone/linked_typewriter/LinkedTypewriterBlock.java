// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import net.minecraft.world.level.block.Block;

public class LinkedTypewriterBlock extends Block {
    public LinkedTypewriterBlock(Properties properties) { super(properties); }
}
