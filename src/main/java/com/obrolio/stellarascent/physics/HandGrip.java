package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Target solver and spring step for a player holding a handle. */
public final class HandGrip {
	/** Same as the eye overload with the eye at the origin; {@code range} is not used. */
	public static Vec3 target(Vec3 grab, Vec3 look, double range, AABB body, AABB handle, Vec3 centreOffset) {
		return target(grab, look, Vec3.ZERO, body, handle, centreOffset);
	}

	/** Places the player a fixed distance behind the grab point along the look axis, or along eye-to-grab without a look. */
	public static Vec3 target(Vec3 grab, Vec3 look, Vec3 playerEye, AABB body, AABB handle, Vec3 centreOffset) {
		Vec3 toward = grab.subtract(playerEye);
		// Below a squared length of 1e-8 the direction is left as zero, so normalize never divides
		// by a near-zero length.
		Vec3 stable = toward.lengthSqr() > 1.0e-8 ? toward.normalize() : Vec3.ZERO;
		Vec3 axis = look.lengthSqr() > 1.0e-8 ? look.normalize() : stable;
		double distance = 0.55;
		// Example: grab (0,1,0) looking along +x with a zero centre offset gives (-0.55,1,0).
		return grab.subtract(axis.scale(distance)).subtract(centreOffset);
	}

	/** Exponential velocity decay; tiny results snap to zero. */
	public static Vec3 damp(Vec3 velocity, double seconds) {
		// Negative time counts as zero, so velocity never grows. With seconds=0.1 the factor is
		// e^-1, about 0.37.
		Vec3 result = velocity.scale(Math.exp(-10.0 * Math.max(0.0, seconds)));
		// Squared length under 1e-6 means a speed under 0.001.
		return result.lengthSqr() < 1.0e-6 ? Vec3.ZERO : result;
	}

	/**
	 * Places the eye behind the grab point along the view axis, further back the more the view lines up with
	 * the initial forward direction, and far enough that the body clears the handle.
	 */
	public static Vec3 eyeTarget(Vec3 grab, Vec3 look, Vec3 initialForward, Vec3 eyeOffset, AABB body,
			AABB handle, Vec3 centreOffset) {
		Vec3 axis = look.normalize();
		// A zero look normalizes to NaN or zero rather than a small vector, and both fail this
		// test, so the fallback is taken.
		if (axis.lengthSqr() < 1.0e-8) axis = initialForward.normalize();
		// Only alignment counts. A view at or beyond 90 degrees from forward gives 0, and the
		// distance runs from 0.85 up to 1.35.
		double grazing = Math.clamp(axis.dot(initialForward.normalize()), 0.0, 1.0);
		double distance = 0.85 + 0.5 * grazing * grazing;
		Vec3 eye = grab.subtract(eyeOffset);
		Vec3 candidate = eye.subtract(axis.scale(distance));
		// The 0.04 inflation treats near-touching as touching, so the pushed-back eye keeps a
		// margin.
		if (body.move(candidate).inflate(0.04).intersects(handle)) {
			double needed = Double.POSITIVE_INFINITY;
			double[] d = {axis.x, axis.y, axis.z};
			double[] e = {eye.x, eye.y, eye.z};
			double[] bodyMin = {body.minX, body.minY, body.minZ}, bodyMax = {body.maxX, body.maxY, body.maxZ};
			double[] handleMin = {handle.minX, handle.minY, handle.minZ}, handleMax = {handle.maxX, handle.maxY, handle.maxZ};
			for (int i = 0; i < 3; i++) {
				// On each axis the eye moves back until that body face clears the handle face plus
				// 0.05. The smallest such distance wins, since clearing on one axis is enough to
				// separate the boxes.
				if (d[i] > 1.0e-8) needed = Math.min(needed, (e[i] + bodyMax[i] - handleMin[i] + 0.05) / d[i]);
				else if (d[i] < -1.0e-8) needed = Math.min(needed, (handleMax[i] - e[i] - bodyMin[i] + 0.05) / -d[i]);
			}
			// An axis with no component along it gives no bound. The distance never shrinks below
			// the grazing-based value.
			if (Double.isFinite(needed)) distance = Math.max(distance, needed);
			candidate = eye.subtract(axis.scale(distance));
		}
		return candidate.subtract(centreOffset);
	}

	/**
	 * Critically damped spring step toward zero error, with dt clamped to 0.1s, speed capped at 4 and the
	 * change per step capped at 16 per second.
	 */
	public static Vec3 step(Vec3 velocity, Vec3 error, double dt) {
		double h = Math.clamp(dt, 0, 0.1);
		// A zero or negative dt returns the velocity untouched instead of producing a zero-length
		// step.
		if (h == 0) return velocity;
		double omega = 7;
		Vec3 impulse = velocity.subtract(error.scale(omega));
		// Example: zero velocity, error (1,0,0), h=0.05 gives impulse (-7,0,0), next x =
		// 49*0.05*e^-0.35, about 1.73.
		Vec3 next = velocity.subtract(impulse.scale(omega * h)).scale(Math.exp(-omega * h));
		if (next.lengthSqr() > 16) next = next.normalize().scale(4);
		// Limit how much one step may change the velocity.
		Vec3 delta = next.subtract(velocity);
		// With h=0.05 one step may change velocity by at most 0.8.
		double maximum = 16.0 * h;
		if (delta.lengthSqr() > maximum * maximum) delta = delta.normalize().scale(maximum);
		Vec3 result = velocity.add(delta);
		// The output snaps to zero only when both error and velocity are negligible, so a residual
		// error still drives motion.
		return error.lengthSqr() < 1.0e-8 && result.lengthSqr() < 1.0e-8 ? Vec3.ZERO : result;
	}

	private HandGrip() {}

	/**
	 * Next waypoint for moving the body from {@code feet} toward {@code goal}, kept in front of the handle's
	 * outward face. The route is a shortest path around the padded handle box over its face, edge and corner
	 * points on the outward side.
	 */
	public static Vec3 orbitWaypoint(Vec3 feet, Vec3 goal, AABB body, AABB handle, Vec3 centreOffset, Direction face) {
		Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
		int axis = face.getAxis().ordinal();
		double sign = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
		double[] bodyMin = {body.minX, body.minY, body.minZ}, bodyMax = {body.maxX, body.maxY, body.maxZ};
		double[] handleMin = {handle.minX, handle.minY, handle.minZ}, handleMax = {handle.maxX, handle.maxY, handle.maxZ};
		double required = (sign > 0 ? handleMax[axis] - bodyMin[axis] : bodyMax[axis] - handleMin[axis]) + 0.12;
		Vec3 start = feet.add(centreOffset);
		Vec3 target = goal.add(centreOffset);
		// The goal is lifted along the face normal until the body's near side sits at least 0.12
		// beyond the handle's outward face.
		target = target.add(n.scale(Math.max(0, required - target.dot(n))));
		double pad = 0.06;
		// The handle is Minkowski-expanded by the body box, so the path is solved for a single
		// point (the body centre).
		AABB obstacle = new AABB(handle.minX - body.maxX - pad, handle.minY - body.maxY - pad, handle.minZ - body.maxZ - pad,
			handle.maxX - body.minX + pad, handle.maxY - body.minY + pad, handle.maxZ - body.minZ + pad);
		// When the start is already overlapping, the body is pushed straight out along the normal
		// instead of routed.
		if (obstacle.contains(start)) return start.add(n.scale(Math.max(0, required - start.dot(n)))).subtract(centreOffset);
		if (obstacle.clip(start, target).isEmpty()) return target.subtract(centreOffset);
		ArrayList<Vec3> nodes = new ArrayList<>();
		nodes.add(start);
		nodes.add(target);
		// Nodes sit 0.02 outside the obstacle so that segments between them do not clip it.
		double[] minimum = {obstacle.minX - 0.02, obstacle.minY - 0.02, obstacle.minZ - 0.02};
		double[] maximum = {obstacle.maxX + 0.02, obstacle.maxY + 0.02, obstacle.maxZ + 0.02};
		// Free coordinates take the start's position clamped onto the obstacle, which gives
		// mid-edge and face nodes near the start.
		double[] free = {Math.clamp(start.x, obstacle.minX, obstacle.maxX), Math.clamp(start.y, obstacle.minY, obstacle.maxY), Math.clamp(start.z, obstacle.minZ, obstacle.maxZ)};
		for (int i = 0; i < 27; i++) {
			int[] idx = {i % 3, i / 3 % 3, i / 9};
			// Only the 9 nodes on the outward face layer are kept: corners, edge midpoints and the
			// face centre.
			if (idx[axis] != (sign > 0 ? 2 : 0)) continue;
			double[] v = new double[3];
			for (int a = 0; a < 3; a++) v[a] = idx[a] == 0 ? minimum[a] : idx[a] == 2 ? maximum[a] : free[a];
			nodes.add(new Vec3(v[0], v[1], v[2]));
		}
		int length = nodes.size();
		double[] distance = new double[length];
		Arrays.fill(distance, Double.POSITIVE_INFINITY);
		int[] previous = new int[length];
		Arrays.fill(previous, -1);
		boolean[] done = new boolean[length];
		distance[0] = 0;
		for (int n0 = 0; n0 < length; n0++) {
			int best = -1;
			for (int i = 0; i < length; i++) if (!done[i] && (best < 0 || distance[i] < distance[best])) best = i;
			// The search stops once the target (node 1) is settled or nothing more is reachable.
			if (best < 0 || !Double.isFinite(distance[best]) || best == 1) break;
			done[best] = true;
			// Index 0 is the start and always has distance 0, so it is never relaxed again.
			for (int to = 1; to < length; to++) {
				if (done[to] || !obstacle.clip(nodes.get(best), nodes.get(to)).isEmpty()) continue;
				double d = distance[best] + nodes.get(best).distanceTo(nodes.get(to));
				if (d < distance[to]) { distance[to] = d; previous[to] = best; }
			}
		}
		// With no route, it falls back to pushing out along the normal.
		if (previous[1] < 0) return start.add(n.scale(Math.max(0, required - start.dot(n)))).subtract(centreOffset);
		int waypoint = 1;
		while (previous[waypoint] > 0) waypoint = previous[waypoint];
		return nodes.get(waypoint).subtract(centreOffset);
	}

	/** Small random offset, each component within ±0.07. */
	public static Vec3 twist(RandomSource random) {
		return new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).scale(0.14);
	}
}
