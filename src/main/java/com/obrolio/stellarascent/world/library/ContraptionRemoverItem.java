/*
 * Erases the sub-level a creative player aims at, together with its connected chain. use() picks a
 * point up to 96 blocks away, finds the plot holding that position and passes its server sub-level
 * to remove(). remove() checks the player and level again, gathers the chain, refuses the whole
 * set if any body is protected, dismounts riders, and removes each body. Clicks on blocks are
 * routed through use() as well.
 */
package com.obrolio.stellarascent.world.library;

import com.obrolio.stellarascent.physics.CelestialProtection;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Creative-only erase for an assembled creation and its connected bodies. */
public final class ContraptionRemoverItem extends Item {
	public ContraptionRemoverItem() {
		super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player sourcePlayer, InteractionHand hand) {
		// A non-creative player fails on both client and server.
		if (!sourcePlayer.isCreative()) {
			sourcePlayer.displayClientMessage(Component.literal("Creative mode only."), true);
			return InteractionResultHolder.fail(sourcePlayer.getItemInHand(hand));
		}
		// Only a server player off cooldown does any work. The 10-tick cooldown starts before the
		// pick, so a miss also uses it up.
		if (sourcePlayer instanceof ServerPlayer player && !player.getCooldowns().isOnCooldown(this)) {
			player.getCooldowns().addCooldown(this, 10);
			HitResult hit = player.pick(96, 1.0F, false);
			SubLevelContainer container = SubLevelContainer.getContainer(level);
			// A hit that is not a block still yields a position from its location. The plot is
			// looked up only when a container exists and the position is within its bounds.
			BlockPos pos = hit instanceof BlockHitResult block ? block.getBlockPos()
				: BlockPos.containing(hit.getLocation());
			LevelPlot plot = container != null && container.inBounds(pos)
				? container.getPlot(new ChunkPos(pos)) : null;
			// Aiming at ordinary terrain finds no sub-level plot, and this is reported the same
			// way as a miss.
			if (hit.getType() == HitResult.Type.MISS || plot == null ||
				!(plot.getSubLevel() instanceof ServerSubLevel root)) {
				player.displayClientMessage(Component.literal("Aim at an assembled creation within 96 blocks."), true);
			} else try {
				int removed = remove(player, root);
				player.displayClientMessage(Component.literal("Removed creation ("
					+ removed + " connected " + (removed == 1 ? "body" : "bodies") + ")."), true);
				level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
					SoundSource.PLAYERS, 0.6F, 1.4F);
			} catch (IllegalArgumentException error) {
				player.displayClientMessage(Component.literal(error.getMessage()), true);
			}
		}
		// Returns success even when nothing was found or the cooldown blocked the use.
		return InteractionResultHolder.sidedSuccess(sourcePlayer.getItemInHand(hand), level.isClientSide);
	}

	/** Removes a connected chain for a creative player, never celestial terrain. */
	public static int remove(ServerPlayer player, ServerSubLevel root) {
		// Also refuses a root that is already removed or belongs to another level; use() shows
		// this message to the player.
		if (!player.isCreative() || root.isRemoved() || root.getLevel() != player.serverLevel())
			throw new IllegalArgumentException("No removable creation.");
		// The linked set keeps the root first and drops repeats, so the returned count is the
		// number of distinct bodies.
		LinkedHashSet<ServerSubLevel> bodies = new LinkedHashSet<>();
		bodies.add(root);
		for (var connected : SubLevelHelper.getConnectedChain(root))
			if (connected instanceof ServerSubLevel body) bodies.add(body);
		// Every body is checked before any is removed, so a chain that touches a protected body is
		// left whole.
		for (ServerSubLevel body : bodies)
			if (CelestialProtection.protectedBody(body))
				throw new IllegalArgumentException("This tool removes creations, not planets, moons, stars or asteroids.");
		// Any passenger whose vehicle is inside one of the bodies is dismounted before the bodies
		// go.
		for (Entity candidate : player.serverLevel().getAllEntities())
			if (candidate.isPassenger() && bodies.contains(
				Sable.HELPER.getContaining(candidate.getVehicle())))
				candidate.stopRiding();
		ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
		// Bodies already removed are skipped.
		for (ServerSubLevel body : bodies)
			if (!body.isRemoved()) container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
		return bodies.size();
	}

	/**
	 * Sends block clicks through the same removal path as clicks in the air.
	 */
	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		return useOn(context);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Without a player there is nothing to check, so the click passes.
		return context.getPlayer() == null ? InteractionResult.PASS
			: use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
	}

	@Override
	public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
		// Attacking with the remover never breaks individual blocks.
		return false;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.literal("Creative only — aim and right-click to erase a creation."));
		tooltip.add(Component.literal("Removes connected bodies and their block contents permanently."));
		tooltip.add(Component.literal("Saved library copies are kept. Celestial terrain is protected."));
	}
}
