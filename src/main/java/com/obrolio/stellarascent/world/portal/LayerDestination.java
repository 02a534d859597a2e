/*
 * Picks the body an inner or end layer trip targets. It requires a usable edge, the terrain half
 * extent minus a margin.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.WorldScale;

public final class LayerDestination {
    public static long edge(double halfExtent, boolean inner, boolean end) {
        // Inner takes a 320 margin over end's 512; otherwise 32. A half extent of 1000.7 with end
        // truncates to 1000 and gives 488.
        return (long) halfExtent - (inner ? 320 : end ? 512 : 32);
    }

    /** Walks up the parent chain (at most 8 steps) to the first non-star body with an edge of at least 16; 0 if none. */
    public static int resolve(int planet, boolean inner, boolean end) {
        // With neither flag the planet comes back unchanged, without a registry lookup.
        if (!inner && !end) return planet;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // The current entry is tested first; the climb stops on no parent, a missing parent or a
        // self-parent.
        for (int climb = 0; climb < 8; climb++) {
            if (entry.spec().kind() != UniverseCatalog.Kind.STAR
                    && edge(HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent(), inner, end)
                    >= 16L) return entry.planet();
            int parent = entry.spec().parent();
            if (parent < 0) break;
            UniverseRegistry.Entry next = UniverseRegistry.find(entry.system(), parent);
            if (next == null || next.planet() == entry.planet()) break;
            entry = next;
        }
        return 0;
    }

    private LayerDestination() {
    }
}
