/*
 * Places two rope connectors above a player and joins them with a rope. It then checks that
 * RopeCutters carry the rope-destroying item tag and that PlayerTethers.cutAt detaches the rope
 * from either end, with the player untethered. A failed requirement throws before the cleanup at
 * the end, which leaves the blocks in place.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.index.SimTags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class RopeCuttersValidation {
	public static void check(ServerPlayer player) {
		var level = player.serverLevel();
		// Fourteen blocks above the player, with the second connector four blocks east of the
		// first.
		var first = player.blockPosition().above(14);
		var second = first.east(4);
		// The connector block is looked up by registry id. Its block entities must be
		// SmartBlockEntity instances with a rope holder behaviour.
		var connector = BuiltInRegistries.BLOCK.get(
			ResourceLocation.parse("simulated:rope_connector"));
		level.setBlockAndUpdate(first, connector.defaultBlockState());
		level.setBlockAndUpdate(second, connector.defaultBlockState());
		var one = ((SmartBlockEntity) level.getBlockEntity(first))
			.getBehaviour(RopeStrandHolderBehavior.TYPE);
		var two = ((SmartBlockEntity) level.getBlockEntity(second))
			.getBehaviour(RopeStrandHolderBehavior.TYPE);
		require(OxygenContent.ROPE_CUTTERS.get().getDefaultInstance()
				.is(SimTags.Items.DESTROYS_ROPE),
			"cutters accepted by native rope targeting");
		require(one.createRope(two, false), "anchor-to-anchor rope created");
		require(!PlayerTethers.attached(player), "cutter is not tethered");
		// Cutting at the second anchor, not the one that created the rope, must detach both
		// holders. The rope is then made again and cut at the first anchor.
		require(PlayerTethers.cutAt(player, second)
				&& !one.isAttached() && !two.isAttached(), "cut rope at non-owner endpoint");
		require(one.createRope(two, false)
				&& PlayerTethers.cutAt(player, first)
				&& !one.isAttached() && !two.isAttached(), "cut at owner endpoint");
		level.removeBlock(first, false);
		level.removeBlock(second, false);
		StellarAscent.LOGGER.info("ROPE CUTTERS PASSED: native targeting registration and untethered cuts from both endpoints");
	}

	private static void require(boolean condition, String failure) {
		if (!condition) throw new IllegalStateException(failure);
	}
}
