/*
 * Runs a singleplayer, huge-world regression that pastes the contraption from
 * validation/large-contraption.nbt, lifts it with its upward thrusters, cuts them and checks that
 * it falls. tick() runs on the client each tick and posts run() to the integrated server thread
 * only when no earlier run is pending, and it rethrows on the client any failure caught there.
 * run() steps through stages kept in static stage: 0 builds and raises the ship; 1 checks gravity,
 * stops the ship and ignites; 2 waits for a climb and then cuts; 3 watches the fall for 60 game
 * ticks. All state is static and shared between the two threads, which is why busy, done and
 * failure are volatile.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ShipTerrainContact;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Client-observed regression for the user's large contraption and its native Propulsion engines. */
final class RocketCutoffValidation {
	/**
	 * ticks counts client ticks, while stage selects the step run() performs.
	 */
	private static int ticks, stage;
	/**
	 * busy stops a second run from being queued before the previous one finishes.
	 */
	private static volatile boolean busy, done;
	private static volatile Throwable failure;
	private static ServerSubLevel ship;
	private static long started;
	private static Vector3d up, start, cutVelocity;
	private static double cutHeight, fallSpeed;
	/**
	 * Holds only the thrusters that face up; every thruster found is switched to peripheral
	 * control with zero input.
	 */
	private static final List<AbstractThrusterBlockEntity> engines = new ArrayList<>();

	/**
	 * Returns true once the check has passed and false while it is still waiting; it fails after
	 * 2400 client ticks.
	 */
	static boolean tick(Minecraft mc) {
		if (failure != null) throw new IllegalStateException("Rocket cutoff stage " + stage, failure);
		if (done) return true;
		if (mc.player == null || !ClientHugeWorld.local()) return false;
		// Keeps the integrated server from pausing when the window loses focus.
		mc.options.pauseOnLostFocus = false;
		if (++ticks > 2400) throw new IllegalStateException("Rocket cutoff timeout");
		if (!busy) {
			busy = true;
			mc.getSingleplayerServer().execute(() -> {
				try {
					run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
				} catch (Throwable t) {
					failure = t;
				} finally {
					busy = false;
				}
			});
		}
		return false;
	}

	private static void check(boolean b, String m) {
		if (!b) throw new IllegalStateException(m);
	}

	private static Vec3 vec(Vector3dc v) {return new Vec3(v.x(), v.y(), v.z());}

	private static void run(ServerPlayer p) throws Exception {
		ServerLevel l = p.serverLevel();
		HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
		// Without a habitat the call does nothing, and the next tick tries again.
		if (h == null) return;
		if (stage == 0) {
			// Setup waits until 80 client ticks have passed.
			if (ticks < 80) return;
			p.setGameMode(GameType.CREATIVE);
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
			CompoundTag blueprint = ContraptionBlueprint.decode(
					Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
			blueprint.putString("Name", "Low altitude cutoff regression copy");
			BlockPos source = h.source(p.position()).offset(16, 14, 0);
			h.scene().prepareArrival(() -> {
				// Clears a 19 by 30 by 21 block region around the source in the plot so the pasted
				// ship starts free of terrain.
				for (int x = -9; x <= 9; x++) for (int y = -5; y <= 24; y++) for (int z = -10; z <= 10; z++)
					l.setBlock(h.plot(source.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 3);
			});
			Vector3d point = h.frame().bodyToScene(h.bodyPoint(source));
			// The first pasted sub-level is taken as the ship, and a forced ticket keeps it
			// loaded.
			ship = (ServerSubLevel) ContraptionCopies.paste(p, blueprint, new ContraptionCopies.Placement(
					point, new Quaterniond(h.scene().body().logicalPose().orientation()))).getFirst();
			SubLevelContainer.getContainer(l).addForceLoadTicket(
					ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
			for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
				for (BlockEntity be : holder.getChunk().getBlockEntities().values())
					if (be instanceof AbstractThrusterBlockEntity engine) {
						engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
						engine.setDigitalInput(0);
						if (engine.getBlockState().getValue(BlockStateProperties.FACING) == Direction.UP)
							engines.add(engine);
					}
			check(engines.size() == 6, "Expected six lift engines, found " + engines.size());
			// up is the body's local +Y expressed in scene coordinates.
			up = h.scene().body().logicalPose().orientation().transform(new Vector3d(0, 1, 0));
			RigidBodyHandle handle = RigidBodyHandle.of(ship);
			// The ship is raised 60 blocks along up, and both the physics handle and the logical
			// pose are moved before the last pose and bounds are refreshed.
			Vector3d raised = new Vector3d(ship.logicalPose().position()).fma(60, up);
			handle.teleport(raised, ship.logicalPose().orientation());
			ship.logicalPose().position().set(raised);
			ship.updateLastPose();
			ship.forceUpdateGlobalBounds();
			// start is the world-space centre of mass, the baseline for height.
			start = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
			started = l.getGameTime();
			stage = 1;
			return;
		}
		RigidBodyHandle handle = RigidBodyHandle.of(ship);
		Vector3d center = ship.logicalPose().transformPosition(
				new Vector3d(ship.getMassTracker().getCenterOfMass()));
		Vector3d velocity = handle.getLinearVelocity(new Vector3d());
		// height is the signed distance the centre has moved along up since start.
		double height = new Vector3d(center).sub(start).dot(up);
		Vec3 gravity = HugeShipPhysics.acceleration(ship, vec(center), vec(velocity));
		// Logs and runs the contact diagnostic every 10 game ticks.
		if (l.getGameTime() % 10 == 0) {
			StellarAscent.LOGGER.info("ROCKET CUTOFF stage={} height={} velocity={} gravity={} thrust={} spin={} tag={}",
					stage, height, velocity, gravity,
					engines.stream().mapToDouble(AbstractThrusterBlockEntity::getCurrentThrust).sum(),
					handle.getAngularVelocity(new Vector3d()), ship.getUserDataTag());
			diagnose(center);
		}
		// After 10 game ticks gravity along up must be below -10; adding the negated velocities
		// then stops the ship, and start moves to the current centre so height is measured from
		// here.
		if (stage == 1 && l.getGameTime() - started >= 10) {
			check(gravity.dot(vec(up)) < -10, "Missing launch gravity " + gravity);
			handle.addLinearAndAngularVelocity(new Vector3d(velocity).negate(),
					handle.getAngularVelocity(new Vector3d()).negate());
			start.set(center);
			for (AbstractThrusterBlockEntity engine : engines) {
				// setThrustConfig is invoked reflectively with 99 before each engine gets input
				// 0.8.
				engine.getClass().getMethod("setThrustConfig", int.class).invoke(engine, 99);
				engine.setDigitalInput(0.8f);
			}
			started = l.getGameTime();
			stage = 2;
		} else if (stage == 2 && height > 3 && velocity.dot(up) > 5) {
			for (AbstractThrusterBlockEntity engine : engines) engine.setDigitalInput(0);
			cutVelocity = new Vector3d(velocity);
			cutHeight = height;
			started = l.getGameTime();
			stage = 3;
		} else if (stage == 2 && l.getGameTime() - started > 40) {
			throw new IllegalStateException("Rocket failed to lift: " + velocity);
		} else if (stage == 3) {
			// fallSpeed starts at 0 and keeps the most negative velocity along up.
			fallSpeed = Math.min(fallSpeed, velocity.dot(up));
			// After 60 game ticks all thrust must be zero and the fastest fall must be below -10
			// and at least 20 under the cut speed (a cut at +6 needs below -14), with the ship
			// over 10 below the cut height.
			if (l.getGameTime() - started >= 60) {
				check(engines.stream().allMatch(e -> e.getCurrentThrust() == 0),
						"Engine force remained after cutoff");
				check(fallSpeed < -10, "Cut rocket did not fall under gravity: " + velocity
						+ " field=" + gravity + " fastest fall=" + fallSpeed);
				check(fallSpeed < cutVelocity.dot(up) - 20,
						"Cutoff did not decelerate ascending ship");
				check(height < cutHeight - 10, "Ship stayed floating: cut=" + cutHeight + " now=" + height);
				StellarAscent.LOGGER.info(
						"ROCKET CUTOFF PASSED: user's 579-block rocket with native engines, cut velocity={} falling velocity={} cut height={} now={} gravity={}",
						cutVelocity, velocity, cutHeight, height, gravity);
				done = true;
			}
		}
	}

	/**
	 * Reads by reflection the terrain contact snapshot stored for this ship, then logs the centre
	 * in the terrain frame, the block and frontier counts, and the first three frontier entries.
	 */
	private static void diagnose(Vector3d center) throws Exception {
		var field = ShipTerrainContact.class.getDeclaredField("snapshots");
		field.setAccessible(true);
		Object surface = ((Map<?, ?>) field.get(null)).get(ship.getUniqueId());
		if (surface == null) {
			StellarAscent.LOGGER.info("ROCKET CONTACT DIAGNOSTIC: no surface; center={} plotOrigin={}",
					center, ship.logicalPose().position());
			return;
		}
		Class<?> type = surface.getClass();
		var f = type.getDeclaredMethod("frontier");
		var b = type.getDeclaredMethod("blocks");
		var t = type.getDeclaredMethod("terrain");
		f.setAccessible(true);
		b.setAccessible(true);
		t.setAccessible(true);
		List<?> frontier = (List<?>) f.invoke(surface);
		Pose3d terrain = (Pose3d) t.invoke(surface);
		StellarAscent.LOGGER.info(
				"ROCKET CONTACT DIAGNOSTIC: localCenter={} plotOrigin={} blocks={} frontier={} sample={}",
				terrain.transformPositionInverse(new Vector3d(center)), ship.logicalPose().position(),
				((List<?>) b.invoke(surface)).size(), frontier.size(), frontier.stream().limit(3).toList());
	}

	private RocketCutoffValidation() {}
}
