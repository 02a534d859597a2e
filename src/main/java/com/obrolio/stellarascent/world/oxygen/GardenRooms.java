/*
 * Keeps each level's air rooms in saved data, finding each room by flooding outward from a queried
 * cell. Queries go through at(). It checks that a room's ship still owns it, queues unknown or
 * stale cells in pending, and then calls progress(). progress() spreads pending surveys under a
 * per-tick step budget and a one-millisecond slice. A finished survey takes air, garden time and
 * exhaust from the rooms it overlaps, in proportion to shared cells, and then replaces them in the
 * cell index. The level tick keeps surveys moving and runs decay once every twenty ticks.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.world.flora.PlantAir;
import com.obrolio.stellarascent.world.huge.CompositeRoomSeal;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class GardenRooms extends SavedData {
    /**
     * Every indexed room, held by identity so that distinct rooms never collapse into one entry.
     */
    private final Set<CabinAir.Room> rooms = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Each surveyed cell maps to one room, and index() overwrites older mappings.
     */
    private final Map<BlockPos, CabinAir.Room> index = new HashMap<>();
    /**
     * Surveys in progress, keyed by start cell and kept in insertion order so progress() resumes
     * the oldest first. at() adds entries only while fewer than 128 are queued.
     */
    private final Map<BlockPos, CabinAir.Room> pending = new LinkedHashMap<>();
    /**
     * Ship id to the anchor of one room on that ship. roomAtScene rebuilds it from rooms whenever
     * ownersDirty is set.
     */
    private final Map<UUID, BlockPos> owners = new HashMap<>();
    private boolean ownersDirty = true;
    private long budgetTick = Long.MIN_VALUE;
    /**
     * Flood steps left in the current game tick. progress() resets it to 1280 on its first call in
     * a new tick, so all calls in one tick share it.
     */
    private int budget;

    public static GardenRooms get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GardenRooms::new, (t, r) -> load(t)), "stellar_compartment_air_v1");
    }

    private void index(CabinAir.Room r) {
        rooms.add(r);
        ownersDirty = true;
        for (BlockPos cell : r.cells) index.put(cell, r);
    }

    // Preserve legacy bubbles once while surveying.
    public CabinAir.Room at(ServerLevel level, BlockPos pos, double legacy) {
        CabinAir.Room r = index.get(pos);
        if (r != null && r.owner != null) {
            SubLevel ship = Sable.HELPER.getContaining(level, r.anchor);
            if (ship == null || !r.owner.equals(ship.getUniqueId())) {
                for (BlockPos cell : r.cells) index.remove(cell, r);
                rooms.remove(r);
                ownersDirty = true;
                r = null;
                setDirty();
            }
        }
        if (r != null) {
            if (legacy > 0 && !r.legacyImported) {
                // Legacy air is capped at a full room of 20 per cell, and stored air is never
                // lowered. For example, 10 cells with legacy 500 give at most 200.
                r.stored = Math.max(r.stored, Math.min(r.cells.size() * 20, legacy));
                r.legacyImported = true;
                setDirty();
            }
            r.active = level.getGameTime();
            if (level.getGameTime() - r.checked >= 40L && !r.surveying && pending.size() < 128) {
                r.surveying = true;
                // The resurvey uses a fresh room while the old one keeps answering queries.
                // Setting surveying stops a second resurvey from being queued.
                pending.put(pos.immutable(), new CabinAir.Room(pos, level.getGameTime()));
            }
        }
        else {
            r = pending.get(pos);
            if (r == null) {
                if (pending.size() >= 128) return null;
                r = new CabinAir.Room(pos, level.getGameTime());
                // A new survey carries the legacy amount so progress() can keep it after merging.
                r.stored = Math.max(0, legacy);
                r.legacyImported = legacy > 0;
                pending.put(pos.immutable(), r);
            }
        }
        progress(level);
        CabinAir.Room resolved = index.get(pos);
        return resolved == null ? r : resolved;
    }

    /**
     * Advances pending surveys breadth-first and indexes each one whose queue empties.
     */
    private void progress(ServerLevel level) {
        long tick = level.getGameTime();
        if (budgetTick != tick) {
            budgetTick = tick;
            budget = 1280;
        }
        // A wall-clock cap of one millisecond per call applies on top of the step budget.
        long end = System.nanoTime() + 1000000L;
        Iterator<Map.Entry<BlockPos, CabinAir.Room>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext() && budget > 0 && System.nanoTime() < end) {
            CabinAir.Room r = iterator.next().getValue();
            SubLevel ship = Sable.HELPER.getContaining(level, r.anchor);
            r.owner = ship == null ? null : ship.getUniqueId();
            CompositeRoomSeal seal = new CompositeRoomSeal(level, ship);
            for (int n = 0; n < 128 && budget > 0 && !r.queue.isEmpty() && System.nanoTime() < end; n++) {
                BlockPos at = r.queue.remove();
                for (Direction d : Direction.values()) {
                    BlockPos next = at.relative(d);
                    if (r.cells.contains(next) || seal.blocked(at, d)) continue;
                    // The flood stops at unloaded world chunks, beyond Manhattan distance 48 from
                    // the anchor, or once the room holds 4096 cells. Any such edge marks the room
                    // leaking and records up to 32 breach cells.
                    if ((ship == null && !level.hasChunkAt(next))
                            || next.distManhattan(r.anchor) > 48 || r.cells.size() >= 4096) {
                        r.leaking = true;
                        if (r.breaches.size() < 32) r.breaches.add(at);
                        continue;
                    }
                    r.cells.add(next);
                    r.queue.add(next);
                }
                // Each dequeued cell costs one budget unit.
                budget--;
            }
            // An unfinished survey stays pending and resumes on a later call.
            if (!r.queue.isEmpty()) continue;
            iterator.remove();
            IdentityHashMap<CabinAir.Room, Integer> overlaps = new IdentityHashMap<>();
            for (BlockPos cell : r.cells) {
                CabinAir.Room old = index.get(cell);
                if (old != null) overlaps.merge(old, 1, Integer::sum);
            }
            // The legacy amount is read before stored is reset, because a room that overlaps
            // others takes its air only from them.
            double legacy = r.legacyImported ? r.stored : 0;
            boolean imported = overlaps.keySet().stream().anyMatch(prior -> prior.legacyImported);
            if (!overlaps.isEmpty()) r.stored = 0;
            for (Map.Entry<CabinAir.Room, Integer> e : overlaps.entrySet()) {
                CabinAir.Room old = e.getKey();
                old.surveying = false;
                // Each old room gives the same share of its air and exhaust as the share of its
                // cells now covered. For example, an old 100-cell room holding 1000 that shares 25
                // cells gives 250.
                double fraction = (double)e.getValue() / old.cells.size();
                double amount = old.stored * fraction;
                r.stored += amount;
                old.stored -= amount;
                r.legacyImported |= old.legacyImported;
                r.gardenUntil = Math.max(r.gardenUntil, old.gardenUntil);
                double remainder = old.exhaust * fraction;
                r.exhaust += remainder;
                old.exhaust -= remainder;
                // The shared cells still map to the old room until index(r) below repoints them. A
                // room left with no cells is dropped.
                old.cells.removeAll(r.cells);
                if (old.cells.isEmpty()) rooms.remove(old);
            }
            // Legacy air counts only when no overlapped room had already imported it.
            if (legacy > 0 && !imported) r.stored = Math.max(r.stored, legacy);
            // A sealed room that replaces no sealed room fills with trapped ambient air. That is
            // 20 per cell times natural density capped at 1, less what it already holds; for
            // example, 50 cells at density 0.5 give 500. In huge-world mode the room gets whatever
            // the terraform atmosphere returns.
            if (!r.leaking && (overlaps.isEmpty() || overlaps.keySet().stream().allMatch(prior -> prior.leaking))) {
                int trapped = (int)Math.floor(20 * r.cells.size()
                        * Math.min(1.0, CabinAir.naturalDensityAt(level, scene(level, r.anchor))));
                trapped = Math.max(0, trapped - (int)Math.ceil(r.stored));
                if (trapped > 0) {
                    int gathered = HugeWorldFormat.enabled(level)
                            ? TerraformAtmospheres.collect(level, scene(level, r.anchor), r.anchor, trapped)
                            : trapped;
                    r.stored += gathered;
                }
            }
            r.done = true;
            r.checked = tick;
            r.active = tick;
            index(r);
            setDirty();
        }
    }
    /**
     * Gives the fill fraction, stored over 20 per cell, or 0 while the room is missing or
     * unsurveyed. It can start or advance a survey through at().
     */
    public double pressure(ServerLevel level, BlockPos pos) {
        CabinAir.Room r = at(level, pos, 0);
        return r == null || !r.done || r.cells.isEmpty() ? 0 : r.stored / (20 * r.cells.size());
    }

    public boolean surveyed(ServerLevel level, BlockPos pos) {
        CabinAir.Room r = at(level, pos, 0);
        return r != null && r.done;
    }

    /**
     * Reads only the index, so it never starts a survey.
     */
    public boolean enclosed(BlockPos pos) {
        CabinAir.Room r = index.get(pos);
        return r != null && r.done && !r.leaking;
    }

    CabinAir.Room known(BlockPos pos) {
        return index.get(pos);
    }

    /**
     * Skips the 128-entry cap and the 40-tick wait.
     */
    void forceSurvey(ServerLevel level, BlockPos pos) {
        pending.put(pos.immutable(), new CabinAir.Room(pos, level.getGameTime()));
    }

    /**
     * Runs up to 256 rounds and resets budgetTick so each round gets a fresh 1280-step budget. The
     * one-millisecond slice still limits each round.
     */
    void finishSurveyForValidation(ServerLevel level) {
        for (int i = 0; i < 256 && !pending.isEmpty(); i++) {
            budgetTick = Long.MIN_VALUE;
            progress(level);
        }
    }

    /**
     * Returns true whenever pos is unindexed and any survey is pending, not only a survey started
     * at pos.
     */
    public boolean pending(BlockPos pos) {
        return !index.containsKey(pos) && !pending.isEmpty();
    }

    /**
     * A leaking room vents the amount as exhaust. A sealed room fills to capacity and drops the
     * excess.
     */
    public void add(ServerLevel level, BlockPos pos, double amount) {
        CabinAir.Room r = at(level, pos, 0);
        if (r == null || !r.done || amount <= 0) return;
        if (r.leaking) {
            release(level, r, amount);
            return;
        }
        r.stored = Math.min(20 * r.cells.size(), r.stored + amount);
        setDirty();
    }

    /**
     * Takes whole units only, leaving a plant reserve while gardenUntil is current. For example,
     * stored 30.7 with reserve 10 yields at most 20.
     */
    public int collect(ServerLevel level, Vec3 scene, int available) {
        CabinAir.Room r = roomAtScene(level, scene);
        if (r == null || available <= 0) return 0;
        double reserve = r.gardenUntil >= level.getGameTime() ? PlantAir.reserve(r.cells.size()) : 0;
        int amount = Math.min(available, (int)Math.max(0, Math.floor(r.stored - reserve)));
        r.stored -= amount;
        if (amount > 0) setDirty();
        return amount;
    }

    public void garden(ServerLevel level, BlockPos pos) {
        CabinAir.Room r = at(level, pos, 0);
        if (r != null) r.gardenUntil = level.getGameTime() + 400L;
    }

    /**
     * The block centre in world space, passed through the ship pose when the block is on a ship.
     */
    private static Vec3 scene(ServerLevel level, BlockPos pos) {
        Vec3 v = Vec3.atCenterOf(pos);
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        return ship == null ? v : ship.logicalPose().transformPosition(v);
    }

    /**
     * Collects fractional exhaust and vents only whole units. For example, 2.6 sends 2 and keeps
     * 0.6.
     */
    private void release(ServerLevel level, CabinAir.Room r, double amount) {
        r.exhaust += amount;
        long whole = (long)Math.floor(r.exhaust);
        if (whole > 0) {
            TerraformAtmospheres.release(level, scene(level, r.anchor), r.anchor, whole);
            r.exhaust -= whole;
            setDirty();
        }
    }

    private void tick(ServerLevel level) {
        progress(level);
        if (level.getGameTime() % 20 != 0) return;
        decay(level);
    }

    /**
     * Drops leaking rooms that hold no air or exhaust and have not been queried for 400 ticks.
     * Rooms idle for more than 200 ticks, or whose anchor is neither loaded nor on a ship, are
     * left as they are. A leaking room loses the larger of 40 and a fifth of capacity, and that
     * loss is vented. A sealed room loses the larger of 1 and 0.02 per cell, so 100 cells lose 2.
     */
    void decay(ServerLevel level) {

        Iterator<CabinAir.Room> iterator = rooms.iterator();
        while (iterator.hasNext()) {
            CabinAir.Room r = iterator.next();
            if (r.leaking && r.stored <= 0 && r.exhaust <= 0 && level.getGameTime() - r.active > 400L) {
                for (BlockPos cell : r.cells) index.remove(cell, r);
                iterator.remove();
                ownersDirty = true;
                continue;
            }
            if (level.getGameTime() - r.active > 200L
                    || (!level.hasChunkAt(r.anchor) && Sable.HELPER.getContaining(level, r.anchor) == null)) continue;
            double capacity = r.cells.size() * 20.0;
            double loss = Math.min(r.stored, r.leaking
                    ? Math.max(40.0, capacity * 0.2)
                    : Math.max(1.0, r.cells.size() * 0.02));
            r.stored = Math.clamp(r.stored - loss, 0, capacity);
            if (r.leaking && loss > 0) release(level, r, loss);
            if (loss > 0) setDirty();
        }
    }

    /**
     * Returns null instead of 0 for a leaking or unsurveyed room.
     */
    public Double enclosedPressure(ServerLevel level, Vec3 scene) {
        CabinAir.Room r = roomAtScene(level, scene);
        return r == null || !r.done || r.leaking || r.cells.isEmpty() ? null
                : r.stored / (20 * r.cells.size());
    }

    /**
     * The minimum is a fraction of capacity. For example, 10 cells at 0.5 need 100 stored.
     */
    public boolean oxygenated(ServerLevel level, Vec3 scene, double minimum) {
        CabinAir.Room r = roomAtScene(level, scene);
        return r != null && r.done && !r.cells.isEmpty() && r.stored >= r.cells.size() * 20 * minimum;
    }

    /**
     * Finds each ship through one of its room anchors to move the point into that ship's local
     * space. A ship that no longer holds that anchor is skipped.
     */
    private CabinAir.Room roomAtScene(ServerLevel level, Vec3 scene) {
        if (ownersDirty) {
            owners.clear();
            for (CabinAir.Room r : rooms) if (r.owner != null) owners.put(r.owner, r.anchor);
            ownersDirty = false;
        }
        BlockPos pos = CompartmentLookup.find(scene, index::get, room -> room.owner,
                owners.keySet(), (owner, point) -> {
                    SubLevel body = Sable.HELPER.getContaining(level, owners.get(owner));
                    return body != null && owner.equals(body.getUniqueId())
                            ? body.logicalPose().transformPositionInverse(point) : null;
                });
        return pos == null ? null : at(level, pos, 0);
    }

    public static GardenRooms load(CompoundTag tag) {
        GardenRooms data = new GardenRooms();
        for (Tag raw : tag.getList("Rooms", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag)raw;
            // Any cells or queue the constructor seeds are cleared, so only saved cells remain.
            CabinAir.Room r = new CabinAir.Room(BlockPos.of(t.getLong("Anchor")), 0L);
            r.cells.clear();
            r.queue.clear();
            for (long p : t.getLongArray("Cells")) r.cells.add(BlockPos.of(p));
            // Rooms with no cells or more than 4096 cells are skipped. Stored air is clamped to
            // capacity and exhaust is kept below one unit.
            if (r.cells.isEmpty() || r.cells.size() > 4096) continue;
            r.stored = Math.clamp(t.getDouble("Stored"), 0, r.cells.size() * 20.0);
            r.exhaust = Math.clamp(t.getDouble("Remainder"), 0, 0.999999999);
            r.legacyImported = t.getBoolean("LegacyImported");
            r.gardenUntil = t.getLong("GardenUntil");
            r.owner = t.hasUUID("Owner") ? t.getUUID("Owner") : null;
            r.leaking = t.getBoolean("Leaking");
            r.done = true;
            // Placing the last check far in the past makes the first query queue a resurvey.
            // Halving it keeps game time minus this value from overflowing.
            r.checked = Long.MIN_VALUE / 2;
            data.index(r);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (CabinAir.Room r : rooms) {
            // The negated tests also treat NaN as empty.
            if (r.leaking && !(r.stored > 0) && !(r.exhaust > 0)) continue;
            CompoundTag t = new CompoundTag();
            t.putLong("Anchor", r.anchor.asLong());
            if (r.owner != null) t.putUUID("Owner", r.owner);
            t.putLongArray("Cells", r.cells.stream().mapToLong(BlockPos::asLong).toArray());
            t.putDouble("Stored", r.stored);
            t.putBoolean("LegacyImported", r.legacyImported);
            t.putLong("GardenUntil", r.gardenUntil);
            t.putDouble("Remainder", r.exhaust);
            t.putBoolean("Leaking", r.leaking);
            list.add(t);
        }
        tag.put("Rooms", list);
        return tag;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs after each server level tick, except on vanilla source levels.
        if (event.getLevel() instanceof ServerLevel level && !VanillaSourceLevels.isSource(level)) get(level).tick(level);
    }
}
