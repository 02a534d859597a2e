// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) { this.level = level; this.pos = pos; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** A player is about to break a block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        /**
         * The block state is ignored, unlike NeoForge, whose event keeps it for getState.
         */
        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) { super(level, pos); this.player = player; }

        public Player getPlayer() { return player; }
    }

    /** An entity placed a block; the snapshot holds what stood there before. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockState placedBlock;

        /**
         * Only the snapshot's level and position are kept, unlike NeoForge, whose event also keeps
         * the snapshot itself for getBlockSnapshot.
         */
        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placedBlock, Entity entity) { super(snapshot.getLevel(), snapshot.getPos()); this.entity = entity; this.placedBlock = placedBlock; }

        public Entity getEntity() { return entity; }

        public BlockState getPlacedBlock() { return placedBlock; }
    }

    /** One placement that set several blocks (a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placedBlock, Entity entity) { super(snapshots.getFirst(), placedBlock, entity); this.snapshots = List.copyOf(snapshots); }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}
