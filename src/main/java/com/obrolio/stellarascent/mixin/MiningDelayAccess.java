/*
 * Accessor for ServerPlayerGameMode's delayed-destroy flag and position, its game tick counter,
 * and a setter for the tick at which destroy progress started.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayerGameMode.class)
public interface MiningDelayAccess {
	@Accessor("hasDelayedDestroy")
	boolean stellarAscent$delayedMining();

	@Accessor("delayedDestroyPos")
	BlockPos stellarAscent$delayedMiningPos();

	@Accessor("destroyProgressStart")
	void stellarAscent$miningStarted(int tick);

	@Accessor("gameTicks")
	int stellarAscent$miningTicks();
}
