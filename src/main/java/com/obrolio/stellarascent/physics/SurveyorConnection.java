/*
 * Walks the autopilot wire network outward from the surveyor and collects the block entities that
 * those wires name as their support. The search starts only from neighbouring wires whose support
 * is the surveyor itself. satellite runs its own breadth-first search and keeps the single best
 * satellite, while cameras hands the same start positions to LoadedWireGraph.reachable with a
 * limit of 128 and keeps every camera found. Both skip positions in unloaded chunks and removed
 * block entities, and both return an empty result when the surveyor has no level.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.AdvancedCameraBlockEntity;
import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Finds the satellite and cameras reached from a surveyor over loaded autopilot wire. Powered satellites
 * come first; BlockPos order breaks remaining ties. */
public final class SurveyorConnection {
    /**
     * Returns null when the surveyor has no level or when no live satellite supports any wire that
     * was visited.
     */
    public static SatelliteBlockEntity satellite(AsteroidSurveyorBlockEntity survey) {
        Level level = survey.getLevel();
        if (level == null) return null;
        var queue = new ArrayDeque<BlockPos>();
        var seen = new HashSet<BlockPos>();
        var found = new HashSet<SatelliteBlockEntity>();
        for (Direction d : Direction.values()) {
            BlockPos p = survey.getBlockPos().relative(d);
            if (level.hasChunkAt(p) && level.getBlockEntity(p) instanceof AutopilotWire wire
                && wire.stellar$support().equals(survey.getBlockPos())) queue.add(p);
        }
        // The search stops once 128 distinct wires have been visited, so satellites farther out in
        // a large network are not reported.
        while (!queue.isEmpty() && seen.size() < 128) {
            BlockPos p = queue.removeFirst();
            // A position can be queued more than once before its first visit, so a failed seen.add
            // drops the repeats.
            if (!seen.add(p) || !level.hasChunkAt(p) || !(level.getBlockEntity(p) instanceof AutopilotWire wire)) continue;
            BlockPos support = wire.stellar$support();
            if (level.hasChunkAt(support) && level.getBlockEntity(support) instanceof SatelliteBlockEntity sat &&
                !sat.isRemoved()) found.add(sat);
            // A link is followed only when both wires list each other, so a connection recorded on
            // just one side is ignored.
            for (BlockPos q : wire.stellar$connections())
                if (!seen.contains(q) && level.hasChunkAt(q) && level.getBlockEntity(q) instanceof AutopilotWire other &&
                    other.stellar$connections().contains(p)) queue.add(q);
        }
        // Sorting on !powered puts false first, so powered satellites lead; the packed BlockPos
        // long gives a fixed order among the rest.
        return found.stream().sorted(Comparator.comparing((SatelliteBlockEntity s) -> !s.powered()).thenComparingLong(s -> s.getBlockPos().asLong()))
            .findFirst().orElse(null);
    }

    public static List<AdvancedCameraBlockEntity> cameras(AsteroidSurveyorBlockEntity survey) {
        Level level = survey.getLevel();
        if (level == null) return List.of();
        var sources = new ArrayDeque<BlockPos>();
        // A set is used because several wires can share one camera as their support, and each
        // camera should appear only once.
        var cameras = new HashSet<AdvancedCameraBlockEntity>();
        for (Direction d : Direction.values()) {
            BlockPos p = survey.getBlockPos().relative(d);
            if (level.hasChunkAt(p) && level.getBlockEntity(p) instanceof AutopilotWire w &&
                w.stellar$support().equals(survey.getBlockPos())) sources.add(p);
        }
        for (BlockPos p : LoadedWireGraph.reachable(sources, pos -> level.hasChunkAt(pos) && level.getBlockEntity(pos)
            instanceof AutopilotWire wire ? wire : null, 128)) {
            AutopilotWire wire = (AutopilotWire)level.getBlockEntity(p);
            BlockPos support = wire.stellar$support();
            if (level.hasChunkAt(support) && level.getBlockEntity(support) instanceof AdvancedCameraBlockEntity cam
                && !cam.isRemoved()) cameras.add(cam);
        }
        // Sorting by packed position gives the same camera order on every call, whatever order the
        // set iterates in.
        return cameras.stream().sorted(java.util.Comparator.comparingLong(c -> c.getBlockPos().asLong())).toList();
    }
    private SurveyorConnection() {}
}
