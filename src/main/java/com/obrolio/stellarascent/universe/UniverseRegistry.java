/*
 * Indexes every body of the configured universe catalog under an integer planet id and answers
 * lookups by id or by system and body. configure assigns ids in a fixed order and publishes the
 * catalog, the flat entry list and the per-system lists together, and readers copy the volatile
 * index once so they never mix two configurations. Ids beyond the flat list are procedural
 * addresses, decoded on demand for systems 16 and above.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

public final class UniverseRegistry {
    public record Entry(int planet, int system, int body, UniverseCatalog.BodySpec spec) {
        /**
         * Scale is the runtime radius in units of 192 blocks, so a 96-block radius gives 0.5.
         */
        public double scale() { return ImpactRuntime.radius(system, body, spec.radiusBlocks()) / 192.0; }
    }

    private record Index(UniverseCatalog catalog, List<Entry> entries, List<List<Entry>> legacySystems) {}
    // Swap the entire immutable index once to avoid torn reads during configure().
    private static volatile Index index = new Index(null, List.of(), List.of());

    /**
     * Defaults to revision 5.
     */
    public static synchronized void configure(long seed) { configure(seed, 5); }

    public static synchronized void configure(long seed, int revision) {
        Index current = index;
        // Rebuilding is skipped when both the seed and the revision match the live catalog.
        if (current.catalog != null && current.catalog.seed() == seed
                && current.catalog.revision() == revision) return;
        UniverseCatalog next = UniverseCatalog.create(seed, revision);
        var list = new ArrayList<Entry>();
        // Ids go to the home-system body named Aster first as id 0, then to every non-star body in
        // system order, then to every star; if no Aster exists, the first non-star takes id 0.
        UniverseCatalog.SystemSpec home = next.systems().getFirst();
        for (int b = 0; b < home.bodies().size(); b++) if (home.bodies().get(b).name().equals("Aster"))
            list.add(new Entry(0, 0, b, home.bodies().get(b)));
        for (var system : next.systems())
            for (int b = 0; b < system.bodies().size(); b++) {
                var spec = system.bodies().get(b);
                if (spec.kind() != UniverseCatalog.Kind.STAR && !spec.name().equals("Aster")) list.add(new Entry(list.size(), system.id(), b, spec));
            }
        // Stars get the last IDs.
        for (var system : next.systems())
            for (int b = 0; b < system.bodies().size(); b++)
                if (system.bodies().get(b).kind() == UniverseCatalog.Kind.STAR)
                    list.add(new Entry(list.size(), system.id(), b, system.bodies().get(b)));
        var systems = new ArrayList<List<Entry>>(16);
        for (var system : next.systems()) {
            var body = new Entry[system.bodies().size()];
            // Each per-system array is indexed by body position and filled by matching system ids
            // against the flat list.
            for (Entry entry : list) if (entry.system == system.id()) body[entry.body] = entry;
            systems.add(List.of(body));
        }
        // Publishing one new Index record is the only write, so readers see either the old or the
        // new configuration in full.
        index = new Index(next, List.copyOf(list), List.copyOf(systems));
    }

    public static UniverseCatalog catalog() { return index.catalog; }
    public static List<Entry> entries() { return index.entries; }

    public static Entry entry(int planet) {
        Index current = index;
        List<Entry> entries = current.entries; UniverseCatalog catalog = current.catalog;
        if (planet >= 0 && planet < entries.size()) return entries.get(planet);
        // A procedural address is 2048 + system * 32 + body, so 2595 decodes to system 17, body 3.
        // It is accepted only for systems 16 and up that contain that body.
        if (planet >= 2048 && catalog != null) {
            int system = (planet - 2048) / 32;
            int body = (planet - 2048) % 32;
            var spec = catalog.system(system);
            if (system >= 16 && body < spec.bodies().size())
                return new Entry(planet, system, body, spec.bodies().get(body));
        }
        throw new IllegalArgumentException("Unknown terrain address: " + planet);
    }

    /**
     * Validity is decided by whether entry throws, so it always agrees with entry.
     */
    public static boolean valid(int planet) {
        try { entry(planet); return true; } catch (IllegalArgumentException ignored) { return false; }
    }

    public static Entry find(int system, int body) {
        Index current = index;
        UniverseCatalog catalog = current.catalog;
        if (catalog == null || system < 0 || body < 0) return null;
        // Systems below 16 come from the stored per-system lists. Higher systems are checked
        // against MAX_SYSTEM and the body count, then encoded into an address that entry decodes.
        if (system < 16) {
            List<Entry> entries = current.legacySystems.get(system);
            return body < entries.size() ? entries.get(body) : null;
        }
        if (system > UniverseCatalog.MAX_SYSTEM || body < 0
                || body >= catalog.system(system).bodies().size()) return null;
        return entry(2048 + system * 32 + body);
    }

    public static List<Entry> inSystem(int system) {
        Index current = index;
        UniverseCatalog catalog = current.catalog;
        // Stored lists are returned as built, and any other system gets a fresh list filled
        // through find.
        if (system >= 0 && system < current.legacySystems.size()) return current.legacySystems.get(system);
        var spec = catalog.system(system); var list = new ArrayList<Entry>(spec.bodies().size());
        for (int i = 0; i < spec.bodies().size(); i++) list.add(find(system, i));
        return list;
    }

    public static double surfaceGravity(int planet) {
        Entry e = entry(planet);
        double mass = ImpactRuntime.mass(e.system, e.body, e.spec.mass());
        double radius = ImpactRuntime.radius(e.system, e.body, e.spec.radiusBlocks());
        // Aster is pinned to exactly 1 g, whatever its mass or radius.
        if (e.spec().name().equals("Aster")) return 1.0;
        // Gravity is the mass ratio over the squared scale, clamped to 0.08 through 4.0. A mass
        // ratio of 1 at a 96-block radius gives 4.0, and a non-positive radius gives 0.
        return radius <= 0 ? 0 : Math.clamp(mass / 3.0034900554444265e-06 / Math.pow(radius / 192.0, 2), 0.08, 4.0);
    }

    private UniverseRegistry() {}
}
