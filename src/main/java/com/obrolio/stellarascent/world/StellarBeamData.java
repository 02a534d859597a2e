/*
 * Stores, per level, the moving light fronts of beacon beams, each stamped with an emission start
 * time on the universe clock and advancing at SPEED_AU_PER_SECOND. update() re-aims a running beam
 * for the same id while keeping its start time, or starts a new one at now. stop() deletes the
 * beam records for an id. time() supplies the shared clock, and head/tail turn elapsed time into
 * reach in AU.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class StellarBeamData extends SavedData {
    /**
     * A distance rate in metres per physical second, scaled by the huge world's physical seconds
     * per game second, divided by the metres in one AU to give AU per game second.
     */
    public static final double SPEED_AU_PER_SECOND = 4.163784138888889e6 * WorldScale.HUGE.physicalSecondsPerGameSecond() / 1.495978707e11;
    public record Beam(UUID id, int sector, Vec3 origin, Vec3 direction, double start, double stop, int color) {
        public double head(double now) { return reach(now, start); }
        /**
         * A negative stop means the beam is still emitting, so its tail stays at the origin.
         */
        public double tail(double now) { return stop < 0 ? 0 : reach(now, stop); }
    }

    /**
     * Times before emission clamp to 0 reach. For example, 2 seconds after emission the front is
     * at 2 * SPEED_AU_PER_SECOND.
     */
    public static double reach(double now, double emitted) { return Math.max(0, now - emitted) * SPEED_AU_PER_SECOND; }
    public static double time(ServerLevel level) { UniverseSavedData universe = UniverseSavedData.get(level); return universe.seconds() + universe.age(level.getGameTime()); }
    public static StellarBeamData get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new Factory<>(StellarBeamData::new, (tag, registries) -> load(tag)), "stellarascent_beam_fronts_v1"); }
    private final List<Beam> beams = new ArrayList<>();
    public List<Beam> beams() { return List.copyOf(beams); }
    /**
     * A near-zero direction is ignored so normalize() cannot divide by zero. The first
     * still-emitting beam with this id keeps its start but takes the new sector, origin, direction
     * and color. If none exists, a beam starting at now is appended.
     */
    public void update(UUID id, int sector, Vec3 origin, Vec3 direction, double now, int color) { if (direction.lengthSqr() < 1.0e-16) return; for (int i = 0; i < beams.size(); i++) { Beam beam = beams.get(i); if (beam.id.equals(id) && beam.stop < 0) { beams.set(i, new Beam(id, sector, origin, direction.normalize(), beam.start, -1, color)); setDirty(); return; } } beams.add(new Beam(id, sector, origin, direction.normalize(), now, -1, color)); setDirty(); }
    /**
     * Removes every beam with this id, emitting or not, rather than recording a stop time.
     */
    public void stop(UUID id, double now) { if (beams.removeIf(beam -> beam.id.equals(id))) setDirty(); }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { ListTag rows = new ListTag(); for (Beam beam : beams) { CompoundTag row = new CompoundTag(); row.putUUID("Id", beam.id); row.putInt("Sector", beam.sector); put(row, "O", beam.origin); put(row, "D", beam.direction); row.putDouble("Start", beam.start); row.putDouble("Stop", beam.stop); row.putInt("Color", beam.color); rows.add(row); } tag.put("Beams", rows); return tag; }
    /**
     * Only rows with an Id and a negative Stop are restored, and each comes back with stop -1.
     */
    public static StellarBeamData load(CompoundTag tag) { StellarBeamData data = new StellarBeamData(); for (Tag raw : tag.getList("Beams", Tag.TAG_COMPOUND)) { CompoundTag row = (CompoundTag) raw; if (row.hasUUID("Id") && row.getDouble("Stop") < 0) data.beams.add(new Beam(row.getUUID("Id"), row.getInt("Sector"), read(row, "O"), read(row, "D"), row.getDouble("Start"), -1, row.getInt("Color"))); } return data; }
    /**
     * A vector is written as three doubles under key+"X", key+"Y" and key+"Z"; read() reverses
     * this, giving 0 for any missing key.
     */
    public static void put(CompoundTag tag, String key, Vec3 v) { tag.putDouble(key + "X", v.x); tag.putDouble(key + "Y", v.y); tag.putDouble(key + "Z", v.z); }
    public static Vec3 read(CompoundTag tag, String key) { return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z")); }
}
