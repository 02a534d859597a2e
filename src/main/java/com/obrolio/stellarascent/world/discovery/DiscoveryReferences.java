/*
 * Rewrites the cross-references inside a saved scan tag so that its parent, habitat,
 * observed-world and system names follow the current names held in DiscoveryData. resolve is the
 * entry point. It uses the planet and system indices stored in the tag to fill in stable ids
 * through UniverseRegistry, then lets resolveLegacyHome recover ids for old tags that stored only
 * a name. Each displayed name is looked up through data.name, with the previously stored name as
 * the fallback. The tag is changed in place.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import net.minecraft.nbt.CompoundTag;

/** Converts stable references from saved NBT to current names when names change. */
public final class DiscoveryReferences {

    /** Adds current names to legacy or preformatted references. */
    public static void resolve(DiscoveryData data, CompoundTag scan) {
        // Without a loaded catalogue no index can be mapped to a body, so the tag is left exactly
        // as saved.
        if (UniverseRegistry.catalog() == null) {
            return;
        }
        if (scan.contains("PlanetId") && UniverseRegistry.valid(scan.getInt("PlanetId"))) {
            UniverseRegistry.Entry entry = UniverseRegistry.entry(scan.getInt("PlanetId"));
            if (scan.getBoolean("Celestial")) {
                if (entry.spec().kind() == UniverseCatalog.Kind.STAR) {
                    // A star has no parent body in the catalogue, so its parent is renamed only
                    // when the tag already carries a ParentId.
                    if (scan.contains("ParentId")) {
                        scan.putString("Parent", data.name(scan.getString("ParentId"), scan.getString("Parent")));
                    }
                } else if (entry.spec().parent() >= 0) {
                    // The parent field is an index into the same system's body list, not a global
                    // id, so it is resolved through the entry's own system.
                    UniverseCatalog.BodySpec parent = UniverseRegistry.catalog().system(entry.system())
                            .bodies().get(entry.spec().parent());
                    scan.putString("ParentId", DiscoveryData.body(parent.id()));
                    scan.putString("Parent", data.name(scan.getString("ParentId"), parent.name()));
                }
            } else if (scan.getBoolean("Megafauna")) {
                scan.putString("Habitat", data.name(DiscoveryData.body(entry.spec().id()), entry.spec().name()));
            }
        }
        String observed = scan.getString("ObservedWorld");
        if (!observed.isEmpty()) {
            scan.putString("ObservedWorldName", data.name(observed, scan.getString("ObservedWorldName")));
            // Scans that are neither flora nor megafauna take the observed world's freshly
            // resolved name as their habitat.
            if (!scan.getBoolean("Flora") && !scan.getBoolean("Megafauna")) {
                scan.putString("Habitat", scan.getString("ObservedWorldName"));
            }
        }
        resolveLegacyHome(data, scan, "Habitat");
        resolveLegacyHome(data, scan.getCompound("Ecology"), "Home");
        if (scan.contains("System")) {
            UniverseCatalog.SystemSpec system = UniverseRegistry.catalog().system(scan.getInt("System"));
            UniverseCatalog.BodySpec star = system.bodies().getFirst();
            String renamed = data.name(DiscoveryData.body(star.id()), star.name());
            // With no rename, data.name returns the star's own name and the catalogue's system
            // name is kept; if the star was renamed to "Vega", the result is "Vega system".
            scan.putString("SystemName", renamed.equals(star.name()) ? system.name() : renamed + " system");
        }
    }

    /** Migrates legacy name-only homes and retests old names against renamed worlds. */
    private static void resolveLegacyHome(DiscoveryData data, CompoundTag scan, String key) {
        if (!scan.contains(key)) {
            return;
        }
        String name = scan.getString(key), id = scan.getString(key + "Id");
        // Only a name-only tag is searched; if two registry bodies share that name, the second
        // match returns before any id is written.
        if (id.isEmpty()) {
            for (UniverseRegistry.Entry entry : UniverseRegistry.entries()) {
                if (entry.spec().name().equals(name)) {
                    if (!id.isEmpty()) {
                        return; // Ambiguous legacy names must not be guessed.
                    }
                    id = DiscoveryData.body(entry.spec().id());
                }
            }
        }
        if (!id.isEmpty()) {
            scan.putString(key + "Id", id);
            scan.putString(key, data.name(id, name));
        }
    }

    private DiscoveryReferences() {}
}
