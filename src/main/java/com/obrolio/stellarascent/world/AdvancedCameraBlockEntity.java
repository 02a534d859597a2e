/*
 * Block entity for the advanced camera: it reuses the wireless camera behaviour and always reports
 * itself as advanced.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class AdvancedCameraBlockEntity extends WirelessCameraBlockEntity {
	public AdvancedCameraBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.ADVANCED_CAMERA_ENTITY.get(), pos, state);
	}

	@Override
	public boolean advanced() {
		return true;
	}
}
