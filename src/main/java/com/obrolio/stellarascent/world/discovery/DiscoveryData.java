/*
 * Persists the discovery catalogue as saved data: one compound per discovery id, kept in insertion
 * order, plus a revision counter. Each change made through observe, rename, merge or associate
 * bumps revision and calls setDirty, which also runs the onDirty hook. Revision lets page reuse
 * its sorted cache and lets rename reject edits based on a stale view. record, records, observe's
 * return value and page summaries all hand out copies. The static helpers build the text ids and
 * cleaned names that records are keyed and shown by.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.world.party.PartyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Shared catalogue of discovered records, keyed by discovery id. */
public final class DiscoveryData extends SavedData {
    public static final int PAGE_SIZE = 12;
    /**
     * The insertion order of this map is the order used by knownPage and save.
     */
    private final Map<String, CompoundTag> records = new LinkedHashMap<>();
    private long revision;
    /**
     * Holds records sorted by First then Id; page rebuilds it only when sortedRevision differs
     * from revision, and -1 forces the first build.
     */
    private transient List<CompoundTag> sorted = List.of();
    private transient long sortedRevision = -1;
    /**
     * Runs after every setDirty; it does nothing until onDirty replaces it.
     */
    private transient Runnable dirty = () -> { };

    public DiscoveryData onDirty(Runnable value) { dirty = value; return this; }

    @Override public void setDirty() { super.setDirty(); dirty.run(); }

    public static DiscoveryData get(ServerPlayer player) { return PartyService.progress(player).discoveries(); }

    /**
     * The level-backed catalogue always lives in the overworld's data storage under one fixed
     * name, whichever level is passed.
     */
    public static DiscoveryData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DiscoveryData::new, DiscoveryData::load),
                "stellarascent_discoveries_v1");
    }

    /**
     * Ids print the value as unsigned hex, so a seed of -1 becomes ffffffffffffffff rather than
     * carrying a minus sign.
     */
    public static String alien(long seed) { return "alien:" + Long.toUnsignedString(seed, 16); }
    public static String plant(long seed, int family) {
        // Family is clamped to at least 1, so plant(seed, 0) and plant(seed, 1) give the same id.
        return "plant:" + Math.max(1, family) + ":" + Long.toUnsignedString(seed, 16);
    }
    public static String body(long id) { return "body:" + Long.toUnsignedString(id, 16); }
    public static String asteroid(long identity) { return "asteroid:" + Long.toUnsignedString(identity, 16); }
    public static String cleanName(String value) {
        if (value == null) return "";
        // Strips control characters and the section sign, trims, then keeps at most 48 code
        // points, so a surrogate pair is never split.
        return value.replaceAll("[\\p{Cntrl}§]", "").strip()
                .codePoints().limit(48)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    public static boolean matches(String category, String filter) {
        // The space filter covers the seven listed kinds and alien covers whale and worm, so a
        // whale row shows under both.
        return filter.equals("all") || category.equals(filter)
                || (filter.equals("space") && Set.of("planet", "moon", "star", "asteroid",
                "black_hole", "nebula", "whale").contains(category))
                || (filter.equals("alien") && Set.of("whale", "worm").contains(category));
    }

    public long revision() { return revision; }
    public int size() { return records.size(); }

    /** Ids and names only, up to 128 rows from the given offset; full records are fetched separately. */
    public CompoundTag knownPage(int start) {
        ListTag rows = new ListTag();
        int index = 0;
        for (CompoundTag record : records.values()) {
            // Rows come in insertion order. With 300 records and start 256, the call returns 44
            // rows, Next 300 and Complete true; a start past the end returns no rows with Next
            // equal to the record count.
            if (index++ < start) continue;
            CompoundTag row = new CompoundTag();
            row.putString("Id", record.getString("Id"));
            row.putString("Name", record.getString("Name"));
            rows.add(row);
            if (rows.size() == 128) break;
        }
        CompoundTag out = new CompoundTag();
        out.put("Rows", rows);
        out.putInt("Next", Math.min(records.size(), start + rows.size()));
        out.putBoolean("Complete", start + rows.size() >= records.size());
        return out;
    }

    public boolean known(String id) { return records.containsKey(id); }
    public CompoundTag record(String id) {
        CompoundTag record = records.get(id);
        return record == null ? new CompoundTag() : record.copy();
    }

    public String name(String id, String fallback) {
        CompoundTag record = records.get(id);
        return record == null ? fallback : record.getString("Name");
    }

    /** Adds a player to an existing catalogue record, or creates it; scans never replace names. */
    public CompoundTag observe(
            String id,
            String category,
            String scientific,
            CompoundTag scan,
            UUID discoverer,
            String discovererName,
            long time
    ) {
        CompoundTag record = records.get(id);
        CompoundTag out = record == null ? new CompoundTag() : record.copy();
        if (record == null) {
            out.putString("Id", id);
            out.putString("Category", category);
            out.putString("OriginalName", cleanName(scientific));
            out.putString("Name", cleanName(scientific));
            out.putLong("First", time);
            out.putUUID("Discoverer", discoverer);
            out.putString("DiscovererName", discovererName);
        }
        // Existing records keep their name, first time and discoverer; only a prehistoric category
        // can overwrite the stored one.
        if (category.equals("prehistoric")) out.putString("Category", category);
        out.putLong("Last", time);
        out.putString("LastObserver", discovererName);
        out.putUUID("LastObserverId", discoverer);
        // Observers is keyed by UUID string, so a repeat scan by the same player only refreshes
        // their name.
        CompoundTag observers = out.getCompound("Observers");
        observers.putString(discoverer.toString(), discovererName);
        out.put("Observers", observers);
        String worldId = scan.getString("ObservedWorld");
        // A scan without ObservedWorld adds no world association.
        if (!worldId.isEmpty()) {
            CompoundTag worlds = out.getCompound("Worlds");
            worlds.putString(worldId, scan.getString("ObservedWorldName"));
            out.put("Worlds", worlds);
        }
        // The latest scan always replaces the stored one.
        out.put("Scan", scan.copy());
        records.put(id, out);
        revision++;
        setDirty();
        return out.copy();
    }

    public boolean rename(String id, String requested, UUID player, String playerName, long expectedRevision) {
        String clean = cleanName(requested);
        CompoundTag record = records.get(id);
        // The caller passes the revision it last saw, which page reports. Because a successful
        // rename bumps revision, a second rename against the same value fails.
        if (record == null || clean.isBlank() || expectedRevision != revision) return false;
        record.putString("Name", clean);
        record.putString("RenamedBy", playerName);
        record.putUUID("RenamedById", player);
        revision++;
        setDirty();
        return true;
    }

    public boolean knownOn(String id, String world) {
        CompoundTag record = records.get(id);
        return record != null && record.getCompound("Worlds").contains(world);
    }

    public long discovered(String world, Set<String> ids) {
        return ids.stream().filter(id -> knownOn(id, world)).count();
    }

    public List<CompoundTag> records() { return records.values().stream().map(CompoundTag::copy).toList(); }

    public void merge(Collection<CompoundTag> incoming) {
        for (CompoundTag record : incoming) {
            String id = record.getString("Id");
            if (id.isBlank()) continue;
            CompoundTag existing = records.get(id);
            if (existing == null) {
                records.put(id, record.copy());
                continue;
            }
            CompoundTag merged = existing.copy();
            merged.put("Observers", union(existing.getCompound("Observers"), record.getCompound("Observers")));
            merged.put("Worlds", union(existing.getCompound("Worlds"), record.getCompound("Worlds")));
            // On a scan conflict, the record with the later Last is the base and its values win;
            // the older scan only fills missing keys. Name, Category and other top-level keys stay
            // as the existing record has them.
            boolean newer = record.getLong("Last") > existing.getLong("Last");
            merged.put("Scan", union(newer ? record.getCompound("Scan") : existing.getCompound("Scan"),
                    newer ? existing.getCompound("Scan") : record.getCompound("Scan")));
            merged.putLong("First", Math.min(existing.getLong("First"), record.getLong("First")));
            merged.putLong("Last", Math.max(existing.getLong("Last"), record.getLong("Last")));
            records.put(id, merged);
        }
        // Revision bumps once per call, even when incoming is empty or every id was blank.
        revision++;
        setDirty();
    }

    /**
     * The base wins on scalar conflicts, nested compounds merge recursively, and same-typed lists
     * gain the incoming entries they lack. For example, base {A:1} with incoming {A:2, B:3} gives
     * {A:1, B:3}.
     */
    private static CompoundTag union(CompoundTag base, CompoundTag incoming) {
        CompoundTag out = base.copy();
        for (String key : incoming.getAllKeys()) {
            net.minecraft.nbt.Tag value = incoming.get(key);
            net.minecraft.nbt.Tag current = out.get(key);
            if (current == null) {
                out.put(key, value.copy());
            } else if (current instanceof CompoundTag currentCompound
                    && value instanceof CompoundTag incomingCompound) {
                out.put(key, union(currentCompound, incomingCompound));
            } else if (current instanceof ListTag currentList && value instanceof ListTag incomingList
                    && currentList.getElementType() == incomingList.getElementType()) {
                ListTag result = currentList.copy();
                for (net.minecraft.nbt.Tag entry : incomingList) if (!result.contains(entry)) result.add(entry.copy());
                out.put(key, result);
            }
        }
        return out;
    }

    public void associate(String id, String world, String name) {
        CompoundTag record = records.get(id);
        // Does nothing, and leaves revision unchanged, when the record is missing, the world id is
        // empty or the world is already linked.
        if (record != null && !world.isEmpty() && !record.getCompound("Worlds").contains(world)) {
            CompoundTag worlds = record.getCompound("Worlds");
            worlds.putString(world, name);
            record.put("Worlds", worlds);
            revision++;
            setDirty();
        }
    }

    public ListTag worlds() {
        Map<String, String> worlds = new TreeMap<>();
        for (CompoundTag record : records.values()) {
            CompoundTag nested = record.getCompound("Worlds");
            // A world id that is itself a catalogue record shows that record's current name.
            // Otherwise the name stored with the association is used, and the last record iterated
            // wins.
            for (String id : nested.getAllKeys()) worlds.put(id, name(id, nested.getString(id)));
        }
        ListTag out = new ListTag();
        // The stream sort is stable over the TreeMap's id order, so names that compare equal
        // ignoring case stay in id order.
        worlds.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .forEach(entry -> {
                    CompoundTag row = new CompoundTag();
                    row.putString("Id", entry.getKey());
                    row.putString("Name", entry.getValue());
                    CompoundTag find = records.get(entry.getKey());
                    row.putString("Category", find == null ? "world" : find.getString("Category"));
                    out.add(row);
                });
        return out;
    }

    public CompoundTag page(String filter, String sort, String search, int requested) {
        return page(filter, sort, search, requested, "");
    }

    public CompoundTag page(String filter, String sort, String search, int requested, String world) {
        if (sortedRevision != revision) {
            sorted = records.values().stream()
                    .sorted(Comparator.comparingLong((CompoundTag r) -> r.getLong("First"))
                            .thenComparing(r -> r.getString("Id")))
                    .toList();
            sortedRevision = revision;
        }
        String needle = cleanName(search).toLowerCase(Locale.ROOT);
        ArrayList<CompoundTag> rows = new ArrayList<>();
        for (CompoundTag row : sorted) {
            // An empty world means no world filter.
            if (!world.isEmpty() && !row.getCompound("Worlds").contains(world)) continue;
            if (!matches(row.getString("Category"), filter)) continue;
            // The search looks for the cleaned, lower-cased needle inside either the name or the
            // discoverer name.
            if (!needle.isEmpty() && !row.getString("Name").toLowerCase(Locale.ROOT).contains(needle)
                    && !row.getString("DiscovererName").toLowerCase(Locale.ROOT).contains(needle)) continue;
            rows.add(row);
        }
        // The default order puts the oldest First first. recent reverses it, name re-sorts stably
        // by lower-cased name, and observed sorts by Last descending then Id; any other sort value
        // keeps the default.
        if (sort.equals("recent")) Collections.reverse(rows);
        if (sort.equals("name")) rows.sort(Comparator.comparing(r -> r.getString("Name")
                .toLowerCase(Locale.ROOT)));
        if (sort.equals("observed")) rows.sort(Comparator.comparingLong((CompoundTag r) ->
                r.getLong("Last")).reversed().thenComparing(r -> r.getString("Id")));
        // pages is the last valid page index: 25 rows give 24 / 12 = 2, and 0 rows give -1 / 12 =
        // 0, so requested is clamped into 0..2 or 0..0.
        int pages = Math.max(0, (rows.size() - 1) / PAGE_SIZE);
        int page = Math.clamp(requested, 0, pages);
        ListTag out = new ListTag();
        for (int i = page * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE + PAGE_SIZE); i++)
            out.add(summary(rows.get(i)));
        CompoundTag result = new CompoundTag();
        result.put("Rows", out);
        result.putInt("Page", page);
        result.putInt("Total", rows.size());
        result.putLong("Revision", revision);
        return result;
    }

    /**
     * Summaries drop the bulky Scan and Observers compounds; full records come from record.
     */
    public static CompoundTag summary(CompoundTag record) {
        CompoundTag out = record.copy();
        out.remove("Scan");
        out.remove("Observers");
        return out;
    }

    public static DiscoveryData load(CompoundTag tag, HolderLookup.Provider registries) {
        DiscoveryData data = new DiscoveryData();
        for (net.minecraft.nbt.Tag raw : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag record = (CompoundTag) raw;
            // Alien records whose scan DiscoveryService reports as prehistoric are recategorised
            // on load, and records with blank ids are dropped.
            if (record.getString("Category").equals("alien")
                    && DiscoveryService.prehistoric(record.getCompound("Scan")))
                record.putString("Category", "prehistoric");
            if (!record.getString("Id").isBlank()) data.records.put(record.getString("Id"), record.copy());
        }
        data.revision = Math.max(0, tag.getLong("Revision"));
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        records.values().forEach(record -> list.add(record.copy()));
        tag.put("Entries", list);
        tag.putLong("Revision", revision);
        return tag;
    }
}
