package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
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
        assertEquals(List.of("watched"), run(TickGate.class));
    }

    /** Runs the class's static run() through the Mixin loader (the class itself loaded there) and answers its result. */
    private static Object run(Class<?> type) throws Exception {
        Method start = Class.forName("net.neoforged.fml.loading.MixinHost").getDeclaredMethod("start", boolean.class);
        start.setAccessible(true);
        ClassLoader mixins = (ClassLoader) start.invoke(null, false);
        String name = type.getName();
        ClassLoader loader = new ClassLoader(mixins) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.startsWith(name)) return super.loadClass(n, resolve);
                synchronized (getClassLoadingLock(n)) {
                    Class<?> loaded = findLoadedClass(n);
                    if (loaded != null) return loaded;
                    try (InputStream in = ServerMixinsTest.class.getResourceAsStream("/" + n.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(n, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(n, e);
                    }
                }
            }
        };
        return Class.forName(name, true, loader).getMethod("run").invoke(null);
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
