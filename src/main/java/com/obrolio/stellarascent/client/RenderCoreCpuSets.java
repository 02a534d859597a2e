/*
 * Applies an opt-in Windows CPU-set layout to the render thread once per server connection and
 * undoes it when that connection ends. Each client tick compares the current connection object by
 * reference against the remembered one, and makes one call to start() after the player and level
 * exist. start() checks the platform, the thread, conflicting flags and the processor model. It
 * then builds a plan and opens a transaction, storing it in active with a JVM shutdown hook as a
 * fallback. finish() closes that transaction on connection change, connection loss, logout, JVM
 * exit or a fixture restore. The shared static state is guarded by synchronized methods.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Optional world-scoped Windows CPU Sets tuning for the actual Minecraft render thread. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class RenderCoreCpuSets {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case, so every handler is a no-op otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.renderCoreCpuSets");
    private static CpuSetTransaction active;
    private static Thread shutdown;
    /**
     * Compared only by reference identity to detect a new connection object.
     */
    private static Object connection;
    /**
     * Weak so that remembering the logged-out connection does not keep it alive.
     */
    private static WeakReference<Object> disconnected = new WeakReference<>(null);
    /**
     * Set before start() runs, so a failed setup is not retried every tick on the same connection.
     */
    private static boolean attempted;

    @SubscribeEvent
    public static synchronized void tick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        Object current = mc.getConnection();
        // With no connection at all, any transaction is released and the next connection gets a
        // fresh attempt.
        if (current == null) {
            finish(false); connection = null; attempted = false; return;
        }
        // After logout the client can still return the same connection object for a while;
        // skipping it stops the layout from being reapplied during teardown.
        if (current == disconnected.get()) return;
        // A different connection object means a new session: release the old selections and allow
        // one new attempt.
        if (connection != current) {
            finish(false); connection = current; attempted = false;
        }
        if (attempted || mc.player == null || mc.level == null) return;
        attempted = true;
        start();
    }

    @SubscribeEvent
    public static synchronized void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (!ENABLED) return;
        disconnected = new WeakReference<>(connection);
        finish(false);
        connection = null;
        attempted = false;
    }

    /**
     * True only with exactly 16 logical processors and a brand matching the pattern
     * case-insensitively after strip(). Trailing text after a space is allowed; a null brand or
     * any other count, such as 12, returns false.
     */
    static boolean measuredHardware(String brand, int processors) {
        return processors == 16 && brand != null
                && brand.strip().matches("(?i)AMD\\s+Ryzen\\s+7\\s+5800X(?:\\s+.*)?");
    }

    private static void start() {
        WindowsCpuSetExperiment.NativeAccess access = null;
        CpuSetTransaction prepared = null;
        try {
            // Native.POINTER_SIZE of 8 means a 64-bit JVM; the thread check matters because the
            // plan targets the calling thread.
            if (!Platform.isWindows() || Native.POINTER_SIZE != 8
                    || !RenderSystem.isOnRenderThread()) {
                throw new IllegalStateException("Requires Windows x64 and the actual render thread");
            }
            // Both flags together request the separate fixture experiment, so this path steps
            // aside instead of competing with it.
            if (Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformanceCpuSets")) {
                throw new IllegalStateException("Separate fixture CPU-set experiment already requested");
            }
            // The brand string comes from the registry entry for the first processor.
            String brand = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString");
            if (!measuredHardware(brand, Runtime.getRuntime().availableProcessors())) {
                throw new IllegalStateException("Untested processor model/count; option skipped");
            }
            access = new WindowsCpuSetExperiment.NativeAccess();
            access.requireUnrestrictedAffinity();
            CpuSetPlan plan = CpuSetPlan.production(access.topology(), Runtime.getRuntime().availableProcessors());
            prepared = CpuSetTransaction.production(access);
            // active and the hook are set before apply(), so a failure or JVM exit partway through
            // still has a transaction to close.
            active = prepared;
            shutdown = new Thread(RenderCoreCpuSets::shutdownRestore,
                    "Stellar render-core CPU-set cleanup");
            Runtime.getRuntime().addShutdownHook(shutdown);
            prepared.apply(plan);
            StellarAscent.LOGGER.info("RENDER CORE CPU SETS APPLIED: renderThread={} logical={} renderCpuSetIds={} workerCpuSetIds={}; own JVM only, soft selections, no exclusive core/priority/hard-affinity changes",
                    access.threadId, Arrays.toString(plan.logical()),
                    Arrays.toString(plan.render()), Arrays.toString(plan.background()));
        } catch (RuntimeException | Error failure) {
            // Closes the transaction if one was built, otherwise only the native thread handle. A
            // cleanup failure is attached as suppressed, so the setup failure stays the one
            // logged.
            try {
                if (prepared != null) prepared.close();
                else if (access != null) access.closeThread();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            active = null;
            removeShutdownHook();
            StellarAscent.LOGGER.warn("RENDER CORE CPU SETS SKIPPED: optional setup failed; owned selections cleaned where verifiable, foreign selections preserved; cleanupFailed={}",
                    prepared != null && prepared.cleanupFailed(), failure);
            // Setup is optional: runtime exceptions and LinkageError are only logged, while other
            // Errors are rethrown after cleanup.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
        }
    }

    /**
     * Strict restore, used only when both fixture flags are set; it propagates cleanup failures
     * and external changes instead of just logging them.
     */
    static synchronized void restoreForFixture() {
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.hugeClientPerformance")) finish(true);
    }

    /**
     * Clearing active before closing makes repeated or overlapping calls return early. In strict
     * mode an external change or a cleanup failure is thrown; otherwise only non-LinkageError
     * Errors escape.
     */
    private static synchronized void finish(boolean strict) {
        CpuSetTransaction previous = active;
        if (previous == null) return;
        active = null;
        try {
            previous.close();
            if (previous.foreignMutation()) StellarAscent.LOGGER.warn("RENDER CORE CPU SETS RELEASED: later external selections preserved; other still-owned selections restored; duplicated render handle closed");
            else StellarAscent.LOGGER.info("RENDER CORE CPU SETS RESTORED: original inherited process/render selections verified; renderThreadAlreadyExited={}; duplicated render handle closed", previous.threadExited());
            if (strict && previous.foreignMutation())
                throw new IllegalStateException("Fixture CPU-set ownership changed externally");
        } catch (RuntimeException | Error failure) {
            StellarAscent.LOGGER.error("RENDER CORE CPU SETS CLEANUP FAILED: no claim of restored policy; future world setup remains optional", failure);
            if (strict) throw failure;
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
        } finally {
            // Runs even when close() throws, so the hook never outlives the transaction it was
            // meant to clean up.
            removeShutdownHook();
        }
    }

    private static void shutdownRestore() { finish(false); }

    private static void removeShutdownHook() {
        // The field is cleared first. Removal is skipped when called from the hook itself, because
        // a running hook cannot deregister itself.
        Thread hook = shutdown;
        shutdown = null;
        if (hook == null || hook == Thread.currentThread()) return;
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // JVM already shutting down; cleanup is idempotent.
        } catch (SecurityException failure) {
            StellarAscent.LOGGER.warn("Render-core shutdown hook remains registered for idempotent cleanup", failure);
        }
    }

    private RenderCoreCpuSets() {}
}
