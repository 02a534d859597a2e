/*
 * Mechanical pump with Create's pump properties and its own block entity type,
 * OxygenContent.PUMP_ENTITY. The nested Entity passes that same type to Create's pump entity, so
 * the block and its entity both depend on one registration.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class GasPumpBlock extends PumpBlock {
    public GasPumpBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(AllBlocks.MECHANICAL_PUMP.get()));
    }

    @Override
    public BlockEntityType<? extends PumpBlockEntity> getBlockEntityType() {
        return OxygenContent.PUMP_ENTITY.get();
    }

    public static final class Entity extends PumpBlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(OxygenContent.PUMP_ENTITY.get(), pos, state);
        }
    }
}
