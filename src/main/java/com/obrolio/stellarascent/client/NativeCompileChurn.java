/*
 * Diagnostic counters and sampled logging for render-section compile replacements and dirty marks,
 * active only when the stellarascent.hugeClientValidation system property is true. replaced
 * tallies each replacement by whether the old and new compiles were urgent; dirty samples one call
 * in 4096, records a shortened caller chain and counts it by thread. Both log the first four
 * events of each counter and then only at powers of two, and summary folds all tallies and the
 * packet-light summary into one string.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

public final class NativeCompileChurn {
    /**
     * Read once at class load through Boolean.getBoolean; each public entry point returns at once
     * when false.
     */
    public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation");

    private static long ordinaryReplacingUrgent;
    private static long urgentReplacingOrdinary;
    private static long sameRole;
    private static final AtomicLong dirtyCandidates = new AtomicLong();
    private static final AtomicLong nativeDirtySamples = new AtomicLong();
    private static final AtomicLong workerDirtySamples = new AtomicLong();
    private static final Map<String, Long> dirtyCallers = new HashMap<>();
    /**
     * Created only when enabled; dirty returns before touching it otherwise, so the null is never
     * used.
     */
    private static final StackWalker walker =
            ENABLED ? StackWalker.getInstance() : null;

    public static void replaced(
            boolean oldUrgent,
            boolean newUrgent,
            long origin,
            long completionsAtReplacement
    ) {
        if (!ENABLED) return;
        final String cause;
        final long count;
        if (oldUrgent && !newUrgent) {
            cause = "ordinaryReplacingUrgent";
            count = ++ordinaryReplacingUrgent;
        } else if (!oldUrgent && newUrgent) {
            cause = "urgentReplacingOrdinary";
            count = ++urgentReplacingOrdinary;
        } else {
            cause = "sameRole";
            count = ++sameRole;
        }
        // Logs counts 1 to 4 and then each power of two (8, 16, 32 and so on); count & (count - 1)
        // is zero exactly for powers of two.
        if (count <= 4 || (count & (count - 1)) == 0) {
            StellarAscent.LOGGER.info(
                    "NATIVE COMPILE CHURN: role={} count={} origin={} completions={} totals={}",
                    cause, count, SectionPos.of(origin), completionsAtReplacement, summary()
            );
        }
    }

    public static void dirty(SectionRenderDispatcher.RenderSection section, boolean playerChanged) {
        if (!ENABLED) return;
        long candidate = dirtyCandidates.incrementAndGet();
        // Goes on only when the counter is a multiple of 4096, e.g. 4096 or 8192, keeping stack
        // walks rare.
        if ((candidate & 0xFFF) != 0) return;
        boolean confirmedNative = RenderSystem.isOnRenderThread();
        // On the render thread a section without a NativeCompileSource owner is not counted; calls
        // from other threads are kept but tagged unverified-worker.
        if (confirmedNative && NativeCompileSource.owner(section) == null) return;

        // Keeps up to ten frames, skipping this class and the observeDirty hook, each cut to
        // simple class name and method, innermost first, joined by " <- ".
        String caller = (confirmedNative ? "native: " : "unverified-worker: ") + walker.walk(frames -> frames
                .filter(frame -> !frame.getClassName().equals(NativeCompileChurn.class.getName())
                        && !frame.getMethodName().contains("stellarAscent$observeDirty"))
                .limit(10)
                .map(frame -> {
                    var name = frame.getClassName();
                    return name.substring(name.lastIndexOf('.') + 1) + '.' + frame.getMethodName();
                })
                .collect(Collectors.joining(" <- ")));
        synchronized (dirtyCallers) {
            // Caps distinct chains at 64; later new chains share one lump key, so the map holds at
            // most 65 entries.
            if (dirtyCallers.containsKey(caller) || dirtyCallers.size() < 64) {
                dirtyCallers.merge(caller, 1L, Long::sum);
            } else {
                dirtyCallers.merge("other sampled caller chains", 1L, Long::sum);
            }
        }
        var nativeCount = confirmedNative ? nativeDirtySamples : workerDirtySamples;
        long sample = nativeCount.incrementAndGet();
        if (sample <= 4 || (sample & (sample - 1)) == 0) {
            StellarAscent.LOGGER.info(
                    "NATIVE DIRTY CALLER SAMPLE: ownership={} sample={} trackedDirtyCalls={} origin={} player={} chain={}",
                    confirmedNative ? "confirmed-native" : "unverified-worker",
                    sample,
                    candidate,
                    SectionPos.of(section.getOrigin()),
                    playerChanged,
                    caller
            );
        }
    }

    /**
     * Also appended to each churn log line; the packet-light part appears only when that observer
     * is enabled.
     */
    public static String summary() {
        return "ordinaryReplacingUrgent=" + ordinaryReplacingUrgent
                + ",urgentReplacingOrdinary=" + urgentReplacingOrdinary
                + ",sameRole=" + sameRole
                + ",dirty=" + dirtySummary()
                + (NativePacketLightObservation.ENABLED
                ? ",packetLight={" + NativePacketLightObservation.summary() + "}" : "");
    }

    /**
     * Reports tracked dirty calls, both sample counts and the four most frequent caller chains as
     * "Nx chain", highest first, reading the map under the same lock dirty writes it with.
     */
    private static String dirtySummary() {
        if (!ENABLED) return "disabled";
        final String top;
        synchronized (dirtyCallers) {
            top = dirtyCallers.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(4)
                    .map(entry -> entry.getValue() + "x " + entry.getKey())
                    .collect(Collectors.joining("; "));
        }
        return "{trackedCalls=" + dirtyCandidates.get()
                + ",nativeSamples=" + nativeDirtySamples.get()
                + ",workerSamples=" + workerDirtySamples.get()
                + ",top=" + top + "}";
    }

    private NativeCompileChurn() {}
}
