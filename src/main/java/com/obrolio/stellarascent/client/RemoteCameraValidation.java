/*
 * Runs a staged smoke check of remote cameras, Create redstone links and extreme space flight on a
 * single-player world, advancing one step per call to tick until tick returns true. Stage 0 waits
 * for the world, then builds a fixture on the integrated server: a monitor on a newly allocated
 * sub-level and, unless resuming, an advanced camera with a glass marker, with the player sent
 * into space. Stage 1 opens the feed and checks frame, marker, HUD, controller, passive feed and
 * scan. Stage 2 checks the close key, reopen cycles, aim persistence and camera identity; stage 3
 * times flight ticks. Server work goes through server(), which parks any throwable in failure for
 * the client thread to rethrow.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CameraMonitorFeedPacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.CameraAnchor;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.CameraSsdItem;
import com.obrolio.stellarascent.world.DirectionalDeviceBlock;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.mojang.blaze3d.platform.NativeImage;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerClientHandler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Live smoke validator for remote cameras, links and extreme flight. */
final class RemoteCameraValidation {
	/**
	 * Counts calls within the current stage; every stage change resets it to 0, so all thresholds
	 * below are relative to the stage start.
	 */
	private static int ticks;
	/**
	 * 0 builds the fixture, 1 checks the live feed, 2 checks closing, reopening, aim and identity,
	 * 3 times extreme flight.
	 */
	private static int stage;
	/**
	 * Flight timing accumulators in milliseconds, filled by server tasks in stage 3 and logged at
	 * its tick 100.
	 */
	private static int flightSamples;
	private static double flightTotal;
	private static double flightWorst;
	/**
	 * Written on the server thread by server() and read at the top of each client tick; volatile
	 * so the client thread sees it.
	 */
	private static volatile Throwable failure;
	/**
	 * Set only as the last step of the stage 0 server task, so stage 1 checks never run against a
	 * half-built fixture.
	 */
	private static volatile boolean ready;
	private static volatile CameraMonitorBlockEntity monitor;
	/**
	 * Canonical anchor of the camera; its planet and point are what the client-side frame checks
	 * compare against.
	 */
	private static volatile CameraAnchor address;
	private static Vec3 firstEye;
	/**
	 * Server block entity of the placed camera; stays null on the resume path, which skips the aim
	 * and identity checks in stage 2.
	 */
	private static WirelessCameraBlockEntity advanced;
	/**
	 * Aim snapshot taken at stage 2 tick 110 and compared exactly at tick 135.
	 */
	private static float lockedYaw;
	private static float lockedPitch;

	/**
	 * Returns false without counting while the player, level or client universe is missing.
	 * Returns true once, at stage 3 tick 100. Throws on any failed assertion, whether it was
	 * raised here or captured from a server task.
	 */
	static boolean tick(Minecraft mc) throws Exception {
		// Checked first so a server-side failure stops the run on the next client tick.
		if (failure != null) throw new IllegalStateException("Camera fixture failed", failure);
		if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
		// Keeps the game from pausing when the window loses focus, so ticks keep advancing
		// unattended.
		mc.options.pauseOnLostFocus = false;
		ticks++;
		if (stage == 0 && ticks == 1) CameraMonitorClient.validatePose();
		if (stage == 0 && ticks > 100) {
			// Unless the resume property is set or the huge world is local, this returns every
			// tick while ticks keeps growing, so setup waits until one of them holds.
			if (!Boolean.getBoolean("stellarascent.hugeClientCameraResume") && !ClientHugeWorld.local()) return false;
			CameraMonitorClient.validateOpaqueFeed();
			// The stage changes before the server task has run; the ready flag below is what holds
			// stage 1 back.
			stage = 1;
			ticks = 0;
			// The HUD is shown here, so the later check that it is hidden proves the camera view
			// hid it.
			mc.options.hideGui = false;
			server(mc, () -> {
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				ServerLevel level = p.serverLevel();
				p.setGameMode(GameType.CREATIVE);
				// The controller in the main hand is what the stage 1 check expects to become
				// active in camera view.
				p.setItemInHand(InteractionHand.MAIN_HAND, AllItems.LINKED_CONTROLLER.asStack());
				validateLinks(level);

				ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
				// Allocates a new sub-level posed at (14000, 300, 14000) with identity
				// orientation.
				ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(
						new Pose3d(new Vector3d(14_000, 300, 14_000), new Quaterniond(), new Vector3d(), new Vector3d(1)));
				// The force-load ticket keeps the new sub-level loaded for the whole run.
				container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
				ChunkPos chunk = ship.getPlot().getCenterChunk();
				ship.getPlot().newEmptyChunk(chunk);
				// The monitor sits at offset (4, 8, 4) inside a fresh empty chunk at the plot
				// centre.
				BlockPos at = new BlockPos(chunk.getMinBlockX() + 4, 8, chunk.getMinBlockZ() + 4);
				level.setBlock(at, ModBlocks.CAMERA_MONITOR.get().defaultBlockState(), 3, 0);
				// Refreshed after each round of placement so the plot bounds include the new
				// blocks.
				ship.getPlot().updateBoundingBox();
				monitor = (CameraMonitorBlockEntity) level.getBlockEntity(at);
				for (int x = 1; x < 4; x++) level.setBlock(at.east(x), Blocks.IRON_BLOCK.defaultBlockState(), 3, 0);
				WirePowerFixture.attach(level, at);
				ship.getPlot().updateBoundingBox();
				// The resume path reloads the monitor from the tag saved by the else branch of an
				// earlier run, and fails if none exists.
				if (Boolean.getBoolean("stellarascent.hugeClientCameraResume")) {
					CompoundTag saved = p.getPersistentData().getCompound("CameraFixture");
					if (saved.isEmpty()) throw new IllegalStateException("Missing saved camera fixture");
					monitor.loadAdditional(saved, level.registryAccess());
					address = monitor.anchor();
				} else {
					// Place the advanced camera and a glass marker in the player's habitat.
					HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
					// The camera goes three blocks above the player's habitat source position,
					// mapped into the habitat plot.
					BlockPos source = h.source(p.position()).above(3);
					BlockPos cameraPos = h.plot(source);
					level.setBlock(cameraPos, ModBlocks.ADVANCED_CAMERA.get().defaultBlockState()
							.setValue(BlockStateProperties.FACING, Direction.NORTH)
							.setValue(DirectionalDeviceBlock.ROLL, 2), 3, 0);
					// The glass marker sits three blocks north, the side the camera faces; stage 1
					// looks for it at the same offset.
					level.setBlock(cameraPos.north(3), Blocks.RED_STAINED_GLASS.defaultBlockState(), 3, 0);
					WirelessCameraBlockEntity camera = (WirelessCameraBlockEntity) level.getBlockEntity(cameraPos);
					WirePowerFixture.attach(level, cameraPos);
					advanced = camera;
					ServerSubLevel body = (ServerSubLevel) Sable.HELPER.getContaining(camera);
					// Links the monitor to the camera's position, endpoint and containing
					// sub-level.
					monitor.camera(cameraPos, camera.endpoint(), body.getUniqueId());
					address = HugeWorldRuntime.cameraAnchor(camera);
					monitor.anchor(address);
					// Saved so a later resume run can restore the same monitor link.
					p.getPersistentData().put("CameraFixture", monitor.saveWithoutMetadata(level.registryAccess()));
					// Sends the player into space beside the anchor planet's body, offset (2, 1,
					// 1) from its orbital state at the current game time, then syncs the universe
					// to the client.
					UniverseTravel.depart(p);
					UniverseRegistry.Entry e = UniverseRegistry.entry(address.planet());
					OrbitalGravity.State c = UniverseSavedData.get(level).bodyNow(e.system(), e.body(), level.getGameTime());
					UniverseTravel.storeAsteroidPosition(p,
							new Vec3(c.x() + 2, c.y() + 1, c.z() + 1), Vec3.ZERO);
					UniverseService.send(p);
				}
				// Reached only if every step succeeded; on an exception, failure is set instead
				// and the next tick throws.
				ready = true;
			});
			return false;
		}
		if (!ready) return false;
		// Opens the monitor feed once; the feed checks start 30 ticks later.
		if (stage == 1 && ticks == 100) {
			server(mc, () -> {
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				WirelessCameraEvents.open(p, monitor);
			});
		}
		// Repeats every tick from 131 while the client feed is ready, until tick 171 captures and
		// moves on.
		if (stage == 1 && ticks > 130 && WirelessCameraClient.ready()) {
			// The rendering flag covers only these checks and is cleared in finally, even when an
			// assertion throws.
			WirelessCameraClient.rendering(true);
			try {
				if (!WirelessCameraClient.renderContext() || ClientUniverse.planet() != address.planet()) {
					throw new IllegalStateException("Remote planet frame not selected");
				}
				HugeSurfaceFrame frame =
						ClientHugeWorld.frame(1F);
				var eye = WirelessCameraClient.position(1F);
				// Maps the eye from scene space into body space and measures its distance to the
				// anchor point; up to 1.1 blocks is accepted.
				double error = frame.sceneToBody(new Vector3d(eye.x, eye.y, eye.z)).distance(address.point());
				if (error > 1.1) throw new IllegalStateException("Remote lens left canonical camera: " + error);
				ClientSubLevel body = ClientHugeWorld.body();
				if (body == null) throw new IllegalStateException("Remote native terrain missing");
				// Converts the anchor point to patch-local coordinates and then into the client
				// body plot, where the glass must sit three blocks north.
				Vector3d local = frame.patch().fromBody(address.point());
				BlockPos pos = PlanetBodyFrame.toPlot(body,
						BlockPos.containing(local.x, local.y, local.z));
				if (!mc.level.getBlockState(pos.north(3)).is(Blocks.RED_STAINED_GLASS)) {
					throw new IllegalStateException("Real glass marker missing from remote feed");
				}
				if (!mc.options.hideGui) throw new IllegalStateException("Remote HUD not hidden");
				// A detached main camera means the player's own entity can still be rendered while
				// viewing remotely.
				if (!mc.gameRenderer.getMainCamera().isDetached()) {
					throw new IllegalStateException("Remote camera incorrectly hides its player entity");
				}
				// The held linked controller must activate in camera view.
				if (LinkedControllerClientHandler.MODE != LinkedControllerClientHandler.Mode.ACTIVE) {
					throw new IllegalStateException("Held controller did not activate in camera view");
				}
				// An unframed passive feed must not borrow the operator's terrain.
				CameraMonitorFeedPacket passive = new CameraMonitorFeedPacket(
						UUID.randomUUID(), Vec3.ZERO, 0, 0, 0, null, null, null, true);
				WirelessCameraClient.beginPassive(passive);
				try {
					if (ClientHugeWorld.local() || ClientHugeWorld.visibleTerrain(body.getUniqueId())) {
						throw new IllegalStateException("Unframed space feed borrowed operator terrain");
					}
				} finally {
					WirelessCameraClient.endPassive();
				}
				// Rotates a unit up vector by the camera rotation; only its finiteness is checked.
				Vector3f up = WirelessCameraClient.rotation(1F).transform(new Vector3f(0, 1, 0));
				new Quaternionf(body.renderPose(1F).orientation())
						.transform(new Vector3f(0, -1, 0));
				if (!up.isFinite()) throw new IllegalStateException("Advanced camera produced invalid orientation");
				if (firstEye == null) firstEye = eye;
			} finally {
				WirelessCameraClient.rendering(false);
			}
			// Runs the scan once, at tick 150.
			if (ticks == 150) {
				if (!WirelessCameraClient.advanced()) throw new IllegalStateException("Advanced optics unavailable");
				server(mc, () -> {
					ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
					Vec3 position = p.position();
					AbstractContainerMenu menu = p.containerMenu;
					// The discovery revision must grow across the scan, while position and open
					// menu stay as before (value equality and identity).
					long revision = DiscoveryData.get(p).revision();
					WirelessCameraEvents.scan(p, 4);
					if (DiscoveryData.get(p).revision() <= revision) {
						throw new IllegalStateException("Remote scan recorded no discovery");
					}
					if (!p.position().equals(position) || p.containerMenu != menu) {
						throw new IllegalStateException("Remote scan moved the operator or opened a menu");
					}
				});
			}
			// Fifteen ticks after the scan, the camera must still be live and no screen open.
			if (ticks == 165 && (!WirelessCameraClient.active() || mc.screen != null)) {
				throw new IllegalStateException("Scan exited live camera");
			}
			if (ticks > 170) {
				// Capture the live remote view.
				capture(mc, "remote-camera-from-space.png");
				stage = 2;
				ticks = 0;
			}
		}
		// Stage 1 leaves at tick 171 once the checks pass, so this timeout fires only if the feed
		// never became ready.
		if (stage == 1 && ticks > 500) throw new IllegalStateException("Remote camera never became ready");
		if (stage == 2) {
			// Presses the close key at tick 10 and checks the result ten ticks later.
			if (ticks == 10) KeyMapping.click(WirelessCameraClient.CLOSE.getKey());
			if (ticks == 20) {
				if (WirelessCameraClient.active() || mc.options.hideGui) {
					throw new IllegalStateException("F8 failed to restore camera/HUD");
				}
				if (LinkedControllerClientHandler.MODE != LinkedControllerClientHandler.Mode.IDLE) {
					throw new IllegalStateException("Controller remained active after F8");
				}
			}
			// Runs 24 open/close pairs in one server task and ends open; the check at tick 100
			// gives the feed time to arrive.
			if (ticks == 25) server(mc, () -> {
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				for (int i = 0; i < 24; i++) {
					WirelessCameraEvents.open(p, monitor);
					WirelessCameraEvents.close(p);
				}
				WirelessCameraEvents.open(p, monitor);
			});
			if (ticks == 100) {
				// Repeated close/reopen cycles must not break later opens.
				if (!WirelessCameraClient.ready()) throw new IllegalStateException("Repeated close/reopen lost remote body");
				capture(mc, "remote-camera-reopened.png");
				// Closes the feed again before the aim test, so the aim is checked with the
				// monitor closed.
				server(mc, () -> WirelessCameraEvents.close(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
			}
			// Snapshots the aim, then turns the operator 90 degrees in yaw and sets pitch to 80.
			if (ticks == 110 && advanced != null) server(mc, () -> {
				lockedYaw = advanced.aimYaw();
				lockedPitch = advanced.aimPitch();
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				// Turning the operator must not turn the closed camera's aim.
				p.setYRot(p.getYRot() + 90);
				p.setXRot(80);
			});
			if (ticks == 135 && advanced != null) server(mc, () -> {
				// Exact float equality: any drift in aim counts as a failure, and the saved tag
				// must record Aimed with the same yaw.
				if (advanced.aimYaw() != lockedYaw || advanced.aimPitch() != lockedPitch) {
					throw new IllegalStateException("Closed monitor changed camera aim");
				}
				CompoundTag saved = advanced.saveWithoutMetadata(advanced.getLevel().registryAccess());
				if (!saved.getBoolean("Aimed") || saved.getFloat("AimYaw") != lockedYaw) {
					throw new IllegalStateException("Aim not saved");
				}
				// Pick the camera up into an item and place it back; it must keep its endpoint.
				UUID id = advanced.endpoint();
				BlockPos pos = advanced.getBlockPos();
				ServerLevel level = (ServerLevel) advanced.getLevel();
				BlockState state = advanced.getBlockState();
				// The stack gets the block entity's saved data and the camera binding, as a
				// picked-up camera would.
				ItemStack stack = new ItemStack(state.getBlock());
				advanced.saveToItem(stack, level.registryAccess());
				CameraSsdItem.bindCameraStack(stack, advanced, null, null);
				// Replacing the block with air and back, then calling setPlacedBy with the stack,
				// rebuilds the camera from the item.
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3, 0);
				level.setBlock(pos, state, 3, 0);
				state.getBlock().setPlacedBy(level, pos, state,
						mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()), stack);
				advanced = (WirelessCameraBlockEntity) level.getBlockEntity(pos);
				// The new entity must keep the old endpoint and be the one registered as loaded
				// under it.
				if (!id.equals(advanced.endpoint()) || WirelessCameraBlockEntity.loaded(id) != advanced) {
					throw new IllegalStateException("Camera lost memory stick identity during pickup/replacement");
				}
				StellarAscent.LOGGER.info("CAMERA IDENTITY PASSED: picked-up camera retains linked endpoint on placement");
				StellarAscent.LOGGER.info("ADVANCED CAMERA PASSED: closed monitor retains mechanical aim and persists it");
			});
			if (ticks == 140) {
				StellarAscent.LOGGER.info("REMOTE CAMERA PASSED: glass retained while player in space; F8 and 24 reopen cycles; resume={}",
						Boolean.getBoolean("stellarascent.hugeClientCameraResume"));
				stage = 3;
				ticks = 0;
			}
		}
		if (stage == 3) {
			// Fly at extreme speed and time each travel tick.
			if (ticks == 5) server(mc, () -> {
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				SpaceData d = SpaceData.load(p);
				d.spaceFlyEnabled = true;
				d.spaceFlySpeed = 1.0e21D;
				d.save(p);
				UniverseTravel.depart(p);
			});
			// Ticks 11 to 90 queue 80 server tasks; each times only the input and travel tick.
			if (ticks > 10 && ticks <= 90) server(mc, () -> {
				ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
				long begin = System.nanoTime();
				// Thrust along (0.3, 0.4, 0.8660254); 0.09 + 0.16 + 0.75 = 1, so the direction has
				// unit length.
				UniverseTravel.input(p, true, new Vec3(0.3D, 0.4D, 0.8660254D));
				UniverseTravel.tick(p);
				// Converts nanoseconds to milliseconds.
				double elapsed = (System.nanoTime() - begin) / 1_000_000.0D;
				flightTotal += elapsed;
				flightWorst = Math.max(flightWorst, elapsed);
				flightSamples++;
				// A finite squared length shows the observer position stayed finite at this speed.
				if (!Double.isFinite(UniverseTravel.observer(p).lengthSqr())) {
					throw new IllegalStateException("Extreme flight became nonfinite");
				}
			});
			if (ticks == 100) {
				// Dividing by max(1, samples) logs an average of 0 rather than NaN if no sample
				// ran.
				StellarAscent.LOGGER.info("EXTREME FLIGHT: {} samples at 1e21 blocks/s, average={}ms worst={}ms",
						flightSamples, flightTotal / Math.max(1, flightSamples), flightWorst);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues the action on the integrated server thread. A throwable is stored rather than thrown;
	 * a later one overwrites an earlier one, and the client sees it at its next tick.
	 */
	private static void server(Minecraft mc, Runnable action) {
		mc.getSingleplayerServer().execute(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				failure = e;
			}
		});
	}

	/** Checks a Create redstone link across two billion blocks. */
	private static void validateLinks(ServerLevel level) {
		// Both links share a key of two identical nether-star frequencies, so they join the same
		// network.
		RedstoneLinkNetworkHandler.Frequency frequency = RedstoneLinkNetworkHandler.Frequency
				.of(new ItemStack(Items.NETHER_STAR));
		Couple<RedstoneLinkNetworkHandler.Frequency> key = Couple.create(frequency, frequency);
		// The transmitter always sends strength 15 and does not listen; the receiver listens and
		// records what it gets. They sit at x = -1e9 and x = 1e9, two billion blocks apart.
		class Link implements IRedstoneLinkable {
			final boolean receiver;
			int power;
			boolean alive = true;
			Link(boolean receiver) { this.receiver = receiver; }
			@Override public int getTransmittedStrength() { return receiver ? 0 : 15; }
			@Override public void setReceivedStrength(int value) { power = value; }
			@Override public boolean isListening() { return receiver; }
			@Override public boolean isAlive() { return alive; }
			@Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
				return key;
			}
			@Override public BlockPos getLocation() {
				return new BlockPos(receiver ? 1_000_000_000 : -1_000_000_000, 64, 0);
			}
		}
		Link source = new Link(false);
		Link receiver = new Link(true);
		RedstoneLinkNetworkHandler network = Create.REDSTONE_LINK_NETWORK_HANDLER;
		try {
			// The receiver joins first, so power 15 after the source joins shows that adding a
			// transmitter pushes its signal out.
			network.addToNetwork(level, receiver);
			network.addToNetwork(level, source);
			if (receiver.power != 15) throw new IllegalStateException("Remote link did not power over extreme distance");
			// Removing the transmitter must clear the receiver.
			network.removeFromNetwork(level, source);
			if (receiver.power != 0) throw new IllegalStateException("Remote signal latched after transmitter removal");
		} finally {
			// Both links are removed even when an assertion throws, so they do not stay in the
			// shared handler.
			network.removeFromNetwork(level, source);
			network.removeFromNetwork(level, receiver);
		}
		StellarAscent.LOGGER.info("UNLIMITED LINKS PASSED: two billion blocks, release clears receiver");
	}

	private static void capture(Minecraft mc, String name) throws Exception {
		// Grabs the main render target and writes it under the game directory with the given name;
		// try-with-resources closes the image.
		try (NativeImage pic = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
			pic.writeToFile(mc.gameDirectory.toPath().resolve(name));
		}
	}

	/**
	 * Only the static tick entry point is used; no instances are created.
	 */
	private RemoteCameraValidation() {}
}
