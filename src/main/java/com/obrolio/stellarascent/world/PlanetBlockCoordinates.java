/*
 * Maps block positions into planet-local coordinates when they lie in a Sable sub-level whose name
 * ends with the contraption marker. Face, gravity direction and direction mapping are derived from
 * that local position. Positions that cannot be resolved fall back to the TOP face. planetId reads
 * the id from the server sub-level's user data and returns 0 otherwise.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class PlanetBlockCoordinates {
    public interface PlanetEmbeddedView { LevelPlot stellarAscent$plot(); }
    public interface PlanetLevelView { Level stellarAscent$level(); }

    /**
     * An embedded view returns pos unchanged when its sub-level qualifies. Otherwise the getter is
     * unwrapped to a Level, must be the overworld, and must hold a qualifying plot. Every other
     * case returns null.
     */
    public static BlockPos local(BlockGetter getter, BlockPos pos) {
        if (getter instanceof PlanetEmbeddedView view) {
            var plot = view.stellarAscent$plot();
            var subLevel = plot.getSubLevel();
            return subLevel != null && !subLevel.isRemoved() && subLevel.getName() != null
                    && subLevel.getName().endsWith("[virtualized Simulated contraption]") ? pos : null;
        }
        if (getter instanceof PlanetLevelView view) getter = view.stellarAscent$level();
        if (!(getter instanceof Level level) || level.dimension() != Level.OVERWORLD) return null;
        var container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(pos)) return null;
        var plot = container.getPlot(new ChunkPos(pos));
        if (plot == null) return null;
        var subLevel = plot.getSubLevel();
        if (subLevel == null || subLevel.isRemoved() || subLevel.getName() == null
                || !subLevel.getName().endsWith("[virtualized Simulated contraption]")) return null;
        // The local position is pos minus the plot-space point that PlanetBodyFrame gives for the
        // local origin of the plot's centre chunk.
        return pos.subtract(PlanetBodyFrame.toPlot(plot.getCenterChunk(), BlockPos.ZERO));
    }

    /**
     * Outside a planet sub-level this yields Direction.DOWN, because face falls back to TOP.
     */
    public static Direction down(BlockGetter getter, BlockPos pos) { return face(getter, pos).gravity(); }

    /**
     * Unlike local, this does not check the sub-level name or the dimension. A missing tag or key
     * gives 0.
     */
    public static int planetId(BlockGetter getter, BlockPos pos) {
        SubLevel subLevel = null;
        if (getter instanceof PlanetEmbeddedView view) subLevel = view.stellarAscent$plot().getSubLevel();
        else {
            BlockGetter level = getter instanceof PlanetLevelView view ? view.stellarAscent$level() : getter;
            if (level instanceof Level world) {
                var container = SubLevelContainer.getContainer(world);
                var plot = container != null && container.inBounds(pos)
                        ? container.getPlot(new ChunkPos(pos)) : null;
                if (plot != null) subLevel = plot.getSubLevel();
            }
        }
        if (subLevel instanceof ServerSubLevel server && server.getUserDataTag() != null)
            return server.getUserDataTag().getInt("StellarAscentPlanet");
        return 0;
    }

    public static PhysicalCube.Face face(BlockGetter getter, BlockPos pos) {
        BlockPos local = local(getter, pos);
        return local == null ? PhysicalCube.Face.TOP : PhysicalCube.faceLocal(local.getX(), local.getY(), local.getZ());
    }

    /**
     * The direction is mapped through FaceTransforms using the face at pos, which is TOP when pos
     * is not on a planet.
     */
    public static Direction map(BlockGetter getter, BlockPos pos, Direction d) {
        return FaceTransforms.map(face(getter, pos), d);
    }

    private PlanetBlockCoordinates() {}
}
