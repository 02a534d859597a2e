/*
 * Runs a scripted cabin test whose server half and client half act at fixed values of a shared
 * tick counter `time`. `tick` performs staged actions (dismounting, arming a controller, placing a
 * handle, opening the hull) and checks results at set ticks, throwing IllegalStateException on any
 * failure and returning true once the exit check passes at tick 650 or later. `client` fakes key
 * presses, aim, handle grips and controller packets in matching tick windows and records the
 * passenger's cabin-local position. The halves exchange state only through the static fields: the
 * client writes positions and flags that the server asserts on, and the server publishes the seat
 * position.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerInputPacket;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.index.SimClickInteractions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Checks that a passenger can coast, drive the real thruster with a handheld
 * controller, move by gripping a handle and leave an open hatch at cruise speed.
 */
public final class HugeCabinStabilityValidation {
	/**
	 * Counts client calls made while a player exists; it throttles controller packets to every
	 * fifth call and is reported in the exit log.
	 */
	private static volatile int clientTick;
	private static volatile Vec3 idleStart;
	private static volatile Vec3 walkingStart;
	/**
	 * Latest cabin-local feet position, written only while the client sees the player in the
	 * cabin; stays null until then.
	 */
	private static volatile Vec3 local;
	private static volatile Vec3 gripStart;
	private static volatile boolean gripped;
	/**
	 * Reassigned from `start` on every server tick; the client reads it to locate the handle at
	 * offset (2, 1, 0).
	 */
	private static BlockPos seat;
	private static boolean pressed;
	private static boolean released;
	/**
	 * Set on the first tick after 370 where the player is no longer in the cabin, together with
	 * the speed at that moment.
	 */
	private static boolean exitSeen;
	private static double exitSpeed;

	public static boolean tick(ServerPlayer player, ServerSubLevel ship, Object engine, BlockPos start, int time) throws Exception {
		seat = start;
		// The passenger must remain inside the cabin after dismounting at cruise.
		if (time == 20) {
			player.stopRiding();
			if (!HugeSpacewalk.cabin(player))
				throw new IllegalStateException("Coasting dismount missed cabin");
		}
		if (time == 100) {
			// The client records idleStart at tick 40 with no input, so by 100 drift must stay
			// within 0.4 blocks.
			if (idleStart == null || local == null || local.distanceTo(idleStart) > .4)
				throw new IllegalStateException("Unpowered cabin drift: " + idleStart + " -> " + local);
			StellarAscent.LOGGER.info("CABIN COAST: no-input drift={} speed={}", local.distanceTo(idleStart), ship.latestLinearVelocity.length());
		}
		if (time == 130) HugeThrusterValidation.prepare(player.serverLevel(), ((BlockEntity) engine).getBlockPos());
		if (time == 140) {
			// The client holds forward toward local -x from 105 to 130; at least 0.04 blocks of
			// movement is required.
			if (walkingStart == null || local == null || local.distanceTo(walkingStart) < .04)
				throw new IllegalStateException("Passenger could not manoeuvre while coasting: " + walkingStart + " -> " + local);
			HugeThrusterValidation.begin(player, engine);
			// While standing unseated, a bound Linked Controller should drive the real thruster.
			ItemStack controller = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:linked_controller")));
			controller.set(AllDataComponents.LINKED_CONTROLLER_ITEMS, ItemContainerContents.fromItems(List.of(
				new ItemStack(Items.AMETHYST_SHARD), new ItemStack(Items.COPPER_INGOT))));
			// Replacing the selected slot and broadcasting lets the client see a
			// LinkedControllerItem in hand, which opens its 155–180 press window.
			player.getInventory().setItem(player.getInventory().selected, controller);
			player.containerMenu.broadcastChanges();
		}
		if (time == 175) {
			// Press packets start at client tick 155, so by 175 the thruster must report positive
			// thrust.
			if (!pressed || ((AbstractThrusterBlockEntity) engine).getCurrentThrust() <= 0)
				throw new IllegalStateException("Standing controller failed to power real thruster at cruise speed");
		}
		if (time == 215) {
			// The client sends one release packet from 181; thrust must then be exactly zero.
			if (!released || ((AbstractThrusterBlockEntity) engine).getCurrentThrust() != 0)
				throw new IllegalStateException("Standing controller did not stop real thruster");
			StellarAscent.LOGGER.info("CABIN CONTROLLER PASSED: actual handheld input packets powered and stopped native engine while unseated");
			player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
			player.containerMenu.broadcastChanges();
			SeatBlock.sitDown(player.serverLevel(), seat, player);
		}
		// Re-seated at 215 and dismounted again here, so the handle test starts from a standing
		// passenger.
		if (time == 235) player.stopRiding();
		if (time == 240) {
			Block handle = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:iron_handle"));
			// The client grips this handle from 250 to 305 and releases it before 315.
			player.serverLevel().setBlock(seat.offset(2, 1, 0),
				handle.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST), Block.UPDATE_CLIENTS, 0);
		}
		if (time == 315) {
			if (!gripped || gripStart == null || local.distanceTo(gripStart) < .05)
				throw new IllegalStateException("Cabin handle could not move passenger at cruise speed");
			StellarAscent.LOGGER.info("CABIN HANDLE PASSED: native grip moved passenger {} blocks at cruise speed", local.distanceTo(gripStart));
			player.serverLevel().setBlock(seat.offset(2, 1, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
			SeatBlock.sitDown(player.serverLevel(), seat, player);
		}
		if (time == 335) player.stopRiding();
		// Clears 30 positions at x offset 3 (y -1 to 4, z -2 to 2) to open a hatch; the client
		// walks toward local +x from 370.
		if (time == 350)
			for (int y = -1; y < 5; y++)
				for (int z = -2; z <= 2; z++)
					player.serverLevel().setBlock(seat.offset(3, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
		// Removing hull blocks alone must not throw the passenger out before they walk.
		if (time == 365 && !HugeSpacewalk.cabin(player))
			throw new IllegalStateException("Hull edit launched passenger before walking outside");
		if (time > 370 && !HugeSpacewalk.cabin(player) && !exitSeen) {
			exitSeen = true;
			exitSpeed = HugeSpacewalk.velocity(player).length();
		}
		// Keeps the test running until tick 650 so the exit has time to happen.
		if (time < 650) return false;
		if (!exitSeen || !HugeSpacewalk.active(player))
			throw new IllegalStateException("Astronaut could not leave open hatch");
		// Current speed must stay within 3% of the exit speed: with exitSpeed 10, anything from
		// 9.7 to 10.3 passes.
		if (Math.abs(HugeSpacewalk.velocity(player).length() / exitSpeed - 1) > .03)
			throw new IllegalStateException("Exit discarded cruise momentum");
		StellarAscent.LOGGER.info("CABIN EXIT PASSED: inherited cruise speed={} current={} client ticks={}", exitSpeed,
			HugeSpacewalk.velocity(player).length(), clientTick);
		return true;
	}

	public static void client(Minecraft minecraft, int time) {
		LocalPlayer player = minecraft.player;
		if (player == null) return;
		// Keys are cleared on every call, so a press lasts only while a window below sets it
		// again.
		minecraft.options.keyUp.setDown(false);
		minecraft.options.keyJump.setDown(false);
		minecraft.options.keyShift.setDown(false);
		clientTick++;
		if (ClientSpacewalk.cabin(player)) {
			local = ClientSpacewalk.cabinFeet();
			if (time >= 40 && idleStart == null) idleStart = local;
			if (time >= 105 && walkingStart == null) walkingStart = local;
			if (time >= 105 && time < 130) {
				aimLocal(player, new Vec3(-1, 0, 0));
				minecraft.options.keyUp.setDown(true);
			}
			// An empty main hand means the controller has already been removed; the handle block
			// entity must also have synced to the client.
			if (time >= 250 && time < 305 && seat != null && player.getMainHandItem().isEmpty()
				&& minecraft.level.getBlockEntity(seat.offset(2, 1, 0)) instanceof HandleBlockEntity) {
				Vector3d target = ((HandleBlockEntity) minecraft.level.getBlockEntity(seat.offset(2, 1, 0))).getGrabCenter();
				Vec3 eye = local.add(0, player.getEyeHeight(), 0);
				Vec3 direction = new Vec3(target.x, target.y, target.z).subtract(eye);
				aimLocal(player, direction);
				minecraft.options.keyUse.setDown(true);
				ClientHandleHandler handler = SimClickInteractions.HANDLE_HANDLER;
				// startHold is retried each tick until the handler reports active, and gripStart
				// is re-recorded on each retry.
				if (!gripped) {
					gripStart = local;
					handler.startHold(minecraft.level, player, seat.offset(2, 1, 0));
					gripped = handler.isActive();
				}
			}
			if (time >= 305 && time < 315) {
				minecraft.options.keyUse.setDown(false);
				SimClickInteractions.HANDLE_HANDLER.release();
			}
			if (time >= 370) {
				aimLocal(player, new Vec3(1, 0, 0));
				minecraft.options.keyUp.setDown(true);
			}
		}
		// Sends a press on button 0 every fifth client call within the window, marking pressed for
		// the server check at 175.
		if (time >= 155 && time <= 180 && player.getMainHandItem().getItem() instanceof LinkedControllerItem && clientTick % 5 == 0) {
			PacketDistributor.sendToServer(
				new LinkedControllerInputPacket(List.of(0), true));
			pressed = true;
		}
		// Sends a single release once the press window has passed.
		if (time >= 181 && pressed && !released) {
			PacketDistributor.sendToServer(
				new LinkedControllerInputPacket(List.of(0), false));
			released = true;
		}
	}

	/**
	 * Turns a direction into yaw and pitch: (-1, 0, 0) gives yaw atan2(1, 0) = 90° and pitch 0,
	 * while (1, 0, 0) gives -90°.
	 */
	private static void aimLocal(Player player, Vec3 direction) {
		if (FreeFlightCamera.active(player)) {
			// Free-flight aims in world space, so rotate the ship-local direction first.
			Vector3d world = ClientSpacewalk.ship().logicalPose().orientation().transform(
				new Vector3d(direction.x, direction.y, direction.z));
			FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-world.x, world.z)),
				(float) -Math.toDegrees(Math.atan2(world.y, Math.hypot(world.x, world.z))));
		} else {
			player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
			// Pitch is negated because a positive y component must give a negative pitch, which
			// looks up.
			player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
		}
	}

	private HugeCabinStabilityValidation() {
	}
}
