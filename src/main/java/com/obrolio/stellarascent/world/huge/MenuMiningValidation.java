/*
 * Drives an in-game check from the client tick. Each call to tick queues at most one step on the
 * integrated server's thread and returns true once a step has set passed; any exception thrown in
 * a step is stored and rethrown on the client. The phase, the chest position and the counters are
 * static fields shared by successive steps. Step sets up and opens a filled chest, then mines it,
 * then after a short wait checks that the menu closed and the items dropped.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * In-game proof that a container in a native plot can be mined while its menu is open: the real
 * destroyBlock removes it, the open menu closes on the next player tick, and its contents drop.
 */
public final class MenuMiningValidation {
	/** busy keeps one server step queued; failure and passed cross from the server thread. */
	private static boolean busy;
	private static volatile Throwable failure;
	private static volatile boolean passed;
	/**
	 * 0 places and opens the chest, 1 mines it, 2 waits and then checks the menu and the drops.
	 */
	private static int phase;
	private static int ticks;
	/**
	 * Counts steps spent in phase 2; the checks run on the sixth.
	 */
	private static int waited;
	private static BlockPos chest;

	public static boolean tick(final Minecraft mc) {
		if (failure != null) throw new IllegalStateException("Menu mining fixture", failure);
		if (passed) return true;
		if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local()) return false;
		// 1200 ticks (one minute) without passing fails the fixture.
		if (++ticks > 1200) throw new IllegalStateException("Menu mining fixture timeout phase=" + phase);
		if (!busy) {
			busy = true;
			final var id = mc.player.getUUID();
			// The player is looked up by UUID on the server, and busy is cleared in finally, so a
			// failing step still frees the queue.
			mc.getSingleplayerServer().execute(() -> { try { step(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
				catch (final Throwable t) { failure = t; } finally { busy = false; } });
		}
		return false;
	}

	private static void step(final ServerPlayer p) {
		final var h = HugeWorldRuntime.habitat(p);
		// Without a habitat the step does nothing and the next tick tries again.
		if (h == null) return;
		final ServerLevel level = p.serverLevel();
		if (phase == 0) {
			p.setGameMode(GameType.SURVIVAL);
			p.setDeltaMovement(Vec3.ZERO);
			final BlockPos source = h.source(p.position()).east(2);
			check(h.loaded(source), "Chest site not resident");
			chest = h.plot(source);
			// Flag 3 notifies neighbours and sends the change to clients.
			level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
			check(level.getBlockEntity(chest) instanceof ChestBlockEntity, "Chest has no block entity in the plot");
			final ChestBlockEntity container = (ChestBlockEntity) level.getBlockEntity(chest);
			container.setItem(0, new ItemStack(Items.DIAMOND, 3));
			p.openMenu(container);
			check(p.containerMenu != p.inventoryMenu && p.containerMenu.stillValid(p), "Chest menu did not open in the plot");
			phase = 1;
		} else if (phase == 1) {
			// Mining goes through the player's survival game mode, as a real break would.
			check(p.gameMode.destroyBlock(chest), "Chest could not be mined with its menu open");
			check(level.getBlockState(chest).isAir(), "Mined chest was restored");
			waited = 0;
			phase = 2;
		} else if (phase == 2 && ++waited > 5) {
			check(p.containerMenu == p.inventoryMenu, "Menu of a mined chest stayed open");
			int dropped = 0;
			// Diamonds within two blocks of the chest are summed and discarded; the total must
			// match the three put in slot 0.
			for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(chest).inflate(2.0)))
				if (item.getItem().is(Items.DIAMOND)) { dropped += item.getItem().getCount(); item.discard(); }
			check(dropped == 3, "Chest contents did not drop: " + dropped);
			StellarAscent.LOGGER.info("MENU MINING PASSED: open chest mined in a native plot, menu closed, contents dropped");
			passed = true;
		}
	}

	private static void check(final boolean ok, final String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	private MenuMiningValidation() {
	}
}
