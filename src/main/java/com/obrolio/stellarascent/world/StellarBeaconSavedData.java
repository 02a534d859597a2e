/*
 * Keeps, per level, every placed beacon plus three side tables keyed by beacon id: cosmic
 * position, surface point on a planet, and beam axis. Entries keep insertion order, and each
 * mutator calls setDirty so the level writes the data. target() turns a beacon into space
 * coordinates by rotating its surface point with the planet's orientation at the current game
 * time, falling back to the stored cosmic position. Loading a save without the "redstone"
 * PowerSource marker sets legacyPower and loads every beacon inactive; migratePower then stops
 * their beams once.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.joml.Vector3d;

public final class StellarBeaconSavedData extends SavedData {
    /**
     * Immutable beacon row. body is a nullable sub-level UUID whose pose places x,y,z. color is an
     * RGB int.
     */
    public record Entry(UUID id, String name, String dimension, int planet, UUID body, double x, double y, double z, int color, boolean active) {
        /**
         * Constructor for new beacons; it defaults active to true.
         */
        public Entry(UUID id, String name, String dimension, int planet, UUID body, double x, double y, double z, int color) {
            this(id, name, dimension, planet, body, x, y, z, color, true);
        }
        Entry withName(String value) { return new Entry(id, value, dimension, planet, body, x, y, z, color, active); }
        Entry withPoint(double nx, double ny, double nz) { return new Entry(id, name, dimension, planet, body, nx, ny, nz, color, active); }
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * The getters and setters copy vectors in and out, so callers cannot change stored state
     * through a returned or passed vector.
     */
    private final Map<UUID, Vector3d> beamAxes = new HashMap<>();
    public void beamAxis(UUID id, Vector3d axis) { beamAxes.put(id, new Vector3d(axis)); setDirty(); }
    public Vector3d beamAxis(UUID id) { Vector3d direction = beamAxes.get(id); return direction == null ? null : new Vector3d(direction); }
    private final Map<UUID, Vector3d> surfacePoints = new HashMap<>();
    public Vector3d surfacePoint(UUID id) { Vector3d point = surfacePoints.get(id); return point == null ? null : new Vector3d(point); }
    /**
     * Passing null clears both the surface point and the beam axis for the id.
     */
    public void surfacePoint(UUID id, Vector3d point) { if (point == null) { surfacePoints.remove(id); beamAxes.remove(id); } else surfacePoints.put(id, new Vector3d(point)); setDirty(); }
    public SpaceCoordinates target(ServerLevel level, UUID id) {
        Entry beacon = entry(id);
        if (beacon == null || !beacon.active()) return null;
        Vector3d point = surfacePoints.get(id);
        // Without a surface point or a valid planet index, the stored cosmic position is returned,
        // which may itself be null.
        if (point == null || !UniverseRegistry.valid(beacon.planet())) return position(id);
        SpaceCoordinates origin = SpaceNavigation.body(level, beacon.planet());
        // The surface point is rotated into the planet's orientation at the current game time, so
        // the target turns with the planet about its centre.
        Vector3d offset = HugePlanetDynamics.orientation(level, beacon.planet(), level.getGameTime()).transform(new Vector3d(point));
        return new SpaceCoordinates(origin.sector(), origin.x() + offset.x, origin.y() + offset.y, origin.z() + offset.z);
    }
    private final Map<UUID, SpaceCoordinates> positions = new HashMap<>();
    private boolean legacyPower;

    /**
     * Clears the flag before looping, so the migration runs once per load. Every entry of a legacy
     * load is inactive, so each gets its beam front stopped.
     */
    public void migratePower(ServerLevel level) {
        if (!legacyPower) return;
        legacyPower = false;
        for (Entry entry : entries.values()) if (!entry.active()) StellarBeamData.get(level).stop(entry.id(), StellarBeamData.time(level));
    }

    public static StellarBeaconSavedData get(ServerLevel level) {
        // Returns the stored instance for this key, or an empty one created on first use.
        return level.getDataStorage().computeIfAbsent(new Factory<>(StellarBeaconSavedData::new, (tag, registries) -> load(tag)), "stellarascent_stellar_beacons_v1");
    }

    /**
     * Returns a snapshot copy; changing it does not touch the stored map.
     */
    public Collection<Entry> entries() { return List.copyOf(entries.values()); }
    public Entry entry(UUID id) { return entries.get(id); }
    /**
     * Replaces any entry with the same id but leaves the side tables as they are.
     */
    public void put(Entry entry) { entries.put(entry.id(), entry); setDirty(); }
    public void position(UUID id, SpaceCoordinates p) { positions.put(id, p); setDirty(); }
    public SpaceCoordinates position(UUID id) { return positions.get(id); }
    public List<Entry> active() { return entries.values().stream().filter(Entry::active).toList(); }
    /**
     * Drops the id's side-table data together with the entry.
     */
    public void remove(UUID id) { beamAxes.remove(id); surfacePoints.remove(id); positions.remove(id); if (entries.remove(id) != null) setDirty(); }

    /**
     * Returns false for an unknown id; every field other than name is kept.
     */
    public boolean rename(UUID id, String name) {
        Entry old = entries.get(id);
        if (old == null) return false;
        entries.put(id, old.withName(name));
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry beacon : entries.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", beacon.id());
            row.putString("Name", beacon.name());
            row.putString("Dimension", beacon.dimension());
            row.putInt("Planet", beacon.planet());
            if (beacon.body() != null) row.putUUID("Body", beacon.body());
            row.putDouble("X", beacon.x());
            row.putDouble("Y", beacon.y());
            row.putDouble("Z", beacon.z());
            row.putInt("Color", beacon.color());
            row.putBoolean("Active", beacon.active());
            if (positions.containsKey(beacon.id())) row.put("Space", positions.get(beacon.id()).save());
            if (surfacePoints.containsKey(beacon.id())) { Vector3d point = surfacePoints.get(beacon.id()); row.putDouble("SurfaceX", point.x); row.putDouble("SurfaceY", point.y); row.putDouble("SurfaceZ", point.z); }
            if (beamAxes.containsKey(beacon.id())) { Vector3d axis = beamAxes.get(beacon.id()); row.putDouble("BeamX", axis.x); row.putDouble("BeamY", axis.y); row.putDouble("BeamZ", axis.z); }
            list.add(row);
        }
        // Marks the save as using the current power model; load treats any other or missing value
        // as legacy.
        tag.putString("PowerSource", "redstone");
        tag.put("Beacons", list);
        return tag;
    }

    public static StellarBeaconSavedData load(CompoundTag tag) {
        StellarBeaconSavedData data = new StellarBeaconSavedData();
        data.legacyPower = !tag.getString("PowerSource").equals("redstone");
        ListTag list = tag.getList("Beacons", Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            CompoundTag row = (CompoundTag) raw;
            // Rows without an Id are skipped entirely.
            if (!row.hasUUID("Id")) continue;
            // Renames rows named "Stellar Beacon" to "Astral Beacon", defaults a missing Color to
            // 0x35d8ff, and forces active to false for legacy saves.
            data.entries.put(row.getUUID("Id"), new Entry(row.getUUID("Id"), row.getString("Name").equals("Stellar Beacon") ? "Astral Beacon" : row.getString("Name"), row.getString("Dimension"), row.getInt("Planet"),
                    row.hasUUID("Body") ? row.getUUID("Body") : null, row.getDouble("X"), row.getDouble("Y"), row.getDouble("Z"), row.contains("Color") ? row.getInt("Color") : 0x35d8ff, !data.legacyPower && row.getBoolean("Active")));
            if (row.contains("BeamX")) data.beamAxes.put(row.getUUID("Id"), new Vector3d(row.getDouble("BeamX"), row.getDouble("BeamY"), row.getDouble("BeamZ")));
            if (row.contains("SurfaceX")) data.surfacePoints.put(row.getUUID("Id"), new Vector3d(row.getDouble("SurfaceX"), row.getDouble("SurfaceY"), row.getDouble("SurfaceZ")));
            // A Space compound that SpaceCoordinates.load rejects is dropped, leaving that beacon
            // with no cosmic position.
            if (row.contains("Space")) try { data.positions.put(row.getUUID("Id"), SpaceCoordinates.load(row.getCompound("Space"))); } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }
}
