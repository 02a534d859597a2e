// Plain stand-in for Minecraft's net.minecraft.Util: only what this project calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService nonCriticalIoPool() { return NON_CRITICAL_IO; }
    /** The pool that world generation and other background work run on. */
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
