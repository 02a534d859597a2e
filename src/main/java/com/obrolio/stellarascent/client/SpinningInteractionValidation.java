/*
 * Runs an in-game check, in alternating client and server steps, that clicks on a fast-spinning
 * ship ridden by a seated player land on the block shown on screen. tick runs on the client each
 * tick and queues at most one owner call at a time on the integrated server thread. owner pastes
 * and prepares the ship, seats the player, spins the ship and confirms the server-side results.
 * Both sides share the static fields: phase is 0 during setup, 1 to place a block, 2 while waiting
 * for the server to see it, 3 to break it and 4 while waiting for the break. A server-side
 * exception is stored in failure and rethrown by the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Runtime check of block interaction on a fast-spinning seated ship: the
 * integrated server pastes a saved seated craft, seats the player and spins
 * it; the client then places and breaks a block through the displayed pose,
 * and the server confirms both. The pick ray follows the displayed render
 * pose, not the logical pose.
 */
final class SpinningInteractionValidation {
	/**
	 * The volatile flags are written on one thread and read on the other; busy is true while an
	 * owner call is queued or running.
	 */
	private static volatile Throwable failure;
	private static volatile boolean busy;
	private static volatile boolean ready;
	private static volatile boolean complete;
	private static ServerSubLevel ship;
	/**
	 * target is a white concrete block five above the seat; placed is the cell just north of it,
	 * where the gold block goes.
	 */
	private static BlockPos target;
	private static BlockPos placed;
	private static int ticks;
	private static int phase;
	private static long started;

	/**
	 * Returns true once complete and false while still in progress; throws on a stored failure or
	 * after 1400 client ticks.
	 */
	static boolean tick(Minecraft mc) {
		if (failure != null)
			throw new IllegalStateException("Spinning interaction phase " + phase, failure);
		if (complete)
			return true;
		if (mc.player == null || !ClientHugeWorld.local())
			return false;
		// Keeps the game running when the window loses focus, since a paused integrated server
		// would stall the check.
		mc.options.pauseOnLostFocus = false;
		if (++ticks > 1_400)
			throw new IllegalStateException("Spinning interaction timeout");
		if (!busy) {
			busy = true;
			mc.getSingleplayerServer().execute(() -> {
				try {
					owner(mc);
				} catch (Throwable t) {
					failure = t;
				} finally {
					busy = false;
				}
			});
		}
		// The client acts only in phases 1 and 3 and waits for owner in the others.
		if (!ready || phase == 0 || phase == 2 || phase == 4)
			return false;
		SubLevel vanilla = SubLevelContainer.getContainer(mc.level).getSubLevel(ship.getUniqueId());
		if (!(vanilla instanceof ClientSubLevel client) || !mc.player.isPassenger())
			return false;
		// Waits until the pasted target block, and in phase 3 the placed gold block, have reached
		// the client.
		if (mc.level.getBlockState(target).isAir())
			return false;
		if (phase == 3 && !mc.level.getBlockState(placed).is(Blocks.GOLD_BLOCK))
			return false;

		mc.setScreen(null);
		mc.options.setCameraType(CameraType.FIRST_PERSON);
		// Picks at partial tick 0.35 so the camera captures the ship's displayed pose for the same
		// moment used below.
		mc.gameRenderer.pick(0.35f);
		Camera camera = mc.gameRenderer.getMainCamera();
		PlanetPickRay real = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
		if (real == null || !real.poses().containsKey(client.getUniqueId()))
			throw new IllegalStateException("Ordinary named seated ship did not capture displayed pose");
		try {
			// Finds the camera's PlanetPickRay field by its name suffix, so a synthetic ray can be
			// swapped in and later put back.
			Field storage = Arrays.stream(camera.getClass().getDeclaredFields())
					.filter(field -> field.getName().endsWith("$ray")
							&& field.getType() == PlanetPickRay.class)
					.findFirst()
					.orElseThrow();
			storage.setAccessible(true);
			Object previous = storage.get(camera);
			// Copied so the orientation disturbed below can be restored exactly.
			Quaterniond rawLogical = new Quaterniond(client.logicalPose().orientation());
			// Despite its name, this holds the render pose at partial tick 0.35, which matches the
			// captured display pose.
			Pose3d logical = new Pose3d(client.renderPose(0.35f));

			BlockPos local = phase == 1 ? target : placed;
			Vec3 visible = logical.transformPosition(Vec3.atCenterOf(local));
			// The ray starts two blocks north of target in ship space and aims at the centre of
			// the block under test. In phase 1 it passes through the empty placed cell and enters
			// target through its north face, so placing on that face fills placed. In phase 3 it
			// meets the gold block in placed first.
			Vec3 cursor = logical.transformPosition(Vec3.atCenterOf(target).add(0, 0, -2));
			PlanetPickRay injected = ShipClientRay.capture(
					new PlanetPickRay(cursor, visible.subtract(cursor).normalize()),
					0.35f);
			storage.set(camera, injected);
			try {
				ShipClientRay.Hit hit = ShipClientRay.trace(mc.player, injected, 5.0, 0.35f);
				require(hit != null && hit.result().getBlockPos().equals(local),
						"initial camera target wrong: expected=" + local + " actual=" + hit);
				Direction face = hit.result().getDirection();

				// Move the logical pose after the ray was captured; the trace
				// must still hit the displayed block.
				client.logicalPose().orientation().rotateXYZ(0.9, -1.2, 0.8);
				// Traced again at partial tick 1.0 after the logical pose has moved. The same
				// block and face must come back, which shows the hit follows the pose captured in
				// the ray rather than the live pose.
				ShipClientRay.Hit race = ShipClientRay.trace(mc.player, injected, 5.0, 1.0f);
				require(race != null && race.result().getBlockPos().equals(local)
						&& race.result().getDirection() == face,
						"click drifted from displayed block");
				if (phase == 1) {
					// Sets the client-side held item to match the gold block owner gave the server
					// player, so useItemOn sends a placement.
					mc.player.getInventory().setItem(mc.player.getInventory().selected,
							new ItemStack(Blocks.GOLD_BLOCK));
					mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit.result());
					phase = 2;
				} else {
					// The player is in creative mode, so starting to destroy breaks the block at
					// once; phase 4 then waits for the server.
					mc.gameMode.startDestroyBlock(local, face);
					phase = 4;
				}
			} finally {
				// Restore the logical orientation and the camera's own ray.
				client.logicalPose().orientation().set(rawLogical);
				if (previous == null) storage.set(camera, null);
				else storage.set(camera, previous);
			}
			// Returns false even after acting, because completion is reported only once owner
			// confirms the break.
			return false;
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Runs on the server thread. The first call pastes the ship and returns. Later calls seat the
	 * player and spin the ship once 35 game ticks have passed, then watch for the block changes
	 * the client caused. Returns quietly while the server player or its habitat is unavailable, so
	 * the next tick retries.
	 */
	private static void owner(Minecraft mc) throws Exception {
		ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
		if (player == null) return;
		ServerLevel level = player.serverLevel();
		long gameTime = level.getGameTime();
		if (ship == null) {
			// Creative mode makes the later destroy instant.
			player.setGameMode(GameType.CREATIVE);
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
			HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
			if (habitat == null) return;
			CompoundTag saved = ContraptionBlueprint.decode(Files.readAllBytes(Path.of(
					"../../work/autopilot-craft-fixture/auto-pilot-test.nbt")));
			// Places the craft 200 blocks above the player, converted through the habitat's body
			// frame into scene coordinates.
			Vector3d scene = habitat.frame().bodyToScene(habitat.bodyPoint(habitat.source(player.position()).above(200)));
			ship = (ServerSubLevel) ContraptionCopies.paste(player, saved,
					new ContraptionCopies.Placement(scene, habitat.frame().bodyToSceneRotation())).getFirst();
			ship.setName("Fast spinning interaction ship");
			SubLevelContainer.getContainer(level)
					.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
			BlockPos seat = null;
			BoundingBox3ic box = ship.getPlot().getBoundingBox();
			for (BlockPos candidate : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
					box.maxX(), box.maxY(), box.maxZ()))
				if (level.getBlockState(candidate).getBlock() instanceof SeatBlock) {
					seat = candidate.immutable();
					break;
				}
			require(seat != null, "saved craft has no seat");
			target = seat.above(5);
			placed = target.north();
			// Flag 3 updates neighbours and sends the change to clients; placed is cleared so the
			// gold block has an empty cell.
			level.setBlock(target, Blocks.WHITE_CONCRETE.defaultBlockState(), 3);
			level.setBlock(placed, Blocks.AIR.defaultBlockState(), 3);
			// Rebuilds bounds and mass data after the edits, then teleports the physics body to
			// its current pose with zero velocity so the edited ship starts at rest.
			ship.getPlot().updateBoundingBox();
			ship.buildMassTracker();
			ship.updateMergedMassData(1f);
			require(!ship.getMassTracker().isInvalid()
							&& level.getBlockState(target).is(Blocks.WHITE_CONCRETE),
					"test geometry was not stored in the allocated plot");
			PhysicsPipeline pipeline = SubLevelContainer.getContainer(level).physicsSystem().getPipeline();
			pipeline.teleport(ship, ship.logicalPose().position(), ship.logicalPose().orientation());
			pipeline.resetVelocity(ship);
			ship.updateLastPose();
			ship.forceUpdateGlobalBounds();
			// started marks the setup tick; the 35-tick settling delay and the phase 2 limit are
			// measured from it.
			started = gameTime;
			return;
		}
		// Once the pasted ship has settled, seat the player and spin the ship.
		if (!ready && gameTime - started > 35) {
			BlockPos seat = target.below(5);
			Vec3 standOn = ship.logicalPose().transformPosition(Vec3.atCenterOf(seat));
			// Moves the player to the seat's current world position before seating them.
			TravelTeleport.move(player, standOn.x, standOn.y, standOn.z);
			SeatBlock.sitDown(level, seat, player);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.GOLD_BLOCK));
			player.inventoryMenu.broadcastChanges();
			RigidBodyHandle body = RigidBodyHandle.of(ship);
			// An angular velocity of (2.65, 1.99, 3.32) has a magnitude of about 4.69 radians per
			// second.
			body.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(2.65d, 1.99d, 3.32d));
			phase = 1;
			ready = true;
		}
		if (phase == 2) {
			if (level.getBlockState(placed).is(Blocks.GOLD_BLOCK)) {
				StellarAscent.LOGGER.info("SPINNING PLACEMENT PASSED: server confirmed displayed local block {} at {} radians/sec",
						placed, RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d()).length());
				// Restarting the clock gives the break its own 300-tick limit.
				started = gameTime;
				phase = 3;
			} else require(gameTime - started < 300, "server did not place displayed local block");
		}
		if (phase == 4) {
			if (level.getBlockState(placed).isAir()) {
				complete = true;
				StellarAscent.LOGGER.info("SPINNING INTERACTION PASSED: real seated named ship, displayed pose frozen across physics advance, normal placement and destruction packets confirmed by server");
			} else require(gameTime - started < 300, "server did not break displayed local block");
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	private SpinningInteractionValidation() {}
}
