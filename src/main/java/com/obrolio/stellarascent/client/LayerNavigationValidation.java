/*
 * Drives a staged, tick-by-tick validation run from the client thread. Each client tick calls
 * tick, which advances a stage counter once timers and client-visible conditions are met and
 * pushes server-side checks onto the integrated server through run. Server actions set ready when
 * they finish, so the client waits for them; any exception they throw is stored in failure and
 * rethrown on the next client tick. The stages cover the navigation screen and instrument
 * persistence, Nether layer rules, structures and collision, a staff-held End craft across terrain
 * handoffs, and a face command. A system property switches to rulesTick, which checks only the
 * layer rules.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.LayerBlockRules;
import com.obrolio.stellarascent.world.huge.StructurePreview;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds all progress in static fields shared between the client tick and server-thread lambdas, so
 * only one run can be in flight per game session.
 */
final class LayerNavigationValidation {
	/**
	 * Current step; ticks counts client ticks since the last stage change and is reset to 0 on
	 * most advances.
	 */
	private static int stage;
	private static int ticks;
	/**
	 * Number of terrain session changes observed during stage 5.
	 */
	private static int handoffs;
	/**
	 * Volatile because these are written inside server-thread lambdas and read on the client
	 * thread.
	 */
	private static volatile boolean ready;
	private static volatile Throwable failure;
	/**
	 * Starts as the world flight-assist block; createCraft later replaces it with a position
	 * inside the craft's plot, which stage 5 relies on.
	 */
	private static volatile BlockPos assistPos;
	private static volatile BlockPos meterPos;
	private static volatile SpaceCoordinates target;

	/**
	 * Last seen frame session id; a differing active session means a handoff happened.
	 */
	private static java.util.UUID frameId;
	private static ServerSubLevel craft;

	/**
	 * Returns false while waiting and true only after the final face check passes; throws if a
	 * server step failed. Ticks are not counted while there is no player, no local huge world, or
	 * an entry is in progress.
	 */
	static boolean tick(Minecraft mc) {
		if (failure != null) {
			throw new IllegalStateException("Layer/navigation fixture", failure);
		}
		if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
			return false;
		}
		// Keeps the integrated server running when the window loses focus, otherwise the timed
		// stages would stall.
		mc.options.pauseOnLostFocus = false;
		ticks++;
		if (Boolean.getBoolean("stellarascent.hugeClientLayerRules")) {
			return rulesTick(mc);
		}
		// Waits just over 100 ticks after joining before any setup.
		if (stage == 0 && ticks > 100) {
			stage = 1;
			ticks = 0;
			run(mc, p -> {
				p.setGameMode(GameType.CREATIVE);
				p.getAbilities().flying = true;
				p.onUpdateAbilities();
				var h = HugeWorldRuntime.habitat(p);
				var source = h.source(p.position());
				// Places the flight assist east and the speedometer west of the player's source
				// position, then opens the navigation screen for the assist block.
				assistPos = h.plot(source.east());
				meterPos = h.plot(source.west());
				p.serverLevel().setBlock(assistPos, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
				p.serverLevel().setBlock(meterPos, ModBlocks.SPACE_SPEEDOMETER.get().defaultBlockState(), 3);
				var here = com.obrolio.stellarascent.world.navigation.SpaceNavigation.position(p);
				// Example: from (sector, 0, 64, 0) the target becomes (sector, 1000, 364, -500).
				target = new SpaceCoordinates(here.sector(), here.x() + 1000, here.y() + 300, here.z() - 500);
				com.obrolio.stellarascent.world.navigation.NavigationControls.open(p, assistPos);
				ready = true;
			});
		}
		// Acts only once the server has opened the screen and 25 more ticks have passed so the
		// widgets exist.
		if (stage == 1 && ready && mc.screen instanceof NavigationScreen screen && ticks > 25) {
			var boxes = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
			require(boxes.size() == 4, "coordinate screen has sector and XYZ inputs");
			// The shared string is split on spaces into four tokens that must line up with the
			// four edit boxes in order: sector, then x, y, z.
			var values = target.share().split(" ");
			for (int i = 0; i < 4; i++) {
				boxes.get(i).setValue(values[i]);
			}
			Screenshot.grab(mc.gameDirectory, "dev92-space-navigation.png", mc.getMainRenderTarget(), message -> {});
			// Presses the screen's own save button so the target travels through the real client
			// packet path; a missing button throws here.
			screen.children().stream()
					.filter(Button.class::isInstance)
					.map(Button.class::cast)
					.filter(button -> button.getMessage().getString().equals("Save target"))
					.findFirst()
					.orElseThrow()
					.onPress();
			stage = 2;
			ticks = 0;
		}
		// Gives the save packet 30 ticks to reach the server; ready is cleared so stage 3 cannot
		// start until the checks below finish.
		if (stage == 2 && ticks > 30) {
			stage = 3;
			ticks = 0;
			ready = false;
			run(mc, p -> {
				var assist = (AstralFlightAssistBlockEntity) p.serverLevel().getBlockEntity(assistPos);
				// Compares against a reparse of the shared string, so the saved value must survive
				// a text round trip.
				require(assist.coordinates() != null && assist.coordinates().equals(SpaceCoordinates.parse(target.share())),
						"client packet saved authoritative flight-assist target");
				var meter = (SpaceSpeedometerBlockEntity) p.serverLevel().getBlockEntity(meterPos);
				// Feeds the meter the same request type a client packet would produce, going
				// through the server-side receive handler.
				com.obrolio.stellarascent.world.navigation.NavigationControls.receive(p,
						new NavigationRequest(meterPos, 1, target.share(), -1));
				require(meter.coordinates() != null, "meter accepts same space target");
				// Forces one measurement immediately instead of waiting for the block entity's own
				// update.
				sample(meter);
				require(meter.targetDistance() > 100 && meter.total() > 1,
						"planet instrument resolves absolute space distance and motion");
				// Saves and loads into a fresh entity to prove the target is part of the block's
				// saved data.
				var saved = meter.saveWithoutMetadata(p.registryAccess());
				var restored = new SpaceSpeedometerBlockEntity(meterPos, meter.getBlockState());
				restored.loadAdditional(saved, p.registryAccess());
				require(meter.coordinates().equals(restored.coordinates()), "target persists in block save");
				// A string containing NaN must be rejected, leaving the previously saved target in
				// place.
				var beforeBad = assist.coordinates();
				com.obrolio.stellarascent.world.navigation.NavigationControls.receive(p,
						new NavigationRequest(assistPos, 1, "0 NaN 0 0", -1));
				require(beforeBad.equals(assist.coordinates()), "malformed target cannot replace saved target");
				StellarAscent.LOGGER.info(
						"SPACE NAVIGATION PASSED: client UI, server validation, coordinate persistence, planetary speed={}, target distance={}",
						meter.total(), meter.targetDistance());
				// Sends the player below the top surface into the first interior layer.
				arrive(p, -208);
				ready = true;
			});
		}
		// Waits until the client frame reports an inverted patch and 360 ticks have passed, giving
		// distant meshes time to build.
		if (stage == 3 && ready && ClientHugeWorld.frame(1).patch().inverted() && ticks > 360) {
			require(InteriorTerrainLod.visibleTiles() > 4, "Nether has distant volume meshes, including ceiling");
			require(EndStructureLod.count(1) > 0, "real Nether structures reach the horizon renderer");
			Screenshot.grab(mc.gameDirectory, "dev92-nether-cave-horizon.png", mc.getMainRenderTarget(), message -> {});
			StellarAscent.LOGGER.info("CAVE HORIZON PASSED: {} opaque 3-D tiles, {} Nether structure silhouettes",
					InteriorTerrainLod.visibleTiles(), EndStructureLod.count(1));
			// Runs the layer, structure and collision checks on the server, then moves the player
			// deeper to the End layer.
			stage = 4;
			ticks = 0;
			ready = false;
			run(mc, p -> {
				layerRules(p);
				structures(p);
				collision(p);
				arrive(p, -290);
				ready = true;
			});
		}
		// Once the client sees the End patch, repeats the layer rules there and builds the craft
		// used by the staff test.
		if (stage == 4 && ready && ClientHugeWorld.frame(1).patch().end() && ticks > 120) {
			stage = 5;
			ticks = 0;
			ready = false;
			run(mc, p -> {
				layerRules(p);
				createCraft(p);
				frameId = HugeWorldRuntime.frameId(p);
				ready = true;
			});
		}
		// Matches exactly tick 40, so it fires once; later handoffs set ticks to 41 to keep it
		// from firing again.
		if (stage == 5 && ready && ticks == 40) {
			run(mc, p -> {
				var staffItem = BuiltInRegistries.ITEM.stream()
						.filter(item -> item instanceof PhysicsStaffItem)
						.findFirst()
						.orElseThrow();
				require(staffItem instanceof PhysicsStaffItem, "native staff exists");
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(staffItem));
				// Converts the craft-local assist block center to world space, and the pointer is
				// its offset from the player's eyes.
				var anchor = craft.logicalPose().transformPosition(new Vector3d(
						assistPos.getX() + 0.5, assistPos.getY() + 0.5, assistPos.getZ() + 0.5));
				var pointer = anchor.sub(p.getEyePosition().x, p.getEyePosition().y, p.getEyePosition().z);
				var handler = PhysicsStaffServerHandler.get(p.serverLevel());
				handler.drag(p.getUUID(),
						craft.getUniqueId(),
						pointer,
						new Vector3d(assistPos.getX() + 0.5, assistPos.getY() + 0.5, assistPos.getZ() + 0.5),
						craft.logicalPose().orientation());
				// Rebasing by a half turn about Z and then by its conjugate nets to no rotation,
				// so the staff goal should end where it started.
				var frame = new Quaterniond().rotateZ(Math.PI);
				((com.obrolio.stellarascent.world.huge.StaffFrameBridge) handler)
						.stellarAscent$rebaseStaff(craft, frame);
				((com.obrolio.stellarascent.world.huge.StaffFrameBridge) handler)
						.stellarAscent$rebaseStaff(craft, new Quaterniond(frame).conjugate());
				// Triggers the first terrain handoff; the branch below counts each resulting
				// session change.
				HugeWorldRuntime.validationClientHandoff(p);
			});
		}
		if (stage == 5 && ready && ticks > 80 && !ClientHugeWorld.active().session().equals(frameId)) {
			frameId = ClientHugeWorld.active().session();
			handoffs++;
			// Each change below 18 resets ticks to 41, so the next handoff waits about 40 ticks
			// before the over-80 gate opens again.
			if (handoffs < 18) {
				ticks = 41;
				run(mc, p -> HugeWorldRuntime.validationClientHandoff(p));
			} else {
				stage = 6;
				ticks = 0;
				run(mc, p -> {
					// After 18 handoffs, checks that the held craft is still a valid body with
					// finite velocity, retained habitats stay under 8, and the craft stays within
					// 150 blocks of the player.
					var handle = RigidBodyHandle.of(craft);
					require(handle != null && handle.isValid() && handle.getLinearVelocity(new Vector3d()).isFinite(),
							"held End craft remains a valid finite native body");
					require(com.obrolio.stellarascent.world.huge.HugeWorldRuntime.retainedHabitats(p.serverLevel())
									.size() < 8, "retired windows do not accumulate");
					require(craft.logicalPose()
									.transformPosition(new Vector3d(assistPos.getX() + .5, assistPos.getY() + .5,
											assistPos.getZ() + .5))
									.distance(new Vector3d(p.getX(), p.getY(), p.getZ())) < 150,
							"staff goal follows the player through terrain handoffs");
					PhysicsStaffServerHandler.get(p.serverLevel()).stopDragging(p.getUUID());
					StellarAscent.LOGGER.info(
							"END STAFF PASSED: 18 live terrain handoffs, bounded windows, finite held craft and stable relative goal");
				});
			}
		}
		// Waits 40 ticks, then runs the face command with permission level 4 so it is not rejected
		// for missing rights.
		if (stage == 6 && ticks > 40) {
			stage = 7;
			ticks = 0;
			run(mc, p -> p.server.getCommands().performPrefixedCommand(
					p.createCommandSourceStack().withPermission(4), "planetface east"));
		}
		if (stage == 7 && ClientHugeWorld.frame(1).patch().face() == CubeSurface.Face.EAST
				&& !ClientHugeWorld.frame(1).patch().end() && ticks > 80) {
			var f = ClientHugeWorld.frame(1);
			var at = f.patch().surface().fromBody(f.sceneToBody(ClientHugeWorld.vector(mc.player.position())));
			// Example: with a half extent of 1000, the player's u must lie strictly between 920
			// and 984.
			require(Math.abs(at.u() - (f.patch().surface().halfExtent() - 48)) < 32,
					"face command lands near requested edge");
			StellarAscent.LOGGER.info("FACE COMMAND PASSED: east edge at {}", at);
			return true;
		}
		return false;
	}

	/**
	 * Reduced path: arrive in the Nether, check rules, arrive in the End, check rules, then report
	 * success; each step waits for ready and the client-side layer flag.
	 */
	private static boolean rulesTick(Minecraft mc) {
		if (stage == 0 && ticks > 100) {
			stage = 1;
			ticks = 0;
			run(mc, p -> {
				p.setGameMode(GameType.CREATIVE);
				arrive(p, -208);
				ready = true;
			});
		} else if (stage == 1 && ready && ClientHugeWorld.frame(1).patch().inverted() && ticks > 100) {
			stage = 2;
			ticks = 0;
			ready = false;
			run(mc, p -> {
				layerRules(p);
				arrive(p, -290);
				ready = true;
			});
		} else if (stage == 2 && ready && ClientHugeWorld.frame(1).patch().end() && ticks > 100) {
			stage = 3;
			ready = false;
			run(mc, p -> {
				layerRules(p);
				ready = true;
			});
		} else if (stage == 3 && ready) {
			return true;
		}
		return false;
	}

	/**
	 * Works on a spot offset 8 by 8 from the player's source position; expected layer ids are 1
	 * for inner, 2 for End, 0 otherwise.
	 */
	private static void layerRules(ServerPlayer p) {
		var h = HugeWorldRuntime.habitat(p);
		var level = p.serverLevel();
		var pos = h.plot(h.source(p.position()).offset(8, 0, 8));
		require(LayerBlockRules.layer(level, pos) == (h.inner() ? 1 : h.end() ? 2 : 0),
				"block resolves its own layer");
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		var emptied = ((net.minecraft.world.item.BucketItem) (Object) Items.WATER_BUCKET)
				.emptyContents(p, level, pos, null, new ItemStack(Items.WATER_BUCKET));
		require(emptied, "water bucket accepted");
		// Water must vanish only in the inner layer, and a wet sponge must dry there.
		require(level.getFluidState(pos).isEmpty() == h.inner(), "only Nether water evaporates");
		level.setBlock(pos, Blocks.WET_SPONGE.defaultBlockState(), 3);
		require(level.getBlockState(pos).is(h.inner() ? Blocks.SPONGE : Blocks.WET_SPONGE), "sponge layer behavior");
		var lava = (net.minecraft.world.level.material.LavaFluid) (Object) Fluids.LAVA;
		// Expected lava spread delay is 10 ticks in the inner layer and 30 elsewhere.
		require(lava.getSpreadDelay(level, pos, lava.defaultFluidState(),
				lava.defaultFluidState()) == (h.inner() ? 10 : 30), "lava layer speed");
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		var foot = Blocks.RED_BED.defaultBlockState();
		var head = pos.relative(foot.getValue(BedBlock.FACING));
		// Flag 18 sends the change to clients and skips neighbor shape updates, so the first bed
		// half is not removed as unpaired before its partner is placed; stone gives both halves
		// support.
		level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 18);
		level.setBlock(head.below(), Blocks.STONE.defaultBlockState(), 18);
		level.setBlock(pos, foot, 18);
		level.setBlock(head, foot.setValue(BedBlock.PART, BedPart.HEAD), 18);
		require(level.getBlockState(pos).is(Blocks.RED_BED) && level.getBlockState(head).is(Blocks.RED_BED),
				"both bed halves exist before interaction");
		// Using the bed in this layer must remove both halves; the check runs for both the Nether
		// and End calls.
		foot.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
		require(!level.getBlockState(pos).is(Blocks.RED_BED) && !level.getBlockState(head).is(Blocks.RED_BED),
				"bed explodes in interior layer");
		StellarAscent.LOGGER.info("LAYER RULES PASSED: {} beds, water, sponge, lava",
				h.inner() ? "Nether" : "End");
	}

	/**
	 * Height is relative to the top face's half extent, so negative values place the destination
	 * below the surface, e.g. -208 or -290.
	 */
	private static void arrive(ServerPlayer p, int height) {
		var h = HugeWorldRuntime.habitat(p);
		var at = h.frame().patch().surface();
		var destination = CubeSurface.Face.TOP.toBody(.5, at.halfExtent() + height, .5);
		// Flying is switched back on in the arrival callback, after the player has been moved.
		HugeWorldRuntime.portalArrival(p, h.planet(), destination, ride -> {
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
		});
	}

	/**
	 * Looks up the planet's private Nether source dimension, keyed by the planet id in hex, and
	 * checks real vanilla fortress and bastion placement there.
	 */
	private static void structures(ServerPlayer p) {
		var h = HugeWorldRuntime.habitat(p);
		var key = net.minecraft.resources.ResourceKey.create(Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse("stellarascent:huge_source/v1/" + Integer.toHexString(h.planet()) + "/top/nether"));
		var source = p.server.getLevel(key);
		require(source != null, "private vanilla Nether source is loaded");
		var registry = source.registryAccess().registryOrThrow(Registries.STRUCTURE);
		for (var id : new String[]{"fortress", "bastion_remnant"}) {
			var holder = registry.getHolderOrThrow(net.minecraft.resources.ResourceKey.create(Registries.STRUCTURE,
					net.minecraft.resources.ResourceLocation.withDefaultNamespace(id)));
			// Searches from (0, 60, 0) with a search radius of 32 and no requirement for
			// unexplored structures.
			var found = source.getChunkSource().getGenerator().findNearestMapStructure(source, HolderSet.direct(holder), new BlockPos(0, 60, 0), 32, false);
			require(found != null, "vanilla " + id + " can generate");
			var pos = found.getFirst();
			// Shifting block coordinates right by 4 gives the chunk coordinates; loading the chunk
			// makes its structure starts available.
			source.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
			var starts = source.structureManager().startsForStructure(new ChunkPos(pos), s -> s == holder.value());
			require(!starts.isEmpty(), id + " has a placed structure start");
			var start = starts.getFirst();
			require(start.getPieces().size() > 0, id + " has real vanilla pieces");
			require(start.getBoundingBox().maxY() < 96, id + " fits below streamed ceiling: " + start.getBoundingBox());
			var faces = StructurePreview.sample(start, source.registryAccess(),
					source.getChunkSource().getGenerator(), source.getChunkSource().randomState(),
					net.minecraft.world.level.LevelHeightAccessor.create(
							source.getMinBuildHeight(), source.getHeight()), source.getSeed(),
					source.dimensionType(), 0);
			// Between 100 and 24,576 exposed faces means real voxel detail was sampled, without an
			// unbounded mesh.
			require(faces.size() > 100 && faces.size() <= 24_576,
					id + " has bounded detailed geometry rather than bounding boxes: " + faces.size());
			StellarAscent.LOGGER.info("DETAILED STRUCTURE PASSED: {} has {} exposed voxel faces", id,
					faces.size());
			StellarAscent.LOGGER.info("NETHER STRUCTURE PASSED: {} at {}, {} native pieces, bounds={}",
					id, pos, start.getPieces().size(), start.getBoundingBox());
		}
	}

	/**
	 * Places a single netherrack block, drops the player toward it with an 80-block sweep, and
	 * restores the block and the position in finally even if a check fails.
	 */
	private static void collision(ServerPlayer p) {
		var h = HugeWorldRuntime.habitat(p);
		var floor = h.plot(h.source(p.position()).above(4));
		var level = p.serverLevel();
		var saved = level.getBlockState(floor);
		var prior = p.position();
		try {
			level.setBlock(floor, net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState(), 3);
			var pose = h.scene().body().logicalPose();
			// Starts 40 blocks above the block center in scene space; its top is 0.5 above center,
			// so the sweep should stop after about 39.5 blocks, hence the -40 to -39 window.
			p.setPos(pose.transformPosition(Vec3.atCenterOf(floor).add(0, 40, 0)));
			var down = pose.transformNormal(new org.joml.Vector3d(0, -80, 0));
			var safe = com.obrolio.stellarascent.world.huge.NativePlayerSweep.constrain(p, new Vec3(down.x, down.y, down.z));
			var local = pose.transformNormalInverse(new org.joml.Vector3d(safe.x, safe.y, safe.z));
			require(local.y > -40 && local.y < -39, "fast Nether descent stops on a single native voxel: " + local);
			StellarAscent.LOGGER.info("NETHER COLLISION PASSED: 80-block movement stops at {}", local.y);
		} finally {
			p.setPos(prior);
			level.setBlock(floor, saved, 3);
		}
	}

	/**
	 * Builds a three-block iron craft as a physics sublevel and positions it 5 blocks east and 2
	 * up from the player.
	 */
	private static void createCraft(ServerPlayer p) {
		var level = p.serverLevel();
		var h = HugeWorldRuntime.habitat(p);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		craft = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
				new Vector3d(p.getX() + 5, p.getY() + 2, p.getZ()),
				new Quaterniond(), new Vector3d(), new Vector3d(1)));
		craft.setName("Layer navigation disposable fixture");
		// A force-load ticket keeps the craft loaded, and the user tag ties it to the current
		// habitat window id.
		container.addForceLoadTicket(craft, SubLevelLoadingTicketType.COMMAND_FORCED, net.minecraft.util.Unit.INSTANCE);
		var tag = new net.minecraft.nbt.CompoundTag();
		tag.putUUID("StellarHugeShipWindow", h.id());
		craft.setUserDataTag(tag);
		var center = craft.getPlot().getCenterChunk();
		craft.getPlot().newEmptyChunk(center);
		// The assist position now points into the craft's own plot at y 32, which the stage 5
		// staff drag expects.
		assistPos = new BlockPos(center.getMinBlockX() + 4, 32, center.getMinBlockZ() + 4);
		for (int x = 0; x < 3; x++) {
			level.setBlock(assistPos.east(x), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		}
		craft.getPlot().updateBoundingBox();
		craft.buildMassTracker();
		craft.updateMergedMassData(1);
		// Moves the pose by the gap between where the assist block center landed and the desired
		// point, then teleports the physics body to match.
		var actual = craft.logicalPose().transformPosition(new Vector3d(assistPos.getX() + .5, 32.5, assistPos.getZ() + .5));
		var desired = new Vector3d(p.getX() + 5, p.getY() + 2, p.getZ());
		craft.logicalPose().position().add(desired.sub(actual));
		container.physicsSystem().getPipeline().teleport(craft, craft.logicalPose().position(),
				craft.logicalPose().orientation());
		craft.updateLastPose();
		craft.forceUpdateGlobalBounds();
	}

	// sample() is private, so it is invoked reflectively
	private static void sample(SpaceSpeedometerBlockEntity entity) {
		try {
			var method = SpaceSpeedometerBlockEntity.class.getDeclaredMethod("sample");
			method.setAccessible(true);
			method.invoke(entity);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Queues the action on the server thread and looks the player up by UUID when it runs;
	 * anything thrown is kept in failure instead of stopping the server task.
	 */
	private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
		var id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Throwable t) {
				failure = t;
			}
		});
	}

	/**
	 * Failed checks throw with the message; on the server thread this becomes the stored failure.
	 */
	private static void require(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Static-only holder; never instantiated.
	 */
	private LayerNavigationValidation() {
	}
}
