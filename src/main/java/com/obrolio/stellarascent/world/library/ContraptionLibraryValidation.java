/*
 * Builds a test contraption for a server-side fixture, then checks that a pasted copy of it kept
 * every part and got fresh identities. expected() records body ids and a camera endpoint from a
 * saved file. prepare() either only equips the player for an import, or builds, positions and
 * captures a source ship and checks that copying a planet and survival use are both refused.
 * verify() scans the pasted copies and compares them with the static originalCamera and
 * originalBodies, so it must run after expected() or prepare() has filled them. Every failed check
 * throws IllegalStateException carrying the check's description.
 */
package com.obrolio.stellarascent.world.library;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Server-side checks for the contraption library validation fixture. */
public final class ContraptionLibraryValidation {
	/**
	 * Camera endpoint of the source. expected() sets it from the block NBT, where the last block
	 * carrying "Endpoint" wins, and prepare() sets it from the camera it places; verify() requires
	 * that the copy's endpoint differs.
	 */
	private static UUID originalCamera;
	/**
	 * Body ids of the source file. It starts empty, so no copy fails the freshness check in
	 * verify() until expected() has run.
	 */
	private static Set<UUID> originalBodies = Set.of();

	/**
	 * Handed back to the caller; both fields are null when prepare() runs in import mode.
	 */
	public record Target(UUID body, BlockPos point) {}

	public static void expected(CompoundTag file) {
		HashSet<UUID> bodies = new HashSet<>();
		// List type 10 is the NBT compound tag type, so each entry can be cast to CompoundTag.
		for (Tag tag : file.getList("Bodies", 10)) {
			CompoundTag body = (CompoundTag)tag;
			bodies.add(body.getUUID("Id"));
			for (Tag blockTag : body.getCompound("Template").getList("blocks", 10)) {
				CompoundTag nbt = ((CompoundTag)blockTag).getCompound("nbt");
				if (nbt.hasUUID("Endpoint")) originalCamera = nbt.getUUID("Endpoint");
			}
		}
		// Stored as an immutable set; duplicate ids in the file collapse to one.
		originalBodies = Set.copyOf(bodies);
	}

	public static Target prepare(ServerPlayer player, boolean importing) throws Exception {
		// The fixture runs only when one of the two system properties is set to true.
		if (!Boolean.getBoolean("stellarascent.hugeClientLibrary")
				&& !Boolean.getBoolean("stellarascent.hugeClientScannerTools"))
			throw new IllegalStateException("Library fixture disabled");
		player.setGameMode(GameType.CREATIVE);
		player.getAbilities().flying = true;
		player.onUpdateAbilities();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike)ModItems.CONTRAPTION_LIBRARY.get()));
		player.inventoryMenu.broadcastChanges();
		// In import mode the player is only equipped with the library item, and no ship is built.
		if (importing) return new Target(null, null);
		ServerLevel level = player.serverLevel();
		var habitat = HugeWorldRuntime.habitat(player);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		Path edgeFile = Path.of("validation/large-contraption.nbt");
		// With the huge-client flag set and the file present, the large file is pasted 12, 20 and
		// 12 blocks from the player's source position, and every pasted body is removed straight
		// away.
		if (Boolean.getBoolean("stellarascent.hugeClientLibrary") && Files.exists(edgeFile)) {
			CompoundTag largeFile = ContraptionBlueprint.decode(Files.readAllBytes(edgeFile));
			Vector3d largeTarget = habitat.frame().bodyToScene(
				habitat.bodyPoint(habitat.source(player.position()).offset(12, 20, 12)));
			List<ServerSubLevel> found =
				ContraptionCopies.paste(player, largeFile, new ContraptionCopies.Placement(largeTarget, new Quaterniond()));
			for (ServerSubLevel body : found)
				container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
		}
		// The target is 7 blocks out along X and Z, and 40 blocks up with the scanner-tools flag
		// or 3 blocks up otherwise.
		Vector3d target = new Vector3d(player.getX() + 7, player.getY()
			+ (Boolean.getBoolean("stellarascent.hugeClientScannerTools") ? 40 : 3), player.getZ() + 7);
		// Copies the scene body's orientation so that the new ship starts aligned with the
		// habitat.
		Quaterniond orientation = new Quaterniond(habitat.scene().body().logicalPose().orientation());
		ServerSubLevel ship = (ServerSubLevel)container.allocateNewSubLevel(
			new Pose3d(target, orientation, new Vector3d(), new Vector3d(1)));
		ship.setName("Library source fixture");
		container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
		ChunkPos chunk = ship.getPlot().getCenterChunk();
		ship.getPlot().newEmptyChunk(chunk);
		// The base sits at local height 32, inset 4 blocks into the plot's centre chunk; every
		// later part is placed as an offset from it.
		BlockPos base = new BlockPos(chunk.getMinBlockX() + 4, 32, chunk.getMinBlockZ() + 4);
		// Lays a 5 by 4 iron floor, x 0 to 4 and z 0 to 3, and glues exactly that span with a
		// single glue entity.
		for (int x = 0; x < 5; x++) for (int z = 0; z < 4; z++)
			level.setBlock(base.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		level.addFreshEntity(new SuperGlueEntity(level, SuperGlueEntity.span(base, base.offset(4, 0, 3))));
		// A chest with 7 diamonds in slot 0 sits on the floor's corner; verify() checks the count
		// and the glue under this chest.
		level.setBlock(base.above(), Blocks.CHEST.defaultBlockState(), 3);
		((ChestBlockEntity)level.getBlockEntity(base.above())).setItem(0, new ItemStack(Items.DIAMOND, 7));
		BlockPos cameraPos = base.offset(1, 1, 0);
		level.setBlock(cameraPos, ((Block)ModBlocks.WIRELESS_CAMERA.get()).defaultBlockState(), 3);
		WirelessCameraBlockEntity camera = (WirelessCameraBlockEntity)level.getBlockEntity(cameraPos);
		// Records the endpoint the new camera generated, so verify() can require that the copy's
		// endpoint is different.
		originalCamera = camera.endpoint();
		BlockPos monitorPos = base.offset(2, 1, 0);
		// The monitor is linked to the camera's position, endpoint and ship id, and verify()
		// checks that all three were remapped in the copy.
		level.setBlock(monitorPos, ((Block)ModBlocks.CAMERA_MONITOR.get()).defaultBlockState(), 3);
		((CameraMonitorBlockEntity)level.getBlockEntity(monitorPos))
			.camera(cameraPos, camera.endpoint(), ship.getUniqueId());
		level.setBlock(base.offset(3, 1, 0), BuiltInRegistries.BLOCK
			.get(ResourceLocation.parse("create:red_seat")).defaultBlockState(), 3);
		level.setBlock(base.offset(4, 1, 0), (BlockState)BuiltInRegistries.BLOCK
			.get(ResourceLocation.parse("createpropulsion:creative_thruster")).defaultBlockState()
			.setValue((Property)BlockStateProperties.FACING, Direction.NORTH), 3);
		// The creative motor at (0,1,3) faces east into the X-axis shaft at (1,1,3); verify()
		// expects the copied shaft to turn at speed 16 in magnitude, the same as the motor.
		level.setBlock(base.offset(0, 1, 3), (BlockState)BuiltInRegistries.BLOCK
			.get(ResourceLocation.parse("create:creative_motor")).defaultBlockState()
			.setValue((Property)BlockStateProperties.FACING, Direction.EAST), 3);
		level.setBlock(base.offset(1, 1, 3), BuiltInRegistries.BLOCK
			.get(ResourceLocation.parse("create:shaft")).defaultBlockState()
			.setValue(BlockStateProperties.AXIS, Direction.Axis.X), 3);
		BlockPos swivel = base.offset(2, 1, 2);
		Block swivelType = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:swivel_bearing"));
		// An unregistered id resolves to air in the block registry, so this stops the fixture
		// before the bearing is placed.
		require(swivelType != Blocks.AIR, "swivel registration");
		level.setBlock(swivel, (BlockState)swivelType.defaultBlockState()
			.setValue((Property)BlockStateProperties.FACING, Direction.UP), 3);
		// The gold block on top of the upward-facing bearing becomes the second body once the
		// bearing is assembled.
		level.setBlock(swivel.above(), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
		// The bounding box and mass are rebuilt only after all the blocks are placed.
		ship.getPlot().updateBoundingBox();
		ship.buildMassTracker();
		// Moves the ship so that the base block lands exactly on the target. For example, if the
		// base is at (10,5,10) in the world and the target is (17,8,17), the pose shifts by
		// (7,3,7), and the physics body is teleported to match.
		Vector3d actual = ship.logicalPose().transformPosition(new Vector3d(base.getX(), base.getY(), base.getZ()));
		ship.logicalPose().position().add(new Vector3d(target).sub(actual));
		container.physicsSystem().getPipeline().teleport(ship, ship.logicalPose().position(), ship.logicalPose().orientation());
		ship.updateLastPose();
		ship.forceUpdateGlobalBounds();
		// The swivel bearing is assembled reflectively to avoid a compile-time dependency on its block entity.
		level.getBlockEntity(swivel).getClass().getMethod("assemble").invoke(level.getBlockEntity(swivel));
		// The capture must contain two parts, the ship and the bearing's child body.
		CompoundTag saved = ContraptionCopies.capture(level, ship, "Original");
		require(ContraptionBlueprint.inspect(saved).parts() == 2, "connected bearing body captured");
		// Capturing the planet body must throw IllegalArgumentException; any other outcome fails
		// the check.
		boolean rejectedPlanet = false;
		try {
			ContraptionCopies.capture(player, habitat.scene().body().getUniqueId(), "Planet");
		} catch (IllegalArgumentException expectedPlanet) {
			rejectedPlanet = true;
		}
		require(rejectedPlanet, "planet cannot be copied");
		// Switches to survival only long enough to check that both the permission test and item
		// use are refused, then restores creative flight.
		player.setGameMode(GameType.SURVIVAL);
		require(!ContraptionLibraryServer.permitted(player), "survival permission");
		require(!((ContraptionLibraryItem)ModItems.CONTRAPTION_LIBRARY.get())
			.use(level, player, InteractionHand.MAIN_HAND).getResult().consumesAction(), "survival item denied");
		player.setGameMode(GameType.CREATIVE);
		player.getAbilities().flying = true;
		player.onUpdateAbilities();
		return new Target(ship.getUniqueId(), cameraPos);
	}

	public static Target verify(ServerPlayer player) throws Exception {
		ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
		// Pasted copies are found by name; exactly two are expected, and the failure message lists
		// every sub-level's name, id and position.
		var copies = container.getAllSubLevels().stream()
			.filter(subLevel -> "Cross-world spacecraft".equals(subLevel.getName()))
			.map(ServerSubLevel.class::cast).toList();
		require(copies.size() == 2, "two pasted connected bodies: " + copies.size() + "; all="
			+ container.getAllSubLevels().stream()
				.map(s -> s.getName() + " " + s.getUniqueId() + " " + s.logicalPose().position()).toList());
		WirelessCameraBlockEntity camera = null;
		CameraMonitorBlockEntity monitor = null;
		ChestBlockEntity chest = null;
		Object bearing = null;
		ServerSubLevel main = null;
		boolean seat = false;
		boolean thruster = false;
		boolean goldPlate = false;
		KineticBlockEntity shaft = null;
		KineticBlockEntity motor = null;
		// Scans every block position in each copy's plot bounds; later matches overwrite earlier
		// ones, and main becomes the copy that holds the camera.
		for (ServerSubLevel ship : copies) {
			require(RigidBodyHandle.of(ship).isValid(), "native physics body");
			BoundingBox3ic box = ship.getPlot().getBoundingBox();
			require(!originalBodies.contains(ship.getUniqueId()), "fresh native body identity");
			for (BlockPos worldPos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
				box.maxX(), box.maxY(), box.maxZ())) {
				BlockEntity entity = player.level().getBlockEntity(worldPos);
				BlockState state = player.level().getBlockState(worldPos);
				String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
				if (entity instanceof WirelessCameraBlockEntity cameraEntity) {
					camera = cameraEntity;
					main = ship;
				}
				if (entity instanceof CameraMonitorBlockEntity monitorEntity) monitor = monitorEntity;
				if (entity instanceof ChestBlockEntity chestEntity) chest = chestEntity;
				if (blockId.equals("simulated:swivel_bearing")) bearing = entity;
				if (blockId.equals("create:red_seat")) seat = true;
				if (blockId.equals("createpropulsion:creative_thruster")) thruster = true;
				if (state.is(Blocks.GOLD_BLOCK)) goldPlate = true;
				// A shaft or motor found here is cast straight to KineticBlockEntity.
				if (blockId.equals("create:shaft")) shaft = (KineticBlockEntity)entity;
				if (blockId.equals("create:creative_motor")) motor = (KineticBlockEntity)entity;
			}
		}
		require(camera != null && monitor != null && chest != null && bearing != null && seat &&
			thruster && goldPlate, "all spacecraft components");
		require(chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount() == 7, "inventory copied");
		// The copy's endpoint must not match the recorded source endpoint.
		require(!camera.endpoint().equals(originalCamera), "fresh camera identity");
		// The monitor must point at the copied camera's endpoint, position and body, not at the
		// source.
		require(camera.endpoint().equals(monitor.cameraId()) && camera.getBlockPos().equals(monitor.camera())
			&& main.getUniqueId().equals(monitor.cameraBodyId()), "internal camera link remapped");
		require(shaft != null && motor != null && Math.abs(shaft.getSpeed()) == 16f
			&& shaft.getSpeed() == motor.getSpeed(), "copied motor drives copied shaft");
		// The glue is checked on the east face of the floor block under the chest, which lies
		// inside the glued span.
		require(SuperGlueEntity.isGlued(player.level(), chest.getBlockPos().below(), Direction.EAST, null),
			"glue preserved");
		// The bearing is read through reflection; the child id it reports must be one of the two
		// copies.
		UUID attached = (UUID)bearing.getClass().getMethod("getSubLevelID").invoke(bearing);
		require(copies.stream().anyMatch(copy -> copy.getUniqueId().equals(attached)),
			"bearing points to copied child");
		BlockPos platePos = (BlockPos)bearing.getClass().getMethod("getPlatePos").invoke(bearing);
		require(player.level().getBlockEntity(platePos) != null, "bearing plate position remapped");
		// A copy must itself be capturable with both parts.
		CompoundTag recopy = ContraptionCopies.capture(player.serverLevel(), main, "Overlap rejection");
		require(ContraptionBlueprint.inspect(recopy).parts() == 2, "copied assembly can be copied again");
		BoundingBox3ic mainBox = main.getPlot().getBoundingBox();
		// Aims at the centre of main's box at its lowest layer. The +1 is needed because the max
		// is inclusive: for X 4 to 8, (4+8+1)*0.5 = 6.5, the middle of blocks 4 through 8.
		Vector3d overlap = main.logicalPose().transformPosition(new Vector3d(
			(mainBox.minX() + mainBox.maxX() + 1) * 0.5, mainBox.minY(),
			(mainBox.minZ() + mainBox.maxZ() + 1) * 0.5));
		// Pasting onto main must throw and leave the sub-level count unchanged, so a refused paste
		// leaves no bodies behind.
		int before = container.getAllSubLevels().size();
		boolean rejected = false;
		try {
			ContraptionCopies.paste(player, recopy, new ContraptionCopies.Placement(
				overlap, new Quaterniond(main.logicalPose().orientation())));
		} catch (IllegalArgumentException expected) {
			rejected = true;
		}
		require(rejected && container.getAllSubLevels().size() == before, "overlap rejected without leaking bodies");
		StellarAscent.LOGGER.info("CONTRAPTION LIBRARY SERVER PASSED: inventory, seats, thruster, "
			+ "fresh identities, monitor link, bearing child, powered shaft, glue, recopy and collision rejection");
		return new Target(main.getUniqueId(), camera.getBlockPos());
	}

	/**
	 * The description becomes the exception message, which names the check that failed.
	 */
	private static void require(boolean condition, String description) {
		if (!condition) throw new IllegalStateException(description);
	}

	private ContraptionLibraryValidation() {}
}
