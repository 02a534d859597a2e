// Plain stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks: only what this project calls.
package net.minecraft.world.ticks;

import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

/** The ticks scheduled in one chunk, kept in the order they fall due. */
public class LevelChunkTicks<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    /**
     * Keeps duplicates for one position and type, which Minecraft drops.
     */
    public void schedule(ScheduledTick<T> tick) { scheduleUnchecked(tick); }
    /** Keeps the ticks in the order they fall due; ticks due together stay in the order of scheduling. */
    private void scheduleUnchecked(ScheduledTick<T> tick) {
        int at = ticks.size();
        while (at > 0 && ticks.get(at - 1).triggerTick() > tick.triggerTick()) at--;
        ticks.add(at, tick);
    }
    public void removeIf(Predicate<ScheduledTick<T>> filter) { ticks.removeIf(filter); }
    public boolean hasScheduledTick(BlockPos pos, T type) { for (ScheduledTick<T> t : ticks) if (t.pos().equals(pos) && t.type() == type) return true; return false; }
    public Stream<ScheduledTick<T>> getAll() { return ticks.stream(); }
    public ScheduledTick<T> peek() { return ticks.isEmpty() ? null : ticks.get(0); }
    public ScheduledTick<T> poll() { return ticks.isEmpty() ? null : ticks.remove(0); }
}
