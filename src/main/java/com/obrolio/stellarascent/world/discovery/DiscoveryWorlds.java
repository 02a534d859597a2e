/*
 * Tags discovery scan compounds with the world they were observed on, and builds the per-world
 * discovery journal page. assign writes the world key and display name from a registry entry, and
 * at, annotate and current all route through it when they can pick a world. prepare backfills
 * world keys for every stored record once per data revision, tracked in a weak map keyed by the
 * data object. page runs prepare first, then resolves the player's current world and makes sure
 * that world appears in the returned world list.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class DiscoveryWorlds {
    /**
     * Last revision each data object was migrated at; weak keys let entries vanish once a data
     * object is no longer referenced elsewhere.
     */
    private static final Map<DiscoveryData,Long> MIGRATED = new WeakHashMap<>();

    public static void assign(CompoundTag scan, UniverseRegistry.Entry e) {
        scan.putString("ObservedWorld", DiscoveryData.body(e.spec().id()));
        scan.putString("ObservedWorldName", e.spec().name());
    }

    public static void at(ServerPlayer p, CompoundTag scan, Vec3 position, BlockPos block) {
        // A given block takes precedence over a position, and a null position falls back to the
        // player's own position.
        var habitat = block != null ? HugeEcology.atBlock(p.serverLevel(), block) : HugeEcology.near(p.serverLevel(), position == null ? p.position() : position);
        // Without a habitat, the player's current planet is used only when the huge-world format
        // is off, the player is neither in transit nor on a local asteroid, and the catalog is
        // loaded; otherwise the scan is left without world tags.
        if (habitat != null) assign(scan, UniverseRegistry.entry(habitat.planet()));
        else if (!HugeWorldFormat.enabled(p.serverLevel()) && !UniverseTravel.transit(p) && !AsteroidTravel.local(p) && UniverseRegistry.catalog() != null)
            assign(scan, UniverseRegistry.entry(UniverseTravel.planet(p)));
    }

    public static String current(ServerPlayer p) {
        if (AsteroidTravel.local(p)) {
            var rock = AsteroidTravel.current(p);
            // Asteroids are keyed by their seed, and an empty string means no asteroid could be
            // found.
            return rock == null ? "" : DiscoveryData.asteroid(rock.seed());
        }
        // A throwaway tag is filled by at(), and a missing ObservedWorld key reads back as an
        // empty string, which callers treat as unlocated.
        CompoundTag scan = new CompoundTag();
        at(p, scan, p.position(), null);
        return scan.getString("ObservedWorld");
    }

    public static void annotate(ServerPlayer p, CompoundTag scan) {
        // Fallback order: keep an existing tag, then a celestial scan's own Id and Name, then a
        // valid PlanetId, then the player's position.
        if (scan.contains("ObservedWorld")) return;
        if (scan.getBoolean("Celestial")) { scan.putString("ObservedWorld", scan.getString("Id")); scan.putString("ObservedWorldName", scan.getString("Name")); return; }
        if (scan.contains("PlanetId") && UniverseRegistry.valid(scan.getInt("PlanetId"))) { assign(scan, UniverseRegistry.entry(scan.getInt("PlanetId"))); return; }
        at(p, scan, p.position(), null);
    }

    public static void prepare(DiscoveryData d) {
        // Skipping while the catalog is null leaves the data unmarked, so migration runs on a
        // later call once the catalog is loaded.
        if (UniverseRegistry.catalog() == null || Objects.equals(MIGRATED.get(d), d.revision())) return;
        Map<String,List<UniverseRegistry.Entry>> names = new HashMap<>();
        // Groups entries by display name so that a Habitat name is resolved only when exactly one
        // entry carries it.
        for (var e : UniverseRegistry.entries()) names.computeIfAbsent(e.spec().name(), k->new ArrayList<>()).add(e);
        for (CompoundTag record : d.records()) {
            CompoundTag scan = record.getCompound("Scan");
            String world = scan.getString("ObservedWorld"), name = scan.getString("ObservedWorldName");
            if (world.isEmpty() && scan.contains("PlanetId") && UniverseRegistry.valid(scan.getInt("PlanetId"))) { var e = UniverseRegistry.entry(scan.getInt("PlanetId")); world = DiscoveryData.body(e.spec().id()); name = e.spec().name(); }
            // Celestial records take their key and name from the record itself, not from the scan.
            if (world.isEmpty() && scan.getBoolean("Celestial")) { world = record.getString("Id"); name = record.getString("OriginalName"); }
            if (world.isEmpty()) { var matches = names.get(scan.getString("Habitat")); if (matches != null && matches.size()==1) { var e=matches.getFirst(); world=DiscoveryData.body(e.spec().id()); name=e.spec().name(); } }
            // Called for every record, even when no world was found and the key is still empty.
            d.associate(record.getString("Id"), world, name);
        }
        MIGRATED.put(d, d.revision());
    }

    public static CompoundTag page(ServerPlayer p, DiscoveryData d, String filter, String order, String search, int page, String selection) {
        prepare(d);
        // The special selection "current" becomes the current world's key, or "unlocated" when the
        // player has none.
        String current = current(p), world = selection.equals("current") ? (current.isEmpty() ? "unlocated" : current) : selection;
        CompoundTag result = d.page(filter, order, search, page, world);
        ListTag worlds = d.worlds();
        // The current world is appended only when the data has no entry with that Id; the cast
        // assumes every list element is a compound.
        if (!current.isEmpty() && worlds.stream().noneMatch(t->((CompoundTag)t).getString("Id").equals(current))) {
            CompoundTag t = new CompoundTag(); t.putString("Id", current); CompoundTag loc=new CompoundTag(); at(p, loc, p.position(), null);
            // "Current asteroid" is the fallback label used when at() yields no world name.
            t.putString("Name", d.name(current, loc.contains("ObservedWorldName") ? loc.getString("ObservedWorldName") : "Current asteroid")); t.putString("Category", "world"); worlds.add(t);
        }
        // WorldFilter echoes the raw selection, so a client that sent "current" gets "current"
        // back rather than the resolved key.
        result.put("Worlds", worlds); result.putString("CurrentWorld", current); result.putString("WorldFilter", selection); return result;
    }

    private DiscoveryWorlds() {}
}
