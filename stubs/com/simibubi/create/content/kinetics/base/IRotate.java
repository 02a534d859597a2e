// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.IRotate: only what this project calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block that turns about an axis and takes shafts on some faces. */
public interface IRotate extends IWrenchable {
    Direction.Axis getRotationAxis(BlockState state);
    boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face);
}
