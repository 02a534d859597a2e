/*
 * Runs an end-to-end flight check of a native physics ship on a huge planet, driven by server
 * ticks, when the system property stellarascent.hugeClientShipOnly is set; when
 * hugeClientRocketOnly is set it hands every tick to HugeRocketValidation instead. The tick
 * handler is a staged state machine kept in static fields. It assembles a ship above the first
 * player, lets it fall and land without moving the planet, and seats the player in a Create seat.
 * It then flies up past 8000 blocks of surface height through at least one streaming-window
 * change, flies back down, and releases the drive until the ship rests. Any exception is stored in
 * failure, which, like passed, stops all later ticks.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeShipValidation {
	/**
	 * Volatile so reads from other threads see the latest write; once true, tick returns at once.
	 */
	public static volatile boolean passed;
	/**
	 * Holds the first Throwable caught by tick; a non-null value halts every later tick.
	 */
	public static volatile Throwable failure;
	private static ServerSubLevel ship;
	private static BlockPos seat;
	/**
	 * ticks is reset after assembly and again after landing, then counts the whole seated flight.
	 * rebases counts changes of the ship's StellarHugeShipWindow UUID, and settled counts
	 * consecutive resting ticks in the final landing.
	 */
	private static int ticks, stage, rebases, settled, landingTicks;
	/**
	 * start is the ship position at assembly, used to measure the fall. lastPoint is the previous
	 * seated position in body space, used to detect jumps. planetOrigin and planetOrientation
	 * snapshot the planet pose to prove the impact left it unmoved.
	 */
	private static Vector3d start, lastPoint, planetOrigin;
	private static UUID lastSession;
	private static Quaterniond planetOrientation;
	private HugeShipValidation() {
		//Fixture controller.
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (Boolean.getBoolean("stellarascent.hugeClientRocketOnly")) {
			HugeRocketValidation.tick(event);
			return;
		}
		if (!Boolean.getBoolean("stellarascent.hugeClientShipOnly") || passed || failure != null)
			return;
		try {
			var level = event.getServer().overworld();
			if (level == null || level.players().isEmpty())
				return; //The actual session must be live first.
			var player = level.players().getFirst();
			var frame = HugeWorldRuntime.shipValidationFrame(player);
			if (frame == null)
				return; //Let the derived streaming window materialise.
			if (ship == null) {
				// Assembly waits 60 ticks after the frame first exists, about three seconds at 20
				// ticks per second.
				if (++ticks < 60)
					return;
				ship = assemble(player);
				start = new Vector3d(ship.logicalPose().position());
				var body = HugeWorldRuntime.shipValidationBody(player);
				if (body.getMassTracker().getMass() < 1.0e15)
					throw new IllegalStateException("Planet collision mass is only its loaded terrain");
				var origin = PlanetBodyFrame.origin(body);
				planetOrigin = new Vector3d(origin.x, origin.y, origin.z);
				planetOrientation = new Quaterniond(body.logicalPose().orientation());
				// Restarts the counter so stage 0 measures time from assembly.
				ticks = 0;
				return;
			}
			if (ship.isRemoved())
				throw new IllegalStateException("Test ship removed");
			var handle = RigidBodyHandle.of(ship);
			if (handle == null || !handle.isValid())
				throw new IllegalStateException("No native ship handle");
			if (stage == 0) {
				++ticks;
				if (ticks < 20) return;
				// Positive when the ship is lower than where it was assembled.
				var fell = start.y - ship.logicalPose().position().y;
				// Tick 20 is one second after assembly: the ship must have dropped at least 2
				// blocks and still have a vertical velocity below -1.
				if (ticks == 20) {
					if (fell < 2.0 || handle.getLinearVelocity(new Vector3d()).y >= -1.0)
						throw new IllegalStateException("Unpowered assembled ship did not fall toward planet: " + fell);
					StellarAscent.LOGGER.info("HUGE SHIP VALIDATION: native assembled ship fell {} blocks in one second", fell);
				}
				// At tick 100 the landing is judged. Planet origin drift over 0.05, an orientation
				// change over 0.001 radians, a fall over 90 or a vertical speed over 1 all fail.
				if (ticks < 100) return;
				var body = HugeWorldRuntime.shipValidationBody(player);
				var origin = PlanetBodyFrame.origin(body);
				var translation = planetOrigin.distance(origin.x, origin.y, origin.z);
				var rotation = planetOrientation.difference(body.logicalPose().orientation(), new Quaterniond()).angle();
				if (translation > .05 || rotation > .001 || fell > 90 || Math.abs(handle.getLinearVelocity(new Vector3d()).y) > 1)
					throw new IllegalStateException("Native impact moved planet or failed to land ship: drift=" + translation + " spin=" + rotation + " fall=" + fell);
				StellarAscent.LOGGER.info("HUGE SHIP IMPACT PASSED: ship landed after fall {}; planet translation={} rotation={} mass={}", fell, translation, rotation, body.getMassTracker().getMass());
				SeatBlock.sitDown(level, seat, player);
				if (!player.isPassenger() || HugeShipPhysics.ridden(player) != ship)
					throw new IllegalStateException("Actual Create seat did not bind to ship");
				stage = 1;
				ticks = 0;
				// Baseline window UUID, so that only later changes count as rebases.
				lastSession = ship.getUserDataTag().getUUID("StellarHugeShipWindow");
				return;
			}
			if (!player.isPassenger() || HugeShipPhysics.ridden(player) != ship)
				throw new IllegalStateException("Seat lost during flight");
			if (UniverseTravel.transit(player))
				throw new IllegalStateException("Passenger departed without ship");
			// ticks was reset to 0, so the first ten seated ticks are skipped before position
			// tracking starts.
			if (ticks++ < 10) return;
			var point = frame.sceneToBody(new Vector3d(player.getX(), player.getY(), player.getZ()));
			// The seated position in the planet body frame may move at most 18 between consecutive
			// samples; a larger step is reported as a frame jump.
			if (lastPoint != null && point.distance(lastPoint) > 18)
				throw new IllegalStateException("Seated frame jump: " + point.distance(lastPoint) + " from=" + lastPoint + " to=" + point + " frame=" + frame.patch());
			lastPoint = point;
			var session = ship.getUserDataTag().getUUID("StellarHugeShipWindow");
			if (!session.equals(lastSession)) {
				rebases++;
				lastSession = session;
			}
			var surface = frame.patch().surface().fromBody(point);
			if (stage >= 2 && surface.height() < 1700 && ticks % 80 == 0)
				StellarAscent.LOGGER.info("HUGE RETURN TERRAIN height={} {}", surface.height(), HugeWorldRuntime.shipValidationTerrain(player));
			// Target speed is 90 above 512 blocks of surface height, otherwise 60. The impulse
			// added is target minus current velocity, so the result is exactly plus or minus speed
			// vertically with horizontal drift cancelled. For example, (3,40,0) in stage 1 gets
			// (-3,20,0). Stage 3 adds nothing.
			var speed = surface.height() > 512 ? 90.0 : 60.0;
			//Drives the ship by velocity instead of moving its pose.
			if (stage < 3)
				handle.addLinearAndAngularVelocity(new Vector3d(0, stage == 1 ? speed : -speed, 0).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
			// ticks is not reset between stages 1 to 3, so 6000 bounds the whole seated flight.
			if (ticks > 6000)
				throw new IllegalStateException("Ship flight timed out: " + point + " rebases=" + rebases);
			// The climb turns back only above 8000 and after at least one window change, so the
			// return crosses frames.
			if (stage == 1 && surface.height() > 8000 && rebases >= 1) {
				stage = 2;
				StellarAscent.LOGGER.info("HUGE SHIP VALIDATION: departing altitude {}; returning in the same seat", surface.height());
			} else if (stage == 2 && surface.height() < 300) {
				stage = 3;
				landingTicks = 0;
				StellarAscent.LOGGER.info("HUGE RETURN LANDING: releasing descent drive at {} with velocity {}", surface.height(), handle.getLinearVelocity(new Vector3d()));
			} else if (stage == 3) {
				++landingTicks;
				var velocity = handle.getLinearVelocity(new Vector3d()).length();
				// During landing the height must stay between -160 and 1000.
				if (surface.height() < -160 || surface.height() > 1000)
					throw new IllegalStateException("Return bounced away or penetrated: " + surface.height());
				// Any tick that is not slower than 1 below height 180 resets the count, so 60
				// means 60 uninterrupted resting ticks.
				if (velocity < 1 && surface.height() < 180) ++settled;
				else settled = 0;
				if (landingTicks % 40 == 0)
					StellarAscent.LOGGER.info("HUGE RETURN LANDING: height={} speed={} settled={}", surface.height(), velocity, settled);
				if (landingTicks > 600)
					throw new IllegalStateException("Returning spacecraft did not settle: " + surface.height() + " speed=" + velocity);
				if (settled >= 60) {
					passed = true;
					StellarAscent.LOGGER.info("HUGE SHIP VALIDATION PASSED: seated sail-equipped creation departed above 8000, returned through {} frames and landed naturally for 60 ticks; height={} speed={}", rebases, surface.height(), velocity);
				}
			}
		} catch (Throwable error) {
			// Catches everything, including errors from the assembly reflection, so a failure is
			// recorded instead of reaching the server loop.
			failure = error;
			StellarAscent.LOGGER.error("HUGE SHIP VALIDATION FAILED", error);
		}
	}

	/**
	 * Builds the test ship with Simulated's assembler and returns the new sub-level, setting the
	 * static seat as a side effect. It places a physics assembler 4 east of and 48 above the
	 * player, attaches one stone block and triggers assembly. It then adds a red Create seat and
	 * two white sails to the created sub-level.
	 */
	private static ServerSubLevel assemble(ServerPlayer player) throws Exception {
		var level = player.serverLevel();
		var planet = HugeWorldRuntime.shipValidationBody(player);
		// The player position is in scene space; transformPositionInverse maps it into
		// planet-local coordinates, where the blocks are placed.
		var local = planet.logicalPose().transformPositionInverse(new Vector3d(player.getX() + 4, player.getY() + 48, player.getZ()));
		var assembler = BlockPos.containing(local.x, local.y, local.z);
		var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:physics_assembler"));
		var state = block.defaultBlockState();
		// Flag 2 sends the change to clients without neighbour updates.
		level.setBlock(assembler, state, 2, 0);
		// Reflection calls the static getStickyFacing(BlockState); stone on that side gives the
		// assembler a block to collect.
		var sticky = ((Direction) block.getClass().getMethod("getStickyFacing", BlockState.class).invoke(null, state));
		level.setBlock(assembler.relative(sticky), Blocks.STONE.defaultBlockState(), 2, 0);
		var entity = level.getBlockEntity(assembler);
		var maps = SubLevelContainer.getContainer(level);
		// Sub-level IDs before assembly, so the new ship is found by difference; orElseThrow fails
		// if none appeared.
		var before = new HashSet<UUID>();
		for (var old : maps.getAllSubLevels())
			before.add(old.getUniqueId());
		//This is Simulated's native in-world assembly operation, not test-only geometry.
		entity.getClass().getMethod("assembleOrDisassemble").invoke(entity);
		var created = maps.getAllSubLevels().stream().filter(x -> !before.contains(x.getUniqueId())).findFirst().orElseThrow();
		if (CelestialProtection.protectedBody(created))
			throw new IllegalStateException("Ship inherited celestial protection");
		var plot = created.getPlot();
		plot.getCenterChunk();
		var bounds = plot.getBoundingBox();
		// Scans columns in x-then-z order, each from the top down, and puts the seat on the first
		// non-air block found. Setting x and z to their maxima before break ends all three loops.
		for (var x = bounds.minX(); x <= bounds.maxX(); ++x)
			for (var z = bounds.minZ(); z <= bounds.maxZ(); ++z)
				for (var y = bounds.maxY(); y >= bounds.minY(); --y) {
					var candidate = new BlockPos(x, y, z);
					if (!level.getBlockState(candidate).isAir()) {
						seat = candidate.above();
						x = bounds.maxX();
						z = bounds.maxZ();
						break;
					}
				}
		if (seat == null) throw new IllegalStateException("Empty test ship");
		level.setBlock(seat, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:red_seat")).defaultBlockState(), 2, 0);
		var sail = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:white_sail"));
		// The defaulted block registry returns air for an unknown id, so air means the sail block
		// is absent.
		if (sail == Blocks.AIR)
			throw new IllegalStateException("Missing actual Create sail");
		// Places sails 2 blocks west and 2 blocks east of the seat.
		for (var side : new int[]{-2, 2})
			level.setBlock(seat.offset(side, 0, 0), sail.defaultBlockState(), 2, 0);
		// Refreshes the plot bounds so they cover the seat and sails just placed.
		created.getPlot().updateBoundingBox();
		return created;
	}
}
