/*
 * Runs a singleplayer test in which each client tick queues at most one step on the integrated
 * server. The step advances a static phase counter through mining, placement, stale
 * acknowledgement, watchdog and final handoff checks. The static fields are shared between the
 * client thread and the server task, and an exception caught on the server is rethrown on the next
 * client tick. tick returns true once every phase has passed.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** In-game mining, placement, stale acknowledgement, and delayed watchdog proof. */
public final class CheckpointInteractionValidation {
	/**
	 * Prevents a second server task from being queued while one is pending, and is cleared in
	 * finally even when the step throws.
	 */
	private static boolean busy;
	/**
	 * Volatile because it is written on the server thread and read on the client thread.
	 */
	private static volatile Throwable failure;
	private static volatile boolean passed;
	private static int phase;
	private static int ticks;
	private static UUID original;
	private static BlockPos mined;
	private static BlockPos placed;
	private static HugeFramePacket stale;

	public static boolean tick(final Minecraft mc) {
		if (failure != null) throw new IllegalStateException("Checkpoint interaction fixture", failure);
		if (passed) return true;
		if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local()) return false;
		// The timeout counts only calls made while a player, integrated server and local huge
		// world are all present, and its message names the phase that stalled.
		if (++ticks > 3600) throw new IllegalStateException("Checkpoint fixture timeout phase=" + phase);
		if (!busy) {
			busy = true;
			final var id = mc.player.getUUID();
			// The server-side player is looked up by UUID because the client's player object is a
			// different instance.
			mc.getSingleplayerServer().execute(() -> { try { step(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
				catch (final Throwable t) { failure = t; } finally { busy = false; } });
		}
		return false;
	}

	private static void step(final ServerPlayer p) {
		final var h = HugeWorldRuntime.habitat(p);
		// Without a habitat, the step does nothing and the phase stays the same.
		if (h == null) return;
		final ServerLevel level = p.serverLevel();
		if (phase == 0 && ticks > 120) {
			p.setGameMode(GameType.CREATIVE);
			p.setDeltaMovement(Vec3.ZERO);
			original = h.id();
			// The mined block is east of the player's source position, and the placement spot is
			// just above it. Placing dirt and air with flag 3 gives something to mine and room to
			// place.
			mined = h.source(p.position()).east();
			placed = mined.above();
			check(h.loaded(mined) && h.loaded(placed), "Fixture site not resident");
			level.setBlock(h.plot(mined), Blocks.DIRT.defaultBlockState(), 3);
			level.setBlock(h.plot(placed), Blocks.AIR.defaultBlockState(), 3);
			HugeWorldRuntime.validationClientHandoff(p);
			phase = 1;
		} else if (phase == 1 && (stale = HugeWorldRuntime.validationCheckpoint(p, false)) != null) {
			final var pos = h.plot(mined);
			// The chunk must be paused before mining, otherwise the test would not cover an edit
			// made under a checkpoint.
			check(((NativeDirtyWatch) level.getChunkAt(pos)).stellarAscent$paused(),
				"Fixture did not reproduce the edit lock");
			check(p.gameMode.destroyBlock(pos), "Mining was blocked by a checkpoint");
			check(level.getBlockState(pos).isAir(), "Mined block was restored/rejected");
			check(HugeWorldRuntime.validationCheckpoint(p, false) == null, "Mining did not cancel speculative terrain");
			// Acknowledging the cancelled checkpoint must leave the habitat id unchanged.
			HugeWorldRuntime.acknowledge(p, new HugeFrameAckPacket(stale.session(), stale.sequence(), stale.body()));
			check(HugeWorldRuntime.habitat(p).id().equals(original), "Stale acknowledgement committed a cancelled scene");
			StellarAscent.LOGGER.info(
				"CHECKPOINT MINING PASSED: real destroyBlock/BreakEvent immediately resumes edits; cancelled ACK rejected");
			HugeWorldRuntime.validationClientHandoff(p);
			phase = 2;
		} else if (phase == 2 && HugeWorldRuntime.validationCheckpoint(p, false) != null) {
			final var pos = h.plot(placed);
			// A real right-click event is posted, and it must not be cancelled. The block is then
			// set directly, and the checkpoint must clear.
			final var event = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND,
				pos, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
			NeoForge.EVENT_BUS.post(event);
			check(!event.isCanceled(), "Right click swallowed during checkpoint");
			check(level.setBlock(pos, Blocks.GOLD_BLOCK.defaultBlockState(), 3), "Placement was blocked by checkpoint");
			check(HugeWorldRuntime.validationCheckpoint(p, false) == null, "Placement left a frozen owner");
			StellarAscent.LOGGER.info(
				"CHECKPOINT PLACEMENT PASSED: actual right-click event and native block mutation resume immediately");
			HugeWorldRuntime.validationClientHandoff(p);
			phase = 3;
		} else if (phase == 3 && HugeWorldRuntime.validationCheckpoint(p, true) != null) {
			phase = 4;
		} else if (phase == 4 && HugeWorldRuntime.validationCheckpoint(p, false) == null) {
			final var pos = h.plot(mined);
			check(!((NativeDirtyWatch) level.getChunkAt(pos)).stellarAscent$paused(),
				"Deadline left native chunks locked");
			check(h.id().equals(original), "Deadline moved the player instead of retaining valid terrain");
			StellarAscent.LOGGER.info(
				"CHECKPOINT WATCHDOG PASSED: aged missing-ACK wait cancelled by real player tick; "
					+ "original collision and edits remain active");
			HugeWorldRuntime.validationClientHandoff(p);
			phase = 5;
		} else if (phase == 5 && !h.id().equals(original)) {
			check(level.getBlockState(h.plot(mined)).isAir(), "Later transfer resurrected a mined block");
			check(level.getBlockState(h.plot(placed)).is(Blocks.GOLD_BLOCK), "Later transfer lost placement");
			StellarAscent.LOGGER.info(
				"CHECKPOINT INTERACTIONS PASSED: mining, placement, stale ACK, watchdog, "
					+ "and subsequent real handoff preserve latest edits");
			p.server.saveEverything(false, true, true);
			passed = true;
		}
	}

	private static void check(final boolean ok, final String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	private CheckpointInteractionValidation() {
	}
}
