/*
 * Predicts the local player's motion while falling far above a huge world by integrating a cached
 * velocity with the requested acceleration and a server-sent orbital acceleration sample. All
 * state is static and tied to one player, one motion frame (the huge-world session id) and
 * consecutive ticks; breaking any of these reloads velocity from the player's delta movement. Step
 * length comes from the native physics counter on a client sublevel container, otherwise from an
 * OrbitalClock driven by sample ticks. receive stores samples, commit and frameShift carry
 * velocity across frame changes, and moved feeds collision results back in.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.OrbitalFallPacket;
import com.obrolio.stellarascent.network.SpaceBuilderVelocityPacket;
import com.obrolio.stellarascent.physics.OrbitalClock;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;

/** Client-side orbital fall prediction for the local player. */
public final class OrbitalFall {
	/**
	 * Latest accepted packet; acceleration uses it only while it is at most 40 ticks old and
	 * matches the level and frame.
	 */
	private static OrbitalFallPacket sample;
	private static Object level;
	private static int received;
	/**
	 * lastDrive holds the creative-flight drive applied last step so it can be replaced; lastTick
	 * at -1000 forces a reset on the first step.
	 */
	private static Player owner; private static UUID motionFrame; private static Vec3 velocity = Vec3.ZERO; private static Vec3 lastDrive = Vec3.ZERO; private static int lastTick = -1000;
	private static final OrbitalClock clock = new OrbitalClock();
	private static double rate = 1.0;
	/**
	 * NaN means no native baseline yet, so the first native step gets rate 0.
	 */
	private static double nativeTick = Double.NaN;

	/** Predicted velocity in blocks per tick. */
	public static Vec3 velocity() { return velocity; }

	private static void resetClock() {
		nativeTick = Double.NaN;
	}

	/** Rebases the native physics clock while a prediction is active. */
	public static void resynchronizeNativeClock(double physicsTick) {
		if (owner != null) nativeTick = physicsTick;
	}

	private static double physicsTick(Player player) {
		SubLevelContainer container = SubLevelContainer.getContainer(player.level());
		// NaN selects the OrbitalClock path in step.
		if (container instanceof ClientSubLevelContainer) return NativeMotionClock.current(); // native physics counter
		return Double.NaN;
	}

	/** Ticks elapsed in the last prediction step. */
	public static double rate() { return rate; }

	/** Predicts one client step and returns the displacement. */
	public static Vec3 step(Player player, Vec3 requestedAcceleration) {
		if (!active(player)) {
			owner = null;
			resetClock();
			return player.getDeltaMovement().add(requestedAcceleration);
		}
		UUID frame = ClientHugeWorld.active().session();
		// A different player, a changed frame or a skipped tick discards the cached velocity and
		// rebases the clock on the latest sample tick, or 0.
		if (owner != player || !frame.equals(motionFrame) || lastTick != player.tickCount - 1) {
			velocity = player.getDeltaMovement(); lastDrive = Vec3.ZERO;
			resetClock();
			clock.reset(sample == null ? 0.0 : sample.tick());
		}
		owner = player; motionFrame = frame; lastTick = player.tickCount;
		rate = 1.0;
		double nativeNow = physicsTick(player);
		if (Double.isFinite(nativeNow)) {
			// Rate is native ticks elapsed since the last step and never negative; nativeTick only
			// moves forward, e.g. 10.0 then 11.5 gives rate 1.5.
			rate = Double.isFinite(nativeTick) ? Math.max(0.0, nativeNow - nativeTick) : 0.0;
			nativeTick = Double.isFinite(nativeTick) ? Math.max(nativeTick, nativeNow) : nativeNow;
		} else rate = sample == null ? 1.0 : clock.step(sample.tick());
		// 0.0025 is 1/20², matching the ×20 per-second conversions used elsewhere; the total is
		// then stretched by rate.
		Vec3 acceleration = requestedAcceleration.add(acceleration(player).scale(0.0025)).scale(rate);
		if (CreativeFlightControl.active(player)) { // prediction, not authoritative state
			Vec3 drive = CreativeFlightControl.motion.scale(0.05);
			// Removing the previous drive before adding the new one replaces the drive instead of
			// piling it up each tick.
			velocity = velocity.subtract(lastDrive).add(drive);
			lastDrive = drive;
		} else lastDrive = Vec3.ZERO;
		// Spacewalk grip works in blocks per second
		velocity = ClientSpacewalk.gripVelocity(player, velocity.scale(20.0)).scale(0.05);
		// Velocity plus half the acceleration, times rate: with v 0.1, a 0.02 and rate 1 the
		// displacement is 0.11 and velocity becomes 0.12.
		Vec3 displacement = velocity.add(acceleration.scale(0.5)).scale(rate);
		velocity = velocity.add(acceleration);
		if (player.isCreative())
			PacketDistributor.sendToServer(new SpaceBuilderVelocityPacket(frame, velocity.scale(20.0)));
		return displacement;
	}

	/** Adds a hand push impulse (blocks per second) to the predicted velocity. */
	public static void handPush(Player player, Vec3 acceleration) {
		// Reloads velocity when another player owned the state or a tick was missed, so the push
		// starts from current motion.
		if (owner != player || lastTick < player.tickCount - 1) velocity = player.getDeltaMovement();
		owner = player; motionFrame = ClientHugeWorld.active().session(); lastTick = player.tickCount;
		velocity = velocity.add(acceleration.scale(0.05));
		player.setDeltaMovement(velocity);
	}

	/** Copy client collision's solid-support outcome into the next prediction. */
	public static void moved(Player player, Vec3 requested, Vec3 actual) {
		// Skipped when inactive or when the last step covered no time.
		if (!active(player) || rate < 1.0e-8) return;
		velocity = NativePlayerSweep.landingVelocity(player, velocity.scale(20.0), requested, actual).scale(0.05);
	}

	public static void commit(UUID frame, Quaterniond rotation) {
		// Only acts while a prediction runs; velocity, drive and the cached sample are rotated
		// into the new frame, so the sample still passes the frame check in acceleration.
		if (owner == null || motionFrame == null) return; motionFrame = frame;
		resetClock();
		velocity = UniverseTravel.rotate(rotation, velocity); lastDrive = UniverseTravel.rotate(rotation, lastDrive);
		if (sample != null) sample = new OrbitalFallPacket(frame, UniverseTravel.rotate(rotation, sample.acceleration()), sample.tick());
	}

	public static void frameShift(Vec3 velocityDelta) { velocity = velocity.add(velocityDelta.scale(0.05)); }

	public static void receive(OrbitalFallPacket packet) {
		Minecraft minecraft = Minecraft.getInstance();
		// Samples with non-finite acceleration are dropped before touching any state.
		if (minecraft.player == null || !Double.isFinite(packet.acceleration().lengthSqr())) return;
		NativeMotionClock.heartbeat(packet.tick());
		sample = packet; level = minecraft.level; received = minecraft.player.tickCount;
	}

	public static boolean active(Player player) {
		return player == Minecraft.getInstance().player && ClientHugeWorld.local() && !player.isPassenger() && !player.isSleeping()
			&& !ClientSpacewalk.active(player)
			&& ClientHugeWorld.altitude(player.position(), 1.0F) > 384.0;
	}

	/**
	 * Returns zero unless prediction is active and the sample is fresh, from this level and from
	 * the current session frame.
	 */
	public static Vec3 acceleration(Player player) {
		return active(player) && sample != null && level == player.level()
			&& player.tickCount - received <= 40
			&& sample.frame().equals(ClientHugeWorld.active().session())
			? sample.acceleration() : Vec3.ZERO;
	}

	private OrbitalFall() {}
}
