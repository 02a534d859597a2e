package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;

/** Server mixins that apply at the start, their rules seen on classes loaded through the start's Mixin loader. */
class ServerMixinsTest {
    @Test
    void aWatchedChunkRunsItsScheduledTicksByItsPauseFlagAloneAndOthersByTheLevelsCheck() throws Exception {
        assertEquals(List.of("watched"), Launch.inMixinLoader(TickGate.class));
    }

    /**
     * HugeScheduledTickGateMixin: the level's check refuses every chunk, yet the watched, unpaused
     * container runs its due tick; a watched, paused one and an unwatched one do not.
     */
    public static final class TickGate {
        public static List<String> run() {
            LevelTicks<String> ticks = new LevelTicks<>(pos -> false);
            List<String> ran = new ArrayList<>();
            List<String> kinds = List.of("watched", "paused", "plain");
            for (int i = 0; i < kinds.size(); i++) {
                String kind = kinds.get(i);
                LevelChunkTicks<String> container = new LevelChunkTicks<>();
                if (!kind.equals("plain")) ((NativeDirtyWatch) container).stellarAscent$watch(section -> {});
                if (kind.equals("paused")) ((NativeDirtyWatch) container).stellarAscent$pauseWhen(() -> true);
                container.schedule(new ScheduledTick<>(kind, BlockPos.ZERO, 0L, TickPriority.NORMAL, 0L));
                ticks.addContainer(new ChunkPos(i, 0), container);
            }
            ticks.tick(0L, 10, (pos, kind) -> ran.add(kind));
            return ran;
        }
    }
}
