// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Watches the solid blocks of one sub-level. After blocks were removed, the next tick finds the
 * pieces (blocks joined face to face) that the blocks beside the removed ones fall into, and when
 * the removal parted them, every such piece but the largest is split off into a sub-level of its
 * own, left where it was and moving as the body moved. Pieces the removal did not touch stay.
 */
public class SubLevelHeatMapManager {
    private final ServerSubLevel subLevel;
    private final LongSet removed = new LongOpenHashSet();

    public SubLevelHeatMapManager(ServerSubLevel subLevel) { this.subLevel = subLevel; }

    public void onSolidAdded(BlockPos pos) { removed.remove(pos.asLong()); }
    public void onSolidRemoved(BlockPos pos) { removed.add(pos.asLong()); }

    public void tick() {
        if (removed.isEmpty()) return;
        LongSet solid = new LongOpenHashSet();
        subLevel.getPlot().forEachSolidBlock((x, y, z) -> solid.add(BlockPos.asLong(x, y, z)));
        LongSet beside = new LongOpenHashSet();
        for (long at : removed) for (Direction direction : Direction.values()) {
            long next = BlockPos.asLong(BlockPos.getX(at) + direction.getStepX(), BlockPos.getY(at) + direction.getStepY(), BlockPos.getZ(at) + direction.getStepZ());
            if (solid.contains(next)) beside.add(next);
        }
        removed.clear();
        List<LongSet> pieces = new ArrayList<>();
        for (long first : beside) {
            if (!solid.remove(first)) continue;
            LongSet piece = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            piece.add(first); queue.enqueue(first);
            while (!queue.isEmpty()) {
                long at = queue.dequeueLong();
                for (Direction direction : Direction.values()) {
                    long next = BlockPos.asLong(BlockPos.getX(at) + direction.getStepX(), BlockPos.getY(at) + direction.getStepY(), BlockPos.getZ(at) + direction.getStepZ());
                    if (solid.remove(next)) { piece.add(next); queue.enqueue(next); }
                }
            }
            pieces.add(piece);
        }
        if (pieces.size() < 2) return;
        pieces.sort(Comparator.comparingInt(LongSet::size).reversed());
        for (LongSet piece : pieces.subList(1, pieces.size())) splitOff(piece);
    }

    /** Moves the blocks (and block entities) of a piece into a new sub-level's plot and places it where they were. */
    private void splitOff(LongSet piece) {
        ServerLevel level = subLevel.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel part = container.allocateNewSubLevel(new Pose3d(subLevel.logicalPose()));
        LevelPlot from = subLevel.getPlot(), to = part.getPlot();
        int dx = (to.getMinChunkX() - from.getMinChunkX()) << 4, dz = (to.getMinChunkZ() - from.getMinChunkZ()) << 4;
        for (long key : piece) {
            BlockPos pos = BlockPos.of(key), moved = pos.offset(dx, 0, dz);
            ChunkPos chunk = new ChunkPos(moved);
            if (to.getChunkHolder(to.toLocal(chunk)) == null) to.newEmptyChunk(chunk);
            BlockState state = level.getBlockState(pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            CompoundTag data = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
            level.setBlock(moved, state, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
            BlockEntity movedEntity = level.getBlockEntity(moved);
            if (data != null && movedEntity != null) movedEntity.loadWithComponents(data, level.registryAccess());
        }
        for (long key : piece) level.setBlock(BlockPos.of(key), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        part.buildMassTracker();
        part.updateMergedMassData(1.0f);
        // The first weighing puts the piece's centre of mass at the pose's position: put it where it was.
        Vector3d centre = new Vector3d(part.getSelfMassTracker().getCenterOfMass()).sub(dx, 0, dz);
        part.logicalPose().position().set(subLevel.logicalPose().transformPosition(centre));
        part.updateLastPose();
        part.latestLinearVelocity.set(subLevel.latestLinearVelocity);
        part.latestAngularVelocity.set(subLevel.latestAngularVelocity);
        to.updateBoundingBox();
        part.updateBoundingBox();
    }
}
