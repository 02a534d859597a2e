/*
 * Defines an iron-like block that cannot be mined, shrugs off explosions and drops nothing, and
 * gives each placed copy a CreativeEnergyBlockEntity, whose single shared storage hands out any
 * amount asked.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block whose entity exposes the shared endless energy storage on every side. */
public final class CreativeEnergyBlock extends Block implements EntityBlock {
    public CreativeEnergyBlock() {
        // A hardness of -1 makes the block unbreakable by players, and the huge resistance
        // withstands blasts.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(-1.0F, 3_600_000.0F).noLootTable());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CreativeEnergyBlockEntity(pos, state); }
}
