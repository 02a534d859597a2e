/*
 * Runs a scripted descent check through a 1x1 shaft, advancing at most one stage per call to tick.
 * Stages 0 to 2 post work to the integrated server through run, which either sets the volatile
 * ready flag or records a failure. Stage 3 watches the client player's surface height, steps it
 * downward, and fails if it passes the bedrock floor. The caller keeps calling tick until it
 * returns true, and an exception thrown on the server resurfaces on the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PageKey;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class FastSeamDescentValidation {
	/**
	 * stage runs from 0 to 3, and ticks counts calls since the last stage change. ticks resets at
	 * each transition, so the 1000-tick stall limit applies to each stage separately.
	 */
	private static int stage, ticks;
	private static volatile boolean ready;
	private static volatile Throwable failure;
	/**
	 * u and v are the shaft's column center on the face; minimum is the lowest surface height seen
	 * in stage 3.
	 */
	private static double u, v, minimum = Double.POSITIVE_INFINITY;
	private static boolean flipped;

	private FastSeamDescentValidation() {}

	static boolean tick(Minecraft mc) {
		// Rethrows, on the client thread, an exception captured from a server-side action.
		if (failure != null) throw new IllegalStateException("Fast seam descent", failure);
		// No ticks are counted while there is no player, the universe is being entered, or the
		// world is not local.
		if (mc.player == null || ClientUniverse.entering() || !ClientHugeWorld.local()) return false;
		ticks++;
		mc.options.pauseOnLostFocus = false;
		if (stage == 0) {
			stage = 1;
			ticks = 0;
			run(mc, player -> {
				var h = HugeWorldRuntime.habitat(player);
				CubeSurface.Point p = h.frame().patch().surface().fromBody(h.frame().sceneToBody(new Vector3d(player.getX(), player.getY(), player.getZ())));
				// Snaps to the center of the block column so the shaft sits on whole blocks, e.g.
				// u 37.8 becomes 37.5.
				u = Math.floor(p.u()) + .5;
				v = Math.floor(p.v()) + .5;
				player.setGameMode(GameType.CREATIVE);
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
				// The arrival height, halfExtent - 112, lies inside the span carved in stage 1
				// (-181 to -104). The callback releases stage 1.
				HugeWorldRuntime.portalArrival(player, h.planet(),
					p.face().toBody(u, h.frame().patch().surface().halfExtent() - 112, v),
					arrived -> ready = true);
			});
		}
		// Carve a 1x1 shaft with a bedrock floor below the arrival point and refresh collision
		// for every page it touches.
		if (stage == 1 && ready && ticks > 180) {
			stage = 2;
			ticks = 0;
			// Cleared here and set again only after the shaft is built, which holds stage 2 until
			// the server action completes.
			ready = false;
			run(mc, player -> {
				var h = HugeWorldRuntime.habitat(player);
				var patch = h.frame().patch();
				var pages = new HashSet<PageKey>();
				h.scene().prepareArrival(() -> {
					for (int y = -181; y <= -104; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
						var body = patch.face().toBody(u + dx, patch.surface().halfExtent() + y + .5, v + dz);
						var scene = h.frame().bodyToScene(body);
						var source = h.source(new Vec3(scene.x, scene.y, scene.z));
						// Every touched page must already be loaded; the fixture fails instead of
						// generating it.
						if (!h.loaded(source)) throw new IllegalStateException("Shaft page not resident: " + source);
						// Bedrock floor, open center column, stone walls.
						player.serverLevel().setBlock(h.plot(source),
							(y == -181 ? Blocks.BEDROCK : dx == 0 && dz == 0 ? Blocks.AIR : Blocks.STONE).defaultBlockState(), 3);
						pages.add(h.page(source));
					}
				});
				// Collision is refreshed once per distinct page, after all blocks are placed; the
				// set removes duplicates.
				pages.forEach(h.scene()::refreshCollision);
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
				ready = true;
			});
		}
		if (stage == 2 && ready && ticks > 120) {
			stage = 3;
			ticks = 0;
			run(mc, player -> {
				player.setGameMode(GameType.SURVIVAL);
				player.setInvulnerable(true);
				player.setDeltaMovement(Vec3.ZERO);
			});
			// Delay client collision receipts during the descent.
			ClientHugeWorld.validationDelayCollisionReceipts(1200);
		}
		if (stage == 3) {
			HugeSurfaceFrame frame = ClientHugeWorld.frame(1.0f);
			Vector3d now = frame.sceneToBody(ClientHugeWorld.vector(mc.player.position()));
			var p = frame.patch().surface().fromBody(now);
			minimum = Math.min(minimum, p.height());
			// flipped latches true once any tick reports an inverted patch.
			flipped |= frame.patch().inverted();
			if (ticks % 8 == 0 || p.height() < -180.1) {
				// The height halfExtent - 180.5 is the center of the bedrock layer placed at
				// offset -181.
				var floor = frame.bodyToScene(p.face().toBody(u, frame.patch().surface().halfExtent() - 180.5, v));
				var local = ClientHugeWorld.body().logicalPose().transformPositionInverse(
					new Vec3(floor.x, floor.y, floor.z));
				StellarAscent.LOGGER.info("FAST SEAM TRACE: tick={} point={} inverted={} noPhysics={} floor={} box={}",
					ticks, p, frame.patch().inverted(), mc.player.noPhysics,
					mc.level.getBlockState(BlockPos.containing(local)), mc.player.getBoundingBox());
			}
			// Falling below the bedrock floor means collision failed to stop the player.
			if (p.height() < -180.1) throw new IllegalStateException("Fast descent crossed intact floor: " + p);
			// Every eighth tick, while the player is still above -177, it takes another 18-block
			// step. Velocity is then cleared so that only the step moves it.
			if (ticks % 8 == 0 && p.height() > -177) {
				// Push the player 18 blocks down along the local surface normal.
				Vector3d rendered = frame.bodyToScene(new Vector3d(now).add(p.face().toBody(0, -18, 0)));
				Vector3d current = frame.bodyToScene(now);
				mc.player.move(MoverType.SELF, new Vec3(
					rendered.x - current.x, rendered.y - current.y, rendered.z - current.z));
				mc.player.setDeltaMovement(Vec3.ZERO);
			}
			if (ticks > 240) {
				// Passing needs the patch to have flipped at some point and a minimum height of
				// -170 or lower.
				if (!flipped || minimum > -170)
					throw new IllegalStateException("Descent never reached the flipped layer: minimum=" + minimum + " flipped=" + flipped);
				StellarAscent.LOGGER.info("FAST SEAM DESCENT PASSED: 1x1 shaft, 18-block steps, delayed collision receipts, gravity handoff, intact floor; minimum={}", minimum);
				return true;
			}
		}
		// Any stage that waits more than 1000 ticks fails.
		if (ticks > 1000) throw new IllegalStateException("Descent fixture stalled at " + stage);
		return false;
	}

	private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			// The player is looked up by UUID on the server thread. Any throwable is stored in
			// failure for the client tick to rethrow.
			try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Throwable t) { failure = t; }
		});
	}
}
