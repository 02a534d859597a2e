package com.obrolio.stellarascent.client;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Target resolver. Candidate centres are camera-relative; each candidate is an analytical sphere,
 * or a cube when it carries a rotation.
 */
final class TelescopeSelection {
	/**
	 * Acquisition cone half-width in pixels; at a 0.001 rad pixel that is 0.004 rad.
	 */
	static final double ACQUIRE_PIXELS = 4.0;

	enum Kind { BODY, HOLE, ROCK }

	/** A candidate with a cube rotation is tested as a rotated cube, otherwise as a sphere. */
	record Candidate(Kind kind, long id, Vec3 relative, double radius, Quaterniondc cubeRotation) {
		Candidate(Kind kind, long id, Vec3 relative, double radius) { this(kind, id, relative, radius, null); }
	}

	/** Whether the optical axis passes through the candidate's solid shape. */
	static boolean hits(Candidate c, Vector3dc forward, double pixel) {
		Vector3d centre = new Vector3d(c.relative.x, c.relative.y, c.relative.z);
		// Spheres must be pierced exactly (zero margin); cubes use the rotated box test.
		return c.cubeRotation == null ? TelescopeFrame.inCone(centre, forward, c.radius, 0.0)
				: TelescopeAnchor.hit(centre, c.cubeRotation, c.radius, forward) != null;
	}

	private record Score(boolean hit, int priority, double edge, double distance, double angle) {}

	static boolean same(Candidate a, Candidate b) { return a != null && b != null && a.kind == b.kind && a.id == b.id; }

	/**
	 * Keeps an already acquired target unless the view was panned. After panning, a newly chosen
	 * target under the crosshair wins; otherwise the current one is kept while it is still hit.
	 */
	static Candidate chooseLocked(List<Candidate> candidates, Vector3dc forward, double pixel,
																Candidate current, boolean panned) {
		// Without panning the current target is kept even if the aim no longer touches it.
		if (current != null && !panned) return current;
		Candidate selected = choose(candidates, forward, pixel);
		if (current == null) return selected;
		if (same(current, selected)) return current;
		// A new pick only replaces the current target when the axis passes through it, not merely
		// near it.
		if (selected != null && hits(selected, forward, pixel)) return selected;
		if (hits(current, forward, pixel)) return current;
		return selected;
	}

	/**
	 * Picks among candidates whose edge lies within the acquisition cone: an object the crosshair
	 * passes through always beats one it only comes near.
	 */
	static Candidate choose(List<Candidate> candidates, Vector3dc forward, double angularPixel) {
		Candidate best = null; Score score = null;
		for (Candidate candidate : candidates) {
			double distance = candidate.relative.length();
			// Candidates at zero or non-finite distance, or enclosing the camera, are skipped;
			// they have no usable angle.
			if (!Double.isFinite(distance) || distance <= candidate.radius || distance == 0) continue;
			double angle = TelescopeFrame.angle(new Vector3d(candidate.relative.x, candidate.relative.y, candidate.relative.z),
					forward);
			// A cube's bounding sphere is √3 times its half-extent.
			double radius = Math.asin(Math.clamp(candidate.radius *
					(candidate.cubeRotation == null ? 1.0 : Math.sqrt(3.0)) / distance, 0, 1));
			double edge = Math.max(0.0, angle - radius);
			if (edge > angularPixel * ACQUIRE_PIXELS) continue;
			boolean hit = hits(candidate, forward, angularPixel);
			// A cube missed by the bounding-sphere test passes only if the axis crosses it after
			// its half-extent grows by the cone width at that distance.
			if (!hit && candidate.cubeRotation != null &&
					TelescopeAnchor.hit(new Vector3d(candidate.relative.x, candidate.relative.y,
							candidate.relative.z), candidate.cubeRotation,
							candidate.radius + distance * Math.tan(angularPixel * ACQUIRE_PIXELS), forward) == null) continue;
			Score next = new Score(hit, candidate.kind == Kind.ROCK ? 1 : 0, edge,
					hit ? hitDistance(candidate, forward) : distance, angle);
			if (score == null || better(next, score, angularPixel)) { best = candidate; score = next; }
		}
		return best;
	}

	/** Distance to the first solid point along the optical axis; infinite when missed. */
	static double hitDistance(Candidate c, Vector3dc forward) {
		Vector3d centre = new Vector3d(c.relative.x, c.relative.y, c.relative.z);
		if (c.cubeRotation != null) {
			Vector3d point = TelescopeAnchor.hit(centre, c.cubeRotation, c.radius, forward);
			return point == null ? Double.POSITIVE_INFINITY : c.cubeRotation.transform(point).add(centre).length();
		}
		// Ray-sphere: along is the projection, side the squared miss distance; the near root gives
		// the entry point.
		double along = centre.dot(forward);
		double side = new Vector3d(centre).cross(forward).lengthSquared();
		return along > 0.0 && side <= c.radius * c.radius
				? along - Math.sqrt(Math.max(0.0, c.radius * c.radius - side)) : Double.POSITIVE_INFINITY;
	}

	/** Misses whose edges differ by under half a pixel prefer bodies and black holes over rocks. */
	private static boolean better(Score a, Score b, double pixel) {
		// Containment outranks the crosshair edge; between two crossed objects the nearer one wins.
		if (a.hit != b.hit) return a.hit;
		if (a.hit) {
			// Two hits without a finite surface distance fall back to the smaller angle.
			if (!Double.isFinite(a.distance) && !Double.isFinite(b.distance)) return a.angle < b.angle;
			if (a.distance != b.distance) return a.distance < b.distance;
			return a.angle < b.angle;
		}
		// Edges closer than half a pixel count as tied, so priority can decide.
		if (Math.abs(a.edge - b.edge) > pixel * 0.5) return a.edge < b.edge;
		if (a.priority != b.priority) return a.priority < b.priority;
		if (a.angle != b.angle) return a.angle < b.angle;
		return a.distance < b.distance;
	}

	private TelescopeSelection() {}
}
