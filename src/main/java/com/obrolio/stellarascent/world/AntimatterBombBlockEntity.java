/*
 * Block entity that sets off an antimatter bomb. It registers with AntimatterBombs when loaded on
 * the server and unregisters when removed. Each tick it ignites on a redstone signal or on fire or
 * lava in any of the six adjacent positions.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Ignites when powered by redstone or touched by fire or lava. */
public final class AntimatterBombBlockEntity extends BlockEntity {
	public AntimatterBombBlockEntity(BlockPos p, BlockState s) {
		super(ModBlocks.ANTIMATTER_BOMB_ENTITY.get(), p, s);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide) AntimatterBombs.loaded(this);
	}

	@Override
	public void setRemoved() {
		// Unregistering happens before super.setRemoved so the registry drops this entity.
		AntimatterBombs.unloaded(this);
		super.setRemoved();
	}

	public void tick() {
		if (!(level instanceof ServerLevel server)) return;
		// Redstone is checked first, and at most one ignite call is made per tick.
		if (level.hasNeighborSignal(worldPosition)) {
			AntimatterBombs.ignite(server, worldPosition);
			return;
		}
		for (Direction face : Direction.values()) {
			BlockState adjacent = level.getBlockState(worldPosition.relative(face));
			if (adjacent.is(BlockTags.FIRE) || adjacent.getFluidState().is(FluidTags.LAVA)) {
				AntimatterBombs.ignite(server, worldPosition);
				return;
			}
		}
	}
}
