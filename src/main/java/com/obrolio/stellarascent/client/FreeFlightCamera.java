/*
 * Drives a free-flight camera that keeps a look attitude and a separate physical body attitude as
 * quaternions. Both are held relative to a reference frame, either the active planet body or
 * cosmic space, and are rotated into the scene on every read. active decides for each entity
 * whether free flight applies. Each frame, frame steps body spin from jetpack torque, eases the
 * body toward the look while gripping, rejects turns that would collide, and carries the body
 * change into the look. mouse, aim, telescopeAttitude and contactOrientation set attitudes
 * directly. syncLook copies the look and body directions back into the player's vanilla angles,
 * and reset clears all the static state whenever free flight stops.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.obrolio.stellarascent.physics.HandGrip;
import com.obrolio.stellarascent.physics.PlanetWalking;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.universe.HeadLook;
import com.obrolio.stellarascent.universe.SuitAngularMotion;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;
import com.obrolio.stellarascent.world.oxygen.JetpackNozzles;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.mojang.blaze3d.platform.InputConstants;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/** Full-sphere flight camera: the look direction is an absolute camera quaternion, with roll. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FreeFlightCamera {
	private static final String CATEGORY = "key.categories.stellarascent";

	/**
	 * Six key mappings, registered in register, that turnCommand reads as three turn axes.
	 */
	public static final KeyMapping ROLL_LEFT = new KeyMapping(
			"key.stellarascent.roll_left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
	public static final KeyMapping ROLL_RIGHT = new KeyMapping(
			"key.stellarascent.roll_right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);
	public static final KeyMapping FLIP_FORWARD = new KeyMapping(
			"key.stellarascent.pitch_up", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP, CATEGORY);
	public static final KeyMapping FLIP_BACKWARD = new KeyMapping(
			"key.stellarascent.pitch_down", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN, CATEGORY);
	public static final KeyMapping YAW_LEFT = new KeyMapping(
			"key.stellarascent.yaw_left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT, CATEGORY);
	public static final KeyMapping YAW_RIGHT = new KeyMapping(
			"key.stellarascent.yaw_right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT, CATEGORY);

	/**
	 * Body angular velocity: stepped in frame, and cleared whenever the body is forced to a new
	 * orientation.
	 */
	private static final SuitAngularMotion SPIN = new SuitAngularMotion();
	/**
	 * Look attitude in reference-frame coordinates, not scene coordinates.
	 */
	private static final FreeAttitude ATTITUDE = new FreeAttitude();
	/** The player's physical suit body: it turns under torque and, while gripping, eases toward the look. */
	private static final Quaterniond BODY = new Quaterniond();
	private static boolean initialized;
	private static long lastFrame;
	/**
	 * -1 stands for the cosmic reference; otherwise it is the planet index reported by
	 * ClientHugeWorld.
	 */
	private static int referenceBody = -1;
	/**
	 * Reference rotation from the previous reference call, used to carry attitudes across a change
	 * of reference.
	 */
	private static org.joml.Quaterniond lastReference = new org.joml.Quaterniond();
	private static double forwardTilt;
	private static double sideTilt;

	/** Rotation from the current reference frame (planet body or cosmic) to the scene. When the reference
	    changes, the held attitudes are carried over so the view keeps its scene orientation. */
	private static org.joml.Quaterniond reference(float partial) {
		LocalPlayer player = Minecraft.getInstance().player;
		int body = player != null && SeamFlight.active(player)
				? ClientHugeWorld.active().planet() : -1;
		org.joml.Quaterniond next = body >= 0
				? ClientHugeWorld.frame(partial).bodyToSceneRotation()
				: ClientUniverse.cosmicToScene(partial);
		// carry = next⁻¹ · last maps old reference coordinates into new ones, so next · carry · q
		// equals last · q and the scene orientation stays unchanged. The initialized check skips
		// this before the first initialization, when lastReference is still the identity set by
		// reset.
		if (initialized && body != referenceBody) {
			var carry = new org.joml.Quaterniond(next).conjugate().mul(lastReference);
			ATTITUDE.set(new org.joml.Quaterniond(carry).mul(ATTITUDE.rotation()));
			BODY.premul(carry).normalize();
		}
		referenceBody = body;
		lastReference.set(next);
		return next;
	}

	@SubscribeEvent
	public static void register(RegisterKeyMappingsEvent event) {
		event.register(ROLL_LEFT);
		event.register(ROLL_RIGHT);
		event.register(FLIP_FORWARD);
		event.register(FLIP_BACKWARD);
		event.register(YAW_LEFT);
		event.register(YAW_RIGHT);
	}

	public static boolean active(Entity entity) {
		if (AvatarPreview.active()) return false;
		// A parked transit view always uses free flight.
		if (entity instanceof Player player && TransitPlayerView.parked(player)) return true;
		// Creative flight control takes precedence over free flight.
		if (entity instanceof Player player
				&& (CreativeFlightControl.active(player) || CreativeFlightControl.vanillaPlanet(player))) {
			return false;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// Inside the seam corridor, seam flight owns the camera unless command flight is on.
		if (entity != null && entity == minecraft.player
				&& SeamFlight.corridor(minecraft.player) && !commandFlight()) return false;
		// && binds tighter than ||, so the asteroid-scene check limits only the transit/entering
		// alternative. Near-zero gravity, a spacewalk or creative flight each qualify on their own
		// once the player checks pass.
		return entity != null
				&& entity == minecraft.player
				&& ClientUniverse.active()
				&& !entity.isPassenger()
				&& !minecraft.player.isSleeping()
				// In a cabin, only while floating.
				&& (!ClientSpacewalk.cabin(minecraft.player) || ClientSpacewalk.floating(minecraft.player))
				&& (!ClientAsteroidScene.active()
						&& (ClientUniverse.transit()
								|| (ClientUniverse.entering() && !ClientHugeWorld.local()))
						// Near-zero gravity once terrain is ready.
						|| (ClientSpaceState.terrainReady()
								&& GravityChangerAPI.getGravityStrength(entity) <= 1.0e-6)
						|| ClientSpacewalk.active(minecraft.player)
						|| (minecraft.player.isCreative() && ClientSpaceState.flight().enabled()));
	}

	private static void initialize() {
		if (initialized) return;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return;
		Vec3 look = player.getLookAngle();
		Direction gravity = GravityChangerAPI.getGravityDirection(player);
		Vec3 up = Vec3.atLowerCornerOf(gravity.getOpposite().getNormal());
		// Within about 0.8 degrees of straight up or down, the look and the gravity up are nearly
		// parallel, so a horizontal vector built from the player's yaw is used as up instead.
		if (Math.abs(look.dot(up)) > 0.9999) {
			up = new Vec3(
					Math.sin(Math.toRadians(player.getYRot())), 0.0,
					-Math.cos(Math.toRadians(player.getYRot())));
		}
		// Preserve the current look exactly; roll starts at zero.
		var scene = FreeAttitude.fromLook(
				new Vector3d(look.x, look.y, look.z), new Vector3d(up.x, up.y, up.z));
		if (ClientSpacewalk.cabin(player)) {
			// In a cabin, start from the cabin-relative orientation.
			scene.set(ClientSpacewalk.cabinRotation(1.0f, player.getYRot(), player.getXRot()));
		}
		// Store the scene orientation in the current frame's reference coordinates.
		var frame = reference(1.0f).conjugate();
		ATTITUDE.set(new org.joml.Quaterniond(frame).mul(scene));
		if (ClientSpacewalk.cabin(player)) {
			// The cabin body follows the cabin rotation at the body yaw.
			BODY.set(frame.mul(new org.joml.Quaterniond(
					ClientSpacewalk.cabinRotation(1.0f, player.yBodyRot, 0.0f))));
		} else {
			BODY.set(ATTITUDE.rotation());
		}
		SPIN.reset();
		initialized = true;
		// lastFrame is set here so the first time step is measured from initialization rather than
		// from zero.
		lastFrame = System.nanoTime();
	}

	public static org.joml.Quaterniond rotation(float partial) {
		initialize();
		// initialize runs first, so a read before any frame step still starts from the player's
		// current vanilla look.
		return reference(partial).mul(ATTITUDE.rotation()).normalize();
	}

	/** Scene attitude of the player's physical body. */
	public static org.joml.Quaterniond bodyRotation(float partial) {
		initialize();
		return reference(partial).mul(BODY).normalize();
	}

	/** Sets the body to the given scene attitude and stops any spin. */
	public static void contactOrientation(org.joml.Quaterniond scene) {
		initialize();
		// The given scene attitude is turned into reference coordinates, and spin is stopped so
		// the body stays at the contact pose.
		BODY.set(reference(1.0f).conjugate().mul(scene)).normalize();
		SPIN.reset();
		syncLook();
	}

	/** Forward look direction in scene space. */
	public static Vec3 direction() {
		Vector3d forward = rotation(1.0f).transform(new Vector3d(0.0, 0.0, -1.0));
		return new Vec3(forward.x, forward.y, forward.z);
	}

	public static boolean mouse(Entity entity, double horizontal, double vertical) {
		if (!active(entity)) return false;
		initialize();
		if (commandFlight()) {
			// 0.15 scales mouse movement into degrees. Command flight turns the look freely;
			// otherwise HeadLook works out the turn from the body attitude and the grip state.
			ATTITUDE.turn(Math.toRadians(horizontal * 0.15), Math.toRadians(vertical * 0.15), 0.0);
		} else {
			ATTITUDE.set(HeadLook.turn(BODY, ATTITUDE.rotation(),
					Math.toRadians(horizontal * 0.15), Math.toRadians(vertical * 0.15),
					ClientSpacewalk.gripping(Minecraft.getInstance().player)));
		}
		syncLook();
		// The mouse movement is consumed here.
		return true;
	}

	public static void frame() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!active(minecraft.player)) {
			if (initialized && minecraft.player != null) {
				// Leaving free flight on a ship: convert the current look into yaw/pitch relative to the
				// ship (or cabin, or walking gravity frame) so the view does not jump.
				SubLevel ship = ClientSpacewalk.cabin(minecraft.player) ? ClientSpacewalk.ship()
						: Sable.HELPER.getTrackingOrVehicleSubLevel(minecraft.player);
				if (ship != null) {
					var upright = ClientSpacewalk.cabin(minecraft.player)
							? new org.joml.Quaterniond(ClientSpacewalk.cabinRotation(1f, 180f, 0f))
							: PlanetWalking.active(minecraft.player)
								? GravityCollisionFrame
									.orientation(GravityChangerAPI.getGravityDirection(minecraft.player))
								: new org.joml.Quaterniond(ship.logicalPose().orientation());
					// Yaw comes from atan2(-x, z) and pitch from -asin(y) of the forward vector in
					// the upright frame, the same convention syncLook uses. y is clamped so that
					// rounding just past 1 cannot make asin return NaN.
					Vector3d body = upright.conjugate().mul(rotation(1.0f))
							.transform(new Vector3d(0.0, 0.0, -1.0));
					float yaw = (float) Math.toDegrees(Math.atan2(-body.x, body.z));
					float pitch = (float) Math.toDegrees(-Math.asin(Math.clamp(body.y, -1.0, 1.0)));
					minecraft.player.setYRot(yaw);
					minecraft.player.setXRot(pitch);
					minecraft.player.yRotO = yaw;
					minecraft.player.xRotO = pitch;
				}
			}
			// reset runs on every frame while free flight is inactive, so the next activation
			// initializes again from the vanilla look.
			reset();
			return;
		}
		initialize();
		long now = System.nanoTime();
		// Elapsed time is capped at 0.05 s, so a 200 ms stall steps the spin as if 50 ms had
		// passed; a negative interval becomes zero.
		double seconds = Math.clamp((now - lastFrame) * 1.0e-9, 0.0, 0.05);
		lastFrame = now;
		if (!minecraft.isPaused()) {
			Vec3 command = SpaceEquipmentClient.lastCommand();
			// The scene-space thrust command is expressed in body coordinates before the nozzles
			// are allocated.
			Vector3d localBurn = bodyRotation(1.0f).conjugate().transform(
					new Vector3d(command.x, command.y, command.z));
			var burn = JetpackNozzles.allocate(new Vec3(localBurn.x, localBurn.y, localBurn.z), turnCommand());
			// before keeps the body from before this step, so a rejected turn can be undone and
			// the applied body change measured.
			var before = new org.joml.Quaterniond(BODY);
			boolean gripping = ClientSpacewalk.gripping(minecraft.player);
			// While gripping with no turn input, grip damping slows the spin.
			Vec3 turn = turnCommand();
			if (gripping && turn.lengthSqr() < 1.0e-8) SPIN.grip(seconds);
			// While gripping, torque is scaled four times.
			double twistTorque = gripping ? 4.0 : 1.0;
			BODY.mul(SPIN.step(burn.torque().scale(twistTorque), seconds)).normalize();
			// Body after spin only, before it eases toward the look attitude.
			var twistOnly = new org.joml.Quaterniond(BODY);
			boolean steering = gripping && turn.lengthSqr() < 1.0e-8;
			if (steering) {
				// The easing fraction grows at 1.6 per second and is capped at 0.08; at 0.02 s the
				// body moves 3.2% of the way toward the look.
				double follow = Math.clamp(seconds * 1.6, 0.0, 0.08);
				BODY.slerp(new org.joml.Quaterniond(ATTITUDE.rotation()), follow).normalize();
			}
			// Reject a body turn that would not fit.
			var beforeScene = reference(1.0f).mul(new org.joml.Quaterniond(before));
			var afterScene = reference(1.0f).mul(new org.joml.Quaterniond(BODY));
			boolean turned;
			if (!ClientSpacewalk.cabin(minecraft.player)) {
				// Check intermediate orientations along the turn, not just the end pose.
				turned = true;
				// Samples the turn at eighths from 1/8 to 8/8; the first pose that does not fit
				// rejects the whole turn.
				for (int step = 1; step <= 8; step++) {
					if (!NativePlayerSweep.bodyFits(minecraft.player,
							new org.joml.Quaterniond(beforeScene).slerp(afterScene, step / 8.0))) {
						turned = false;
						break;
					}
				}
			} else {
				turned = ClientSpacewalk.turnBody(beforeScene, afterScene);
			}
			if (!turned) {
				BODY.set(before);
				SPIN.reset();
			}
			// After a successful steer, only the spin part of the body change moves the look, so
			// easing the body toward the look does not drag the look along. Otherwise the full
			// body change is applied, which is the identity after a rejection because BODY was
			// restored to before.
			var bodyDelta = new org.joml.Quaterniond(turned && steering ? twistOnly : BODY).mul(before.conjugate());
			ATTITUDE.set(bodyDelta.mul(ATTITUDE.rotation()));
		}
		sideTilt = 0.0;
		forwardTilt = 0.0;
		syncLook();
	}

	private static boolean commandFlight() {
		LocalPlayer player = Minecraft.getInstance().player;
		return player != null && player.isCreative()
				&& (ClientSpaceState.flight().enabled() || TransitPlayerView.parked(player));
	}

	public static Vec3 turnCommand() {
		Minecraft minecraft = Minecraft.getInstance();
		// Turning needs command flight, a grip or an active jetpack, with no screen open and the
		// game not paused.
		if (!active(minecraft.player) || minecraft.screen != null || minecraft.isPaused()
				|| !(commandFlight() || ClientSpacewalk.gripping(minecraft.player) || SpaceJetpack.active(minecraft.player))) {
			return Vec3.ZERO;
		}
		// Each axis is +1, -1 or 0, and holding both opposing keys cancels out: x comes from the
		// pitch keys, y from the yaw keys and z from the roll keys.
		return new Vec3(
				(FLIP_BACKWARD.isDown() ? 1 : 0) - (FLIP_FORWARD.isDown() ? 1 : 0),
				(YAW_LEFT.isDown() ? 1 : 0) - (YAW_RIGHT.isDown() ? 1 : 0),
				(ROLL_LEFT.isDown() ? 1 : 0) - (ROLL_RIGHT.isDown() ? 1 : 0));
	}

	public static void syncLook() {
		LocalPlayer player = Minecraft.getInstance().player;
		if (!active(player)) return;
		Vec3 direction = direction();
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
		float pitch = (float) Math.toDegrees(-Math.asin(Math.clamp(direction.y, -1.0, 1.0)));
		player.setYRot(yaw);
		player.setXRot(pitch);
		player.yRotO = yaw;
		player.xRotO = pitch;
		// The previous-tick and head angles are set too, so interpolation between ticks does not
		// blend in from an old angle.
		player.yHeadRotO = yaw;
		player.yHeadRot = yaw;
		var body = bodyRotation(1.0f).transform(new Vector3d(0.0, 0.0, -1.0));
		// Body yaw comes from the body attitude's forward vector, so it can differ from the look
		// yaw.
		player.yBodyRotO = player.yBodyRot = (float) Math.toDegrees(Math.atan2(-body.x, body.z));
	}

	public static void aim(float yRot, float xRot) {
		if (!active(Minecraft.getInstance().player)) {
			reset();
			return;
		}
		// Builds the look from vanilla angles: yaw is mapped to 180 - yRot about Y, and pitch is
		// negated.
		var cosmic = new org.joml.Quaterniond().rotationYXZ(
				Math.toRadians(180.0f - yRot), Math.toRadians(-xRot), 0.0);
		ATTITUDE.set(reference(1.0f).conjugate().mul(cosmic));
		// The body snaps to the look and spin stops, unlike telescopeAttitude, which changes only
		// the look.
		BODY.set(ATTITUDE.rotation());
		SPIN.reset();
		initialized = true;
		lastFrame = System.nanoTime();
		syncLook();
	}

	public static void handPush() {
		LocalPlayer player = Minecraft.getInstance().player;
		// A hand push adds a random twist unless the player is gripping.
		if (player != null && active(player) && !ClientSpacewalk.gripping(player)) {
			// initialize first, so the twist applies to an attitude that has already been set up.
			initialize();
			SPIN.impulse(HandGrip.twist(player.getRandom()));
		}
	}

	public static Vec3 angularVelocity() {
		return SPIN.velocity();
	}

	public static double rollSpeed() {
		return SPIN.velocity().z;
	}

	/** Avatar tilt; currently always zero. */
	public static double forwardTilt(float partial) {
		return forwardTilt;
	}

	public static double sideTilt(float partial) {
		return sideTilt;
	}

	public static void reset() {
		initialized = false;
		lastFrame = 0L;
		referenceBody = -1;
		// The reference goes back to cosmic with the identity rotation, and because initialized is
		// false, the next reference call does not carry attitudes over.
		lastReference.identity();
		ATTITUDE.stopSpin();
		SPIN.reset();
		sideTilt = 0.0;
		forwardTilt = 0.0;
	}

	/** Sets the look attitude to the given scene attitude. */
	public static void telescopeAttitude(org.joml.Quaterniond scene, float partial) {
		if (!active(Minecraft.getInstance().player)) return;
		ATTITUDE.set(reference(partial).conjugate().mul(scene));
		// Marks the camera initialized without touching the body or spin, so a later initialize
		// does not overwrite this look.
		initialized = true;
		syncLook();
	}

	private FreeFlightCamera() {
	}
}
