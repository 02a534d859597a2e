/*
 * Decides whether a forge position gets stellar power. It finds the Sable sub-level holding the
 * position and the retained habitat whose scene body is that same sub-level, then checks the
 * habitat's planet entry. Power needs a star, a patch that is neither inverted, end nor remote,
 * and a body that ImpactRuntime reports alive.
 */
package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class StarforgePower {
    /**
     * Takes no world, so the rule can be checked on plain values.
     */
    public static boolean eligible(UniverseCatalog.Kind kind, boolean inner, boolean remote, boolean alive) {
        return kind == UniverseCatalog.Kind.STAR && !inner && !remote && alive;
    }

    public static boolean supplied(ServerLevel level, BlockPos position) {
        SubLevel body = Sable.HELPER.getContaining(level, position);
        if (body == null) return false;
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.retainedHabitats(level).stream()
                .filter(candidate -> candidate.scene().body() == body)
                .findFirst()
                .orElse(null);
        // No containing body, no matching habitat or an invalid planet id all mean no power, and
        // validity is checked before the entry is looked up.
        if (habitat == null || !UniverseRegistry.valid(habitat.planet())) return false;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(habitat.planet());
        CubeSurface.Patch patch = habitat.frame().patch();
        return eligible(entry.spec().kind(), patch.inverted() || patch.end(), patch.remote(),
                ImpactRuntime.alive(entry.system(), entry.body()));
    }

    private StarforgePower() {}
}
