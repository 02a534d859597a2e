/*
 * Keeps entities marked as transit corpses floating in cosmic space after a player dies in
 * astronomical flight. Each live corpse has a `Live` entry holding its star-system index, cosmic
 * point and velocity. Every server tick moves that point through the flight gravity field and
 * places the entity in the scene of the nearest viewer in transit. A corpse with no viewer is
 * written as an NBT snapshot to `Store` and unloaded. Every 10 ticks `restore` reloads stored
 * corpses near an observer in transit, or hands them to a planet player whose portal window shows
 * them. The `restoring` flag tells `joined` which additions come from `restore`.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class TransitCorpses {
	/**
	 * Key of the persistent-data boolean that marks an entity as a transit corpse; `resident`
	 * reads it.
	 */
	public static final String TAG = "StellarTransitCorpse";

	/**
	 * In-memory state of a loaded corpse: `point` and `velocity` are cosmic coordinates in system
	 * `system`, and `tick` is the game time they hold for.
	 */
	private static final class Live {
		final Entity entity;
		final int system;
		Vec3 point;
		Vec3 velocity;
		long tick;
		/**
		 * Player whose scene the entity was last placed in; `tracks` compares against it.
		 */
		UUID viewer;
		Live(Entity entity, int system, Vec3 point, Vec3 velocity, long tick) {
			this.entity = entity;
			this.system = system;
			this.point = point;
			this.velocity = velocity;
			this.tick = tick;
		}
	}

	/**
	 * Loaded corpses by entity UUID; insertion order decides the order of updates in `tick`.
	 */
	private static final Map<UUID, Live> live = new LinkedHashMap<>();
	/**
	 * True only while `restore` calls `addFreshEntity`, so `joined` does not cancel that addition.
	 */
	private static boolean restoring;

	/**
	 * Saved NBT snapshot of every known corpse, by UUID, kept even while the entity is loaded;
	 * `joined` treats it as the copy that wins over chunk-saved entities.
	 */
	public static final class Store extends SavedData {
		final Map<UUID, CompoundTag> corpses = new LinkedHashMap<>();

		void remove(UUID id) {
			if (corpses.remove(id) != null) setDirty();
		}

		void put(UUID id, CompoundTag tag) {
			corpses.put(id, tag.copy());
			setDirty();
		}

		/**
		 * One store per level under a fixed data name; callers mostly pass the level of the
		 * entity, but `tick` and `restore` use the overworld.
		 */
		static Store get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(
					new Factory<>(Store::new, Store::load, null),
					"stellar_transit_corpses");
		}

		static Store load(CompoundTag tag, HolderLookup.Provider registries) {
			Store store = new Store();
			for (Tag raw : tag.getList("Corpses", Tag.TAG_COMPOUND)) {
				CompoundTag corpse = (CompoundTag) raw;
				// Skips records with no `Id` or with a non-finite point or velocity; missing
				// coordinate keys read as 0, so they pass.
				if (corpse.hasUUID("Id")
						&& Double.isFinite(TransitCorpses.get(corpse, "").lengthSqr())
						&& Double.isFinite(TransitCorpses.get(corpse, "V").lengthSqr())) {
					store.put(corpse.getUUID("Id"), corpse);
				}
			}
			return store;
		}

		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			ListTag list = new ListTag();
			corpses.values().forEach(t -> list.add(t.copy()));
			tag.put("Corpses", list);
			return tag;
		}
	}

	/**
	 * Reads the marker; an entity without it returns false.
	 */
	public static boolean resident(Entity entity) { return entity.getPersistentData().getBoolean(TAG); }

	/**
	 * Turns the entity back into a normal one: it stops being tracked, its snapshot is dropped and
	 * the marker is cleared.
	 */
	public static void teleported(Entity entity) {
		live.remove(entity.getUUID());
		if (entity.level() instanceof ServerLevel level) Store.get(level).remove(entity.getUUID());
		entity.getPersistentData().remove(TAG);
	}

	/**
	 * Like `created`, but also writes a snapshot right away; nothing happens if the player is not
	 * in transit.
	 */
	public static void adopt(ServerPlayer player, Entity entity) {
		if (created(player, entity)) save(live.get(entity.getUUID()));
	}

	/**
	 * Sends the player into transit at the corpse's point, shifted into the player's system, with
	 * the corpse's velocity; returns false when the corpse is not loaded.
	 */
	public static boolean teleportTo(ServerPlayer player, Entity corpse) {
		Live entry = live.get(corpse.getUUID());
		if (entry == null) return false;
		if (!UniverseTravel.transit(player)) UniverseTravel.depart(player);
		Vec3 point = relative(player.serverLevel(), entry.system,
				UniverseTravel.system(player), entry.point);
		UniverseTravel.storeAsteroidPosition(player, point, entry.velocity);
		UniverseService.send(player);
		return true;
	}

	/** Turns an entity into an astronomical corpse tracked for a player in transit. */
	public static boolean created(ServerPlayer player, Entity entity) {
		// Needs the player in transit, because the corpse takes the player's system, observer
		// point and velocity at this moment.
		if (!UniverseTravel.transit(player)) return false;
		entity.setPos(player.position());
		entity.setDeltaMovement(Vec3.ZERO);
		entity.setNoGravity(true);
		entity.getPersistentData().putBoolean(TAG, true);
		if (entity instanceof NativeCorpseBody body) body.stellarAscent$planetCorpse(true);
		Live entry = new Live(entity, UniverseTravel.system(player), UniverseTravel.observer(player),
				UniverseTravel.velocity(player), player.level().getGameTime());
		entry.viewer = player.getUUID();
		live.put(entity.getUUID(), entry);
		return true;
	}

	/**
	 * HIGH priority lets this cancel a duplicate before lower-priority handlers see the entity.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void joined(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		if (!(entity.level() instanceof ServerLevel level) || !resident(entity)) return;
		// A marked entity loaded from a chunk while a stored snapshot exists is cancelled, since
		// `restore` will bring that UUID back from the snapshot.
		if (event.loadedFromDisk() && !restoring) {
			if (Store.get(level).corpses.containsKey(entity.getUUID())) event.setCanceled(true);
		} else {
			// For any other addition, snapshot the live entry so the store matches the entity that
			// just joined.
			Live entry = live.get(entity.getUUID());
			if (entry != null) save(entry);
		}
	}

	private static void save(Live entry) {
		Entity entity = entry.entity;
		CompoundTag nested = new CompoundTag();
		// Stops without writing when `entity.save` declines to serialise the entity, so the last
		// snapshot stays.
		if (!entity.save(nested)) return;
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", entity.getUUID());
		tag.putInt("System", entry.system);
		put(tag, "", entry.point);
		put(tag, "V", entry.velocity);
		tag.putLong("Tick", entry.tick);
		tag.put("Entity", nested);
		Store.get((ServerLevel) entity.level()).put(entity.getUUID(), tag);
	}

	/** @return true when the removal reason keeps the corpse stored */
	public static boolean removing(Entity entity, Entity.RemovalReason reason) {
		// Non-corpses and client entities return false. A removal that should save (such as
		// unloading) keeps a fresh snapshot; any other reason deletes the stored corpse.
		if (!resident(entity) || !(entity.level() instanceof ServerLevel level)) return false;
		Live entry = live.remove(entity.getUUID());
		if (reason.shouldSave()) {
			if (entry != null) save(entry);
			return true;
		}
		Store.get(level).remove(entity.getUUID());
		return false;
	}

	/**
	 * Returns null for non-corpses, so the caller can keep its usual rule; for a corpse, true only
	 * for its current viewer while that player is in transit in the same level.
	 */
	public static Boolean tracks(Entity entity, ServerPlayer player) {
		if (!resident(entity)) return null;
		Live entry = live.get(entity.getUUID());
		return entry != null && player.getUUID().equals(entry.viewer)
				&& UniverseTravel.transit(player) && player.level() == entity.level();
	}

	/**
	 * Moves a point from system `from` into system `observer` by adding the difference of the two
	 * systems' locations; the same system returns the point unchanged.
	 */
	private static Vec3 relative(ServerLevel level, int from, int observer, Vec3 point) {
		if (from == observer) return point;
		UniverseSavedData data = UniverseSavedData.get(level);
		OrbitalGravity.State fromState = data.location(from), observerState = data.location(observer);
		return point.add(fromState.x() - observerState.x(), fromState.y() - observerState.y(),
				fromState.z() - observerState.z());
	}

	private static ServerPlayer viewer(ServerLevel level, Live entry) {
		ServerPlayer best = null;
		// Nearest player in transit within 128 blocks of the corpse.
		double best2 = 16384.0;
		for (ServerPlayer player : level.players()) {
			if (!UniverseTravel.transit(player)) continue;
			Vec3 observed = relative(level, entry.system, UniverseTravel.system(player), entry.point);
			// The squared AU distance times `blocksPerAU` squared gives squared blocks; for
			// example a gap of 64 blocks gives 4,096, which is under 16,384 and qualifies.
			double d2 = observed.distanceToSqr(UniverseTravel.observer(player))
					* WorldScale.HUGE.blocksPerAU() * WorldScale.HUGE.blocksPerAU();
			if (d2 < best2) {
				best2 = d2;
				best = player;
			}
		}
		return best;
	}

	private static void place(Live entry, ServerPlayer player) {
		Vec3 point = relative(player.serverLevel(), entry.system,
				UniverseTravel.system(player), entry.point);
		// The AU offset from the viewer's observer point is scaled to blocks and divided by the
		// flight scene scale, then added to the player's own position.
		Vec3 offset = point.subtract(UniverseTravel.observer(player))
				.scale(WorldScale.HUGE.blocksPerAU() / UniverseTravel.flightSceneScale(player));
		Vec3 at = player.position().add(offset);
		// Called before `setPos` so the physics lease uses the new spot.
		CabinEntityForces.leaseAt(entry.entity, at);
		entry.entity.setPos(at);
		entry.entity.setDeltaMovement(Vec3.ZERO);
		entry.entity.setNoGravity(true);
		entry.viewer = player.getUUID();
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Transit corpses only exist with the corpse mod present.
		if (!ModList.get().isLoaded("corpse")) return;
		ServerLevel level = event.getServer().overworld();
		if (!HugeWorldFormat.enabled(level)) return;
		for (Live entry : List.copyOf(live.values())) {
			Entity entity = entry.entity;
			// A removed entity stops being tracked; its snapshot stays only if the removal reason
			// says to save it.
			if (entity.isRemoved()) {
				live.remove(entity.getUUID());
				if (!entity.getRemovalReason().shouldSave()) Store.get(level).remove(entity.getUUID());
				continue;
			}
			UniverseSavedData data = UniverseSavedData.get(level);
			Vec3 velocity = entry.velocity;
			Vec3 at = entry.point;
			// Moves the corpse forward by one 0.05 step of the flight field, starting at the game
			// age one step ago, and keeps the result as the new point and velocity.
			OrbitalGravity.State next = data.flightField(entry.system).step(
					new OrbitalGravity.State(0, at.x, at.y, at.z,
							velocity.x, velocity.y, velocity.z),
					data.age(level.getGameTime()) - 0.05, 0.05);
			entry.point = CollisionPhysics.position(next);
			entry.velocity = CollisionPhysics.velocity(next);
			entry.tick = level.getGameTime();
			ServerPlayer player = viewer(level, entry);
			// With no viewer within 128 blocks, the entity is saved and then unloaded; `restore`
			// can bring it back later.
			if (player == null) {
				save(entry);
				live.remove(entity.getUUID());
				entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
				continue;
			}
			place(entry, player);
			// Once every 20 game ticks the snapshot is refreshed, so a crash loses at most about a
			// second of motion.
			if (level.getGameTime() % 20L == 0L) save(entry);
		}
		// Every 10 ticks, bring stored corpses back near observers.
		if (level.getGameTime() % 10L == 0L) restore(level);
	}

	private static void restore(ServerLevel level) {
		Store store = Store.get(level);
		if (store.corpses.isEmpty()) return;
		ArrayList<UUID> ids = new ArrayList<>(store.corpses.keySet());
		// Rotates the list by (time/10 × 32) mod size, so each run starts 32 entries further on;
		// with 40 corpses at time 20, the start moves 64 mod 40 = 24 places.
		Collections.rotate(ids, -Math.floorMod(level.getGameTime() / 10L * 32L, ids.size()));
		int examined = 0, added = 0;
		// Each run stops after 32 examined entries, after 4 additions or after 2 ms, whichever
		// comes first.
		long deadline = System.nanoTime() + 2_000_000L;
		for (UUID id : ids) {
			if (++examined > 32 || added >= 4 || System.nanoTime() > deadline) return;
			// Skips corpses that are already live or already in the level.
			if (live.containsKey(id) || level.getEntity(id) != null) continue;
			CompoundTag tag = store.corpses.get(id);
			Vec3 velocity = get(tag, "V");
			// Moves the stored point forward in a straight line by velocity × elapsed ticks ×
			// 0.05; for example from tick 100 to 140 with velocity (1,0,0) it moves by (2,0,0),
			// and a stored tick in the future adds nothing.
			Vec3 point = get(tag, "").add(velocity.scale(
					Math.max(0L, level.getGameTime() - tag.getLong("Tick")) * 0.05));
			Live probe = new Live(null, tag.getInt("System"), point, velocity, level.getGameTime());
			ServerPlayer observer = viewer(level, probe);
			if (observer != null) {
				// Loads the stored entity, placed at the probe's observer, and registers it in
				// `live` before adding it, so `joined` finds the entry and saves it.
				Entity entity = EntityType.loadEntityRecursive(tag.getCompound("Entity"), level, e -> e);
				if (entity == null) continue;
				Live entry = new Live(entity, probe.system, point, velocity, probe.tick);
				place(entry, observer);
				live.put(id, entry);
				restoring = true;
				boolean accepted;
				try { accepted = level.addFreshEntity(entity); }
				finally { restoring = false; }
				if (accepted) added++;
				else live.remove(id);
				continue;
			}
			// No player in transit nearby: hand the corpse to a player on a planet that sees it.
			for (ServerPlayer planetObserver : level.players()) {
				// Only players on a planet count here; the entry is shown through that player's
				// portal window habitat.
				if (UniverseTravel.transit(planetObserver)) continue;
				HugeWorldRuntime.Habitat candidate = HugeWorldRuntime.portalWindow(
						HugeWorldRuntime.frameId(planetObserver));
				if (candidate == null) continue;
				Vec3 observerPoint = relative(level, probe.system,
						UniverseTravel.system(planetObserver), point);
				Vector3d at = candidate.frame().auToScene(new Vector3d(
						observerPoint.x, observerPoint.y, observerPoint.z));
				// The cosmic point is turned into scene coordinates in the window's frame and must
				// lie within 128 blocks of that player.
				if (planetObserver.position().distanceToSqr(at.x, at.y, at.z) > 16384.0) continue;
				Entity entity = EntityType.loadEntityRecursive(tag.getCompound("Entity"), level, e -> e);
				if (entity == null) break;
				// Removes the marker, so the entity arrives as an ordinary corpse on the planet
				// instead of a transit one.
				entity.getPersistentData().remove(TAG);
				entity.setPos(at.x, at.y, at.z);
				HugeWorldRuntime.Habitat arrival = new HugeWorldRuntime.Habitat(candidate.id(),
						candidate.planet(), candidate.frame(), candidate.scene());
				UniverseRegistry.Entry parent = UniverseRegistry.entry(candidate.planet());
				OrbitalGravity.State gravity = UniverseSavedData.get(level).bodyNow(
						parent.system(), parent.body(), level.getGameTime());
				// Finds the corpse's velocity relative to the planet's rotating frame, then turns
				// it into scene blocks per tick using `blocksPerAU` × 0.05.
				Vec3 relative = OrbitalField.relativeVelocity(
						velocity.subtract(HugeWorldRuntime.transportVelocity(planetObserver)),
						HugeWorldRuntime.frameAngularVelocity(planetObserver),
						observerPoint.subtract(CollisionPhysics.position(gravity)),
						CollisionPhysics.velocity(gravity));
				Vector3d scene = candidate.frame().cosmicToScene().transform(
						new Vector3d(relative.x, relative.y, relative.z))
						.mul(WorldScale.HUGE.blocksPerAU() * 0.05);
				entity.setDeltaMovement(scene.x, scene.y, scene.z);
				NativeCorpses.teleported(entity, arrival);
				restoring = true;
				boolean accepted;
				try { accepted = level.addFreshEntity(entity); }
				finally { restoring = false; }
				if (accepted) {
					store.remove(id);
					added++;
				}
				// Only the first planet player in range is tried; if the addition is refused, the
				// snapshot stays for a later run.
				break;
			}
		}
	}

	/**
	 * HIGHEST priority writes snapshots of every live corpse before other stopping handlers run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void stopping(ServerStoppingEvent event) {
		for (Live entry : List.copyOf(live.values())) save(entry);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		live.clear();
		restoring = false;
	}

	/**
	 * Reads a vector from the keys prefix+X/Y/Z; the empty prefix is the point and "V" is the
	 * velocity.
	 */
	private static Vec3 get(CompoundTag tag, String prefix) {
		return new Vec3(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"), tag.getDouble(prefix + "Z"));
	}

	private static void put(CompoundTag tag, String prefix, Vec3 point) {
		tag.putDouble(prefix + "X", point.x);
		tag.putDouble(prefix + "Y", point.y);
		tag.putDouble(prefix + "Z", point.z);
	}

	private TransitCorpses() {}
}
