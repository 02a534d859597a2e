// Plain stand-in for the host mod com.simibubi.create.content.fluids.tank.FluidTankBlock: only what this project calls.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.block.IBE;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike Create's tank block, this one has no top, bottom or window-shape state properties.
 */
public class FluidTankBlock extends Block implements IBE<FluidTankBlockEntity> {
    public static final BlockEntityType<FluidTankBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new FluidTankBlockEntity(FluidTankBlock.TYPE, pos, state), java.util.Set.of());

    public FluidTankBlock(Properties properties) { super(properties); }

    @Override public Class<FluidTankBlockEntity> getBlockEntityClass() { return FluidTankBlockEntity.class; }
    @Override public BlockEntityType<? extends FluidTankBlockEntity> getBlockEntityType() { return TYPE; }
}
