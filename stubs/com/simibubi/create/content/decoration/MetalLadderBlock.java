// Plain stand-in for the host mod com.simibubi.create.content.decoration.MetalLadderBlock: only what this project calls.
package com.simibubi.create.content.decoration;

import net.minecraft.world.level.block.LadderBlock;

public class MetalLadderBlock extends LadderBlock {
    public MetalLadderBlock(Properties properties) { super(properties); }
}
