/*
 * Per-level saved data that keeps serialized stellar creatures keyed by UUID and a set of native
 * UUIDs that have been generated at least once. remember snapshots a live mob into a tag and marks
 * the store dirty only when the tag changed. restore turns those tags back into entities once per
 * store instance, and remove drops a saved creature. Comparing the two collections shows whether a
 * native may still appear: it is available if it was never generated or is still saved, and absent
 * once generated but no longer saved.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved stellar megafauna and the set of natives that have already been generated once. */
public final class StellarLifeStore extends SavedData {
	/**
	 * Insertion-ordered, so save writes and restore loads creatures in the order they were first
	 * remembered.
	 */
	private final Map<UUID, CompoundTag> creatures = new LinkedHashMap<>();
	/**
	 * Not persisted, so it starts false in each new instance and restore runs once per loaded
	 * store.
	 */
	private boolean restored;
	private final Set<UUID> nativeCreated = new HashSet<>();

	/**
	 * Returns true only on the first call for an id and marks the store dirty then; later calls
	 * return false without dirtying.
	 */
	public boolean firstNative(UUID id) {
		boolean first = nativeCreated.add(id);
		if (first) setDirty();
		return first;
	}
	public boolean nativeAvailable(UUID id) {
		return !nativeCreated.contains(id) || creatures.containsKey(id);
	}
	public Set<UUID> absentNatives() {
		HashSet<UUID> absent = new HashSet<>(nativeCreated);
		absent.removeAll(creatures.keySet());
		return absent;
	}

	public static StellarLifeStore get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new Factory<>(StellarLifeStore::new,
				StellarLifeStore::load), "stellar_spectacle_life_v2");
	}

	private static StellarLifeStore load(CompoundTag tag, HolderLookup.Provider registry) {
		StellarLifeStore store = new StellarLifeStore();
		// Type 10 selects compound tags; entries without a UUID are dropped.
		for (Tag raw : tag.getList("Creatures", 10)) {
			CompoundTag creature = (CompoundTag) raw;
			if (creature.hasUUID("UUID")) store.creatures.put(creature.getUUID("UUID"), creature.copy());
		}
		// Type 8 selects string tags, each parsed back into a UUID.
		for (Tag raw : tag.getList("NativeCreated", 8)) store.nativeCreated.add(UUID.fromString(raw.getAsString()));
		return store;
	}

	public void restore(ServerLevel level, Map<UUID, Mob> into) {
		if (restored) return;
		restored = true;
		for (Map.Entry<UUID, CompoundTag> entry : creatures.entrySet()) {
			// Mobs already present in the target map are kept and not loaded a second time.
			if (into.containsKey(entry.getKey())) continue;
			Entity entity = EntityType.loadEntityRecursive(entry.getValue(), level, created -> created);
			// Only whale and planet-eater entities enter the map; any other loaded type is
			// discarded.
			if (entity instanceof StellarSpaceWhaleEntity || entity instanceof PlanetEaterEntity)
				into.put(entry.getKey(), (Mob) entity);
		}
	}

	public void remember(Mob mob) {
		CompoundTag tag = new CompoundTag();
		mob.saveWithoutId(tag);
		// saveWithoutId leaves out the type id, so it is added here; loadEntityRecursive in
		// restore reads it to choose which entity to create.
		tag.putString("id", BuiltInRegistries.ENTITY_TYPE
				.getKey(mob.getType()).toString());
		// An equal tag skips the write, so an unchanged mob does not mark the store dirty on every
		// call.
		if (!tag.equals(creatures.get(mob.getUUID()))) {
			creatures.put(mob.getUUID(), tag);
			setDirty();
		}
	}

	public void remove(UUID id) {
		if (creatures.remove(id) != null) setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registry) {
		ListTag list = new ListTag();
		creatures.values().forEach(creature -> list.add(creature.copy()));
		tag.put("Creatures", list);
		ListTag generated = new ListTag();
		nativeCreated.forEach(id -> generated.add(StringTag.valueOf(id.toString())));
		tag.put("NativeCreated", generated);
		return tag;
	}
}
