package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Keeps the Wakes mod from treating planet terrain as a boat hull: the huge-world terrain body of
 * the current frame, streamed surface bodies and legacy planet bodies make no wakes; ships do.
 */
public final class WakesTerrainCompatibility {
    /**
     * Counts skips only for the validation log.
     */
    private static long skipped;

    /** True for a sub-level that is terrain rather than a hull. */
    public static boolean skipHull(UUID body) {
        boolean terrain = terrain(body);
        if (terrain) skipped++;
        return terrain;
    }

    private static boolean terrain(UUID body) {
        if (body == null) return false;
        var frame = ClientHugeWorld.active();
        // The current frame's body is matched first, without a sub-level lookup.
        if (frame != null && body.equals(frame.body())) return true;
        var level = Minecraft.getInstance().level;
        var container = level == null ? null : SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(body);
        String name = sub == null ? null : sub.getName();
        // Only these name prefixes mark terrain. A missing level, unknown sub-level or unnamed
        // body counts as a hull.
        return name != null && (name.startsWith("Stellar Ascent streamed surface ") || name.startsWith("Stellar Ascent - "));
    }

    /** Checks the classification on the live client: the frame's terrain is skipped, an unknown body is not. */
    public static void validate() {
        // A fixed id meant to match no sub-level, so it must classify as a hull.
        if (skipHull(new UUID(0x5741_4b45L, 0x5348_554cL)))
            throw new IllegalStateException("Unknown sub-level treated as terrain by the Wakes hook");
        var frame = ClientHugeWorld.active();
        // With no active frame, only the unknown-body case is checked.
        if (frame != null && !skipHull(frame.body()))
            throw new IllegalStateException("Active terrain body would make Wakes hull wakes");
        StellarAscent.LOGGER.info("WAKES TERRAIN PASSED: terrain bodies skip hull wakes ({} skipped so far), unknown bodies keep them", skipped);
    }

    private WakesTerrainCompatibility() {
    }
}
