/*
 * Draws atmospheric entry glows and comet tails for impact rocks from a snapshot of the current
 * star system taken in the constructor. The snapshot records the star and, for each live body with
 * measurable air pressure, its center, velocity, orientations, climate, radius and reach. wake()
 * first tests a rock head against those air shells and returns a glow whose tail is clipped to the
 * air edge; only when no shell yields a glow does it fall back to a sunlit comet tail.
 * cometSignal() gives comet brightness as seen from an observer distance. validate() and
 * reportValidation() compare the shortcut paths with reference paths, bit for bit, and only run
 * when the validation system property is set.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Client-side atmospheric entry glows and comet tails for impact rocks. */
final class RockTrails {
	/**
	 * Read once from the system property; validate and reportValidation throw unless it is true.
	 */
	private static final boolean VALIDATION = Boolean.getBoolean("stellarascent.hugeClientValidation");
	/**
	 * tail is the world-space end of the streak; comet is true for a vacuum comet tail and false
	 * for an atmospheric glow.
	 */
	record Wake(Vec3 tail, double intensity, boolean comet) {}
	/**
	 * inverse is the conjugate of the orientation at the snapshot tick and next is the orientation
	 * 20 ticks later; units turns world offsets into body-local blocks; reachSquared is in world
	 * units.
	 */
	private record Air(Vec3 center, Vec3 velocity, Quaterniond inverse, Quaterniond next, PlanetEnvironment profile,
			double gravity, double temperature, double radius, double units, double reachSquared) {
		/**
		 * Moves a world point into the body's unrotated frame, then scales it to blocks.
		 */
		Vec3 local(Vec3 p) {return UniverseTravel.rotate(inverse, p.subtract(center)).scale(units);}
		/**
		 * Density comes from altitude above the body radius, so any point below the surface reads
		 * as 0.
		 */
		double density(Vec3 p) {
			Vec3 local = local(p);
			double height = AtmosphericEntry.radius(local) - radius;
			if (height < 0) return 0;
			// Huge worlds pass the body radius to the density model.
			return ClientHugeWorld.enabled()
					? AtmosphereModel.density(profile, gravity, temperature, height, radius)
					: AtmosphereModel.density(profile, gravity, temperature, height);
		}
	}

	private final List<Air> air = new ArrayList<>();
	private final Vec3 star;
	private final double luminosity;
	private final double starRadius;
	/**
	 * Cached at construction, while the reference paths re-read blocksPerAU on every call, so any
	 * change after construction shows up as a validation mismatch.
	 */
	private final double blockUnits = ClientUniverse.blocksPerAU();
	private long validationChecks;
	private long validationSignalShortcuts, validationWakeShortcuts;

	/**
	 * Body 0 is taken as the star, and bodies from index 1 up are atmosphere candidates.
	 */
	RockTrails() {
		UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(ClientUniverse.system());
		UniverseCatalog.BodySpec sun = system.bodies().getFirst();
		star = ClientUniverse.body(0);
		// A dead star gives no light.
		luminosity = ImpactRuntime.alive(system.id(), 0) ? StellarClimate.luminosity(sun) : 0;
		starRadius = StellarSizes.radiusAU(sun, ClientHugeWorld.enabled());
		double tick = ClientUniverse.renderTick();
		for (int i = 1; i < system.bodies().size(); i++) {
			UniverseCatalog.BodySpec spec = system.bodies().get(i);
			PlanetEnvironment profile = PlanetEnvironment.of(spec);
			// Bodies with pressure at or below 1e-6, or no longer alive, get no air entry.
			if (TerraformAtmospheres.pressure(profile) <= 1.0E-6 || !ImpactRuntime.alive(system.id(), i)) continue;
			// Huge worlds use the terrain half extent; otherwise a fixed 192-block radius.
			double radius = ClientHugeWorld.enabled() ? HugeBody.terrain(spec, WorldScale.HUGE).halfExtent() : 192.0;
			// Outside huge worlds, units is a fixed constant divided by the body's runtime radius
			// in blocks, so a smaller body gets more block units per world unit.
			double units = ClientHugeWorld.enabled()
					? ClientUniverse.blocksPerAU()
					: 8.65606012476032E08 / ImpactRuntime.radius(system.id(), i, spec.radiusBlocks());
			Vec3 center = ClientUniverse.body(i);
			double temperature = StellarClimate.temperature(profile, sun, center.distanceTo(star));
			double outer = ClientHugeWorld.enabled()
					? AtmosphereModel.outerAltitude(profile, StellarClimate.gravity(spec), temperature, radius)
					: AtmosphereModel.outerAltitude(profile);
			// reachSquared is 3 times the squared atmosphere top in world units; for example
			// radius 192, outer 64 and units 256 give (256/256)^2 * 3 = 3, a reach of about 1.73.
			air.add(new Air(center, ClientUniverse.bodyVelocity(i),
					HugeBodyRotations.orientation(system, i, tick).conjugate(),
					HugeBodyRotations.orientation(system, i, tick + 20),
					profile, StellarClimate.gravity(spec), temperature, radius, units,
					3 * Math.pow((radius + outer) / units, 2)));
		}
	}

	double cometSignal(ImpactPacket.Shard rock, Vec3 head, double observerDistance) {
		return cometSignal(rock, head, observerDistance, false);
	}

	/**
	 * With reference true, the ring-id and eligibility early outs are skipped and blocksPerAU is
	 * re-read, which gives the baseline that validate compares against.
	 */
	private double cometSignal(ImpactPacket.Shard rock, Vec3 head, double observerDistance, boolean reference) {
		double units = reference ? ClientUniverse.blocksPerAU() : blockUnits;
		if (!reference) {
			// Early outs; the reference path skips them.
			if (RingAsteroids.contains(rock.id())) return 0;
			if (CometEligibility.zeroSignal(
					rock.terrainSeed(), rock.color(), rock.radius() * units, observerDistance)) return 0;
		}
		// Ring rocks never show comet activity.
		if (ClientRingAsteroids.ringRock(rock)) return 0;
		// One specific colour code marks the rock as icy (1), and every other colour gives 0.
		double activity = MeteorPresentation.cometActivity(
				rock.terrainSeed(), rock.color() == 11454417 ? 1 : 0, luminosity, head.distanceTo(star));
		return MeteorPresentation.cometSignal(activity, rock.radius() * units, observerDistance);
	}

	/**
	 * Treats each atmosphere as a sphere of radius reach and tests whether its distance band
	 * overlaps [inner, outer]; for example distance 10, reach 2, inner 11 and outer 15 gives 12 >=
	 * 11 and 8 <= 15, so true.
	 */
	boolean ringMayEnterAtmosphere(Vec3 center, double inner, double outer) {
		for (Air atmosphere : air) {
			double distance = center.distanceTo(atmosphere.center);
			double reach = Math.sqrt(atmosphere.reachSquared);
			if (distance + reach >= inner && distance - reach <= outer) return true;
		}
		return false;
	}

	/**
	 * Clamps each atmosphere center into the box to find the nearest box point, then compares that
	 * squared distance with reachSquared.
	 */
	boolean beltBoundsMayEnterAtmosphere(
			double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		for (Air atmosphere : air) {
			Vec3 p = atmosphere.center;
			double x = Math.max(minX, Math.min(maxX, p.x)) - p.x;
			double y = Math.max(minY, Math.min(maxY, p.y)) - p.y;
			double z = Math.max(minZ, Math.min(maxZ, p.z)) - p.z;
			// Slightly dilate the large-FP shell so no rock surface can touch it unrendered.
			if (!(x * x + y * y + z * z > atmosphere.reachSquared * (1 + 1.0e-10))) return true;
		}
		return false;
	}

	Wake wake(ImpactPacket.Shard rock, Vec3 head) {
		return wake(rock, head, false);
	}

	/**
	 * The first atmosphere in body order whose reach holds the head, with density above 1e-6 and
	 * glow above 0.01, decides the result.
	 */
	private Wake wake(ImpactPacket.Shard rock, Vec3 head, boolean reference) {
		for (Air atmosphere : air) {
			if (head.distanceToSqr(atmosphere.center) > atmosphere.reachSquared) continue;
			double density = atmosphere.density(head);
			if (density <= 1.0E-6) continue;
			Vec3 offset = head.subtract(atmosphere.center);
			Vec3 local = UniverseTravel.rotate(atmosphere.inverse, offset);
			// Surface motion from the body's rotation over the next 20 ticks.
			Vec3 spin = UniverseTravel.rotate(atmosphere.next, local).subtract(offset);
			// Ring rocks follow their orbit; other rocks carry their own velocity.
			Vec3 velocity = ClientRingAsteroids.ringRock(rock)
					? ClientRingAsteroids.velocity(rock, ClientImpacts.time()) : rock.velocity();
			// Airspeed is the rock velocity minus both the body's orbital velocity and its surface
			// spin.
			Vec3 relative = velocity.subtract(atmosphere.velocity).subtract(spin);
			double intensity = MeteorPresentation.entryGlow(density, relative.length() * ClientUniverse.blocksPerAU());
			if (intensity <= 0.01) continue;
			// The tail reaches back along the airspeed, 1.1 times its length.
			Vec3 tail = head.subtract(relative.scale(1.1));
			if (atmosphere.density(tail) <= 1.0e-6) {
				// Bisect to the atmosphere edge so the tail stays inside the air.
				Vec3 outside = tail, inside = head;
				// Twelve halvings narrow the bracket to 1/4096 of the head-to-tail span; inside
				// only ever takes points with density above 1e-6, so the tail stays in the air.
				for (int i = 0; i < 12; i++) {
					Vec3 mid = outside.add(inside).scale(0.5);
					if (atmosphere.density(mid) <= 1.0E-6) outside = mid; else inside = mid;
				}
				tail = inside;
			}
			return new Wake(tail, intensity, false);
		}
		// Reached only when no atmosphere produced a glow.
		if (!reference) {
			// Early outs before the comet activity solve.
			if (RingAsteroids.contains(rock.id())) return null;
			if (CometEligibility.noVacuumWake(
					rock.terrainSeed(), rock.color(), head.distanceTo(star))) return null;
		}
		if (ClientRingAsteroids.ringRock(rock)) return null;
		double ice = rock.color() == 11454417 ? 1 : 0;
		double distance = head.distanceTo(star);
		double activity = MeteorPresentation.cometActivity(rock.terrainSeed(), ice, luminosity, distance);
		// No tail when activity is negligible or the head lies within the star radius.
		if (activity <= 0.001 || distance <= starRadius) return null;
		// Length is capped at 8% of the star distance, with a floor of the larger of 600 rock
		// radii and 1.2% of the distance; for example distance 10 and radius 0.001 give min(0.8,
		// max(0.6, 0.12)) = 0.6, then this is scaled by activity.
		double length = Math.min(distance * .08, Math.max(rock.radius() * 600.0, distance * .012)) * activity;
		return new Wake(MeteorPresentation.cometTail(head, star, length), activity * .55, true);
	}

	/**
	 * Throws when the reference and shortcut results differ in any bit, then counts how often each
	 * shortcut predicate would have fired.
	 */
	void validate(ImpactPacket.Shard rock, Vec3 head, double observerDistance) {
		if (!VALIDATION) throw new IllegalStateException("Fixture only");
		double expected = cometSignal(rock, head, observerDistance, true);
		double actual = cometSignal(rock, head, observerDistance, false);
		Wake expectedWake = wake(rock, head, true);
		Wake actualWake = wake(rock, head, false);
		if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(actual)
				|| !sameWake(expectedWake, actualWake)) {
			throw new IllegalStateException("Comet eligibility changed original signal/wake for " + rock.id());
		}
		validationChecks++;
		if (CometEligibility.zeroSignal(
				rock.terrainSeed(), rock.color(), rock.radius() * ClientUniverse.blocksPerAU(), observerDistance)) {
			validationSignalShortcuts++;
		}
		if (CometEligibility.noVacuumWake(rock.terrainSeed(), rock.color(), head.distanceTo(star))) {
			validationWakeShortcuts++;
		}
	}

	/**
	 * Needs at least one successful validate call before it logs the counts.
	 */
	void reportValidation() {
		if (!VALIDATION || validationChecks == 0)
			throw new IllegalStateException("Comet eligibility proof needs actual frozen candidates");
		StellarAscent.LOGGER.info("COMET ELIGIBILITY LIVE PARITY PASSED: {} actual frozen candidates; " +
						"{} zero-signal and {} no-vacuum-wake predicates; original ring-first signal raw bits " +
						"and complete atmospheric/comet wakes match", validationChecks,
				validationSignalShortcuts, validationWakeShortcuts);
	}

	/**
	 * Null matches only null; raw-bit comparison treats 0.0 and -0.0, or NaNs with different bits,
	 * as different.
	 */
	private static boolean sameWake(Wake expected, Wake actual) {
		if (expected == null || actual == null) return expected == actual;
		return expected.comet == actual.comet
				&& Double.doubleToRawLongBits(expected.intensity) == Double.doubleToRawLongBits(actual.intensity)
				&& Double.doubleToRawLongBits(expected.tail.x) == Double.doubleToRawLongBits(actual.tail.x)
				&& Double.doubleToRawLongBits(expected.tail.y) == Double.doubleToRawLongBits(actual.tail.y)
				&& Double.doubleToRawLongBits(expected.tail.z) == Double.doubleToRawLongBits(actual.tail.z);
	}
}
