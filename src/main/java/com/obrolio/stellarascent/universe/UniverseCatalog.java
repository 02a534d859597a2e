/*
 * Builds the star-system catalogue from a seed. create generates the first SYSTEMS systems from a
 * single SplittableRandom and then applies extra passes according to the revision. system returns
 * these stored systems directly and asks ProceduralUniverse to produce any higher address, using
 * the same seed and revision. A SystemSpec turns its bodies into an OrbitalGravity simulation by
 * placing each body on a circular orbit around its parent, then shifting all states into the
 * centre-of-mass frame.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

public record UniverseCatalog(long seed, int revision, List<UniverseCatalog.SystemSpec> systems) {

	public static final int VERSION = 1;
	public static final int CURRENT_REVISION = 5;
	public static final int SYSTEMS = 16;
	public static final int MAX_SYSTEM = 67108798;
	public static final int SYSTEMS_PER_GALAXY = 64;
	public static final double AU_BLOCKS = 4.508364648312666E06;
	/**
	 * create multiplies this by Earth-relative factors, giving planet masses on the same scale as
	 * star masses, where the first star's mass is 1.0.
	 */
	public static final double EARTH_MASS = 3.0034900554444265e-06;

	public enum Kind { STAR, PLANET, MOON }

	/**
	 * parent is the index of another body in the same system's list, or -1 for a root body.
	 */
	public record BodySpec(long id, String name, Kind kind, int parent,
			double mass, double radiusBlocks,
			double orbitAU, double inclination, double phase,
			long terrainSeed, double ascendingNode) {

		/** Bodies without an explicit ascending node use 0. */
		public BodySpec(long id, String name, Kind kind, int parent,
				double mass, double radiusBlocks, double orbitAU,
				double inclination, double phase, long terrainSeed) {
			this(id, name, kind, parent, mass, radiusBlocks, orbitAU,
					inclination, phase, terrainSeed, 0.0);
		}
	}

	public record SystemSpec(int id, int galaxy, String name,
			double xLightYears, double yLightYears, double zLightYears,
			List<BodySpec> bodies) {
		public SystemSpec { bodies = List.copyOf(bodies); }

		public OrbitalGravity createSimulation() {
			OrbitalGravity.State[] states = new OrbitalGravity.State[bodies.size()];
			for (int i = 0; i < states.length; i++) {
				BodySpec body = bodies.get(i);
				if (body.parent < 0) {
					states[i] = new OrbitalGravity.State(body.mass, 0, 0, 0, 0, 0, 0);
				} else {
					// The parent must come earlier in the list, because its state is read from the
					// array filled so far.
					OrbitalGravity.State parent = states[body.parent];
					double cos = Math.cos(body.phase), sin = Math.sin(body.phase);
					double incCos = Math.cos(body.inclination), incSin = Math.sin(body.inclination);
					// Circular orbital speed; the factor is the gravitational constant in simulation units.
					double speed = Math.sqrt(2.0578395782175846e-10 * (parent.mass() + body.mass)
							/ body.orbitAU);
					double nodeCos = Math.cos(body.ascendingNode);
					double nodeSin = Math.sin(body.ascendingNode);
					// The velocity is the derivative of the position with respect to phase, scaled
					// by speed. With every angle zero, the body sits at (orbit, 0, 0) and moves
					// along +z.
					states[i] = new OrbitalGravity.State(body.mass,
							parent.x() + body.orbitAU * (nodeCos * cos + nodeSin * sin * incCos),
							parent.y() + body.orbitAU * sin * incSin,
							parent.z() + body.orbitAU * (-nodeSin * cos + nodeCos * sin * incCos),
							parent.vx() + speed * (-nodeCos * sin + nodeSin * cos * incCos),
							parent.vy() + speed * cos * incSin,
							parent.vz() + speed * (nodeSin * sin + nodeCos * cos * incCos));
				}
			}

			double totalMass = 0, comX = 0, comY = 0, comZ = 0;
			double totalMomentumX = 0, totalMomentumY = 0, totalMomentumZ = 0;
			for (OrbitalGravity.State state : states) {
				totalMass += state.mass();
				comX += state.mass() * state.x(); comY += state.mass() * state.y();
				comZ += state.mass() * state.z();
				totalMomentumX += state.mass() * state.vx();
				totalMomentumY += state.mass() * state.vy();
				totalMomentumZ += state.mass() * state.vz();
			}
			// Subtracting the centre of mass and the mean velocity puts the barycentre at the
			// origin with zero net momentum, so the system as a whole does not drift.
			for (int i = 0; i < states.length; i++) {
				OrbitalGravity.State s = states[i];
				states[i] = new OrbitalGravity.State(s.mass(), s.x() - comX / totalMass,
						s.y() - comY / totalMass, s.z() - comZ / totalMass,
						s.vx() - totalMomentumX / totalMass, s.vy() - totalMomentumY / totalMass,
						s.vz() - totalMomentumZ / totalMass);
			}
			return new OrbitalGravity(states, 1.0e-9);
		}
	}

	public UniverseCatalog { systems = List.copyOf(systems); }

	public SystemSpec system(int id) {
		if (id < 0 || id > MAX_SYSTEM) throw new IllegalArgumentException("System address out of range");
		// Addresses from SYSTEMS up to MAX_SYSTEM are regenerated on every call instead of being
		// stored.
		return id < SYSTEMS ? systems.get(id) : ProceduralUniverse.system(seed, id, revision);
	}

	public static UniverseCatalog create(long seed) {
		return create(seed, CURRENT_REVISION);
	}

	public static UniverseCatalog create(long seed, int revision) {
		if (revision < 1 || revision > CURRENT_REVISION)
			throw new IllegalArgumentException("Unsupported celestial catalogue revision");
		List<SystemSpec> out = new ArrayList<>(SYSTEMS);
		// All systems draw from one stream, so adding, removing or reordering any draw changes
		// every later system for the same seed.
		SplittableRandom random = new SplittableRandom(seed);
		for (int s = 0; s < SYSTEMS; s++) {
			// Four systems per galaxy, so the 16 systems fill galaxies 0 to 3.
			int galaxy = s / 4;
			List<BodySpec> bodies = new ArrayList<>();
			double starMass = s == 0 ? 1.0 : random.nextDouble(0.60, 1.50);
			bodies.add(new BodySpec(id(s, 0), s == 0 ? "Sol" : "Star " + s,
					Kind.STAR, -1, starMass, 20966.00219745723 * Math.pow(starMass, 0.80), 0, 0, 0,
					random.nextLong()));
			int planetCount = s == 0 ? 256 : 16;
			for (int p = 0; p < planetCount; p++) {
				double orbit, radius, mass;
				// Radii are 192 blocks per table unit, so the body with factor 1.0 has radius 192
				// and orbit 1.0.
				if (s == 0 && p < 8) {
					double[] au = {0.387, 0.723, 1.000, 1.524, 5.203, 9.537, 19.19, 30.07};
					double[] r = {0.383, 0.949, 1.000, 0.532, 10.97, 9.14, 3.98, 3.86};
					double[] m = {0.0553, 0.815, 1.000, 0.107, 317.8, 95.16, 14.54, 17.15};
					orbit = au[p]; radius = 192.0 * r[p];
					mass = EARTH_MASS * m[p];
				} else if (s == 0) {
					// Spacing is 0.8 apart starting at 40, so p = 255 orbits at 237.6.
					orbit = 40.0 + (p - 8) * 0.80;
					radius = random.nextDouble(3.0, 12.0);
					mass = EARTH_MASS * Math.pow(radius / 192.0, 3.0) * 0.50;
				} else {
					// Orbits grow geometrically: p = 0 gives 0.3, p = 1 gives 0.48 and p = 15
					// gives about 345.9.
					orbit = 0.30 * Math.pow(1.60, p);
					radius = random.nextDouble(24.0, 300.0);
					mass = EARTH_MASS * Math.pow(radius / 192.0, 3.0) * 0.80;
				}
				int planetIndex = bodies.size();
				String name = s == 0 && p == 2 ? "Aster" : "Planet " + s + "-" + (p + 1);
				// The body at s == 0, p == 2 skips the inclination and phase draws, which shifts
				// the random stream for everything after it.
				bodies.add(new BodySpec(id(s, planetIndex), name, Kind.PLANET, 0,
						mass, radius, orbit,
						s == 0 && p == 2 ? 0.0 : random.nextDouble(-0.06, 0.06),
						s == 0 && p == 2 ? 0.0 : random.nextDouble(Math.PI * 2.0),
						random.nextLong()));
				// Only planets wider than 70 blocks get one moon. All eight table planets qualify
				// (the smallest is 73.5), and Sol's random outer bodies (3 to 12 blocks) never do.
				if (radius > 70.0) {
					boolean luna = s == 0 && p == 2;
					double moonMass = mass * (luna ? 0.0123000371 : 0.001);
					double moonRadius = radius * (luna ? 0.27270444200282534 : 0.10);
					// This is the Hill-sphere radius approximation; ordinary moons orbit at 15% of
					// it.
					double hill = orbit * Math.cbrt(mass / (3.0 * starMass));
					double moonOrbit = luna ? 0.0025695552897999907 : hill * 0.15;
					bodies.add(new BodySpec(id(s, bodies.size()), luna ? "Luna" : name + " I",
							Kind.MOON, planetIndex, moonMass, moonRadius, moonOrbit,
							Math.toRadians(5.145), random.nextDouble(Math.PI * 2.0), random.nextLong()));
				}
			}
			double baseX = galaxy * 2_500_000.0;
			out.add(new SystemSpec(s, galaxy, s == 0 ? "Sol system" : "System " + s,
					s == 0 ? 0 : baseX + random.nextDouble(-30_000, 30_000),
					s == 0 ? 0 : random.nextDouble(-800, 800),
					s == 0 ? 0 : random.nextDouble(-30_000, 30_000), bodies));
		}
		// Each pass rewrites the output of the one before, and revision N applies every pass up to
		// N; revision 1 keeps the base generation.
		if (revision >= 2) for (int s = 1; s < out.size(); s++) out.set(s, CelestialDiversity.vary(out.get(s)));
		if (revision >= 3) out.set(0, StarterSystem.generate(seed, out.getFirst()));
		if (revision >= 4) for (int s = 0; s < out.size(); s++) out.set(s, SeededArchitecture.generate(seed, out.get(s)));
		if (revision >= 5) for (int s = 0; s < out.size(); s++) out.set(s, ProceduralOrbits.generate(seed, out.get(s)));
		return new UniverseCatalog(seed, revision, out);
	}

	private static long id(int system, int body) {
		// Bit 48 is a flag, the system sits from bit 32 and the body index fills the low bits;
		// id(1, 3) is 0x1000100000003.
		return 0x1000000000000L | ((long) system << 32) | body;
	}

	public long count(Kind kind) {
		// Counts only the stored systems, not procedurally addressed ones.
		return systems.stream().flatMap(s -> s.bodies.stream()).filter(b -> b.kind == kind).count();
	}
}
