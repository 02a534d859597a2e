/*
 * Computes galaxy motion and gravity in simulation units. Galaxies pair as id and id ^ 1 and share
 * parameters seeded by the even id. Each traces half of an eccentric Kepler orbit about the pair's
 * midpoint, and when pericentre falls within two galaxy radii the offset decays to the midpoint
 * over MERGER_DURATION. Orbit adds a circular orbit around a galaxy on top of that galaxy's
 * motion, and acceleration gives the combined black hole and halo pull.
 */
package com.obrolio.stellarascent.universe;

import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/** Lightweight GR-inspired static central masses plus seeded temporal galaxy encounters. */
public final class GalacticModel {
	public static final double DAY_SECONDS = 1_200.0;
	/**
	 * Even, so the highest id's partner falls outside the range and galaxy builds it as a static,
	 * unpaired galaxy.
	 */
	public static final int MAX_GALAXY = (1 << 20) - 2;

	public static final double C = 0.1443860205479452;
	public static final double LY = 63_241.077;
	public static final double GALAXY_RADIUS = 32_000.0 * LY;
	public static final double MERGER_DURATION = 8.76e14;

	public record Galaxy(int id, Vec3 origin, Vec3 barycenter, Vec3 radial, Vec3 tangent,
			double blackHoleMass, double haloMass, double scale, double pairMass,
			double eccentricity, double semimajor, double meanMotion, double contactTime) {
		public Vec3 position(double seconds) {
			return orbit(seconds)[0];
		}

		public Vec3 velocity(double seconds) {
			return orbit(seconds)[1];
		}

		public Vec3[] orbit(double seconds) {
			// Mean anomaly starts at π, so paired galaxies begin at apocentre; Newton's method
			// then solves Kepler's equation in at most 24 steps.
			double mean = Math.IEEEremainder(Math.PI + seconds * meanMotion, Math.TAU);
			double e = eccentricity, anomaly = mean;
			for (int i = 0; i < 24; i++) {
				double d = (anomaly - e * Math.sin(anomaly) - mean) / (1 - e * Math.cos(anomaly));
				anomaly -= d;
				if (Math.abs(d) < 1e-12) {
					break;
				}
			}
			double c = Math.cos(anomaly), s = Math.sin(anomaly), b = Math.sqrt(1 - e * e);
			double v = meanMotion * semimajor / (1 - e * c);
			// Halved because both members have equal mass. At anomaly π the offset is
			// semimajor·(1+e)/2 along radial, which is half the initial distance, so time zero
			// places the galaxy at its origin.
			Vec3 offset = radial.scale(-semimajor * (c - e) * 0.5)
					.add(tangent.scale(-semimajor * b * s * 0.5));
			Vec3 speed = radial.scale(v * s * 0.5).add(tangent.scale(-v * b * c * 0.5));
			// Speed is blended first because the product rule needs the unscaled offset times the
			// smoothstep derivative.
			if (Double.isFinite(contactTime) && seconds > contactTime) {
				double t = Math.clamp((seconds - contactTime) / MERGER_DURATION, 0, 1);
				double weight = 1 - t * t * (3 - 2 * t);
				double derivative = -6 * t * (1 - t) / MERGER_DURATION;
				speed = t >= 1 ? Vec3.ZERO : speed.scale(weight).add(offset.scale(derivative));
				offset = t >= 1 ? Vec3.ZERO : offset.scale(weight);
			}
			return new Vec3[] { barycenter.add(offset), speed };
		}

		public boolean merged(double seconds) {
			return Double.isFinite(contactTime) && seconds >= contactTime + MERGER_DURATION;
		}

		public int survivor(double seconds) {
			return merged(seconds) ? id & ~1 : id;
		}

		public boolean crossesContact(double from, double to) {
			// Half-open (from, to] windows report the contact once across back-to-back intervals.
			return from < contactTime && contactTime <= to;
		}

		public boolean crossesMerger(double from, double to) {
			return from < contactTime + MERGER_DURATION && contactTime + MERGER_DURATION <= to;
		}
	}

	public record Orbit(Galaxy galaxy, Vec3 radial, Vec3 tangent, double omega) {
		public Vec3 relative(double seconds) {
			double a = Math.IEEEremainder(omega * seconds, Math.TAU), c = Math.cos(a),
					s = Math.sin(a);
			return new Vec3(radial.x * c + tangent.x * s, radial.y * c + tangent.y * s,
					radial.z * c + tangent.z * s);
		}

		public Vec3 velocity(double seconds) {
			double a = Math.IEEEremainder(omega * seconds, Math.TAU);
			return radial.scale(-omega * Math.sin(a)).add(tangent.scale(omega * Math.cos(a)));
		}

		public Vec3 position(double seconds) {
			return galaxy.position(seconds).add(relative(seconds));
		}
	}

	public static Vec3 base(int galaxy) {
		GalaxyCoordinates.Cell c = GalaxyCoordinates.legacy(galaxy);
		return base(c);
	}

	private static Vec3 base(GalaxyCoordinates.Cell c) {
		long[] xyz = { c.x(), c.y(), c.z() };
		double spacing = 1.581026925e11;
		return new Vec3(xyz[0] * spacing, xyz[1] * spacing - 26_000.0 * LY,
				xyz[2] * spacing);
	}

	public static Galaxy galaxy(long seed, int id) {
		if (id < 0 || id > MAX_GALAXY) {
			throw new IllegalArgumentException("Galaxy address");
		}
		int pair = id & ~1;
		// Keyed by the pair, so both members draw identical masses, eccentricity and scale.
		var random = new java.util.SplittableRandom(ProceduralUniverse.mix(seed ^ pair * 7146057691288625177L));
		double halo = Math.exp(random.nextDouble(Math.log(4.0e11), Math.log(1.8e12)));
		double bh = pair == 0 ? 4.3e6 : Math.exp(random.nextDouble(Math.log(1.0e6), Math.log(2.0e9)));
		double e = random.nextDouble(0.65, 0.99), scale = random.nextDouble(12_000, 22_000) * LY;
		if ((id ^ 1) > MAX_GALAXY) {
			return new Galaxy(id, GalaxyCoordinates.centerLY(seed, id).add(0, -26_000.0, 0).scale(LY),
					GalaxyCoordinates.centerLY(seed, id).add(0, -26_000.0, 0).scale(LY),
					Vec3.ZERO, Vec3.ZERO, bh, halo, scale, bh + halo, 0, 1, 0, Double.POSITIVE_INFINITY);
		}
		Vec3 a = GalaxyCoordinates.centerLY(seed, id).add(0, -26_000.0, 0).scale(LY);
		Vec3 b = GalaxyCoordinates.centerLY(seed, id ^ 1).add(0, -26_000.0, 0).scale(LY);
		// Points from the partner to this galaxy; the partner gets the negated vector and tangent,
		// so the two move as mirror images.
		Vec3 r = a.subtract(b);
		double distance = r.length();
		r = r.scale(1 / distance);
		Vec3 axis = unit(seed ^ pair);
		Vec3 tangent = OrbitalField.unit(axis.cross(r));
		if (tangent.lengthSqr() < 0.5) {
			tangent = new Vec3(0, 1, 0);
		}
		// The current separation is taken as the apocentre distance semimajor·(1+e).
		double semi = distance / (1 + e);
		double mu = 2.0578395782175846e-10 * (halo + bh) * 2;
		double n = Math.sqrt(mu / (semi * semi * semi));
		double pericenter = semi * (1 - e);
		double contact = Double.POSITIVE_INFINITY;
		if (pericenter < 2 * GALAXY_RADIUS) {
			// Solves semimajor·(1 - e·cos E) = 2·GALAXY_RADIUS with E between π and 2π, the
			// inbound leg after the starting apocentre; subtracting π turns mean anomaly into
			// seconds from time zero.
			double anomaly = Math.TAU
					- Math.acos(Math.clamp((1 - 2 * GALAXY_RADIUS / semi) / e, -1, 1));
			contact = (anomaly - e * Math.sin(anomaly) - Math.PI) / n;
		}
		return new Galaxy(id, a, a.add(b).scale(0.5), r, tangent, bh, halo, scale,
				(halo + bh) * 2, e, semi, n, contact);
	}

	public static Vec3 unit(long seed) {
		var r = new java.util.SplittableRandom(ProceduralUniverse.mix(seed));
		// A uniform y plus a uniform angle gives a uniformly distributed direction on the sphere.
		double y = r.nextDouble(-1, 1), a = r.nextDouble(Math.TAU), h = Math.sqrt(1 - y * y);
		return new Vec3(h * Math.cos(a), y, h * Math.sin(a));
	}

	public static int galaxy(UniverseCatalog catalog, int system) {
		// Procedural systems map straight to a galaxy; catalog systems are located by their
		// coordinates, and a negative lookup gives galaxy 0.
		if (system >= 16) {
			return ProceduralUniverse.galaxy(system);
		}
		UniverseCatalog.SystemSpec s = catalog.system(system);
		return Math.max(0, GalaxyCoordinates.lookup(catalog.seed(), s.xLightYears(),
				s.yLightYears(), s.zLightYears(), true));
	}

	public static Orbit orbit(long seed, int system, Galaxy galaxy, Vec3 initial) {
		Vec3 radial = initial.subtract(galaxy.origin);
		double r = radial.length();
		if (r < 1) {
			radial = new Vec3(26_000.0 * LY, 0, 0);
		}
		r = radial.length();
		Vec3 tangent = unit(seed ^ system * 73428767L).cross(radial);
		if (tangent.lengthSqr() < 1e-20) {
			tangent = new Vec3(0, 1, 0).cross(radial);
		}
		// Radial and tangent both have length r, so relative traces a circle of radius r at the
		// circular rate for the mass enclosed at r.
		tangent = OrbitalField.unit(tangent).scale(r);
		double mass = galaxy.blackHoleMass + galaxy.haloMass * r * r
				/ ((r + galaxy.scale) * (r + galaxy.scale));
		return new Orbit(galaxy, radial, tangent, Math.sqrt(2.0578395782175846e-10 * mass / (r * r * r)));
	}

	/** Schwarzschild radius 2GM/c² for a black hole of the given solar mass. */
	public static double horizon(double solarMass) {
		return 4.115679156435169e-10 * solarMass / 0.02084732292967165;
	}

	public static double days(double simulationSeconds) {
		return simulationSeconds / DAY_SECONDS;
	}

	public static Vec3 acceleration(Vec3 from, Vec3 center, double bh, double halo, double scale) {
		Vec3 d = center.subtract(from);
		// Floored at the fatal radius to limit the pull near the centre; d stays unnormalised, so
		// dividing by r³ gives an inverse-square magnitude.
		double r = Math.max(d.length(), BlackHoleApproach.fatalRadius(horizon(bh)));
		if (r == 0) {
			return Vec3.ZERO;
		}
		double enclosed = bh + halo * r * r / ((r + scale) * (r + scale));
		return d.scale(2.0578395782175846e-10 * enclosed / (r * r * r));
	}

	private GalacticModel() {
	}
}
