// Plain stand-in for the host mod dev.simulated_team.simulated.util.SimAssemblyHelper: only what this project calls.
package dev.simulated_team.simulated.util;

import net.minecraft.world.level.Level;
import com.simibubi.create.content.contraptions.AssemblyException;
import net.minecraft.network.chat.Component;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/** Moves blocks between the world and sub-levels. */
public class SimAssemblyHelper {
    public static final int MAX_BLOCKS = 16384;

    /** The new sub-level and how far its blocks moved (plot position minus world position). */
    public record AssemblyResult(SubLevel subLevel, BlockPos offset) {}

    /**
     * Takes the blocks joined face to face with the seed (not the assembler) out of the world into a new
     * sub-level placed where they stood.
     */
    public static AssemblyResult assembleFromSingleBlock(ServerLevel level, BlockPos assembler, BlockPos seed, boolean includeSeed, boolean removeOriginals) throws AssemblyException {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(seed.immutable());
        while (!open.isEmpty() && blocks.size() < MAX_BLOCKS) {
            BlockPos p = open.poll();
            if (blocks.containsKey(p) || p.equals(assembler)) continue;
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            blocks.put(p, s);
            for (Direction d : Direction.values()) open.add(p.relative(d));
        }
        if (blocks.isEmpty()) throw new AssemblyException(Component.literal("Nothing to assemble"));
        if (!open.isEmpty()) throw new AssemblyException(Component.literal("Structure is larger than " + MAX_BLOCKS + " blocks"));
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel ship = container.allocateNewSubLevel(new Pose3d());
        ChunkPos centre = ship.getPlot().getCenterChunk();
        BlockPos offset = new BlockPos(centre.getMinBlockX() - seed.getX(), 0, centre.getMinBlockZ() - seed.getZ());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) ship.getPlot().newEmptyChunk(new ChunkPos(centre.x + dx, centre.z + dz));
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos target = e.getKey().offset(offset);
            if (ship.getPlot().getChunk(ship.getPlot().toLocal(new ChunkPos(target))) == null) ship.getPlot().newEmptyChunk(new ChunkPos(target));
            level.setBlock(target, e.getValue(), 3);
            ship.getPlot().expandIfNecessary(target);
        }
        if (removeOriginals) for (BlockPos p : blocks.keySet()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        // Blocks taken from a sub-level's plot keep their place in the world: the ship's pose is that sub-level's, shifted by the offset.
        SubLevel parent = Sable.HELPER.getContaining(level, seed);
        if (parent != null) ship.logicalPose().set(parent.logicalPose()).rotationPoint().add(offset.getX(), offset.getY(), offset.getZ());
        else ship.logicalPose().position().set(-offset.getX(), -offset.getY(), -offset.getZ());
        ship.updateLastPose();
        ship.buildMassTracker(); ship.updateMergedMassData(1f); ship.updateBoundingBox();
        return new AssemblyResult(ship, offset);
    }

    /** Puts a sub-level's blocks back into the world where its pose places them (nearest block), then removes it. */
    public static void disassembleSubLevel(Level level, SubLevel subLevel, BlockPos anchor, BlockPos target, Rotation rotation, boolean dropItems) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        subLevel.getPlot().forEachSolidBlock((x, y, z) -> { BlockPos p = new BlockPos(x, y, z); blocks.put(p, level.getBlockState(p)); });
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            Vector3d w = subLevel.logicalPose().transformPosition(new Vector3d(e.getKey().getX() + 0.5, e.getKey().getY() + 0.5, e.getKey().getZ() + 0.5));
            level.setBlock(e.getKey(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(BlockPos.containing(w.x, w.y, w.z), e.getValue(), 3);
        }
        SubLevelContainer.getContainer(level).removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
    }
}
