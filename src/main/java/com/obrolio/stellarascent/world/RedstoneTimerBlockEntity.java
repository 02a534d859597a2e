/*
 * Holds a redstone timer's setting (the typed amount, its unit and the delay parsed from them) and
 * leaves the timing to a TimerClock. On each server tick it reads the redstone signal from the
 * block behind its FACING side, feeds that to the clock, advances the clock, and copies the
 * clock's output into the POWERED block-state property with neighbour updates. Instances on the
 * server register in LOADED while they are loaded. The full state, including the clock's edge
 * list, is saved to NBT, and that same save is used as the client update tag.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.automation.TimerClock;
import com.obrolio.stellarascent.world.automation.TimerDuration;
import com.obrolio.stellarascent.world.research.ResearchService;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class RedstoneTimerBlockEntity extends BlockEntity {
    /**
     * Holds server-side instances only; onLoad and clearRemoved add them and setRemoved takes them
     * out, on a concurrent set.
     */
    public static final Set<RedstoneTimerBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
    private final TimerClock clock = new TimerClock();
    /**
     * These three defaults are the same values that loadAdditional falls back to when a saved
     * duration fails to parse.
     */
    private long delay = 200L;
    /**
     * Sentinel that never equals a real game time, so the first tick after construction or load
     * always runs.
     */
    private long lastTick = Long.MIN_VALUE;
    private String amount = "10";
    private int unit;

    public RedstoneTimerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.REDSTONE_TIMER_ENTITY.get(), pos, state);
    }

    public boolean wantsLoad() { return clock.running() || clock.output() || clock.powered(); }
    public boolean running() { return clock.running(); }
    public boolean signal() { return clock.output(); }
    public long remaining() { return clock.remaining(); }
    public String amount() { return amount; }
    public int unit() { return unit; }
    public long delay() { return delay; }

    /**
     * parse runs before any field is assigned, so a value it rejects by throwing leaves amount,
     * unit and delay unchanged. The stored amount is stripped, but the raw value is what gets
     * parsed.
     */
    public void configure(String value, int unit) {
        var parsed = TimerDuration.parse(value, unit);
        this.amount = value.strip();
        this.unit = unit;
        this.delay = parsed;
        setChanged();
        sync();
    }

    public void start() {
        // The clock needs the current game time to start, so without a level the call does
        // nothing.
        if (level == null) return;
        clock.start(delay, level.getGameTime());
        setChanged();
        sync();
    }

    public void reset() {
        clock.reset();
        setChanged();
        sync();
    }

    public void tick() {
        // Comparing against lastTick makes a second call within the same game tick a no-op, so the
        // clock advances at most once per game tick.
        if (level == null || level.isClientSide || lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        // The input is the block on the side opposite FACING, and its signal is read toward that
        // rear side.
        var rear = getBlockState().getValue(BlockStateProperties.FACING).getOpposite();
        var input = worldPosition.relative(rear);
        var before = clock.output();
        var previousInput = clock.powered();
        // The input reads as unpowered when the chunk holding the input position isn't loaded.
        // Input is applied before tick, so a change takes effect in this same game tick.
        clock.input(level.hasChunkAt(input) && level.getSignal(input, rear) > 0, delay, lastTick);
        clock.tick(lastTick);
        // The research event fires only on a rising edge of the output, not for each tick it stays
        // high.
        if (!before && clock.output()) ResearchService.eventAt(this, "timer");
        // While running, the remaining time changes every tick, so the entity is marked dirty on
        // each of those ticks.
        if (clock.running() || before != clock.output() || previousInput != clock.powered()) setChanged();
        // Also syncs when POWERED disagrees with the clock, for example after a load that restored
        // an output differing from the saved block state.
        if (before != clock.output() || getBlockState().getValue(BlockStateProperties.POWERED) != clock.output()) sync();
    }

    private void sync() {
        if (level == null || level.isClientSide) return;
        var state = getBlockState();
        // setBlock (flags 3) runs only on a real mismatch, which avoids redundant block-state
        // writes on every sync.
        if (state.getValue(BlockStateProperties.POWERED) != clock.output()) {
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.POWERED, clock.output()), 3);
        }
        // Sends the block entity data to clients even when the block state was not rewritten.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // The block in front carries the strong signal, so its own neighbours are told as well.
        level.updateNeighborsAt(worldPosition.relative(getBlockState().getValue(BlockStateProperties.FACING)), getBlockState().getBlock());
    }

    @Override public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    /**
     * A block entity that is removed and then restored rejoins LOADED here, mirroring onLoad.
     */
    @Override public void clearRemoved() {
        super.clearRemoved();
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Duration", amount);
        tag.putInt("Unit", unit);
        tag.putLong("Delay", delay);
        tag.putLong("Remaining", clock.remaining());
        tag.putLong("ClockTick", clock.lastTick());
        ListTag edges = new ListTag();
        for (TimerClock.Edge edge : clock.edges()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("After", edge.remaining());
            entry.putBoolean("Power", edge.value());
            edges.add(entry);
        }
        tag.put("Edges", edges);
        tag.putBoolean("Running", clock.running());
        tag.putBoolean("Output", clock.output());
        tag.putBoolean("Input", clock.powered());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing Duration key falls back to "10". unit reads as 0 when absent.
        amount = tag.contains("Duration") ? tag.getString("Duration") : "10";
        unit = tag.getInt("Unit");
        // If the saved amount and unit no longer parse, all three settings reset to the defaults
        // together, so they stay consistent.
        try {
            delay = TimerDuration.parse(amount, unit);
        } catch (IllegalArgumentException ex) {
            amount = "10";
            unit = 0;
            delay = 200L;
        }
        ArrayList<TimerClock.Edge> edges = new ArrayList<>();
        ListTag saved = tag.getList("Edges", 10);
        // Reads at most 4096 edges, which bounds the work and memory a large saved list can cause.
        for (int i = 0; i < Math.min(saved.size(), 4096); i++) {
            CompoundTag entry = saved.getCompound(i);
            edges.add(new TimerClock.Edge(entry.getLong("After"), entry.getBoolean("Power")));
        }
        clock.restore(edges, tag.getLong("ClockTick"), tag.getBoolean("Output"), tag.getBoolean("Input"));
        // Clearing lastTick lets the first tick after a load run even if the game time matches the
        // value saved before.
        lastTick = Long.MIN_VALUE;
    }

    /**
     * Clients receive the same full NBT that is written to disk.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
