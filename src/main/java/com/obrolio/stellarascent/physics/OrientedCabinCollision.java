package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Rotates collision space by the gravity frame, so a raised wall is handled as ordinary floor. */
public final class OrientedCabinCollision {
	/** Resolves the path from previous to proposed, trying a step-up walk when the body starts on the floor. */
	public static CabinCollision.Step reportPath(Vec3 previous, Vec3 proposed, double width, double height,
			List<VoxelShape> shapes, Direction down) {
		// The step helpers take velocity per tick, so the displacement is scaled by 20 and the
		// result is compared back against the proposed point.
		Vec3 requested = proposed.subtract(previous);
		CabinCollision.Step normal = step(previous, requested.scale(20.0), width, height, shapes, down);
		// A plain step that already lands within 1e-4 of the proposed point needs no step-up.
		if (normal.point().distanceToSqr(proposed) < 1.0e-8) return normal;
		// Oriented "up": the direction opposite the cabin floor.
		Vec3 up = Vec3.atLowerCornerOf(down.getOpposite().getNormal());
		double rise = proposed.subtract(previous).dot(up);
		// Step-up is only tried for paths that rise at most 0.6 or sink at most 0.1 along the
		// floor normal; steeper motion keeps the plain result.
		if (rise < -0.10001 || rise > 0.60001) return normal;
		// A short probe 0.02 toward the floor decides whether the body starts supported.
		if (!step(previous, up.scale(-0.02), width, height, shapes, down).grounded()) return normal;
		// The walk gets only the in-floor part of the motion; its own raise and descend steps
		// handle the rise.
		CabinCollision.Step stepped = walk(previous, requested.scale(20.0)
				.subtract(up.scale(requested.scale(20.0).dot(up))), width, height, shapes, down, true);
		// The stepped result is used only when it ends closer to the proposed point than the plain
		// one.
		return stepped.point().distanceToSqr(proposed) < normal.point().distanceToSqr(proposed) ? stepped : normal;
	}
	private OrientedCabinCollision() {}

	public static Vec3 rotate(Quaterniond q, Vec3 p) {
		var v = q.transform(new Vector3d(p.x, p.y, p.z)); return new Vec3(v.x, v.y, v.z);
	}

	public static CabinCollision.Step step(Vec3 feet, Vec3 velocity, double width, double height, List<VoxelShape> shapes, Direction down) {
		// The conjugate of a unit quaternion is its inverse, taking world offsets into the frame
		// where the floor is local down.
		Quaterniond q = GravityCollisionFrame.orientation(down), inverse = new Quaterniond(q).conjugate();
		// Rotate every AABB corner into the floor-local frame and take the enclosing box.
		java.util.ArrayList<net.minecraft.world.phys.AABB> local = new java.util.ArrayList<>(shapes.size());
		org.joml.Vector3d v = new org.joml.Vector3d();
		// Each rotated box is replaced by its enclosing axis-aligned box, which grows it for
		// rotations that are not a multiple of 90 degrees.
		for (VoxelShape shape : shapes) for (var b : shape.toAabbs()) {
			double nx = Double.POSITIVE_INFINITY, ny = nx, nz = nx,
					xx = Double.NEGATIVE_INFINITY, xy = xx, xz = xx;
			for (int i = 0; i < 8; i++) {
				// Bit 0, 1 and 2 of i pick min or max on x, y and z, so i from 0 to 7 visits all
				// eight corners, measured relative to the feet.
				v.set(((i & 1) == 0 ? b.minX : b.maxX) - feet.x, ((i & 2) == 0 ? b.minY : b.maxY) - feet.y,
						((i & 4) == 0 ? b.minZ : b.maxZ) - feet.z);
				inverse.transform(v);
				nx = Math.min(nx, v.x); ny = Math.min(ny, v.y); nz = Math.min(nz, v.z);
				xx = Math.max(xx, v.x); xy = Math.max(xy, v.y); xz = Math.max(xz, v.z);
			}
			local.add(new net.minecraft.world.phys.AABB(nx, ny, nz, xx, xy, xz));
		}
		// The body is placed at the origin in local space, so the returned point is an offset that
		// is rotated back and added to the feet.
		CabinCollision.Step s = CabinCollision.stepBoxes(Vec3.ZERO, rotate(inverse, velocity), width, height, local);
		return new CabinCollision.Step(feet.add(rotate(q, s.point())), rotate(q, s.velocity()), s.grounded());
	}

	/**
	 * The oriented grounding predicate. A floor transfer grounds, a fresh jump or upward motion does not;
	 * otherwise measured support grounds, and walking without a fall keeps the previous state.
	 */
	public static boolean groundedAfter(boolean wasGrounded, boolean freshJump, boolean floorTransfer,
			CabinCollision.Step step, Vec3 up, boolean walking, Vec3 velocity) {
		if (floorTransfer) return true;
		if (freshJump) return false;
		// Moving upward faster than 0.05 along up always clears grounding, even if support was
		// measured.
		if (step.velocity().dot(up) > 0.05) return false;
		if (step.grounded()) return true;
		// Without measured support, grounding persists only while walking and not falling faster
		// than 0.05.
		return !walking || velocity.dot(up) < -0.05 ? false : wasGrounded;
	}

		/**
		 * Moves along the oriented floor, snapping down over small drops and, when blocked, trying a
		 * rise, forward and descend step that is kept only if it lands further along.
		 */
		public static CabinCollision.Step walk(Vec3 feet, Vec3 velocity, double width, double height,
			List<VoxelShape> shapes, Direction down, boolean grounded) {
			CabinCollision.Step step = step(feet, velocity, width, height, shapes, down);
			Vec3 up = Vec3.atLowerCornerOf(down.getOpposite().getNormal());
			// Snap down only for grounded, nearly level motion that lost support, using a probe of
			// up to 2 units toward the floor.
			if (grounded && !step.grounded() && Math.abs(velocity.dot(up)) < 0.05) {
				CabinCollision.Step drop = step(step.point(), up.scale(-2.0), width, height, shapes, down);
				// The snap keeps the in-floor velocity and takes its normal part from the drop
				// step.
				if (drop.point().subtract(step.point()).dot(up) < -1e-6) step = new CabinCollision.Step(drop.point(),
						step.velocity().subtract(up.scale(step.velocity().dot(up))).add(up.scale(drop.velocity().dot(up))),
						drop.grounded());
			}
			Vec3 tangent = velocity.subtract(up.scale(velocity.dot(up)));
			if (!grounded || velocity.dot(up) > 0.0 || tangent.lengthSqr() < 1.0e-8) return step;
			Vec3 achieved = step.point().subtract(feet);
			Vec3 horizontal = achieved.subtract(up.scale(achieved.dot(up)));
			// The step-up is attempted only when less than 5% of the wanted in-floor distance was
			// achieved, since 0.05 squared is 0.0025.
			if (horizontal.lengthSqr() + 1.0e-8 >= tangent.lengthSqr() * 0.0025) return step;
			// A raise request of 12 is clamped by the ceiling, so the achieved rise measures the
			// free headroom.
			CabinCollision.Step raised = step(feet, up.scale(12.0), width, height, shapes, down);
			// A step needs nearly the full headroom to be attempted.
			if (raised.point().subtract(feet).dot(up) < 0.599) return step;
			CabinCollision.Step forward = step(raised.point(), tangent, width, height, shapes, down);
			// The descent goes down 12 plus any downward part of the motion, so it ends on
			// whatever is below the raised path.
			CabinCollision.Step descend = step(forward.point(), up.scale(-12.0).add(up.scale(Math.min(0.0, velocity.dot(up)))), width, height, shapes, down);
			Vec3 delta = descend.point().subtract(feet);
			double forward2 = delta.subtract(up.scale(delta.dot(up))).lengthSqr();
			// The stepped path wins only if it lands grounded and strictly further along the floor
			// than the blocked one.
			return descend.grounded() && forward2 > horizontal.lengthSqr() + 1.0e-8
					? new CabinCollision.Step(descend.point(), forward.velocity(), true) : step;
		}

	/** The axis-aligned body box standing on feet, with its height along the floor axis. */
	public static AABB box(Vec3 feet, double width, double height, Direction down) {
		// The centre sits half a height above the feet along up; the floor axis gets the height
		// and the other two axes get the width.
		Vec3 centre = feet.add(Vec3.atLowerCornerOf(down.getOpposite().getNormal()).scale(height * 0.5));
		double x = down.getAxis() == Direction.Axis.X ? height : width;
		double y = down.getAxis() == Direction.Axis.Y ? height : width;
		double z = down.getAxis() == Direction.Axis.Z ? height : width;
		return new AABB(centre.x - x * 0.5, centre.y - y * 0.5, centre.z - z * 0.5,
				centre.x + x * 0.5, centre.y + y * 0.5, centre.z + z * 0.5);
	}

	/** Adopt the wanted floor unless the reoriented body would overlap a solid; then keep the current one. */
	public static Direction safeDown(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction before, Direction wanted) {
			if (before == wanted) return before;
			Vec3 next = SpinGravity.reorient(feet, before, wanted, height);
			// Shrinking by 1e-6 keeps boxes that merely share a face from counting as overlapping.
			AABB capsule = box(next, width, height, wanted).deflate(1.0e-6);
			for (VoxelShape shape : shapes) for (AABB b : shape.toAabbs()) if (capsule.intersects(b)) return before;
			return wanted;
		}


	/** Chooses the floor from the outward load, preferring a touched current floor or a touched wall walked into. */
	public static Direction floor(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction current, Vec3 outward, Vec3 walking, boolean grounded) {
		Direction strongest = SpinGravity.down(outward, current);
		double peak = Math.abs(outward.dot(Vec3.atLowerCornerOf(strongest.getNormal())));
		// An outward load under 0.01 on its strongest axis is too weak to change the floor.
		if (peak < 0.01) return current;
		AABB avatar = box(feet, width, height, current);
		Direction selected = strongest;
		// The current floor is kept if it carries at least 65% of the peak load and is still
		// touched.
		if (outward.dot(Vec3.atLowerCornerOf(current.getNormal())) >= peak * 0.65 && OrientedCabinCollision.touches(avatar, current, shapes))
			selected = current;
		// A grounded body walking into a touched wall with at least 65% of the peak load returns
		// that wall at once, ahead of the current floor.
		if (grounded) for (Direction side : Direction.values()) {
			if (side.getAxis() == current.getAxis()) continue;
			Vec3 normal = Vec3.atLowerCornerOf(side.getNormal());
			if (outward.dot(normal) >= peak * 0.65 && walking.dot(normal) > 0.05
					&& OrientedCabinCollision.touches(avatar, side, shapes)) return side;
		}
		return selected;
	}

	/**
	 * On a fresh jump, take the first touched side that is neither the current floor axis nor the dominant
	 * outward axis.
	 */
	public static Direction jumpFloor(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction current, Vec3 outward, Vec3 intent, boolean newJump) {
		if (!newJump) return current;
		AABB avatar = box(feet, width, height, current);
		Direction.Axis dominant = Direction.getNearest(Math.abs(outward.x), Math.abs(outward.y),
				Math.abs(outward.z)).getAxis();
		for (Direction side : Direction.values()) {
			if (side == current || side == current.getOpposite() || side.getAxis() == dominant) continue;
			if (OrientedCabinCollision.touches(avatar, side, shapes)) return side;
		}
		return current;
	}

	/** On a fresh jump under spin, pick the allowed touched wall best aligned with the jump intent. */
	public static Direction jumpFloor(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction current,
			Vec3 outward, Vec3 spinAxis, Vec3 intent, boolean newJump) {
		if (!newJump) return current;
		// Without measurable spin there is no wall transfer.
		if (spinAxis.lengthSqr() < 1.0e-8) return current;
		AABB avatar = box(feet, width, height, current);
		Direction selected = current;
		double best = Double.NEGATIVE_INFINITY;
		// The intent is projected onto the current floor plane and normalized, so scores are
		// cosines.
		Vec3 tangent = intent.subtract(Vec3.atLowerCornerOf(current.getNormal())
				.scale(intent.dot(Vec3.atLowerCornerOf(current.getNormal()))));
		if (tangent.lengthSqr() > 1.0e-8) tangent = tangent.normalize();
		for (Direction side : Direction.values()) {
			if (!transferAllowed(current, side, spinAxis, outward)) continue;
			if (!OrientedCabinCollision.touches(avatar, side, shapes)) continue;
			// Walls facing away from the intent are rejected.
			double score = tangent.dot(Vec3.atLowerCornerOf(side.getNormal()));
			if (score < -0.05) continue;
			// Equal scores keep the earlier side, in the order of Direction.values().
			if (score <= best) continue;
			// The body must be able to turn onto the wall.
			if (transition(feet, width, height, shapes, current, side).down() != side) continue;
			best = score;
			selected = side;
		}
		return selected;
	}

	/** A jump may only transfer onto a different axis that is not the dominant spin axis. */
	public static boolean transferAllowed(Direction current, Direction candidate, Vec3 spinAxis) {
		if (spinAxis.lengthSqr() < 1.0e-8 || candidate.getAxis() == current.getAxis()) return false;
		Direction.Axis dominant = Direction.getNearest(Math.abs(spinAxis.x), Math.abs(spinAxis.y), Math.abs(spinAxis.z)).getAxis();
		return candidate.getAxis() != dominant;
	}

	/** Additionally requires enough load pressing into the candidate wall. */
	public static boolean transferAllowed(Direction current, Direction candidate, Vec3 spinAxis, Vec3 load) {
		if (!transferAllowed(current, candidate, spinAxis)) return false;
		double into = load.dot(Vec3.atLowerCornerOf(candidate.getNormal()));
		// The load into the wall must reach both 15% of standard gravity and 25% of the strongest
		// load component.
		return into >= Math.max(SpinGravity.standard() * 0.15, SpinGravity.strongest(load) * 0.25);
	}

	private static boolean touches(AABB avatar, Direction side, List<VoxelShape> shapes) {
		// Contact reaches 0.16 past the body; 0.161 in the face tests adds a small margin over
		// that reach.
		AABB test = avatar.inflate(0.16).deflate(1.0e-5);
		for (VoxelShape shape : shapes) for (AABB b : shape.toAabbs()) if (test.intersects(b)) {
			// Consider only the face of the solid that lies near the body's face toward `side`.
			boolean face = switch (side) {
				// Each case accepts a solid face lying within 0.161 of the matching body face, on
				// either side of it.
				case NORTH -> b.maxZ >= avatar.minZ - 0.161 && b.maxZ <= avatar.minZ + 0.161;
				case SOUTH -> b.minZ <= avatar.maxZ + 0.161 && b.minZ >= avatar.maxZ - 0.161;
				case WEST -> b.maxX >= avatar.minX - 0.161 && b.maxX <= avatar.minX + 0.161;
				case EAST -> b.minX <= avatar.maxX + 0.161 && b.minX >= avatar.maxX - 0.161;
				case DOWN -> b.maxY >= avatar.minY - 0.161 && b.maxY <= avatar.minY + 0.161;
				case UP -> b.minY <= avatar.maxY + 0.161 && b.minY >= avatar.maxY - 0.161;
			};
			if (face) return true;
		}
		return false;
	}

	/** Whether any side orthogonal to the floor touches a solid; the floor and its opposite are ignored. */
	public static boolean touchingWall(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction floor) {
		AABB avatar = box(feet, width, height, floor);
		for (Direction side : Direction.values()) {
			if (side == floor || side == floor.getOpposite()) continue;
			if (OrientedCabinCollision.touches(avatar, side, shapes)) return true;
		}
		return false;
	}

	/** Whether this exact side, not merely some orthogonal wall, touches a solid. */
	public static boolean touchingSide(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction floor, Direction side) {
		return side != floor && side != floor.getOpposite()
				&& touches(box(feet, width, height, floor), side, shapes);
	}

	/** The feet position and floor after a turn. */
	public record Turn(Vec3 feet, Direction down) {}

	/** The rotation taking the old up direction onto the new one. */
	public static org.joml.Quaterniond turnRotation(Direction before, Direction after) {
		// Steps are negated because each direction is a floor, so its negation is the up being
		// rotated.
		return new org.joml.Quaterniond().rotationTo(-before.getStepX(), -before.getStepY(), -before.getStepZ(), -after.getStepX(), -after.getStepY(), -after.getStepZ());
	}

	/** Carries a floor-local look direction from one floor to another. */
	public static Vec3 carryLocalLook(Vec3 look, Direction before, Direction after) {
		Vec3 inCabin = rotate(GravityCollisionFrame.orientation(before), look);
		Vec3 turned = rotate(turnRotation(before, after), inCabin);
		// The look is taken from the old floor frame to world, turned with the cabin, then taken
		// into the new floor frame.
		return rotate(GravityCollisionFrame.orientation(after).conjugate(), turned);
	}

	/**
	 * Finds a position for turning onto the wanted floor whose combined old and new body boxes are clear,
	 * searching offsets along the old and new up directions; otherwise keeps the old floor.
	 */
	public static Turn transition(Vec3 feet, double width, double height, List<VoxelShape> shapes, Direction before, Direction wanted) {
		if (before == wanted) return new Turn(feet, before);
		Vec3 centered = SpinGravity.reorient(feet, before, wanted, height);
		AABB oldBox = box(feet, width, height, before);
		Vec3 oldUp = Vec3.atLowerCornerOf(before.getOpposite().getNormal());
		Vec3 newUp = Vec3.atLowerCornerOf(wanted.getOpposite().getNormal());
		// The search reaches half the height-width difference plus 0.002, the most the box may
		// need to clear when its long axis turns.
		double clearance = Math.max(0.0, (height - width) * 0.5) + 0.002;
		// Offsets are tried by increasing total of the two scales, so the smallest combined shift
		// that is clear wins.
		for (int total = 0; total <= 16; total++) for (int a = 0; a <= 8; a++) {
			int b = total - a; if (b < 0 || b > 8) continue;
			Vec3 next = centered.add(oldUp.scale(clearance * a / 8.0)).add(newUp.scale(clearance * b / 8.0));
			// Old and new boxes are merged, so the turn must be clear throughout, not only at its
			// end.
			AABB envelope = oldBox.minmax(box(next, width, height, wanted)).deflate(1.0e-6);
			boolean clear = true;
			for (VoxelShape shape : shapes) for (AABB b2 : shape.toAabbs()) if (envelope.intersects(b2)) { clear = false; break; }
			if (clear) return new Turn(next, wanted);
		}
		return new Turn(feet, before);
	}
}
