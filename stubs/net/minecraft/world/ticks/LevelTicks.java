// Plain stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only what this project calls.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A level's scheduled ticks of one kind: the tick containers of its chunks, by chunk position. */
public class LevelTicks<T> {
    private final LongPredicate tickCheck;
    private final Long2ObjectMap<LevelChunkTicks<T>> allContainers = new Long2ObjectOpenHashMap<>();
    private final List<LevelChunkTicks<T>> containersToTick = new ArrayList<>();

    /** The check says whether the chunk at a position may run its ticks now. */
    public LevelTicks(LongPredicate tickCheck) { this.tickCheck = tickCheck; }

    public void addContainer(ChunkPos pos, LevelChunkTicks<T> container) { allContainers.put(pos.toLong(), container); }

    /** Drops the scheduled ticks whose position lies inside the box. */
    public void clearArea(BoundingBox box) { for (LevelChunkTicks<T> container : allContainers.values()) container.removeIf(tick -> box.isInside(tick.pos())); }

    /** Runs, up to the limit, the ticks due by the time in the chunks that may tick now. */
    public void tick(long time, int maxAllowedTicks, BiConsumer<BlockPos, T> ticker) {
        // Drains whole containers in map order, not, as Minecraft, the earliest tick across all
        // chunks first, so the limit may cut different ticks.
        sortContainersToTick(time);
        List<ScheduledTick<T>> due = new ArrayList<>();
        for (LevelChunkTicks<T> container : containersToTick) {
            while (due.size() < maxAllowedTicks && container.peek() != null && container.peek().triggerTick() <= time) due.add(container.poll());
        }
        containersToTick.clear();
        for (ScheduledTick<T> tick : due) ticker.accept(tick.pos(), tick.type());
    }

    /** Gathers the containers with a due tick whose chunk passes the check. */
    private void sortContainersToTick(long time) {
        for (Long2ObjectMap.Entry<LevelChunkTicks<T>> entry : Long2ObjectMaps.fastIterable(allContainers)) {
            ScheduledTick<T> next = entry.getValue().peek();
            if (next != null && next.triggerTick() <= time && tickCheck.test(entry.getLongKey())) containersToTick.add(entry.getValue());
        }
    }
}
