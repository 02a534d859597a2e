package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * In-game proof that a player squeezed under a one-block ceiling on native terrain crawls, stands
 * up again once the ceiling is mined, and that budding amethyst placed in the native plot grows
 * crystals under real random ticks.
 */
public final class CrawlGeodeValidation {
	/** busy keeps one server step queued at a time; failure and passed cross from the server thread. */
	private static boolean busy;
	private static volatile Throwable failure;
	private static volatile boolean passed;
	private static int phase;
	private static int ticks;
	private static int waited;
	private static BlockPos floor;
	private static BlockPos geode;

	public static boolean tick(final Minecraft mc) {
		// A failure caught on the server thread is rethrown here on the client thread.
		if (failure != null) throw new IllegalStateException("Crawl and geode fixture", failure);
		if (passed) return true;
		// Nothing runs, and the timeout does not count, until there is a player, an integrated
		// server and a local huge world.
		if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local()) return false;
		// 2400 ticks (two minutes) without passing fails the fixture.
		if (++ticks > 2400) throw new IllegalStateException("Crawl and geode fixture timeout phase=" + phase);
		// The finally block clears busy even when step throws, so the next tick can queue again.
		if (!busy) {
			busy = true;
			// The UUID is captured so the server thread looks up its own player object.
			final var id = mc.player.getUUID();
			mc.getSingleplayerServer().execute(() -> { try { step(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
				catch (final Throwable t) { failure = t; } finally { busy = false; } });
		}
		return false;
	}

	private static void step(final ServerPlayer p) {
		final var h = HugeWorldRuntime.habitat(p);
		// Without a habitat the step does nothing and runs again next time.
		if (h == null) return;
		final ServerLevel level = p.serverLevel();
		// Phase 0 starts only after 120 client ticks.
		if (phase == 0 && ticks > 120) {
			// A stone floor with a ceiling one block above it: only a crawling player fits.
			p.setGameMode(GameType.SURVIVAL);
			p.setDeltaMovement(Vec3.ZERO);
			// Sites are picked in source coordinates and written through plot().
			floor = h.source(p.position()).below();
			// Both the floor and the ceiling must be resident before anything is placed.
			check(h.loaded(floor) && h.loaded(floor.above(2)), "Fixture site not resident");
			level.setBlock(h.plot(floor), Blocks.STONE.defaultBlockState(), 3);
			level.setBlock(h.plot(floor.above()), Blocks.AIR.defaultBlockState(), 3);
			level.setBlock(h.plot(floor.above(2)), Blocks.STONE.defaultBlockState(), 3);
			// The crawl pose is forced here. The check only proves the one-block gap keeps it.
			p.setPose(Pose.SWIMMING);
			waited = 0;
			phase = 1;
		} else if (phase == 1 && ++waited > 10) {
			// Reached on the eleventh step after the ceiling went in.
			check(p.getPose() == Pose.SWIMMING, "Player under a one-block ceiling did not keep crawling");
			// Mining the ceiling must let the player recover to standing on its own.
			check(p.gameMode.destroyBlock(h.plot(floor.above(2))), "Ceiling could not be mined");
			waited = 0;
			phase = 2;
		} else if (phase == 2 && ++waited > 10) {
			check(p.getPose() == Pose.STANDING, "Player did not recover from crawling after the ceiling was mined");
			StellarAscent.LOGGER.info("CRAWL RECOVERY PASSED: native ceiling forced crawling and mining it restored standing");
			// The geode sits beside the crawl space with open air on every side for buds.
			geode = floor.above().east(3);
			check(h.loaded(geode), "Geode site not resident");
			// All six neighbours are cleared, because buds only grow into open space.
			for (Direction d : Direction.values()) level.setBlock(h.plot(geode.relative(d)), Blocks.AIR.defaultBlockState(), 3);
			level.setBlock(h.plot(geode), Blocks.BUDDING_AMETHYST.defaultBlockState(), 3);
			waited = 0;
			phase = 3;
		} else if (phase == 3) {
			final BlockPos plot = h.plot(geode);
			// Each step gives the budding block a batch of real random ticks.
			for (int i = 0; i < 64; i++) level.getBlockState(plot).randomTick(level, plot, level.random);
			for (Direction d : Direction.values()) {
				final var bud = level.getBlockState(plot.relative(d));
				if (bud.is(Blocks.SMALL_AMETHYST_BUD) || bud.is(Blocks.MEDIUM_AMETHYST_BUD)
						|| bud.is(Blocks.LARGE_AMETHYST_BUD) || bud.is(Blocks.AMETHYST_CLUSTER)) {
					// Growing a crystal must not consume the budding block.
					check(level.getBlockState(plot).is(Blocks.BUDDING_AMETHYST), "Budding amethyst was lost");
					StellarAscent.LOGGER.info("GEODE CRYSTALS PASSED: budding amethyst in a native plot grew a crystal on {}", d);
					// Both the crystal and the budding block are removed, so the site is left as
					// air.
					level.setBlock(plot.relative(d), Blocks.AIR.defaultBlockState(), 3);
					level.setBlock(plot, Blocks.AIR.defaultBlockState(), 3);
					passed = true;
					return;
				}
			}
			// The fixture fails on the 200th step without a crystal, after 200 × 64 = 12800 random
			// ticks.
			check(++waited < 200, "Budding amethyst grew no crystal in 12800 random ticks");
		}
	}

	private static void check(final boolean ok, final String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	private CrawlGeodeValidation() {
	}
}
