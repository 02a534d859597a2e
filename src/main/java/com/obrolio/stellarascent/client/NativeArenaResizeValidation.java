/*
 * Drives the huge-world body's plot through three resizes and checks arena reuse after each. It
 * needs a body with chunked render data and populated batches. First it resizes with unchanged
 * bounds. Next it widens min X and max Z by 16. Finally it moves min X to 16 past the batches'
 * minimum section X. After each step it checks that the same batches object survives, and after
 * the first two that the arena id map is unchanged. The finally block always restores the original
 * bounds and resizes, and the state is checked again before the counts are logged.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.Map;

/** Checks that unchanged and expanded plot bounds retain arenas and that contraction retires spans. */
final class NativeArenaResizeValidation {
    static void validate() {
        ClientSubLevel subLevel = ClientHugeWorld.body();
        if (!(subLevel != null && subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
            throw new IllegalStateException("No native arena resize fixture");
        }
        // The cast requires the render data to implement NativeArenaLifecycle; otherwise it throws
        // ClassCastException.
        var access = (NativeArenaLifecycle) data;
        var batches = access.stellarAscent$terrainBatches();
        if (batches == null || batches.spanCount() == 0) {
            throw new IllegalStateException("No populated arenas before resize proof");
        }

        // A copy of the original bounds, so the finally block can restore them even after a
        // failure.
        var original = new BoundingBox3i(subLevel.getPlot().getBoundingBox());
        int removed = 0;
        // Counted before any resize and reported in the final log line.
        int reused = batches.arenaIds().size();
        try {
            // Snapshot of the arena ids, compared after each resize that does not shrink the plot.
            var before = batches.arenaIds();
            data.resize();
            sameArenas(access, batches, before, "unchanged bounds");
            batches.validateResident(data.allRenderSections());

            var expanded = new BoundingBox3i(Math.subtractExact(original.minX(), 16), original.minY(), original.minZ(),
                    original.maxX(), original.maxY(), Math.addExact(original.maxZ(), 16));
            subLevel.getPlot().setBoundingBox(expanded);
            data.resize();
            sameArenas(access, batches, before, "expanded minimum and maximum");
            batches.validateResident(data.allRenderSections());
            NativeOcclusionValidation.validate();

            int threshold = Math.addExact(batches.minimumSectionX(), 16);
            int count = batches.spanCount();
            // The contraction must leave part of the plot. Example: a minimum section X of 0 gives
            // a threshold of 16, which fails when the original max X is 16 or less.
            if (threshold >= original.maxX()) {
                throw new IllegalStateException("Native resize proof needs geometry across several columns");
            }
            var contracted = new BoundingBox3i(threshold, original.minY(), original.minZ(),
                    original.maxX(), original.maxY(), original.maxZ());
            subLevel.getPlot().setBoundingBox(contracted);
            data.resize();
            if (access.stellarAscent$terrainBatches() != batches) {
                throw new IllegalStateException("Renderer replaced all arenas during contraction");
            }
            // Spans retired by contraction; for example 12 before and 9 after gives 3, while 0 or
            // less fails.
            removed = count - batches.spanCount();
            if (removed <= 0) {
                throw new IllegalStateException("Contraction did not retire any populated native spans");
            }
            batches.validateResident(data.allRenderSections());
            NativeOcclusionValidation.validate();
            batches.validateResident(data.allRenderSections());
        } finally {
            // The resize after restoring makes the renderer match the original bounds again,
            // whether or not the checks passed.
            subLevel.getPlot().setBoundingBox(original);
            data.resize();
        }

        batches.validateResident(data.allRenderSections());
        NativeOcclusionValidation.validate();
        batches.validateAppends();
        batches.validateResident(data.allRenderSections());
        StellarAscent.LOGGER.info("NATIVE PLOT RESIZE GPU PASSED: {} arenas retain identical GPU IDs through unchanged/expanded bounds; {} populated spans retired; changed minimum/maximum and restoration preserve terrain/water reference pixels", reused, removed);
    }

    /**
     * Passes only if the renderer still holds the same batches object and its arena id map equals
     * the earlier snapshot.
     */
    private static void sameArenas(NativeArenaLifecycle access, NativeTerrainBatches batches,
            Map<Object, Integer> before, String stage) {
        if (access.stellarAscent$terrainBatches() != batches || !before.equals(batches.arenaIds())) {
            throw new IllegalStateException("Native arenas were discarded across " + stage);
        }
    }

    private NativeArenaResizeValidation() {}
}
