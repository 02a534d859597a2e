/*
 * Declares a block type with no added behaviour; all of it comes from the properties passed to
 * Block.
 */
package com.obrolio.stellarascent.world.portal;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CorePortalBorderBlock extends Block {
    public CorePortalBorderBlock(BlockBehaviour.Properties properties){super(properties);}
}
