/*
 * Lets the current JVM process and its render thread run on chosen Windows CPU sets, and later
 * closes that change. start runs only when three system properties are true, on 64-bit Windows and
 * on the render thread. It reads the CPU topology through NativeAccess, picks a plan, checks that
 * no hard affinity is set, builds a CpuSetTransaction over the access and applies the plan. The
 * active transaction and a JVM shutdown hook are static state guarded by the class lock. restore,
 * called directly or by the hook, closes the transaction and removes the hook. After any first
 * call that passes the property check, start is never tried again in that JVM.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WindowsCpuSetExperiment {
    /**
     * The transaction currently applied, or null; set before apply so that the shutdown hook and
     * the failure path can both reach a half-applied state.
     */
    private static CpuSetTransaction active;
    /**
     * Registered shutdown hook, or null once restore or a failed start has removed it.
     */
    private static Thread shutdown;
    /**
     * Set on the first call that passes the property check and never reset, so after a failure or
     * a restore, start returns false instead of retrying.
     */
    private static boolean attempted;

    /**
     * All three boolean system properties must be true; a missing property counts as false.
     */
    private static boolean requested() {
        return Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.hugeClientPerformance")
                && Boolean.getBoolean("stellarascent.hugeClientPerformanceCpuSets");
    }

    /**
     * Returns true while a transaction is active, without applying again; returns false once an
     * earlier attempt has ended.
     */
    public static synchronized boolean start() {
        if (!requested()) return false;
        if (active != null) return true;
        if (attempted) return false;
        attempted = true;
        NativeAccess access = null;
        CpuSetTransaction prepared = null;
        try {
            // The thread handle duplicated in NativeAccess is the calling thread's, so calling
            // from any thread other than the render thread would target the wrong thread.
            if (!Platform.isWindows()
                    || com.sun.jna.Native.POINTER_SIZE != 8
                    || !RenderSystem.isOnRenderThread()) {
                StellarAscent.LOGGER.info("CPU SET EXPERIMENT SKIPPED: requires Windows x64 and render-thread setup");
                return false;
            }
            access = new NativeAccess();
            // Topology is read and the plan chosen before anything is changed, so a failure here
            // leaves no state to undo; 3 is the ordinal the log reports as physicalOrdinal.
            CpuSetPlan plan = CpuSetPlan.select(access.topology(), 3);
            access.requireUnrestrictedAffinity();
            prepared = CpuSetTransaction.prepare(access);
            active = prepared;
            // The hook is registered before apply, so a JVM exit after partial changes still runs
            // restore.
            shutdown = new Thread(WindowsCpuSetExperiment::shutdownRestore, "Stellar fixture CPU-set cleanup");
            Runtime.getRuntime().addShutdownHook(shutdown);
            prepared.apply(plan);
            StellarAscent.LOGGER.info(
                    "CPU SET EXPERIMENT APPLIED: renderThread={} physicalOrdinal=3 logical={} renderCpuSetIds={} workerCpuSetIds={}; current JVM only, no priority/hard-affinity changes",
                    access.threadId, Arrays.toString(plan.logical()), Arrays.toString(plan.render()),
                    Arrays.toString(plan.background()));
            return true;
        } catch (RuntimeException | Error failure) {
            // Suppressed exceptions already attached to the failure are treated as an earlier
            // cleanup failure.
            boolean failedCleanup = failure.getSuppressed().length != 0;
            try {
                // With a transaction, closing it handles the rollback; without one, only the
                // duplicated thread handle needs closing.
                if (prepared != null)
                    prepared.close();
                else if (access != null)
                    access.closeThread();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
                failedCleanup = true;
            }
            if (prepared != null) failedCleanup |= prepared.cleanupFailed();
            active = null;
            removeShutdownHook();
            StellarAscent.LOGGER.warn(
                    "CPU SET EXPERIMENT SKIPPED: setup failed and original selections were restored", failure);
            // An unverified rollback escalates to an exception rather than a quiet skip.
            if (failedCleanup)
                throw new IllegalStateException("CPU-set experiment could not verify rollback", failure);
            // RuntimeExceptions and LinkageErrors such as a missing native library end as a logged
            // skip; any other Error is rethrown.
            if (failure instanceof Error error && !(failure instanceof LinkageError)) throw error;
            return false;
        }
    }

    /**
     * Clears active before closing, so a second call, including the hook's, returns at once; the
     * hook is removed even if close throws, and that exception reaches the caller.
     */
    public static synchronized void restore() {
        CpuSetTransaction previous = active;
        if (previous == null) return;
        active = null;
        try {
            previous.close();
            StellarAscent.LOGGER.info(
                    "CPU SET EXPERIMENT RESTORED: original process/thread CPU sets verified; duplicated render handle closed");
        } finally {
            removeShutdownHook();
        }
    }

    /**
     * Runs inside the hook thread, where an exception could only be logged.
     */
    private static void shutdownRestore() {
        try {
            restore();
        } catch (RuntimeException | Error failure) {
            StellarAscent.LOGGER.error("CPU SET EXPERIMENT shutdown cleanup failed", failure);
        }
    }

    private static void removeShutdownHook() {
        Thread hook = shutdown;
        shutdown = null;
        // When restore runs from the hook itself, removal is skipped because the JVM rejects
        // removing hooks during shutdown.
        if (hook == null || hook == Thread.currentThread()) return;
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // JVM shutdown already owns this hook; its cleanup is idempotent.
        } catch (SecurityException failure) {
            StellarAscent.LOGGER.warn("CPU-set shutdown hook could not be removed; its cleanup is idempotent", failure);
        }
    }

    /**
     * JNA mapping of kernel32 CPU-set and thread functions that JNA's Kernel32 lacks; each boolean
     * is the Win32 BOOL result, with the error code read afterwards through Native.getLastError.
     */
    public interface CpuKernel extends StdCallLibrary {
        boolean GetSystemCpuSetInformation(Pointer information, int bufferLength, IntByReference returnedLength,
                WinNT.HANDLE process, int flags);

        boolean GetProcessDefaultCpuSets(WinNT.HANDLE process, int[] ids, int requested, IntByReference required);

        boolean GetThreadSelectedCpuSets(WinNT.HANDLE thread, int[] ids, int requested, IntByReference required);

        boolean SetProcessDefaultCpuSets(WinNT.HANDLE process, int[] ids, int count);

        boolean SetThreadSelectedCpuSets(WinNT.HANDLE thread, int[] ids, int count);

        boolean GetThreadGroupAffinity(WinNT.HANDLE thread, Pointer affinity);

        int GetThreadId(WinNT.HANDLE thread);
    }

    /**
     * Holds the process pseudo-handle and a real handle to the render thread, and implements the
     * reads and writes a transaction performs on process and thread CPU sets.
     */
    static final class NativeAccess implements CpuSetTransaction.Access {
        /** DuplicateHandle option: the copy gets the source handle's access (winnt.h); JNA's Kernel32 does not name it. */
        private static final int DUPLICATE_SAME_ACCESS = 0x00000002;
        private final Kernel32 kernel = Kernel32.INSTANCE;
        private final CpuKernel api;
        private final WinNT.HANDLE process;
        private final WinNT.HANDLE thread;
        final int threadId;
        private boolean closed;

        NativeAccess() {
            // Resolve every export up front so a missing function fails before any state changes.
            NativeLibrary library = NativeLibrary.getInstance("kernel32");
            for (String name : List.of("GetSystemCpuSetInformation", "GetProcessDefaultCpuSets",
                    "GetThreadSelectedCpuSets", "SetProcessDefaultCpuSets", "SetThreadSelectedCpuSets",
                    "GetThreadGroupAffinity", "GetThreadId")) library.getFunction(name);
            this.api = Native.load("kernel32", CpuKernel.class);
            // A process pseudo-handle needs no closing; only the thread handle is owned.
            this.process = kernel.GetCurrentProcess();
            this.threadId = kernel.GetCurrentThreadId();
            WinNT.HANDLEByReference duplicate = new WinNT.HANDLEByReference();
            // GetCurrentThread returns a pseudo-handle that means whichever thread uses it, so it
            // is duplicated into a real handle that still names the render thread when used from
            // the shutdown hook.
            if (!kernel.DuplicateHandle(process, kernel.GetCurrentThread(), process, duplicate, 0, false,
                    DUPLICATE_SAME_ACCESS))
                throw error("DuplicateHandle");
            thread = duplicate.getValue();
            try {
                // Confirms by thread id that the duplicate names the thread captured just above.
                if (thread == null || api.GetThreadId(thread) != threadId)
                    throw new IllegalStateException("Duplicated handle does not name the render thread");
            } catch (RuntimeException | Error failure) {
                // The constructor is the only owner here, so the handle is closed before
                // rethrowing, with a close failure attached as suppressed.
                if (thread != null && !kernel.CloseHandle(thread))
                    failure.addSuppressed(error("CloseHandle after duplication failure"));
                throw failure;
            }
        }

        /**
         * Follows the Windows GROUP_AFFINITY layout: an 8-byte mask, then the group number at byte
         * 8, in a 16-byte buffer. The process mask must equal the system mask, and the thread mask
         * must equal the process mask in group 0.
         */
        void requireUnrestrictedAffinity() {
            BaseTSD.ULONG_PTRByReference allowed = new BaseTSD.ULONG_PTRByReference();
            BaseTSD.ULONG_PTRByReference system = new BaseTSD.ULONG_PTRByReference();
            if (!kernel.GetProcessAffinityMask(process, allowed, system)) throw error("GetProcessAffinityMask");
            try (Memory affinity = new Memory(16)) {
                if (!api.GetThreadGroupAffinity(thread, affinity)) throw error("GetThreadGroupAffinity");
                if (allowed.getValue().longValue() != system.getValue().longValue()
                        || affinity.getLong(0) != allowed.getValue().longValue() || affinity.getShort(8) != 0)
                    throw new IllegalStateException("Existing hard affinity is restricted; optional experiment skipped");
            }
        }

        /**
         * First asks for the needed size with a null buffer, where ERROR_INSUFFICIENT_BUFFER is
         * the expected failure, then tries up to three times, since the size may grow between
         * calls.
         */
        List<CpuSetPlan.Cpu> topology() {
            IntByReference length = new IntByReference();
            if (!api.GetSystemCpuSetInformation(null, 0, length, process, 0)
                    && com.sun.jna.Native.getLastError() != Kernel32.ERROR_INSUFFICIENT_BUFFER)
                throw error("Query CPU-set information size");
            for (int retry = 0; retry < 3; retry++) {
                int bytes = length.getValue();
                // Sizes outside 1 byte to 1 MiB are rejected before any allocation.
                if (bytes <= 0 || bytes > 1 << 20)
                    throw new IllegalStateException("Invalid CPU-set information size");
                try (Memory data = new Memory(bytes)) {
                    if (api.GetSystemCpuSetInformation(data, bytes, length, process, 0)) {
                        int valid = length.getValue();
                        if (valid < 0 || valid > bytes)
                            throw new IllegalStateException("CPU-set information exceeds buffer");
                        ArrayList<CpuSetPlan.Cpu> cpus = new ArrayList<>();
                        // Each record starts with its size and type; type 0 is a CPU-set entry.
                        for (int offset = 0; offset < valid; ) {
                            if (valid - offset < 8) throw new IllegalStateException("Truncated CPU-set information");
                            int size = data.getInt(offset), type = data.getInt(offset + 4);
                            if (size < 8 || size > valid - offset)
                                throw new IllegalStateException("Invalid CPU-set record size");
                            if (type == 0) {
                                // The fields read go up to byte 19 of the record: id, group,
                                // logical-processor index, core index, efficiency class and flags
                                // bytes. Records of other types are skipped.
                                if (size < 32) throw new IllegalStateException("Truncated CPU-set topology");
                                cpus.add(new CpuSetPlan.Cpu(data.getInt(offset + 8),
                                        Short.toUnsignedInt(data.getShort(offset + 12)),
                                        Byte.toUnsignedInt(data.getByte(offset + 14)),
                                        Byte.toUnsignedInt(data.getByte(offset + 15)),
                                        Byte.toUnsignedInt(data.getByte(offset + 18)),
                                        Byte.toUnsignedInt(data.getByte(offset + 19))));
                            }
                            offset += size;
                        }
                        return cpus;
                    }
                    // After a too-small buffer, length holds the new size for the next attempt.
                    if (com.sun.jna.Native.getLastError() != Kernel32.ERROR_INSUFFICIENT_BUFFER)
                        throw error("GetSystemCpuSetInformation");
                }
            }
            throw new IllegalStateException("CPU topology kept changing during setup");
        }

        @Override
        public int[] process() {
            return query(false);
        }

        @Override
        public int[] thread() {
            return query(true);
        }

        /**
         * Same size-then-read pattern for the thread's selected or the process's default CPU sets.
         * A count of 0 means no selection and returns an empty array. The result is trimmed to the
         * count written; for example, 4 written into a 6-slot buffer gives 4 ids.
         */
        private int[] query(boolean selected) {
            IntByReference required = new IntByReference();
            boolean ok = selected ? api.GetThreadSelectedCpuSets(thread, null, 0, required)
                    : api.GetProcessDefaultCpuSets(process, null, 0, required);
            if (!ok && com.sun.jna.Native.getLastError() != Kernel32.ERROR_INSUFFICIENT_BUFFER)
                throw error("Query original CPU sets");
            for (int retry = 0; retry < 3; retry++) {
                int count = required.getValue();
                if (count < 0 || count > 65_536)
                    throw new IllegalStateException("Invalid CPU-set selection size");
                if (count == 0) return new int[0];
                int[] ids = new int[count];
                ok = selected ? api.GetThreadSelectedCpuSets(thread, ids, count, required)
                        : api.GetProcessDefaultCpuSets(process, ids, count, required);
                if (ok) {
                    if (required.getValue() < 0 || required.getValue() > count)
                        throw new IllegalStateException("CPU-set selection exceeds buffer");
                    return Arrays.copyOf(ids, required.getValue());
                }
                if (com.sun.jna.Native.getLastError() != Kernel32.ERROR_INSUFFICIENT_BUFFER)
                    throw error("Read CPU sets");
            }
            throw new IllegalStateException("CPU-set selection kept changing during setup");
        }

        @Override
        public void process(int[] ids) {
            // An empty array is sent as null with count 0, which Windows treats as clearing the
            // assignment.
            if (!api.SetProcessDefaultCpuSets(process, ids.length == 0 ? null : ids, ids.length))
                throw error("SetProcessDefaultCpuSets");
        }

        @Override
        public void thread(int[] ids) {
            // Same empty-as-null rule for the render thread's selection.
            if (!api.SetThreadSelectedCpuSets(thread, ids.length == 0 ? null : ids, ids.length))
                throw error("SetThreadSelectedCpuSets");
        }

        @Override
        public void closeThread() {
            // closed is set only after CloseHandle succeeds, so repeat calls do nothing and a
            // failed close can be tried again.
            if (!closed) {
                if (!kernel.CloseHandle(thread)) throw error("CloseHandle(render thread)");
                closed = true;
            }
        }

        @Override
        public boolean threadAlive() {
            // A zero timeout only polls: the thread object is signaled once the thread has ended.
            int result = kernel.WaitForSingleObject(thread, 0);
            if (result == Kernel32.WAIT_TIMEOUT) return true;
            if (result == Kernel32.WAIT_OBJECT_0) return false;
            throw error("WaitForSingleObject(render thread)");
        }

        /**
         * Must run right after the failing call, before another native call replaces the last
         * error.
         */
        private static IllegalStateException error(String operation) {
            return new IllegalStateException(operation + " failed: Windows error " + com.sun.jna.Native.getLastError());
        }
    }

    private WindowsCpuSetExperiment() {
    }
}
