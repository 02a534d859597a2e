/*
 * Gathers the rock shards the client currently holds (belt, meteors, ring asteroids, impact
 * debris) and turns a shard, or a saved id and seed pair, into a Target at the position the
 * renderers use. resolve lets a locked target be found again after its shard drops out of the
 * replicated lists, rebuilding meteors from their field when needed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.UniverseCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Client rock population and track recovery shared by telescope systems. */
final class TelescopeRocks {
	record Target(long id, long seed, double radius, Vec3 position, int color) {}

	/** Collects only the rocks this client currently perceives in the active system. */
	static List<ImpactPacket.Shard> candidates(Vec3 observer) {
		ArrayList<ImpactPacket.Shard> out = new ArrayList<>(ClientAsteroidBelt.shards());
		out.addAll(ClientMeteors.shards(observer));
		out.addAll(ClientRingAsteroids.shards(observer));
		out.addAll(ClientImpacts.shards());
		return out;
	}

	/** Finds a rock by stable terrain seed first, then falls back to its current perceived state. */
	static Target resolve(long id, long seed, Vec3 observer) {
		// Impact shards match on seed alone, because this check runs before any id test.
		for (ImpactPacket.Shard s : ClientImpacts.shards()) if (s.terrainSeed() == seed) return target(s);
		// Past the impact shards, non-negative ids are not found. A negative id whose belt slot
		// (-id - 1, so id -1 maps to index 0) is marked removed is also dropped.
		if (id >= 0L || ClientAsteroidBelt.removed(
				ClientUniverse.system(), (int) (-id - 1L))) return null;
		for (ImpactPacket.Shard s : MeteorField.meteor(id)
				? ClientMeteors.shards(observer) : ClientAsteroidBelt.shards()) {
			if (s.id() == id && s.terrainSeed() == seed) return target(s);
		}
		// Ring asteroids are resolved only through ClientRingAsteroids, and if that fails the
		// later meteor rebuild is not tried.
		if (RingAsteroids.contains(id)) return ClientRingAsteroids.resolve(id, seed);
		if (!MeteorField.meteor(id)) return null;

		// A meteor missing from the live list is rebuilt from its field. The body index must be in
		// range, the body must be alive, and the rock seed must match before its position is
		// recomputed at ClientImpacts.time().
		int body = MeteorField.body(id);
		UniverseCatalog c = ClientUniverse.catalog();
		if (body >= c.system(ClientUniverse.system()).bodies().size() ||
				!ImpactRuntime.alive(ClientUniverse.system(), body)) return null;
		MeteorField.Rock r = MeteorField.field(c, ClientUniverse.system(), body,
				ClientHugeWorld.enabled()).rocks().get(MeteorField.index(id));
		if (r.seed() != seed) return null;
		OrbitalGravity.State a = CollisionPhysics.state(1.0, ClientUniverse.body(body),
				ClientUniverse.bodyVelocity(body));
		return new Target(id, seed, r.radius() / 4.508364648312666E06,
				CollisionPhysics.position(r.state(a, ClientImpacts.time())), r.material().color());
	}

	/** Applies the same dynamic transform the renderers draw for a replicated rock record. */
	static Target target(ImpactPacket.Shard s) {
		// The order of the checks matters: ring and meteor ids are tested before the sign check,
		// so negative ids of those kinds never reach the belt position.
		return new Target(s.id(), s.terrainSeed(), s.radius(),
				RingAsteroids.contains(s.id())
						? ClientRingAsteroids.position(s, ClientImpacts.time())
						: MeteorField.meteor(s.id()) ? ClientMeteors.position(s)
								: s.id() < 0L
										? ClientAsteroidBelt.position(s) : ClientImpacts.position(s), s.color());
	}

	private TelescopeRocks() {}
}
