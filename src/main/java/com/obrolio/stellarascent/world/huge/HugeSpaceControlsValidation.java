/*
 * Validates space controls for a caller that passes the seated player, ship, engine and seat on
 * each call. It checks that neither the flight brake nor the astral flight assist changes the
 * ship's velocity at any sampled altitude. The brake must report zero power even though its
 * redstone supply stays at 15, and SpaceControlEnvironment.allows must be true exactly above the
 * atmosphere's outer edge. The first call stops the engine and places the controls; from the 30th
 * call, the whole check runs within one call by moving the ship's logical pose between samples. A
 * shared finally restores its position and velocities.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.SpaceControlEnvironment;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/** Checks the flight brake and flight assist against the atmosphere boundary on every cube face. */
public final class HugeSpaceControlsValidation {
	/**
	 * Volatile; set only after every check in tick has succeeded.
	 */
	public static volatile boolean passed;
	/**
	 * Counts calls and is never reset, so blocks are placed on the first call only and checks
	 * begin at the 30th.
	 */
	private static int ticks;

	private HugeSpaceControlsValidation() {
		//Built-in fixture.
	}

	public static void tick(ServerPlayer player, ServerSubLevel ship, Object engine,
	                        BlockPos seat) throws Exception {
		if (!Boolean.getBoolean("stellarascent.hugeClientSpaceControls"))
			throw new IllegalStateException("Not a space controls fixture");
		if (++ticks == 1) {
			// The engine arrives as Object, so its digital input is set to 0 through reflection.
			engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
			player.serverLevel().setBlock(seat.east(), ModBlocks.FLIGHT_BRAKE.get().defaultBlockState(), Block.UPDATE_ALL);
			// A redstone block two east of the seat powers the adjacent brake; the later
			// neighbour-signal check expects strength 15.
			player.serverLevel().setBlock(seat.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
			player.serverLevel().setBlock(seat.west(), ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), Block.UPDATE_ALL);
		}
			if (ticks < 30) return;
			var assist = (AstralFlightAssistBlockEntity) player.serverLevel().getBlockEntity(seat.west());
			var brakeBlock = (FlightBrakeBlockEntity) player.serverLevel().getBlockEntity(seat.east());
			if (!AstralFlightAssistBlockEntity.LOADED.contains(assist)
					|| !FlightBrakeBlockEntity.LOADED.contains(brakeBlock))
				throw new IllegalStateException("Controls not registered");
			var body = UniverseTravel.planet(player);
			assist.targetPlanet(body);
			var frame = HugeWorldRuntime.shipValidationFrame(player);
			var entry = UniverseRegistry.entry(body);
			var environment = PlanetEnvironment.of(entry.spec());
			var universe = UniverseSavedData.get(player.serverLevel());
			var radius = frame.patch().surface().halfExtent();
			// edge is the atmosphere's outer altitude, computed from the planet environment,
			// gravity, temperature and the cube half-extent used as the radius.
			var edge = AtmosphereModel.outerAltitude(environment,
					StellarClimate.gravity(entry.spec()), StellarClimate.temperature(universe, entry), radius);
			var home = new Vector3d(ship.logicalPose().position());
			var handle = RigidBodyHandle.of(ship);
			var baseline = handle.getLinearVelocity(new Vector3d());
			var baseSpin = handle.getAngularVelocity(new Vector3d());
			// A hand-built post-tick event lets FlightBrakes.tick run on demand inside this call;
			// its time supplier always returns true.
			var fixed = new ServerTickEvent.Post(() -> true, player.getServer());
			try {
				// For each face, the ship sits on the face axis at radius plus altitude in body
				// space, converted to scene space. allows must be false at 120, 8000 and edge-1
				// and true at edge+100, and pressure must be finite.
				for (var face : CubeSurface.Face.values())
					for (var altitude : new double[]{120, 8_000, edge - 1, edge + 100}) {
						ship.logicalPose().position().set(frame.bodyToScene(face.toBody(0, radius + altitude, 0)));
						var pressure = HugeShipPhysics.pressure(ship);
						if (!Double.isFinite(pressure) || SpaceControlEnvironment.allows(ship) != altitude > edge)
							throw new IllegalStateException("Atmosphere gate wrong at " + face
								+ " height=" + altitude + " pressure=" + pressure);
					}
				// Stays on the current patch face and goes out, back down to 120, then out again,
				// covering re-entry and a second exit.
				for (var altitude : new double[]{120, 8_000, edge - 1, edge + 100, 120, edge + 100}) {
					var position = frame.bodyToScene(frame.patch().face()
						.toBody(0, radius + altitude, 0));
					ship.logicalPose().position().set(position);
					var expected = altitude > edge;
					FlightBrakes.tick(fixed);
					if (FlightBrakes.power(ship) != 0
							|| brakeBlock.getBlockState().getValue(BlockStateProperties.POWERED))
						throw new IllegalStateException("Redstone brake activity disagrees with atmosphere");
					if (player.serverLevel().getBestNeighborSignal(brakeBlock.getBlockPos()) != 15)
						throw new IllegalStateException("Atmosphere cleared the redstone supply");
					// Puts the probe position back before the gate is checked.
					ship.logicalPose().position().set(position);
					if (!handle.isValid() || SpaceControlEnvironment.allows(ship) != expected)
						throw new IllegalStateException("Invalid control probe: valid=" + handle.isValid()
							+ " pressure=" + HugeShipPhysics.pressure(ship));
						// The probe has a linear length of about 127 and a spin of about 3.74.
						// These clear the 50 and 3 thresholds that confirm swing took effect.
						var linear = new Vector3d(100, 50, -60);
						var angular = new Vector3d(1, 2, 3);
						swing(handle, linear, angular);
						var before = handle.getLinearVelocity(new Vector3d());
						var beforeSpin = handle.getAngularVelocity(new Vector3d());
						if (before.length() < 50 || beforeSpin.length() < 3)
							throw new IllegalStateException("Probe velocity was not set: " + before + " spin=" + beforeSpin);
						// Both this brake step and the assist step after it must leave linear and
						// angular velocity within 1e-6 of the probe.
						FlightBrakes.step(ship, handle, .5);
						var brake = handle.getLinearVelocity(new Vector3d()).distance(before);
						var brakeSpin = handle.getAngularVelocity(new Vector3d()).distance(beforeSpin);
						if (brake > 1.0E-6 || brakeSpin > 1.0E-6)
							throw new IllegalStateException("Brake altered wrong environment: h=" + altitude
								+ " linear=" + brake + " spin=" + brakeSpin);
						// Velocities are set again so the assist starts from the exact probe
						// values.
						swing(handle, linear, angular);
							before = handle.getLinearVelocity(new Vector3d());
							beforeSpin = handle.getAngularVelocity(new Vector3d());
							AstralFlightAssist.step(assist, ship, handle);
							var actual = handle.getLinearVelocity(new Vector3d()).sub(before);
							if (actual.length() > 1.0E-6
									|| handle.getAngularVelocity(new Vector3d()).distance(beforeSpin) > 1.0E-6)
							throw new IllegalStateException("Assist altered wrong environment: h=" + altitude
								+ " actual=" + actual);
						if (assist.targetPlanet() != body)
							throw new IllegalStateException("Atmosphere cleared navigation target");
					StellarAscent.LOGGER.info("SPACE CONTROLS SAMPLE PASSED: height={} pressure={} brakeLinear={} brakeSpin={} assistCorrection={}",
						altitude, HugeShipPhysics.pressure(ship), brake, brakeSpin, actual.length());
				}
				// Back at home, inside the atmosphere, one more brake step must still change
				// nothing.
				ship.logicalPose().position().set(home);
				swing(handle, new Vector3d(100, 50, -60), new Vector3d(1, 2, 3));
				var before = handle.getLinearVelocity(new Vector3d());
				var beforeSpin = handle.getAngularVelocity(new Vector3d());
				FlightBrakes.step(ship, handle, .5);
				if (handle.getLinearVelocity(new Vector3d()).distance(before) > 1.0E-6
						|| handle.getAngularVelocity(new Vector3d()).distance(beforeSpin) > 1.0E-6)
					throw new IllegalStateException("Atmosphere entry used stale brake power");
				// Copies the tag so the finally can restore it. A random window UUID, and then no
				// window UUID at all, must both keep allows false.
				var saved = ship.getUserDataTag().copy();
				try {
					ship.getUserDataTag().putUUID("StellarHugeShipWindow", UUID.randomUUID());
					if (SpaceControlEnvironment.allows(ship))
						throw new IllegalStateException("Missing window enabled controls");
					ship.getUserDataTag().remove("StellarHugeShipWindow");
					if (SpaceControlEnvironment.allows(ship))
						throw new IllegalStateException("Unassigned ship enabled controls");
				} finally {
					ship.setUserDataTag(saved);
				}
				passed = true;
				StellarAscent.LOGGER.info("SPACE CONTROLS PASSED: six faces, dense/thin air, vacuum, re-entry, automatic resume, retained settings and missing frames");
			} finally {
				// Runs on success or failure: position, baseline velocities and brake state are
				// put back.
				ship.logicalPose().position().set(home);
				swing(handle, baseline, baseSpin);
				FlightBrakes.tick(fixed);
			}
	}

	/**
	 * Adds desired minus current velocity on both channels, so the result equals the desired
	 * values. For example, linear (10,0,0) aimed at (100,50,-60) gets (90,50,-60).
	 */
	private static void swing(RigidBodyHandle handle, Vector3d linear, Vector3d angular) {
		handle.addLinearAndAngularVelocity(new Vector3d(linear).sub(handle.getLinearVelocity(new Vector3d())),
			new Vector3d(angular).sub(handle.getAngularVelocity(new Vector3d())));
	}
}
