/*
 * Runs the server-side universe simulation once per level tick and streams its state to players.
 * tick collects the star systems that need work: system 0, systems of occupied planets, each
 * player's system (unless the player is far out in transit), and systems holding autonomous ships.
 * It runs meteor contacts for them, then advances the saved orbital data. In the huge-world format
 * it hands off to that runtime; otherwise it feeds physics velocity changes of sun, moon and
 * planet sub-levels back as orbital impulses, evacuates players from destroyed planets, loads
 * wanted planets and unloads idle ones. send is called every fourth tick and throttles heavy
 * payloads through per-player static maps that forget and reset clear.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.SleepTimeController;
import com.obrolio.stellarascent.network.AsteroidBeltPacket;
import com.obrolio.stellarascent.network.FlightSpeedScrollPacket;
import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.network.ImpactScarsPacket;
import com.obrolio.stellarascent.network.ObjectStaffPacket;
import com.obrolio.stellarascent.network.UniversePacket;
import com.obrolio.stellarascent.physics.AutonomousShips;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.portal.CelestialPortals;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class UniverseService {
	/**
	 * A system id paired with its belt revision; record equality lets send skip the belt packet
	 * unless either value differs from what this player last received.
	 */
	private record BeltVersion(int system, long revision) {
	}

	/**
	 * Game tick at which each planet id was last wanted; unloading picks the oldest entry first.
	 */
	private static final Map<Integer, Long> LAST_USED = new HashMap<>();
	/**
	 * The previous value returned by put is compared with the new one, so a change of system is
	 * detected and recorded in one step.
	 */
	private static final Map<UUID, Integer> SENT_SYSTEM = new HashMap<>();
	private static final Map<UUID, Integer> SENT_PLANET = new HashMap<>();
	/**
	 * Tick of the last heavy send per player, which spaces full snapshots at least four ticks
	 * apart.
	 */
	private static final Map<UUID, Long> SENT_FULL_TICK = new HashMap<>();
	/**
	 * Keyed weakly by the player object rather than its UUID, so entries can drop once the player
	 * object is collected; forget does not touch this map.
	 */
	private static final Map<ServerPlayer, BeltVersion> SENT_BELTS = new WeakHashMap<>();

	private UniverseService() {
	}

	public static void tick(ServerLevel level) {
		UniverseSavedData data = UniverseSavedData.get(level);
		UniverseRegistry.configure(data.seed(), data.catalog().revision());
		Set<Integer> systems = new HashSet<>();
		systems.add(0);
		Set<Integer> active = SceneOrbitalGravity.occupiedPlanets(level);
		for (int id : active)
			systems.add(UniverseRegistry.entry(id).system());
		for (ServerPlayer player : level.players()) {
			int system = UniverseTravel.system(player);
			// The bound is twice the system's travel bounds and is compared squared to avoid a
			// square root. With bounds 100 the limit is 200, so a transiting observer 150 out
			// keeps its system simulated and one 250 out does not.
			double limit = data.travelBounds(system) * 2.0;
			if (!UniverseTravel.transit(player) || UniverseTravel.observer(player).lengthSqr() <= limit * limit)
				systems.add(system);
		}
		systems.addAll(AutonomousShips.systems(level));
		for (int system : systems)
			MeteorCatalog.contacts(data, system, (int) (level.getGameTime() % 20));
		if (level.getGameTime() % 100 == 0)
			for (ServerPlayer player : level.players()) {
				int system = UniverseTravel.system(player);
				Vec3 observer = UniverseTravel.observer(player);
				int[] nearby = data.nearby(system, observer.x, observer.y, observer.z);
				if (nearby.length > 0) {
					// Every 100 ticks one nearby system per player is sampled in rotation: at tick
					// 700 with three neighbours, (700 / 100) % 3 picks index 1. Systems already
					// handled above are skipped.
					int picked = nearby[(int) ((level.getGameTime() / 100) % nearby.length)];
					if (!systems.contains(picked))
						MeteorCatalog.contacts(data, picked);
				}
			}
		// Background impacts and activation are registered before data.tick so the advance covers
		// the same set of systems.
		data.includeBackgroundImpacts(systems);
		data.activate(systems);
		double timeScale = SleepTimeController.timeScale(level.getServer());
		long orbitStart = System.nanoTime();
		// The dragging flag is only true when the huge-world format is on and its dynamics report
		// dragging.
		data.tick(level.getGameTime(),
				HugeWorldFormat.enabled(level) && HugePlanetDynamics.get(level).dragging(), timeScale);
		// The wall-clock nanoseconds spent in the orbital advance are reported together with the
		// time scale used.
		SleepTimeController.orbitalWork(level.getServer(), System.nanoTime() - orbitStart, timeScale);
		AsteroidScenes.tick(level);
		if (HugeWorldFormat.enabled(level)) {
			HugePlanetDynamics.get(level).tick(level);
			HugeWorldRuntime.tick(level);
			SceneOrbitalGravity.publish(level, data);
			if (level.getGameTime() % 4 == 0)
				for (ServerPlayer player : level.players())
					send(player);
			// The huge-world path returns here, skipping sub-level impulses, evacuation and planet
			// loading and unloading, but it still publishes gravity and sends every fourth tick.
			return;
		}
		// Sun and moon sub-levels are bridged into system 0. The sun uses body 0; the moon uses
		// the first body named "Luna" in the first system and stays at body 0 if none is found.
		// Both use a fixed planet scale of 4096.
		for (CelestialSystem.Body kind : new CelestialSystem.Body[] {
				CelestialSystem.Body.SUN, CelestialSystem.Body.MOON
			}) {
			ServerSubLevel sub = CelestialSystem.body(level, kind);
			if (sub != null && !sub.isRemoved()) {
				int body = 0;
				if (kind == CelestialSystem.Body.MOON)
					for (int i = 0; i < data.catalog().systems().getFirst().bodies().size(); i++)
						if (data.catalog().systems().getFirst().bodies().get(i).name().equals("Luna")) {
							body = i;
							break;
						}
				bridgeImpulse(
						sub, 0, body, data.body(0, body).mass(), 4096.0, data);
			}
		}
		for (ServerPlayer player : level.players()) {
			UniverseRegistry.Entry entry = UniverseRegistry.entry(UniverseTravel.planet(player));
			// Players standing on a planet whose body is no longer alive are moved off it; players
			// in transit are left alone.
			if (!UniverseTravel.transit(player) && !ImpactRuntime.alive(entry.system(), entry.body()))
				UniverseTravel.evacuateDestroyed(player);
		}
		// Wanted planets are the occupied ones, planet 0 while its body is alive, and the planet
		// of every player not in transit.
		Set<Integer> desired = new HashSet<>();
		desired.addAll(active);
		UniverseRegistry.Entry home = UniverseRegistry.entry(0);
		if (ImpactRuntime.alive(home.system(), home.body()))
			desired.add(0);
		for (ServerPlayer player : level.players())
			if (!UniverseTravel.transit(player))
				desired.add(UniverseTravel.planet(player));
		for (int planet : desired) {
			// The timestamp is refreshed before activation, so a planet whose activation fails
			// still counts as recently used.
			LAST_USED.put(planet, level.getGameTime());
			ServerSubLevel sub = PlanetSubLevels.activate(level, planet);
			if (sub == null || sub.isRemoved())
				continue;
			// Every planet except 0 gets the safe lock.
			if (planet != 0)
				CelestialSystem.applySafeLock(sub);
			Vec3 origin = PlanetBodyFrame.origin(sub);
			// The pose is stored from the sub-level before bridgeImpulse runs, because that method
			// reads PlanetMotion's orientation.
			PlanetMotion.setPose(planet, origin.x, origin.y, origin.z, sub.logicalPose().orientation());
			UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
			bridgeImpulse(sub, entry.system(), entry.body(), data.body(entry.system(), entry.body()).mass(),
					entry.scale(),
					data);
		}
		// Gravity is published after all poses and impulses of this tick are in place.
		SceneOrbitalGravity.publish(level, data);
		if (level.getGameTime() % 20 == 0) {
			// Every 20 ticks idle planets are counted and sorted oldest first; ids with no
			// timestamp default to 0 and so come first.
			int inactive = (int) PlanetMotion.activeIds().stream().filter(id -> !desired.contains(id)).count();
			List<Integer> candidates = new ArrayList<>(PlanetMotion.activeIds());
			candidates.sort(Comparator.comparingLong(id -> LAST_USED.getOrDefault(id, 0L)));
			// At most one planet is unloaded per pass, the least recently used first
			for (int id : candidates)
				if (!desired.contains(id) && (inactive > 2 || level.getGameTime() - LAST_USED.getOrDefault(id, 0L) > 200)
						&& PlanetSubLevels.unload(level, id)) {
					// The timestamp is dropped only after a successful unload.
					LAST_USED.remove(id);
					break;
				}
		}
		if (level.getGameTime() % 4 == 0)
			for (ServerPlayer player : level.players())
				send(player);
	}

	/**
	 * Places body 0, or the first moon orbiting the player's planet, in world coordinates. It
	 * takes the body's AU offset from the observer, scales it by blocks per AU over the flight
	 * scene scale, rotates it by the inverse of sceneToCosmic and adds the result to the player's
	 * position. With no matching moon or a zero-mass state, the player's position is returned.
	 */
	public static Vec3 celestial(ServerPlayer player, boolean moon) {
		UniverseRegistry.Entry entry = UniverseRegistry.entry(UniverseTravel.planet(player));
		int system = UniverseTravel.system(player);
		UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
		int body = moon ? -1 : 0;
		if (moon)
			for (int i = 0; i < data.catalog().system(system).bodies().size(); i++) {
				UniverseCatalog.BodySpec spec = data.catalog().system(system).bodies().get(i);
				if (spec.kind() == UniverseCatalog.Kind.MOON && spec.parent() == entry.body()) {
					body = i;
					break;
				}
			}
		if (body < 0)
			return player.position();
		OrbitalGravity.State state = data.bodyNow(system, body, player.serverLevel().getGameTime());
		Vec3 relative = new Vec3(state.x(), state.y(), state.z()).subtract(UniverseTravel.observer(player));
		if (state.mass() == 0.0)
			return player.position();
		double scale = UniverseTravel.flightSceneScale(player);
		Vec3 cosmic = relative.scale(UniverseTravel.blocksPerAU(player) / scale);
		cosmic = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player).conjugate(), cosmic);
		return player.position().add(cosmic);
	}

	/**
	 * Builds a universe packet for a camera on a huge-world surface patch. It returns null without
	 * a frame. The eye position is converted to AU through a surface frame made from the patch,
	 * the anchor, the frame orientation and the planet's current position and spin. Velocity,
	 * transit and drive fields are zero or false.
	 */
	public static UniversePacket cameraSnapshot(ServerLevel level, HugeFramePacket frame, Vec3 sceneEye) {
		if (frame == null)
			return null;
		UniverseSavedData data = UniverseSavedData.get(level);
		UniverseRegistry.Entry planet = UniverseRegistry.entry(frame.planet());
		int system = planet.system();
		long tick = level.getGameTime();
		OrbitalGravity.State own = data.bodyNow(system, planet.body(), tick);
		HugeSurfaceFrame surface = new HugeSurfaceFrame(frame.patch(),
				new Vector3d(frame.anchor().x, frame.anchor().y, frame.anchor().z), frame.orientation(),
				new Vector3d(own.x(), own.y(), own.z()), HugePlanetDynamics.orientation(level, frame.planet(), tick));
		Vector3d cosmic = surface.sceneToAU(new Vector3d(sceneEye.x, sceneEye.y, sceneEye.z));
		Quaterniond orientation = surface.cosmicToScene();
		int count = data.catalog().system(system).bodies().size();
		int[] neighbours = data.nearby(system, cosmic.x, cosmic.y, cosmic.z);
		// Six doubles per entry, position then velocity. The system's own bodies come first and
		// neighbour systems follow: with 5 bodies and 2 neighbours the array holds 42 values, and
		// neighbour 1 starts at offset 36.
		double[] snapshot = new double[(count + neighbours.length) * 6];
		double[] suns = new double[neighbours.length * 6];
		double age = data.age(tick);
		for (int i = 0; i < count + neighbours.length; i++) {
			OrbitalGravity.State state = i < count ? data.bodyNow(system, i, tick)
					: data.location(neighbours[i - count]);
			int target = i * 6;
			// Own bodies come from bodyNow at this tick and are not extrapolated; neighbour
			// locations are pushed forward by velocity times age.
			snapshot[target] = state.x() + (i < count ? 0.0 : state.vx() * age);
			snapshot[target + 1] = state.y() + (i < count ? 0.0 : state.vy() * age);
			snapshot[target + 2] = state.z() + (i < count ? 0.0 : state.vz() * age);
			snapshot[target + 3] = state.vx();
			snapshot[target + 4] = state.vy();
			snapshot[target + 5] = state.vz();
			if (i >= count) {
				// The suns array restarts its index at 0 for neighbours and holds body 0 of each
				// neighbour system.
				OrbitalGravity.State sun = data.bodyNow(neighbours[i - count], 0, tick);
				target = (i - count) * 6;
				suns[target] = sun.x();
				suns[target + 1] = sun.y();
				suns[target + 2] = sun.z();
				suns[target + 3] = sun.vx();
				suns[target + 4] = sun.vy();
				suns[target + 5] = sun.vz();
			}
		}
		return new UniversePacket(data.seed(), data.catalog().revision(), system, frame.planet(), false, false, tick,
				cosmic.x, cosmic.y, cosmic.z, 0.0, 0.0, 0.0, orientation.x, orientation.y, orientation.z,
				orientation.w, snapshot, neighbours, suns, 0.0, 0.0, data.seconds() + age, data.timeScale());
	}

	/**
	 * Sends nothing until the registry has a catalog. Every call sends the light packet. A heavy
	 * call also fills the body and neighbour snapshots and follows with atmosphere, impact, belt
	 * and galactic packets. It is heavy when four or more ticks have passed since the last heavy
	 * call or when the player's system or planet changed.
	 */
	public static void send(ServerPlayer player) {
		if (UniverseRegistry.catalog() == null)
			return;
		UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
		int system = UniverseTravel.system(player);
		UniverseCatalog.SystemSpec catalog = data.catalog().system(system);
		boolean changed = !Objects.equals(SENT_SYSTEM.put(player.getUUID(), system), system);
		boolean planetChanged = !Objects.equals(SENT_PLANET.put(player.getUUID(), UniverseTravel.planet(player)),
				UniverseTravel.planet(player));
		long tick = player.serverLevel().getGameTime();
		// The default is half of Long.MIN_VALUE so tick minus it stays positive and the first call
		// is heavy; subtracting Long.MIN_VALUE itself would overflow to a negative value.
		long last = SENT_FULL_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
		boolean heavy = tick - last >= 4 || changed || planetChanged;
		if (heavy)
			SENT_FULL_TICK.put(player.getUUID(), tick);
		Vec3 observer = UniverseTravel.observer(player);
		// Light calls carry empty arrays, so the client receives only observer, orientation and
		// timing.
		int[] nearby = heavy ? data.nearby(system, observer.x, observer.y, observer.z) : new int[0];
		double[] snapshot = new double[heavy ? (catalog.bodies().size() + nearby.length) * 6 : 0];
		double[] suns = new double[nearby.length * 6];
		double age = data.age(tick);
		for (int i = 0; heavy && i < catalog.bodies().size(); i++) {
			OrbitalGravity.State state = data.body(system, i);
			int target = i * 6;
			// Unlike cameraSnapshot, stored body states are extrapolated here by velocity times
			// age.
			snapshot[target] = state.x() + state.vx() * age;
			snapshot[target + 1] = state.y() + state.vy() * age;
			snapshot[target + 2] = state.z() + state.vz() * age;
			snapshot[target + 3] = state.vx();
			snapshot[target + 4] = state.vy();
			snapshot[target + 5] = state.vz();
		}
		for (int i = 0; heavy && i < nearby.length; i++) {
			OrbitalGravity.State state = data.location(nearby[i]);
			// Neighbour entries follow the catalog bodies in the same six-value layout.
			int target = (catalog.bodies().size() + i) * 6;
			snapshot[target] = state.x() + state.vx() * age;
			snapshot[target + 1] = state.y() + state.vy() * age;
			snapshot[target + 2] = state.z() + state.vz() * age;
			snapshot[target + 3] = state.vx();
			snapshot[target + 4] = state.vy();
			snapshot[target + 5] = state.vz();
			OrbitalGravity.State sun = data.bodyNow(nearby[i], 0, tick);
			target = i * 6;
			suns[target] = sun.x();
			suns[target + 1] = sun.y();
			suns[target + 2] = sun.z();
			suns[target + 3] = sun.vx();
			suns[target + 4] = sun.vy();
			suns[target + 5] = sun.vz();
		}
		Quaterniond orientation = UniverseTravel.sceneToCosmic(player).conjugate();
		// In transit the ship velocity is sent; on the ground it is the transport velocity from
		// the huge-world runtime.
		Vec3 velocity = UniverseTravel.transit(player) ? UniverseTravel.velocity(player)
				: HugeWorldRuntime.transportVelocity(player);
		PacketDistributor.sendToPlayer(player,
				new UniversePacket(data.seed(), data.catalog().revision(), system,
						UniverseTravel.planet(player), UniverseTravel.transit(player),
						UniverseTravel.entering(player), tick,
						observer.x, observer.y, observer.z, velocity.x, velocity.y, velocity.z,
						orientation.x, orientation.y, orientation.z, orientation.w, snapshot, nearby, suns,
						UniverseTravel.driveDistance(player), UniverseTravel.driveSeconds(player),
						data.seconds() + age, data.timeScale(), GalaxyCoordinates.wire(data.seed(), system, nearby),
						data.clearWeatherUntil(), data.strongWindUntil(UniverseTravel.planet(player)),
						data.acidRainUntil(UniverseTravel.planet(player))));
		if (heavy) {
			TerraformAtmospheres.get(player.serverLevel()).send(player);
			sendImpacts(player, data, system, nearby, age);
			if (HugeWorldFormat.enabled(player.serverLevel()))
				HugePlanetDynamics.get(player.serverLevel()).send(player);
			BeltVersion belt = new BeltVersion(system, data.beltRevision(system));
			// The first comparison is against null and never matches, so each player gets the belt
			// once and again only when the system or revision changes.
			if (!belt.equals(SENT_BELTS.get(player))) {
				PacketDistributor.sendToPlayer(player,
						new AsteroidBeltPacket(system, data.removedBeltRocks(system)));
				SENT_BELTS.put(player, belt);
			}
			OrbitalGravity.State center = data.location(system);
			List<GalacticPacket.Hole> holes = new ArrayList<>();
			// The observer's absolute position is the system center plus its system-relative
			// offset, which is what the galactic query expects.
			Vec3 cosmicObserver = CollisionPhysics.position(center).add(observer);
			// At most 512 holes are sent, local remnants first. Galactic ones are shifted into the
			// system's moving frame by subtracting the center's position, the center's velocity
			// times age, and the center's velocity from their own.
			for (GalacticState.Hole hole : StellarRemnants.local(data, system, tick))
				if (holes.size() < 512)
					holes.add(new GalacticPacket.Hole(hole.galaxy(), hole.position(), hole.velocity(), hole.mass()));
			for (GalacticState.Hole hole : data.galactic().visible(cosmicObserver, data.seconds() + age))
				if (holes.size() < 512)
					holes.add(new GalacticPacket.Hole(hole.galaxy(),
							hole.position().subtract(CollisionPhysics.position(center))
									.subtract(CollisionPhysics.velocity(center).scale(age)),
							hole.velocity().subtract(CollisionPhysics.velocity(center)), hole.mass()));
			PacketDistributor.sendToPlayer(player, new GalacticPacket(system, tick, data.galactic().epoch(),
					data.seconds() + age, holes));
		}
	}

	/**
	 * Sends one impact-scar packet followed by paged impact packets. Fragments of this system are
	 * extrapolated by age. Live flashes from every impact system are shifted by the offset between
	 * system centers, and the flares are capped to the 32 most energetic. Craters are kept only on
	 * registered bodies that are still alive.
	 */
	private static void sendImpacts(ServerPlayer player, UniverseSavedData data, int system, int[] nearby, double age) {
		List<ImpactPacket.Shard> shards = new ArrayList<>();
		for (CelestialImpacts.Fragment fragment : data.impacts(system).fragments())
			shards.add(new ImpactPacket.Shard(fragment.id(), fragment.radius(),
					CollisionPhysics.position(fragment.state()).add(CollisionPhysics.velocity(fragment.state()).scale(age)),
					CollisionPhysics.velocity(fragment.state()), fragment.material().color(), fragment.moonlet(),
					fragment.born(), fragment.terrainSeed()));
		List<ImpactPacket.Flare> flares = new ArrayList<>();
		OrbitalGravity.State center = data.location(system);
		for (int localSystem : data.impactSystems()) {
			// Systems with no flash still inside its lifetime are skipped before their center is
			// looked up.
			if (data.impacts(localSystem).flashes().stream().noneMatch(current -> data.seconds() + age - current.time() < ImpactVisuals.lifetime(current.catastrophic())))
				continue;
			OrbitalGravity.State localCenter = data.location(localSystem);
			Vec3 offset = new Vec3(localCenter.x() - center.x(), localCenter.y() - center.y(),
					localCenter.z() - center.z());
			for (CelestialImpacts.Flash flash : data.impacts(localSystem).flashes())
				if (data.seconds() + age - flash.time() < ImpactVisuals.lifetime(flash.catastrophic()))
					flares.add(new ImpactPacket.Flare(((long) localSystem << 32) ^ flash.id(), flash.time(), flash.position().add(offset),
							flash.velocity(), flash.radius(), flash.energy(), flash.catastrophic(), flash.targetA(),
							flash.targetB()));
		}
		flares.sort(Comparator.comparingDouble(ImpactPacket.Flare::energy).reversed());
		if (flares.size() > 32)
			flares.subList(32, flares.size()).clear();
		// A neighbour system is reported destroyed when its body 0 is no longer alive.
		int[] destroyed = Arrays.stream(nearby).filter(id -> !ImpactRuntime.alive(id, 0)).toArray();
		List<ImpactScarsPacket.Scar> scars = new ArrayList<>();
		Map<Integer, UniverseRegistry.Entry> planets = new HashMap<>();
		for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(system))
			planets.put(entry.body(), entry);
		for (CelestialImpacts.Crater crater : data.impacts(system).craters()) {
			UniverseRegistry.Entry entry = planets.get(crater.body());
			if (entry == null || !ImpactRuntime.alive(system, crater.body()))
				continue;
			scars.add(new ImpactScarsPacket.Scar(entry.planet(),
					ImpactCrater.of(crater, HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent())));
		}
		// Scars on the player's current planet sort first, then the newest by birth time; the list
		// is capped at 256.
		scars.sort(Comparator
				.comparingInt((ImpactScarsPacket.Scar scar) -> scar.planet() == UniverseTravel.planet(player) ? 0 : 1)
				.thenComparing(Comparator.comparingDouble(
						(ImpactScarsPacket.Scar scar) -> scar.shape().born()).reversed()));
		if (scars.size() > 256)
			scars.subList(256, scars.size()).clear();
		PacketDistributor.sendToPlayer(player, new ImpactScarsPacket(system, scars));
		for (ImpactPacket packet : ImpactPacket.pages(system, player.serverLevel().getGameTime(),
				data.seconds() + age, data.impactBodies(system), shards, flares, destroyed))
			PacketDistributor.sendToPlayer(player, packet);
	}

	/**
	 * Turns the change in a sub-level's linear velocity since the previous call into an orbital
	 * impulse on the given body. The last velocity is kept in the sub-level's user data tag.
	 * Missing keys read as 0, so the first call sees the whole velocity as change. Non-positive
	 * mass or scale, an invalid handle, non-finite velocity or a null tag return early without
	 * touching the tag.
	 */
	private static void bridgeImpulse(ServerSubLevel physical, int system, int body, double mass, double planetScale,
			UniverseSavedData data) {
		if (mass <= 0.0 || planetScale <= 0.0)
			return;
		RigidBodyHandle handle = RigidBodyHandle.of(physical);
		if (handle == null || !handle.isValid())
			return;
		Vector3d velocity = handle.getLinearVelocity(new Vector3d());
		if (!Double.isFinite(velocity.x) || !Double.isFinite(velocity.y) || !Double.isFinite(velocity.z))
			return;
		CompoundTag tag = physical.getUserDataTag();
		if (tag == null)
			return;
		double dx = velocity.x - tag.getDouble("UniverseLastVX");
		double dy = velocity.y - tag.getDouble("UniverseLastVY");
		double dz = velocity.z - tag.getDouble("UniverseLastVZ");
		tag.putDouble("UniverseLastVX", velocity.x);
		tag.putDouble("UniverseLastVY", velocity.y);
		tag.putDouble("UniverseLastVZ", velocity.z);
		// The baseline is written back before the threshold test, so small drifts are absorbed
		// instead of accumulating into a later impulse.
		physical.setUserDataTag(tag);
		// Squared change under 1e-12 means a speed change under 1e-6, which is ignored.
		if (dx * dx + dy * dy + dz * dz < 1.0e-12)
			return;
		// Scales with mass times planet scale: mass 2 and scale 4096 give 8192 /
		// 4.508364648312666E06, about 0.001817.
		double velocityScale = mass * planetScale / 4.508364648312666E06;
		int id = tag.contains("StellarAscentPlanet") ? tag.getInt("StellarAscentPlanet") : 0;
		// The delta is rotated by the planet's surface-to-cosmic frame composed with the inverse
		// of its PlanetMotion orientation; a tag without a planet id uses planet 0.
		Vector3d cosmic = UniverseFrames.surfaceToCosmic(id, physical.getLevel().getGameTime())
				.mul(PlanetMotion.orientation(id).conjugate()).transform(new Vector3d(dx, dy, dz));
		data.impulse(system, body, cosmic.x * velocityScale, cosmic.y * velocityScale, cosmic.z * velocityScale);
	}

	/**
	 * Dropping these entries makes the next send to a returning player heavy and marks its system
	 * and planet as changed.
	 */
	public static void forget(ServerPlayer player) {
		SENT_SYSTEM.remove(player.getUUID());
		SENT_PLANET.remove(player.getUUID());
		SENT_FULL_TICK.remove(player.getUUID());
	}

	/**
	 * Clears every static cache here and in the related subsystems.
	 */
	public static void reset() {
		FlightSpeedScrollPacket.reset();
		ObjectStaffPacket.reset();
		CelestialPortals.reset();
		LAST_USED.clear();
		SENT_SYSTEM.clear();
		SENT_PLANET.clear();
		SENT_FULL_TICK.clear();
		SENT_BELTS.clear();
		UniverseTravel.reset();
		ImpactRuntime.resetServer();
		SceneOrbitalGravity.reset();
		AsteroidTravel.reset();
	}
}
