/*
 * Runs a long end-to-end check of a typewriter-driven autopilot as a stage machine split across
 * two threads. The client calls tick each frame; tick queues at most one call of owner on the
 * integrated server at a time and watches the client copy of the typewriter. owner builds a walled
 * craft near the moon with 24 thrusters and binds one typewriter key to each thruster's link
 * receiver. It wires the flight assist to the typewriter and a power source through real
 * connectors, then moves stage by stage through departure, beacon arrival, orbit, redstone,
 * handover, power-cut, copy and brake checks, some of them chosen by system properties. All
 * progress lives in static fields: a failed require on the server is stored in failure and
 * rethrown on the next client tick, and complete ends the run once the client side also passes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.physics.AutopilotConnection;
import com.obrolio.stellarascent.physics.AutopilotOrbit;
import com.obrolio.stellarascent.physics.AutopilotTypewriter;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.PilotControlMap;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.physics.SpaceControlEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterEntries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/** Staged client-driven validation of the wired typewriter autopilot, executed on the integrated server. */
final class TypewriterAutopilotValidation {

	/**
	 * Client ticks since the run began, counted in tick. owner also reads it, so the first two
	 * stages wait for 50 and 100 ticks, and the whole run aborts past 2,600.
	 */
	private static int ticks;

	/**
	 * Current step of the server sequence, not visited in numeric order. The default path is 0, 1,
	 * 2, 3, 17, 4, 5, 6, 8, 7; stages 9 to 16 and 22 form the brake path; 18 to 21, 24 and 25 are
	 * branches picked by system properties.
	 */
	private static int stage;

	/**
	 * Planet index of the registry entry named "Luna". Every stage from 1 on waits until the
	 * player's habitat is on this planet.
	 */
	private static int moon;

	/**
	 * Game time at which the current stage began; most stages compare time - started against a
	 * tick delay or a timeout.
	 */
	private static long started;

	/**
	 * True while a queued server step is pending or running, so tick never queues a second one. It
	 * is volatile because the server thread clears it and the client thread reads it.
	 */
	private static volatile boolean busy;

	/**
	 * Set at the end of stage 2, once keys and wires are in place, so that tick starts sampling
	 * the client copy of the typewriter.
	 */
	private static volatile boolean ready;

	/**
	 * Set on the server when the last check of a path passes. tick then stops queuing server steps
	 * and runs the client-side party check.
	 */
	private static volatile boolean complete;

	/**
	 * Throwable of a failed server step, handed across threads so tick can rethrow it wrapped with
	 * the stage number.
	 */
	private static volatile Throwable failure;

	/**
	 * Fixture craft allocated in stage 1 and kept loaded by a forced ticket; later stages read its
	 * pose, mass and rigid body.
	 */
	private static ServerSubLevel ship;

	/**
	 * Flight assist position inside the craft. On the brake path the same spot later holds the
	 * flight brake. It is volatile because tick reads it on the client.
	 */
	private static volatile BlockPos assistPos;

	/**
	 * Typewriter position beside the flight assist; tick looks up the client copy of the block
	 * entity here.
	 */
	private static volatile BlockPos writerPos;

	/**
	 * Connector above the flight assist. It carries both the typewriter wire and the power wire,
	 * so removing it cuts both at once.
	 */
	private static BlockPos connectorA;

	/**
	 * Connector above the typewriter, the far end of the control wire.
	 */
	private static BlockPos connectorB;

	/**
	 * First of two solar panels. The second sits one block along +z, and a third connector sits on
	 * top of this one.
	 */
	private static BlockPos sourcePos;

	/**
	 * Connector block entities are held as Object because their class and its connect and
	 * disconnect methods are reached only by reflection.
	 */
	private static Object wireA;

	private static Object wireB;

	private static Object wireSource;

	/**
	 * Server-side typewriter. Its pressed keys are what the autopilot drives and what most checks
	 * inspect.
	 */
	private static LinkedTypewriterBlockEntity writer;

	private static AstralFlightAssistBlockEntity assist;

	/**
	 * The 24 thrusters in placement order. Index i matches links, KEYS and ITEMS at the same
	 * index, so key i fires engine i.
	 */
	private static final List<AbstractThrusterBlockEntity> engines = new ArrayList<>();

	/**
	 * Receiver positions, one beside each thruster, in the same order as engines.
	 */
	private static final List<BlockPos> links = new ArrayList<>();

	/**
	 * Linear velocity taken just before the first key press, used to prove the thruster changed
	 * the craft's motion.
	 */
	private static Vector3d before;

	/**
	 * Unit direction from the craft to the orbit target at the first orbit sample. The final angle
	 * to it measures how far the craft travelled round.
	 */
	private static Vector3d orbitStart;

	/**
	 * Largest gap seen between measured range and lock radius after the orbit settles.
	 */
	private static double orbitMaxError;

	/**
	 * Smallest cosine seen between the locked facing and the target direction. Starting at 1 lets
	 * the first sample lower it.
	 */
	private static double orbitMinFacing = 1.0D;

	/**
	 * Orbit ticks on which the autopilot held at least one key; more than 20 are required.
	 */
	private static int orbitKeySamples;

	/**
	 * Progress through the lever sub-sequence of the perturbed orbit, from 0 to 5. Each step runs
	 * once, and only after the previous one.
	 */
	private static int redstoneStage;

	/**
	 * Guards the angular disturbance so it is added once.
	 */
	private static boolean orbitPerturbed;

	/**
	 * Beacon created in stage 3 near the craft. It is the arrival target and is later moved to set
	 * the orbit radius.
	 */
	private static UUID arrivalBeacon;

	/**
	 * Centre of mass in scene space at launch, the origin of the climb measurement.
	 */
	private static Vector3d launchPosition;

	/**
	 * Scene direction of the cube face's local up at launch. Climb is measured along it, and it
	 * also places the orbit beacon and sets the tangent.
	 */
	private static Vector3d launchUp;

	/**
	 * Departure ticks in LAUNCHING status with at least one key held; more than 5 are required.
	 */
	private static int launchSamples;

	/**
	 * Set after the tooltip validation has run once for the flight assist.
	 */
	private static boolean jadeVerified;

	/**
	 * Client ticks on which the client typewriter showed both the linked state and held keys; at
	 * least 2 prove both reached the client.
	 */
	private static int pressedSamples;

	private static FlightBrakeBlockEntity brake;

	/**
	 * Speed across gravity right after the brake kick, logged beside the settled value.
	 */
	private static double brakeStart;

	/**
	 * Brake ticks on which the typewriter held keys; more than 5 prove the brake acts through real
	 * controls.
	 */
	private static int brakeKeySamples;

	/**
	 * Distance to the beacon on the first tick it is positive; zero means it has not been captured
	 * yet. Arrival must end below 70 percent of it.
	 */
	private static double initialRange;

	/**
	 * Centre of mass in body coordinates where the brake settled, the reference point for the
	 * station-keeping check.
	 */
	private static Vector3d brakeRest;

	/**
	 * The 24 key codes bound in stage 2, one per thruster, index-aligned with engines.
	 */
	private static final int[] KEYS = { 87, 83, 65, 68, 81, 69, 265, 264, 263, 262, 82, 70, 90, 88, 67, 86, 66, 78, 77, 49, 50, 51, 52, 53 };

	/**
	 * 24 distinct items used as the second frequency slot. Each receiver gets redstone plus its
	 * own item, so no two receivers share a channel.
	 */
	private static final Item[] ITEMS = { Items.AMETHYST_SHARD, Items.GOLD_INGOT, Items.EMERALD, Items.DIAMOND, Items.IRON_INGOT, Items.COPPER_INGOT, Items.LAPIS_LAZULI, Items.COAL, Items.QUARTZ, Items.REDSTONE, Items.ENDER_PEARL, Items.PRISMARINE_SHARD, Items.NETHERITE_INGOT, Items.BRICK, Items.FLINT, Items.STICK, Items.STRING, Items.PAPER, Items.LEATHER, Items.BONE, Items.SUGAR, Items.SLIME_BALL, Items.FEATHER, Items.WHEAT };

	/**
	 * Guards the save/reload and held-key continuity checks in stage 4 so they run once.
	 */
	private static boolean continuityVerified;

	/**
	 * Returns true only when a path has completed and the client party check has passed, and false
	 * while the run is still going. It throws if a server step failed or after 2,600 counted
	 * ticks. While there is no player or the local huge world is inactive, it returns before
	 * counting.
	 */
	static boolean tick(Minecraft minecraft) {
		if (failure != null) throw new IllegalStateException("Typewriter autopilot stage " + stage, failure);
		if (minecraft.player == null || !ClientHugeWorld.local()) return false;
		// Stops the game pausing when the window loses focus, so the integrated server keeps
		// ticking.
		minecraft.options.pauseOnLostFocus = false;
		if (++ticks > 2_600) throw new IllegalStateException("Autopilot timed out at " + stage);
		// Queues one server step when none is pending. The task finds the server player by the
		// client player's UUID and catches any throwable into failure. Its finally block clears
		// busy, so a later client tick can queue the next step.
		if (!busy && !complete) { busy = true; minecraft.getSingleplayerServer().execute(() -> { try { owner(minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID())); } catch (Throwable failed) { failure = failed; } finally { busy = false; } }); }
		// Client checks begin only after ready, and once the typewriter block entity exists in the
		// client level.
		if (ready && writerPos != null && minecraft.level.getBlockEntity(writerPos) instanceof LinkedTypewriterBlockEntity client) {
			if (!jadeVerified && minecraft.level.getBlockEntity(assistPos) != null) { ContraptionTooltipValidation.verify(minecraft, assistPos); jadeVerified = true; }
			// Counts ticks on which the synced linked flag and the pressed keys both reached the
			// client.
			if (((AutopilotTypewriter) client).stellar$linked() && !client.getPressedKeys().isEmpty()) pressedSamples++;
			// During stages 4 and 5, opens the preview screen and saves a screenshot every 80
			// client ticks.
			if (stage >= 4 && stage <= 5 && ticks % 80 == 0) {
				minecraft.setScreen(new Preview(client, (AstralFlightAssistBlockEntity) minecraft.level.getBlockEntity(assistPos)));
				Screenshot.grab(minecraft.gameDirectory, "typewriter-autopilot-keys.png", minecraft.getMainRenderTarget(), out -> {});
			}
		}
		// The automation and impact branches also need client-side work on each tick.
		if (stage == 24) AutomationValidation.client(minecraft);
		if (stage == 19) WiredImpactValidation.client(minecraft);
		if (complete) {
			// Keeps returning false until the party check also passes on the client.
			if (!PartyValidation.client(minecraft)) return false;
			// At least two client samples are needed before the run counts as passed.
			if (pressedSamples < 2) throw new IllegalStateException("Remote typewriter key animation was never synchronized");
			StellarAscent.LOGGER.info("TYPEWRITER AUTOPILOT CLIENT PASSED: synchronized linked lamp and real pressed keys, samples={}", pressedSamples);
			return true;
		}
		return false;
	}

	/**
	 * Runs one server-side step for the current stage: each branch waits on its own delay, checks
	 * with require and advances stage. It runs only on the server thread, through the task queued
	 * by tick; any exception ends the run via failure.
	 */
	private static void owner(ServerPlayer player) throws Exception {
		if (stage == 0) {
			// Waits 50 client ticks before the first server work.
			if (ticks < 50) return;
			PartyValidation.server(player);
			// Finds the planet index by registry name; orElseThrow fails the run if no entry is
			// named Luna.
			moon = UniverseRegistry.entries().stream().filter(entry -> entry.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
			HugeWorldRuntime.spawn(player, moon);
			stage = 1;
			return;
		}
		// Stages 25 and 24 hand each step to their helper. They are checked before the habitat
		// test, so they run wherever the player is.
		if (stage == 25) { if (HeadingHoldValidation.tick(player, ship, assist, writer)) complete = true; return; }
		if (stage == 24) { if (AutomationValidation.tick(player, ship, assist, writer, sourcePos, arrivalBeacon)) complete = true; return; }
		HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
		// Until the spawn has put the player in the moon's habitat, each step does nothing.
		if (habitat == null || habitat.planet() != moon) return;
		ServerLevel level = player.serverLevel();
		long time = level.getGameTime();
		if (stage == 1) {
			if (ticks < 100) return;
			player.setGameMode(GameType.CREATIVE);
			player.getAbilities().flying = true;
			player.onUpdateAbilities();
			// Craft spawn point: the player's body-space source point offset by 18, 200 and 20
			// (600 instead of 200 under the heading property), converted to scene coordinates
			// through the habitat frame.
			Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(habitat.source(player.position()).offset(18, Boolean.getBoolean("stellarascent.hugeClientHeading") ? 600 : 200, 20)));
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			// New sub-level at that point, using the planet body's current orientation.
			ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(at, new Quaterniond(habitat.scene().body().logicalPose().orientation()), new Vector3d(), new Vector3d(1.0D)));
			ship.setName("Wired autopilot fixture");
			// Forced loading keeps the craft's chunks and block entities alive for the whole run.
			container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
			// Tags the craft with the player's huge-world frame and names the moon as its gravity
			// owner.
			CompoundTag data = new CompoundTag();
			data.putUUID("StellarHugeShipWindow", HugeWorldRuntime.frameId(player));
			data.putInt("StellarAscentGravityOwner", moon);
			ship.setUserDataTag(data);
			ChunkPos chunk = ship.getPlot().getCenterChunk();
			ship.getPlot().newEmptyChunk(chunk);
			// All blocks go into one empty chunk at the plot centre, around base at y 32 in the
			// chunk's middle.
			BlockPos base = new BlockPos(chunk.getMinBlockX() + 8, 32, chunk.getMinBlockZ() + 8);
			// Hollow iron cube 11 blocks wide: a cell is kept when its largest axis offset is
			// exactly 5. For example, (5, -2, 3) is wall and (4, 4, 4) is interior.
			for (int x = -5; x <= 5; x++) for (int y = -5; y <= 5; y++) for (int z = -5; z <= 5; z++) if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 5) level.setBlock(base.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
			// An iron column runs up the centre from base to the roof, with a 3 by 3 floor around
			// its foot for the assist and typewriter.
			for (int y = 0; y <= 5; y++) level.setBlock(base.above(y), Blocks.IRON_BLOCK.defaultBlockState(), 3);
			for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.setBlock(base.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
			// Assist and typewriter stand on the floor, one on each side of the column.
			assistPos = base.offset(-1, 1, 0);
			writerPos = base.offset(1, 1, 0);
			level.setBlock(assistPos, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
			Block typewriter = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:linked_typewriter"));
			level.setBlock(writerPos, typewriter.defaultBlockState(), 3);
			writer = (LinkedTypewriterBlockEntity) level.getBlockEntity(writerPos);
			assist = (AstralFlightAssistBlockEntity) level.getBlockEntity(assistPos);
			assist.progressOwner(player.getUUID());
			connectorA = assistPos.above();
			connectorB = writerPos.above();
			Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
			// The registry returns air for an unknown id, so this fails fast when the connector
			// block is absent.
			require(connector != Blocks.AIR, "native connector mod not installed");
			level.setBlock(connectorA, connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
			level.setBlock(connectorB, connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
			wireA = level.getBlockEntity(connectorA);
			wireB = level.getBlockEntity(connectorB);
			sourcePos = base.offset(2, 1, 0);
			// Two solar panels sit side by side along +z, and a connector sits on the first.
			for (int z = 0; z < 2; z++) level.setBlock(sourcePos.offset(0, 0, z), ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 3);
			level.setBlock(sourcePos.above(), connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
			wireSource = level.getBlockEntity(sourcePos.above());
			Block thruster = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createpropulsion:creative_thruster"));
			Block link = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:redstone_link"));
			int i = 0;
			// One thruster per face, per positive direction on each of the two other axes, per
			// side: 6 × 2 × 2 = 24. For example, face UP with arm EAST and side -1 puts a thruster
			// at base + (-2, 3, 0), set to face up.
			for (Direction face : Direction.values()) for (Direction arm : Arrays.stream(Direction.values()).filter(direction -> direction.getAxis() != face.getAxis() && direction.getAxisDirection() == Direction.AxisDirection.POSITIVE).toList()) for (int side : new int[] { -1, 1 }) {
				Vec3i normal = face.getNormal();
				// The receiver direction is never along the thruster's own axis: east for the Z
				// faces, south for all others.
				Direction receiver = face.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
				BlockPos pos = base.offset(normal.getX() * 3, normal.getY() * 3, normal.getZ() * 3).relative(arm, side * 2);
				level.setBlock(pos, thruster.defaultBlockState().setValue(BlockStateProperties.FACING, face), 3);
				engines.add((AbstractThrusterBlockEntity) level.getBlockEntity(pos));
				((CreativeThrusterBlockEntity) level.getBlockEntity(pos)).setThrustConfig(99);
				// Each thruster gets an iron block on its facing side, and each receiver gets one
				// beneath it and faces up.
				level.setBlock(pos.relative(face), Blocks.IRON_BLOCK.defaultBlockState(), 3);
				BlockPos linkPos = pos.relative(receiver);
				links.add(linkPos);
				level.setBlock(linkPos.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
				level.setBlock(linkPos, link.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
				i++;
			}
			Block ion = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createpropulsion:ion_thruster"));
			// The ion thruster is optional and is placed only when its block is registered.
			if (ion != Blocks.AIR) level.setBlock(base.offset(0, 2, 5), ion.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
			// Once every block is placed, the plot bounds and mass data are rebuilt so physics
			// sees the finished craft.
			ship.getPlot().updateBoundingBox();
			ship.buildMassTracker();
			ship.updateMergedMassData(1f);
			started = time;
			stage = 2;
		} else if (stage == 2 && time - started > 25) {
			// Waits more than 25 game ticks, so the placed receivers exist before their
			// frequencies are set.
			for (int i = 0; i < links.size(); i++) {
				RedstoneLinkBlockEntity be = (RedstoneLinkBlockEntity) level.getBlockEntity(links.get(i));
				// The failure message reports the block state and whether the craft was removed.
				require(be != null, "receiver missing at " + links.get(i) + " state=" + level.getBlockState(links.get(i)) + " shipRemoved=" + ship.isRemoved());
				LinkBehaviour link = be.getBehaviour(LinkBehaviour.TYPE);
				// Every receiver shares redstone in the first slot; the second slot holds its own
				// item.
				link.setFrequency(true, new ItemStack(Items.REDSTONE));
				link.setFrequency(false, new ItemStack(ITEMS[i]));
				// Switches the link into receiver mode, notifying neighbours of the new state.
				level.setBlockAndUpdate(links.get(i), be.getBlockState().setValue(RedstoneLinkBlock.RECEIVER, true));
				// Copies the receiver's network key into the typewriter entry for KEYS[i], so
				// pressing that key transmits on this receiver's channel.
				Couple<RedstoneLinkNetworkHandler.Frequency> f = link.getNetworkKey();
				writer.getTypewriterEntries().setKey(KEYS[i], new LinkedTypewriterEntries.KeyboardEntry(f.getFirst(), f.getSecond(), KEYS[i], writerPos));
			}
			// Key 71 gets the same channel as KEYS[0]. Stage 3 expects the control map to list it
			// on the first binding's throttle.
			Couple<RedstoneLinkNetworkHandler.Frequency> alias = writer.getTypewriterEntries().getEntry(KEYS[0]).getNetworkKey();
			writer.getTypewriterEntries().setKey(71, new LinkedTypewriterEntries.KeyboardEntry(alias.getFirst(), alias.getSecond(), 71, writerPos));
			// Before wiring, standing side by side must not count as a connection.
			require(AutopilotConnection.writer(assist) == null, "requires actual wire, not proximity");
			Class<?> connectorClass = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
			Class<?> wireType = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
			// Finds the copper wire constant by name among the enum values loaded reflectively.
			Object copper = Arrays.stream(wireType.getEnumConstants()).filter(value -> value.toString().equals("COPPER")).findFirst().orElseThrow();
			connectorClass.getMethod("connect", connectorClass, wireType).invoke(wireA, wireB, copper);
			// After the connect call, the assist must resolve this exact typewriter.
			require(AutopilotConnection.writer(assist) == writer, "real reciprocal wire connection detected");
			// Engaged with no source on the network, one manual flight-assist tick must report NO
			// POWER and leave the typewriter unlinked and idle.
			assist.autopilot(true);
			AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, player.server));
			require(assist.autopilotStatus().equals("NO POWER") && writer.getPressedKeys().isEmpty() && !((AutopilotTypewriter) writer).stellar$linked(), "unpowered wire cannot operate typewriter");
			assist.autopilot(false);
			// A second connection joins the assist's connector to the source connector; the panels
			// are then filled.
			connectorClass.getMethod("connect", connectorClass, wireType).invoke(wireA, wireSource, copper);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			// Presses the first engine's key directly and pushes the change to the link networks;
			// the velocity before the impulse is saved.
			writer.pressKey(KEYS[0]);
			writer.getTypewriterEntries().updateNetworks(level);
			before = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
			started = time;
			stage = 3;
			ready = true;
		} else if (stage == 3 && time - started > 8) {
			PilotControlMap.Model model = PilotControlMap.analyze(writer, engines);
			require(assist.power.available(time), "real solar source supplies native copper wire network");
			// The control map must show all 24 bindings, with the alias key on the first binding's
			// throttle. The group and action counts are only lower bounds.
			require(model.bindings().size() == 24 && model.groups() >= 12 && model.actions().size() >= 25 && model.bindings().getFirst().throttle().contains(71), "all 24 physical engines mapped, actual overlapping native controls and alias grouped: " + model.groups() + " / " + model.actions().size());
			// First engine power must exceed 0.9 with positive thrust, and velocity must have
			// changed by more than 0.2.
			require(engines.getFirst().getPower() > .9D && engines.getFirst().getCurrentThrust() > 0f, "native key press actually powers native engine");
			require(RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d()).distance(before) > .2D, "engine applied physical impulse");
			writer.releaseKey(KEYS[0]);
			writer.getTypewriterEntries().updateNetworks(level);
			// Creates a beacon 100 along scene x and 20 along y from the centre of mass. It is
			// registered with zero coordinates and then given its surface point in body space.
			UUID beaconId = UUID.randomUUID();
			StellarBeaconSavedData registry = StellarBeaconSavedData.get(level);
			Vector3d point = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).add(100, 20, 0);
			HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
			registry.put(new StellarBeaconSavedData.Entry(beaconId, "Unloaded lunar beacon", level.dimension().location().toString(), moon, UUID.randomUUID(), 0.0D, 0.0D, 0.0D, 0x35D8FF, true));
			registry.surfacePoint(beaconId, frame.sceneToBody(point));
			assist.targetBeacon(beaconId);
			arrivalBeacon = beaconId;
			launchPosition = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
			// Maps the launch point onto the cube surface; that face's local (0, 1, 0), rotated
			// into scene space, becomes the up direction.
			CubeSurface.Point address = frame.patch().surface().fromBody(frame.sceneToBody(launchPosition));
			launchUp = frame.bodyToSceneRotation().transform(address.face().toBody(0, 1, 0));
			UniverseRegistry.Entry destination = UniverseRegistry.entry(0);
			// Records an observation of registry entry 0 for the player before that planet is
			// targeted.
			DiscoveryData.get(player).observe(DiscoveryData.body(destination.spec().id()), "planet", destination.spec().name(), new CompoundTag(), player.getUUID(), "Fixture", time);
			// Heading and automation runs leave the main sequence here.
			if (Boolean.getBoolean("stellarascent.hugeClientHeading")) {
				stage = 25;
				return;
			}
			if (Boolean.getBoolean("stellarascent.hugeClientAutomation")) {
				stage = 24;
				return;
			}
			// Default path: target planet 0 and engage autopilot for departure.
			assist.targetPlanet(0);
			assist.autopilot(true);
			started = time;
			stage = 17;
		} else if (stage == 17) {
			if (assist.autopilotStatus().equals("LAUNCHING") && !writer.getPressedKeys().isEmpty()) launchSamples++;
			// After 60 ticks, climb is the centre-of-mass displacement projected on launchUp. For
			// example, a move of (1, 3, 0) with up (0, 1, 0) gives 3, which clears the 2.0
			// threshold.
			if (time - started > 60) {
				Vector3d at = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
				double climbed = at.sub(launchPosition).dot(launchUp);
				require(launchSamples > 5 && climbed > 2.0D, "actual wired departure failed: climbed=" + climbed + " phase=" + assist.autopilotStatus() + " keys=" + writer.getPressedKeys());
				StellarAscent.LOGGER.info("WIRED PLANET DEPARTURE PASSED: upward climb={} actual launch key samples={}", climbed, launchSamples);
				// Retargets the surface beacon and clears initialRange so stage 4 captures a fresh
				// start range.
				assist.targetBeacon(arrivalBeacon);
				initialRange = 0.0D;
				assist.autopilot(true);
				started = time;
				stage = 4;
			}
		} else if (stage == 4) {
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			// Once, after 20 ticks: reloads the typewriter with a random saved user, and one
			// flight-assist tick must leave the autopilot engaged.
			if (!continuityVerified && time - started > 20) {
				CompoundTag savedWriter = writer.saveWithoutMetadata(level.registryAccess());
				savedWriter.putUUID("CurrentUser", UUID.randomUUID());
				writer.loadWithComponents(savedWriter, level.registryAccess());
				AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, player.server));
				require(assist.autopilot(), "offline saved typewriter user disarmed autopilot");
				AutopilotTypewriter auto = (AutopilotTypewriter) writer;
				// Clearing the held keys between two identical link calls must not stick: the
				// second call has to press the key again.
				auto.stellar$link(assistPos, Set.of(Integer.valueOf(KEYS[0])));
				writer.getPressedKeys().clear();
				auto.stellar$link(assistPos, Set.of(Integer.valueOf(KEYS[0])));
				require(writer.getPressedKeys().contains(KEYS[0]), "held key was never restored after native reset");
				// Linking with an empty set releases every key. A start-using attempt by an
				// unknown id must then fail and leave the autopilot engaged.
				auto.stellar$link(assistPos, Set.of());
				require(!writer.checkAndStartUsing(UUID.randomUUID()) && assist.autopilot(), "failed manual interaction disarmed autopilot");
				StellarAscent.LOGGER.info("AUTOPILOT CONTINUITY PASSED: stale saved/offline manual user ignored, native cleared held keys reasserted, failed manual takeover preserved engagement");
				continuityVerified = true;
			}
			// Captures the starting range on the first tick the assist reports a positive
			// distance.
			if (initialRange == 0.0D && assist.distance() > 0.0D) initialRange = assist.distance();
			if ((time - started) % 40 == 0) StellarAscent.LOGGER.info("WIRED AUTOPILOT FLIGHT: t={} phase={} range={} closing={} keys={} velocity={}", time - started, assist.autopilotStatus(), assist.distance(), assist.closing(), writer.getPressedKeys(), RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d()));
			// The typewriter must stay linked on every tick of the flight.
			require(((AutopilotTypewriter) writer).stellar$linked(), "connected indication lost: " + assist.autopilotStatus() + " engaged=" + assist.autopilot());
			// Arrival needs more than 240 ticks, range under 45 and closing speed under 5 either
			// way. The range must also be below 70 percent of the start; a start of 140 needs
			// under 98.
			if (time - started > 240 && assist.distance() < 45D && Math.abs(assist.closing()) < 5D) {
				require(assist.distance() < initialRange * .7D, "navigated toward beacon");
				StellarAscent.LOGGER.info("WIRED AUTOPILOT ARRIVAL PASSED: start={} remaining={} closing={}", initialRange, assist.distance(), assist.closing());
				assist.autopilot(false);
				// These branches are chosen by system properties; with none of them set, the run
				// moves to stage 5.
				if (Boolean.getBoolean("stellarascent.hugeClientImpactAutopilot")) { WiredImpactValidation.start(player, ship, assist); stage = 19; return; }
				if (Boolean.getBoolean("stellarascent.hugeClientLanding")) { LandingApproachValidation.start(player, ship, assist, engines, arrivalBeacon); stage = 21; return; }
				if (Boolean.getBoolean("stellarascent.hugeClientMainBrake")) { MainBrakeValidation.start(player, ship, assist, engines, arrivalBeacon); stage = 20; return; }
				if (Boolean.getBoolean("stellarascent.hugeClientOrbit")) {
					HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
					Vector3d at = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
					// Moves the beacon 300 straight up from the craft, so the orbit lock should
					// capture a radius near 300.
					StellarBeaconSavedData.get(level).surfacePoint(arrivalBeacon, frame.sceneToBody(new Vector3d(at).fma(300.0D, launchUp)));
					// Tangent is launchUp crossed with x, or with z when up's x part is 0.8 or
					// more in size; using z then keeps the cross product away from zero. The
					// result is scaled to length 8.
					Vector3d tangent = new Vector3d(launchUp).cross(Math.abs(launchUp.x) < .8D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 0.0D, 1.0D)).normalize(8.0D);
					RigidBodyHandle orbitHandle = RigidBodyHandle.of(ship);
					// Adds the difference so linear velocity becomes exactly the tangent, and the
					// negated spin so angular velocity becomes zero.
					orbitHandle.addLinearAndAngularVelocity(tangent.sub(orbitHandle.getLinearVelocity(new Vector3d())), new Vector3d(orbitHandle.getAngularVelocity(new Vector3d())).negate());
					assist.orbiting(true);
					assist.autopilot(true);
					started = time;
					stage = 18;
					return;
				}
				started = time;
				stage = 5;
			} else require(time - started < 1_300, "native approach did not settle: " + assist.autopilotStatus() + " range=" + assist.distance());
		} else if (stage == 19) {
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			// Panels are refilled every tick; the helper decides when the impact path is done.
			if (WiredImpactValidation.tick(player, ship, assist, writer)) complete = true;
			else return;
		} else if (stage == 20) {
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			// After the main brake helper passes, the deleted-pilot check runs before completion.
			if (MainBrakeValidation.tick(player, ship, assist, engines)) { DeletedPilotValidation.run(player, ship, assist, writer); complete = true; }
		} else if (stage == 21) {
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			if (LandingApproachValidation.tick(player, ship, assist, engines)) complete = true;
		} else if (stage == 18) {
			// The first panel must still be found at its position in this level while orbiting.
			require(level.getBlockEntity(sourcePos) instanceof SolarPanelBlockEntity, "orbit power source split from craft");
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos.offset(0, 0, 1))).energy.restore(200);
			AutopilotOrbit.Lock lock = assist.orbitLock();
			// Waits until the assist has captured an orbit lock.
			if (lock == null) return;
			boolean chaotic = Boolean.getBoolean("stellarascent.hugeClientOrbitPerturb");
			// Under the perturb property, once after 120 ticks, adds a spin of (0.12, 0.10, -0.08)
			// in the craft's own axes, rotated into scene space.
			if (chaotic && !orbitPerturbed && time - started >= 120) {
				RigidBodyHandle orbitHandle = RigidBodyHandle.of(ship);
				orbitHandle.addLinearAndAngularVelocity(new Vector3d(), ship.logicalPose().orientation().transform(new Vector3d(.12D, .10D, -.08D)));
				orbitPerturbed = true;
				StellarAscent.LOGGER.info("WIRED ORBIT: applied real angular disturbance while Orbit mode is active");
			}
			// Lever steps are keyed on both elapsed ticks and redstoneStage, so each fires once
			// and in order. At 440 a powered lever is placed beside the assist; at 450 it is
			// switched off; at 465 release and retention are checked; at 480 it is switched on
			// again; at 495 the resume is checked.
			if (chaotic) {
				BlockPos sideLever = assistPos.south();
				long elapsed = time - started;
				if (elapsed >= 440 && redstoneStage == 0) {
					level.setBlock(sideLever, Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.POWERED, true), 3);
					redstoneStage = 1;
				}
				if (elapsed >= 450 && redstoneStage == 1) {
					// Power arriving while already engaged must keep the same lock instance.
					require(assist.autopilot() && assist.orbitLock() == lock, "redstone on discarded captured orbit");
					level.setBlock(sideLever, level.getBlockState(sideLever).setValue(BlockStateProperties.POWERED, false), 3);
					redstoneStage = 2;
				}
				if (elapsed >= 465 && redstoneStage == 2) {
					// While off, autopilot and keys must release, but mode, target and lock must
					// stay.
					require(!assist.autopilot() && writer.getPressedKeys().isEmpty(), "redstone off did not release native controls");
					require(assist.orbiting() && arrivalBeacon.equals(assist.targetBeacon()) && assist.orbitLock() == lock, "redstone off forgot mode/destination/orbit");
					// A fresh block entity loaded from the saved tag must keep the stopped
					// configuration and radius.
					CompoundTag saved = assist.saveWithoutMetadata(level.registryAccess());
					AstralFlightAssistBlockEntity restored = new AstralFlightAssistBlockEntity(assistPos, assist.getBlockState());
					restored.loadWithComponents(saved, level.registryAccess());
					require(!restored.autopilot() && restored.orbiting() && arrivalBeacon.equals(restored.targetBeacon()) && restored.orbitLock() != null && restored.orbitLock().radius() == lock.radius(), "redstone-stopped configuration did not survive save/load");
					redstoneStage = 3;
				}
				if (elapsed >= 480 && redstoneStage == 3) {
					level.setBlock(sideLever, level.getBlockState(sideLever).setValue(BlockStateProperties.POWERED, true), 3);
					redstoneStage = 4;
				}
				if (elapsed >= 495 && redstoneStage == 4) {
					// Resuming must reuse the same lock and target, not capture a new one.
					require(assist.autopilot() && assist.orbitLock() == lock && arrivalBeacon.equals(assist.targetBeacon()), "redstone resume recaptured/replaced saved settings");
					StellarAscent.LOGGER.info("FLIGHT ASSIST REDSTONE PASSED: real lever on/off/on; native keys released; Orbit mode, target, radius and attitude retained through save/load");
					redstoneStage = 5;
				}
			}
			Vector3d target = SpaceNavigation.targetInScene(ship, StellarBeaconSavedData.get(level).target(level, arrivalBeacon));
			Vector3d at = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
			// Offset from centre of mass to target; its length is the current range.
			Vector3d offset = target.sub(at);
			// The first sample fixes the start direction and requires the captured radius within 5
			// of 300.
			if (orbitStart == null) {
				orbitStart = new Vector3d(offset).normalize();
				require(Math.abs(lock.radius() - 300D) < 5D, "orbit did not capture current target radius: " + lock.radius());
			}
			if (!writer.getPressedKeys().isEmpty()) orbitKeySamples++;
			// Cosine between the lock's facing, turned into scene space, and the direction to the
			// target; 1 means facing straight at it.
			double facing = ship.logicalPose().transformNormal(new Vector3d(lock.facingLocal())).dot(new Vector3d(offset).normalize());
			// Range error and facing are recorded only after settling: 300 ticks with
			// perturbation, 60 without.
			if (time - started > (chaotic ? 300 : 60)) {
				orbitMaxError = Math.max(orbitMaxError, Math.abs(offset.length() - lock.radius()));
				orbitMinFacing = Math.min(orbitMinFacing, facing);
			}
			if ((time - started) % 80 == 0) StellarAscent.LOGGER.info("WIRED ORBIT SAMPLE: t={} range={} radius={} facing={} phase={} keys={}", time - started, offset.length(), lock.radius(), facing, assist.autopilotStatus(), writer.getPressedKeys());
			if (time - started > (chaotic ? 900 : 500)) {
				// Clamping keeps rounding from producing NaN. A dot product of 0.98 gives about
				// 0.2 rad, right at the required angle.
				double swept = Math.acos(Math.clamp(orbitStart.dot(new Vector3d(offset).normalize()), -1D, 1D));
				require(orbitKeySamples > 20 && orbitMaxError < 35.0D && orbitMinFacing > .94D && swept > .2D, "native orbit failed: range error=" + orbitMaxError + " facing=" + orbitMinFacing + " angle=" + swept + " real keys=" + orbitKeySamples);
				// Radius and facing must survive save and load into a fresh block entity.
				CompoundTag tag = assist.saveWithoutMetadata(level.registryAccess());
				AstralFlightAssistBlockEntity restored = new AstralFlightAssistBlockEntity(assistPos, assist.getBlockState());
				restored.loadWithComponents(tag, level.registryAccess());
				require(restored.orbiting() && restored.orbitLock() != null && restored.orbitLock().radius() == lock.radius() && restored.orbitLock().facingLocal().equals(lock.facingLocal()), "orbit settings/radius/attitude not persisted");
				StellarAscent.LOGGER.info("WIRED ORBIT PASSED: maximum radius error={}, minimum facing={}, swept radians={}, actual typewriter key samples={}; radius and attitude persisted", orbitMaxError, orbitMinFacing, swept, orbitKeySamples);
				if (chaotic) {
					// Under perturbation, a player taking the typewriter must disarm the orbit and
					// release its keys.
					require(writer.checkAndStartUsing(player.getUUID()), "manual typewriter handover starts after orbit");
					AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, player.server));
					require(!assist.autopilot() && writer.getPressedKeys().isEmpty(), "valid manual handover did not release automatic controls");
					writer.disconnectUser();
					StellarAscent.LOGGER.info("AUTOPILOT MANUAL HANDOVER PASSED: actual player connection disarmed Orbit and released all automatic keys");
				}
				// Orbit and autopilot are cleared before the next stage.
				assist.orbiting(false);
				assist.autopilot(false);
				started = time;
				if (chaotic) { DeletedPilotValidation.run(player, ship, assist, writer); complete = true; return; }
				stage = 5;
			}
		} else if (stage == 5 && time - started > 15) {
			// After stopping, no key may stay held.
			require(writer.getPressedKeys().isEmpty(), "stop releases all typewriter keys");
			// Each engine must show zero power, with ControlMode and DigitalInput of 0 in its
			// saved data, so the autopilot only ever pressed keys.
			for (AbstractThrusterBlockEntity engine : engines) require(engine.getPower() == 0f && engine.saveWithoutMetadata(level.registryAccess()).getInt("ControlMode") == 0 && engine.saveWithoutMetadata(level.registryAccess()).getFloat("DigitalInput") == 0f, "no direct engine override exists");
			// Re-engages so stage 6 can test a player taking over.
			assist.autopilot(true);
			started = time;
			stage = 6;
		} else if (stage == 6 && time - started > 15) {
			// The player starting to use the typewriter, plus one flight-assist tick, must disarm
			// the autopilot and release its keys.
			require(writer.checkAndStartUsing(player.getUUID()), "manual typewriter handover starts");
			AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, player.server));
			require(!assist.autopilot() && writer.getPressedKeys().isEmpty(), "manual handover disarms and releases auto keys");
			writer.disconnectUser();
			// Cuts the power wire in both directions and destroys the assist connector's network,
			// leaving the typewriter wire in place. The autopilot is then re-engaged to see it
			// refuse.
			Class<?> connectorClass = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
			connectorClass.getMethod("disconnect", connectorClass).invoke(wireA, wireSource);
			connectorClass.getMethod("disconnect", connectorClass).invoke(wireSource, wireA);
			connectorClass.getMethod("getNetwork").invoke(wireA).getClass().getMethod("destroy").invoke(connectorClass.getMethod("getNetwork").invoke(wireA));
			assist.autopilot(true);
			started = time;
			stage = 8;
		} else if (stage == 8 && time - started > 15) {
			// With the typewriter wire still connected but no power, status must read NO POWER,
			// with keys released and the typewriter unlinked.
			require(AutopilotConnection.writer(assist) == writer && assist.autopilotStatus().equals("NO POWER") && writer.getPressedKeys().isEmpty() && !((AutopilotTypewriter) writer).stellar$linked(), "power wire cut releases keys with typewriter wire intact");
			Class<?> connectorClass = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
			Class<?> wireType = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
			Object copper = Arrays.stream(wireType.getEnumConstants()).filter(value -> value.toString().equals("COPPER")).findFirst().orElseThrow();
			// Power is reconnected and the first panel refilled before the copy.
			connectorClass.getMethod("connect", connectorClass, wireType).invoke(wireA, wireSource, copper);
			((SolarPanelBlockEntity) level.getBlockEntity(sourcePos)).energy.restore(200);
			var location = ship.logicalPose().position();
			// The player is moved 15 above the craft's position before the copy is pasted.
			player.teleportTo(location.x, location.y + 15, location.z);
			// Captures the craft and pastes it 60 along x and 25 up, with the same orientation;
			// the first sub-level returned is taken as the copy.
			CompoundTag blueprint = ContraptionCopies.capture(level, ship, "Wired autopilot copy");
			ServerSubLevel copied = (ServerSubLevel) ContraptionCopies.paste(player, blueprint, new ContraptionCopies.Placement(new Vector3d(ship.logicalPose().position()).add(60, 25, 0), new Quaterniond(ship.logicalPose().orientation()))).getFirst();
			AstralFlightAssistBlockEntity copiedAssist = null;
			// Walks every loaded chunk of the copy, keeps the last flight assist found, and
			// switches each copied thruster to peripheral mode with zero input.
			for (PlotChunkHolder holder : copied.getPlot().getLoadedChunks()) for (BlockEntity entity : holder.getChunk().getBlockEntities().values()) {
				if (entity instanceof AstralFlightAssistBlockEntity copiedFlight) copiedAssist = copiedFlight;
				if (entity instanceof AbstractThrusterBlockEntity engine) {
					engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
					engine.setDigitalInput(0f);
				}
			}
			require(copiedAssist != null && !copiedAssist.autopilot(), "copied craft starts with autopilot disengaged");
			// The copy's wire must reach a typewriter other than the original, so both wire
			// endpoints were remapped to the copy.
			require(AutopilotConnection.writer(copiedAssist) != null && AutopilotConnection.writer(copiedAssist) != writer, "copied wires connect to copied typewriter, not original");
			StellarAscent.LOGGER.info("COPIED AUTOPILOT WIRE PASSED: actual library paste, reciprocal remapped endpoints, independent typewriter and disengaged controller");
			// Engages, then removes connector A, cutting the typewriter and power wires together.
			assist.autopilot(true);
			level.removeBlock(connectorA, false);
			started = time;
			stage = 7;
		} else if (stage == 7 && time - started > 15) {
			// With connector A gone, keys and linked lamp must clear, and the status must read NO
			// WIRE.
			require(writer.getPressedKeys().isEmpty() && !((AutopilotTypewriter) writer).stellar$linked(), "cut wire releases key signals and linked lamp");
			require(assist.autopilotStatus().equals("NO WIRE"), "connection loss displayed");
			// Swaps the main-hand item for a flight assist to build a placement context that
			// clicks the top face of assistPos. The computed state must point up, and the original
			// item is then restored.
			ItemStack saved = player.getMainHandItem();
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.ASTRAL_FLIGHT_ASSIST.get()));
			BlockPlaceContext ctx = new BlockPlaceContext(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(assistPos), Direction.UP, assistPos, false)));
			BlockState placed = ModBlocks.ASTRAL_FLIGHT_ASSIST.get().getStateForPlacement(ctx);
			require(MountableDeviceBlock.up(placed.getValue(BlockStateProperties.FACING), placed.getValue(MountableDeviceBlock.ROLL)) == Direction.UP, "top placement is upright");
			player.setItemInHand(InteractionHand.MAIN_HAND, saved);
			MountingValidation.models(Minecraft.getInstance());
			// Brake path: the flight brake replaces the assist, connector A is placed again
			// without wires, and a redstone block west of it powers the brake.
			if (Boolean.getBoolean("stellarascent.hugeClientBrake")) {
				level.setBlock(assistPos, ModBlocks.FLIGHT_BRAKE.get().defaultBlockState(), 3);
				brake = (FlightBrakeBlockEntity) level.getBlockEntity(assistPos);
				Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
				level.setBlock(connectorA, connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
				wireA = level.getBlockEntity(connectorA);
				level.setBlock(assistPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
				started = time;
				stage = 9;
				return;
			}
			complete = true;
			StellarAscent.LOGGER.info("WIRED TYPEWRITER AUTOPILOT PASSED: real powered copper wire, no-power rejection and power-loss release, 24 mapped controls, native thruster flight/arrival, no direct engine input, key release on stop/cut, upright placement, all baked orientations");
		} else if (stage == 9 && time - started > 15) {
			// Redstone alone, with no wires, must give zero brake power and no keys.
			require(FlightBrakes.power(ship) == 0 && writer.getPressedKeys().isEmpty(), "redstone alone cannot create brake forces");
			require(SpaceControlEnvironment.allows(ship), "brake fixture is in exterior vacuum");
			Class<?> cc = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
			Class<?> wt = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
			Object copper = Arrays.stream(wt.getEnumConstants()).filter(value -> value.toString().equals("COPPER")).findFirst().orElseThrow();
			// Rewires connector A to the typewriter and to the power connector.
			cc.getMethod("connect", cc, wt).invoke(wireA, wireB, copper);
			cc.getMethod("connect", cc, wt).invoke(wireA, wireSource, copper);
			// Replaces the first panel with the creative energy block and removes the second, so
			// the connector on top now draws from the creative block.
			level.setBlock(sourcePos, ModBlocks.CREATIVE_ENERGY.get().defaultBlockState(), 3);
			level.removeBlock(sourcePos.offset(0, 0, 1), false);
			// Each of the six faces must expose extract-only storage. Simulated and real
			// extraction of Integer.MAX_VALUE must both return it, and after 1,000 more the stored
			// amount must still be Integer.MAX_VALUE.
			for (Direction side : Direction.values()) {
				IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, sourcePos, side);
				require(energy != null && energy.canExtract() && !energy.canReceive(), "creative source exposed on " + side);
				require(energy.extractEnergy(Integer.MAX_VALUE, true) == Integer.MAX_VALUE && energy.extractEnergy(Integer.MAX_VALUE, false) == Integer.MAX_VALUE && energy.extractEnergy(1_000, false) == 1_000 && energy.getEnergyStored() == Integer.MAX_VALUE, "unlimited source never depletes");
			}
			RigidBodyHandle handle = RigidBodyHandle.of(ship);
			// Adds the difference from the current values to set velocity to (10, -8, -6) and spin
			// to (0.2, -0.15, 0.1). brakeStart is that velocity's part across gravity.
			Vector3d kick = new Vector3d(10.0D, -8.0D, -6.0D);
			handle.addLinearAndAngularVelocity(kick.sub(handle.getLinearVelocity(new Vector3d())), new Vector3d(.2D, -.15D, .1D).sub(handle.getAngularVelocity(new Vector3d())));
			brakeStart = transverse(handle.getLinearVelocity(new Vector3d()));
			started = time;
			stage = 10;
		} else if (stage == 10) {
			if (!writer.getPressedKeys().isEmpty()) brakeKeySamples++;
			if ((time - started) % 40 == 0) StellarAscent.LOGGER.info("WIRED BRAKE SAMPLE: t={} phase={} transverse={} spin={} keys={} drive={}", time - started, brake.status(), transverse(RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d())), RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d()), writer.getPressedKeys(), FlightBrakes.drive(ship));
			// Settled means, after 240 ticks, speed under 0.4 and spin under 0.035; the stage
			// times out at 900 ticks.
			if (time - started > 240 && RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d()).length() < .4D && RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d()).length() < .035D) {
				require(brakeKeySamples > 5, "brake must press actual native controls");
				RigidBodyHandle handle = RigidBodyHandle.of(ship);
				Vector3d v = handle.getLinearVelocity(new Vector3d());
				Vector3d spin = handle.getAngularVelocity(new Vector3d());
				// A brake step of 0.05 must leave both velocities exactly equal, so the step only
				// reads the body.
				FlightBrakes.step(ship, handle, .05D);
				require(handle.getLinearVelocity(new Vector3d()).equals(v) && handle.getAngularVelocity(new Vector3d()).equals(spin), "brake physics observation never writes velocity");
				Vector3d at = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
				// Gravity must be non-negligible (squared size above 1e-8) while speed stays under
				// 0.4, which holds only if the thrusters cancel it.
				Vec3 gravity = SceneOrbitalGravity.acceleration(ship, new Vec3(at.x, at.y, at.z), new Vec3(v.x, v.y, v.z));
				require(gravity.lengthSqr() > 1.0E-8D && v.length() < .4D, "gravity compensated with native thrusters: v=" + v + " g=" + gravity);
				StellarAscent.LOGGER.info("WIRED BRAKE DAMPING PASSED: transverse={} -> {}, spin={}, real key samples={}", brakeStart, transverse(v), spin.length(), brakeKeySamples);
				// Stores the rest point in body space, then pushes the craft by (1, 0.5, -0.5) to
				// test return.
				brakeRest = SpaceNavigation.frame(ship).sceneToBody(ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())));
				handle.addLinearAndAngularVelocity(new Vector3d(1.0D, .5D, -.5D), new Vector3d());
				started = time;
				stage = 22;
			} else require(time - started < 900, "brake failed to settle: " + brake.status() + " transverse=" + transverse(RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d())));
		} else if (stage == 22 && time - started > 240) {
			// After 240 ticks the craft must be back within 2 of rest, under 0.5 speed, with
			// creative power still available.
			Vector3d at = SpaceNavigation.frame(ship).sceneToBody(ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())));
			Vector3d v = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
			require(at.distance(brakeRest) < 2.0D && v.length() < .5D, "station keeping recovers from disturbance: displacement=" + at.distance(brakeRest) + " v=" + v);
			require(brake.power.available(time), "creative source continuously powers real wire");
			StellarAscent.LOGGER.info("CREATIVE ENERGY AND STATION KEEPING PASSED: six output faces, unlimited extraction, actual copper wire, disturbance recovery displacement={} speed={}", at.distance(brakeRest), v.length());
			// Removing the redstone block must release the brake in stage 11.
			level.removeBlock(assistPos.west(), false);
			started = time;
			stage = 11;
		} else if (stage == 11 && time - started > 15) {
			// Without redstone, brake power is zero and no keys are held; the block is then
			// restored.
			require(FlightBrakes.power(ship) == 0 && writer.getPressedKeys().isEmpty(), "redstone off releases keys");
			level.setBlock(assistPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
			started = time;
			stage = 12;
		} else if (stage == 12 && time - started > 15) {
			// A player taking the typewriter must disarm the brake and clear its keys.
			require(writer.checkAndStartUsing(player.getUUID()), "brake manual handover");
			AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, player.server));
			require(!brake.autopilot() && writer.getPressedKeys().isEmpty(), "brake yields to actual player");
			writer.disconnectUser();
			started = time;
			stage = 13;
		} else if (stage == 13 && time - started > 15) {
			// Manual takeover stays in force while redstone remains; only an off-then-on cycle may
			// rearm.
			require(!brake.autopilot() && FlightBrakes.power(ship) == 0, "manual takeover remains suspended until redstone cycle");
			level.removeBlock(assistPos.west(), false);
			started = time;
			stage = 14;
		} else if (stage == 14 && time - started > 8) {
			// Restoring redstone after more than 8 ticks off completes the cycle.
			level.setBlock(assistPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
			started = time;
			stage = 15;
		} else if (stage == 15 && time - started > 15) {
			// The brake must be armed again with positive power.
			require(brake.autopilot() && FlightBrakes.power(ship) > 0, "redstone cycle rearms wired brake");
			// Removing the connector above the source cuts power but leaves the typewriter wire.
			level.removeBlock(sourcePos.above(), false);
			started = time;
			stage = 16;
		} else if (stage == 16 && time - started > 15) {
			// The typewriter must stay connected, with brake power zero, keys released and status
			// NO POWER.
			require(AutopilotConnection.writer(brake) == writer && FlightBrakes.power(ship) == 0 && writer.getPressedKeys().isEmpty() && brake.status().equals("NO POWER"), "lost power releases brake with typewriter wire intact");
			complete = true;
			StellarAscent.LOGGER.info("WIRED INERTIAL BRAKE PASSED: powered real wires, native controls/thrusters, gravity compensated, creative source supplies actual copper wires, drift/spin damping, no velocity writes, redstone release, manual override/rearm, power loss");
		}
	}

	/** Removes the gravity-aligned component from {@code velocity} (in place) and returns the remaining speed. */
	private static double transverse(Vector3d velocity) {
		// Gravity is sampled at the craft's centre of mass in scene space.
		Vector3d at = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
		Vec3 g = SceneOrbitalGravity.acceleration(ship, new Vec3(at.x, at.y, at.z), new Vec3(velocity.x, velocity.y, velocity.z));
		Vector3d axis = new Vector3d(g.x, g.y, g.z);
		// normalize turns axis into a unit vector in place, so fma subtracts the projection. For
		// example, velocity (3, 4, 0) with gravity along -y becomes (3, 0, 0), and 3 is returned.
		// With negligible gravity the velocity is left unchanged.
		if (axis.lengthSquared() > 1.0E-8D) velocity.fma(-velocity.dot(axis.normalize()), axis);
		return velocity.length();
	}

	/**
	 * The exception thrown on the server thread is caught into failure and surfaces, with its
	 * stage, on the next client tick.
	 */
	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}

	/**
	 * Non-pausing screen opened by tick, drawing the typewriter and flight assist models with
	 * their live state for the screenshot.
	 */
	private static final class Preview extends Screen {

		private final LinkedTypewriterBlockEntity writer;

		private final AstralFlightAssistBlockEntity assist;

		Preview(LinkedTypewriterBlockEntity writer, AstralFlightAssistBlockEntity assist) {
			super(Component.literal("WIRED TYPEWRITER AUTOPILOT / REAL CONTROLS"));
			this.writer = writer;
			this.assist = assist;
		}

		/**
		 * Returning false keeps the game, and so the server, running while the screen is open.
		 */
		@Override
		public boolean isPauseScreen() {
			return false;
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			graphics.fill(0, 0, width, height, 0xFF061621);
			graphics.drawCenteredString(font, title, width / 2, 15, 0xFF93F4E8);
			MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
			PoseStack pose = graphics.pose();
			pose.pushPose();
			// Places the typewriter at a quarter of the width and 77 percent of the height, at
			// depth 150.
			pose.translate(width * .25D, height * .77D, 150);
			float size = height * .27F;
			// Y is scaled negative because GUI y grows downward; size is 27 percent of screen
			// height.
			pose.scale(size, -size, size);
			pose.mulPose(new Quaternionf().rotateX(.45F).rotateY(2.9415927F));
			// Shifting by half a block makes the rotation turn about the block's centre.
			pose.translate(-.5D, 0, -.5D);
			minecraft.getBlockRenderer().renderSingleBlock(writer.getBlockState(), pose, buffers, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
			// The block-entity renderer draws the parts that come from live state, on top of the
			// static model.
			minecraft.getBlockEntityRenderDispatcher().getRenderer(writer).render(writer, partialTick, pose, buffers, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
			pose.popPose();
			// The client lookup of the assist may give null, in which case only the typewriter is
			// drawn.
			if (assist != null) {
				pose.pushPose();
				pose.translate(width * .68D, height * .77D, 150);
				pose.scale(size, -size, size);
				pose.mulPose(new Quaternionf().rotateX(.30F).rotateY(2.9415927F));
				pose.translate(-.5D, 0, -.5D);
				minecraft.getBlockRenderer().renderSingleBlock(assist.getBlockState(), pose, buffers, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
				((FlightAssistHologram) minecraft.getBlockEntityRenderDispatcher().getRenderer(assist)).preview(assist, partialTick, pose, buffers, new Quaternionf().rotateX(.30F).rotateY(2.9415927F));
				pose.popPose();
				graphics.drawCenteredString(font, assist.autopilotStatus() + " / " + assist.controls(), width / 2, height - 35, 0xFFB4D3DC);
			}
			// Flushes the buffered model geometry before the text below is drawn.
			buffers.endBatch();
			graphics.drawCenteredString(font, "Native key presses: " + writer.getPressedKeys(), width / 2, height - 19, 0xFF93F4E8);
		}
	}

	/**
	 * Static-only holder; never instantiated.
	 */
	private TypewriterAutopilotValidation() {}
}
