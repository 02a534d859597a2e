/*
 * Builds, resolves and refreshes the NBT scan tags kept for discovered asteroids, comets and
 * meteoroids. scan creates a tag from a catalog target, and resolve finds the live target again
 * from a stored tag. refresh rewrites the tag's position and the player's distance and direction
 * to it, then describeOrigin turns the stored RockOrigin into display text. tracking runs that
 * chain on a copy of the player's tracked record, while restore replays saved asteroid scans into
 * MeteorCatalog once per DiscoveryData revision.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.RockOrigin;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class RockDiscovery {
	/**
	 * Revision of each DiscoveryData last replayed by restore; a data object not seen before gives
	 * null, which does not match, so it is replayed. Weak keys let an entry go once its
	 * DiscoveryData is no longer referenced elsewhere.
	 */
	private static final Map<DiscoveryData, Long> RESTORED = new WeakHashMap<>();

	public static final String TRACKED = "StellarTrackedRock";

	public static void restore(UniverseSavedData universe, DiscoveryData discoveries) {
		if (Objects.equals(RESTORED.get(discoveries), discoveries.revision()))
			return;
		for (CompoundTag record : discoveries.records())
			if (record.getString("Category").equals("asteroid")) {
				CompoundTag scan = record.getCompound("Scan");
				// Only scans that stored a RockId are remembered; seed-only scans are left for
				// resolve to find by seed.
				if (scan.contains("RockId"))
					MeteorCatalog.remember(universe, scan.getInt("System"), scan.getLong("RockId"), scan.getLong("Seed"));
			}
		RESTORED.put(discoveries, discoveries.revision());
	}

	public static CompoundTag scan(UniverseSavedData data, AsteroidCatalog.Target rock) {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Celestial", true);
		tag.putString("Id", DiscoveryData.asteroid(rock.seed()));
		tag.putString("Category", "asteroid");
		tag.putString("Name", RockOrigin.name(rock.seed()));
		tag.putLong("Seed", rock.seed());
		// Positive ids are impact fragments looked up in the system's impact record and negative
		// ids are natural rocks rebuilt from system and id. Id 0, or a fragment no longer present,
		// gives RockOrigin.UNKNOWN.
		CelestialImpacts.Fragment fragment = rock.id() > 0 ? data.impacts(rock.system()).fragment(rock.id()) : null;
		RockOrigin origin = rock.id() < 0 ? RockOrigin.natural(rock.system(), rock.id()) : fragment == null ? RockOrigin.UNKNOWN : fragment.origin();
		tag.put("RockOrigin", origin.save());
		// The comet test runs first, so an icy rock whose origin is a stream is labelled comet,
		// not meteoroid.
		tag.putString("BodyType", MeteorField.comet(rock.seed(), rock.material().fraction(ImpactMaterial.Element.ICE)) ? "comet"
				: origin.kind().equals("stream") ? "meteoroid"
						: "asteroid");
		location(data, rock, tag, 0);
		return tag;
	}

	private static void location(UniverseSavedData data, AsteroidCatalog.Target rock, CompoundTag tag, double age) {
		tag.putLong("RockId", rock.id());
		tag.putInt("System", rock.system());
		tag.putString("SystemName", data.catalog().system(rock.system()).name());
		// Radius and speed are scaled by the world's blocks-per-AU factor; radius is also divided
		// by a fixed constant.
		tag.putDouble("Radius", rock.radius() * StellarSizes.blocksPerAU(data.hugeWorld()) / 4.508364648312666E06);
		Vec3 point = rock.position(age);
		tag.putDouble("X", point.x);
		tag.putDouble("Y", point.y);
		tag.putDouble("Z", point.z);
		tag.putDouble("Speed", CollisionPhysics.velocity(rock.state()).length() * StellarSizes.blocksPerAU(data.hugeWorld()));
		tag.putString("LiveStatus", "Located");
	}

	/**
	 * Returns null for a system index outside 0..MAX_SYSTEM. A scan with a RockId is looked up by
	 * id and seed; otherwise the first target in the system whose seed matches wins, or null when
	 * none does.
	 */
	public static AsteroidCatalog.Target resolve(UniverseSavedData data, CompoundTag scan) {
		int system = scan.getInt("System");
		if (system < 0 || system > UniverseCatalog.MAX_SYSTEM)
			return null;
		if (scan.contains("RockId"))
			return AsteroidCatalog.find(data, system, scan.getLong("RockId"), scan.getLong("Seed"));
		for (AsteroidCatalog.Target rock : AsteroidCatalog.targets(data, system))
			if (rock.seed() == scan.getLong("Seed"))
				return rock;
		return null;
	}

	public static void refresh(ServerPlayer p, CompoundTag scan) {
		UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
		AsteroidCatalog.Target rock = resolve(data, scan);
		double age = data.age(p.serverLevel().getGameTime());
		if (rock != null) {
			// Scans saved without RockOrigin get it and BodyType filled in from a freshly built
			// tag; the rest of that tag is discarded.
			if (!scan.contains("RockOrigin")) {
				CompoundTag newScan = scan(data, rock);
				scan.put("RockOrigin", newScan.getCompound("RockOrigin"));
				scan.putString("BodyType", newScan.getString("BodyType"));
			}
			location(data, rock, scan, age);
			int here = UniverseTravel.system(p);
			// Offset from the player's system centre to the rock's: centre position difference
			// plus centre velocity difference times age, so the centres drift apart linearly.
			Vec3 offset = CollisionPhysics.position(data.center(rock.system())).subtract(CollisionPhysics.position(data.center(here)));
			offset = offset.add(CollisionPhysics.velocity(data.center(rock.system())).subtract(CollisionPhysics.velocity(data.center(here))).scale(age));
			// Rock position relative to the observer in the player's system frame; its length in
			// blocks is Distance and its unit vector the pointing direction.
			Vec3 delta = offset.add(rock.position(age)).subtract(UniverseTravel.observer(p));
			scan.putDouble("Distance", delta.length() * StellarSizes.blocksPerAU(data.hugeWorld()));
			Vec3 direction = OrbitalField.unit(delta);
			scan.putDouble("Dx", direction.x);
			scan.putDouble("Dy", direction.y);
			scan.putDouble("Dz", direction.z);
		} else {
			// A lost body is final for id-based scans but may turn up again for seed-only ones.
			// Stale distance and direction keys are dropped so no old pointer is shown.
			scan.putString("LiveStatus", scan.contains("RockId") ? "No surviving body" : "Rescan to locate");
			scan.remove("Distance");
			scan.remove("Dx");
			scan.remove("Dy");
			scan.remove("Dz");
		}
		describeOrigin(data, DiscoveryData.get(p), scan);
	}

	public static void describeOrigin(UniverseSavedData data, DiscoveryData discoveries, CompoundTag scan) {
		RockOrigin o = RockOrigin.load(scan.getCompound("RockOrigin"));
		String place = "Unknown";
		// The catalog system name is used while the star keeps its default name, otherwise "<star
		// name> system". A valid body index adds a prefix, e.g. a belt around body 2 reads
		// "Original asteroid belt: <body 2 name> / <system name>".
		if (o.system() >= 0 && o.system() <= UniverseCatalog.MAX_SYSTEM) {
			UniverseCatalog.SystemSpec system = data.catalog().system(o.system());
			UniverseCatalog.BodySpec star = system.bodies().getFirst();
			String name = discoveries.name(DiscoveryData.body(star.id()), star.name());
			place = name.equals(star.name()) ? system.name() : name + " system";
			if (o.body() >= 0 && o.body() < system.bodies().size()) {
				UniverseCatalog.BodySpec b = system.bodies().get(o.body());
				place = discoveries.name(DiscoveryData.body(b.id()), b.name()) + " / " + place;
			}
		}
		String description = switch (o.kind()) {
		case "ring" -> "Original planetary ring: " + place;
		case "belt" -> "Original asteroid belt: " + place;
		case "stream" -> "Original meteor stream: " + place;
		case "launch" -> "Artificially launched in " + place;
		case "impact" -> "Collision debris in " + place;
		case "stellar_remnant" -> "Disrupted star: " + place;
		default -> "Unknown";
		};
		scan.putString("OriginDescription", description);
		// Source keys are written only for non-empty ids; an existing SourceA or SourceB is
		// otherwise left as it is.
		if (!o.sourceA().isEmpty())
			scan.putString("SourceA", sourceName(data, discoveries, o.system(), o.sourceA()));
		if (!o.sourceB().isEmpty())
			scan.putString("SourceB", sourceName(data, discoveries, o.system(), o.sourceB()));
	}

	private static String sourceName(UniverseSavedData data, DiscoveryData discoveries, int system, String id) {
		String fallback = id;
		// For "asteroid:<hex>" the 9-character prefix is cut off and the rest read as an unsigned
		// hex seed for the generated name; unparseable hex keeps the raw id. Other ids are matched
		// against the origin system's body keys.
		if (id.startsWith("asteroid:")) {
			try {
				fallback = RockOrigin.name(Long.parseUnsignedLong(id.substring(9), 16));
			} catch (NumberFormatException ignored) {
			}
		} else if (system >= 0) {
			for (UniverseCatalog.BodySpec body : data.catalog().system(system).bodies())
				if (DiscoveryData.body(body.id()).equals(id)) {
					fallback = body.name();
					break;
				}
		}
		return discoveries.name(id, fallback);
	}

	public static CompoundTag tracking(ServerPlayer p) {
		CompoundTag record = DiscoveryData.get(p).record(p.getPersistentData().getString(TRACKED));
		if (!record.getString("Category").equals("asteroid"))
			return new CompoundTag();
		// Refreshes a copy so the stored record is untouched, then puts the record's own Name back
		// over the scan's.
		CompoundTag scan = record.getCompound("Scan").copy();
		refresh(p, scan);
		scan.putString("Name", record.getString("Name"));
		return scan;
	}

	private RockDiscovery() {
	}
}
