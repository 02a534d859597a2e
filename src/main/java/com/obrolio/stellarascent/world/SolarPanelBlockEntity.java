/*
 * Block entity for a solar panel, which stores up to 200 FE itself but exposes energy as a pool
 * shared with the panels it links to. Panels that face the same way and touch within that plane
 * form an array, found by flood fill and cached on every member. The cache is valid while its
 * version matches the per-level counter. Loads, removals, facing changes, block place/remove and
 * restores all bump that counter. Each server tick the panel resamples production every 10 ticks,
 * adds it to its own store, and pushes pooled energy into adjacent non-panel receivers.
 */
package com.obrolio.stellarascent.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class SolarPanelBlockEntity extends BlockEntity {
    public static final int CAPACITY = 200;

    /**
     * The weak keys let a level that is no longer referenced drop out; `merge` starts a level at 1
     * and adds 1 on each call.
     */
    private static final Map<Level, Long> VERSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void invalidate(Level level) {
        if (level != null) VERSIONS.merge(level, 1L, Long::sum);
    }

    public final Storage energy = new Storage();
    /**
     * Last sampled FE/tick, reused on the ticks between samples.
     */
    public int production;
    private Array array;

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SOLAR_PANEL_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        invalidate(level);
    }

    @Override
    public void setRemoved() {
        invalidate(level);
        super.setRemoved();
    }

    @Override
    public void setBlockState(BlockState state) {
        if (getBlockState().getValue(BlockStateProperties.FACING) != state.getValue(BlockStateProperties.FACING))
            invalidate(level);
        super.setBlockState(state);
    }

    /**
     * `stored` starts as the sum of the members' own energy and is then kept in step by `generate`
     * and `extractEnergy`. `cursor` is the shared round-robin position for extraction.
     */
    private static final class Array {
        final long version;
        final List<SolarPanelBlockEntity> panels = new ArrayList<>();
        int stored;
        int cursor;

        Array(long version) {
            this.version = version;
        }
    }

    private Array array() {
        long version = level == null ? 0 : VERSIONS.getOrDefault(level, 0L);
        // Every member found by the flood fill gets the same instance, so the whole group reuses
        // one scan until the version changes.
        if (array != null && array.version == version) return array;

        Array found = new Array(version);
        ArrayDeque<SolarPanelBlockEntity> open = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        open.add(this);
        seen.add(worldPosition);
        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        while (!open.isEmpty()) {
            SolarPanelBlockEntity panel = open.removeFirst();
            found.panels.add(panel);
            found.stored += panel.energy.local();
            panel.array = found;
            // With no level, or when this entity is removed, the array holds only the panels
            // already dequeued and links no neighbours.
            if (level == null || isRemoved()) continue;
            for (Direction side : Direction.values()) {
                // Only neighbours in the panel's plane with the same facing join the array.
                if (side.getAxis() == facing.getAxis()) continue;
                BlockPos at = panel.worldPosition.relative(side);
                // `seen` stops duplicates and cycles; unloaded chunks end the search there.
                // Example: an UP-facing panel links only to UP-facing panels to its north, south,
                // east and west.
                if (!seen.add(at) || !level.hasChunkAt(at)
                        || !(level.getBlockEntity(at) instanceof SolarPanelBlockEntity next)
                        || next.isRemoved()
                        || next.getBlockState().getValue(BlockStateProperties.FACING) != facing) continue;
                open.add(next);
            }
        }
        return found;
    }

    public int arraySize() {
        return array().panels.size();
    }

    public int arrayProduction() {
        return array().panels.stream().mapToInt(panel -> panel.production).sum();
    }

    /**
     * Energy pooled across the whole array; extraction takes from its panels
     * in turn.
     */
    public final class Storage extends EnergyStorage {
        Storage() {
            // Max receive 0 makes outside insertion fail; energy enters only through `generate`.
            super(CAPACITY, 0, Integer.MAX_VALUE);
        }

        private int local() {
            return energy;
        }

        public void generate(int amount) {
            // Only this panel's free space is filled, and a negative amount counts as 0; e.g. 190
            // stored plus 16 offered stores 10.
            int stored = Math.min(capacity - energy, Math.max(0, amount));
            if (stored > 0) {
                // The array is fetched before `energy` changes. A rebuild here sums the old value,
                // so adding `stored` to both afterwards does not count it twice.
                Array array = array();
                energy += stored;
                array.stored += stored;
                setChanged();
            }
        }

        public void restore(int amount) {
            energy = Math.clamp(amount, 0, capacity);
            invalidate(SolarPanelBlockEntity.this.level);
            // Member values may have changed outside the pool's bookkeeping, so this panel's
            // cached group is dropped and the level's counter is bumped.
            SolarPanelBlockEntity.this.array = null;
        }

        @Override
        public int getEnergyStored() {
            return array().stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return array().panels.size() * CAPACITY;
        }

        @Override
        public int extractEnergy(int request, boolean simulate) {
            if (request <= 0 || isRemoved()) return 0;
            Array array = array();
            // The request is capped by the pool, not by this panel's own energy.
            int extracted = Math.min(request, array.stored);
            if (simulate || extracted == 0) return extracted;

            int remaining = extracted;
            // Starting at the shared cursor, each member is visited at most once. Example: members
            // holding 50, 0 and 30 with cursor 0 and a request of 60 take 50, 0 and 10, and the
            // cursor wraps back to 0.
            for (int visited = 0; remaining > 0 && visited++ < array.panels.size(); ) {
                SolarPanelBlockEntity panel = array.panels.get(array.cursor);
                int taken = Math.min(remaining, panel.energy.energy);
                panel.energy.energy -= taken;
                remaining -= taken;
                if (taken > 0) panel.setChanged();
                array.cursor = (array.cursor + 1) % array.panels.size();
            }
            // Only what members actually gave up is deducted, which may fall short of `extracted`.
            array.stored -= extracted - remaining;
            return extracted - remaining;
        }
    }

    public void tick() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Adding the packed position staggers the sampling ticks across panels, and each panel
        // still samples once every 10 ticks.
        if ((level.getGameTime() + worldPosition.asLong()) % 10 == 0)
            production = SolarExposure.production(serverLevel, this);
        energy.generate(production);
        for (Direction side : Direction.values()) {
            if (energy.getEnergyStored() == 0) break;
            BlockPos at = worldPosition.relative(side);
            // Other panels are skipped because they already share this pool.
            if (!level.hasChunkAt(at) || level.getBlockEntity(at) instanceof SolarPanelBlockEntity) continue;
            IEnergyStorage receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, at, side.getOpposite());
            if (receiver == null || !receiver.canReceive()) continue;
            // The whole pool is offered, so one panel can drain its entire array into a neighbour,
            // and only the amount the receiver accepts is taken.
            int offered = energy.extractEnergy(energy.getEnergyStored(), true);
            energy.extractEnergy(receiver.receiveEnergy(offered, false), false);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Only this panel's own share is written, so each panel restores its part and the pool is
        // rebuilt from the parts.
        tag.putInt("Energy", energy.local());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        energy.restore(tag.getInt("Energy"));
        // Production reads 0 until the next sample after loading.
        production = 0;
    }
}
